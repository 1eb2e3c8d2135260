/*
 * Shows a paged grid of live camera previews, either for one logged-in server or for a saved "My
 * View" that mixes cameras from several servers. It also routes the user to the single-camera
 * view, the digital I/O dialogs, push-notification toggling and logout. onCreate reads the launch
 * extras to choose the server and indices, may jump straight to the single-camera view when the
 * stored default layout is 1, and starts push registration. Each onResume rebuilds the content
 * view, binds streaming handles to grid slots through setCamera and rewires the layout buttons.
 * Swipes change pages, a tap opens the focused camera, and in My View a one-second long press
 * drags a preview to swap two cameras. State is shared through static Toolkit fields and
 * NuApplication lists, and the I/O dialogs share pin maps with a polling thread that runs while
 * querryIOFlag is true.
 */
package com.ralleto.platform.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.drarano.dviewcam.R;
import com.google.android.gcm.GCMRegistrar;
import com.ralleto.liveviewer.Command;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.NpIDExtSerializable;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.PushNotificationCommonUtilities;
import com.ralleto.platform.android.widget.CameraLayout;
import com.ralleto.sdk.NpDIOStatus;
import com.ralleto.sdk.NpID;
import com.ralleto.sdk.NpIDExt;
import com.ralleto.sdk.NpServerList;
import com.ralleto.sdk.NpSubDevice;
import com.ralleto.sdk.NpSubDeviceExt;
import com.ralleto.util.Toolkit;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Extends the ActionBarSherlock activity so the menu callbacks below receive its Menu, MenuItem
 * and SubMenu types instead of the platform ones.
 */
public class CameraListActivity extends SherlockActivity {

	/**
	 * Request code passed to every startActivityForResult call in this activity, whichever child
	 * activity is opened.
	 */
	private static final int REQUEST_CAMERA_VIEW = 1;
	/**
	 * Public result code equal to Activity.RESULT_FIRST_USER, the first value free for
	 * application-defined results.
	 */
	public static final int RESULT_BE_KICK = RESULT_FIRST_USER;
	
	/**
	 * Managed-dialog ids for showDialog. DIALOG_DI and DIALOG_DO build the input and output
	 * dialogs in onPrepareDialog, and each dialog has a button that switches to the other one.
	 */
	private static final int DIALOG_DI = 1;
	private static final int DIALOG_DO = 2;
	/**
	 * Passed to showDialog by the Cancel button. onCreateDialog returns no dialog for it and only
	 * clears querryIOFlag, which makes the polling thread exit.
	 */
	private static final int BUTTON_CANCEL = 3;
	
	/**
	 * Run flag for the I/O polling thread started by UpdateIO. onPrepareDialog sets it only when
	 * it is false, so at most one poll is started per open/close cycle. Cancel and onStop clear
	 * it. Being static, it is shared by every instance of this activity.
	 */
	private static boolean querryIOFlag = false;
	
	/**
	 * Keyed by the row's position in the server's input or output device vector, not by a device
	 * id. The button maps let the poll thread find the view to repaint, and the status maps hold
	 * the last on/off state shown, which the poll compares against the device.
	 */
	private Map<Integer, ImageButton> InputMapPinidBtn = new HashMap<Integer, ImageButton>();
	private Map<Integer, ImageButton> OutputMapPinidBtn = new HashMap<Integer, ImageButton>();
	private Map<Integer, Boolean> InputMapPinidStatus = new HashMap<Integer, Boolean>();
	private Map<Integer, Boolean> OutputMapPinidStatus = new HashMap<Integer, Boolean>();
	
	private Thread querryIOthread;
	/**
	 * Out-parameter that GetDIOStatus fills while the dialog rows are built and when an output is
	 * clicked. It is read right after each call, so every use has to finish before the next query
	 * overwrites it.
	 */
	private NpDIOStatus ioStatus = new NpDIOStatus();
	
	private NuApplication app;
	private RemoteServer server;
	private ImageButton pushButton;
	private String regId = null;
	/**
	 * Pixels reserved at the right of each I/O row for the status button. The name label gets the
	 * dialog width minus this, e.g. 720 - 55 = 665 px.
	 */
	private final int ioWidth = 55;
	/**
	 * One-based camera number from the "GoLiveCamIndex" extra. A value above 0 means the activity
	 * was launched to open that camera directly. onResume resets it to -1 after the first resume,
	 * so later resumes restore the grid page normally.
	 */
	private int goLiveCameraIndex = -1;
	/**
	 * Minimum swipe distance handed to Toolkit.getDirection: a tenth of the display width, e.g.
	 * 108 px on a 1080 px-wide screen. It is recomputed whenever the layout is rebuilt or the
	 * orientation changes.
	 */
	private int PAGE_SENSITIVE;
	/**
	 * Index into app.serverList for the server being shown. For servers of type 5 it also indexes
	 * the recording server list and the name shown in the title.
	 */
	private int serverIndex = 0;
	private int myViewSeverIndex = 0;
	private int manageServerIndex = 0;
	private CameraLayout cameraGrid;
	/**
	 * Touch-down position. While a preview is being dragged it is moved to each new finger
	 * position, so the floating image follows the finger. onDestroy stores it in the intent and
	 * initActivityLayout reads it back.
	 */
	private float touchDownX;
	private float touchDownY;
	
	/* Push notification register */ 
    AsyncTask<Void, Void, Void> mRegisterTask;
    
    /* My View camera position adjustment */
    private ImageView myImageView = null;
    /**
     * Set by mLongPressed once a finger stays down for one second in My View. After that, moves
     * drag a camera preview and the release drops it instead of paging.
     */
    private boolean longPress = false;
    /**
     * Display width in pixels, measured when a drag image is first created. It is used to detect
     * the right-edge paging zone.
     */
    private int screenWidth = 0;
    /**
     * Becomes true after a successful drag swap. Back and Home then show the save/discard prompt
     * in exitMyView instead of logging out at once.
     */
    private boolean cameraPositionChanged = false;
    
    /**
     * Server name from the "UnLoginServer" extra. It is inserted into the My View alert about a
     * server that did not log in.
     */
    private String unLoginServer;
	Context context = null;
	/**
	 * Time at which a dragged preview entered a screen-edge zone. Zero means no dwell timer is
	 * running. It is reset on every finger release.
	 */
	long changePageIntervalTime = 0L;
	/**
	 * When true, onStop stops the grid's camera connection checks. The paths that open a camera
	 * view clear it first, because those paths already call stopCameraConnectionCheck themselves.
	 */
	private boolean stopThisActivityToPush = true;
	/**
	 * Makes sure only the first button press in the exitMyView prompt runs the save and logout
	 * steps.
	 */
	private boolean leaveInProgress = false;
	
	/**
	 * Recording server list fetched in onCreate. The output click handler reads the id at
	 * serverIndex from it before refreshing device information.
	 */
	NpServerList recordServerList = null;
	
	/**
	 * Lets onResume tell the resume that directly follows onCreate apart from a later return from
	 * a child activity.
	 */
	private boolean onCreateCalled = false;
	private String pushRegisterContent = null;
	
	/**
	 * Created on the thread that builds the activity (the main thread), so mLongPressed runs on
	 * the UI thread.
	 */
	final Handler handler = new Handler();
    Runnable mLongPressed = new Runnable() { 
        public void run() { 
            longPress = true;
        }   
    }; 
    
    /**
     * Reads the launch extras and chooses the server before anything touches the layout. It then
     * either opens a camera view directly or leaves the grid for onResume, and starts push
     * registration.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		context = this;
		app = (NuApplication)getApplication();
		// Resets global navigation flags that other screens read.
		Toolkit.loginInProgress = false;
		stopThisActivityToPush = true;
		
		Toolkit.currentActivity = this;
		Toolkit.gotoSingleCameraByLayout = false;
		
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null) {
			serverIndex = bundle.getInt("RecordingServerIndex"); 
			manageServerIndex = bundle.getInt("ManageServerIndex");
			unLoginServer = bundle.getString("UnLoginServer");
			// A recording index of -1 means "use the manage server", e.g. RecordingServerIndex -1
			// with ManageServerIndex 2 gives serverIndex 2.
			if(serverIndex == -1) {
				serverIndex = manageServerIndex;
			}
			myViewSeverIndex = bundle.getInt("MyViewSeverIndex"); 
				
			goLiveCameraIndex = bundle.getInt("GoLiveCamIndex");
			app = (NuApplication) getApplication();
			
			// In a go-live launch the server is taken from the "Index" extra instead of the manage
			// server index.
			if (goLiveCameraIndex > 0) {
				serverIndex = bundle.getInt("Index");
				server = app.serverList.get(bundle.getInt("Index"));
			} else {
				server = app.serverList.get(manageServerIndex);
			}
			// Has to run after server and the indices are set, because it reads the server type
			// and the per-server default layout lists.
			initActivityLayout();
		}
		
		// Default layouts of type-5 servers are stored under the manage server index; all others
		// are stored under the server index. initActivityLayout and the layout buttons use the
		// same rule.
		int layoutServerIndex;
		if(server.getServerType()==5) {
			layoutServerIndex = manageServerIndex;
		} else {
			layoutServerIndex = serverIndex;
		}
		
		recordServerList = new NpServerList();
		
		// Filled once here. The output click handler in AddDoView depends on it.
		app.serverManager.GetRecordingServerList(recordServerList); 
		
		// Go-live launch: opens the requested camera right away. Toolkit.goLiveCamera is cleared
		// so a later creation does not repeat the jump. A stored layout of 1 sets
		// gotoSingleCameraByLayout, so the grid is skipped when the user comes back.
		if (goLiveCameraIndex > 0 && Toolkit.goLiveCamera) {
			serverIndex = bundle.getInt("Index");
			server = app.serverList.get(bundle.getInt("Index"));
			
			if (!Toolkit.loginFromMyView) {
				if (Integer.valueOf(app.serverDefaultLayoutList.get(layoutServerIndex)).intValue() == 1) {
					Toolkit.gotoSingleCameraByLayout = true;
				}
			} else {
				if (Integer.valueOf(app.myViewDefaultLayoutList.get(myViewSeverIndex)).intValue() == 1) {
					Toolkit.gotoSingleCameraByLayout = true;
				}
			}
			
			// The extra is one-based: GoLiveCamIndex 3 opens camera index 2.
			int cameraindex = goLiveCameraIndex - 1;
			Toolkit.goLiveCamera = false;
			stopThisActivityToPush = false;
			gotoCameraViewByEvent(cameraindex);
		} else {
			// A saved default layout of 1 (the 1x1 button) means the grid is not wanted, so camera
			// 0 is opened immediately. My View logins look up the layout by their My View index
			// instead.
			if (!Toolkit.loginFromMyView) {
				if (Integer.valueOf(app.serverDefaultLayoutList.get(layoutServerIndex)).intValue() == 1) {
					Toolkit.gotoSingleCameraByLayout = true;
					stopThisActivityToPush = false;
					gotoCameraViewByEvent(0);
				}
			} else {
				if (Integer.valueOf(app.myViewDefaultLayoutList.get(myViewSeverIndex)).intValue() == 1) {
					Toolkit.gotoSingleCameraByLayout = true;
					stopThisActivityToPush = false;
					gotoCameraViewByEvent(0);
				}
			}
		}
		
		// In My View every logged-in server contributing cameras is registered for push, so events
		// from all of them arrive. A single-server login registers only its own server. Types 5
		// and 2 are skipped in both cases.
		if ( (Toolkit.loginFromMyView==true) && Toolkit.isSupportPushNotification()) {
			for(RemoteServer server: app.serverList) {
				if(server.getServerLoginMyView() && server.getServerType()!=5 && server.getServerType()!=2) {
					startPushNotificationReg(server);
				}
			}
		} else {
			if(server.getServerType()!=5 && server.getServerType()!=2) {
				startPushNotificationReg(server);
			}
		}
		
		// onCreateCalled is set last, so the onResume that follows this creation does not treat
		// the session as a return and back out.
		initAlertDialog();
		Toolkit.isProgramBuilt = false;
		onCreateCalled = true;
    }
	
	/**
	 * Stores the touch point, current layout and page in this activity's intent.
	 * initActivityLayout reads the same extras, so a re-creation with this intent restores the
	 * grid where it was.
	 */
	public void onDestroy() {
		super.onDestroy();
		app.resetCurrentActivity(this);
		getIntent().putExtra("TouchDownX", touchDownX);
		getIntent().putExtra("TouchDownY", touchDownY);
		getIntent().putExtra("CurrentLayout", cameraGrid.getCurrentLayout());
		getIntent().putExtra("CurrentPage", Toolkit.pageIndex);
	}
	
