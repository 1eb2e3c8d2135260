/*
 * Acts as the launch screen: it stores any URI the activity was opened with on Toolkit, then
 * either shows a one-second splash image or goes straight to ServerListActivity. The splash
 * appears only for package types 1, 4, 9, 10 and 11. It picks a portrait or landscape drawable
 * from the current orientation, and it locks the screen to portrait when the system auto-rotate
 * setting is off. A worker thread waits one second, starts the server list and finishes this
 * activity.
 */
package com.ralleto.platform.android.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.widget.ImageView;

import com.drarano.dviewcam.R;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.util.Toolkit;

public class WelcomePageActivity extends Activity 
{
	private NuApplication app;
	private ImageView imageview;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Data is present only when the activity is opened through a URI. It is stored before
		// either branch runs, so it is kept whether or not the splash is shown.
		if(getIntent().getData() != null)
		{
			Toolkit.qrCodeUri = getIntent().getData();
		}			
		
		app = (NuApplication)this.getApplication();
		
		// Only these package types show a welcome page before the server list
		if(app.packageType == 1 || app.packageType == 4 ||
				app.packageType == 10 || app.packageType == 9 || app.packageType == 11)
		{
			// requestWindowFeature must be called before setContentView, or Android throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.welcome_page);
			imageview = (ImageView)findViewById(R.id.welcome_page_logo);
			
			//Handle the special case with auto-rotate feature
			if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0) 
			{
		        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		   	} 
			else 
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			} 		   	
		
			// Each package type has its own portrait and landscape drawable, except type 10, which
			// uses the same welcome_logo as a foreground image in both orientations.
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				if(app.packageType == 1)
					imageview.setBackgroundResource(R.drawable.welcome_page_768x1024);
				else if(app.packageType == 4)
					imageview.setBackgroundResource(R.drawable.welcome_page_640x920_netgear);
				else if(app.packageType == 10)
				{
					imageview.setImageResource(R.drawable.welcome_logo);
					imageview.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
				}
				else if(app.packageType == 9)
				{
					imageview.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
					imageview.setBackgroundResource(R.drawable.welcome_page_p_seagate);
				}
				else if(app.packageType == 11)
				{
					imageview.setBackgroundResource(R.drawable.welcome_p_spark);	
					imageview.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
				}
			}
			else
			{
				if(app.packageType == 1)
					imageview.setBackgroundResource(R.drawable.welcome_page_1024x768);
				else if(app.packageType == 4)
					imageview.setBackgroundResource(R.drawable.welcome_page_920x640_netgear);
				else if(app.packageType == 10)
				{
					imageview.setImageResource(R.drawable.welcome_logo);
					imageview.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
				}
				else if(app.packageType == 9)
				{
					imageview.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
					imageview.setBackgroundResource(R.drawable.welcome_page_l_seagate);
				}
				else if(app.packageType == 11)
				{
					imageview.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
					imageview.setBackgroundResource(R.drawable.welcome_l_spark);
				}
			}
			
			// The sleep runs on this worker thread, so the UI thread stays free to draw the splash
			// during the wait. finish sits in finally, so the activity closes even if the sleep is
			// interrupted; in that case the server list is not started.
			Thread WelcomeScreen = new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						sleep(1000);
						startActivity(new Intent(getApplicationContext(),ServerListActivity.class));
					}
					catch(InterruptedException e)
					{
						e.printStackTrace();
					}
					finally
					{
						finish();
					}
				}
			};
			WelcomeScreen.start();
		}
		else
		{
			// All other package types skip the splash and hand over at once.
			startActivity(new Intent(getApplicationContext(),ServerListActivity.class));
			finish();
		}
	}
	@Override
	public void onBackPressed()
	{
		// Ends the whole process, not just this activity.
		System.exit(0);
		super.onBackPressed();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Clears the portrait lock that onCreate or onConfigurationChanged may have set, while the
		// activity is paused.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	@Override
 	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	    // Re-reads the auto-rotate setting on each configuration change and re-applies the
	    // portrait lock when it is off. When it is on, the requested orientation is left as it is.
	    int auto_rotate=Settings.System.getInt(this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
	    if(auto_rotate==0)
	    	super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
