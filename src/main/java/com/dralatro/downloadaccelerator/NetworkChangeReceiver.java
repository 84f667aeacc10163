package com.dralatro.downloadaccelerator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.AppSettings;

public class NetworkChangeReceiver extends BroadcastReceiver 
{
    /**
     * Sets the flag on every broadcast, whatever the intent holds.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) 
    {
        AppSettings.networkConnected = true;
    }
}