	public void onResume() {
		super.onResume();
		NuApplication.setCurrentActivity(this);
		// With a single-camera default layout, coming back from the camera view leaves the grid
		// and goes back further instead of showing it. The resume that directly follows onCreate
		// is excluded.
		if(Toolkit.gotoSingleCameraByLayout && !onCreateCalled) {
			onBackPressed();
		}
		onCreateCalled = false;
		// The content view is rebuilt on every resume, so cameraGrid points to a new CameraLayout.
		// That is why setCamera and the button wiring must run again afterwards.
		initActivityLayout();
		setCamera();
		initButtonCallbackFunc();
		
		Toolkit.inEventViewMode = false;
		Toolkit.isSingleView = false;
		
		// The first resume after a go-live launch only clears the marker. The page restore and
		// alerts below run on later resumes.
		if (goLiveCameraIndex > 0) {
			goLiveCameraIndex = -1;
		} else {
			// Jumps to the page holding Toolkit.cameraIndex, which selectCamera or a child
			// activity may have changed.
			cameraGrid.gotoCameraPage(Toolkit.cameraIndex);
			cameraGrid.checkPage();
			cameraGrid.resetFocus();
			TextView titleView = (TextView) findViewById(R.id.pagecount_textview);
			// The page label is one-based, e.g. pageIndex 1 of 5 pages shows "2 / 5".
			titleView.setText((Toolkit.pageIndex + 1)+ " / "+ cameraGrid.getTotalPage());
			invalidateOptionsMenu();
			
			Toolkit.showConfirmAlert(this);
			// auto login alert
			if(Toolkit.autoLoginMyView) {
				// Message code 2 asks Toolkit's alert handler to show the auto-login alert.
				Message message = new Message();
				message.what = 2;
				Toolkit.alertDialogHandler.sendMessage(message);
			}
			
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	public void onPause() {
		super.onPause();
		app.resetCurrentActivity(this);
	}
	
	public void onStop() {
		super.onStop();
		// Clearing the flag makes the polling thread leave within one 300 ms sleep step.
		querryIOFlag = false;
		if(stopThisActivityToPush) {
			cameraGrid.stopCameraConnectionCheck(true);
		}
	}

	public void onBackPressed() {
		// back press to confirm MyView Camera position change
		if(Toolkit.loginFromMyView && cameraPositionChanged == true) {
			// A changed My View arrangement goes through the save/discard prompt.
			// super.onBackPressed is not reached on this path, so the activity only closes through
			// that prompt's logout.
			exitMyView();
		} else {
			// Resets the shared position, so the next grid starts at the first page and camera.
			Toolkit.pageIndex = 0;
			Toolkit.cameraIndex = 0;

			// Servers not of type 5 are logged out and the stack is popped to the root activity. A
			// type-5 server only logs out of its recording server, and super.onBackPressed then
			// returns to the previous activity. If logout throws, finish is skipped, but
			// super.onBackPressed still runs.
			if(server.getServerType()!=5) {
				try {
					if (Toolkit.loginFromMyView) {
						Toolkit.logoutMyView();
					} else {
						server.logout(app);
					}
					finish();
					NuApplication.popToRootActivity(-1);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				try {
					server.logoutRecordingServer(app);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			super.onBackPressed();
		}
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Checks the orientation of the screen
		int auto_rotate = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		if (auto_rotate == 1) {
			ImageButton layout01 = (ImageButton) findViewById(R.id.camear_grid_layout01);
			ImageButton layout02 = (ImageButton) findViewById(R.id.camear_grid_layout02);
			ImageButton layout03 = (ImageButton) findViewById(R.id.camear_grid_layout03);
			ImageButton layout04 = (ImageButton) findViewById(R.id.camear_grid_layout04);
			ImageButton layout05 = (ImageButton) findViewById(R.id.camear_grid_layout05);
			ImageButton layout06 = (ImageButton) findViewById(R.id.camear_grid_layout06);
			
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				layout01.setBackgroundResource(R.drawable.layout_1x1_button);
				layout02.setBackgroundResource(R.drawable.layout_1x2_button);
				layout03.setBackgroundResource(R.drawable.layout_1x3_button);
				layout04.setBackgroundResource(R.drawable.layout_2x2_button);
				layout05.setBackgroundResource(R.drawable.layout_2x3_button);
				layout06.setBackgroundResource(R.drawable.layout_3x5_nor);
			} else {
				layout01.setBackgroundResource(R.drawable.layout_1x1_landscape_button);
				layout02.setBackgroundResource(R.drawable.layout_2x1_button);
				layout03.setBackgroundResource(R.drawable.layout_3x1_button);
				layout04.setBackgroundResource(R.drawable.layout_2x2_rotate_button);
				layout05.setBackgroundResource(R.drawable.layout_3x2_button);
				layout06.setBackgroundResource(R.drawable.layout_5x3_nor);
			}
			
			// The sixth layout button is shown only when Toolkit.deviceType is 1.
			if(Toolkit.deviceType!=1) {
				layout06.setVisibility(View.GONE);
			}
			
			int width = getWindowManager().getDefaultDisplay().getWidth();
			int height = getWindowManager().getDefaultDisplay().getHeight();
			// Orientation and swipe threshold are recomputed from the rotated display, e.g.
			// 1920x1080 gives isPortrait false and a threshold of 192.
			Toolkit.isPortrait = (height>width)? true:false;
			PAGE_SENSITIVE = getWindowManager().getDefaultDisplay().getWidth()/10;
		}  else {
			super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			return;
		}
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchDownX = event.getX();
			touchDownY = event.getY();
						
			if (Toolkit.loginFromMyView) {
				// Long-press dragging exists only in My View. The runnable sets longPress unless
				// the finger lifts within 1000 ms, because ACTION_UP removes it.
				handler.postDelayed(mLongPressed, 1000);
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// Any release ends an edge dwell, so the next drag starts its one-second timer again.
			changePageIntervalTime = 0L;
			float deltaX = event.getX() - touchDownX;
			float deltaY = event.getY() - touchDownY;
			int direction;

			// getDirection returns bit flags: bit 1 goes to the previous page, bit 4 goes to the
			// next page, and 0 means the movement stayed under PAGE_SENSITIVE and counts as a tap.
			direction = Toolkit.getDirection(deltaX, deltaY, PAGE_SENSITIVE);
			// Cancels a pending long press, so a release before one second never enters drag mode.
			handler.removeCallbacks(mLongPressed);		
			
			if (longPress == false) {
				if ((direction & 1) != 0) {
					// Paging is ignored once the server has logged out.
					if (!server.isLogout) {
						cameraGrid.resetFocus();
						cameraGrid.perviousPage();
						TextView titleView = (TextView) findViewById(R.id.pagecount_textview);
						titleView.setText((Toolkit.pageIndex + 1)+ " / "+ cameraGrid.getTotalPage());
					}
				} else if ( (direction & 4) != 0) {
					if (!server.isLogout) {
						cameraGrid.resetFocus();
						cameraGrid.nextPage();
						TextView titleView = (TextView) findViewById(R.id.pagecount_textview);
						titleView.setText((Toolkit.pageIndex + 1)+ " / "+ cameraGrid.getTotalPage());
					}
				} else if (direction == 0) {
					// A tap opens the focused camera. The navigation path stops connection checks
					// itself, so onStop must not do it again.
					stopThisActivityToPush = false;
					gotoCameraView();
				}
			}
			if (longPress == true) {
				// Drop handling: finds the slot under the finger and removes the floating preview.
				int index = cameraGrid.getNewLocation(event.getX(), event.getY());
				CameraLayout ll = (CameraLayout) findViewById(R.id.camera_grid_layout);
				ll.removeView(myImageView);
				
				// A swap needs a camera that is being dragged, a real target slot different from
				// the source, and a target inside the My View camera list. Dropping on an empty
				// trailing slot does nothing.
				if (Toolkit.movingCameraIndex != -1 && index != -1 && index != Toolkit.movingCameraIndex && index < app.myViewServerInfoList.get(myViewSeverIndex).getCameraList().size()) {
					// The camera list, camera names and per-camera user names are parallel lists,
					// so each one is swapped at the same two positions. Dragging camera 2 onto
					// slot 5 swaps entries 2 and 5 in all three lists, then the grid views are
					// swapped and the handles rebound.
					Collections.swap(app.myViewServerInfoList.get(myViewSeverIndex).getCameraList(), Toolkit.movingCameraIndex, index);
					Collections.swap(app.myViewCameraNameList.get(myViewSeverIndex), Toolkit.movingCameraIndex, index);
					Collections.swap(app.myViewCameraUserNameOfServer, Toolkit.movingCameraIndex, index);
					cameraGrid.changeCameraPos(Toolkit.movingCameraIndex, index);
					reconnectCamera(Toolkit.movingCameraIndex, index);
					Toolkit.movingCameraIndex = -1;	
					cameraPositionChanged = true;
				}
				
				longPress = false;
				myImageView = null;
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			/* Drag a camera preview while long-pressing in My View */
			if (longPress == true) {
				if (Toolkit.loginFromMyView) {
					float deltaX = event.getX() - touchDownX;
					float deltaY = event.getY() - touchDownY;
					// The camera under focus becomes the one being dragged. A negative index keeps
					// any earlier choice.
					int cameraIndex = cameraGrid.getFocusViewCameraIndex();
					
					if (cameraIndex >= 0) {
						Toolkit.movingCameraIndex = cameraIndex;
					}
					
					// The reference point moves with the finger, so the image is placed relative
					// to the latest position.
					touchDownX = event.getX();
					touchDownY = event.getY();		

					CameraLayout ll = (CameraLayout) findViewById(R.id.camera_grid_layout);
					// Removing and re-adding the image puts it last among the grid's children, so
					// it is drawn above the previews.
					ll.removeView(myImageView);
					
					// The preview bitmap is built only on the first move of a drag, then reused
					// until the finger lifts.
					if (myImageView == null) {
						NpIDExtSerializable serverID = new NpIDExtSerializable();
						NpID cameraID = new NpID();
						NpIDExtSerializable cameraIDExt = new NpIDExtSerializable();
						Boolean noVideo = false;
						int serverLocation;
						
						// Returning false here ends handling without calling super, and nothing is
						// drawn for this move.
						if (cameraIndex < 0) {
							return false;
						}
						
						if (app.myViewServerInfoList.get(myViewSeverIndex).getCameraList().get(cameraIndex) == null) {
							return false;
						}
						
						serverID = app.myViewServerInfoList.get(myViewSeverIndex).getCameraList().get(cameraIndex).getRecordingServerID();
						// An all-zero recording server id means the camera is matched by manage
						// server id plus the user name stored for that camera. The P2P user name
						// is used when the connection type is 1.
						if (serverID.centralID == 0 && serverID.localID == 0) {
							/* Get Server list location by serverID */
							String userName;						
							for (serverLocation=0; serverLocation<app.serverList.size(); serverLocation++) {
								if (app.serverList.get(serverLocation).getConnectionType() == 1) {
									userName = app.serverList.get(serverLocation).getP2pUserName();
								} else {
									userName = app.serverList.get(serverLocation).getUserName();
								}
								if (app.serverList.get(serverLocation).getServerId().compareTo(app.myViewServerInfoList.get(myViewSeverIndex).getCameraList().get(cameraIndex).getManageServerID())==0 && userName.compareTo(app.myViewCameraUserNameOfServer.get(cameraIndex))==0) {
									break;
								}
							}
							// No matching server: the drag shows nothing.
							if (serverLocation == app.serverList.size()) {
								return false;
							}
							cameraID.centralID = (int) app.myViewServerInfoList.get(myViewSeverIndex).getCameraList().get(cameraIndex).getCameraID().centralID;
							cameraID.localID = (int) app.myViewServerInfoList.get(myViewSeverIndex).getCameraList().get(cameraIndex).getCameraID().localID;
						} else {
							// A non-zero recording server id is matched against each server's
							// recording server list. The extended camera id is then used for the
							// lookup.
							for (serverLocation=0; serverLocation<app.serverList.size(); serverLocation++) {
								if (app.serverList.get(serverLocation).isInRecordingServerList(serverID)==true) {
									break;
								}
							}
							if (serverLocation == app.serverList.size()) {
								return false;
							}
							cameraIDExt = app.myViewServerInfoList.get(myViewSeverIndex).getCameraList().get(cameraIndex).getCameraID();
						}
						
						// Type-5 servers look the stream up by extended id, the others by plain
						// id. A stream without a decoded frame gets the placeholder image instead
						// of a snapshot.
						if (app.serverList.get(serverLocation).getServerType() == 5) {
							if (app.serverList.get(serverLocation).getCameraStreamingHandleByExtID(cameraIDExt) == null) {
								return false;
							}
							if (app.serverList.get(serverLocation).getCameraStreamingHandleByExtID(cameraIDExt).getCameraPacketEvent() == null) {
								noVideo = true;
							} else {
								if (app.serverList.get(serverLocation).getCameraStreamingHandleByExtID(cameraIDExt).getCameraPacketEvent().decodeBuf == null) {
									noVideo = true;
								}
							}
						} else {
							if (app.serverList.get(serverLocation).getCameraStreamingHandleByID(cameraID) == null) {
								return false;
							}
							if (app.serverList.get(serverLocation).getCameraStreamingHandleByID(cameraID).getCameraPacketEvent() == null) {
								noVideo = true;
							} else {
								if (app.serverList.get(serverLocation).getCameraStreamingHandleByID(cameraID).getCameraPacketEvent().decodeBuf == null) {
									noVideo = true;
								}
							}
						}
						
						myImageView = new ImageView(this);
						// The snapshot is rebuilt from the last decoded frame's pixel buffer and
						// size. If the buffer is shorter than width times height,
						// Bitmap.createBitmap throws and the placeholder is used.
						Bitmap.Config config = Bitmap.Config.ARGB_4444;
						Bitmap bitmap = null;
						
						if (noVideo == false) {
							if (app.serverList.get(serverLocation).getServerType() == 5) {
								try {
									bitmap = Bitmap.createBitmap(app.serverList.get(serverLocation).getCameraStreamingHandleByExtID(cameraIDExt).getCameraPacketEvent().decodeBuf, app.serverList.get(serverLocation).getCameraStreamingHandleByExtID(cameraIDExt).getCameraPacketEvent().width, app.serverList.get(serverLocation).getCameraStreamingHandleByExtID(cameraIDExt).getCameraPacketEvent().height, config);
								} catch (ArrayIndexOutOfBoundsException e) {
									bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.novideo_move);
								}
							} else {
								try {
									if (app.serverList.get(serverLocation).getCameraStreamingHandleByID(cameraID) != null) {
										bitmap = Bitmap.createBitmap(app.serverList.get(serverLocation).getCameraStreamingHandleByID(cameraID).getCameraPacketEvent().decodeBuf, app.serverList.get(serverLocation).getCameraStreamingHandleByID(cameraID).getCameraPacketEvent().width, app.serverList.get(serverLocation).getCameraStreamingHandleByID(cameraID).getCameraPacketEvent().height, config);
									}
								} catch (Exception e) {
									bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.novideo_move);
								}
							}
						} else {
							bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.novideo_move);
						}
						myImageView.setImageBitmap(bitmap);

						// Get screen width
						DisplayMetrics displayMetrics = new DisplayMetrics();
						((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
						// Stored for the right-edge paging check below.
						screenWidth = displayMetrics.widthPixels;
					}

					ll.addView(myImageView);
					// setX, setY and setAlpha exist only from Honeycomb (API 11) onward. Older
					// systems position the image with margins and a 90 percent size instead.
					if (Integer.valueOf(Build.VERSION.SDK) < android.os.Build.VERSION_CODES.HONEYCOMB) {
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (myImageView.getWidth() * 0.9), (int) (myImageView.getHeight() * 0.9));
						layoutParams.setMargins((int) touchDownX - myImageView.getWidth() / 2, (int) touchDownY - myImageView.getHeight() * 2, 0, 0);
						myImageView.setLayoutParams(layoutParams);
					} else {
						// Keeps the image centred horizontally on the finger and one and a half
						// image heights above it, so the finger does not hide it.
						myImageView.setY(touchDownY - (int)(myImageView.getHeight() * 1.5));
						myImageView.setX(touchDownX - myImageView.getWidth()/2);
						myImageView.setAlpha(150);
					}
					
					// Change page
					if (touchDownX < 50F) {
						// Holding a dragged preview within 50 px of either edge for more than one
						// second flips one page and restarts the timer. For example, holding at x
						// = 30 from time 0 flips on the first move after 1000 ms, and the next
						// move starts a new one-second wait.
						if (changePageIntervalTime == 0L)
							changePageIntervalTime = System.currentTimeMillis();
						
						if (System.currentTimeMillis() - changePageIntervalTime > 1000L) {
							cameraGrid.resetFocus();
							cameraGrid.perviousPage();
							TextView titleView = (TextView) findViewById(R.id.pagecount_textview);
							titleView.setText((Toolkit.pageIndex + 1)+ " / "+ cameraGrid.getTotalPage());
							changePageIntervalTime = 0L;
						}
					} else if ((screenWidth - touchDownX) < 50F) {
						if (changePageIntervalTime == 0L)
							changePageIntervalTime = System.currentTimeMillis();
						
						if (System.currentTimeMillis() - changePageIntervalTime > 1000L) {
							cameraGrid.resetFocus();
							cameraGrid.nextPage();
							TextView titleView = (TextView) findViewById(R.id.pagecount_textview);
							titleView.setText((Toolkit.pageIndex + 1)+ " / "+ cameraGrid.getTotalPage());
							changePageIntervalTime = 0L;
						}
					}
				}
			}
		}
		// After its own handling the event is passed on, and that result is returned.
		return super.onTouchEvent(event);
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt every time invalidateOptionsMenu runs, so it is cleared first to
		// avoid duplicate items.
		menu.clear();
		getSupportMenuInflater().inflate(R.layout.menu_camera_list, menu);
		
		// Package type 9 uses a white action bar with a dark home icon. All other package types
		// use a dark bar.
		if(NuApplication.packageType == 9) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
			menu.findItem(R.id.menu_home_btn).setIcon(R.drawable.home);
		} else {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#333333")));
		}
		
		// Untitled submenu shown as an overflow button. Its icon is set at the end of this method.
		SubMenu subMenu1 = menu.addSubMenu("");
		
		// hide not used options
		if(!Toolkit.loginFromMyView) {
			// Edit applies only to My View, and camera switching only to a single-server login.
			menu.findItem(R.id.menu_edit_btn).setVisible(false);
		} else {
			menu.findItem(R.id.menu_switch_btn).setVisible(false);
		}
		
		if(!Toolkit.loginFromMyView) {
			// DIDO
			Vector ioInput = null;
			Vector ioOutput = null;
			if (server.getServerType() == 5) {
				ioInput = server.getIOInputDeviceListExt();
				ioOutput = server.getIOOutputDeviceListExt();
			} else {
				ioInput = server.getIOInputDeviceList();
				ioOutput = server.getIOOutputDeviceList();
			}
			// The I/O entry is added only when the server reports at least one input or output
			// device.
			if (ioInput.size() != 0 || ioOutput.size() != 0) {
				subMenu1.add(R.string.msg_io_device).setIcon(R.drawable.dido_button).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						showDialog(DIALOG_DI);
						return false;
					}
				});
			}
		}
		
