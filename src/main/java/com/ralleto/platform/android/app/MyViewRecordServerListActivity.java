/*
 * Lists the recording servers of the managed server chosen by the ServerIndex extra, and logs in
 * to the one picked. Either a tapped row or an index preset in Toolkit calls loginRecordingServer.
 * That method runs three serverManager calls against the matching entry of recordServerList, then
 * sets up streaming, a live-view player and a started ServerHelper on the RemoteServer before
 * opening CameraListActivity. The recordServerSelected flag blocks further taps during a login,
 * and ServerLoginFail or onResume clears it. Each resume starts a thread for the server's event
 * handle, and the back key logs out before returning to the root activity.
 */
package com.ralleto.platform.android.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.drarano.dviewcam.R;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ServerHelper;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.sdk.NpDeviceGroupExt;
import com.ralleto.sdk.NpIDExt;
import com.ralleto.sdk.NpServer;
import com.ralleto.sdk.NpServerList;
import com.ralleto.util.Toolkit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MyViewRecordServerListActivity extends SherlockActivity {
	
	/**
	 * Stays -1 when the intent carries no extras.
	 */
	private int serverIndex = -1;
	private NuApplication app;
	ListView	lv;
	NpServerList recordServerList = null;
	RemoteServer server = null;
	
	boolean recordServerSelected = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Locks portrait only while the system auto-rotate setting is off; onPause releases the
		// lock and onConfigurationChanged applies it again.
		if (android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0) == 0)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.record_server_listview);
		lv = (ListView)findViewById(R.id.list_view);
		
		Bundle bundle 				= getIntent().getExtras();
    	
    	if (bundle != null) {
    		serverIndex 			= bundle.getInt("ServerIndex");
    	}
    	
    	app = (NuApplication)getApplication();
		recordServerList = new NpServerList();
    	server = app.serverList.get(serverIndex);
    	Toolkit.currentActivity	= this;
    	
    	Toolkit.showConfirmAlert(this);
		
		// This fetch backs login lookups. The one below fills the names. A tapped row position
		// indexes recordServerList, so both fetches must return servers in the same order.
		app.serverManager.GetRecordingServerList(recordServerList);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        
			@Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	
	        	// Ignores taps until the flag is cleared, so a double tap cannot start two logins.
	        	if (recordServerSelected == false)
	        	{
	        		recordServerSelected = true;
	        		loginRecordingServer(position);
	        	}
	        }
		});	
		
		NpServerList serverList = new NpServerList();
		app.serverManager.GetRecordingServerList(serverList);
        ArrayList<String> serverNameList = new ArrayList<String>();
        
        for (NpServer s : serverList.m_list)
        {
        	serverNameList.add(s.m_name);
        }

        ListAdapter adapter = new ListAdapter(this, serverNameList);
        lv.setAdapter(adapter);
        
        // A recording server index preset elsewhere triggers one automatic login, and resetting it
        // to -1 keeps a later onCreate from repeating it.
        if (Toolkit.myServerSelectedRecordingServerIndex != -1)
        {
        	loginRecordingServer(Toolkit.myServerSelectedRecordingServerIndex);
        	Toolkit.myServerSelectedRecordingServerIndex = -1;
        }
	}
	
	/**
	 * Logs in to recording server i and opens CameraListActivity. If any of the three calls
	 * returns non-zero, ServerLoginFail() reports it and lets the user pick a row again.
	 */
	public void loginRecordingServer(int i)
    {
    	NpDeviceGroupExt deviceGroup	= new NpDeviceGroupExt();
        // The info and status arrays start empty and are never read again here; only the return
        // codes decide whether the login goes on.
        NpIDExt[] info 					= new NpIDExt[0];
    	NpIDExt[] status 				= new NpIDExt[0];
    	
    	// Each step runs only if the previous one succeeded
    	if (app.serverManager.UpdateDeviceInfo(recordServerList.m_list.get(i).m_id, info) == 0
    			&& app.serverManager.UpdateDeviceStatus(recordServerList.m_list.get(i).m_id, status) == 0
    			&& app.serverManager.GetCameraDeviceList(deviceGroup, recordServerList.m_list.get(i).m_id) == 0)
		{
			server.setNpDeviceGroupExt(deviceGroup);
			
			// A false result gets its own no-camera message rather than the generic connection
			// failure.
			if (server.initializeCameraStreamingHandleExt(-1, -1) == false)
			{
				ServerLoginFail(getResources().getString(R.string.msg_no_camera_connect));
				return;
			}
			
			server.setLiveViewPlayer(app.serverManager.CreateLiveViewPlayer());
			
			{
				// The helper is given its server before start is called.
				server.setServerHelper(new ServerHelper());
				server.getServerHelper().setRemoteServer(server);
				server.getServerHelper().start();
			}
			
			// Records which recording server is active; the same i goes to CameraListActivity as
			// RecordingServerIndex, alongside the managing server's index.
			server.setRecordingServerIndex(i);
			
			final Bundle bundle= new Bundle();
			android.content.Intent intent = new android.content.Intent(this, CameraListActivity.class);
    		bundle.putInt("RecordingServerIndex", i);	
    		bundle.putInt("ManageServerIndex", serverIndex);
    		intent.putExtras(bundle);
    		// recordServerSelected stays true on this path, and onResume clears it when the user
    		// comes back to the list.
    		startActivityForResult(intent, 1);
		}
		else
		{
			ServerLoginFail(getResources().getString(R.string.msg_cannot_connect_server));
		}
    }
	
	@Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// packageType 9 gets a white action bar and every other value dark gray; returning true
		// lets the menu be shown.
		if (NuApplication.packageType == 9) getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
        else getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#333333")));
        
        return true;
    }
	
	public void ServerLoginFail(String errorMsg)
	{
		Toolkit.loginInProgress = false;
		
		recordServerSelected = false;
		
		final String tempMsg = errorMsg;
		// The alert is posted to the UI thread, so callers need not be on it; the OK handler is
		// empty because clicking a dialog button already dismisses the dialog.
		runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
        		
        		AlertDialog.Builder alert 		= new AlertDialog.Builder(MyViewRecordServerListActivity.this);
        		
        		alert.setTitle(getResources().getString(R.string.msg_warning));
        		alert.setMessage(tempMsg);
        		
        		alert.setNegativeButton(getResources().getString(R.string.msg_ok), new DialogInterface.OnClickListener() {
        			 public void onClick(DialogInterface dialog, int whichButton) 
        			 {
        			 }
        		}); 
              	
        		alert.show();
            }
        });
	}
	
	@Override
	public void onResume() {
    	super.onResume();
    	
    	recordServerSelected = false;
    	
    	NuApplication.setCurrentActivity(this);
    	
    	// Runs initializeServerEventHandleExt on a new thread on every resume, keeping that call
    	// off the UI thread.
    	initializeEventThread();
    }
	
	@Override
	public void onBackPressed() {
		
		try {
			
			// Logs out of the selected server when there is one and otherwise only disconnects the
			// server manager; an IOException is just printed, so leaving the screen still goes
			// ahead.
			if (server != null) server.logout(app);
			else if (app.serverManager != null) app.serverManager.DisconnectServer();
		} catch (IOException e) {
	
			e.printStackTrace();
		}
		
		finish();
		
		NuApplication.popToRootActivity(-1);
		
		super.onBackPressed();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		
		// Clears the event-list activity reference each time this screen leaves the foreground;
		// onDestroy does the same.
		NuApplication.setEventlistActivity(null);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		NuApplication.setEventlistActivity(null);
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
	
	protected void initializeEventThread()
	{
			Thread eventThread = new Thread()
			{
				@Override
				public void run()
				{
		   			server.initializeServerEventHandleExt(app);
				}
			};
			
			eventThread.start();
	}
	
	public class ListAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;
		private List<String> items;
		private Context mContext;
		
		public ListAdapter(Context context, List<String> items) {
			inflater = LayoutInflater.from(context);
			mContext= context;
			this.items = items;
		}
		
		public void setItems(List<String> items){
			this.items= items;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}
		
		@Override
		public Object getItem(int position) {
			return items.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// The row position doubles as its id.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
	    	
	    	String item = items.get(position);
	    	
	    	// Reuses a recycled row view when the list supplies one and inflates the row layout
	    	// only otherwise.
	    	if (convertView != null) {
	    		v = convertView;
	    	} else {
	    		v = inflater.inflate(R.layout.activity_pushnotification_events_item, parent, false);
	    	}
	    	
	    	TextView itemTV = (TextView) v.findViewById(R.id.item);
	    	// Padding and text size are set on every call, so recycled and new rows look the same.
	    	itemTV.setPadding(0, 10, 0, 10);
	    	itemTV.setText(item);
	    	itemTV.setTextSize(28);
	    	
			
			return v;
		}	
	}
}
