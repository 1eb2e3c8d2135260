/*
 * Shows the cameras of one server, or of one recording server on it, as a checkable list and lets
 * the user choose which of them belong to the application's current my view. initCameraListView
 * builds the rows and their parallel state (names, camera IDs, check flags) by matching each
 * camera against app.newMyViewInfo, and the adapter draws check marks from the listShow flags.
 * Clicks update those flags and a running count capped at 64 cameras across all servers.
 * saveMyViewInfo then adds or removes entries in the view's camera, camera name and user name
 * lists, which it keeps in step by index, and closes the screen. When started with
 * MyServerCameraChange, the list instead picks a single camera whose position is written to
 * Toolkit statics.
 */
package com.ralleto.platform.android.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.drarano.dviewcam.R;
import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.liveviewer.ds.MyViewCameraInfo;
import com.ralleto.liveviewer.ds.NpIDExtSerializable;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.sdk.NpDefine;
import com.ralleto.sdk.NpDeviceGroupExt;
import com.ralleto.sdk.NpID;
import com.ralleto.sdk.NpIDExt;
import com.ralleto.sdk.NpSensorProfile;
import com.ralleto.util.Toolkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

public class MyViewCameraListActivity extends SherlockActivity {

	private NuApplication app;

	private ListView lv;
	/**
	 * Index into app.serverList and the other per-server lists held by the application.
	 */
	private int serverIndex = -1;
	/**
	 * -1 means the server's own cameras are listed; any other value selects a recording server of
	 * serverIndex.
	 */
	private int recordingServerIndex = -1;
	private String myViewName = null;
	/**
	 * Camera names without the All row, so index r - 1 matches list row r.
	 */
	private List<String> cameraNameList = new ArrayList<String>();
	/**
	 * Camera IDs keyed by the 0-based camera number, which is the list row minus one.
	 */
	private Map<Integer, NpIDExt> cameraIDExtList = new HashMap<Integer, NpIDExt>();
	
	//my view maximum support 64 cameras
	private final static int MyViewMaxCameraNum = 64;
	//Record the camera number of this and other server.
	private int cameraNumInThisServer = 0;
	private int cameraNumInOtherServer = 0;
	
	private String username = null;
	private boolean myServerCameraChange = false;
	/**
	 * Check flag per list row; index 0 belongs to the All row.
	 */
	private List<Boolean> listShow;
	/**
	 * Cameras behind the rows, rebuilt by initCameraListView or reorderCameraSequence.
	 */
	private Vector<CameraStreamingHandle> cameraStreamingHandle;
	
	private int myServerIndex = 0;
	private int myServerCameraIndex = 0;
	/**
	 * Device order per sensor as reported by the server manager, filled by reorderCameraSequence.
	 */
	private int[] camOrder;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (NuApplication) getApplication();
        