		// Push notification and event list
		if (server.getServerType() != 5 && server.getServerType() != 2 && (!Toolkit.loginFromMyView) && Toolkit.isSupportPushNotification()) {
			// Push toggle and event list appear only for single-server logins to servers other
			// than types 5 and 2, on devices that support push.
			final boolean gcmSupport = Toolkit.isSupportGCM(this);
			int pushResID;
			String pushString;
			if (server.getPushNotificationEnable()) { // push notification is enable
				pushResID = R.drawable.push_enable_button;
				pushString = getResources().getString(R.string.msg_push_notification_on);
			} else { // push notification is disable
				pushResID = R.drawable.push_disable_button;
				pushString = getResources().getString(R.string.msg_push_notification_off);
			}
			
			subMenu1.add(pushString).setIcon(pushResID).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					int ret = -1;
					AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(CameraListActivity.this);
					myAlertDialog.setTitle(R.string.msg_warning);
					myAlertDialog.setIcon(0);
					String devicename = Build.MODEL;
					WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);   
					WifiInfo wifiInf = wifiMan.getConnectionInfo();
					String macAddr = wifiInf.getMacAddress();
					
					// The token comes from GCM when the device supports it, otherwise from the XG
					// push service. The token and its platform tag form the request body, e.g.
					// "platform=Android&token=" followed by the id.
					if (gcmSupport) {
						regId = GCMRegistrar.getRegistrationId(context);
						pushRegisterContent = "platform=Android&token="+regId;
					} else {
						regId = XGPushConfig.getToken(context);
						pushRegisterContent = "platform=Android_Xg&token="+regId;
					}
					
