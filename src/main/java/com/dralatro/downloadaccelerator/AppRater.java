package com.dralatro.downloadaccelerator;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRater {
	
    public static void maybeShowRatingDialog(final Context context) {
    	
    	final SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
        
    	if (prefs.getBoolean("dontshowagain", false)) { 
    		return ; 
    	}
        
        final SharedPreferences.Editor editor = prefs.edit();
		
        // A missing count reads as 0, so the first call stores 1 and the fifth stores 5, the first
        // value the check below accepts.
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);
		
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // 0 means no first launch is recorded yet; the time stored here is then kept on later
        // calls.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }
        
        if (launch_count >= 5) {
            // The added wait works out to 0 ms, so this compares the clock with the stored
            // first-launch time alone.
            if (System.currentTimeMillis() >= date_firstLaunch + (0 * 24 * 60 * 60 * 1000)) {
                
            	final Dialog dialog = new Dialog(context);
            	dialog.setTitle("Rate Download Accelerator");

                LinearLayout ll = new LinearLayout(context);
                ll.setOrientation(LinearLayout.VERTICAL);

                TextView tv = new TextView(context);
                tv.setText("If you enjoy using Download Accelerator, please take a moment to rate it. Thanks for your support!");
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                tv.setPadding(20, 20, 20, 20);
                ll.addView(tv);

                Button b1 = new Button(context);
                b1.setText("Rate Download Accelerator");
                b1.setBackgroundResource(R.drawable.img_btnok);

                b1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.star48,0,0,0);
                
                // One LayoutParams, full width with 10 px margins, is shared by all three buttons.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(10, 10, 10, 10);
                b1.setLayoutParams(params);
                b1.setTextColor(Color.WHITE);
                b1.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        try {
            				// If startActivity throws, the catch skips setting the flag and the
            				// dialog still closes, so it returns on a later call.
            				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.vendor.downloadaccelerator")));
							// Mark that the user has already rated
            	            if(editor != null)
            	            {
            	                editor.putBoolean("dontshowagain", true);
            	                editor.commit();
            	            }
        				} catch (Exception e) {
        					e.printStackTrace();
        				}
        				dialog.dismiss();
                    }
                });
                ll.addView(b1);

                Button b2 = new Button(context);
                b2.setText("Remind me later");
                b2.setBackgroundResource(R.drawable.img_btnno);
                b2.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                b2.setLayoutParams(params);
                b2.setTextColor(Color.WHITE);
                ll.addView(b2);

                Button b3 = new Button(context);
                b3.setText("No, thanks");
                b3.setBackgroundResource(R.drawable.img_btnno);
                b3.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }
                        dialog.dismiss();
                    }
                });
                b3.setLayoutParams(params);
                b3.setTextColor(Color.WHITE);
                ll.addView(b3);

                dialog.setContentView(ll);        
                dialog.show();        
            }
        }
        
        // Reached right after show(), which does not wait for a tap, so the new count and
        // first-launch time are saved whether or not the dialog appears.
        editor.commit();
    }   
}
