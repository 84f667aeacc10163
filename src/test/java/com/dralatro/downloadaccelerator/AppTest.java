package com.dralatro.downloadaccelerator;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.AppSettings;
import unnamed.DownloadService;
import unnamed.DownloadTask;

/**
 * Boots the host with a fresh storage folder, Wi-Fi up and the service bound; afterwards stops the
 * loop and every download, so nothing of one test reaches the next.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static RangeServer server;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected DownloadService binder;

	@Before
	public void boot() throws Exception {
		if (server == null)
			server = new RangeServer();
		server.delayMs = 0;
		server.ranges = true;
		AppSettings.tasks.clear();
		Host.boot(folder.getRoot(), true);
		AppSettings.tempDirectory = folder.getRoot() + "/temp/";
		AppSettings.defaultDirectory = AppSettings.outputDirectory = folder.getRoot() + "/out/";
		new File(AppSettings.tempDirectory).mkdirs();
		new File(AppSettings.outputDirectory).mkdirs();
		binder = DownloadService.Stub.asInterface(Host.service.get().onBind(null));
		AppSettings.downloadService = binder;
	}

	@After
	public void shutDown() throws Exception {
		binder.stop();
		for (DownloadTask task : AppSettings.tasks)
			task.stop();
		Thread.sleep(100);
		waitFor(() -> {
			for (DownloadTask task : AppSettings.tasks)
				if (task.running)
					return false;
			return !running();
		});
	}

	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		assertTrue(Host.runUntil(done, 20000));
	}

	protected boolean running() {
		try {
			return binder.isRunning();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Starts the loop as the start does, before any task (it restores snapshots when it starts),
	 * then adds a download through the binder as the screens do.
	 */
	protected DownloadTask add(String url, int threads) throws Exception {
		if (!running()) {
			binder.start();
			waitFor(this::running);
			Thread.sleep(300);
		}
		binder.addTask(url, url.substring(url.lastIndexOf('/') + 1), AppSettings.outputDirectory, threads, false,
				false, false, 0, 0, 0, 0, 0);
		return AppSettings.tasks.get(0);
	}
}