					int serverIndex = app.serverList.indexOf(server);
					boolean pushNotificationEnable = server.getPushNotificationEnable();
					// The stored flag is flipped and the configuration saved only when the server
					// accepts the request, i.e. it returns 0. On failure the setting stays as it
					// was.
					if (pushNotificationEnable==true) {
						ret = app.serverManager.UnRegPushNotification(macAddr, devicename, pushRegisterContent);
						if (ret==0) {
							server.setPushNotificationEnable(false); 
							app.serverList.set(serverIndex, server);
							app.saveConfig();
						}
					} else {
						ret = app.serverManager.RegisterPushNotification(macAddr, devicename, pushRegisterContent);
						if (ret==0) {
							server.setPushNotificationEnable(true); 
							app.serverList.set(serverIndex, server);
							app.saveConfig();
							// remove black list
							Toolkit.removePushBlackList(context, server, regId);
						}
					}
					
					// Rebuilds the menu, so the toggle's text and icon show the new state.
					invalidateOptionsMenu();
					
					// The message reflects the state after the request, so a failed toggle reports
					// the unchanged setting.
					if(server.getPushNotificationEnable()) {
						myAlertDialog.setMessage(R.string.msg_push_notification_to_on);
					} else {
						myAlertDialog.setMessage(R.string.msg_push_notification_to_off);
					}				
					
