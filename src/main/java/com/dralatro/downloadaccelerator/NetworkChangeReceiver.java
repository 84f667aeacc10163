package com.dralatro.downloadaccelerator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import unnamed.AppSettings;

public class NetworkChangeReceiver extends BroadcastReceiver 
{
    /**
     * Sets the flag from each broadcast: down when it says there is no connectivity, else up.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) 
    {
        AppSettings.networkConnected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
}
