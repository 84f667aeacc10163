/*
 * Runs the action a notification button sends: it buzzes for 40 ms, reads the "do_action" and
 * "idfile" extras, finds the first task in AppSettings.tasks with that id and pauses, cancels or
 * opens it, then finishes without showing anything.
 */
package com.dralatro.downloadaccelerator;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;

import unnamed.AppSettings;
import unnamed.DownloadTask;

public class NotifyActivityNotifHandler extends Activity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		        
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(40);
        
        
        // The intent must carry extras with a "do_action" string; an unknown action or id falls
        // through to finish() with no change.
        String strAction = (String)this.getIntent().getExtras().get("do_action");
        
        String strFileGuid;

		if (strAction.equals("pause")) {
			strFileGuid = (String)this.getIntent().getExtras().get("idfile");			

			if (strFileGuid != null) {
				for (int i=0;i<AppSettings.tasks.size();i+=1) {
					DownloadTask task = AppSettings.tasks.get(i); 
					if (task.id.compareTo(strFileGuid) == 0) {
						
						// Pause toggles by task.state: 0 becomes 1; 1 resumes through retry()
						// unless the task is Wi-Fi-only and Wi-Fi is down, which sets state 4 with
						// a waiting message instead; 2 only clears the notification.
						if (task.state == 0)
						{
							task.state = 1;
						} else if (task.state == 1) 
						{
							if (task.onlyWifi == true) {

								if (AppSettings.wifiConnected == false) {
									task.state = 4;
									task.errorText = "Waiting WIFI connection...";
									
								} else {
									task.retry();
								}
								
							} else {
								task.retry();
							}
							
						} else if (task.state == 2) 
						{
							task.cancelNotification();
						}
						break;
					}
				}
			}

		} else if (strAction.equals("cancel")) {
			strFileGuid = (String)this.getIntent().getExtras().get("idfile");
			if (strFileGuid != null) {
				for (int i=0;i<AppSettings.tasks.size();i+=1) {
					DownloadTask task = AppSettings.tasks.get(i); 
					if (task.id.compareTo(strFileGuid) == 0) {
						
						// State 2 only clears the notification; any other state cancels the task.
						if (task.state == 2) {
							task.cancelNotification();
						} else {
							task.cancel();	
						}
						
						break;
					}
				}
			}
		} else if (strAction.equals("launch")) {
			strFileGuid = (String)this.getIntent().getExtras().get("idfile");			

			if (strFileGuid != null) {
				for (int i=0;i<AppSettings.tasks.size();i+=1) {
					DownloadTask task = AppSettings.tasks.get(i); 
					if (task.id.compareTo(strFileGuid) == 0) {
						task.openFile(); 
						break;
					}
				}
			}
		}
		
		this.finish();

	}

}
