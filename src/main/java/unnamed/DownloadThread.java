/*
 * Downloads one byte range of a URL into a file at that range's own offset, so several instances
 * can fill one file side by side and resume where they stopped. configure must run before run().
 * cancel() and the paused flag can be set from other threads and stop the read loop between
 * chunks. When run() ends, finished is set after status, so anyone polling both sees the final
 * status once finished is true. Progress and errors are appended to the log list that configure
 * receives.
 */
package unnamed;

import android.util.Log;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;


public final class DownloadThread implements Runnable {
	int threadId = 0;

	private URL url;
	private ArrayList<LogEntry> logs;
	private String filePath;

	/**
	 * bytesDone counts bytes already written from rangeStart, so both the request and the file
	 * position start at rangeStart + bytesDone.
	 */
	public long rangeStart = 0, rangeEnd = 0, bytesDone = 0;

	Thread thread;

	// -1 not started, 0 running, 1 paused, 2 complete, 3 cancelled, 4 error
	volatile int status;
	String errorMessage = "";

	private volatile boolean cancelled = false;

	volatile boolean paused = false;

	public volatile boolean finished = false;


	/**
	 * Level 0 is used for progress messages and 3 for errors.
	 */
	private void addLog(String message, int level, int logThreadId) {
		LogEntry logEntry = new LogEntry();
		logEntry.timestamp = DownloadUtils.getCurrentTimestamp();
		logEntry.message = message;
		logEntry.level = level;
		logEntry.threadId = logThreadId;
		logs.add(logEntry);
	}


	/**
	 * Resets status, the error message and finished, but leaves cancelled and paused as they were.
	 */
	public final void configure(URL url, String filePath, int threadId,
			long rangeStart, long rangeEnd, long bytesDone,
			ArrayList<LogEntry> logs) {
		this.finished = false;
		this.url = url;
		this.threadId = threadId;
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
		this.bytesDone = bytesDone;
		this.logs = logs;
		this.filePath = filePath;
		this.status = -1;
		this.errorMessage = "";
		addLog("Thread " + String.valueOf(threadId) + " Loaded. Range "
				+ String.valueOf(rangeStart + bytesDone) + "-"
				+ String.valueOf(rangeEnd), 0, this.threadId);
	}

	public final void cancel() {
		cancelled = true;
		errorMessage = "User asked Cancel";
	}


	/**
	 * Only records an error when no cancel or pause was requested; otherwise the finally block
	 * sets status to 3 or 1 instead.
	 */
	private void fail(String message) {
		if (!cancelled) {
			if (!paused) {
				status = 4;
				errorMessage = message;
				addLog("Error: " + message, 3, threadId);
			}
		}
	}


	@Override
	public final void run() {

		RandomAccessFile file = null;
		InputStream stream = null;

		try {
			// An early return still runs the finally block, which sets status 3 and finished.
			if (cancelled)
				return;

			finished = false;

			status = 0;


			// an already complete range skips the transfer and only gets its final status
			if (rangeStart + bytesDone < rangeEnd) {
				addLog("Thread " + String.valueOf(threadId) + " started", 0,
						threadId);

				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();

				if (cancelled)
					return;

				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				// Example: rangeStart 0, bytesDone 100 and rangeEnd 999 send "bytes=100-999".
				connection.setRequestProperty("Range", "bytes="
						+ String.valueOf(rangeStart + bytesDone) + "-"
						+ String.valueOf(rangeEnd));

				connection.connect();

				if (cancelled)
					return;

				addLog("Thread " + String.valueOf(threadId)
						+ " - Server Response Code="
						+ String.valueOf(connection.getResponseCode()), 0, threadId);

				// Any status outside 200..299 fails the thread.
				if (connection.getResponseCode() / 100 != 2) {
					addLog("Server Response Code="
							+ String.valueOf(connection.getResponseCode()), 3,
							threadId);
					fail("Bad Server response code");
					return;
				}

				file = new RandomAccessFile(filePath, "rw");
				// Each thread writes only its own region of the shared file, starting at its
				// resume point.
				file.seek(rangeStart + bytesDone);

				if (cancelled)
					return;

				stream = connection.getInputStream();
				if (cancelled)
					return;

				// A server that ignores Range answers 200 with the whole file: the bytes before
				// this range are skipped, so they are not written at its offset.
				long skip = connection.getResponseCode() == 206 ? 0 : rangeStart + bytesDone;
				long skipped;
				while (skip > 0 && (skipped = stream.skip(skip)) > 0)
					skip -= skipped;

				addLog("Download started!", 0, threadId);

				long rangeLength = rangeEnd - rangeStart;

				while (status == 0 && !cancelled && !paused) {
					// Reads at most 1024 bytes per chunk and never more than the range has left.
					// Example: 300 bytes left gives a 300-byte buffer; 0 left gives an empty
					// buffer, whose read returns 0 and ends the loop.
					byte buffer[] = rangeLength - bytesDone > 1024 ? new byte[1024]
							: new byte[(int) (rangeLength - bytesDone)];

					int read = stream.read(buffer);
					if (read == -1 || read == 0)
						break;

					file.write(buffer, 0, read);
					bytesDone += read;

				}
			}

			// A range that ended short without a cancel or pause counts as an error, though
			// errorMessage stays unchanged.
			if (!cancelled && !paused && bytesDone < rangeEnd - rangeStart)
				status = 4;

			if (status == 0)
				if (cancelled) {
					status = 3;
					addLog("Thread Cancelled", 0, threadId);
				} else if (paused) {
					status = 1;
					addLog("Thread Paused", 0, threadId);
				} else {
					status = 2;
					Log.d("FileDownloader Class", "Download complete "
							+ String.valueOf(threadId));
					addLog("Download complete", 0, threadId);
				}

		} catch (Exception e) {
			Log.d("FileDownloader Class", "Thread" + String.valueOf(threadId)
					+ " - " + e.getMessage());
			fail(e.getMessage());
		} finally {
			try {
				if (file != null)
					file.close();
			} catch (Exception e) {
			}

			try {
				if (stream != null)
					stream.close();
			} catch (Exception e) {
			}

			// Any status except error ends as cancelled, paused or complete, even after an early
			// return.
			if (this.status != 4) {
				if (cancelled) {
					this.status = 3;

				} else if (paused) {
					this.status = 1;

				} else {
					this.status = 2;
				}

			}

			finished = true;
		}
	}

}