					myAlertDialog.setNeutralButton(R.string.msg_ok, new DialogInterface.OnClickListener() {					
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {}					
					});
					myAlertDialog.show();
					return false;
				}
			});
			
			subMenu1.add(R.string.msg_event_list).setIcon(R.drawable.event_view_button).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					// Connection checks stop before the event list opens. The serverIndex field,
					// not a local, goes into the bundle.
					cameraGrid.stopCameraConnectionCheck(true);
					Toolkit.pageIndex = 0;
					Bundle bundle = new Bundle();
					Intent intent = new Intent(CameraListActivity.this, PushNotificationEventsActivity.class);
					bundle.putInt("ServerIndex", serverIndex);
					intent.putExtras(bundle);
					startActivityForResult(intent, REQUEST_CAMERA_VIEW);
					return false;
				}
			});
		}
		
		MenuItem subMenu1Item = subMenu1.getItem();
		if(NuApplication.packageType == 9) {
			subMenu1Item.setIcon(R.drawable.abs__ic_menu_moreoverflow_holo_light);
		} else {
			subMenu1Item.setIcon(R.drawable.abs__ic_menu_moreoverflow_holo_dark);
		}
		// Always shown in the action bar, so the overflow menu never hides inside the system menu
		// key.
		subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) { 
		 switch (item.getItemId()) { 
	       case R.id.menu_edit_btn:
	       	   // Edit mode: streaming from every My View server is stopped before the editor
	       	   // opens.
	       	   Toolkit.pageIndex = 0;
	       	   for (RemoteServer server: app.serverList)
	       	   {
	       		   if (server.getServerLoginMyView() == true)
	       			   server.disconnectAllCamera();
	       	   }
	       	   
	       	   Bundle bundle = new Bundle();
	       	   Intent intent = new Intent(context, MyViewEditActivity.class);
	       	   bundle.putString("MyViewName", app.myViewServerInfoList.get(Toolkit.currentMyViewIndex).getName());
	       	   bundle.putBoolean("MyViewEdit", true);
	       	   bundle.putInt("MyViewEditIndex", Toolkit.currentMyViewIndex);
	       	   intent.putExtras(bundle);
	       	   // The My View lists are reloaded from saved configuration, so the editor starts
	       	   // from the stored view. Unsaved drag swaps held in memory are dropped here.
	       	   app.myViewServerInfoList = new ArrayList<>();
			   app.myViewCameraNameList = new ArrayList<>();
			   app.myViewUserNameOfServerList = new ArrayList<>();
			   app.myViewUserNameOfManageServerList = new ArrayList<>();
	       	   app.loadMyViewConfig();
	       	   app.loadMyViewCameraNameConfig();
	       	   app.loadMyViewUserNameOfServerConfig();
	       	   app.loadMyViewUserNameOfManageServerConfig();
	       	   // The editor works on these entries at Toolkit.currentMyViewIndex, taken from the
	       	   // freshly loaded lists.
	       	   app.newMyViewInfo = app.myViewServerInfoList.get(Toolkit.currentMyViewIndex);
	       	   app.newMyViewCameraNameList = app.myViewCameraNameList.get(Toolkit.currentMyViewIndex);
	       	   app.newMyViewUserNameOfServerList = app.myViewUserNameOfServerList.get(Toolkit.currentMyViewIndex);
	       	   app.newMyViewUserNameOfManageServerList = app.myViewUserNameOfManageServerList.get(Toolkit.currentMyViewIndex);
	       	   startActivityForResult(intent, REQUEST_CAMERA_VIEW);
	       	   break;
	       case R.id.menu_home_btn:
	    	   // Home behaves like Back, except that the stack always returns to the root,
	    	   // whatever the server type.
	    	   if(Toolkit.loginFromMyView && cameraPositionChanged) {
	    		   exitMyView();
	    	   } else {
	    		   if(Toolkit.loginFromMyView) {
	    			   Toolkit.logoutMyView();
	    		   } else {
	    			   try {
						server.logout(app);
	    		   		} catch (IOException e) {
	    		   			e.printStackTrace();
	    		   		}
	    		   }
	    		   finish();
	    		   NuApplication.popToRootActivity(-1);
	    	   }
	       	   break;
	       case R.id.menu_switch_btn:
	    	   selectCamera();
	       	   break;
	       default: 
	    	   break;
		}
		return true;
	}
	
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_DI:
			// Runs on every showDialog, so setContentView replaces the previous rows and the list
			// reflects the current devices. The two buttons come before the device rows.
			dialog.setContentView(R.layout.didialog);
			dialog.setTitle(R.string.msg_di_title);
			dialog.setCancelable(false);
			ViewGroup root = (ViewGroup) dialog.findViewById(R.id.diLinearLayout01);
			AddButton(dialog, root, getResources().getString(R.string.msg_to_do), DIALOG_DO);
			AddButton(dialog, root, getResources().getString(R.string.msg_cancel), BUTTON_CANCEL);
			
			if(server.getServerType() == 5)
			{
				Vector<NpSubDeviceExt> ioInput = server.getIOInputDeviceListExt();
				for (int i=0;i<ioInput.size();i++) {
					AddDiView(dialog, null, ioInput.get(i), i);
				}
			}
			else
			{
				Vector<NpSubDevice> ioInput = server.getIOInputDeviceList();
				for (int i=0;i<ioInput.size();i++) {
					AddDiView(dialog, ioInput.get(i), null, i);
				}
			}
			
			// Only one polling thread is started while the flag is true. Switching between the two
			// dialogs reuses the running poll.
			if (!querryIOFlag)
			{
				querryIOFlag = true;
				UpdateIO();
			}
			break;
		case DIALOG_DO:
			dialog.setContentView(R.layout.dodialog);
			dialog.setTitle(R.string.msg_do_title);
			dialog.setCancelable(false);
			ViewGroup root2 = (ViewGroup) dialog.findViewById(R.id.doLinearLayout01);
			AddButton(dialog, root2, getResources().getString(R.string.msg_to_di), DIALOG_DI);
			AddButton(dialog, root2, getResources().getString(R.string.msg_cancel), BUTTON_CANCEL);
			
			if(server.getServerType() == 5)
			{
				Vector<NpSubDeviceExt>ioOutput = server.getIOOutputDeviceListExt();
				for (int i=0;i<ioOutput.size();i++) {
					AddDoView(dialog, null, ioOutput.get(i), i);
				}
			}
			else
			{
				Vector<NpSubDevice> ioOutput = server.getIOOutputDeviceList();
				for (int i=0;i<ioOutput.size();i++) {
					AddDoView(dialog, ioOutput.get(i), null, i);
				}
			}
			
			if (!querryIOFlag)
			{
				querryIOFlag = true;
				UpdateIO();
			}
			break;
		default:
			break;
		}
	}
	
	protected Dialog onCreateDialog(int id) { 
	    // Both dialog ids get an empty Dialog that onPrepareDialog fills in. For BUTTON_CANCEL no
	    // dialog is returned; clearing querryIOFlag is the only effect.
	    Dialog doDialog = null;
		switch (id) {
	    case DIALOG_DI:
	    	doDialog = new Dialog(this);
	        break;
	    case DIALOG_DO:
	    	doDialog = new Dialog(this);
	    	break;
	    case BUTTON_CANCEL:
	    	querryIOFlag = false;
	    	break;
	    default:
	    	break;
		}

	    return doDialog; 
	}

	private final void initActivityLayout() {
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();
		Toolkit.deviceWidthResolution = width;
		// The screen size is read before the content view is set. The portrait flag is true only
		// when height exceeds width.
		Toolkit.isPortrait = (height>width)? true:false;
		int auto_rotate = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		// With system auto-rotate off, the screen is locked to portrait.
		if (auto_rotate == 0) {
			super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		setContentView(R.layout.camera_list);

		// The layout XML holds portrait images, so in landscape the six layout buttons are
		// switched to their landscape images.
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			ImageButton layout01 = (ImageButton) findViewById(R.id.camear_grid_layout01);
			ImageButton layout02 = (ImageButton) findViewById(R.id.camear_grid_layout02);
			ImageButton layout03 = (ImageButton) findViewById(R.id.camear_grid_layout03);
			ImageButton layout04 = (ImageButton) findViewById(R.id.camear_grid_layout04);
			ImageButton layout05 = (ImageButton) findViewById(R.id.camear_grid_layout05);
			ImageButton layout06 = (ImageButton) findViewById(R.id.camear_grid_layout06);

			layout01.setBackgroundResource(R.drawable.layout_1x1_landscape_button);
			layout02.setBackgroundResource(R.drawable.layout_2x1_button);
			layout03.setBackgroundResource(R.drawable.layout_3x1_button);
			layout04.setBackgroundResource(R.drawable.layout_2x2_rotate_button);
			layout05.setBackgroundResource(R.drawable.layout_3x2_button);
			layout06.setBackgroundResource(R.drawable.layout_5x3_nor);
		}

		if (Toolkit.deviceType != 1) {
			ImageButton layout06 = (ImageButton) findViewById(R.id.camear_grid_layout06);
			layout06.setVisibility(View.GONE);
		}

		// Threshold for swipe detection, a tenth of the current display width.
		PAGE_SENSITIVE = getWindowManager().getDefaultDisplay().getWidth() / 10;
		
		touchDownX = getIntent().getFloatExtra("TouchDownX", 0);
		touchDownY = getIntent().getFloatExtra("TouchDownY", 0);
		
		cameraGrid = (CameraLayout) findViewById(R.id.camera_grid_layout);
		cameraGrid.initComponents();
		if(!Toolkit.loginFromMyView) {
			if(server.getServerType() == 5) {
				// A "CurrentLayout" extra saved by onDestroy takes priority over the saved default
				// layout for this server or My View.
				cameraGrid.setDefaultLayout(getIntent().getIntExtra("CurrentLayout", Integer.valueOf(app.serverDefaultLayoutList.get(manageServerIndex)).intValue()));
			} else {
				cameraGrid.setDefaultLayout(getIntent().getIntExtra("CurrentLayout", Integer.valueOf(app.serverDefaultLayoutList.get(serverIndex)).intValue()));
			}
		} else {
			cameraGrid.setDefaultLayout(getIntent().getIntExtra("CurrentLayout", Integer.valueOf(app.myViewDefaultLayoutList.get(myViewSeverIndex)).intValue()));
		}
		cameraGrid.gotoPage(getIntent().getIntExtra("CurrentPage", 0));
		
		TextView titleView = (TextView) findViewById(R.id.camera_text_server_name);
		if(Toolkit.isP2pConnection) {
			String p2pServerName;
			if(Toolkit.loginFromMyView) {
				p2pServerName = app.myViewServerInfoList.get(myViewSeverIndex).getName();
			} else {
			    p2pServerName = server.getP2pServerName();
			}
			// In P2P relay mode, quota control is applied on the P2P control port and "(relay)" is
			// appended to the title. Direct P2P records the login time instead.
			if (Toolkit.nattype.compareTo("relay")==0) {
			    server.quotaControl(Toolkit.p2pControlport);
				p2pServerName+="(relay)";
			} else {
				Toolkit.p2pLoginTime = System.currentTimeMillis();
			}
			titleView.setText(p2pServerName);			
		} else {
			if(Toolkit.loginFromMyView) {
				titleView.setText(app.myViewServerInfoList.get(myViewSeverIndex).getName());
			} else {
				NpServerList recordServerList = new NpServerList();
				app.serverManager.GetRecordingServerList(recordServerList);
				if(server.getServerType()==5) {
					// A type-5 server shows the name of the recording server at serverIndex, from
					// a freshly fetched list.
					titleView.setText(recordServerList.m_list.get(serverIndex).m_name);
				} else {
					titleView.setText(server.getName());
				}
			}
		}
		titleView.setTextSize(20.0F);
		
		// Package type 9 uses a light grey background for the whole screen, the grid, the toolbar
		// and the page bar.
		if(NuApplication.packageType == 9) {
			// set background
			RelativeLayout rl = (RelativeLayout)findViewById(R.id.camear_list_layout);
			rl.setBackgroundColor(Color.parseColor("#EEEEEE"));
			
			CameraLayout cl = (CameraLayout)findViewById(R.id.camera_grid_layout);
			cl.setBackgroundColor(Color.parseColor("#EEEEEE"));
			
			LinearLayout li = (LinearLayout)findViewById(R.id.camera_list_toolbar_layout);
			li.setBackgroundColor(Color.parseColor("#EEEEEE"));
			
			LinearLayout li1 = (LinearLayout)findViewById(R.id.page_layout);
			li1.setBackgroundColor(Color.parseColor("#EEEEEE"));
		}
	}
	
	public void initAlertDialog() {
		// p2p alert
		if(Toolkit.isP2pConnection && !Toolkit.p2pRelayAlertShowed && Toolkit.nattype.compareTo("relay")==0) {
			// The relay notice is shown once per process: the Toolkit flag is set before the
			// message is sent with code 3. Code 3 is also added to the retry list.
			Toolkit.p2pRelayAlertShowed = true;
			Toolkit.showConfirmAlert(this);
			Toolkit.alertDialogMsg = "Due to firewall security or unstable network status, you are using ezNUUO service via relay currently. In this relay mode, the bit rate will be automatically modified for the optimal video quality.";
			Message message = new Message();
			message.what = 3;
			Toolkit.alertDialogHandler.sendMessage(message);
			Toolkit.retryLoginMsgTypeList.add(Integer.valueOf(3));
		}		
		
		// my view login alert
		if(Toolkit.loginFromMyView && !Toolkit.myViewLoginWithAllCamera && !Toolkit.myViewLoginAlertShowed) {
			// Shown when a My View login did not include every camera. The current user names and
			// camera names are written into the lists at this view's index and saved.
			// myViewLoginWithAllCamera is then set, so the prompt appears once.
			app.saveMyViewConfig();
			app.myViewUserNameOfServerList.set(myViewSeverIndex, app.myViewCameraUserNameOfServer);
			app.myViewCameraNameList.set(myViewSeverIndex, app.newMyViewCameraNameList);

			app.saveMyViewUserNameOfServerConfig();
			app.saveMyViewCameraNameConfig();

			app.saveMyViewConfig();
			Toolkit.myViewLoginWithAllCamera = true;
			myViewLoginAlert();
		}	
		
		// my view unlogin alert
		if(Toolkit.loginFromMyView && unLoginServer.length()!=0 && !Toolkit.myViewUnLoginServerAlertShowed) {
			// The flag is set before the alert so it is shown once per process.
			Toolkit.myViewUnLoginServerAlertShowed = true;
			myViewUnLoginServerAlert();
		}
	}
	
	public void UpdateIO()
	{
		// Polls the device states about every three seconds: ten 300 ms sleeps with a flag check
		// after each one, so clearing querryIOFlag ends the thread within about 300 ms.
		querryIOthread = new Thread(new Runnable() {
			public void run() {
				
				NpSubDevice tempDev = null;
				NpSubDeviceExt tempDevExt = null;
				Vector ioInput = null;
				Vector ioOutput = null;
				// the poll's own status, apart from the one the dialog rows and clicks use
				NpDIOStatus ioStatus = new NpDIOStatus();
				
				if(server.getServerType() == 5)
				{
					ioInput = server.getIOInputDeviceListExt();
					ioOutput = server.getIOOutputDeviceListExt();
				}
				else
				{
					ioInput = server.getIOInputDeviceList();
					ioOutput = server.getIOOutputDeviceList();
				}
				
				// Every pass re-reads every input and then every output row. The flag is checked
				// between rows so a cancel stops the pass early.
				while (querryIOFlag) {
					for (int i = 0; i < 10; i++) {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						if (!querryIOFlag)
							break;
					}
					
					int getStatusResult;
					for (int i = 0; (i < ioInput.size()) && (querryIOFlag == true); i++) { // Input
						if(server.getServerType() == 5)
						{
							tempDevExt= (NpSubDeviceExt) ioInput.get(i);
						}
						else
						{
							tempDev= (NpSubDevice) ioInput.get(i);
						}
						
						ImageButton DiButton = InputMapPinidBtn.get(Integer.valueOf(i));
						// Only rows that have a button in the map are polled. When the device
						// state differs from the last one shown, the map is updated and the image
						// repaint is posted to the UI thread.
						if (DiButton != null) {
							if(server.getServerType() == 5)
							{
								getStatusResult = app.serverManager.GetDIOStatus(tempDevExt.id, ioStatus);
							}
							else
							{
								getStatusResult = app.serverManager.GetDIOStatus(tempDev.id, ioStatus);
							}
							
							
							boolean DiStatus = InputMapPinidStatus.get(i);
							if (DiStatus != ioStatus.m_is_on) {
								UpdateInputInfoToMap(i,ioStatus.m_is_on);
								setIoButtonResource(ioStatus.m_is_on, DiButton);
							}
						}
					}
					if (!querryIOFlag)
						return;
					
					for (int i = 0; (i < ioOutput.size()) && (querryIOFlag == true); i++) { // Output
						
						if(server.getServerType() == 5)
						{
							tempDevExt= (NpSubDeviceExt) ioOutput.get(i);
						}
						else
						{
							tempDev= (NpSubDevice) ioOutput.get(i);
						}
						
						ImageButton DoButton = OutputMapPinidBtn.get(Integer.valueOf(i));
						if (DoButton != null) {
							// Outputs are repainted only when GetDIOStatus returns 0, so a failed
							// query keeps the last state shown.
							boolean DoStatus = OutputMapPinidStatus.get(i).booleanValue();
							if(server.getServerType() == 5)
							{
								getStatusResult = app.serverManager.GetDIOStatus(tempDevExt.id, ioStatus);
							}
							else
							{
								getStatusResult = app.serverManager.GetDIOStatus(tempDev.id, ioStatus);
							}
							
							if (getStatusResult==0) {
								if (DoStatus != ioStatus.m_is_on) {
									UpdateOutputInfoToMap(i, ioStatus.m_is_on);
									setIoButtonResource(ioStatus.m_is_on, DoButton);
								}
							}
						}
					}
					if (!querryIOFlag)
						return;
				}
			}
		});
		querryIOthread.start();
	}
	
	public void selectCamera() {
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
		builderSingle.setTitle("Change camera to");

		// Name Adapter to display the changes
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
		// One entry per streaming handle of the current server, in handle order, so the chosen
		// position equals the camera index.
		for (int i = 0; i < server.getCameraStreamingHandleVector().size(); i++) {
			arrayAdapter.add(server.getCameraStreamingHandleVector().get(i).getName());
		}

		builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Selecting a camera stops the current connection checks and sets the shared
				// camera index. Calling onResume then rebuilds the grid and jumps to that camera's
				// page.
				cameraGrid.stopCameraConnectionCheck(true);
				Toolkit.cameraIndex = which;
				onResume();
			}
		});
		builderSingle.show();
	}

	private void setCamera() {
		if (Toolkit.loginFromMyView) {
			NpIDExtSerializable recordingServerID;
			NpIDExtSerializable cameraIDExt;
			int getServerIndex = 0;
			// Counts only cameras that were placed, so grid slots stay contiguous. With four My
			// View cameras where the second has no server, the others fill slots 0, 1 and 2.
			int totalCameraNum = 0;
			boolean isExist;
			for (int index = 0; index < app.myViewServerInfoList.get(myViewSeverIndex).getCameraList().size(); index++) {
				recordingServerID = new NpIDExtSerializable();
				recordingServerID = app.myViewServerInfoList.get(myViewSeverIndex).getCameraList().get(index).getRecordingServerID();
				// All-zero recording server id: the camera is matched to a server by manage server
				// id and the camera's stored user name.
				if (recordingServerID.centralID == 0 && recordingServerID.localID == 0) {
					NpID cameraID = new NpID();
					String userName;
					boolean soloNotLogin;
					int j;
					for (j = 0; j < app.serverList.size(); j++) {
						soloNotLogin = false;
						if (app.serverList.get(j).getConnectionType() == 1) {
							userName = app.serverList.get(j).getP2pUserName();
						} else {
							userName = app.serverList.get(j).getUserName();
						}
						if (app.serverList.get(j).getServerId().compareTo(app.myViewServerInfoList.get(myViewSeverIndex).getCameraList().get(index).getManageServerID()) == 0) {
							// A type-4 entry with manager index -1 starts a search for a later
							// entry with the same id. If none exists, or that one also has manager
							// index -1, the camera counts as belonging to a solo server that is
							// not logged in, and the first entry is used without checking the user
							// name.
							if (app.serverList.get(j).getServerType() == 4) {	// solo not login, camera will be in same serverID with serverlist
								getServerIndex = j;
								if (app.serverList.get(j).getServerManagerIndex() == -1) {
									for (j = j + 1; j < app.serverList.size(); j++) {
										if (app.serverList.get(j).getServerId().compareTo(app.myViewServerInfoList.get(myViewSeverIndex).getCameraList().get(index).getManageServerID()) == 0) {
											if (app.serverList.get(j).getServerManagerIndex() == -1) {
												soloNotLogin = true;
											}
											break;
										}
									}
									if (j == app.serverList.size()) {
										soloNotLogin = true;
										j = getServerIndex;
									}
								}
							}
							if (soloNotLogin || userName.compareTo(app.myViewCameraUserNameOfServer.get(index))==0) {
								break;
							}
						}
					}

					// No server matched: this camera gets no slot and the counter is not advanced.
					if (j == app.serverList.size()) {
						continue;
					}
					cameraID.centralID = (int) app.myViewServerInfoList.get(myViewSeverIndex).m_cameraList.get(index).getCameraID().centralID;
					cameraID.localID = (int) app.myViewServerInfoList.get(myViewSeverIndex).m_cameraList.get(index).getCameraID().localID;
					cameraGrid.setCamera(totalCameraNum, app.serverList.get(j), app.serverList.get(j).getCameraStreamingHandleByID(cameraID));
				} else {
					isExist = false;
					for (int i = 0; i < app.serverList.size(); i++) {
						// For a non-zero recording id, a server with manager index -1 is taken on
						// its id alone. A managed server is taken only if it lists the recording
						// server and its user name appears among this view's manage-server user
						// names.
						if (app.serverList.get(i).getServerManagerIndex() == -1) {
							if (app.serverList.get(i).getServerId().compareTo(app.myViewServerInfoList.get(myViewSeverIndex).getCameraList().get(index).getManageServerID()) == 0) {
								isExist = true;
								getServerIndex = i;
								break;
							}
						} else {
							if (app.serverList.get(i).isInRecordingServerList(recordingServerID) == true) {
								String userName;
								if (app.serverList.get(i).getConnectionType() == 1) {
									userName = app.serverList.get(i).getP2pUserName();
								} else {
									userName = app.serverList.get(i).getUserName();
								}
								boolean serverFind = false;
								for (int j = 0; j < app.myViewServerInfoList.get(myViewSeverIndex).m_manageServerIdList.size(); j++) {
									if (userName.compareTo(app.myViewUserNameOfManageServerList.get(myViewSeverIndex).get(j)) == 0) {
										serverFind = true;
										break;
									}
								}
								
								if (serverFind) {
									isExist = true;
									getServerIndex = i;
									break;
								}
							} 
						}
					}

					if (isExist == true) {
						cameraIDExt = app.myViewServerInfoList.get(myViewSeverIndex).m_cameraList.get(index).getCameraID();
						// Old listeners on the handle are cleared before it is bound to the new
						// grid slot, so no earlier view keeps receiving frames.
						if (app.serverList.get(getServerIndex).getCameraStreamingHandleByExtID(cameraIDExt) != null) {
							app.serverList.get(getServerIndex).getCameraStreamingHandleByExtID(cameraIDExt).cameraListener.clear();
							app.serverList.get(getServerIndex).getCameraStreamingHandleByExtID(cameraIDExt).packetListener.clear();
						}
						cameraGrid.setCamera(totalCameraNum, app.serverList.get(getServerIndex), app.serverList.get(getServerIndex).getCameraStreamingHandleByExtID(cameraIDExt));
					} else {
						// cameras without a logged-in server take no grid slot
						continue;
					}
				}
				totalCameraNum++;
			}
			// Stores how many cameras were actually placed.
			Toolkit.myViewLoginCameraCount = totalCameraNum;
		} else {
			// Single-server login: handle i goes to slot i after its listeners are cleared. A null
			// handle is still passed to the grid for its slot.
			if (server.getServerType() == 5) {
				int size = server.getCameraStreamingHandleVector().size();
				for (int i = 0; i < size; i++) {
					if (server.getCameraStreamingHandle(i)!=null) {
						server.getCameraStreamingHandle(i).cameraListener.clear();
						server.getCameraStreamingHandle(i).packetListener.clear();
					}
					cameraGrid.setCamera(i, server, server.getCameraStreamingHandle(i));
				}
			} else {
				int size = server.getCameraStreamingHandleVector().size();
				for (int i = 0; i < size; i++) {
					if (server.getCameraStreamingHandle(i)!=null) {
						server.getCameraStreamingHandle(i).cameraListener.clear();
						server.getCameraStreamingHandle(i).packetListener.clear();						
					}
					cameraGrid.setCamera(i, server, server.getCameraStreamingHandle(i));
				}
			}
		}
	}

	private void initButtonCallbackFunc() {
		// The first row holds the six layout button ids and the second row the layout value each
		// one selects, in the same order.
		final int layoutValue[][] = {{R.id.camear_grid_layout01, R.id.camear_grid_layout02, R.id.camear_grid_layout03, 
											R.id.camear_grid_layout04, R.id.camear_grid_layout05, R.id.camear_grid_layout06}, 
											{1, 2, 3, 4, 5, 6}};
		
		for (int i = 0; i < layoutValue[0].length; i++) {
			ImageButton layout = (ImageButton) findViewById(layoutValue[0][i]);
			final int type = layoutValue[1][i];

			layout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					cameraGrid.resetFocus();
					
					// Tapping the layout already shown does nothing. Otherwise the choice is saved
					// as the default, under the manage index for type-5 servers, the server index
					// for others, or the My View index.
					if (type != cameraGrid.getCurrentLayout()) {
						if (!Toolkit.loginFromMyView) {
							if (server.getServerType() == 5) {
								app.serverDefaultLayoutList.set(manageServerIndex, String.valueOf(type));
							} else {
								app.serverDefaultLayoutList.set(serverIndex, String.valueOf(type));
							}
							app.saveServerDefaultLayoutCfg();
						} else {
							app.myViewDefaultLayoutList.set(myViewSeverIndex, String.valueOf(type));
							app.saveMyViewDefaultLayoutCfg();
						}

						// Layout 1 leaves the grid for the single-camera view of camera 0. Other
						// layouts go back to page 0 before the grid is re-laid out, so the page
						// count is recomputed.
						if (type == 1) {
							stopThisActivityToPush = false;
							Toolkit.gotoSingleCameraByLayout = true;
							gotoCameraViewByEvent(0);
						} else {
							cameraGrid.gotoPage(0);
							cameraGrid.setCameraLayout(type);
							TextView titleView = (TextView) findViewById(R.id.pagecount_textview);
							titleView.setText((Toolkit.pageIndex + 1) + " / "+ cameraGrid.getTotalPage());
						}
					}
				}
			});
		}
	}
	
	private void startPushNotificationReg(final RemoteServer server) {
		boolean pushNotificationEnable = server.getPushNotificationEnable();
		boolean pushNotificationSupport = Toolkit.isSupportGCM(this);
		
		// Nothing happens when push is disabled for the server. With GCM, an empty id triggers a
		// registration, and the id read right after may still be empty. An id that is not yet
		// registered on the server is sent from a background task.
		if (pushNotificationSupport && pushNotificationEnable) {	
			regId = GCMRegistrar.getRegistrationId(context);
			if (regId.equals("")) {
				GCMRegistrar.register(context, PushNotificationCommonUtilities.SENDER_ID);
				regId = GCMRegistrar.getRegistrationId(this);
			} else if (!GCMRegistrar.isRegisteredOnServer(context)) {
				mRegisterTask = new AsyncTask<Void, Void, Void>() {
		            @Override
		            protected Void doInBackground(Void... params) {
		            	registerPushNotificationToNVR(server, regId, true);
		                return null;
		            }
		 
		            @Override
		            protected void onPostExecute(Void result) {
		                mRegisterTask = null;
		            }
		        };
		        mRegisterTask.execute(null, null, null);
			}
		} else if(!pushNotificationSupport && pushNotificationEnable) {
			// Without GCM the XG push service is used, on its own thread because it waits for a
			// token.
			xgRegistrationThread(server);
		}
	}
	
	protected void xgRegistrationThread(final RemoteServer server) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The token is re-read once a second while it is null or one character long.
				int getTokenTimes = 0;
				XGPushConfig.enableDebug(getApplicationContext(), false);
				XGPushManager.registerPush(getApplicationContext());
				regId = XGPushConfig.getToken(getApplicationContext());
				while(regId == null || regId.length() == 1) { // get token again				
					regId = XGPushConfig.getToken(getApplicationContext());
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					getTokenTimes++;
					if(getTokenTimes > 8) { // give up after nine retries
						break;
					}
				}			
				// Registration is attempted with whatever token was obtained, even when the wait
				// gave up.
				registerPushNotificationToNVR(server, regId, false);
			}
		});
		
		thread.start();		
	}

	private void p2pRelayAlert() {
		// Non-cancelable warning about relay mode. Its OK button only closes it.
		AlertDialog.Builder p2pRelayAlertDialog = new AlertDialog.Builder(this);
		p2pRelayAlertDialog.setTitle(R.string.msg_warning);
		p2pRelayAlertDialog.setIcon(0);
		p2pRelayAlertDialog.setCancelable(false);
		p2pRelayAlertDialog.setMessage(R.string.msg_p2p_relay_mode_alert);	
		p2pRelayAlertDialog.setNeutralButton(R.string.msg_ok, new DialogInterface.OnClickListener() {					
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {}					
		});
		p2pRelayAlertDialog.show();
	}
	
	@SuppressWarnings("deprecation")
	private void myViewLoginAlert() {
		// Cannot be dismissed by Back. Tapping OK is the only way to close it.
		AlertDialog.Builder myViewLogin = new AlertDialog.Builder(this);
		myViewLogin.setTitle(R.string.msg_warning);
		myViewLogin.setIcon(0);
		myViewLogin.setCancelable(false);
		myViewLogin.setMessage(R.string.my_view_camera_num_change_prompt);	
		myViewLogin.setNeutralButton(R.string.msg_ok, new DialogInterface.OnClickListener() {					
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {}					
		});
		myViewLogin.show();
	}
	
	@SuppressWarnings("deprecation")
	private void myViewUnLoginServerAlert() {
		AlertDialog.Builder unLoginServerAlert = new AlertDialog.Builder(this);
		unLoginServerAlert.setTitle(R.string.msg_warning);
		unLoginServerAlert.setIcon(0);
		unLoginServerAlert.setCancelable(false);
		// The resource string is formatted with the name of the server that failed to log in.
		unLoginServerAlert.setMessage(app.getString(R.string.my_view_server_disconnect, unLoginServer));	
		unLoginServerAlert.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {					
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				app.myViewServerInfoList.set(myViewSeverIndex, app.myViewServerInfoList.get(myViewSeverIndex));
			}					
		});
		unLoginServerAlert.show();		
	}
	
	/**
	 * Adds one input row to the dialog. The row just inflated is the last child of the container.
	 * Its name is truncated to one line, and its first status comes from a direct query, which
	 * also seeds the maps used by the poll thread.
	 */
	private void AddDiView(Dialog didialog, NpSubDevice tempDev, NpSubDeviceExt tempDevExt, int index)
	{
		ViewGroup root = (ViewGroup) didialog.findViewById(R.id.diLinearLayout01);
		root.setMinimumHeight(25);
		LayoutInflater.from(this).inflate(R.layout.dilayout, root);
		View view1 = root.getChildAt(root.getChildCount() - 1);
		TextView diname = (TextView) view1.findViewById(R.id.diontextView1);
		ImageButton ImgBtnDiStatus = (ImageButton) view1.findViewById(R.id.dionimageView1);
		ImgBtnDiStatus.setBackgroundDrawable(null);
		int width = didialog.getWindow().getWindowManager().getDefaultDisplay().getWidth();
		diname.setWidth(width - ioWidth);
		diname.setEllipsize(TextUtils.TruncateAt.END);
		diname.setSingleLine();
		
		if(server.getServerType() == 5)
		{
			diname.setText(tempDevExt.name);
			app.serverManager.GetDIOStatus(tempDevExt.id, ioStatus);
		}
		else
		{
			diname.setText(tempDev.name);
			app.serverManager.GetDIOStatus(tempDev.id, ioStatus);
		}
		setImgBtnResources(ioStatus.m_is_on, ImgBtnDiStatus);
		addLine(root);
		addInputInfoToMap(index, ImgBtnDiStatus, ioStatus.m_is_on);
	}
	
	/**
	 * Adds one output row the same way as an input row, but its button also switches the output.
	 * Type-5 servers refresh their I/O device information before the first status query.
	 */
	private void AddDoView(final Dialog dodialog, final NpSubDevice dgOutput, final NpSubDeviceExt dgOutputExt, final int index)
	{
		ViewGroup root = (ViewGroup) dodialog.findViewById(R.id.doLinearLayout01);
	    LayoutInflater.from(this).inflate(R.layout.dolayout, root);
	    View view1 = root.getChildAt(root.getChildCount() - 1);
	    TextView doname = (TextView) view1.findViewById(R.id.dotextView);
	    final ImageButton ImgBtnDoStatus = (ImageButton) view1.findViewById(R.id.doImageButton);
	    ImgBtnDoStatus.setBackgroundDrawable(null);
	    
	    int width = dodialog.getWindow().getWindowManager().getDefaultDisplay().getWidth();
	    doname.setWidth(width - ioWidth); 
	    doname.setEllipsize(TextUtils.TruncateAt.END);
	    doname.setSingleLine();
	    
	    if(server.getServerType() == 5)
		{
	    	doname.setText(dgOutputExt.name);
	    	app.serverManager.UpdateIODeviceInfo();
	    	
	    	app.serverManager.GetDIOStatus(dgOutputExt.id, ioStatus);
		}
		else
		{
			doname.setText(dgOutput.name);
			app.serverManager.GetDIOStatus(dgOutput.id, ioStatus);
		}
	    
	    addLine(root);
	    setImgBtnResources(ioStatus.m_is_on, ImgBtnDoStatus);
	    addOutputInfoToMap(index, ImgBtnDoStatus, ioStatus.m_is_on);
	    
	    ImgBtnDoStatus.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            	
            	// The click does nothing without I/O privilege for this device.
            	boolean isHavePrivilege;
            	if(server.getServerType() == 5)
        		{
            		isHavePrivilege = server.getIOPrivilege(dgOutputExt.id);
        		}
        		else
        		{
        			isHavePrivilege = server.getIOPrivilege(dgOutput.id);
        		}
            	
            	if(isHavePrivilege)
            	{
                	int getStatusResult;
                	server.isDoClicked = true;
                	if(server.getServerType() == 5)
            		{
                		// Type-5 servers first refresh device information for the recording server
                		// at serverIndex, passing an empty id array.
                		NpIDExt[] updateDeviceInfo = new NpIDExt[0];
                		app.serverManager.UpdateDeviceInfo(recordServerList.m_list.get(serverIndex).m_id, updateDeviceInfo);
                		getStatusResult = app.serverManager.GetDIOStatus(dgOutputExt.id, ioStatus);
            		}
            		else
            		{
            			getStatusResult = app.serverManager.GetDIOStatus(dgOutput.id, ioStatus);
            		}
                    // Shows the opposite of the current state at once, then sends 0 to turn an
                    // output off or 1 to turn it on. For example, an output that reads on shows
                    // the off image, gets 0, and is stored as false. Storing the new state stops
                    // the poll from repainting the old image once the device reports the change.
                    setImgBtnResources(!ioStatus.m_is_on, ImgBtnDoStatus);
                    if(server.getServerType() == 5)
            		{
                    	if (ioStatus.m_is_on){
                            app.serverManager.ControlDigitalOutput(dgOutputExt.id,0);
                            UpdateOutputInfoToMap(index,false);
                    	} else {
                            app.serverManager.ControlDigitalOutput(dgOutputExt.id,1);
                            UpdateOutputInfoToMap(index,true);
                    	}
            		}
            		else
            		{
            			if (ioStatus.m_is_on){
                            app.serverManager.ControlDigitalOutput(dgOutput.id,0);
                            UpdateOutputInfoToMap(index,false);
                    	} else {
                            app.serverManager.ControlDigitalOutput(dgOutput.id,1);
                            UpdateOutputInfoToMap(index,true);
                    	} 
            		}
            	}
            }
        });
	}
	
	private void UpdateInputInfoToMap(int index, boolean Status)
	{
		// Overwrites the stored state for this row.
		InputMapPinidStatus.remove(Integer.valueOf(index));
		InputMapPinidStatus.put(Integer.valueOf(index), Status);
	}
	
	private void UpdateOutputInfoToMap(int index, boolean Status)
	{
		OutputMapPinidStatus.remove(Integer.valueOf(index));
		OutputMapPinidStatus.put(Integer.valueOf(index), Status);
	}
	
	private void addInputInfoToMap(int index, ImageButton ImgBtn, boolean Status) {
		// Registers the row's button and first state under its position, replacing entries left
		// from an earlier build of the dialog.
		InputMapPinidBtn.put(index, ImgBtn);
		InputMapPinidStatus.put(index, Status);
	}
	
	private void addOutputInfoToMap(int index, ImageButton ImgBtn, boolean Status) {
		OutputMapPinidBtn.put(index, ImgBtn);
		OutputMapPinidStatus.put(index, Status);
	}
	
	/**
	 * Shows the target dialog (or the cancel id) and dismisses the current one.
	 */
	private void AddButton(final Dialog dialog, ViewGroup root, String SetButtonText, final int Destination) {
		Button goDoButton = new Button(this);
		goDoButton.setText(SetButtonText);
		goDoButton.setOnClickListener(new Button.OnClickListener() {
	           @SuppressWarnings("deprecation")
			public void onClick(View view) {
	        	   showDialog(Destination);
	               dialog.dismiss();
	           }
	    });
		root.addView(goDoButton);
	}
	
	private void addLine(ViewGroup root) {
		View line = new View(this);			    
		line.setBackgroundColor(Color.BLACK);
		// A one-pixel black separator after each row.
		line.setMinimumHeight(1);
		root.addView(line);
	}

	/**
	 * Touches the view directly, so it must be called on the UI thread, which is where the dialog
	 * builders and click handlers run.
	 */
	private void setImgBtnResources(boolean IoStatus, ImageButton IoButton) {
		if (IoStatus == true) {
			IoButton.setImageResource(R.drawable.deviceon);
		} else {
			IoButton.setImageResource(R.drawable.deviceoff);
		}
	}
	
	/**
	 * Used by the polling thread: the image change is posted to the UI thread, because views may
	 * only be changed there.
	 */
	private void setIoButtonResource(final boolean status, final ImageButton ioButton) {
		if (status == true) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ioButton.setImageResource(R.drawable.deviceon);
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ioButton.setImageResource(R.drawable.deviceoff);
				}
			});
		}
	}
	
	private void createDioCommander(Dialog dialog)
	{
		// Sends I/O command 301. If that fails, a commander is created first. The last IOCommand
		// call runs whether or not the first one succeeded.
		Command io = new Command(301);
		if (!server.IOCommand(io)) {
			server.createCommander();
		}
		server.IOCommand(io);
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface)
            {
            }
        });
	}
	
	private final void gotoCameraView() {
		Toolkit.isHDView = false;
		int serverIndex;
		// Opens the focused camera. Both indices must be valid, otherwise nothing happens.
		int cameraIndex = cameraGrid.getFocusViewCameraIndex();
		Toolkit.cameraIndex = cameraIndex;
		if (Toolkit.loginFromMyView) {
			int cameraIndexTemp = cameraIndex;
			serverIndex = 0;
			// In My View the server index is found by subtracting each server's handle count while
			// the camera index exceeds it. For example, counts 4 and 4 with camera 6 give 6 > 4,
			// so 2 remains with server index 1.
			for (int index = 0; index < app.serverList.size(); index++) {
				if (cameraIndexTemp > app.serverList.get(index).getCameraStreamingHandleVector().size()) {
					cameraIndexTemp -= app.serverList.get(index).getCameraStreamingHandleVector().size();
					serverIndex++;
				}
			}
		} else {
			serverIndex = app.serverList.indexOf(server);
		}
		if (serverIndex != -1 && cameraIndex != -1) {
			cameraGrid.stopCameraConnectionCheck(true);
			Toolkit.pageIndex = 0;
			Bundle bundle = new Bundle();
			Intent intent = new Intent(this, CameraDPTZActivity.class);
			bundle.putInt("ServerIndex", serverIndex);
			bundle.putInt("CameraIndex", cameraIndex);
			// Passes the grid's size so the camera view can size its canvas.
			bundle.putInt("CanvasWidth", cameraGrid.getWidth());
			bundle.putInt("CanvasHeight", cameraGrid.getHeight());
			if (Toolkit.loginFromMyView) {
				bundle.putInt("MyViewSeverIndex", myViewSeverIndex);
			} else {
				bundle.putInt("MyViewSeverIndex", -1);
			}
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CAMERA_VIEW);
		}
	}
	
	private final void gotoCameraViewByEvent(int cameraIndex) {
		Toolkit.isHDView = false;
		Toolkit.cameraIndex = cameraIndex;
		// The camera index is used as given, and the server is always the one shown here, even in
		// My View.
		int serverIndex = app.serverList.indexOf(server);
		if (serverIndex != -1 && cameraIndex != -1) {
			cameraGrid.stopCameraConnectionCheck(true);
			Toolkit.pageIndex = 0;
			Bundle bundle = new Bundle();
			Intent intent = new Intent(this, CameraDPTZActivity.class);
			bundle.putInt("ServerIndex", serverIndex);
			bundle.putInt("CameraIndex", cameraIndex);
			bundle.putInt("CanvasWidth", cameraGrid.getWidth());
			bundle.putInt("CanvasHeight", cameraGrid.getHeight());
			if (Toolkit.loginFromMyView) {
				bundle.putInt("MyViewSeverIndex", myViewSeverIndex);
			} else {
				bundle.putInt("MyViewSeverIndex", -1);
			}
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CAMERA_VIEW);
		}
	}
	
	public static String getMACAddress(String interfaceName) {
		String macaddress = "";
	    try {
	        // With a null name every interface is checked and the last one visited decides the
	        // result. Any interface without a hardware address returns an empty string at once.
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : interfaces) {
	            if (interfaceName != null) {
	                if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
	            }
	            byte[] mac = intf.getHardwareAddress();
	            if (mac==null) return "";
	            StringBuilder buf = new StringBuilder();
	            // Each byte becomes two upper-case hex digits followed by a colon, and the final
	            // colon is removed, e.g. bytes 0x0A and 0x1B give "0A:1B".
	            for (int idx=0; idx<mac.length; idx++)
	                buf.append(String.format("%02X:", mac[idx]));       
	            if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
	            macaddress = buf.toString();
	        }
	        return macaddress;
	    } catch (Exception ex) { } // ignore exceptions
	    return macaddress;
	}
	
	/**
	 * Rebinds every My View camera to contiguous grid slots after a swap, using the same server
	 * lookup as the drag preview. It then lets the grid reconnect the two swapped positions and
	 * refreshes the page label.
	 */
	@SuppressWarnings("deprecation")
	public void reconnectCamera(int pos1, int pos2) {
		NpIDExtSerializable recordingServerID;
		NpIDExtSerializable cameraIDExt;
		int serverLocation;
		int totalCameraNum = 0;

		for (int index = 0; index < app.myViewServerInfoList.get(myViewSeverIndex).getCameraList().size(); index++) {
			recordingServerID = new NpIDExtSerializable();
			cameraIDExt = new NpIDExtSerializable();
			
			NpID cameraID = new NpID();
			recordingServerID = app.myViewServerInfoList.get(myViewSeverIndex).getCameraList().get(index).getRecordingServerID();
			if (recordingServerID.centralID == 0 && recordingServerID.localID == 0) {
				String userName;
				for (serverLocation = 0; serverLocation < app.serverList.size(); serverLocation++) {
					if (app.serverList.get(serverLocation).getConnectionType() == 1) {
						userName = app.serverList.get(serverLocation).getP2pUserName();
					} else {
						userName = app.serverList.get(serverLocation).getUserName();
					}
					if (app.serverList.get(serverLocation).getServerId().compareTo(app.myViewServerInfoList.get(myViewSeverIndex).getCameraList().get(index).getManageServerID()) == 0 && userName.compareTo(app.myViewCameraUserNameOfServer.get(index))==0) {
						break;
					}
				}
			} else {
				for(serverLocation=0; serverLocation<app.serverList.size(); serverLocation++) {
					if(app.serverList.get(serverLocation).isInRecordingServerList(recordingServerID)==true) {
						break;
					}
				}
			}

			// Cameras whose server is not found get no slot, so later cameras move up.
			if (serverLocation == app.serverList.size()) {
				continue;
			}
			
			if (recordingServerID.centralID == 0 && recordingServerID.localID == 0) {
				cameraID.centralID = (int) app.myViewServerInfoList.get(myViewSeverIndex).getCameraList().get(index).getCameraID().centralID;
				cameraID.localID = (int) app.myViewServerInfoList.get(myViewSeverIndex).getCameraList().get(index).getCameraID().localID;
				cameraGrid.setCamera(totalCameraNum, app.serverList.get(serverLocation), app.serverList.get(serverLocation).getCameraStreamingHandleByID(cameraID));
			} else {
				cameraIDExt = app.myViewServerInfoList.get(myViewSeverIndex).getCameraList().get(index).getCameraID();
				cameraGrid.setCamera(totalCameraNum, app.serverList.get(serverLocation), app.serverList.get(serverLocation).getCameraStreamingHandleByExtID(cameraIDExt));
			}
			totalCameraNum++;
		}
		
		cameraGrid.myViewReConnectCamera(pos1, pos2);
		
		TextView titleView = (TextView) findViewById(R.id.pagecount_textview);
		titleView.setText((Toolkit.pageIndex + 1)+ " / "+ cameraGrid.getTotalPage());
	}
	
	/**
	 * Prompt shown when My View positions changed. The negative button (Save) stores the view,
	 * camera names and user names before logging out. The positive button (Cancel) logs out
	 * without saving.
	 */
	@SuppressWarnings("deprecation")
	public void exitMyView() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.msg_warning);
		alert.setMessage(R.string.my_view_camera_location_change_prompt);
		
		alert.setNegativeButton(R.string.msg_save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if(!leaveInProgress) {
					leaveInProgress = true;
					app.saveMyViewConfig();
					app.saveMyViewCameraNameConfig();
					app.myViewUserNameOfServerList.set(myViewSeverIndex, app.myViewCameraUserNameOfServer);
					app.saveMyViewUserNameOfServerConfig();
					Toolkit.logoutMyView();
				}
			}
		});
		
		alert.setPositiveButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
			  if(!leaveInProgress) {
				  leaveInProgress = true;
				  Toolkit.logoutMyView();
			  }
		  }
		});

		alert.show();
	}

	public void logoutMyView() {
		// Logs out every server that backs a camera in this view, then returns to the root
		// activity.
		Toolkit.pageIndex = 0;
		Toolkit.cameraIndex = 0;

		try {
			for(int index = 0; index < app.myViewServerInfoList.get(myViewSeverIndex).getCameraList().size(); index++) {
				NpIDExtSerializable recordingServerID = new NpIDExtSerializable();
				recordingServerID = app.myViewServerInfoList.get(myViewSeverIndex).getCameraList().get(index).getRecordingServerID();
				int getServerIndex;
				// A zero recording id is matched by manage server id only. Unmatched cameras are
				// skipped.
				if (recordingServerID.centralID == 0 && recordingServerID.localID == 0) {
					NpID cameraID = new NpID();
					for (getServerIndex = 0; getServerIndex < app.serverList.size(); getServerIndex++) {
						if (app.serverList.get(getServerIndex).getServerId().compareTo(app.myViewServerInfoList.get(myViewSeverIndex).getCameraList().get(index).getManageServerID()) == 0) {						
							break;
						}
					}
					if (getServerIndex == app.serverList.size()) {
						continue;
					}			
				} else {
					for(getServerIndex=0; getServerIndex<app.serverList.size(); getServerIndex++) {
						if(app.serverList.get(getServerIndex).isInRecordingServerList(recordingServerID)==true) {
							break;
						}
					}
				}
				
				if(getServerIndex!=app.serverList.size()) {
					app.serverList.get(getServerIndex).logout(app);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		finish();
		NuApplication.popToRootActivity(-1);
	}
	
	/**
	 * Called from background threads. A failed registration is retried once. Only result 0 removes
	 * the given server from the push black list.
	 */
	public void registerPushNotificationToNVR(RemoteServer server, String regId, boolean gcmSupport) {
		// The device model and Wi-Fi MAC address identify this phone in the request. The token is
		// tagged with the push platform it came from.
		String devicename = Build.MODEL;
		WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);   
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		String macAddr = wifiInf.getMacAddress();
		String content;
		if(gcmSupport) {
			content = "platform=Android&token="+regId;
		} else {
			content = "platform=Android_Xg&token="+regId;
		}
		int registerResult = -1;
		if(Toolkit.loginFromMyView) {
			// In My View the request goes to the server manager at this server's manager index,
			// and only when that index is valid. Otherwise the result stays -1.
			if (server.getServerManagerIndex() != -1 && app.serverManagerList.size() > server.getServerManagerIndex()) {
				registerResult = app.serverManagerList.get(server.getServerManagerIndex()).RegisterPushNotification(macAddr, devicename, content);
				if(registerResult != 0) {
					registerResult = app.serverManagerList.get(server.getServerManagerIndex()).RegisterPushNotification(macAddr, devicename, content);
				}
			}
		} else {
			registerResult = app.serverManager.RegisterPushNotification(macAddr, devicename, content);
			if(registerResult != 0) {
				registerResult = app.serverManager.RegisterPushNotification(macAddr, devicename, content);
			}
		}
		
		if(registerResult == 0) {		
			Toolkit.removePushBlackList(context, server, regId);
		}	
	}
	
}
