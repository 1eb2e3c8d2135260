/*
 * Lets the user build a new saved camera view or edit an existing one. Each entry of
 * NuApplication's serverList appears as a group in an expandable list, and expanding a group logs
 * in to that server on a background thread. For server types 5 and 2, a successful login fills the
 * group with recording-server children; for other types it opens MyViewCameraListActivity to pick
 * cameras. Picks collect in the app's newMyView* fields, and saveMyViewInfo copies them into the
 * app's myView* lists and persists them. Back navigation disconnects every ServerManager and
 * rebuilds the app's per-server lists. Those lists and serverLoginSuccessArray are all indexed by
 * the same server position.
 */
package com.ralleto.platform.android.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.drarano.dviewcam.R;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.MyViewServerInfo;
import com.ralleto.liveviewer.ds.NpIDExtSerializable;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.sdk.LiveViewPlayer;
import com.ralleto.sdk.NpDeviceGroup;
import com.ralleto.sdk.NpDeviceGroupExt;
import com.ralleto.sdk.NpID;
import com.ralleto.sdk.NpIDExt;
import com.ralleto.sdk.NpServerInfo;
import com.ralleto.sdk.NpServerList;
import com.ralleto.sdk.PlaybackPlayer;
import com.ralleto.sdk.ServerManager;
import com.ralleto.util.Toolkit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyViewEditActivity extends SherlockActivity{
	
	/**
	 * Child rows per group, one inner list per server, in the same order as app.serverList. The
	 * adapter holds this same list object, so pairs added during login show up after
	 * notifyDataSetChanged. The NpID half of each pair is stored as null.
	 */
	private List<List<Pair<String,NpID>>> recordServerList = new ArrayList<List<Pair<String,NpID>>>();
	/**
	 * One map per group, holding only the key "group" with the server's display name behind four
	 * leading spaces.
	 */
	private List<Map<String, String>> serverList  = new ArrayList<Map<String,String>>();	
	private NuApplication app;
	private Context context;
	/**
	 * True only while the login thread is connecting. Child clicks and the add button return false
	 * while it is set.
	 */
	private boolean loginInProgress = false;
	/**
	 * Indexed by group position and sized in onCreate to the server count. An entry turns true
	 * after that server's login succeeds, so later expansions skip the connect step.
	 */
	private boolean[] serverLoginSuccessArray = null;
	/**
	 * From the launching intent. True makes a save replace the entry at myViewEditIndex instead of
	 * appending a new view.
	 */
	private boolean myViewEdit = false;
	private int myViewEditIndex = 0;
	/**
	 * Stays true until a save succeeds. onBackPressed then takes its disconnect-and-finish path
	 * instead of asking for confirmation.
	 */
	private boolean leaveWithoutSaving = true;
	/**
	 * Set when the add button starts a save, which blocks repeated presses. It is reset only when
	 * the save is refused because no camera was chosen.
	 */
	private boolean saveInProgress = false;
	private boolean myServerCameraChange = false;
	private ProgressDialog progressDialog = null;
	/**
	 * Set after the user confirms the reset dialog. It lets back navigation leave with an empty
	 * camera list without the add-camera warning.
	 */
	private boolean clearAllCamera = false;
	/**
	 * Shown as the title, passed on to every MyViewCameraListActivity launch and used in the save
	 * toast; null when the intent has no extras.
	 */
	private String myViewName;
	
    public static final int RESULT_SAVE = 1;
    public static final int RESULT_SAVE_AND_CONNECT = 2;
    public static final int RESULT_P2P_CONNECT_FAIL = 3;
    
    private static final int DIALOG_YES_NO_DELETE_SERVER = 1;
    private static final int DIALOG_LOGINING = 2;
    
    private static final String G_CB = "G_CB";
	private static final String C_CB = "C_CB";
		
    /**
     * Adapter over serverList and recordServerList. The login thread reaches it through this field
     * to post refreshes.
     */
    private ExpandableAdapter viewAdapter;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		
		// Locks portrait only while the system auto-rotate setting reads 0; a missing setting also
		// counts as 0. onPause releases the lock and onConfigurationChanged reapplies it.
		if (android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.myview_server_list_view);
		
		ExpandableListView elv = (ExpandableListView) findViewById(R.id.mExpandableListView);
				
		// Publishes this activity in shared static state and clears the modified flag, so back
		// navigation starts out treating the view as unchanged.
		Toolkit.currentActivity = this;
		Toolkit.myViewCameraModified = false;
		NuApplication.setCurrentActivity(this);
		context = this;

		app = ((NuApplication)this.getApplication());
		progressDialog = new ProgressDialog(this);
		
		// Without extras, the defaults stay in force: a null name, a new view rather than an edit,
		// and index 0.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			myViewName = bundle.getString("MyViewName");
			myViewEdit = bundle.getBoolean("MyViewEdit");
			myViewEditIndex = bundle.getInt("MyViewEditIndex");
			myServerCameraChange = bundle.getBoolean("MyServerCameraChange");
		} 
		
		// Builds exactly one group and one empty child list per app.serverList entry. Group
		// position therefore equals server index in every handler below.
		int serverCount = 0;
		
		for(int i = 0; i< app.serverList.size();i++){
			List<Pair<String,NpID>> children = new ArrayList<Pair<String,NpID>>();
			Map<String, String> server= new HashMap<String,String>();
			
			// Connection type 0 shows the server's own name; any other type shows its p2p server
			// name.
			if(app.serverList.get(i).getConnectionType() == 0){
				server.put("group", "    " + app.serverList.get(i).getName());
			}else{
				server.put("group", "    " + app.serverList.get(i).getP2pServerName());
			}

			serverList.add(server);
			recordServerList.add(children);
			serverCount++;
		}
		
		// Java already zero-fills boolean arrays; the loop makes the all-false start explicit.
		serverLoginSuccessArray = new boolean[serverCount];
		for(int i=0; i<serverCount; i++){
			serverLoginSuccessArray[i] = false;
		}
		
		TextView myViewname = (TextView)findViewById(R.id.myViewname);
		myViewname.setText(myViewName);
		
		// The adapter keeps references to these two lists rather than copies, so later changes to
		// them are what it renders.
		viewAdapter = new ExpandableAdapter(this, serverList, recordServerList);
	    elv.setAdapter(viewAdapter);
	    elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {		
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
								
				// Returning false while a login runs leaves the click unhandled, so no camera list
				// opens for a half-connected server.
				if(loginInProgress){
					return false;
				}else{		
					int serverIndex = groupPosition;
					// The cached list for this recording server starts empty after login, so the
					// first click refreshes device info with an empty array and then fetches that
					// recording server's cameras into the cached group. Later clicks reuse the
					// filled cache.
					if(app.cameraListInRecordServer.get(serverIndex).get(childPosition).camera.size() == 0){
						NpIDExt[] updateDeviceInfo = new NpIDExt[0]; 
						
						app.serverManagerList.get(serverIndex).UpdateDeviceInfo(app.recordServerList.get(serverIndex).m_list.get(childPosition).m_id, updateDeviceInfo);
						app.serverManagerList.get(serverIndex).GetCameraDeviceList(app.cameraListInRecordServer.get(serverIndex).get(childPosition), app.recordServerList.get(serverIndex).m_list.get(childPosition).m_id);
					}						
					
					// The camera list gets the server by group position and the recording server
					// by child position, and is started with request code 1.
					Bundle bundle = new Bundle();
					Intent intent = new Intent(MyViewEditActivity.this, MyViewCameraListActivity.class);
					bundle.putInt("ServerIndex", serverIndex);
					bundle.putInt("RecordingServerIndex", childPosition);
					bundle.putString("MyViewName", myViewName);
					bundle.putBoolean("MyViewEdit", myViewEdit);
					bundle.putBoolean("MyServerCameraChange", myServerCameraChange);
					intent.putExtras(bundle);    							
					startActivityForResult(intent, 1);
					return true;
				}
			}
		});
	}
	
	@Override
	public void onBackPressed(){
		
		if(!Toolkit.loginFromMyView){
			
			// A confirmation dialog appears only when nothing was saved, the new view has cameras,
			// and the cameras were changed. The positive button is labelled Cancel and does
			// nothing; the negative OK button disconnects everything and returns to the root
			// activity.
			if(leaveWithoutSaving){
				 if( app.newMyViewInfo.getCameraList().size()!=0 ){
					 if( clearAllCamera==false || Toolkit.myViewCameraModified ){
						 if( Toolkit.myViewCameraModified ){
							    AlertDialog.Builder alert = new AlertDialog.Builder(this);
								alert.setTitle(R.string.msg_warning);
								alert.setMessage("Do you want to leave without saving this view?");
								alert.setPositiveButton( R.string.msg_cancel,
			            	                new DialogInterface.OnClickListener() {
			            		
			            	                    @Override
			            	                    public void onClick(
			            	                            DialogInterface dialog,
			            	                            int whichButton) {
			
			            	                    }
			            	                });
								
								alert.setNegativeButton( R.string.msg_ok,  
				            	 		   new DialogInterface.OnClickListener() {
				            	 			
				            	          public void onClick(DialogInterface dialog, int whichButton) {
				            	        	  leaveMyViewEdit();
				            	        	  
				            	        	  NuApplication.popToRootActivity(-1);
				            				  MyViewEditActivity.this.finish();
				            	          }
				              	}); 
								
								alert.show();
						 }
					 }
				 }
			}
			
			  // Runs after a save, or when the new view holds no cameras. Every manager is
			  // disconnected, type-4 servers drop their SAT manager, and each per-server list is
			  // rebuilt with one empty entry per server so indices still line up.
			  // serverManagerList itself is emptied.
			  if( !leaveWithoutSaving || app.newMyViewInfo.getCameraList().size()==0 ){
				  for( int i=0; i<app.serverManagerList.size(); i++ ) {
					      app.serverManagerList.get(i).DisconnectServer();  
				  }
					               
				  for(int j=0; j<app.serverList.size(); j++) {
					  if( app.serverList.get(j).getServerType() == 4 ) {
						  app.serverList.get(j).destorySatManager();
					  }
				  }
			  
				  app.cameraListInServer = new ArrayList<NpDeviceGroup>();
				  app.recordServerList = new ArrayList<NpServerList>();
				  app.cameraListInRecordServer = new ArrayList<List<NpDeviceGroupExt>>();
	              for(RemoteServer value : app.serverList){ 
	            		 NpServerList serverList = new NpServerList();
	                     NpDeviceGroup npDeviceGroup = new NpDeviceGroup(); 
	                     ArrayList<NpDeviceGroupExt> deviceGroupExtList = new ArrayList<NpDeviceGroupExt>();
	                     app.recordServerList.add(serverList); 
	                     app.cameraListInServer.add(npDeviceGroup);
	                     app.cameraListInRecordServer.add(deviceGroupExtList);
	              }       
				  app.serverManagerList = new ArrayList<ServerManager>();
				  
				  super.onBackPressed();
				  MyViewEditActivity.this.finish();
			  }
			  
			  // Without camera changes the activity finishes here even if the block above did not
			  // run. With changes and no save, it stays open under the confirmation dialog.
			  if( !Toolkit.myViewCameraModified )
			  {
				  MyViewEditActivity.this.finish();
			  }
	      
		} else{

			// In the my-view login mode, an empty camera list that was not cleared on purpose
			// blocks leaving with a warning. Any other state reloads all four saved configurations
			// and finishes.
			if( app.newMyViewInfo.getCameraList().size()==0 && clearAllCamera==false ){
					saveInProgress = false;
					
				    AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle(R.string.msg_warning);
					alert.setMessage(R.string.my_view_add_camera_alert);
					
					alert.setNegativeButton(R.string.msg_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
	 	 					    						int whichButton) 
								{

								}
			 	  					});
					
					alert.show();
			}else{
				app.loadMyViewConfig();
			 	app.loadMyViewCameraNameConfig();
				app.loadMyViewUserNameOfServerConfig();
				app.loadMyViewUserNameOfManageServerConfig();
				MyViewEditActivity.this.finish();
			}
			
		}
	}
	
	@Override 
	public void onDestroy() { 
		super.onDestroy();
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Drops the portrait lock set in onCreate when the activity leaves the foreground.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	@Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Re-applies the portrait lock after a configuration change while auto-rotate stays off.
		if (android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
			super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.layout.menu_myview_server_list, menu);
		
		// Package type 9 gets a white action bar; every other package type gets dark grey.
		if( NuApplication.packageType == 9)
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
		else 
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#333333")));
		
		return true;
	}
			
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		switch (item.getItemId()) {
			// The add button saves the view, unless a camera was picked from a server other than
			// the current one.
			case R.id.menu_add_btn:
			{
				
				if(loginInProgress){
					return false;
				}
				
				if(!saveInProgress){
					saveInProgress = true;
					
					// The -1 values mean no server or camera is selected. When the pick comes from
					// a different server, the current server is logged out (an IOException is only
					// printed), everything is torn down and the app returns to the root.
					// saveInProgress is left true on this path.
					if(	(Toolkit.myServerSelectedServerIndex != -1)&&(Toolkit.myServerSelectedCameraIndex != -1)&&(Toolkit.myServerCurrentServerIndex != Toolkit.myServerSelectedServerIndex) ){
						
						try {
							app.serverList.get(Toolkit.myServerCurrentServerIndex).logout(app);
						} catch (IOException e) {
							e.printStackTrace();
						}
						
			            leaveMyViewEdit();
						
						NuApplication.popToRootActivity(-1);
						return true;
					}// Go to server that user selected (from my view)
					else if( (Toolkit.myServerSelectedServerIndex != -1)&&(Toolkit.myServerSelectedCameraIndex != -1)&&(Toolkit.myServerCurrentServerIndex == Toolkit.myServerSelectedServerIndex) )
					{
						// A pick from the current server just runs the back-navigation logic
						// without saving.
						onBackPressed();
						return true;
					}
				
					saveMyViewInfo();
					
				 }
				
				break;
			 }
			case R.id.menu_clean_btn:
			{
			
			   // Asks for confirmation before wiping the new view's camera, name and user-name
			   // lists.
			   clearAllCameraAlert("This button will reset all camera setting in each server to default, are you sure to continue?"); 
			
			   break;
			}
			default:
				break;
		}
		return true;
	}
	
	public void saveMyViewInfo() {
		// A view with no cameras is refused with a warning, and saveInProgress is reset so the
		// button works again.
		if( app.newMyViewInfo.getCameraList().size()!=0 ){
			 if(myViewEdit){
				// The four myView* lists are parallel, so editing replaces all four at the same
				// index. Replacing only some of them would pair cameras with another view's names.
				app.myViewCameraNameList.set(myViewEditIndex, app.newMyViewCameraNameList);
				app.myViewServerInfoList.set(myViewEditIndex, app.newMyViewInfo);
				app.myViewUserNameOfServerList.set(myViewEditIndex, app.newMyViewUserNameOfServerList);
				app.myViewUserNameOfManageServerList.set(myViewEditIndex, app.newMyViewUserNameOfManageServerList);
				
				// When the edited view is the one currently logged in, the login camera count is
				// updated and myViewChanged logs servers in or out to match the new server set.
				if( Toolkit.loginFromMyView ) 
				{
					Toolkit.myViewLoginCameraCount = app.newMyViewCameraNameList.size();
					myViewChanged();
				}
			} else {
				// A new view is appended to the same four lists. A default layout value of "5" is
				// appended as well, so the layout list keeps the same length.
				app.myViewCameraNameList.add(app.newMyViewCameraNameList);
				app.myViewServerInfoList.add(app.newMyViewInfo);
				app.myViewUserNameOfServerList.add(app.newMyViewUserNameOfServerList);
				app.myViewUserNameOfManageServerList.add(app.newMyViewUserNameOfManageServerList);
				
				app.myViewDefaultLayoutList.add(String.valueOf(5));
			}
			
			// All five configurations are written, covering the edit case too, so stored data
			// matches memory.
			app.saveMyViewConfig();
			app.saveMyViewCameraNameConfig();
			app.saveMyViewUserNameOfServerConfig();
			app.saveMyViewUserNameOfManageServerConfig();
			app.saveMyViewDefaultLayoutCfg();
			
			Toast toast = Toast.makeText(
					context, 
					app.getString(R.string.my_view_save_msg,myViewName),
					Toast.LENGTH_LONG);

			toast.show();
			// Clearing this flag before onBackPressed sends it down the disconnect path instead of
			// the unsaved-changes prompt.
			leaveWithoutSaving = false;
			
			Toolkit.cameraIndex = 0;
			onBackPressed();
			
		}else{
			
			saveInProgress = false;
			
		    AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.msg_warning);
			alert.setMessage(R.string.my_view_add_camera_alert);
			
			alert.setNegativeButton(R.string.msg_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
 	 					    						int whichButton) 
						{

						}
	 	  					});
			alert.show();
			
		}
		
	}	 
	
 	/**
 	 * Can be called from the login thread, so only the static flag is cleared here and the alert
 	 * is posted to the UI thread. This clears Toolkit.loginInProgress, not the activity's own
 	 * loginInProgress field.
 	 */
 	@SuppressWarnings("deprecation")
 	public void ServerLoginFail(final String errorString){
	  
 		Toolkit.loginInProgress = false;
 		
	 	runOnUiThread(new Runnable() {
         public void run() {

			 AlertDialog.Builder alert = new AlertDialog.Builder(MyViewEditActivity.this);
	      	 alert.setTitle(R.string.msg_warning);
			 alert.setMessage(errorString);
			 
			 alert.setNegativeButton(R.string.msg_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
								int whichButton) 
							{
								
							}
							});
			 alert.show();
         }
		});
	  
 	 }
 	
	public void ServerKeepAliveTimeout() {
	}
	
	public void ServerKickByServer(int reason) {
	}
 	
 	@SuppressWarnings("deprecation")
 	public void clearAllCameraAlert(final String errorString){
	  
 		
	 	runOnUiThread(new Runnable() {
         public void run() {

			 AlertDialog.Builder alert = new AlertDialog.Builder(MyViewEditActivity.this);
	      	 alert.setTitle(R.string.msg_warning);
						 
	      	 alert.setMessage(errorString);
	      	        	  
	      	 alert.setNegativeButton( R.string.msg_yes,  
				       new DialogInterface.OnClickListener() {
				            	           				
				           public void onClick(DialogInterface dialog, int whichButton) {
				        	   
				        	   // Fresh objects are assigned rather than cleared, so any other
				        	   // holder of the old lists keeps the old contents.
				        	   app.newMyViewInfo = new MyViewServerInfo();		 		
				      		   app.newMyViewCameraNameList = new ArrayList<String>();
				      		   app.newMyViewUserNameOfServerList = new ArrayList<String>();
				      		   app.newMyViewUserNameOfManageServerList = new ArrayList<String>();
				      		   clearAllCamera = true;
				      		   
				      		   allCameraResetMsg();
				           }
					}); 
	      	        	    	         	        			
			 alert.setPositiveButton( R.string.msg_cancel,
                  new DialogInterface.OnClickListener() {

                      @Override
                      public void onClick(
                              DialogInterface dialog,
                              int whichButton) {

                      }
            });
			 alert.show();
         }
		});
	  
 	 }
 	
 	 /**
 	  * Posts the reset notice on the UI thread, so it can be called from any thread. It also
 	  * clears Toolkit.loginInProgress.
 	  */
 	 public void allCameraResetMsg() {
 		 
 		 Toolkit.loginInProgress = false;
 	 	 	
 		 runOnUiThread(new Runnable() {
          public void run() {

 			 AlertDialog.Builder alert = new AlertDialog.Builder(MyViewEditActivity.this);
 	      	 alert.setTitle("Info");
 			 alert.setMessage("All setting are reset.");
 			 
 			 alert.setNegativeButton(R.string.msg_ok,
 						new DialogInterface.OnClickListener() {
 							public void onClick(DialogInterface dialog,
 								int whichButton) 
 							{
 		
 							}
 							});
 			 alert.show();
          }
 		});
 	 }
 	
 	/**
 	 * Brings server logins in line with the edited view in two passes. First, every server whose
 	 * id string equals an entry in the view's manage-server id list is logged in. Second, every
 	 * server marked as logged in for my view but missing from that list is logged out. Example:
 	 * ids [A,B] and servers A, B, C with C logged in gives logins for A and B and a logout for C.
 	 */
 	public void myViewChanged(){
 		
		int uiCount = 0;
		int mCount = 0;
		
		// Takes a new list copied from the edited user names, so later changes to the newMyView
		// list do not reach this one.
		app.myViewCameraUserNameOfServer = new ArrayList<String>();
		app.myViewCameraUserNameOfServer.addAll(app.newMyViewUserNameOfServerList);
		
		// compareTo equal to 0 is plain string equality. A server listed twice in the id list is
		// logged in twice.
		for(uiCount=0; uiCount<app.myViewServerInfoList.get(myViewEditIndex).m_manageServerIdList.size(); uiCount++){
			for (mCount=0; mCount<app.serverList.size(); mCount++){
				if(app.myViewServerInfoList.get(myViewEditIndex).m_manageServerIdList.get(uiCount).compareTo(app.serverList.get(mCount).getServerId()) == 0){
					loginAddedServer(mCount, myViewEditIndex);
				}
			}
		}

		for(mCount=0; mCount<app.serverList.size(); mCount++){
			if(app.serverList.get(mCount).getServerLoginMyView() == true){
				boolean serverFind = false;
				for(uiCount=0; uiCount<app.myViewServerInfoList.get(myViewEditIndex).m_manageServerIdList.size(); uiCount++){
					if(app.myViewServerInfoList.get(myViewEditIndex).m_manageServerIdList.get(uiCount).compareTo(app.serverList.get(mCount).getServerId()) == 0){
						serverFind = true;
						break;
					}
				}
				if(serverFind == false){
					logoutDeletedServer(mCount);		
				}			
			}			
		}   	
 	}
 	
 	/**
 	 * Runs teardown on a new thread, because the SDK disconnect and destroy calls block. Camera
 	 * streams and the commander close before the event subscription is dropped through the manager
 	 * at the server's stored manager index.
 	 */
 	public void logoutDeletedServer(final int serverIndex) {
	 	Thread logoutThread = new Thread(new Runnable(){

			@Override
			public void run() {
				app.serverList.get(serverIndex).disconnectAllCamera();
				app.serverList.get(serverIndex).closeCommander();
				
				app.serverManagerList.get(app.serverList.get(serverIndex).getServerManagerIndex()).UnsubscribeEventExt();					
					
				// The player is detached from the server before it is destroyed. Type 2 destroys
				// it through app.serverManager; every other type uses playbackServerManager, which
				// is then disconnected.
				if (app.serverList.get(serverIndex).getPlaybackPlayer() != null) {
					PlaybackPlayer tmp_player = app.serverList.get(serverIndex).getPlaybackPlayer();
					app.serverList.get(serverIndex).setPlaybackPlayer(null);
					if(app.serverList.get(serverIndex).getServerType() != 2){
						app.playbackServerManager.DestroyPlaybackPlayer(tmp_player);
						app.playbackServerManager.DisconnectServer();
					}
					else{
						app.serverManager.DestroyPlaybackPlayer(tmp_player);
					}
				}
					
				// The live-view player is destroyed through the same stored manager index, and
				// that manager is disconnected after it. resetServer comes last, after the
				// server's own teardown steps.
				if (app.serverList.get(serverIndex).getLiveViewPlayer() != null) {
					LiveViewPlayer tmp_player = app.serverList.get(serverIndex).getLiveViewPlayer();
					app.serverList.get(serverIndex).setLiveViewPlayer(null);
					app.serverManagerList.get(app.serverList.get(serverIndex).getServerManagerIndex()).DestroyLiveViewPlayer(tmp_player);
					if(app.serverManagerList.get(app.serverList.get(serverIndex).getServerManagerIndex()) != null)
						app.serverManagerList.get(app.serverList.get(serverIndex).getServerManagerIndex()).DisconnectServer();
				}
				
				app.serverList.get(serverIndex).resetServer();
				
			}
		});
		logoutThread.start();    	  	
 	}
 	
 	/**
 	 * Runs on the caller's thread and sets the server up for my-view streaming from an already
 	 * connected manager at the same index. It first destroys any live-view player left from an
 	 * earlier login, because a new one is created near the end.
 	 */
 	public void loginAddedServer(final int serverIndex, int myViewEditIndex){		
	
 		// the player of an earlier login is replaced below
 		if(app.serverList.get(serverIndex).getLiveViewPlayer() != null)
 			app.serverManagerList.get(serverIndex).DestroyLiveViewPlayer(app.serverList.get(serverIndex).getLiveViewPlayer());
 		
 		// For type 5, the camera and IO box lists are copied only when GetCameraDeviceList returns
 		// 0. On any other return code the server gets an empty device group.
 		if(app.serverList.get(serverIndex).getServerType()==5){
			NpDeviceGroupExt groupInServer = new NpDeviceGroupExt();
			NpDeviceGroupExt deviceGroup = new NpDeviceGroupExt();						
			int returnInfo = 0;

			returnInfo = app.serverManagerList.get(serverIndex).GetCameraDeviceList(groupInServer);

			if(returnInfo == 0){
				for(int j=0; j < groupInServer.camera.size(); j++){
					deviceGroup.camera.add(groupInServer.camera.get(j));
				}

				for (int j=0; j < groupInServer.IOBox.size(); j++)
					deviceGroup.IOBox.add(groupInServer.IOBox.get(j));
			}			
			
			NpServerList recordServerList = new NpServerList();
			app.serverManagerList.get(serverIndex).GetRecordingServerList(recordServerList);
			app.serverList.get(serverIndex).setRecordingServerList(recordServerList);
			// The manager index is set to the server index, which holds only while
			// serverManagerList stays aligned with serverList.
			app.serverList.get(serverIndex).setServerManagerIndex(serverIndex);
			
			app.serverList.get(serverIndex).setServerLoginMyView(true);
			app.serverList.get(serverIndex).setNpDeviceGroupExt(deviceGroup);
			app.serverList.get(serverIndex).initializeCameraStreamingHandleExt(myViewEditIndex, serverIndex);					

			// The helper is pointed at the edited view before this server is added, so the server
			// is registered against that view's info.
			app.getMyViewServerHelper().setMyViewServerInfo(app.myViewServerInfoList.get(myViewEditIndex));
			app.getMyViewServerHelper().addMyViewServer(app.serverList.get(serverIndex));			
			app.serverList.get(serverIndex).setLiveViewPlayer(app.serverManagerList.get(serverIndex).CreateLiveViewPlayer());
 		}
		else{	     				
			NpDeviceGroup deviceGroup = new NpDeviceGroup();
			
			app.serverManagerList.get(serverIndex).GetCameraDeviceList(deviceGroup);
			
			app.serverList.get(serverIndex).setNpDevicGroup(deviceGroup);
			app.serverList.get(serverIndex).setServerLoginMyView(true);
			app.serverList.get(serverIndex).setServerManagerIndex(serverIndex);
			app.serverList.get(serverIndex).initializeCameraStreamingHandle(myViewEditIndex, serverIndex);
					
			app.getMyViewServerHelper().setMyViewServerInfo(app.myViewServerInfoList.get(myViewEditIndex));		
			app.getMyViewServerHelper().addMyViewServer(app.serverList.get(serverIndex));
			app.serverList.get(serverIndex).setLiveViewPlayer(app.serverManagerList.get(serverIndex).CreateLiveViewPlayer());		
		}
 		
				
 		// Every camera id in the edited view is registered under this server's id, whichever
 		// server the camera came from. The null check on the helper happens only inside this loop.
 		for(int num=0; num<app.myViewServerInfoList.get(myViewEditIndex).getCameraList().size(); num++){					
			NpIDExtSerializable cameraSequence = app.myViewServerInfoList.get(myViewEditIndex).getCameraList().get(num).getCameraID();
			if(app.getMyViewServerHelper() != null){
				app.getMyViewServerHelper().addMyViewCameraNpID(app.serverList.get(serverIndex).getServerId(), cameraSequence);
			}
		}
 	
 	}
 	
 	/**
 	 * Disconnects every manager and drops the SAT managers of type-4 servers. Each per-server list
 	 * is rebuilt with one empty entry per server, and all the newMyView containers are reset, so
 	 * the next edit starts empty.
 	 */
 	public void leaveMyViewEdit(){
 		
	  	 for(int i=0; i<app.serverManagerList.size(); i++){
	    		 app.serverManagerList.get(i).DisconnectServer(); 
	     }
	                   
	     for(int j=0; j<app.serverList.size(); j++){
	    	 if(app.serverList.get(j).getServerType() == 4){
	    		 app.serverList.get(j).destorySatManager();
	    	 }
	     }
	     
		 app.cameraListInServer = new ArrayList<NpDeviceGroup>();
		 app.recordServerList = new ArrayList<NpServerList>();
		 app.cameraListInRecordServer = new ArrayList<List<NpDeviceGroupExt>>();
	     for(RemoteServer value : app.serverList){
	        	 NpServerList serverList = new NpServerList();
	    		 NpDeviceGroup npDeviceGroup = new NpDeviceGroup();
	    		 ArrayList<NpDeviceGroupExt> deviceGroupExtList = new ArrayList<NpDeviceGroupExt>();
	    		
	    		 app.recordServerList.add(serverList); 
	    		 app.cameraListInServer.add(npDeviceGroup);
	    		 app.cameraListInRecordServer.add(deviceGroupExtList);
	     }       
	    	   
	     app.newMyViewInfo = new MyViewServerInfo();
	     app.newMyViewCameraNameList = new ArrayList<String>();
	     app.newMyViewUserNameOfServerList = new ArrayList<String>();
	     app.serverManagerList = new ArrayList<ServerManager>();
	     app.newMyViewUserNameOfManageServerList = new ArrayList<String>();
	}

	/**
	 * Renders serverList as groups and recordServerList as children; both are the activity's own
	 * lists, not copies. The expand and collapse callbacks drive logins and navigation.
	 */
	class ExpandableAdapter extends BaseExpandableListAdapter{
		List<Map<String, String>> groups;
		List<List<Pair<String,NpID>>> childs;
		private Context context;
		
		public ExpandableAdapter(Context context, List<Map<String, String>> groups, List<List<Pair<String,NpID>>> childs) {
			this.groups = groups;		
			this.childs = childs;
			this.context = context;
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return childs.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions. hasStableIds returns false because children are appended
			// after login.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			View v;
			LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if(convertView != null){
				v=convertView;
			}
			else{
				v = layoutInflater.inflate(R.layout.my_view_edit_item, parent, false);
			}

			TextView itemTV = null;
			
			itemTV = (TextView) v.findViewById(R.id.server_name);
	        itemTV.setText(childs.get(groupPosition).get(childPosition).first);
			itemTV.setTypeface( Typeface.SANS_SERIF, Typeface.BOLD_ITALIC );
			itemTV.setTextSize(26);
	
			return v;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return childs.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

			// A fresh group layout is inflated on every call and convertView is ignored. The text
			// and background colours follow package type 9 versus the rest.
			String text = groups.get(groupPosition).get("group");			
			
			LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout layout = (RelativeLayout) layoutInflater.inflate(R.layout.my_view_edit_group, null);
			TextView textView = (TextView) layout.findViewById(R.id.group_tv);
			
			textView.setText(text);
			
			if( NuApplication.packageType == 9)
				textView.setTextColor(Color.parseColor("#696969"));
			else
				textView.setTextColor(Color.WHITE);
			
			textView.setTextSize(26);
					
			if( NuApplication.packageType == 9)
				layout.setBackgroundColor(Color.parseColor("#EEEEEE"));
			else
				layout.setBackgroundColor(Color.parseColor("#333333"));

			
			return layout;
		}
		
		@Override
		public boolean hasStableIds() {
			return false;
		}
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public final void onGroupCollapsed(int groupPosition) {
			RemoteServer server = app.serverList.get(groupPosition);
			if( serverLoginSuccessArray[groupPosition] && ( server.getServerType()!=5 && server.getServerType()!=2) )
			{
				
				Bundle bundle = new Bundle();
				Intent intent = new Intent(MyViewEditActivity.this , MyViewCameraListActivity.class);
				bundle.putInt("ServerIndex", groupPosition);
				bundle.putInt("RecordingServerIndex", -1);
				bundle.putString("MyViewName", myViewName);
				bundle.putBoolean("MyViewEdit", myViewEdit);
				bundle.putBoolean("MyServerCameraChange", myServerCameraChange);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtras(bundle);
				startActivityForResult(intent, 1);		
			}
			
			notifyDataSetChanged();
		}
		
		@Override
		public final void onGroupExpanded(int groupPosition) {
			
			MyViewEditActivity.this.runOnUiThread(new Runnable() {
		         public void run() {

		        	 progressDialog.setMessage(getResources().getString(R.string.msg_connecting));
		        	 progressDialog.setIndeterminate(true);
		        	 progressDialog.setCancelable(false);
		        	 progressDialog.show();
		         }
			});
								
			
			Thread loginThread = new Thread(new Runnable(){
			@Override
			public void run() {
					boolean loginSuccess = false;
					boolean p2pError = false;					
					int serverIndex, serverPort = 0;
					String userName;
					String userPasswd;
					String serverHost;
					
					serverIndex = groupPosition; 
				
					RemoteServer server = app.serverList.get(serverIndex);				
					ServerManager serverManager = app.serverManagerList.get(serverIndex);
					
					// Skips connecting when a login is already running, or when a type-5 server
					// already has its recording servers loaded. In both cases only the dialog is
					// dismissed.
					if(loginInProgress || (serverLoginSuccessArray[groupPosition] && server.getServerType()==5) ){
						if( progressDialog != null )
							progressDialog.cancel();
						loginInProgress = false;
					}
					else{
						// An earlier successful login for other types goes straight to the camera
						// list without reconnecting.
						if( serverLoginSuccessArray[groupPosition] ){
							if( progressDialog != null )
								progressDialog.cancel();
							
							loginInProgress = false;
							
							Bundle bundle = new Bundle();
							Intent intent = new Intent(MyViewEditActivity.this , MyViewCameraListActivity.class);
							bundle.putInt("ServerIndex", serverIndex);
							bundle.putInt("RecordingServerIndex", -1);
							bundle.putString("MyViewName", myViewName);
							bundle.putBoolean("MyViewEdit", myViewEdit);
							bundle.putBoolean("MyServerCameraChange", myServerCameraChange);
							intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							intent.putExtras(bundle);
							startActivityForResult(intent, 1);
							return;
						}

										
						loginInProgress = true;
						// For a p2p connection, Toolkit.p2pConnection supplies the local port. If
						// it throws, p2pError skips the connect attempt, so the login counts as
						// failed.
						if(server.getConnectionType()!=0){
							try {
								server.p2pLiveviewport = Toolkit.p2pConnection(server);
								serverPort = server.p2pLiveviewport;
							} catch (Exception e) {
								p2pError = true;
							}
						
							userName = server.getP2pUserName();
							userPasswd = server.getP2pUserPasswd();
							serverHost = server.getSatManager().getLocalAddress();
						
							if(p2pError == false){//p2p connect server
								if( serverManager.ConnectServer(ServerManager.NpServerType.MAINCONSOLE_LIVEVIEWER, serverHost, serverPort, userName, userPasswd) == 0){
									
									// A type-0 server that connects over p2p gets its id from the
									// server and is stored as type 4. The config is saved so later
									// logins go straight to the typed path.
									if(server.getServerType() == 0){
										StringBuilder serverId = new StringBuilder();
										serverManager.GetServerIdentification(serverId);
										server.setServerId(serverId.toString());
										
										server.setServerType(4);
										app.serverList.set(serverIndex, server);
										app.saveConfig();
									}
									
									loginSuccess = true;
								}
							}

						}
						else{//host connection
							int returnStatus = 0;
							// A type-0 server on a host connection is probed in a fixed order:
							// CRYSTAL lite (stored as type 5), then MAINCONSOLE lite (type taken
							// from server info), then a full TITAN connect (type 2). The first
							// success wins and is saved.
							if(server.getServerType()==0){
								returnStatus = serverManager.ConnectServerLite(ServerManager.NpServerType.CRYSTAL, server.getHost(), server.getPort(), server.getUserName(), server.getPassword());
								if(returnStatus == 0){
									server.resetServer();

									loginSuccess = true;
									server.setServerType(5);
									app.serverList.set(serverIndex, server);
									app.saveConfig();
								}
								else{ 
									returnStatus = serverManager.ConnectServerLite(ServerManager.NpServerType.MAINCONSOLE_LIVEVIEWER, server.getHost(), server.getPort(), server.getUserName(), server.getPassword());
									if(returnStatus == 0){									
										server.resetServer();

										loginSuccess = true;
										// Package type 1 with id "1", or package type 2 with id
										// "0", keeps the configured id. Every other combination
										// reads the id from the server.
										if(((NuApplication.packageType == 1) && ( server.getServerId().compareTo("1")==0 )) ||
												((NuApplication.packageType == 2 ) && ( server.getServerId().compareTo("0")==0)))
										{ // keep the configured ID
										
										}
										else
										{	
											StringBuilder serverId = new StringBuilder();
											serverManager.GetServerIdentification(serverId);
											server.setServerId(serverId.toString());
										}
										
										NpServerInfo npServerInfo = new NpServerInfo();
										serverManager.GetServerInfo(npServerInfo);
										
										// For package type 3, server types "NVRmini",
										// "DLink_DNS-722-4" and "DLink_DNS-726-4" map to type 3
										// and all others to type 1. For other package types,
										// "NVRmini" maps to 3 without a p2p server id and to 4
										// with one; everything else maps to 1.
										if( NuApplication.packageType == 3 )
										{

											if (npServerInfo.serverType.compareTo("NVRmini") == 0 || npServerInfo.serverType.compareTo("DLink_DNS-722-4") == 0 || npServerInfo.serverType.compareTo("DLink_DNS-726-4") == 0) {
												server.setServerType(3);
											}
											else{
												server.setServerType(1);
											}											
										}
										else if((npServerInfo.serverType.compareTo("NVRmini") == 0)) {
											if(server.getP2pServerId() == null) {
												server.setServerType(3);
											} else {
												server.setServerType(4);
											}
											
										} else {
											server.setServerType(1);
										}

										app.serverList.set(serverIndex, server);
										app.saveConfig();
									}
									else{
											returnStatus = serverManager.ConnectServer(ServerManager.NpServerType.TITAN, server.getHost(), server.getPort(), server.getUserName(), server.getPassword());
											if(returnStatus == 0){
												server.resetServer();
												server.setServerType(2);
												app.serverList.set(serverIndex, server);
												app.saveConfig();												
												loginSuccess = true;	
										}
									}
								}
							} 
							
							else{								
								// A server with a known type reconnects with the protocol for that
								// type: 1, 3 and 4 use MAINCONSOLE lite; 2 and 5 use CRYSTAL lite.
								// Any other type is left unconnected and the login fails.
								switch (server.getServerType()) {
								case 1:
								case 3:								
								case 4:
									returnStatus = serverManager.ConnectServerLite(ServerManager.NpServerType.MAINCONSOLE_LIVEVIEWER, server.getHost(), server.getPort(), server.getUserName(), server.getPassword());
									if(returnStatus == 0){
										loginSuccess = true;
									}
									break;
								case 2:
								case 5:																	
									returnStatus = serverManager.ConnectServerLite(ServerManager.NpServerType.CRYSTAL, server.getHost(), server.getPort(), server.getUserName(), server.getPassword());
									if(returnStatus == 0){
										loginSuccess = true;
									}
									break;
								default:
									break;
								}
								
							}
						}
						
						// Cleared before the result is handled, so clicks are accepted again even
						// while the dialog is being dismissed.
						loginInProgress = false;
						
						// Success also needs a non-null server id, so a connect that yields no id
						// is still reported as a failure.
						if(loginSuccess && server.getServerId() != null){
							serverLoginSuccessArray[groupPosition] = true;
							
							if( server.getServerType()==5 || server.getServerType()==2 )
							{	
								// Recording servers are fetched into the app's list at this index.
								// For each one, device info is refreshed and its cameras are
								// fetched into a temporary group, and an empty placeholder is
								// added to cameraListInRecordServer. That empty placeholder makes
								// the first child click fetch the cameras again.
								serverManager.GetRecordingServerList(app.recordServerList.get(serverIndex));
								List<Map<String, Boolean>> childCB = new ArrayList<Map<String, Boolean>>();

								for( int j=0 ; j < app.recordServerList.get(serverIndex).m_list.size() ; j++ )
								{
									NpDeviceGroupExt recordingServerGroup = new NpDeviceGroupExt();
									NpIDExt[] updateDeviceInfo = new NpIDExt[0]; 

									serverManager.UpdateDeviceInfo(app.recordServerList.get(serverIndex).m_list.get(j).m_id, updateDeviceInfo);
									serverManager.GetCameraDeviceList(recordingServerGroup ,app.recordServerList.get(serverIndex).m_list.get(j).m_id);
									NpDeviceGroupExt deviceGroupExt = new NpDeviceGroupExt();
									app.cameraListInRecordServer.get(serverIndex).add(deviceGroupExt);

									Pair<String, NpID> childData = new Pair<String,NpID>(app.recordServerList.get(serverIndex).m_list.get(j).m_name, null);
									// Children are added from this worker thread, and the adapter
									// is told to refresh on the UI thread afterwards.
									childs.get(groupPosition).add(childData);	
									Map<String, Boolean> curCB = new HashMap<String,Boolean>();
									curCB.put(C_CB, true);
									childCB.add(curCB);
								}
								
								app.serverManagerList.set(serverIndex, serverManager);
								
								MyViewEditActivity.this.runOnUiThread(new Runnable() {
									public void run() {
									
										viewAdapter.notifyDataSetChanged();
										viewAdapter.notifyDataSetInvalidated();							
									
									}
								});
							}
							else
							{
								// Types 1, 3 and 4 update profile and IO device info before the
								// camera list is read. The result is cached in cameraListInServer
								// at the server index before the camera list activity opens.
								if(server.getServerType() == 1 || server.getServerType() == 3  || server.getServerType() == 4){
									serverManager.UpdateProfileInfo();
									serverManager.UpdateIODeviceInfo();
								}
								
								NpDeviceGroup deviceGroup = new NpDeviceGroup();
								
								serverManager.GetCameraDeviceList(deviceGroup);							
								
								app.cameraListInServer.set(serverIndex, deviceGroup);					
								app.serverManagerList.set(serverIndex, serverManager);
								
								Bundle bundle = new Bundle();
								Intent intent = new Intent(MyViewEditActivity.this , MyViewCameraListActivity.class);
								bundle.putInt("ServerIndex", serverIndex);
								bundle.putInt("RecordingServerIndex", -1);
								bundle.putString("MyViewName", myViewName);
								bundle.putBoolean("MyViewEdit", myViewEdit);
								bundle.putBoolean("MyServerCameraChange", myServerCameraChange);
								intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								intent.putExtras(bundle);
								startActivityForResult(intent, 1);
							}
							
							if( progressDialog != null )
								progressDialog.cancel();
						}else{						
							
							// A failed p2p login with connection type 1 destroys the SAT manager
							// that was created for it, before the cannot-connect alert is shown.
							if((server.getConnectionType()==1) && 
									(server.getSatManager()!=null)){
								server.destorySatManager();
							}
							
							if( progressDialog != null )
								progressDialog.cancel();
							
							ServerLoginFail(MyViewEditActivity.this.getResources().getString(R.string.msg_cannot_connect_server));
						}
					}
				}});
			
			loginThread.start();
		}
	}
}
