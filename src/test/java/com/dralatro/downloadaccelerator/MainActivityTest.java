/*
 * Runs MainActivity under Robolectric against the test server. Typing a URL and pressing add
 * either rejects it with a toast or adds a task that downloads into the output folder. start()
 * waits for the service loop before anything is typed, and type() fills the URL field and then
 * clicks add. Other tests check that an add still downloads after the stop screen, that a new
 * task's edit screen shows today's date, and that settings saved through DownloadUtils come back
 * and are copied into a new task.
 */
package com.dralatro.downloadaccelerator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppSettings;
import unnamed.DownloadTask;
import unnamed.DownloadUtils;

public class MainActivityTest extends AppTest {

	private MainActivity start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(this::running);
		Thread.sleep(300);
		return activity;
	}

	private static void type(MainActivity activity, String url) {
		((EditText) activity.findViewById(R.id.editUrl)).setText(url);
		activity.findViewById(R.id.buttonAdd).performClick();
	}

	@Test
	public void aGoodUrlBecomesARowThatCompletesAndABadOneAddsNothing() throws Exception {
		MainActivity activity = start();
		type(activity, "not a url");
		// An invalid URL only shows a toast; no task is added.
		assertEquals("Not a valid URL: not a url", ShadowToast.getTextOfLatestToast());
		assertEquals(0, AppSettings.tasks.size());

		type(activity, server.add("report.pdf", 20000));
		ListView list = (ListView) activity.findViewById(R.id.listDownloads);
		// Both the task and the visible row must show completion.
		waitFor(() -> AppSettings.tasks.get(0).state == 2 && list.getChildCount() == 1
				&& ((TextView) list.getChildAt(0).findViewById(R.id.bottomText)).getText().toString().startsWith("Complete!"));
		assertEquals("report.pdf", ((TextView) list.getChildAt(0).findViewById(R.id.textView1)).getText().toString());
		assertArrayEquals(server.files.get("report.pdf"),
				Files.readAllBytes(new File(AppSettings.outputDirectory + "report.pdf").toPath()));
		// The status line reports the running service.
		assertTrue(((TextView) activity.findViewById(R.id.textStatus)).getText().toString().startsWith("Service Running"));
	}

	@Test
	public void addAfterStopServiceStillDownloads() throws Exception {
		MainActivity activity = start();
		// Opening the stop screen stops the service loop, yet a later add must still download.
		Robolectric.buildActivity(stopService.class).setup();
		waitFor(() -> !running());
		type(activity, server.add("after.txt", 5000));
		waitFor(() -> AppSettings.tasks.get(0).state == 2);
	}

	@Test
	public void theEditScreenOfANewRowShowsToday() throws Exception {
		type(start(), server.url("missing.bin"));
		Calendar now = Calendar.getInstance();
		// The edit screen finds its task by the id passed in the index extra.
		Intent edit = new Intent().putExtra("index", AppSettings.tasks.get(0).id);
		modify_file_dialog screen = Robolectric.buildActivity(modify_file_dialog.class, edit).setup().get();
		// Button01 shows the date as day-month-year; Calendar.MONTH is 0-based, so it is shifted
		// by one.
		assertEquals(now.get(Calendar.DAY_OF_MONTH) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.YEAR),
				((Button) screen.findViewById(R.id.Button01)).getText().toString());
		// A newly added task is not scheduled.
		assertFalse(AppSettings.tasks.get(0).scheduled);
	}

	@Test
	public void savedSettingsComeBackAndReachANewTask() throws Exception {
		String chosen = folder.newFolder("chosen").getPath() + "/";
		AppSettings.outputDirectory = chosen;
		AppSettings.maxThreadDownloadUser = 2;
		AppSettings.onlyWifiDownload = true;
		AppSettings.launchAutomatically = true;
		// Saves the settings, then overwrites the statics, so the values checked below can only
		// come from loading the saved ones back.
		DownloadUtils.saveSettings(RuntimeEnvironment.getApplication());
		AppSettings.outputDirectory = "/elsewhere/";
		AppSettings.maxThreadDownloadUser = 0;
		AppSettings.onlyWifiDownload = AppSettings.launchAutomatically = false;

		type(start(), server.add("a.txt", 100));
		DownloadTask task = AppSettings.tasks.get(0);
		assertEquals(chosen, task.outputDirectory);
		// maxThreadDownloadUser becomes the task's requested thread count.
		assertEquals(2, task.requestedThreads);
		assertTrue(task.onlyWifi);
		assertTrue(task.autoLaunch);
		// AppSettings fields are static, so they are set back to off for the tests that follow.
		AppSettings.maxThreadDownloadUser = 0;
		AppSettings.onlyWifiDownload = AppSettings.launchAutomatically = false;
	}
}
