/*
 * Shows the settings screen built from R.xml.preferences, saved to the app's default shared
 * preferences, and makes its privacy policy entry open a web page.
 */
package com.dralatro.downloadaccelerator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class EditPreferences extends PreferenceActivity {

	
	@Override
	protected void onResume() {
	    super.onResume();
	} 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    preferences = PreferenceManager.getDefaultSharedPreferences(this);
	    addPreferencesFromResource(R.xml.preferences);
	    
		// The entry is looked up by the key held in R.string.PrivacyPolicy, so that key must match
		// the one in the XML.
		final Preference pref_PrivacyPolicy = findPreference(getString(R.string.PrivacyPolicy));
		pref_PrivacyPolicy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference arg0) {
				try {
					Uri privacyPolicyUrl = Uri.parse("http://www.vendor.example/privacy_policy/downloadaccelerator.html");
					Intent myLaunchIntent = new Intent(Intent.ACTION_VIEW,	privacyPolicyUrl);
					startActivity(myLaunchIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}			
				// Returning true marks the click as handled, even when starting the viewer failed.
				return true;
			}

		});
	}
	SharedPreferences preferences;
}
