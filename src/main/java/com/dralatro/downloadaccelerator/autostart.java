/*
 * Starts autostartActivity in response to a broadcast, logging first.
 */
package com.dralatro.downloadaccelerator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class autostart extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.i("downloadaccelerator", "autostarted - try to load Service");
		
		Intent startServiceIntent = new Intent(context, autostartActivity.class);
		// A receiver's Context is not an Activity, so starting one needs a new task.
		startServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(startServiceIntent);

			
	}
}
