/*
 * Checks the download list rows, their click menus, the completion notification, the privacy
 * policy preference and the rating dialog under Robolectric. Rows are built straight from
 * DownloadListAdapter over AppSettings.tasks, so a test fills that list through task() and then
 * reads texts, icons and the custom progress bar from the row views. Menu actions and links are
 * checked by what they leave behind: task fields, the clipboard, and the intents the application
 * was asked to start. The rating test drives AppRater through repeated launches, resetting its
 * apprater preferences between rounds.
 */
package com.dralatro.downloadaccelerator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Canvas;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dralatro.downloadaccelerator.views.cprogressbar;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AppSettings;
import unnamed.DownloadListAdapter;
import unnamed.DownloadTask;
import unnamed.DownloadThread;

public class ListAndScreensTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A set-up activity gives the adapter, the dialogs and AppRater a context to work in.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** A task of 800 bytes, 600 done, at the end of the list. */
	private DownloadTask task(String name, int state) {
		DownloadTask task = new DownloadTask(app);
		task.setUrl("http://host.example/" + name);
		task.setFileName(name);
		task.state = state;
		task.fileSize = 800;
		task.downloaded = 600;
		// The task joins the shared list so that row() can find its position.
		AppSettings.tasks.add(task);
		return task;
	}

	private View row(DownloadTask task) {
		// Each call makes a new adapter over the current list. A null convertView makes getView
		// inflate a fresh row for the task's index.
		return new DownloadListAdapter(activity, AppSettings.tasks).getView(AppSettings.tasks.indexOf(task), null,
				new FrameLayout(activity));
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static int icon(View view) {
		// The resource id that the row icon's drawable was created from, read through its
		// Robolectric shadow.
		return shadowOf(((ImageView) view.findViewById(R.id.iconBrowser)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void aRowShowsNameIconStateAndThreadsAndItsToggleFlipsDownloadingToPaused() throws Exception {
		// The expected texts for states -1 to 5, indexed by state + 1. Only downloading shows the
		// retry count, state 4 shows errorText, and both -1 and 5 show Waiting.... The 600 B/800 B
		// part comes from task().
		String[] states = { "Waiting...", "Downloading Retry=2 [600 B/800 B]", "Paused [600 B/800 B]",
				"Complete!  [600 B/800 B]", "Cancelled [600 B/800 B]", "Bad Server response: 404 [600 B/800 B]",
				"Waiting..." };
		for (int state = -1; state <= 5; state++) {
			DownloadTask task = task("f" + state + ".pdf", state);
			task.retryCount = 2;
			task.errorText = "Bad Server response: 404";
			assertEquals(states[state + 1], text(row(task), R.id.bottomText));
		}
		DownloadTask zip = task("pack.zip", 0);
		zip.threadCount = 2;
		for (int i = 0; i < 2; i++) {
			zip.threads.add(new DownloadThread());
			// Thread i covers i*400 to i*400+400 with 100 + i*200 bytes done, that is 100 and 300.
			zip.threads.get(i).configure(zip.url, "", i + 1, i * 400, i * 400 + 400, 100 + i * 200, zip.logEntries);
		}
		zip.remainingSeconds = 75;
		View view = row(zip);
		assertEquals("pack.zip", text(view, R.id.textView1));
		assertEquals(R.drawable.zip, icon(view));
		assertEquals(R.drawable.pdf, icon(row(AppSettings.tasks.get(0))));
		assertEquals(R.drawable.fileu, icon(row(task("notes.xyz", 2))));
		cprogressbar bar = (cprogressbar) view.findViewById(R.id.progressDownloadCustom);
		// Each thread's bar runs from its start to start plus bytes done (0+100 and 400+300),
		// drawn against its full range end (400 and 800).
		assertEquals(Arrays.asList(0L, 400L), bar.threadStarts);
		assertEquals(Arrays.asList(100L, 700L), bar.threadEnds);
		assertEquals(Arrays.asList(400L, 800L), bar.threadBaseEnds);
		// 75 is the task's 600 of 800 bytes, as a percent.
		assertEquals(75, bar.progress);
		Canvas canvas = new Canvas();
		bar.draw(canvas);
		// The first drawn text joins the percent with remainingSeconds as mm:ss, so 75 s shows as
		// 01:15.
		assertEquals("75%  01:15", shadowOf(canvas).getDrawnTextEvent(0).text);
		// The toggle on a downloading row pauses it, moving state from 0 to 1.
		view.findViewById(R.id.imageViewPause).performClick();
		assertEquals(1, zip.state);

		DownloadTask wifiOnly = task("w.pdf", 4);
		wifiOnly.onlyWifi = true;
		// With wifi reported off and the network state refreshed, a wifi-only task in state 4
		// shows the wifi wait instead of its error.
		Host.setWifi(false);
		binder.updateNetworkState();
		assertEquals("Waiting WIFI to retry... [600 B/800 B]", text(row(wifiOnly), R.id.bottomText));
	}

	@Test
	public void aRowClickOpensTheMenuOfItsStateAndEachActs() throws Exception {
		// Each entry holds a task state, the menu array expected for that state, and the index of
		// the item clicked.
		int[][] menus = { { 0, R.array.actionDownloading, 0 }, { 1, R.array.actionWhenPaused, 3 },
				{ 2, R.array.actionWhenComplete, 0 }, { 3, R.array.actionWhenCancelled, 2 },
				{ 4, R.array.actionWhenNothing, 1 } };
		for (int[] menu : menus) {
			row(task("m" + menu[0] + ".mp3", menu[0])).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertArrayEquals(activity.getResources().getStringArray(menu[1]), shadowOf(dialog).getItems());
			shadowOf(dialog).clickOnItem(menu[2]);
		}
		ArrayList<DownloadTask> tasks = AppSettings.tasks;
		// Effects by row: item 0 paused m0; item 3 on the paused m1 asked for removal and set
		// state 3; item 2 on the cancelled m3 copied its URL; item 1 on the error row m4 opened
		// the edit screen; item 0 on the complete m2 opened the file.
		assertEquals(1, tasks.get(0).state);
		assertTrue(tasks.get(1).removeRequested);
		assertEquals(3, tasks.get(1).state);
		assertEquals(tasks.get(3).url.toString(), app.getSystemService(ClipboardManager.class).getText().toString());
		Intent modify = shadowOf(app).getNextStartedActivity(); // the latest first
		assertEquals(modify_file_dialog.class.getName(), modify.getComponent().getClassName());
		assertEquals(tasks.get(4).id, modify.getStringExtra("index"));
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(AppSettings.outputDirectory + "m2.mp3", open.getData().getPath());
	}

	@Test
	public void aFinishedDownloadLeavesItsNotificationComplete() throws Exception {
		DownloadTask task = add(server.add("clip.mp4", 50000), 1);
		waitFor(() -> task.state == 2 && task.notified);
		// The notification's RemoteViews are inflated to read what it shows once the download is
		// complete.
		View view = task.notificationView.apply(app, null);
		assertEquals(R.drawable.mp4, icon(view));
		assertEquals("clip.mp4", text(view, R.id.textView1));
		assertTrue(text(view, R.id.bottomText).startsWith("Complete!  ["));
		assertEquals(100, ((ProgressBar) view.findViewById(R.id.progressBar1)).getProgress());
		// The notification is still posted under the task's notification id.
		assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(task.notificationId));
	}

	@Test
	public void thePrivacyPolicyEntryOpensThePolicyPage() {
		PreferenceActivity screen = Robolectric.buildActivity(EditPreferences.class).setup().get();
		Preference policy = screen.findPreference(screen.getString(R.string.PrivacyPolicy));
		// The listener returns true to mark the click handled, and it starts a view intent for the
		// policy page.
		assertTrue(policy.getOnPreferenceClickListener().onPreferenceClick(policy));
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.vendor.example/privacy_policy/downloadaccelerator.html", view.getDataString());
	}

	/** Whether this launch showed a new rating dialog. */
	private boolean launch() {
		// A launch counts only if it leaves a new dialog that is showing; checking the latest
		// dialog alone would also match an older one.
		Dialog before = ShadowDialog.getLatestDialog();
		AppRater.maybeShowRatingDialog(activity);
		return ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing();
	}

	private static void press(String label) {
		ArrayList<View> found = new ArrayList<View>();
		// Finds every view showing the label in the latest dialog and clicks only the buttons
		// among them; the dialog must then be closed.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found)
			if (view instanceof Button)
				view.performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theRatingDialogComesOnTheFifthLaunchUntilRatedOrDeclined() {
		// Each round ends one way: once by rating, once by declining.
		for (String end : new String[] { "Rate Download Accelerator", "No, thanks" }) {
			// Clearing the apprater preferences resets the launch history for the round.
			activity.getSharedPreferences("apprater", 0).edit().clear().commit();
			for (int i = 1; i <= 4; i++)
				assertFalse(launch());
			// Launches 1 to 4 show nothing; the fifth shows the dialog.
			assertTrue(launch());
			press("Remind me later");
			// Remind me later closes the dialog, but the next launch shows it again.
			assertTrue(launch());
			press(end);
			// After rating or declining, later launches show nothing.
			assertFalse(launch());
		}
		// Across both rounds only the rate button started an activity, the store page; declining
		// started none.
		assertEquals("market://details?id=com.vendor.downloadaccelerator",
				shadowOf(app).getNextStartedActivity().getDataString());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
