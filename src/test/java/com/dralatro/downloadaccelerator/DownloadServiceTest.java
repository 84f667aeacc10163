/*
 * Drives real downloads against the test server from AppTest, then checks the files, thread
 * ranges, names, errors, retries and snapshots that the download code leaves behind. Most tests
 * add a task with a thread count. They then poll with waitFor until the task reaches a state and
 * its worker has stopped, and only after that read AppSettings or the disk. The state numbers
 * match the row texts checked in ListAndScreensTest: 0 downloading, 1 paused, 2 complete, 3
 * cancelled, 4 error. Other tests start and stop the service loop through binder and count its
 * threads by stack trace, to show that restarts leave exactly one loop.
 */
package com.dralatro.downloadaccelerator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppSettings;
import unnamed.DownloadTask;
import unnamed.DownloadThread;
import unnamed.StateSaver;

public class DownloadServiceTest extends AppTest {

	/**
	 * Reads a finished file whole. outputDirectory is joined by plain concatenation, so it has to
	 * end in a separator.
	 */
	private static byte[] output(String name) throws Exception {
		return Files.readAllBytes(new File(AppSettings.outputDirectory + name).toPath());
	}

	@Test
	public void downloadsInRangesAndPicksAFreeName() throws Exception {
		DownloadTask first = add(server.add("movie.mp4", 100000), 3);
		// Waiting for the worker to stop, not only for state 2, keeps the checks on threads and
		// files below from racing the end of the download.
		waitFor(() -> first.state == 2 && !first.running);
		assertEquals(3, first.threads.size());
		// 100000 bytes over 3 threads gives ranges of 100000 / 3 = 33333 bytes, so the second
		// range starts at 33333.
		assertEquals(33333, first.threads.get(1).rangeStart);
		assertArrayEquals(server.files.get("movie.mp4"), output("movie.mp4"));

		// The same URL again: movie.mp4 is now taken in the output folder, so this copy gets the
		// first free numbered name.
		DownloadTask second = add(server.url("movie.mp4"), 3);
		waitFor(() -> second.state == 2 && !second.running);
		assertEquals("movie(1).mp4", second.getFileName());
		assertArrayEquals(server.files.get("movie.mp4"), output("movie(1).mp4"));
		// The temp file, named by the task id, is gone once the file has reached the output
		// folder.
		assertFalse(new File(AppSettings.tempDirectory + first.id).exists());
	}

	@Test
	public void aServerThatIgnoresRangesStillGivesTheWholeFile() throws Exception {
		// With ranges off, every range request gets 200 and the whole body; the split download
		// must still end with the exact bytes.
		server.ranges = false;
		DownloadTask task = add(server.add("whole.zip", 50000), 3);
		waitFor(() -> task.state == 2 && !task.running);
		assertArrayEquals(server.files.get("whole.zip"), output("whole.zip"));
	}

	@Test
	public void aSecondRunLeavesTheLiveDownloadRunning() throws Exception {
		// A 5 ms sleep after each KB makes the 300 KB file take at least 300 × 5 ms = 1.5 s, long
		// enough to call run() again while it is live.
		server.delayMs = 5;
		DownloadTask task = add(server.add("once.iso", 300 * 1024), 1);
		waitFor(() -> task.running && task.downloaded > 0);
		// A second run on a live task must neither stop it nor mark it finished.
		task.run();
		assertTrue(task.running);
		assertFalse(task.finished);
	}

	@Test
	public void aFileThatCannotBeMovedIsAnErrorAndStaysInTheTempFolder() throws Exception {
		// The loop is started and seen running before a task is added through binder.
		binder.start();
		waitFor(this::running);
		// The gone/ folder is never created under the temporary root, so moving the finished file
		// there fails.
		binder.addTask(server.add("kept.bin", 3000), "kept.bin", folder.getRoot() + "/gone/", 1, false, false, false,
				0, 0, 0, 0, 0);
		DownloadTask task = AppSettings.tasks.get(0);
		waitFor(() -> task.state == 4 && !task.running);
		assertEquals("Could not move the file to " + folder.getRoot() + "/gone/", task.errorText);
		// After the failed move, the downloaded bytes stay in the temp file under the task id.
		assertTrue(new File(AppSettings.tempDirectory + task.id).exists());
	}

