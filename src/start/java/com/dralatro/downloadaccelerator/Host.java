package com.dralatro.downloadaccelerator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dralatro.downloadaccelerator.service.srv_downloader;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The device's part while Robolectric hosts the app: its storage and network, the service that
 * bindService and startService reach, and the turns of the main looper.
 */
public final class Host {

	public static ServiceController<srv_downloader> service;
	private static int bindsSeen;

	/**
	 * Storage below sdcard, Wi-Fi up or down, and srv_downloader created and handed to bindService.
	 */
	public static void boot(File sdcard, boolean wifi) {
		sdcard.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(sdcard.getAbsoluteFile().toPath());
		setWifi(wifi);
		Application app = RuntimeEnvironment.getApplication();
		bindsSeen = 0;
		service = Robolectric.buildService(srv_downloader.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, srv_downloader.class),
				service.get().onBind(null));
	}

	public static void setWifi(boolean connected) {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected));
	}

	/**
	 * Turns the main looper, and runs onStartCommand where the app asked startService, until done
	 * answers true or the time passes. Robolectric records the intent of each new bindService among
	 * the started services too: those are no start.
	 */
	public static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
			int binds = app.getBoundServiceConnections().size() + app.getUnboundServiceConnections().size();
			while (app.getNextStartedService() != null) {
				if (bindsSeen < binds)
					bindsSeen++;
				else
					service.startCommand(0, 1);
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(50);
		}
	}
}
