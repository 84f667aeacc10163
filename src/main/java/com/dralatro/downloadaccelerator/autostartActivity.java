/*
 * Binds to the download service when started, hands the bound interface to AppSettings, loads the
 * retry, simultaneous-download, boot and notification settings from the default preferences, and
 * starts the downloads when boot start is on. It then finishes, and onStop releases the binding,
 * so the activity lives only until the service connects.
 */
package com.dralatro.downloadaccelerator;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import unnamed.AppSettings;
import unnamed.DownloadService;
import unnamed.DownloadServiceHelper;

public class autostartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	private DownloadService service;
	
	@Override
	protected void onStart() {
		super.onStart();
        // Establish a connection with the service.
        serviceBinding = DownloadServiceHelper.bind( this, serviceConnection );
		// A null token means binding failed, so the activity closes without loading anything.
		if(serviceBinding == null ) {
			finish();
		}
	}
	
	@Override
	protected void onStop() {
        // Also reached after finish(), releasing the binding made in onStart.
        DownloadServiceHelper.unbind(serviceBinding);
        service = null;
        super.onStop();
	}
	
	
    SharedPreferences preferences;
    private DownloadServiceHelper.BindToken serviceBinding;
	
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            autostartActivity.this.service = DownloadService.Stub.asInterface(service);
            AppSettings.downloadService = autostartActivity.this.service;
            
            Log.v( "ServiceConnection", "On Service connected !!" );
            
            try {
				// Load the settings, then start the downloads if auto start on boot is enabled
				preferences = PreferenceManager.getDefaultSharedPreferences(autostartActivity.this);
				
				// Both limits are kept as strings and parsed here; a value that is not a number
				// throws, the empty catch skips the remaining assignments and the start call, and
				// the activity still finishes.
				AppSettings.retryMax= Long.valueOf(preferences.getString("retrymax", "10")).longValue(); 
				AppSettings.maxSimultaneous = Long.valueOf(preferences.getString("simultDownload", "4")).longValue();	
				AppSettings.bootAuto = preferences.getBoolean("isBootAuto", true);
				AppSettings.notificationsEnabled = preferences.getBoolean("isNotifEnabled", true);
				if (autostartActivity.this.service!=null) {
					// Downloads start only when "isBootAuto" is true, which is also its default.
					if (AppSettings.bootAuto == true) {
						autostartActivity.this.service.start();
					}
				}
				
            } catch (Exception e) {
            }
            
            finish();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            autostartActivity.this.service = null;
        }
    };
}