	@Test
	public void splitsByBlocksWhenNoThreadCountIsAsked() throws Exception {
		// A thread count of 0 lets the size decide the split. For 10 MiB the second range starts
		// at 4194304 (4 MiB), and the last range ends at the file size, 10485760.
		DownloadTask task = add(server.add("big.zip", 10 * 1024 * 1024), 0);
		waitFor(() -> task.state == 2 && !task.running);
		assertEquals(3, task.threads.size());
		assertEquals(4194304, task.threads.get(1).rangeStart);
		assertEquals(10 * 1024 * 1024, task.threads.get(2).rangeEnd);
	}

	@Test
	public void anErrorAnswerEndsInState4AndIsRetriedUpToRetryMax() throws Exception {
		// retrymax is kept as a string preference; here it caps the retries at 2.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("retrymax", "2").commit();
		// missing.bin is never added to the server, so every attempt gets a 404.
		DownloadTask task = add(server.url("missing.bin"), 1);
		waitFor(() -> task.retryCount == 2 && task.state == 4 && !task.running);
		assertEquals("Bad Server response: 404", task.errorText);
		// Waiting 2.5 s after the cap is reached shows that no third retry starts.
		Thread.sleep(2500);
		assertEquals(2, task.retryCount);
	}

	@Test
	public void aRetryAfterAnErrorPageSplitsAfreshOnceTheFileIsThere() throws Exception {
		// The first attempt gets a 404. Once the file exists, the automatic retry must complete
		// the download with the real bytes.
		DownloadTask task = add(server.url("later.pdf"), 1);
		waitFor(() -> task.state == 4 && !task.running);
		server.add("later.pdf", 60000);
		waitFor(() -> task.state == 2 && !task.running);
		assertArrayEquals(server.files.get("later.pdf"), output("later.pdf"));
	}

	@Test
	public void aNameWithoutADotKeepsNoExtension() throws Exception {
		// A name without a dot gets no extension and no trailing dot.
		DownloadTask task = add(server.add("latest", 3000), 1);
		waitFor(() -> task.state == 2 && !task.running);
		assertEquals("latest", task.getFileName());
		assertArrayEquals(server.files.get("latest"), output("latest"));
	}

	/**
	 * Writes a paused task's snapshot without adding the task to AppSettings.tasks, so only a
	 * restore on service start can bring it into the list.
	 */
	private static DownloadTask pausedSnapshot(String name) {
		DownloadTask task = new DownloadTask(RuntimeEnvironment.getApplication());
		task.setUrl(server.url(name));
		task.setFileName(name);
		task.state = 1;
		task.saveState();
		return task;
	}

	@Test
	public void startingTheLoopAgainRestoresNoTaskTwice() throws Exception {
		pausedSnapshot("one.zip");
		binder.start();
		// The first start restores one.zip.
		waitFor(() -> AppSettings.tasks.size() == 1);
		binder.stop();
		waitFor(() -> !running());
		// This snapshot is written while the loop is stopped. The next start must add two.zip
		// without restoring one.zip a second time.
		pausedSnapshot("two.zip");
		binder.start();
		waitFor(() -> AppSettings.tasks.size() == 2);
		// The pause gives a duplicate restore time to appear before the count is checked.
		Thread.sleep(1000);
		assertEquals(2, AppSettings.tasks.size());
	}