		// With auto-rotate off in system settings the screen is locked to portrait; onPause resets
		// the request to unspecified.
		if(Settings.System.getInt(getContentResolver(), 
		 		Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
        
        setContentView(R.layout.camera_listview);   
        
        lv = (ListView) findViewById(R.id.list_view);
        // Extras choose the server, the recording server (-1 for none) and the mode.
        Bundle myViewExtras = getIntent().getExtras();
	    if (myViewExtras != null) {
	    	serverIndex = myViewExtras.getInt("ServerIndex");
	    	recordingServerIndex = myViewExtras.getInt("RecordingServerIndex");
	    	myViewName = myViewExtras.getString("MyViewName");
	    	myServerCameraChange = myViewExtras.getBoolean("MyServerCameraChange");
	    }
	    	
	    // connection type 1 is a P2P connection
	    if(app.serverList.get(serverIndex).getConnectionType() == 1) { 	
			  // The username chosen here must equal the one stored with a view entry for that
			  // entry to pre-check a row or be replaced on save.
			  username = app.serverList.get(serverIndex).getP2pUserName();
	    }
	    else {
			  username = app.serverList.get(serverIndex).getUserName();
	    }
		
		initCameraListView();  
		
		// MyServerCameraChange selects single-camera mode, whose server and recording server
		// indexes go to Toolkit statics at once.
		if(!myServerCameraChange) {
		    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
	       	
	            @Override  
	            public void onItemClick(AdapterView<?> parent, View view, int position, long rowid) {  
	            	cameraListViewClickListener(view, position);
	            } 
		    }); 
		}
		else {		
			Toolkit.myServerSelectedServerIndex = serverIndex;
			Toolkit.myServerSelectedRecordingServerIndex = recordingServerIndex;
			
		    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
		       	
	            @Override  
	            public void onItemClick(AdapterView<?> parent, View view, int position, long rowid) {  
	            	myServerCameraListViewClickListener(view, position);
	            } 
		    }); 
		}

    }
    
    @Override
    public void onResume()
    {
        super.onResume();   
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // Clears the application's static event-list activity reference; onDestroy does the same.
        NuApplication.setEventlistActivity(null);   
    }
    @Override
    public void onBackPressed() {
    	super.onBackPressed();    	
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();  
        NuApplication.setEventlistActivity(null);  
    }
    
	/**
	 * Builds four index-aligned structures: the adapter's name list with the All row at 0,
	 * listShow with one flag per row, this.cameraNameList without the All row, and cameraIDExtList
	 * keyed by the 0-based camera number, so row r maps to key r - 1. A camera is pre-checked when
	 * an entry in the current my view matches it, and each match is counted in
	 * cameraNumInThisServer; the view's remaining entries become cameraNumInOtherServer.
	 */
	public void initCameraListView() {
		
		int i;		
		
		listShow = new ArrayList<Boolean>();
		listShow.add(false); //For all camera index display
		
		// This local list shadows the field; it carries the All row, the field does not.
		ArrayList<String> cameraNameList = new ArrayList<String>();
		cameraNameList.add(getResources().getString(R.string.my_view_all_camera));
		
		// With a recording server, rows come from its sensors in device order; otherwise from the
		// server's own camera list.
		if(recordingServerIndex != -1) {
			// Returns false when the recording server lists no cameras; the method then stops here
			// before any adapter is attached.
			boolean recordingServerExist = reorderCameraSequence();
			if(!recordingServerExist)
				return;
			
			int cameraNum = 0;
			int cameraPosition;
			boolean saved = false;
			
			for(CameraStreamingHandle c: cameraStreamingHandle)
			{
				NpIDExtSerializable cameraID = new NpIDExtSerializable();
							
				// Scans the view's entries for one whose camera ID equals this sensor's ID;
				// cameraPosition ends at the list size when none matches and is set to -1 when the
				// list is empty, and both values leave the row unchecked.
				if(app.newMyViewInfo.getCameraList().size() != 0) {
					for(cameraPosition = 0; cameraPosition < app.newMyViewInfo.getCameraList().size(); cameraPosition++) {
						boolean serverIDFind = false;
						boolean userAccountFind = false;	
						
						if(app.serverList.get(serverIndex).getServerId().compareTo(app.newMyViewInfo.getCameraList().get(cameraPosition).getManageServerID()) == 0) {						
							serverIDFind = true;
							
							if(username.compareTo(app.newMyViewUserNameOfServerList.get(cameraPosition)) == 0) {
								userAccountFind = true;
							}
						}
						 
						MyViewCameraInfo MyViewCameraInfo = app.newMyViewInfo.getCameraList().get(cameraPosition);
						cameraID = MyViewCameraInfo.getCameraID();
						
						// An entry of this manage server with an all-zero recording server ID is
						// only adopted when the selected recording server's m_order is 0: the
						// device list is refreshed so getCrystalCameraID can map this sensor's ID,
						// and if the mapped localID equals the entry's, the entry and cameraID
						// receive this recording server's ID before the match test below.
						if(serverIDFind && (app.recordServerList.get(serverIndex).m_list.get(recordingServerIndex).m_order == 0) &&
								(MyViewCameraInfo.getRecordingServerID().centralID == 0) &&
								(MyViewCameraInfo.getRecordingServerID().localID == 0)) {

							NpDeviceGroupExt deviceGroup = new NpDeviceGroupExt();			
							app.serverManagerList.get(serverIndex).GetCameraDeviceList(deviceGroup);
							app.serverList.get(serverIndex).setNpDeviceGroupExt(deviceGroup);
							
							//Use camera id to get crystal camera id
							//and compare to make sure it is for crystal. 
							NpIDExt crystalCameraIDExt = app.serverList.get(serverIndex).getCrystalCameraID(cameraStreamingHandle.get(cameraNum).getCameraNpIDExt());
							if(crystalCameraIDExt != null && crystalCameraIDExt.localID == cameraID.localID) {
								MyViewCameraInfo.getRecordingServerID().centralID = app.recordServerList.get(serverIndex).m_list.get(recordingServerIndex).m_id.centralID;
								MyViewCameraInfo.getRecordingServerID().localID = app.recordServerList.get(serverIndex).m_list.get(recordingServerIndex).m_id.localID;
								
								cameraID.centralID = app.recordServerList.get(serverIndex).m_list.get(recordingServerIndex).m_id.centralID;
								cameraID.localID = cameraStreamingHandle.get(cameraNum).getCameraNpIDExt().localID;
							
								// Records that an entry changed in memory so the configuration is
								// saved once after the loop.
								saved = true;
							}
						}
						
						if((cameraStreamingHandle.get(cameraNum).getCameraNpIDExt().centralID == cameraID.centralID) &&
						   (cameraStreamingHandle.get(cameraNum).getCameraNpIDExt().localID == cameraID.localID))
							break;
					}		
				}
				else {
					cameraPosition = -1;
				}
						
				// Example: with three entries and a match at position 1 the row is checked and
				// counted; no match leaves cameraPosition at 3 and the row unchecked.
				if((cameraPosition != app.newMyViewInfo.getCameraList().size()) && (cameraPosition != -1))
				{
					listShow.add(true);
					cameraNumInThisServer = cameraNumInThisServer + 1;
				}
				else	{
					listShow.add(false);
				}
							
				NpIDExt cameraIDExt = new NpIDExt(); 
				cameraIDExt.centralID = cameraStreamingHandle.get(cameraNum).getCameraNpIDExt().centralID;
				cameraIDExt.localID = cameraStreamingHandle.get(cameraNum).getCameraNpIDExt().localID;
				// The key is the camera's 0-based place among the rows, not its index in the
				// recording server's lists.
				cameraIDExtList.put(cameraNum, cameraIDExt);
				cameraNum++;
				
				cameraNameList.add(c.getName());
				this.cameraNameList.add(c.getName());
			}
			
			if(saved)
				app.saveConfig();
		}
		else {
			// Handles are rebuilt for the server's cameras; only cameras that pass the stream
			// check below get a row.
			cameraStreamingHandle = new Vector<CameraStreamingHandle>();		
			int cameraNum = 0;
			for(i = 0; i < app.cameraListInServer.get(serverIndex).camera.size(); i++)
			{
				List<NpSensorProfile> videoEncoder = new ArrayList<NpSensorProfile>();
				// Profiles of the first sensor only are fetched; they are used just for server
				// types 3 and 4.
				app.serverManagerList.get(serverIndex).GetSensorProfile(videoEncoder, app.cameraListInServer.get(serverIndex).camera.get(i).sensorList.get(0).id);
			
				// server types 3 and 4 need a usable original stream
				if((app.serverList.get(serverIndex).getServerType() == 3) ||
				   (app.serverList.get(serverIndex).getServerType() == 4) )	{
					int prf = 0;
					for(prf = 0; prf < videoEncoder.size(); prf++)
					{
						if(videoEncoder.get(prf).profile == NpDefine.NpStreamProfile.ORIGINAL) {
							break;
						}
					}
						
					// prf equal to the size means no ORIGINAL profile was found; an ORIGINAL
					// profile with an empty codec also rejects the camera, and continue skips it
					// before any row, handle or ID is added.
					if((videoEncoder.size() != prf) && (videoEncoder.get(prf).codec.length() != 0)) 
					{
						//this is a usable camera
					}
					else
					{
						continue;
					}
				}
		    	
				cameraNameList.add(app.cameraListInServer.get(serverIndex).camera.get(i).name);
				this.cameraNameList.add(app.cameraListInServer.get(serverIndex).camera.get(i).name);
					           	
				// The handle keeps i, the camera's index in the server's list, which can differ
				// from cameraNum once cameras are skipped.
				CameraStreamingHandle c = new CameraStreamingHandle(i, app.cameraListInServer.get(serverIndex).camera.get(i).name);
				c.setCameraNpID(app.cameraListInServer.get(serverIndex).camera.get(i).id);
				cameraStreamingHandle.addElement(c);
	        	
				int cameraPosition;
				NpID cameraID = new NpID();
							
				if(app.newMyViewInfo.getCameraList().size() != 0) {
					for(cameraPosition = 0; cameraPosition < app.newMyViewInfo.getCameraList().size(); cameraPosition++) {
						boolean serverIDFind = false;
						boolean userAccountFind = false;
						
						if(app.serverList.get(serverIndex).getServerId().compareTo(app.newMyViewInfo.getCameraList().get(cameraPosition).getManageServerID()) == 0) {						
							serverIDFind = true;
							
							if(username.compareTo(app.newMyViewUserNameOfServerList.get(cameraPosition)) == 0) {
								userAccountFind = true;
							}
						}
					
						cameraID.centralID = (int) app.newMyViewInfo.getCameraList().get(cameraPosition).getCameraID().centralID;
						cameraID.localID = (int) app.newMyViewInfo.getCameraList().get(cameraPosition).getCameraID().localID;
								
						// Unlike the recording-server branch, a match here also needs the entry to
						// belong to this manage server and to the same username.
						if((cameraStreamingHandle.get(cameraNum).getCameraNpID().centralID == cameraID.centralID) &&
								(cameraStreamingHandle.get(cameraNum).getCameraNpID().localID == cameraID.localID) && 
								serverIDFind && userAccountFind)
							break;
					}		
				}
				else {
					cameraPosition = -1;
				}
						
				if((cameraPosition != app.newMyViewInfo.getCameraList().size()) && (cameraPosition != -1))
				{
					listShow.add(true);
					cameraNumInThisServer = cameraNumInThisServer + 1;
				}
				else	{
					listShow.add(false);
				}
							
				NpIDExt cameraIDExt = new NpIDExt(); 
				cameraIDExt.centralID = cameraStreamingHandle.get(cameraNum).getCameraNpID().centralID;
				cameraIDExt.localID = cameraStreamingHandle.get(cameraNum).getCameraNpID().localID;
				cameraIDExtList.put(cameraNum, cameraIDExt);
				cameraNum++;
			}
		}
				
		// The adapter holds the local list, whose size equals listShow's; getView relies on that.
		final ListAdapter adapter = new ListAdapter(this, cameraNameList);
		lv.setAdapter(adapter);	
		// Example: a view with 10 entries of which 3 matched rows here leaves 7 counted as other
		// servers; the cap checks add both counts.
		cameraNumInOtherServer = app.newMyViewInfo.getCameraList().size() - cameraNumInThisServer;
	}
	
	/**
	 * Toggles rows in normal mode while keeping cameraNumInThisServer in step with the checked
	 * rows, and refuses any change that would push the view past MyViewMaxCameraNum. The check
	 * state read from the clicked view decides the direction, so it is read before being flipped.
	 */
	public void cameraListViewClickListener(View v, int position) {	
		
		if(position == 0) {
			CheckedTextView chkItemAll = (CheckedTextView) v.findViewById(R.id.checkedText);		
			// selectAll is true when the All row is currently checked, so this click clears every
			// row; when false it checks every row.
			boolean selectAll = chkItemAll.isChecked();
			int cameraNumBeforeSelectAll = cameraNumInThisServer;
					
			// The loop runs once per camera row and clamps the count, so selecting all ends at
			// lv.getCount() - 1 and clearing ends at 0. Example: 5 camera rows with 2 checked
			// gives 5 after select all.
			for(int i = 1; i < lv.getCount(); i++) {
				
				if(!selectAll) {
					if(cameraNumInThisServer < lv.getCount() - 1) 
						cameraNumInThisServer = cameraNumInThisServer + 1;
				}
				else {
					// When deselecting all, the count drops to zero and stops there.
					if(cameraNumInThisServer > 0)
						cameraNumInThisServer = cameraNumInThisServer - 1;
				}	
			}			
			
			// Example: 5 rows here and 62 in other servers makes 67, above 64, so the count is
			// restored and no row changes.
			if((cameraNumInThisServer + cameraNumInOtherServer) > MyViewMaxCameraNum) {
				
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.msg_warning);
				alert.setMessage((cameraNumInThisServer + cameraNumInOtherServer) + 
						getResources().getString(R.string.my_view_camera_num_exceed));

				alert.setNegativeButton(R.string.msg_ok, new DialogInterface.OnClickListener() {     				
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				
				// Restoring the count before the dialog keeps it matching the rows, which stay
				// unchanged.
				cameraNumInThisServer = cameraNumBeforeSelectAll;
				alert.show();
			}
			else {
				for(int i = 1; i < lv.getCount(); i++) {
					
					// Only rows currently on screen exist as child views, including the All row
					// when visible; rows scrolled away take their state from listShow when getView
					// draws them again.
					for(int j = 0; j < lv.getChildCount(); j++) {
						RelativeLayout itemLayout = (RelativeLayout) lv.getChildAt(j);
						CheckedTextView chkItem = (CheckedTextView) itemLayout.findViewById(R.id.checkedText);
				
						if(!selectAll) {
							chkItem.setChecked(true);
						}
						else {
							chkItem.setChecked(false);
						}
					}
			
					if(!selectAll) {
						listShow.set(i, true);
					}
					else {
						listShow.set(i, false);
					}
				}
			}
					
			return;
		}			
			
		CheckedTextView chkItem = (CheckedTextView) v.findViewById(R.id.checkedText);
		
		if(chkItem.isChecked()) {
			//Decrease camera number when cancel checking this camera.
			cameraNumInThisServer = cameraNumInThisServer - 1;
		}
		else {
			cameraNumInThisServer = cameraNumInThisServer + 1;
		}	
		
		// Only the increment path can exceed the cap. Example: 60 other-server cameras plus 4
		// here, checking one more gives 65, so the warning shows and the count drops back to 4.
		if((cameraNumInThisServer + cameraNumInOtherServer) > MyViewMaxCameraNum) {
			
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.msg_warning);
			alert.setMessage("The maximum camera number of my view is " + MyViewMaxCameraNum);

			alert.setNegativeButton(R.string.msg_ok, new DialogInterface.OnClickListener() {     				
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			
			cameraNumInThisServer = cameraNumInThisServer - 1;	
			alert.show();
		}
		else {
			// Flips the view, then copies its new state into listShow so the row keeps it across
			// view reuse and saveMyViewInfo sees it.
			chkItem.setChecked(!chkItem.isChecked());
			listShow.set(position, chkItem.isChecked());
		}
	}
	
	/**
	 * In MyServerCameraChange mode, keeps at most one camera row checked and stores its position,
	 * less one for the All row, in Toolkit.myServerSelectedCameraIndex. Clicks on the All row are
	 * ignored. Unchecking a row clears its flag but leaves the stored index as it was.
	 */
	public void myServerCameraListViewClickListener(View v, int position) {	
		
		if(position == 0) {
			return;
		}		
		
		CheckedTextView chkItem = (CheckedTextView) v.findViewById(R.id.checkedText);
		
		if(chkItem.isChecked() == false)
		{			
			/* My Server can only choose one camera. Hence first disable the selected item, 
			then enable selected item */
			for(int j = 0; j < lv.getChildCount(); j++) {
				RelativeLayout itemLayout = (RelativeLayout) lv.getChildAt(j);
				CheckedTextView c = (CheckedTextView) itemLayout.findViewById(R.id.checkedText);				
				c.setChecked(false);
			}
			// Visible children were cleared above; filling listShow also clears rows off screen,
			// the All row's flag included.
			Collections.fill(listShow, false);
			
			chkItem.setChecked(true);
			listShow.set(position, true);
			
			// Example: tapping the third camera row, position 3, stores 2.
			Toolkit.myServerSelectedCameraIndex = position - 1;
		}
		else {
			listShow.set(position, false);
			chkItem.setChecked(false);
		}
	}
	
	/**
	 * Applies the check flags to app.newMyViewInfo in three steps: add or remove camera entries,
	 * add or remove this manage server in m_manageServerIdList, then renumber camera orders.
	 * m_cameraList, newMyViewCameraNameList and newMyViewUserNameOfServerList are parallel by
	 * index and are changed together here; m_manageServerIdList and
	 * newMyViewUserNameOfManageServerList are likewise paired. It ends by setting
	 * Toolkit.myViewCameraModified and leaving the screen.
	 */
	public void saveMyViewInfo() {
		app.newMyViewInfo.setName(myViewName);
		
		//First step, we check and store all the camera information. 
		boolean serverWithCameras = false; 
		String serverId = app.serverList.get(serverIndex).getServerId();
		
		// Row i maps to cameraIDExtList key i - 1 and this.cameraNameList index i - 1 because row
		// 0 is the All row.
		for(int i = 1; i < listShow.size(); i++) {				
			NpIDExtSerializable cameraID = new NpIDExtSerializable();
			NpIDExtSerializable recordingServerID = new NpIDExtSerializable();
							
			// Entries without a recording server use an all-zero recording server ID.
			if(recordingServerIndex == -1) {
				recordingServerID.centralID = 0;
				recordingServerID.localID = 0;
			}
			else {
				recordingServerID.centralID = app.recordServerList.get(serverIndex).m_list.get(recordingServerIndex).m_id.centralID;
				recordingServerID.localID = app.recordServerList.get(serverIndex).m_list.get(recordingServerIndex).m_id.localID;
			}
			
			cameraID.centralID = cameraIDExtList.get(i - 1).centralID;
			cameraID.localID = cameraIDExtList.get(i - 1).localID;
			
			// The order argument is the current list size; every order is rewritten at the end
			// anyway.
			MyViewCameraInfo MyViewCameraInfo = 
					new MyViewCameraInfo(serverId, recordingServerID, cameraID, app.newMyViewInfo.getCameraList().size());
			
			int j;
			
			// Without a recording server an entry matches on camera ID, manage server ID and
			// username; with one it matches on camera ID, recording server ID and username. j
			// equal to the list size means no match.
			if(recordingServerIndex == -1) {
				for(j = 0; j < app.newMyViewInfo.m_cameraList.size(); j++) {				
					boolean serverIDFind = false;
					boolean userAccountFind = false;
					
					if(app.serverList.get(serverIndex).getServerId().compareTo(app.newMyViewInfo.getCameraList().get(j).getManageServerID()) == 0) {						
						serverIDFind = true;
						
						if(username.compareTo(app.newMyViewUserNameOfServerList.get(j)) == 0) {
							userAccountFind = true;
						}
					}
					
					if((app.newMyViewInfo.m_cameraList.get(j).getCameraID().centralID == cameraID.centralID)
							&& (app.newMyViewInfo.m_cameraList.get(j).getCameraID().localID == cameraID.localID) 
							&& (app.newMyViewInfo.m_cameraList.get(j).getManageServerID().compareTo(serverId) == 0)
							&& serverIDFind && userAccountFind) {
						break;				
					}
				}
			}
			else {
				for(j = 0; j < app.newMyViewInfo.m_cameraList.size(); j++) {
					boolean userAccountFind = false;
					
					if(username.compareTo(app.newMyViewUserNameOfServerList.get(j)) == 0) {
						userAccountFind = true;
					}
					
					if((app.newMyViewInfo.m_cameraList.get(j).getCameraID().centralID == cameraID.centralID)
							&& (app.newMyViewInfo.m_cameraList.get(j).getCameraID().localID == cameraID.localID) 
							&& (app.newMyViewInfo.m_cameraList.get(j).getRecordingServerID().centralID == recordingServerID.centralID)
							&& (app.newMyViewInfo.m_cameraList.get(j).getRecordingServerID().localID == recordingServerID.localID) 
							&& userAccountFind) {
						break;				
					}
				}
			}
			
			// Checked and missing adds one entry to each parallel list; checked and present leaves
			// it. Either way serverWithCameras records that this server still contributes a
			// camera.
			if(listShow.get(i)) {		
	
				if(j == app.newMyViewInfo.m_cameraList.size()) {
					app.newMyViewCameraNameList.add(this.cameraNameList.get(i - 1));
					app.newMyViewUserNameOfServerList.add(username);
					app.newMyViewInfo.m_cameraList.add(MyViewCameraInfo);
					serverWithCameras = true;
				}
				else {
					serverWithCameras = true;
				}
			} 
			
			//Exiting my view need to remove this camera. 
			else {
				// Unchecked rows drop a matching entry from all three lists at the same index j;
				// each later row rescans the shortened list.
				if(j < app.newMyViewInfo.m_cameraList.size()) {
					app.newMyViewCameraNameList.remove(j);
					app.newMyViewInfo.m_cameraList.remove(j);
					app.newMyViewUserNameOfServerList.remove(j);
				}				
			}
		}
	
		//Second step, we will check the servers need to add
		if(serverWithCameras) {
			int j;
			// Looks for a pair with this server ID and the same username; a pair is added only
			// when none exists, so repeated saves add no duplicates.
			for(j = 0; j < app.newMyViewInfo.m_manageServerIdList.size(); j++) {
				if((app.newMyViewInfo.m_manageServerIdList.get(j).compareTo(serverId) == 0) && 
				   (username.compareTo(app.newMyViewUserNameOfManageServerList.get(j)) == 0)) {
					break;				
				}
			}
			
			if(j == app.newMyViewInfo.m_manageServerIdList.size()) {
				app.newMyViewInfo.m_manageServerIdList.add(serverId);
				// connection type 1 is a P2P connection
				if(app.serverList.get(serverIndex).getConnectionType() == 1) { 	
					  app.newMyViewUserNameOfManageServerList.add(app.serverList.get(serverIndex).getP2pUserName());
				}
				else {
					  app.newMyViewUserNameOfManageServerList.add(app.serverList.get(serverIndex).getUserName());
				}
			}
		}
		else {
			//This recording server has no video in my view but if there still have some video from other 
			//recording on this manage server, cannot delete this manage server id, otherwise, delete this 
			//manage server id
			boolean cameraInOtherRecordingServer = false;
			
			// With a recording server, any remaining entry of this manage server, from another
			// recording server, keeps the manage server listed; without one, the removal below
			// runs.
			if(recordingServerIndex != -1) {
				for(MyViewCameraInfo m: app.newMyViewInfo.m_cameraList) {
					if((serverId != null) && (m.getManageServerID().compareTo(serverId) == 0)) {
						cameraInOtherRecordingServer = true;
					}
				}
			}
			
			if(!cameraInOtherRecordingServer) {
				Iterator<String> it = app.newMyViewUserNameOfManageServerList.iterator();
				Iterator<String> it2 = app.newMyViewInfo.m_manageServerIdList.iterator();
				
				// The two lists are walked in step, so they must have the same length; every pair
				// whose server ID matches is removed, whatever its username.
				while (it2.hasNext()) {
					String value = it2.next();
					// keep both iterators in step
					it.next();
				  
					if((serverId != null) && (value.compareTo(serverId) == 0)) {
						it.remove();
						it2.remove();
					}
				}
			}
		}
		
		//Reset the camera order according the current list
		for(int j = 0; j < app.newMyViewInfo.m_cameraList.size(); j++)
			app.newMyViewInfo.m_cameraList.get(j).setCameraOrder(j);
		
		// onBackPressed closes this screen once the static modified flag is set.
		Toolkit.myViewCameraModified = true;
		onBackPressed();    	
	}
	
	@Override
	//Creates an option menu in the ActionBar.
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflates the menu holding menu_add_btn and returns true so it is shown.
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.layout.menu_myview_camera_list, menu);
	    
	    // package type 9 uses the light theme
	    if(NuApplication.packageType == 9)
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
	    else
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#333333")));
		
	    
	    return true;
	}
	
	//Handles item selections
	public boolean onOptionsItemSelected(MenuItem item) {
	    // menu_add_btn saves the selection in normal mode; in MyServerCameraChange mode the choice
	    // already sits in Toolkit statics, so it only goes back. Other items return false to leave
	    // them to default handling.
	    switch (item.getItemId()) {
		    case R.id.menu_add_btn:	    		    	
		    	if(!myServerCameraChange)
		    		saveMyViewInfo();
		    	else
		    		onBackPressed();
		    		
		        return true;
		    	
	    default:
	        return false;
	    }
	}
	
	/**
	 * Rebuilds cameraStreamingHandle with one handle per sensor of the selected recording server's
	 * cameras, named camera name, dash, sensor name, and sorted by the device order the server
	 * manager reports. Returns false, with the vector left empty, when that recording server lists
	 * no cameras. The first pass only counts sensors to size camOrder. Example: camera A with 2
	 * sensors and B with 1 give 3 handles and a camOrder of length 3.
	 */
	private boolean reorderCameraSequence()
	{
		cameraStreamingHandle = new Vector<CameraStreamingHandle>();
		
		if(app.cameraListInRecordServer.get(serverIndex).get(recordingServerIndex).camera.size() == 0)
		{
			return false;
		}

		int camCount = 0;
		for (int ii = 0; ii < app.cameraListInRecordServer.get(serverIndex).get(recordingServerIndex).camera.size(); ii++) {
			for (int j = 0; j < app.cameraListInRecordServer.get(serverIndex).get(recordingServerIndex).camera.get(ii).sensorList.size(); j++) {
					camCount ++;
			}
		}
		
		camOrder = new int[camCount];
		
		int cameraNum = 0;
		for (int ii = 0; ii < app.cameraListInRecordServer.get(serverIndex).get(recordingServerIndex).camera.size(); ii++) {
			for (int j = 0; j < app.cameraListInRecordServer.get(serverIndex).get(recordingServerIndex).camera.get(ii).sensorList.size(); j++) {
				
				AtomicReference<Integer> order = new AtomicReference<Integer>();
				// The order is fetched by camera ID, so every sensor of a camera shares it;
				// Collections.sort is stable, which keeps those sensors in their list order.
				app.serverManagerList.get(serverIndex).GetDeviceOrder(order, app.cameraListInRecordServer.get(serverIndex).get(recordingServerIndex).camera.get(ii).id);
				camOrder[cameraNum] = order.get();
				
				CameraStreamingHandle c = new CameraStreamingHandle(camOrder[cameraNum], 
						(app.cameraListInRecordServer.get(serverIndex).get(recordingServerIndex).camera.get(ii).name
						+ "-" + app.cameraListInRecordServer.get(serverIndex).get(recordingServerIndex).camera.get(ii).sensorList.get(j).name));
				c.setCameraNpIDExt(app.cameraListInRecordServer.get(serverIndex).get(recordingServerIndex).camera.get(ii).sensorList.get(j).id);
				cameraStreamingHandle.addElement(c);
				
				cameraNum++;
			}
		}
		
		Collections.sort(cameraStreamingHandle, new Comparator<CameraStreamingHandle>() {
		    public int compare(
		    		CameraStreamingHandle o1, CameraStreamingHandle o2) {
		        return o1.getCameraIndex() - o2.getCameraIndex();
		    }
		});	
		
		return true;
	}
	
	/**
	 * Draws each row from items and takes the check state from the activity's listShow at the same
	 * position, so items and listShow must be the same length. A convertView passed in is reused,
	 * and check state, background and text are set on every call so nothing carries over from the
	 * row it showed before.
	 */
	public class ListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;
		private List<String> items; 
		 
		public ListAdapter(Context context, List<String> items) {
			this.inflater = LayoutInflater.from(context);
			this.context = context;
			this.items = items;
		}
		 
		public void setItems(List<String> items) {
			this.items = items;
		}
		 
		public int getCount() {
			return items.size();
		}
		 
		public Object getItem(int position) {
			return items.get(position);
		}
		 
		public long getItemId(int position) {
			// Row IDs are the positions themselves.
			return position;
		}
		 
		public View getView(int position, View convertView, ViewGroup parent) {

			final String item = items.get(position);	
			
			View v;
			if (convertView != null) {
				v = convertView;
			}
			else {
				v = inflater.inflate(R.layout.camera_listview_item, parent, false);
			}
			
			TextView tv = (TextView)v.findViewById(R.id.item);
			CheckedTextView chkItem = (CheckedTextView) v.findViewById(R.id.checkedText);		
						
			if(listShow.get(position)) {
				chkItem.setChecked(true);
			}
			else {
				chkItem.setChecked(false);
			}
			
			// Row 0, the All row, gets a background of its own to set it apart from camera rows.
			if(position == 0)
				chkItem.setBackgroundColor(Color.parseColor("#AAAAAA"));
			else if(NuApplication.packageType == 9)
				chkItem.setBackgroundColor(Color.parseColor("#EEEEEE"));
			else
				chkItem.setBackgroundColor(Color.parseColor("#333333"));
				
			if(NuApplication.packageType == 9) {
				chkItem.setTextColor(Color.parseColor("#696969"));
			}	
			
			chkItem.setTextSize(22);
			chkItem.setText(item);
		    return v;
		}
	}
}
