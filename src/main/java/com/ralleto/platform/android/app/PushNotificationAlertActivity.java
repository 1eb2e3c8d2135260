/*
 * Shows a received push-notification message in a modal dialog on a title-less window. Unless the
 * NoEventViewMode extra is true, the dialog offers to open the event in
 * PushNotificationPlayActivity. The activity registers itself as current at creation and resets
 * that registration on pause and destroy.
 */
package com.ralleto.platform.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;

import com.drarano.dviewcam.R;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.util.Toolkit;

public class PushNotificationAlertActivity extends Activity {
	
	private Bundle bundle;
	
	private RemoteServer server;
	
	private NuApplication app;
	
	@Override
	public void onCreate(Bundle state) {
		
		super.onCreate(state);
		
		if (android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0) == 0)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		app	= (NuApplication)getApplication();
		
		bundle = getIntent().getExtras();
		
		// The flag is raised only when all three hold: logged in, not a playback login and not in
		// single view.
		if (Toolkit.islogin == true && Toolkit.isPlaybackLogin == false && Toolkit.isSingleView == false)
			Toolkit.rcvPushNotificationAlert = true;
		
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
		
		myAlertDialog.setTitle("Push Notification Event Message");
		
		// Package types 1 to 4 each pick their own icon; any other value leaves the dialog without
		// one.
		if (NuApplication.packageType == 1) myAlertDialog.setIcon(R.drawable.icon);
		else if (NuApplication.packageType == 2) myAlertDialog.setIcon(R.drawable.inologo_icon);
		else if (NuApplication.packageType == 4) myAlertDialog.setIcon(R.drawable.inetgear_icon);
		else if (NuApplication.packageType == 3) myAlertDialog.setIcon(R.drawable.idlink_icon);
		
		myAlertDialog.setMessage(bundle.getString("Message"));
		
		// Back and outside touches cannot close the dialog, so only View or Close ends the
		// activity.
		myAlertDialog.setCancelable(false);
		
		// getBoolean returns false for a missing key, so the View button appears unless the extra
		// is set to true.
		if (bundle.getBoolean("NoEventViewMode") == false) {
			
			myAlertDialog.setPositiveButton("View", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					
					finish();
					
					Toolkit.isSingleView	= true;
					
					Toolkit.inEventViewMode = true;
					
					Intent notificationIntent = new Intent(getBaseContext(), PushNotificationPlayActivity.class);
					
					// A random action gives each launch intent a different action string.
					notificationIntent.setAction(""+Math.random());

					// Brings an existing instance of the play activity in the task to the front
					// instead of creating another.
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					
					// The received extras are forwarded to the play activity with ServerIndex
					// forced to -1.
					bundle.putInt("ServerIndex", -1);
					
					notificationIntent.putExtras(bundle);
					
					startActivity(notificationIntent);
				}
			});
		}
		
		myAlertDialog.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
				finish();
			}
		});
		
		myAlertDialog.show();
		
		NuApplication.setCurrentActivity(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		app.resetCurrentActivity(this);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	    int auto_rotate = android.provider.Settings.System.getInt(getContentResolver(),
	            android.provider.Settings.System.ACCELEROMETER_ROTATION, 0); //0 means do not auto rotate
	    if (auto_rotate == 0) {
	        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		app.resetCurrentActivity(this);
	}
}