	/**
	 * Counts the live threads whose stack holds run() of a numbered inner class of srv_downloader;
	 * the tests use this as the number of service loops.
	 */
	private static long loops() {
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(
				frame -> frame.getClassName().matches(".*srv_downloader\\$\\d+") && frame.getMethodName().equals("run")))
				.count();
	}

	@Test
	public void aSecondStartOrAStartSoonAfterAStopLeavesOneLoop() throws Exception {
		binder.start();
		// Starting twice must still leave a single loop.
		binder.start();
		waitFor(this::running);
		assertEquals(1, loops());
		binder.stop();
		// A start right after a stop: 2.5 s later there is still exactly one loop, and it is
		// running.
		binder.start();
		Thread.sleep(2500);
		assertEquals(1, loops());
		assertTrue(running());
	}

	@Test
	public void aSnapshotThatCannotBeWrittenKeepsThePreviousOne() throws Exception {
		DownloadTask task = pausedSnapshot("kept.zip");
		// A null output folder makes this second save fail, and the snapshot written by
		// pausedSnapshot must survive it.
		task.outputDirectory = null;
		task.saveState();
		binder.start();
		waitFor(() -> AppSettings.tasks.size() == 1);
		assertEquals("kept.zip", AppSettings.tasks.get(0).getFileName());
		// The restored task has the default folder, because the first snapshot never set one.
		assertEquals(AppSettings.defaultDirectory, AppSettings.tasks.get(0).outputDirectory);
	}

	@Test
	public void restoresSnapshotsFromTheTempFolder() throws Exception {
		server.add("song.mp3", 5000);
		byte[] data = server.files.get("song.mp3");
		// a download stopped half way: its first range done, the second not begun
		DownloadTask half = new DownloadTask(RuntimeEnvironment.getApplication());
		half.setUrl(server.url("song.mp3"));
		half.setFileName("song.mp3");
		half.outputDirectory = AppSettings.outputDirectory;
		half.fileSize = 5000;
		half.state = 0;
		// Two ranges of 2500 bytes each: the first has all 2500 bytes done, the second has none.
		for (int i = 0; i < 2; i++) {
			DownloadThread worker = new DownloadThread();
			worker.configure(half.url, AppSettings.tempDirectory + half.id, i + 1, i * 2500, i * 2500 + 2500,
					i == 0 ? 2500 : 0, half.logEntries);
			half.threads.add(worker);
		}
		half.saveState();
		// The temp file has the full 5000-byte length, but only its first 2500 bytes hold real
		// data.
		byte[] partial = new byte[5000];
		System.arraycopy(data, 0, partial, 0, 2500);
		Files.write(new File(AppSettings.tempDirectory + half.id).toPath(), partial);
		// a finished one
		DownloadTask done = new DownloadTask(RuntimeEnvironment.getApplication());
		done.setUrl(server.url("song.mp3"));
		done.state = 2;
		// A finished task's snapshot and temp file. The restore must delete both and must not list
		// the task.
		StateSaver.save(done, AppSettings.tempDirectory + done.id + ".xml");
		Files.write(new File(AppSettings.tempDirectory + done.id).toPath(), partial);
		// the server's first half changes: a resumed download does not fetch it again
		server.files.put("song.mp3", data.clone());
		Arrays.fill(server.files.get("song.mp3"), 0, 2500, (byte) 0);

		binder.start();
		waitFor(() -> AppSettings.tasks.size() == 1 && AppSettings.tasks.get(0).state == 2
				&& !AppSettings.tasks.get(0).running);
		// Only the half-done task comes back, with its id kept.
		assertEquals(half.id, AppSettings.tasks.get(0).id);
		assertArrayEquals(data, output("song.mp3"));
		assertFalse(new File(AppSettings.tempDirectory + done.id + ".xml").exists());
		assertFalse(new File(AppSettings.tempDirectory + done.id).exists());
	}

	@Test
	public void reportsSpeedWhileDownloadingAndStops() throws Exception {
		// At 4 ms per KB, 1500 KB keeps the download going for at least 6 s, so the speed values
		// can be read while it runs.
		server.delayMs = 4;
		DownloadTask task = add(server.add("slow.iso", 1500 * 1024), 1);
		waitFor(() -> {
			// The binder calls declare a checked exception, so the lambda rethrows it unchecked.
			try {
				return binder.getSpeed() > 0 && binder.getSpeedHistory(59) > 0;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The task is still downloading when both speed values turn positive.
		assertEquals(0, task.state);
		assertTrue(running());
		binder.stop();
		waitFor(() -> !running());
	}
}
