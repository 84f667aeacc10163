/*
 * Drives the app's screens, notification buttons and receivers against a running service and
 * checks the task fields and files they change. AppTest supplies the booted host, the range
 * server, the binder and waitFor. The helpers open screens through a full setup, open the edit
 * screen for a task id, replay a notice button's PendingIntent and start a slowed download that is
 * under way.
 */
package com.dralatro.downloadaccelerator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import net.bgreco.DirectoryPicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AppSettings;
import unnamed.DownloadTask;

public class ActionsTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * setup takes the activity through create, start and resume, as a launch does.
	 */
	private <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private modify_file_dialog edit(String id) {
		// The "index" extra carries the task's id string, not a list position.
		return open(modify_file_dialog.class, new Intent(app, modify_file_dialog.class).putExtra("index", id));
	}

	/** Sends what the notice's button (0 pause, 1 cancel) holds, as the system does on a tap. */
	private void tap(DownloadTask task, int button) {
		// The request code is the notice id plus the button, e.g. 7 and 8 for a notice with id 7;
		// FLAG_NO_CREATE returns the registered intent without making a new one.
		PendingIntent notice = PendingIntent.getActivity(app, task.notificationId + button,
				new Intent(app, NotifyActivityNotifHandler.class), PendingIntent.FLAG_NO_CREATE);
		Robolectric.buildActivity(NotifyActivityNotifHandler.class, shadowOf(notice).getSavedIntent()).setup();
	}

	private DownloadTask downloading(String name) throws Exception {
		// A 5 ms server delay keeps the 300 KiB transfer running while the test acts.
		server.delayMs = 5;
		DownloadTask task = add(server.add(name, 300 * 1024), 1);
		// Waits until the notice exists and the first thread has received bytes, so a tap hits a
		// download in progress.
		waitFor(() -> task.notificationBuilder != null && !task.threads.isEmpty()
				&& task.threads.get(0).bytesDone > 0);
		return task;
	}

	@Test
	public void editWritesTheTask() throws Exception {
		// the URL answers 404: the loop's tries change none of the fields edited here
		DownloadTask task = add(server.url("missing.bin"), 0);
		modify_file_dialog screen = edit(task.id);
		((EditText) screen.findViewById(R.id.editTextFileName)).setText("new.bin");
		((CheckBox) screen.findViewById(R.id.checkWifi)).setChecked(true);
		((Spinner) screen.findViewById(R.id.spinThreads)).setSelection(2);
		((CheckBox) screen.findViewById(R.id.checkDelay)).setChecked(true);
		// The folder field opens DirectoryPicker for a result, which the test answers with a path
		// that has no trailing "/".
		screen.findViewById(R.id.textViewOutDirectory).performClick();
		Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(DirectoryPicker.class.getName(), picker.getComponent().getClassName());
		shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra("chosenDir", folder.getRoot() + "/films"));
		screen.clickDownloadNow(null);
		assertEquals("new.bin", task.getFileName());
		// The saved folder has "/" appended, since names are appended directly.
		assertEquals(folder.getRoot() + "/films/", task.outputDirectory);
		// Spinner position 2 is stored as 2 requested threads, and the delay box sets scheduled.
		assertEquals(2, task.requestedThreads);
		assertTrue(task.onlyWifi);
		assertTrue(task.scheduled);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void editKeepsTheTasksOwnFolderWhenNoneIsPicked() throws Exception {
		// The task gets its own folder rather than the default one.
		binder.addTask(server.url("missing.bin"), "missing.bin", folder.getRoot() + "/films/", 0, false, false, false,
				0, 0, 0, 0, 0);
		DownloadTask task = AppSettings.tasks.get(0);
		// With no picker result the screen keeps the task's folder.
		edit(task.id).clickDownloadNow(null);
		assertEquals(folder.getRoot() + "/films/", task.outputDirectory);
	}

	@Test
	public void aScheduleSetInTheEditScreenOutlastsARestart() throws Exception {
		// Wi-Fi is down and the task is Wi-Fi only, so it cannot start before the schedule is set.
		Host.setWifi(false);
		binder.addTask(server.add("tonight.bin", 1000), "tonight.bin", AppSettings.outputDirectory, 0, true, false,
				false, 0, 0, 0, 0, 0);
		modify_file_dialog screen = edit(AppSettings.tasks.get(0).id);
		((CheckBox) screen.findViewById(R.id.checkDelay)).setChecked(true);
		Calendar later = Calendar.getInstance();
		// Using later's own date fields keeps the time right even when two hours from now is past
		// midnight.
		later.add(Calendar.HOUR_OF_DAY, 2);
		screen.findViewById(R.id.Button01).performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(later.get(Calendar.YEAR),
				later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the dialog's click callback so the screen takes the date.
		shadowOf(Looper.getMainLooper()).idle();
		screen.findViewById(R.id.Button02).performClick();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(later.get(Calendar.HOUR_OF_DAY),
				later.get(Calendar.MINUTE));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		screen.clickDownloadNow(null);

		// a new loop, with Wi-Fi up, reads the snapshot
		binder.stop();
		waitFor(() -> !running());
		AppSettings.tasks.clear();
		// With Wi-Fi up, only the schedule can hold the restored task.
		Host.setWifi(true);
		binder.start();
		waitFor(() -> AppSettings.tasks.size() == 1);
		DownloadTask restored = AppSettings.tasks.get(0);
		assertTrue(restored.scheduled);
		assertEquals(later.get(Calendar.HOUR_OF_DAY), restored.scheduleHours);
		// State -1 after 2.5 s shows the restored schedule, not the network, keeps it waiting.
		Thread.sleep(2500);
		assertEquals(-1, restored.state);
	}

	@Test
	public void cancelLeavesTheTaskAndAnUnknownIdCloses() throws Exception {
		DownloadTask task = add(server.url("missing.bin"), 0);
		modify_file_dialog screen = edit(task.id);
		((EditText) screen.findViewById(R.id.editTextFileName)).setText("new.bin");
		((CheckBox) screen.findViewById(R.id.checkWifi)).setChecked(true);
		// Cancel writes nothing: the typed name and Wi-Fi box are dropped.
		screen.clickCancel(null);
		assertTrue(screen.isFinishing());
		assertEquals("missing.bin", task.getFileName());
		assertFalse(task.onlyWifi);
		// An id matching no task closes the edit screen at once.
		assertTrue(edit("no-such-id").isFinishing());
	}

	@Test
	public void noticePausesAndResumes() throws Exception {
		DownloadTask task = downloading("paused.bin");
		// The first tap on button 0 pauses the task: state 1.
		tap(task, 0);
		assertEquals(1, task.state);
		// a resume before the pause has ended is not taken
		tap(task, 0);
		// Still state 1 once the threads stop shows the second tap was ignored, and fewer bytes
		// than the file size shows the pause cut the transfer.
		waitFor(() -> !task.running);
		assertEquals(1, task.state);
		assertTrue(task.threads.get(0).bytesDone < 300 * 1024);
		// A tap after the pause has ended resumes, and the file must then equal the server's
		// bytes.
		tap(task, 0);
		waitFor(() -> task.state == 2 && !task.running);
		assertArrayEquals(server.files.get("paused.bin"),
				Files.readAllBytes(new File(AppSettings.outputDirectory + "paused.bin").toPath()));
	}

	@Test
	public void noticeCancelDropsTheTempFiles() throws Exception {
		DownloadTask task = downloading("dropped.bin");
		// The temp file is named by the task id, with its .xml snapshot beside it.
		File temp = new File(AppSettings.tempDirectory + task.id), xml = new File(temp + ".xml");
		assertTrue(temp.exists() && xml.exists());
		tap(task, 1);
		// State 3 after the cancel button, with both temp files removed.
		waitFor(() -> task.state == 3 && !task.running);
		assertFalse(temp.exists());
		assertFalse(xml.exists());
	}

	@Test
	public void bootStartsTheLoopOnlyWhenIsBootAutoIsSet() throws Exception {
		// The boot receiver only opens autostartActivity, which decides from the preference.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedActivity();
		assertEquals(autostartActivity.class.getName(), start.getComponent().getClassName());
		boot(start, false);
		Thread.sleep(300);
		// Still stopped 300 ms later shows that a false isBootAuto starts no loop.
		assertFalse(running());
		boot(start, true);
		waitFor(this::running);
	}

	private void boot(Intent start, boolean auto) {
		// commit writes synchronously, so the activity opened next reads the new value.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isBootAuto", auto).commit();
		assertTrue(open(autostartActivity.class, start).isFinishing());
	}

	@Test
	public void aConnectivityChangeIsNoted() {
		// Set false first, so a broadcast without EXTRA_NO_CONNECTIVITY must turn it true.
		AppSettings.networkConnected = false;
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AppSettings.networkConnected);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(AppSettings.networkConnected);
	}

	@Test
	public void stopServiceEndsTheLoop() throws Exception {
		binder.start();
		waitFor(this::running);
		// Opening the stop screen with no intent extras is enough to end the loop.
		open(stopService.class, null);
		waitFor(() -> !running());
	}
}
