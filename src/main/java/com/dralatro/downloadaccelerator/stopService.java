/*
 * Stops the download service without showing any screen. onStart binds to the service, the
 * connection callback calls stop() on it and finishes the activity, and onStop then releases the
 * binding.
 */
package com.dralatro.downloadaccelerator;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import unnamed.AppSettings;
import unnamed.DownloadService;
import unnamed.DownloadServiceHelper;

public class stopService extends Activity 
{
    private DownloadService service;
	private DownloadServiceHelper.BindToken serviceHandle;
	
	@Override
	protected void onStart() {
	  super.onStart();

	  serviceHandle = DownloadServiceHelper.bind(this, serviceConnection);	 
	  if(serviceHandle == null)
		  finish();
	}
	
	@Override
	protected void onStop() {
	  DownloadServiceHelper.unbind(serviceHandle);
	  service = null;
	  super.onStop();
	}
	
    private ServiceConnection serviceConnection = new ServiceConnection() {
	  public final void onServiceConnected(ComponentName _name, IBinder _service)
	  {
	    service = DownloadService.Stub.asInterface(_service);
	    AppSettings.downloadService = service;
	    
		Log.v("ServiceConnection", "On Service connected !!");

		// Errors from stop() are swallowed, and the activity finishes either way.
		try {
			if(service != null)
				service.stop();
		}
		catch (Exception e1) {
		}
		finish();
	  }
 
	  public final void onServiceDisconnected(ComponentName _name) {
	    service = null;
	  }
    };	
	
    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	  // No layout is set, so the activity has nothing to display while it waits for the
	  // connection.
	  super.onCreate(savedInstanceState);
	}
	
}
