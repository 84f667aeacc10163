/*
 * Runs the app under Robolectric the way a user would. The host boots with target/sdcard and Wi-Fi
 * up, MainActivity is built through setup so it starts and binds the service, and the test waits
 * for the binder. Each URL from the "urls" property is typed and added, then the test waits for
 * the downloads to finish within "seconds" (default 120). Finally it lays out the window at
 * 480×800, prints each visible row and the status line, saves a PNG and stops the loop.
 */
package com.dralatro.downloadaccelerator;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppSettings;
import unnamed.DownloadTask;

/**
 * Starts the app as a user would: mvn -q test -Dtest=Launch -Durls="URL URL ...". Types each URL,
 * presses Add, waits until the downloads end, prints the rows and saves target/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		Host.boot(new File("target/sdcard"), true);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Only turns of the main looper deliver the bind callback that sets downloadService.
		Host.runUntil(() -> AppSettings.downloadService != null, 5000);
		System.out.println("Downloads go to " + AppSettings.outputDirectory);

		// With no "urls" the split yields one empty string, so Add shows "Not a valid URL: " once.
		for (String url : System.getProperty("urls", "").trim().split("\\s+")) {
			((EditText) activity.findViewById(R.id.editUrl)).setText(url);
			activity.findViewById(R.id.buttonAdd).performClick();
			if (ShadowToast.getTextOfLatestToast() != null)
				System.out.println(ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
			// Looper turns for 300 ms let the service react to the start and the new task before
			// the next URL.
			Host.runUntil(() -> false, 300);
		}
		// A task counts as unfinished in state -1 or 0 or while running; if the time runs out the
		// run goes on and shows what there is.
		Host.runUntil(() -> {
			for (DownloadTask task : AppSettings.tasks)
				if (task.state == -1 || task.state == 0 || task.running)
					return false;
			return true;
		}, 1000L * Integer.getInteger("seconds", 120));
		// Extra turns deliver the last status broadcasts so the rows and status line are current.
		Host.runUntil(() -> false, 1500);

		View root = activity.getWindow().getDecorView();
		// The window is attached to no screen, so an exact measure and layout give the list a size
		// and make it create its rows; only rows that fit are printed.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		ListView list = (ListView) activity.findViewById(R.id.listDownloads);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println(((TextView) row.findViewById(R.id.textView1)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.bottomText)).getText());
		}
		System.out.println(((TextView) activity.findViewById(R.id.textStatus)).getText());

		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/main.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved in target/main.png");
		// The loop is stopped and the looper turned so the service can wind down before the test
		// ends.
		AppSettings.downloadService.stop();
		Host.runUntil(() -> false, 1500);
	}
}
