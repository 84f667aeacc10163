/*
 * Unit tests for DownloadUtils' size formatting, free file names, schedule check and URL check,
 * and for the ordering of DatedItem. Each check works on plain values or on files in a
 * TemporaryFolder.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadUtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void formatsSizesInTheirUnit() {
		// The US locale fixes the comma grouping and the dot decimal in the expected strings.
		Locale.setDefault(Locale.US);
		assertEquals("0 B", DownloadUtils.formatSize(0));
		assertEquals("512 B", DownloadUtils.formatSize(512));
		// 1536 / 1024 = 1.5 KB; values under 1024 show as a whole number of B.
		assertEquals("1.50 KB", DownloadUtils.formatSize(1536));
		assertEquals("1.50 MB", DownloadUtils.formatSize(1572864));
		assertEquals("2.00 GB", DownloadUtils.formatSize(2147483648.0));
		// TB is the top unit, so 2 × 1024^5 bytes stays in TB as 2048, with grouping.
		assertEquals("2,048.00 TB", DownloadUtils.formatSize(Math.pow(1024, 5) * 2));
	}

	@Test
	public void findsTheFreeFileName() throws Exception {
		String dir = folder.getRoot() + "/";
		assertEquals(dir + "video.flv", DownloadUtils.getAvailableFilePath(dir, "video", ".flv"));
		new File(dir + "video.flv").createNewFile();
		// Once video.flv exists, the next free name adds (1), then (2).
		assertEquals(dir + "video(1).flv", DownloadUtils.getAvailableFilePath(dir, "video", ".flv"));
		new File(dir + "video(1).flv").createNewFile();
		assertEquals(dir + "video(2).flv", DownloadUtils.getAvailableFilePath(dir, "video", ".flv"));
		// The accented ó in the base name becomes a plain o.
		assertEquals(dir + "cancion.mp3", DownloadUtils.getAvailableFilePath(dir, "canci\u00f3n", ".mp3"));
	}

	@Test
	public void checksSchedulesAndUrls() {
		DownloadTask task = new DownloadTask(null);
		Calendar when = Calendar.getInstance();
		// A time one minute ago counts as reached; moved an hour later, 59 minutes ahead, it does
		// not.
		when.add(Calendar.MINUTE, -1);
		schedule(task, when);
		assertTrue(DownloadUtils.isScheduleReached(task));
		when.add(Calendar.HOUR_OF_DAY, 1);
		schedule(task, when);
		assertFalse(DownloadUtils.isScheduleReached(task));

		assertTrue(DownloadUtils.isValidUrl("http://example.org/file.zip"));
		assertFalse(DownloadUtils.isValidUrl("not a url"));
	}

	private static void schedule(DownloadTask task, Calendar when) {
		task.scheduleYear = when.get(Calendar.YEAR);
		// The month is stored 0-based, as Calendar gives it.
		task.scheduleMonth = when.get(Calendar.MONTH);
		task.scheduleDay = when.get(Calendar.DAY_OF_MONTH);
		task.scheduleHours = when.get(Calendar.HOUR_OF_DAY);
		task.scheduleMinute = when.get(Calendar.MINUTE);
	}

	@Test
	public void sortsDatedItemsNewestFirst() {
		ArrayList<DatedItem> items = new ArrayList<DatedItem>();
		for (long time : new long[] { 2000, 3000, 1000 }) {
			DatedItem item = new DatedItem();
			item.date = new Date(time);
			items.add(item);
		}
		// DatedItem's natural order puts the latest date first: 3000, 2000, 1000.
		Collections.sort(items);
		assertEquals(3000, items.get(0).date.getTime());
		assertEquals(1000, items.get(2).date.getTime());
	}
}
