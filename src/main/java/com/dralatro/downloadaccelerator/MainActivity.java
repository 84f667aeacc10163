/*
 * The main screen: onCreate loads the settings, makes the temp and output folders, starts
 * srv_downloader and shows AppSettings.tasks in the list. Between onStart and onStop it listens
 * for status broadcasts and stays bound to the service, whose binder the connection keeps both
 * here and in AppSettings.downloadService. Each broadcast refreshes the list and, while bound, the
 * status line. clickAdd hands a typed URL to the service as a new task, and the menu opens the
 * settings or the stop screen.
 */
package com.dralatro.downloadaccelerator;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dralatro.downloadaccelerator.service.srv_downloader;

import java.io.File;
import java.util.Calendar;

import unnamed.AppSettings;
import unnamed.DownloadListAdapter;
import unnamed.DownloadService;
import unnamed.DownloadServiceHelper;
import unnamed.DownloadUtils;

/**
 * The start: loads the settings, starts the download service and shows the download list, with a
 * field to add a URL.
 */
public class MainActivity extends Activity {

	/**
	 * Null until onServiceConnected runs, and again after a disconnect or onStop.
	 */
	private DownloadService service;
	/**
	 * Null when binding failed; unbind accepts null and then does nothing.
	 */
	private DownloadServiceHelper.BindToken serviceHandle;
	private DownloadListAdapter adapter;
	private TextView statusView;
	private EditText urlEdit;

	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		public final void onReceive(Context _context, Intent _intent) {
			adapter.notifyDataSetChanged();
			// The list is refreshed even without a binder; only the status line needs one.
			if (service == null)
				return;
			try {
				// For example "Service Stopped  " followed by the formatted speed and "/s".
				statusView.setText((service.isRunning() ? "Service Running" : "Service Stopped") + "  "
						+ DownloadUtils.formatSize(service.getSpeed()) + "/s");
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName _name, IBinder _service) {
			// The service runs in this process, so the binder is the service's own Stub and the
			// cast succeeds.
			service = DownloadService.Stub.asInterface(_service);
			// Only the field is cleared on disconnect; the shared copy keeps the last binder.
			AppSettings.downloadService = service;
		}

		public final void onServiceDisconnected(ComponentName _name) {
			service = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The folders are made afterwards from the paths AppSettings then holds; mkdirs does
		// nothing for a folder that exists.
		DownloadUtils.loadSettings(this);
		new File(AppSettings.tempDirectory).mkdirs();
		new File(AppSettings.outputDirectory).mkdirs();
		// A started service outlives the unbind in onStop, so downloads go on when the screen is
		// hidden.
		startService(new Intent(this, srv_downloader.class));

		statusView = (TextView) findViewById(R.id.textStatus);
		urlEdit = (EditText) findViewById(R.id.editUrl);
		// The adapter reads the shared task list, so every change to it needs a
		// notifyDataSetChanged.
		adapter = new DownloadListAdapter(this, AppSettings.tasks);
		((ListView) findViewById(R.id.listDownloads)).setAdapter(adapter);
		AppRater.maybeShowRatingDialog(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter("com.dralatro.downloadaccelerator.changestatus");
		filter.addAction("com.dralatro.downloadaccelerator.updatefound");
		registerReceiver(statusReceiver, filter);
		// Paired with the unbind in onStop, so each visible period holds exactly one binding.
		serviceHandle = DownloadServiceHelper.bind(this, serviceConnection);
	}

	@Override
	protected void onStop() {
		unregisterReceiver(statusReceiver);
		DownloadServiceHelper.unbind(serviceHandle);
		// Android calls onServiceDisconnected only when the service is lost, not on unbind, so the
		// field is cleared here.
		service = null;
		super.onStop();
	}

	/**
	 * The Add button: a valid URL becomes a new download with the default settings, named after the
	 * URL's last path segment.
	 */
	public void clickAdd(View v) {
		// Surrounding spaces from typing or pasting are dropped before validation.
		String url = urlEdit.getText().toString().trim();
		if (!DownloadUtils.isValidUrl(url)) {
			Toast.makeText(this, "Not a valid URL: " + url, Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			// only the loop starts queued tasks: after Stop service it is started again, as the edit screen does
			if (!service.isRunning())
				service.start();
			// the unused schedule starts at now, so the edit screen shows today
			Calendar now = Calendar.getInstance();
			service.addTask(url, Uri.parse(url).getLastPathSegment(), AppSettings.outputDirectory,
					AppSettings.maxThreadDownloadUser, AppSettings.onlyWifiDownload, AppSettings.launchAutomatically,
					false, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH),
					now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
			// Cleared only after addTask returned; a failed call leaves the text for another try.
			urlEdit.setText("");
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 and 2; onOptionsItemSelected treats every id other than 1 as the stop item.
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Stop service");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		startActivity(new Intent(this, item.getItemId() == 1 ? EditPreferences.class : stopService.class));
		return true;
	}
}
