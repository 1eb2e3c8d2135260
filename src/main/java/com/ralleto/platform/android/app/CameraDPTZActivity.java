/*
 * Shows one camera's live stream full screen, with gestures for zoom, pan and camera switching,
 * and buttons for audio, talk, snapshot, PTZ, playback, profile and grid layout. onResume gets the
 * server and stream handle, either from the application's server list or through Toolkit's MyView
 * lookup, and then builds the layout, profile, audio and talk state. Swipes, the select dialog and
 * the layout buttons change camera or leave the screen. Each camera change removes the old
 * camera's listeners, rebuilds the layout and renderer, and adds listeners for the new camera.
 * Background threads switch live audio, send microphone audio while talk is on, and poll digital
 * input and output pins every three seconds, posting button changes back to the UI thread. Much of
 * the state lives in static fields of Toolkit and CameraStreamingHandle, such as cameraIndex,
 * isHDView, talkEnable, preview and glFrameRenderer, so the order in which these are written
 * matters to the streaming side and to other screens.
 */
package com.ralleto.platform.android.app;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.drarano.dviewcam.R;
import com.google.android.gcm.GCMRegistrar;
import com.ralleto.liveviewer.Command;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.liveviewer.ds.GLFrameRenderer;
import com.ralleto.liveviewer.ds.NpIDExtSerializable;
import com.ralleto.liveviewer.ds.TouchManager;
import com.ralleto.liveviewer.ds.Vector2D;
import com.ralleto.liveviewer.event.CameraPacketListener;
import com.ralleto.liveviewer.event.PacketEvent;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.event.TouchListener;
import com.ralleto.platform.android.view.DPTZPreviewView;
import com.ralleto.platform.android.widget.SingleCameraLayout;
import com.ralleto.sdk.NpDIOStatus;
import com.ralleto.sdk.NpDefine;
import com.ralleto.sdk.NpDeviceCapability;
import com.ralleto.sdk.NpID;
import com.ralleto.sdk.NpSubDevice;
import com.ralleto.sdk.NpSubDeviceExt;
import com.ralleto.sdk.NpTalkAudioFormat;
import com.ralleto.util.Toolkit;
import com.tencent.android.tpush.XGPushConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Implements CameraPacketListener with an empty PacketReceive, because stream packets go to the
 * preview registered with the server. TouchListener's passTouchEvent receives the touches that the
 * preview forwards after setTouchEventListener(this).
 */
public class CameraDPTZActivity extends SherlockActivity implements
		CameraPacketListener, TouchListener {

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; the switch buttons in each
	 * dialog open the other one.
	 */
	private static final int DIALOG_DI = 1;
	private static final int DIALOG_DO = 2;
	/**
	 * Request codes passed to startActivityForResult for the snapshot and PTZ screens; other
	 * launches pass the literal 1.
	 */
	private static final int REQUEST_SNAPSHOT = 1;
	private static final int REQUEST_PTZ = 2;
	/**
	 * audioStatus moves between OFF and ON only when setAudioThread gets a 0 result from
	 * SetAudioOn or SetAudioOff. DISABLE is set by cameraAudioSetting for a camera without audio;
	 * in that state the thread issues no call and keeps looping until leaveSetAudioState is set.
	 */
	private static final int AUDIO_OFF = 0;
	private static final int AUDIO_ON = 1;
	private static final int AUDIO_DISABLE = 2;

	/**
	 * This flag is static and so shared by every instance. Only the first dialog show starts a
	 * poll thread, and a camera switch, back press or the activity's destroy is what stops it.
	 */
	private static boolean querryIOFlag = false;
	private DPTZPreviewView preview;
	private GLSurfaceView glSurfaceView;
	private RemoteServer server;
	private CameraStreamingHandle streamingHandle;
	private NuApplication app;
	/**
	 * serverIndex indexes app.serverList and comes from the intent extras. cameraIndex is zero
	 * based and mirrors Toolkit.cameraIndex, and the counter shows it as cameraIndex + 1.
	 */
	private int serverIndex;
	private int cameraIndex;
	private int audioStatus = AUDIO_OFF;
	/**
	 * Cleared by cameraAudioSetting for a camera without audio; while it is false the audio button
	 * click does nothing.
	 */
	private boolean cameraAudioSupport = true;
	/**
	 * True while a setAudioThread runs, so a second audio click is ignored until the pending
	 * switch ends.
	 */
	private boolean setAudioInProgress = false;
	/**
	 * Makes setAudioThread's loop stop. cameraAudioSetting and onBackPressed set it, while the
	 * audio click and onResume clear it just before they start a thread.
	 */
	private boolean leaveSetAudioState = false;
	/**
	 * Null until initActivityLayout first runs; the menu handlers use it for the dialog, Wi-Fi
	 * service and push token lookups.
	 */
	private Context context = null;

	// Single touch
	private int TOUCH_SENSITIVE_UNIT, PAGE_SENSITIVE;
	/**
	 * Last point of the first pointer, updated on each move. passTouchEvent measures pan from it,
	 * and it is one end of the previous pinch distance.
	 */
	private Point firstPoint = new Point();
	private Point secondPoint = new Point();
	/**
	 * Touch-down point kept for the whole gesture, so the swipe on ACTION_UP is measured from
	 * where the finger went down rather than from the last move.
	 */
	private Point firstPointWithoutReset = new Point();
	/**
	 * The first move of a gesture only sets these flags, so deltas start from the second move.
	 * ACTION_POINTER_UP clears both, and multiTouch also blocks swiping to another camera on
	 * release.
	 */
	private boolean singleTouch;
	private boolean multiTouch;
	/**
	 * Set when a pinch zooms the preview; the next ACTION_UP in passTouchEvent then skips the
	 * double-tap check once and clears it.
	 */
	private boolean upEventFromMoveAction;
	/**
	 * Event time of a first tap's ACTION_UP, where 0 means no tap is pending. A second ACTION_UP
	 * within 300 ms counts as a double tap.
	 */
	private long lastTouchUpTime;

	/**
	 * Zoom factor for the GL renderer in onTouchEvent. It starts at 1.0, snaps back to 1.0 when it
	 * falls below that, and is passed on only while it is in [1, 6).
	 */
	public float scale;
	private GLFrameRenderer mGLFRenderer;

	/**
	 * All four maps are keyed by the row index in the IO dialog (the pinid argument is the loop
	 * index), not by device id. The status maps hold the state last shown, so the poll redraws
	 * only the rows whose state changed.
	 */
	private Map<Integer, ImageButton> InputMapPinidBtn = new HashMap<Integer, ImageButton>();
	private Map<Integer, ImageButton> OutputMapPinidBtn = new HashMap<Integer, ImageButton>();
	private Map<Integer, Boolean> InputMapPinidStatus = new HashMap<Integer, Boolean>();
	private Map<Integer, Boolean> OutputMapPinidStatus = new HashMap<Integer, Boolean>();
	/**
	 * Out-parameter filled by GetDIOStatus when dialog rows are built and when an output is
	 * clicked; UpdateIO polls into its own local status instead.
	 */
	private NpDIOStatus ioStatus = new NpDIOStatus();
	/**
	 * Pixels kept free for a row's status button: the name gets the display width minus 55.
	 */
	private final int ioWidth = 55;
	private Thread querryIOthread;

	/**
	 * Bytes per talk read and send: channels × m_sampleRequest × bytes per sample. For example,
	 * mono 16-bit with 320 samples requested gives 1 × 320 × 2 = 640.
	 */
	private int cameraRecBufSize;
	private int deviceMinBufferSize = 0;
	/**
	 * Kept between talks; a new talk releases the previous recorder before creating its own.
	 */
	private AudioRecord recorder = null;
	/**
	 * One of the two flags recordPlayThread's loop needs; a camera switch, back press or failed
	 * send clears it.
	 */
	private boolean isRecording = false;

	/**
	 * Index of the MyView entry from the extras, used with Toolkit.getMyViewServerAndCamera,
	 * myViewServerInfoList and myViewDefaultLayoutList.
	 */
	private int myViewSeverIndex;
	/**
	 * Push token and request body built by the push menu item before it registers or unregisters.
	 */
	private String regId;
	private String pushRegisterContent = null;

	AsyncTask<Void, Void, Void> mRegisterTask;

	public CameraDPTZActivity() {
		scale = 1.0f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before super.onCreate sets up the content. The
		// overlay lets the action bar float over the video, so hiding and showing it does not
		// resize the view.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);

		// Only the indexes are read here; the layout, server and stream handle are set up in
		// onResume, which also runs after this. cameraIndex comes from Toolkit rather than from
		// the intent.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			app = (NuApplication) getApplication();
			serverIndex = extras.getInt("ServerIndex");
			cameraIndex = Toolkit.cameraIndex;
			myViewSeverIndex = extras.getInt("MyViewSeverIndex");
		}

	}

	@Override
	public void onResume() {

		super.onResume();
		// Re-read because camera switches and other screens write the static Toolkit.cameraIndex.
		cameraIndex = Toolkit.cameraIndex;
		// Outside MyView the handle comes straight from the chosen server; in MyView, Toolkit
		// resolves the entry and index into its static server and handle fields, which are copied
		// here.
		if (!Toolkit.loginFromMyView) {
			server = ((NuApplication) getApplication()).serverList.get(serverIndex);
			streamingHandle = server.getCameraInfo(cameraIndex);
		} else {
			Toolkit.getMyViewServerAndCamera(app, myViewSeverIndex, cameraIndex);
			server = Toolkit.server;
			streamingHandle = Toolkit.streamingHandle;
		}

		// Builds the layout once before the null check, and again below after a possible camera
		// override, so the renderer and preview end up bound to the final handle.
		initActivityLayout();

		if (streamingHandle != null) {

			// A pending selection (any value but -1) replaces the camera and is consumed at once
			// by resetting it to -1, so it applies to one resume only.
			if (Toolkit.myServerSelectedCameraIndex != -1) {
				streamingHandle = server
						.getCameraInfo(Toolkit.myServerSelectedCameraIndex);
				cameraIndex = Toolkit.myServerSelectedCameraIndex;
				Toolkit.cameraIndex = cameraIndex;
				Toolkit.myServerSelectedCameraIndex = -1;

			}

			initActivityLayout();
			// enableOpenglUiThread wires the buttons on the UI thread and later hides the preview.
			// updateDeviceInfo refreshes audio and PTZ data before the talk button reads the
			// device capability.
			enableOpenglUiThread();
			updateDeviceInfo();
			cameraTalkSetting();

			NuApplication.setCurrentActivity(this);

			Toolkit.inEventViewMode = false;
			Toolkit.isInPlaybackSetting = false;
			leaveSetAudioState = false;
			// tell the streaming thread the live view activity is shown
			Toolkit.isSingleView = true;

			TextView textViewCameraName = (TextView) findViewById(R.id.dptz_camera_name);
			textViewCameraName.setText(streamingHandle.getName());

			// The stream profile is chosen before the status is set to connecting; a handle that
			// is already connected keeps its status.
			setConnectingProfileType(streamingHandle);
			if (streamingHandle.getCameraStatus() != CameraStreamingHandle.CameraConnected) {
				streamingHandle.setCameraStatus(CameraStreamingHandle.CameraConnecting);
			}

			// Resets the audio button to off or disabled and sets leaveSetAudioState, which ends
			// any audio thread left from a previous camera.
			cameraAudioSetting();

			Toolkit.showConfirmAlert(this);

			/** audio part initial */
			if (streamingHandle.getCameraAudioEnable()) {
				// Undoes the flag cameraAudioSetting just set, so the new thread can run. Both
				// branches start from AUDIO_OFF, so the thread calls SetAudioOn once the camera
				// reports connected; they differ only in clearing Toolkit.audioCheck.
				leaveSetAudioState = false;
				ImageButton audioButton = (ImageButton) findViewById(R.id.tab_button_audio);
				audioButton.setBackgroundResource(R.drawable.audio_on_button);

				if (Toolkit.audioCheck) {
					audioStatus = AUDIO_OFF;
					Toolkit.audioCheck = false;
					setAudioThread(500);
				} else {
					audioStatus = AUDIO_OFF;
					setAudioThread(500);
				}

			}

			// Only when Toolkit.autoLoginMyView is set is a message with what = 2 posted to
			// Toolkit.alertDialogHandler.
			if (Toolkit.autoLoginMyView) {
				// build alert dialog
				Message dialogMsg = new Message();
				dialogMsg.what = 2;
				Toolkit.alertDialogHandler.sendMessage(dialogMsg);
			}

			// invalidateOptionsMenu makes onPrepareOptionsMenu rebuild the IO and push items for
			// this handle; resetHideTimer shows the controls and schedules hiding them two seconds
			// later.
			updateUI();
			invalidateOptionsMenu();
			resetHideTimer();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Drops any portrait lock so the next screen picks its own orientation.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		app.resetCurrentActivity(this);
		// Pauses the GL rendering thread; onResume rebuilds the layout and a new renderer, and
		// leaves the surface paused until streaming starts.
		glSurfaceView.onPause();
		// onResume shows the controls again and restarts this timer through resetHideTimer.
		handler.removeCallbacks(hideUiTimer);

	}

	@Override
	public void onBackPressed() {

		// tell the streaming thread the live view activity has quit,
		// so need to quit all channel
		Toolkit.isSingleView = false;
		// Makes any running setAudioThread loop exit before the cameras are disconnected.
		leaveSetAudioState = true;

		// notify the audio play stop
		if (streamingHandle != null) {
			streamingHandle.setCameraAudioEnable(false);
		}
		// The IO poll checks this after each three-second sleep and between devices, so it stops
		// within one pass.
		querryIOFlag = false;

		server.disconnectAllCamera();

		// stop recording
		isRecording = false;
		// Cleared so the next live view does not take the audioCheck branch in onResume.
		Toolkit.audioCheck = false;
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Only clears the activity registration if it still points here, as onPause does.
		app.resetCurrentActivity(this);
		// ends the IO poll of this activity, so the next one starts its own
		querryIOFlag = false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		// With auto-rotate off the screen is kept portrait and nothing else is recomputed. With it
		// on, the orientation flag and the touch thresholds are taken from the new width, and the
		// buttons are refreshed without rebuilding the layout.
		if (Settings.System.getInt(getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
			super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			int screenWidth = (getWindowManager().getDefaultDisplay()
					.getWidth());
			int screenHeight = (getWindowManager().getDefaultDisplay()
					.getHeight());

			if (screenHeight > screenWidth) {
				// portrait
				Toolkit.isPortrait = true;
			} else {
				// landscape
				Toolkit.isPortrait = false;
			}
			// Thresholds scale with screen width: 1/50 for the pan dead zone and 1/10 for a swipe.
			// For example, 1080 px gives 21 and 108.
			TOUCH_SENSITIVE_UNIT = getWindowManager().getDefaultDisplay()
					.getWidth()
					/ 50;
			PAGE_SENSITIVE = getWindowManager().getDefaultDisplay().getWidth() / 10;

			if (streamingHandle != null) {
				updateUI();
			}
		}

		resetHideTimer();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		/* use actionbar */
		menu.clear();
		// Cleared and inflated again each time, because invalidateOptionsMenu triggers this on
		// resume and on every camera switch; items from an earlier call would otherwise be
		// doubled.
		getSupportMenuInflater().inflate(R.layout.menu_camera_dptz, menu);

		if (!Toolkit.gotoSingleCameraByLayout) {
			MenuItem itemLayout = menu.findItem(R.id.menu_home_btn);
			itemLayout.setVisible(false);
		}

		// The action bar colour, and the overflow icon further down, switch to the light variant
		// when NuApplication.packageType is 9.
		if(NuApplication.packageType == 9){
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
		}else{
		    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#333333")));
		}

		// Submenu with an empty title that serves as the overflow button; its icon and always-show
		// flag are set at the end, after its items are added.
		SubMenu subMenu1 = menu.addSubMenu("");

		if (!Toolkit.loginFromMyView) {
			MenuItem itemEdit = menu.findItem(R.id.menu_edit_btn);
			itemEdit.setVisible(false);
		}

		if (Toolkit.loginFromMyView) {
			MenuItem itemSelect = menu.findItem(R.id.menu_select_btn);
			itemSelect.setVisible(false);
		}

		// Raw vectors whose elements are NpSubDeviceExt for server type 5 and NpSubDevice
		// otherwise. The casts in onPrepareDialog and UpdateIO depend on that split.
		Vector IoInput = new Vector<NpSubDeviceExt>();
		Vector IoOutput = new Vector<NpSubDeviceExt>();

		// Type 5 servers are always queried by the extended id, elsewhere by the NpID. Without a
		// camera both lists stay empty.
		if (streamingHandle != null && server.getServerType() == 5) {
			IoInput = server.getCameraIOInputDevice(streamingHandle
					.getCameraNpIDExt());
			IoOutput = server.getCameraIOOutputDevice(streamingHandle
					.getCameraNpIDExt());
		} else if (streamingHandle != null) {
			IoInput = server.getCameraIOInputDevice(streamingHandle
					.getCameraNpID());
			IoOutput = server.getCameraIOOutputDevice(streamingHandle
					.getCameraNpID());
		}

		// The IO item is added only when the camera has at least one input or output, and it
		// always opens the input dialog first.
		if (IoInput.size() != 0 || IoOutput.size() != 0) {
			subMenu1.add(R.string.msg_io_device)
					.setIcon(R.drawable.dido_button)
					.setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {

								@Override
								public boolean onMenuItemClick(MenuItem item) {
									Dialog diodialog = new Dialog(context);
									showDialog(DIALOG_DI);

									return false;
								}
							});

		}

		// Push and event-list items appear only for server types other than 5 and 2, outside
		// MyView, and when Toolkit reports push support.
		if (server.getServerType() != 5
				&& server.getServerType() != 2) {
			if (!Toolkit.loginFromMyView && Toolkit.isSupportPushNotification()) {
				// Picks which token source and platform tag the push body uses: GCM when Toolkit
				// reports support for it, XGPushConfig otherwise.
				final boolean gcmSupport = Toolkit.isSupportGCM(this);
				int imgResId;
				String title;
				// The icon and title show the current state, and the click toggles it.
				if (server.getPushNotificationEnable()) {
					imgResId = R.drawable.push_enable_button;
					title = getResources().getString(
							R.string.msg_push_notification_on);
				} else {
					imgResId = R.drawable.push_disable_button;
					title = getResources().getString(
							R.string.msg_push_notification_off);
				}
				subMenu1.add(title).setIcon(imgResId)
						.setOnMenuItemClickListener(
								new MenuItem.OnMenuItemClickListener() {

									@Override
									public boolean onMenuItemClick(
											MenuItem item) {

										AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(
												CameraDPTZActivity.this);
										myAlertDialog
												.setTitle(R.string.msg_warning);
										myAlertDialog.setIcon(0);

										String devicename;
										// The device model and the Wi-Fi MAC address are sent with
										// the token to identify this phone to the server.
										devicename = Build.MODEL;
										WifiManager wifiMan = (WifiManager) context
												.getSystemService(Context.WIFI_SERVICE);
										WifiInfo wifiInf = wifiMan
												.getConnectionInfo();
										String macAddr = wifiInf
												.getMacAddress();

										if (gcmSupport) {
											regId = GCMRegistrar
													.getRegistrationId(context);
											// The request body is "platform=Android&token=" or
											// "platform=Android_Xg&token=" followed by the token,
											// depending on gcmSupport.
											pushRegisterContent = "platform=Android&token="
													+ regId;
										} else {
											regId = XGPushConfig
													.getToken(context);
											pushRegisterContent = "platform=Android_Xg&token="
													+ regId;
										}
										// The server's position in app.serverList, so the changed
										// object can be written back to the same slot before
										// saveConfig.
										int serverIndexToChange = app.serverList
												.indexOf(server);
										boolean enableMode = server
												.getPushNotificationEnable();
										// The stored flag changes, and is saved, only when the
										// manager call returns 0. After a failed call the server
										// keeps its old state and nothing is saved.
										if (enableMode) {
											// to unregister the push
											// notification
											if (app.serverManager
													.UnRegPushNotification(
															macAddr,
															devicename,
															pushRegisterContent) == 0) {
												server.setPushNotificationEnable(false);
												app.serverList.set(
														serverIndexToChange,
														server);
												app.saveConfig();
											}

										} else {
											// to register the push
											// notification
											if (app.serverManager
													.RegisterPushNotification(
															macAddr,
															devicename,
															pushRegisterContent) == 0) {
												server.setPushNotificationEnable(true);
												app.serverList.set(
														serverIndexToChange,

														server);
												app.saveConfig();

												// After a successful registration,
												// Toolkit.removePushBlackList is called with the
												// server and the token.
												Toolkit.removePushBlackList(
														context, server, regId);
											}

										}

										// The click runs on the UI thread, so runOnUiThread runs
										// this runnable at once, and the one-second sleep happens
										// before the menu is rebuilt.
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												try {
													Thread.sleep(1000);
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
											}
										});

										invalidateOptionsMenu();

										// The message is chosen from the state after the call, so
										// a failed call reports the unchanged state.
										if (server
												.getPushNotificationEnable()) {
											myAlertDialog
													.setMessage(R.string.msg_push_notification_to_on);
										} else {
											myAlertDialog
													.setMessage(R.string.msg_push_notification_to_off);
										}
										myAlertDialog
												.setNeutralButton(
														R.string.msg_ok,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {

															}
														});

										myAlertDialog.show();

										return false;
									}
								});

				subMenu1.add(R.string.msg_event_list)
						.setIcon(R.drawable.event_view_button)
						.setOnMenuItemClickListener(
								new MenuItem.OnMenuItemClickListener() {

									@Override
									public boolean onMenuItemClick(
											MenuItem item) {
										// Starts the event list at its first page for this server.
										Toolkit.pageIndex = 0;

										Bundle bundle = new Bundle();
										Intent pushNotificationIntent = new Intent(
												CameraDPTZActivity.this,
												PushNotificationEventsActivity.class);

										bundle.putInt("ServerIndex",
												serverIndex);

										pushNotificationIntent.putExtras(bundle);
										startActivityForResult(
												pushNotificationIntent, 1);

										return false;
									}
								});

			}

		}

		// The overflow item gets its icon and is always shown in the action bar with its text.
		MenuItem subMenu1Item = subMenu1.getItem();
		if(NuApplication.packageType == 9){
			subMenu1Item.setIcon(R.drawable.abs__ic_menu_moreoverflow_holo_light);
		}else{
			subMenu1Item.setIcon(R.drawable.abs__ic_menu_moreoverflow_holo_dark);
		}
		subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// Sets the current stream to disconnecting and reloads the MyView config. It then copies
		// the entry at Toolkit.currentMyViewIndex, with its camera names and user-name lists, into
		// the app.newMyView* fields before opening the edit screen.
		case R.id.menu_edit_btn:
			// show go back to MyViewEdit
			Toolkit.pageIndex = 0;

			// reserver the display active to onPause state;
			if (streamingHandle != null) {
				streamingHandle
						.setCameraStatus(CameraStreamingHandle.CameraDisconnecting);
			}

			Bundle bundle = new Bundle();
			Intent intent = new Intent(context, MyViewEditActivity.class);

			bundle.putString("MyViewName", app.myViewServerInfoList.get(
					Toolkit.currentMyViewIndex).getName());

			bundle.putBoolean("MyViewEdit", true);

			bundle.putInt("MyViewEditIndex", Toolkit.currentMyViewIndex);

			intent.putExtras(bundle);

			app.loadMyViewConfig();

			app.newMyViewInfo = app.myViewServerInfoList
					.get(Toolkit.currentMyViewIndex);
			app.newMyViewCameraNameList = app.myViewCameraNameList
					.get(Toolkit.currentMyViewIndex);

			app.newMyViewUserNameOfServerList = app.myViewUserNameOfServerList
					.get(Toolkit.currentMyViewIndex);
			app.newMyViewUserNameOfManageServerList = app.myViewUserNameOfManageServerList
					.get(Toolkit.currentMyViewIndex);

			startActivityForResult(intent, 1);
			break;
		case R.id.menu_home_btn:
			// Logs out either MyView or this server and then pops back to the root activity. If
			// logout throws IOException, finish and the pop are both skipped.
			try {

				// Release all activity
				if (Toolkit.loginFromMyView) {
					Toolkit.logoutMyView();
				} else {
					server.logout(app);
				}
				this.finish();

				NuApplication.popToRootActivity(-1);

			} catch (IOException e) {
				e.printStackTrace();
			}
			break;

		case R.id.menu_select_btn:

			selectCamera();

			break;
		}
		// Returns true for every item, handled or not.
		return true;
	}

	/**
	 * GL-path gesture state: position is the accumulated single-finger pan, rotated by -angle, and
	 * angle is the accumulated pinch rotation. A double tap or a zoom below 1 replaces all three
	 * with fresh objects.
	 */
	private TouchManager touchManager = new TouchManager(10);
	private Vector2D position = new Vector2D();
	public float angle = 0.0f;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The 0x00FF mask is MotionEvent's action mask, so ACTION_POINTER_DOWN and
		// ACTION_POINTER_UP compare equal whatever pointer index they carry.
		int action = 0x00FF & event.getAction();

		touchManager.update(event);

		if (event.getPointerCount() == 1)
			position.add(touchManager.moveDelta(0).rotate(-angle));

		if (action == MotionEvent.ACTION_DOWN) {
			firstPoint.set((int) event.getX(), (int) event.getY());
			firstPointWithoutReset.set((int) event.getX(), (int) event.getY());
			resetHideTimer();
		} else if (action == MotionEvent.ACTION_POINTER_DOWN) {

			// findPointerIndex returns -1 when no pointer has id 1, and the event is then left
			// unhandled.
			int ptr2 = event.findPointerIndex(1);

			if (ptr2 > event.getPointerCount() || ptr2 < 0) {
				return false;
			}

			secondPoint.set((int) event.getX(ptr2), (int) event.getY(ptr2));
		} else if (action == MotionEvent.ACTION_UP) {
			// Check double touch to reset

			if (lastTouchUpTime == 0) {
				lastTouchUpTime = event.getEventTime();
			} else {

				if (event.getEventTime() - lastTouchUpTime < 300) {
					angle = 0.0f;
					firstPoint = new Point();
					secondPoint = new Point();
					position = new Vector2D();
					touchManager = new TouchManager(10);
					mGLFRenderer.setTranslation(0.0f, 0.0f, null);
					scale = 1.0f;
				}
				lastTouchUpTime = 0;
			}

			// Swiping changes camera only at zoom 1 and only when the gesture was not a pinch.
			// getDirection compares the deltas with PAGE_SENSITIVE; bit 0x0001 goes to the
			// previous camera and 0x0004 to the next. The inner scale == 1.0f check means a scale
			// of 0 never switches.
			if (scale == 1.0f || scale == 0.0f) {
				if (multiTouch == false) {
					float deltaX = event.getX() - firstPointWithoutReset.x;
					float deltaY = event.getY() - firstPointWithoutReset.y;

					int dirFlag = Toolkit.getDirection(deltaX, deltaY,
							PAGE_SENSITIVE);
					if ((dirFlag & 0x0001) != 0) {
						if (server.isLogout == false && scale == 1.0f) {
							previous_camera();
						}
					} else if ((dirFlag & 0x0004) != 0) {
						if (server.isLogout == false && scale == 1.0f) {
							next_camera();
						}
					}

				}
			}
		} else if (action == MotionEvent.ACTION_POINTER_UP) {
			singleTouch = false;
			multiTouch = false;
			firstPoint.set(secondPoint.x, secondPoint.y);
		} else if (action == MotionEvent.ACTION_MOVE) {
			if (event.getPointerCount() == 1) {
				if (!singleTouch) {
					singleTouch = true;
				} else {
					// Pan is applied only while zoomed and is scaled by 1.2 times the renderer
					// size. For example, a width of 1000 and position x of 600 give a translation
					// of 600 / 1200 = 0.5.
					if (scale != 1.0f) {
						mGLFRenderer.setTranslation(
								position.getX()
										/ (mGLFRenderer.getWidth() * 1.2f),
								position.getY()
										/ (mGLFRenderer.getHeight() * 1.2f),
								null);
					}
				}
				// A move more than one second after the first tap's UP cancels the pending double
				// tap.
				if (event.getEventTime() - lastTouchUpTime > 1000) {
					lastTouchUpTime = 0;
				}
				firstPoint.set((int) event.getX(), (int) event.getY());
			} else if (event.getPointerCount() > 1) {
				lastTouchUpTime = 0;
				if (multiTouch == false) {
					multiTouch = true;
				} else {
					// Zoom multiplies by the ratio of the current to the previous distance between
					// the two pointers; for example, 200 px growing to 220 px multiplies scale by
					// 1.1. A previous distance of 0 leaves the zoom unchanged instead of dividing
					// by zero.
					Vector2D first = touchManager.getVector(0, 1);
					Vector2D second = touchManager.getPreviousVector(0, 1);

					if (first != null && second != null) {
						float firstLen = first.getLength();
						float secondLen = second.getLength();
						upEventFromMoveAction = true;
						lastTouchUpTime = 0;
						if (secondLen != 0) {
							scale *= firstLen / secondLen;
						}
						angle -= Vector2D.getSignedAngleBetween(first, second);
					}
				}
			}
		}

		// Zooming out below 1 restores the default view and the default gesture state.
		if (scale < 1.0f) {
			angle = 0.0f;
			firstPoint = new Point();
			secondPoint = new Point();
			position = new Vector2D();
			touchManager = new TouchManager(10);
			mGLFRenderer.setTranslation(0.0f, 0.0f, null);
			scale = 1.0f;
		}

		// Above 6 the field keeps the new value, but the renderer keeps the last scale it was
		// given.
		if (scale >= 1.0f && scale < 6.0f) {
			mGLFRenderer.setScale(scale);
		} 

		return true;
	}

	/**
	 * Runs after every layout build (resume and each camera switch), so the click handlers attach
	 * to the views just inflated. The loop reads the streamingHandle field on each pass, so after
	 * a switch it waits on the new handle.
	 */
	protected void enableOpenglUiThread() {
		// The thread has initButtonCallbackFunc run on the UI thread. It then polls every second,
		// with no timeout, until the handle leaves gLSurfaceViewInStopState, and finally hides the
		// preview so the GL surface shows through.
		Thread openglUiThread = new Thread() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						initButtonCallbackFunc();
					}
				});

				while (streamingHandle.gLSurfaceViewInStopState) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				runOnUiThread(new Runnable() {
					public void run() {
						preview.setVisibility(View.GONE);
					}
				});

			}
		};
		openglUiThread.start();
	}

	/**
	 * Replaces the whole content view, so view references obtained before this call point to
	 * discarded views; callers re-run enableOpenglUiThread and updateUI afterwards. It creates a
	 * new renderer for the current server and handle and publishes the preview, renderer and
	 * surface through static CameraStreamingHandle fields. It leaves the surface paused with
	 * gLSurfaceViewInStopState set, and the preview stays in front until that flag clears.
	 */
	@SuppressWarnings("deprecation")
	private final void initActivityLayout() {

		// Records this activity in Toolkit.currentActivity and, with auto-rotate off, locks it to
		// portrait as onConfigurationChanged does.
		Toolkit.currentActivity = this;

		context = this;
		if (Settings.System.getInt(getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		int screenwidth = (getWindowManager().getDefaultDisplay().getWidth());
		int screenheight = (getWindowManager().getDefaultDisplay().getHeight());

		if (screenheight > screenwidth) {
			// portrait
			Toolkit.isPortrait = true;
		} else {
			// landscape
			Toolkit.isPortrait = false;
		}
		// Same width-based thresholds as after rotation. For example, 720 px wide gives 14 px
		// before a one-finger move pans and 72 px before a release counts as a swipe.
		TOUCH_SENSITIVE_UNIT = getWindowManager().getDefaultDisplay()
				.getWidth() / 50;
		PAGE_SENSITIVE = getWindowManager().getDefaultDisplay().getWidth() / 10;

		setContentView(R.layout.camera_dptz);

		preview = (DPTZPreviewView) findViewById(R.id.camera_dptz_view02);
		// show the connecting message on the preview
		PacketEvent connectingEvent = new PacketEvent(null, 0, getResources()
				.getString(R.string.msg_connecting));
		preview.PacketReceive(streamingHandle, connectingEvent);

		// set spinner and textview for SingleCameraLayout and put into preview
		SingleCameraLayout singleCameraLayout = (SingleCameraLayout) findViewById(R.id.single_camera_layout);
		// Binds the single-camera layout's components to the preview by its view id.
		singleCameraLayout.initComponents(R.id.camera_dptz_view02);

		preview.setTouchEventListener(this);
		CameraStreamingHandle.preview = preview;

		glSurfaceView = (GLSurfaceView) findViewById(R.id.camera_dptz_view01);
		// The GLES 2 context version has to be set before setRenderer, and WHEN_DIRTY draws a
		// frame only when a render is requested rather than continuously.
		glSurfaceView.setEGLContextClientVersion(2);
		mGLFRenderer = new GLFrameRenderer(glSurfaceView, context, server,
				streamingHandle);
		CameraStreamingHandle.glFrameRenderer = mGLFRenderer;

		// Set the OpenGL Renderer
		glSurfaceView.setRenderer(mGLFRenderer);
		glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		// reset to current activity;
		CameraStreamingHandle.gLSurfaceView = glSurfaceView;
		if (streamingHandle != null) {
			streamingHandle.gLSurfaceViewInStopState = true;
		}

		// the gLSurfaceView is in pause state
		glSurfaceView.onPause();

		// change the button to correct state;
		ImageButton ibtn = (ImageButton) findViewById(R.id.btn_profile);
		// The profile button follows the static Toolkit.isHDView, so it keeps the quality chosen
		// before the rebuild.
		int idimg_current = (Toolkit.isHDView) ? R.drawable.profile_original
				: R.drawable.profile_low;
		ibtn.setBackgroundResource(idimg_current);

		// Set layout button
		if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			ImageButton grid1x1 = (ImageButton) findViewById(R.id.camear_grid_layout01);
			ImageButton grid3x2 = (ImageButton) findViewById(R.id.camear_grid_layout05);
			ImageButton grid2x1 = (ImageButton) findViewById(R.id.camear_grid_layout02);
			ImageButton grid3x1 = (ImageButton) findViewById(R.id.camear_grid_layout03);
			ImageButton grid2x2 = (ImageButton) findViewById(R.id.camear_grid_layout04);
			ImageButton gridA = (ImageButton) findViewById(R.id.camear_grid_layout06);

			grid1x1.setBackgroundResource(R.drawable.layout_1x1_landscape_button);
			grid2x1.setBackgroundResource(R.drawable.layout_2x1_button);
			grid3x1.setBackgroundResource(R.drawable.layout_3x1_button);
			grid2x2.setBackgroundResource(R.drawable.layout_2x2_rotate_button);
			grid3x2.setBackgroundResource(R.drawable.layout_3x2_button);
			gridA.setBackgroundResource(R.drawable.layout_5x3_nor);
		}

		// The sixth grid layout button is hidden unless Toolkit.deviceType is 1.
		if (Toolkit.deviceType != 1) {
			ImageButton gridA = (ImageButton) findViewById(R.id.camear_grid_layout06);
			gridA.setVisibility(View.GONE);
		}

		// Set text camera count
		TextView myTextView = (TextView) findViewById(R.id.cameracount_textview);

		// The counter is one based. For example, cameraIndex 2 of 8 cameras shows "3 / 8", and in
		// MyView the total is Toolkit.myViewLoginCameraCount.
		if (Toolkit.loginFromMyView) {
			myTextView.setText((new StringBuilder()).append((cameraIndex + 1))
					.append(" / ").append(Toolkit.myViewLoginCameraCount)
					.toString());
		} else {
			myTextView.setText((new StringBuilder()).append((cameraIndex + 1))
					.append(" / ").append(server.cameraSize()).toString());
		}

		// When NuApplication.packageType is 9 the preview gets the light background, matching the
		// light action bar.
		if(NuApplication.packageType == 9){
            DPTZPreviewView rl = (DPTZPreviewView) findViewById(R.id.camera_dptz_view02);
            rl.setBackgroundColor(Color.parseColor("#EEEEEE"));
		}
		
	}

	/**
	 * Requires a non-null streamingHandle, which is why onConfigurationChanged checks it first.
	 * The PTZ button follows isSupportPTZ, looked up by the extended id for server type 5 and by
	 * NpID otherwise. In MyView, a server that is not logged in has PTZ, snapshot, profile and
	 * playback turned off.
	 */
	private final void updateUI() {
		// Set button display

		ImageButton ptzButton = (ImageButton) findViewById(R.id.tab_button_ptz);
		ImageButton snapshotButton = (ImageButton) findViewById(R.id.tab_button_snapshot);
		ImageButton btnProfile = (ImageButton) findViewById(R.id.btn_profile);
		ImageButton playbackButton = (ImageButton) findViewById(R.id.playback_button_folder);
		ImageButton button = (ImageButton) findViewById(R.id.tab_button_audio);

		if (!Toolkit.loginFromMyView
				&& server.getServerType() != 5) {

			if (server.isSupportPTZ(streamingHandle.getCameraNpID()) == false) {
				ptzButton.setBackgroundResource(R.drawable.ptz_disable);
				ptzButton.setEnabled(false);

			} else {
				ptzButton.setBackgroundResource(R.drawable.ptz_button);
				ptzButton.setEnabled(true);
			}
		} else {
			if (server.getServerType() == 5) {
				if (server.isSupportPTZ(streamingHandle.getCameraNpIDExt()) == false) {
					ptzButton.setBackgroundResource(R.drawable.ptz_disable);
					ptzButton.setEnabled(false);

				} else {
					ptzButton.setBackgroundResource(R.drawable.ptz_button);
					ptzButton.setEnabled(true);
				}

			} else {

				if (server.isSupportPTZ(streamingHandle.getCameraNpID()) == false) {
					ptzButton.setBackgroundResource(R.drawable.ptz_disable);
					ptzButton.setEnabled(false);

				} else {
					ptzButton.setBackgroundResource(R.drawable.ptz_button);
					ptzButton.setEnabled(true);
				}
			}
		}

		if (Toolkit.loginFromMyView) {

			if (!server.getServerLoginMyView()) {
				ptzButton.setBackgroundResource(R.drawable.ptz_disable);
				snapshotButton.setBackgroundResource(R.drawable.snapshot_disable);
				btnProfile.setBackgroundResource(R.drawable.profile_low_disable);
				playbackButton.setBackgroundResource(R.drawable.profile_low_disable);
				playbackButton.setBackgroundResource(R.drawable.folder_disable);
				ptzButton.setEnabled(false);
				snapshotButton.setEnabled(false);
				btnProfile.setEnabled(false);
				playbackButton.setEnabled(false);
			}
		}

	}

	/**
	 * Runs on the UI thread from enableOpenglUiThread. In MyView, while the server is not logged
	 * in, the four action buttons start disabled, and updateUI also gives them their disabled
	 * images.
	 */
	private void initButtonCallbackFunc() { 
		// Setup button call back functions

		ImageButton ptzButton = (ImageButton) findViewById(R.id.tab_button_ptz);
		ImageButton snapshotButton = (ImageButton) findViewById(R.id.tab_button_snapshot);
		ImageButton btnProfile = (ImageButton) findViewById(R.id.btn_profile);
		ImageButton playbackButton = (ImageButton) findViewById(R.id.playback_button_folder);

		ImageButton button = (ImageButton) findViewById(R.id.tab_button_audio);
		ImageButton talkButton = (ImageButton) findViewById(R.id.tab_button_talk);

		// Enable or disable button

		if (!server.getServerLoginMyView() && Toolkit.loginFromMyView) {
			ptzButton.setEnabled(false);
			snapshotButton.setEnabled(false);
			btnProfile.setEnabled(false);
			playbackButton.setEnabled(false);
		}
		// Playback equipment

		playbackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Marks playback as in progress and starts the playback menu with NO_HISTORY, so
				// it is not kept on the back stack.
				Toolkit.isInPlaybackSetting = true;

				Bundle bundle = new Bundle();

				bundle.putInt("ServerIndex", serverIndex);
				bundle.putInt("CameraIndex", cameraIndex);

				bundle.putInt("MyViewSeverIndex", myViewSeverIndex);

				Intent playbackActivity = new Intent(CameraDPTZActivity.this,
						PlaybackMenuActivity.class);
				playbackActivity.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

				playbackActivity.putExtras(bundle);
				startActivityForResult(playbackActivity, 1);

			}
		});

		// PT
		ptzButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Bundle bundle = new Bundle();
				Intent ptzActivity = new Intent(CameraDPTZActivity.this,
						CameraPTZActivity.class);

				// Passes the preview's current scale and translation to the PTZ screen, along with
				// the indexes that identify the camera.
				bundle.putFloat("Scale", preview.getScale());
				bundle.putFloat("TranslateX", preview.getTranslateX());
				bundle.putFloat("TranslateY", preview.getTranslateY());

				bundle.putInt("ServerIndex", serverIndex);
				bundle.putInt("CameraIndex", cameraIndex);

				// need to put myview info into
				bundle.putInt("MyViewSeverIndex", myViewSeverIndex);
				ptzActivity.putExtras(bundle);
				startActivityForResult(ptzActivity, REQUEST_PTZ);

			}
		});

		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				ImageButton audioButton = (ImageButton) findViewById(R.id.tab_button_audio);
				leaveSetAudioState = false;
				// The button image and the handle's audio flag change at once. The server call
				// happens later in setAudioThread, which sets audioStatus only when SetAudioOn or
				// SetAudioOff returns 0.
				if (cameraAudioSupport && !setAudioInProgress) {
					if (audioStatus == AUDIO_OFF) {

						audioButton.setBackgroundResource(R.drawable.audio_on_button);
						streamingHandle.setCameraAudioEnable(true);
						setAudioThread(500);

					} else if (audioStatus == AUDIO_ON) {

						audioButton
								.setBackgroundResource(R.drawable.audio_off_button);
						streamingHandle.setCameraAudioEnable(false);

						setAudioThread(500);
					}
				}
			}

		});

		// Talk button
		talkButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Talk on or off follows the static Toolkit.talkEnable, which cameraTalkSetting
				// also reads when it draws the button.
				if (Toolkit.talkEnable == false) {
					ImageButton talkButton = (ImageButton) findViewById(R.id.tab_button_talk);
					talkButton.setBackgroundResource(R.drawable.talk_on_button);

					// The format's fields are read after EnableTalk receives it. In MyView the
					// camera's own server manager is used; otherwise the application's single
					// manager is used.
					NpTalkAudioFormat format = new NpTalkAudioFormat();

					if (Toolkit.loginFromMyView) {
						app.serverManagerList.get(
								server.getServerManagerIndex()).EnableTalk(
								streamingHandle.getCameraNpID(), format);
					} else {
						app.serverManager.EnableTalk(
								streamingHandle.getCameraNpID(), format);
					}

					int m_openChannel = 0;
					int m_sampBit = 0;
					int m_bytesPerSample = 0;
					int m_channelNumber = 1;

					// 16 bits per sample gives 16-bit PCM with 2 bytes per sample; any other value
					// is treated as 8-bit with 1 byte.
					if (format.m_bitsPerSample == 16) {
						m_sampBit = AudioFormat.ENCODING_PCM_16BIT;
						m_bytesPerSample = 2;
					} else { //would be 8-bit
						m_sampBit = AudioFormat.ENCODING_PCM_8BIT;
						m_bytesPerSample = 1;
					}

					// Mono and stereo use the AudioFormat constants. Four channels and any other
					// count use raw masks, and other counts keep m_channelNumber at 1 for the
					// buffer size.
					if (format.m_channels == 1) {

						m_openChannel = AudioFormat.CHANNEL_IN_MONO;
						m_channelNumber = 1;

					} else if (format.m_channels == 2) {

						m_openChannel = AudioFormat.CHANNEL_IN_STEREO;
						m_channelNumber = 2;

					} else if (format.m_channels == 4) {

						m_openChannel = 204;
						m_channelNumber = 4;

					} else {
						m_openChannel = 1052;

					}

					// The minimum buffer size needed to keep the device busy.
					deviceMinBufferSize = AudioRecord.getMinBufferSize(
							format.m_sampleRate, m_openChannel, m_sampBit);

					// For example, at 8000 Hz mono 16-bit with m_sampleRequest 320, this gives 640
					// bytes.
					cameraRecBufSize = m_channelNumber
							* format.m_sampleRequest * m_bytesPerSample;

					// create the original object; the one of the last talk is released first
					if (recorder != null) {
						recorder.release();
					}
					try {

						// The buffer is the larger of the device minimum and one camera read.
						// getMinBufferSize returns a negative error code for unsupported
						// arguments, and the comparison then picks cameraRecBufSize.
						recorder = new AudioRecord(AudioSource.MIC, format.m_sampleRate,
								m_openChannel, m_sampBit,
								deviceMinBufferSize > cameraRecBufSize ? deviceMinBufferSize
										: cameraRecBufSize);

					} catch (Exception e) {
						e.printStackTrace();
					}

					// When the recorder could not be set up, a sample rate missing from
					// talkSupportSampleRate is named in the alert; a supported rate gets the
					// generic message with 0.
					if (recorder == null
							|| recorder.getState() != AudioRecord.STATE_INITIALIZED) {

						boolean isSupportSampleRate = false;

						for (int sampleRate : talkSupportSampleRate) {
							if (sampleRate == format.m_sampleRate) {
								isSupportSampleRate = true;
							}
						}

						if (isSupportSampleRate == false) {
							showTalkFailDialog(format.m_sampleRate);
						} else {
							showTalkFailDialog(0);
						}
						talkButton
								.setBackgroundResource(R.drawable.talk_off_button);

						return;
					}
					// build a thread to capture the audio data and send it
					isRecording = true;
					// isRecording and talkEnable are set before the thread starts, otherwise its
					// loop could exit at once.
					Toolkit.talkEnable = true;
					new recordPlayThread().start();

				} else {
					ImageButton talkButton = (ImageButton) findViewById(R.id.tab_button_talk);
					talkButton.setBackgroundResource(R.drawable.talk_off_button);
					// Clearing talkEnable also ends recordPlayThread's loop.
					Toolkit.talkEnable = false;
					if (recorder != null) {
						recorder.stop();
					}
					app.serverManager.DisableTalk();
				}
			}
		});

		// Take a snapshot

		snapshotButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Bundle bundle = new Bundle();

				Intent snapshotActivity = new Intent(CameraDPTZActivity.this,
						SnapshotActivity.class);

				// The snapshot is scaled to 640×480 into a 1280×960-byte buffer and handed over
				// through Toolkit.setMJPEGHDImage; the bundle carries only the size and view
				// state.
				byte[] tmpImage = new byte[1280 * 960];
				int width = 640;
				int height = 480;
				// Outside MyView, cameras on servers other than type 5 are addressed by index;
				// type 5 uses the extended id, and MyView cameras on other types use NpID.
				if (!Toolkit.loginFromMyView
						&& server.getServerType() != 5) {

					server.snapshotScaleImage(cameraIndex, tmpImage, width,
							height);
				} else if (server.getServerType() == 5) {
					server.snapshotScaleImage(
							streamingHandle.getCameraNpIDExt(), tmpImage,
							width, height);

				} else {
					server.snapshotScaleImage(streamingHandle.getCameraNpID(),
							tmpImage, width, height);
				}

				bundle.putInt("width", width);
				bundle.putInt("height", height);

				Toolkit.setMJPEGHDImage(tmpImage);
				bundle.putFloat("Scale", preview.getScale());
				bundle.putFloat("TranslateX", preview.getTranslateX());
				bundle.putFloat("TranslateY", preview.getTranslateY());

				bundle.putInt("ServerIndex", serverIndex);
				bundle.putInt("CameraIndex", cameraIndex);

				// need to put myview info into
				bundle.putInt("MyViewSeverIndex", myViewSeverIndex);

				snapshotActivity.putExtras(bundle);
				// reserver the display active to onPause state;
				streamingHandle
						.setCameraStatus(CameraStreamingHandle.CameraDisconnecting);

				startActivityForResult(snapshotActivity, REQUEST_SNAPSHOT);
			}
		});

		// Change profile button

		btnProfile.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				int idimg_current;

				ImageButton ibtn = (ImageButton) findViewById(R.id.btn_profile);
				ImageButton button = (ImageButton) findViewById(R.id.tab_button_audio);

				// Flips the quality. High picks ORIGINAL, except on server type 1, which picks
				// NORMAL when no original profile is reported. Low picks LOW and, on servers other
				// than type 1, also turns the handle's audio off. MyView looks up the original
				// profile by id, otherwise by Toolkit.cameraIndex.
				Toolkit.isHDView = !Toolkit.isHDView;

				idimg_current = (Toolkit.isHDView) ? R.drawable.profile_original
						: R.drawable.profile_low;

				if (Toolkit.loginFromMyView) {
					if (Toolkit.isHDView) {
						if (server.getServerType() == 1) {
							if (server.getOriginalProfileById(streamingHandle
									.getCameraNpID())) {
								streamingHandle
										.setCameraStreamProfile(NpDefine.NpStreamProfile.ORIGINAL);
							} else {
								streamingHandle.setCameraStreamProfile(NpDefine.NpStreamProfile.NORMAL);
							}

						} else {
							streamingHandle.setCameraStreamProfile(NpDefine.NpStreamProfile.ORIGINAL);
						}
					} else {
						streamingHandle.setCameraStreamProfile(NpDefine.NpStreamProfile.LOW);
						if (server.getServerType() != 1) {
							streamingHandle.setCameraAudioEnable(false);
						}

					}
				} else {

					if (Toolkit.isHDView) {
						if (server.getServerType() == 1) {
							if (server.getOriginalProfile(Toolkit.cameraIndex)) {
								streamingHandle
										.setCameraStreamProfile(NpDefine.NpStreamProfile.ORIGINAL);
							} else {
								streamingHandle.setCameraStreamProfile(NpDefine.NpStreamProfile.NORMAL);
							}

						} else {
							streamingHandle.setCameraStreamProfile(NpDefine.NpStreamProfile.ORIGINAL);
						}
					} else {
						streamingHandle.setCameraStreamProfile(NpDefine.NpStreamProfile.LOW);
						if (server.getServerType() != 1) {
							streamingHandle.setCameraAudioEnable(false);
						}

					}
				}

				// wait for the thread
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				ibtn.setBackgroundResource(idimg_current);
				Toolkit.changeProfile = true;

				updateUI();

				// If audio is still enabled, audioStatus is reset to OFF so setAudioThread issues
				// SetAudioOn again for the stream with the new profile.
				if (streamingHandle.getCameraAudioEnable()) {
					audioStatus = AUDIO_OFF;
					setAudioThread(500);
				}

				server.getServerType();

			}
		});

		// set the button function
		int[][] layoutValue = {

		{ R.id.camear_grid_layout01, R.id.camear_grid_layout02,
				R.id.camear_grid_layout03, R.id.camear_grid_layout04,
				R.id.camear_grid_layout05, R.id.camear_grid_layout06 },
				{ 1, 2, 3, 4, 5, 6 } };

		// Each grid button is paired with a layout type from 1 to 6. Type 1 is this single view
		// and does nothing. Other types save themselves as the default for the server or the
		// MyView entry, reset Toolkit.cameraIndex to 0 and leave through onBackPressed, which
		// disconnects all cameras.
		for (int index = 0; index < layoutValue[0].length; ++index) {

			ImageButton layout = (ImageButton) findViewById(layoutValue[0][index]);
			final int type = layoutValue[1][index];

			layout.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (type != 1) {

						if (!Toolkit.loginFromMyView) {

							// reserver the display active to onPause state;
							streamingHandle
									.setCameraStatus(CameraStreamingHandle.CameraDisconnecting);
							// set the default layout
							app.serverDefaultLayoutList.set(serverIndex,
									String.valueOf(type));
							app.saveServerDefaultLayoutCfg();

						} else {

							// reserver the display active to onPause state;
							streamingHandle
									.setCameraStatus(CameraStreamingHandle.CameraDisconnecting);
							// set myview default layout
							app.myViewDefaultLayoutList.set(myViewSeverIndex,
									String.valueOf(type));
							app.saveMyViewDefaultLayoutCfg();

						}

						Toolkit.cameraIndex = 0;
						Toolkit.gotoSingleCameraByLayout = false;

						onBackPressed();
					}
				}
			});

		}

	}

	/**
	 * Only server types 1, 3 and 4 are refreshed, and in MyView only while the server is logged
	 * in. Audio and PTZ info are fetched for the camera's NpID, then the server's own data is
	 * updated through updatePTZAudioInfo.
	 */
	private void updateDeviceInfo() {

		if (server.getServerType() == 1
				|| server.getServerType() == 3
				|| server.getServerType() == 4) {
			if (Toolkit.loginFromMyView) {
				if (server.getServerLoginMyView()) {

					app.serverManagerList.get(server.getServerManagerIndex())
							.UpdateAudioInfo(streamingHandle.getCameraNpID());
					app.serverManagerList.get(server.getServerManagerIndex())
							.UpdateDevicePTZInfo(
									streamingHandle.getCameraNpID());
					server.updatePTZAudioInfo(app);
				}
			} else {
				app.serverManager.UpdateAudioInfo(streamingHandle
						.getCameraNpID());
				app.serverManager.UpdateDevicePTZInfo(streamingHandle
						.getCameraNpID());
				server.updatePTZAudioInfo(app);

			}
		}
	}

	/**
	 * Stops at the first camera. Audio, talk and IO polling are stopped and the old listeners
	 * removed while cameraIndex still names the old camera; the index then moves and the new
	 * camera is set up. Toolkit.isHDView is cleared first, so the new camera starts low unless it
	 * reports only one profile.
	 */
	private void previous_camera() {
		if (cameraIndex == 0) {
			return;
		}
		if (streamingHandle == null) {
			return;
		}

		streamingHandle.setCameraAudioEnable(false);
		isRecording = false;
		Toolkit.talkEnable = false;
		querryIOFlag = false;
		// reserver the display active to onPause state;

		streamingHandle.setCameraStatus(CameraStreamingHandle.CameraDisconnecting);

		// MyView listeners are keyed by index and camera id, with the extended id on server type
		// 5; other logins use the index only.
		if (Toolkit.loginFromMyView) {
			if (server.getServerType() == 5) {
				// dis the old id
				server.removeMyViewPacketListener(cameraIndex, preview,
						streamingHandle.getCameraNpIDExt());
				server.removeMyViewCameraListener(cameraIndex, preview,
						streamingHandle.getCameraNpIDExt());
			} else {
				// dis the old id
				server.removeMyViewPacketListener(cameraIndex, preview,
						streamingHandle.getCameraNpID());
				server.removeMyViewCameraListener(cameraIndex, preview,
						streamingHandle.getCameraNpID());
			}
		} else {
			server.removePacketListener(cameraIndex, preview);
			server.removeCameraListener(cameraIndex, preview);
		}
		// reset the translate to default value

		mGLFRenderer.setTranslation(0.0f, 0.0f, null);

		// reset the glsurfaceview;
		mGLFRenderer.update(null, null, null);

		if(NuApplication.packageType == 9){ 
			preview.setBackgroundColor(Color.parseColor("#EEEEEE"));
		}
		
		streamingHandle.setCameraStatus(CameraStreamingHandle.CameraDisconnecting);

		Toolkit.isHDView = false;
		--cameraIndex;

		// Published before the MyView lookup, which resolves the new server and handle from this
		// index.
		Toolkit.cameraIndex = cameraIndex;

		if (Toolkit.loginFromMyView) {

			Toolkit.getMyViewServerAndCamera(app, myViewSeverIndex, cameraIndex);
			server = Toolkit.server;
			streamingHandle = Toolkit.streamingHandle;

		} else {

			streamingHandle = server.getCameraInfo(cameraIndex);
		}

		if (streamingHandle != null) {

			// The preview shows the connecting text for the new handle until frames arrive.
			PacketEvent connectingEvent = new PacketEvent(null, 0, getResources().getString(R.string.msg_connecting));
			preview.PacketReceive(streamingHandle, connectingEvent);
			
			if (server.getServerType() == 1
					|| server.getServerType() == 3
					|| server.getServerType() == 4) {
				if (Toolkit.loginFromMyView) {

					if (server.getServerLoginMyView()) {

						app.serverManagerList.get(
								server.getServerManagerIndex()).UpdateAudioInfo(
								streamingHandle.getCameraNpID());
						app.serverManagerList.get(
								server.getServerManagerIndex())
								.UpdateDevicePTZInfo(
										streamingHandle.getCameraNpID());

						server.updatePTZAudioInfo(app);

					}
				} else {

					app.serverManager.UpdateAudioInfo(streamingHandle
							.getCameraNpID());
					app.serverManager.UpdateDevicePTZInfo(streamingHandle
							.getCameraNpID());
					server.updatePTZAudioInfo(app);

				}
			}

			// Same setup order as onResume: layout, button wiring, profile, connecting status,
			// then the audio and talk buttons.
			initActivityLayout();
			enableOpenglUiThread();

			setConnectingProfileType(streamingHandle);
			streamingHandle.setCameraStatus(CameraStreamingHandle.CameraConnecting);

			cameraAudioSetting();
			cameraTalkSetting();

			TextView textViewCameraName = (TextView) findViewById(R.id.dptz_camera_name);
			textViewCameraName.setText(streamingHandle.getName());

			TextView myTextView;
			myTextView = (TextView) findViewById(R.id.cameracount_textview);

			// Listeners for the new camera are added only after the layout is rebuilt, so they are
			// registered on the new preview instance.
			if (Toolkit.loginFromMyView) {
				if (server.getServerType() == 5) {
					// enable the new id
					server.addMyViewPacketListener(cameraIndex, preview,
							streamingHandle.getCameraNpIDExt());
					server.addMyViewCameraListener(cameraIndex, preview,
							streamingHandle.getCameraNpIDExt());

				} else {
					// enable the new id
					server.addMyViewPacketListener(cameraIndex, preview,
							streamingHandle.getCameraNpID());
					server.addMyViewCameraListener(cameraIndex, preview,
							streamingHandle.getCameraNpID());
				}

				myTextView
						.setText((new StringBuilder())
								.append((cameraIndex + 1)).append(" / ")
								.append(Toolkit.myViewLoginCameraCount)
								.toString());

			} else {

				server.addPacketListener(cameraIndex, preview);
				server.addCameraListener(cameraIndex, preview);
				myTextView.setText((new StringBuilder())
						.append((cameraIndex + 1)).append(" / ")
						.append(server.cameraSize()).toString());

			}

		}

		invalidateOptionsMenu();

		// Cleared so a later resume takes the plain branch of the audio setup.
		Toolkit.audioCheck = false;

		updateUI();

	}

	/**
	 * Mirror of previous_camera for the next index, bounded by the last camera. The count comes
	 * from the MyView entry's camera list or from server.cameraSize(); with 4 cameras, index 3
	 * returns at once.
	 */
	private void next_camera() {
		if (streamingHandle == null) {
			return;
		}
		if (Toolkit.loginFromMyView) {
			if (cameraIndex == app.myViewServerInfoList.get(myViewSeverIndex)
					.getCameraList().size() - 1) {
				return;
			}
		} else {
			if (cameraIndex == server.cameraSize() - 1) {
				return;
			}
		}
		streamingHandle.setCameraAudioEnable(false);
		isRecording = false;
		Toolkit.talkEnable = false;
		querryIOFlag = false;
		// reserver the display active to onPause state;
		streamingHandle.setCameraStatus(CameraStreamingHandle.CameraDisconnecting);

		if (Toolkit.loginFromMyView) {
			if (server.getServerType() == 5) {
				// dis the old id
				server.removeMyViewPacketListener(cameraIndex, preview,
						streamingHandle.getCameraNpIDExt());
				server.removeMyViewCameraListener(cameraIndex, preview,
						streamingHandle.getCameraNpIDExt());
			} else {
				// dis the old id
				server.removeMyViewPacketListener(cameraIndex, preview,
						streamingHandle.getCameraNpID());
				server.removeMyViewCameraListener(cameraIndex, preview,
						streamingHandle.getCameraNpID());
			}
		} else {

			server.removePacketListener(cameraIndex, preview);
			server.removeCameraListener(cameraIndex, preview);
		}
		// reset the translate to default value

		mGLFRenderer.setTranslation(0.0f, 0.0f, null);

		// reset the glsurfaceview;
		mGLFRenderer.update(null, null, null);
		
		if(NuApplication.packageType == 9){
			preview.setBackgroundColor(Color.parseColor("#EEEEEE"));
		}

		streamingHandle.setCameraStatus(CameraStreamingHandle.CameraDisconnecting);

		Toolkit.isHDView = false;
		// The other steps run in the same order as in previous_camera, for the same reasons.
		++cameraIndex;

		Toolkit.cameraIndex = cameraIndex;

		if (Toolkit.loginFromMyView) {

			Toolkit.getMyViewServerAndCamera(app, myViewSeverIndex, cameraIndex);
			server = Toolkit.server;
			streamingHandle = Toolkit.streamingHandle;

		} else {

			streamingHandle = server.getCameraInfo(cameraIndex);
		}

		if (streamingHandle != null) {
			
			PacketEvent connectingEvent = new PacketEvent(null, 0, getResources().getString(R.string.msg_connecting));
			preview.PacketReceive(streamingHandle, connectingEvent);
			
			if (server.getServerType() == 1
					|| server.getServerType() == 3
					|| server.getServerType() == 4) {
				if (Toolkit.loginFromMyView) {
					if (server.getServerLoginMyView()) {

						app.serverManagerList.get(
								server.getServerManagerIndex()).UpdateAudioInfo(
								streamingHandle.getCameraNpID());
						app.serverManagerList.get(
								server.getServerManagerIndex())
								.UpdateDevicePTZInfo(
										streamingHandle.getCameraNpID());

						server.updatePTZAudioInfo(app);

					}
				} else {
					app.serverManager.UpdateAudioInfo(streamingHandle
							.getCameraNpID());
					app.serverManager.UpdateDevicePTZInfo(streamingHandle
							.getCameraNpID());
					server.updatePTZAudioInfo(app);

				}
			}

			initActivityLayout();
			enableOpenglUiThread();

			setConnectingProfileType(streamingHandle);
			streamingHandle.setCameraStatus(CameraStreamingHandle.CameraConnecting);

			cameraAudioSetting();
			cameraTalkSetting();

			TextView myTextView;
			myTextView = (TextView) findViewById(R.id.cameracount_textview);

			TextView textViewCameraName = (TextView) findViewById(R.id.dptz_camera_name);
			textViewCameraName.setText(streamingHandle.getName());

			if (Toolkit.loginFromMyView) {
				if (server.getServerType() == 5) {
					// enable the new id
					server.addMyViewPacketListener(cameraIndex, preview,
							streamingHandle.getCameraNpIDExt());
					server.addMyViewCameraListener(cameraIndex, preview,
							streamingHandle.getCameraNpIDExt());
				} else {
					// enable the new id
					server.addMyViewPacketListener(cameraIndex, preview,
							streamingHandle.getCameraNpID());
					server.addMyViewCameraListener(cameraIndex, preview,
							streamingHandle.getCameraNpID());
				}

				myTextView
						.setText((new StringBuilder())
								.append((cameraIndex + 1)).append(" / ")
								.append(Toolkit.myViewLoginCameraCount)
								.toString());

			} else {

				server.addPacketListener(cameraIndex, preview);
				server.addCameraListener(cameraIndex, preview);
				myTextView.setText((new StringBuilder())
						.append((cameraIndex + 1)).append(" / ")
						.append(server.cameraSize()).toString());
			}

		}

		invalidateOptionsMenu();
		updateUI();
		Toolkit.audioCheck = false;

	}

	/**
	 * Used by the select dialog and only with non-MyView index-based listeners. index is the list
	 * position among the server's stream handles, and the caller already skips the current camera.
	 */
	private void change_camera(int index) {
		if (streamingHandle == null) {
			return;
		}
		streamingHandle.setCameraAudioEnable(false);
		isRecording = false;
		Toolkit.talkEnable = false;
		querryIOFlag = false;
		Toolkit.isHDView = false;
		// change the button to correct state;
		streamingHandle.setCameraStatus(CameraStreamingHandle.CameraDisconnecting);
		server.removePacketListener(cameraIndex, preview);
		server.removeCameraListener(cameraIndex, preview);
		streamingHandle.setCameraStatus(CameraStreamingHandle.CameraDisconnecting);
		invalidateOptionsMenu();
		// reset the translate to default value

		mGLFRenderer.setTranslation(0.0f, 0.0f, null);

		// reset the glsurfaceview;
		mGLFRenderer.update(null, null, null);

		cameraIndex = index;
		Toolkit.cameraIndex = index;
		
		// At this point streamingHandle is still the old handle; the new one is fetched on the
		// next line.
		PacketEvent connectingEvent = new PacketEvent(null, 0, getResources().getString(R.string.msg_connecting));
		preview.PacketReceive(streamingHandle, connectingEvent);
		
		streamingHandle = server.getCameraInfo(cameraIndex);

		if (streamingHandle != null) {

			if (server.getServerType() == 1
					|| server.getServerType() == 3
					|| server.getServerType() == 4) {

				app.serverManager.UpdateAudioInfo(streamingHandle.getCameraNpID());
				app.serverManager.UpdateDevicePTZInfo(streamingHandle.getCameraNpID());
				server.updatePTZAudioInfo(app);
			}

			initActivityLayout();
			enableOpenglUiThread();
			setConnectingProfileType(streamingHandle);
			streamingHandle.setCameraStatus(CameraStreamingHandle.CameraConnecting);

			cameraAudioSetting();
			cameraTalkSetting();

			TextView myTextView;
			myTextView = (TextView) findViewById(R.id.cameracount_textview);

			TextView textViewCameraName = (TextView) findViewById(R.id.dptz_camera_name);
			textViewCameraName.setText(streamingHandle.getName());

			server.addPacketListener(cameraIndex, preview);
			server.addCameraListener(cameraIndex, preview);
			myTextView.setText((new StringBuilder()).append((cameraIndex + 1))
					.append(" / ").append(server.cameraSize()).toString());

		}

		invalidateOptionsMenu();
		updateUI();
		Toolkit.audioCheck = false;


	}

	/**
	 * Empty on purpose here: the server delivers packets to the preview passed to
	 * addPacketListener, not to this activity.
	 */
	@Override
	public void PacketReceive(CameraStreamingHandle csHandle, PacketEvent event) {

	}

	/**
	 * Only server type 1 is asked whether the camera has audio. The condition reads (support &&
	 * type 1) || not type 1, so every other type counts as supporting audio: type 3 is enabled,
	 * and type 1 with no support is disabled.
	 */
	private void cameraAudioSetting() {

		ImageButton button = (ImageButton) findViewById(R.id.tab_button_audio);

		// Setting this ends any audio thread still running for the previous camera; callers that
		// want audio clear it again before starting a new thread.
		leaveSetAudioState = true;

		boolean support = false;
		if (Toolkit.loginFromMyView
				&& server.getServerType() == 1) {
			support = server.getCamSupporAudioById(streamingHandle
					.getCameraNpID());
		} else {
			if (server.getServerType() == 1) {
				support = server.getCamSupporAudio(cameraIndex);
			}
		}

		if (support == true
				&& server.getServerType() == 1
				|| (server.getServerType() != 1)) {
			cameraAudioSupport = true;
			button.setBackgroundResource(R.drawable.audio_off_button);

			audioStatus = AUDIO_OFF;

			button.setEnabled(true);

		} else {

			button.setBackgroundResource(R.drawable.audio_disable_disable);

			audioStatus = AUDIO_DISABLE;

			cameraAudioSupport = false;
			button.setEnabled(false);
		}
	}

	private void cameraTalkSetting() {
		ImageButton talkButton = (ImageButton) findViewById(R.id.tab_button_talk);
		// Talk is offered only on server types 1, 3 and 4, and then only when the device
		// capability reports it.
		if (server.getServerType() != 1
				&& server.getServerType() != 4
				&& server.getServerType() != 3) {
			talkButton.setBackgroundResource(R.drawable.talk_disable_button);
			talkButton.setEnabled(false);
			return;
		}

		NpDeviceCapability outDevCap = new NpDeviceCapability();
		if (Toolkit.loginFromMyView) {
			app.serverManagerList.get(server.getServerManagerIndex())
					.GetDeviceCapability(streamingHandle.getCameraNpID(),
							outDevCap);
		} else {
			app.serverManager.GetDeviceCapability(
					streamingHandle.getCameraNpID(), outDevCap);
		}
		// capability 2 is talk
		Boolean isSupportTalk = outDevCap
				.IsSupported(2);

		// The image follows Toolkit.talkEnable, so a talk already running shows as on after a
		// rebuild.
		if (isSupportTalk) {
			if (Toolkit.talkEnable) {
				talkButton.setBackgroundResource(R.drawable.talk_on_button);
				talkButton.setEnabled(true);

			} else {
				talkButton.setBackgroundResource(R.drawable.talk_off_button);
				talkButton.setEnabled(true);
			}

		} else {
			talkButton.setBackgroundResource(R.drawable.talk_disable_button);
			talkButton.setEnabled(false);
		}

	}

	/**
	 * The camera id is copied into a fresh NpID or NpIDExtSerializable before the lookup. A false
	 * result locks the view to ORIGINAL, sets Toolkit.isHDView and disables the profile button.
	 * Otherwise the profile follows Toolkit.isHDView by the same rules as the profile button
	 * click.
	 */
	private void setConnectingProfileType(CameraStreamingHandle scs) {

		boolean isResultLow = false;
		if (server.getServerType() == 5) {
			NpIDExtSerializable id = new NpIDExtSerializable();
			id.localID = scs.getCameraNpIDExt().localID;
			id.centralID = scs.getCameraNpIDExt().centralID;
			isResultLow = server.getCamSupportProfileByIdExt(id);
		} else {
			NpID id = new NpID();
			id.localID = scs.getCameraNpID().localID;
			id.centralID = scs.getCameraNpID().centralID;
			isResultLow = server.getCamSupportProfileById(id);

		}

		if (isResultLow == false) {

			Toolkit.isHDView = true;
			ImageButton ibtn = (ImageButton) findViewById(R.id.btn_profile);
			ibtn.setBackgroundResource(R.drawable.profile_original_disable);
			ibtn.setEnabled(false);
			scs.setCameraStreamProfile((NpDefine.NpStreamProfile.ORIGINAL));

		} else {

			if (Toolkit.isHDView) {
				if (server.getServerType() == 1) {
					if (Toolkit.loginFromMyView) {
						if (server.getOriginalProfileById(scs.getCameraNpID())) {
							scs.setCameraStreamProfile((NpDefine.NpStreamProfile.ORIGINAL));
						} else {
							scs.setCameraStreamProfile((NpDefine.NpStreamProfile.NORMAL));
						}

					} else {
						if (server.getOriginalProfile(Toolkit.cameraIndex)) {
							scs.setCameraStreamProfile((NpDefine.NpStreamProfile.ORIGINAL));
						} else {
							scs.setCameraStreamProfile((NpDefine.NpStreamProfile.NORMAL));
						}

					}

				} else {
					scs.setCameraStreamProfile((NpDefine.NpStreamProfile.ORIGINAL));
				}
			} else {
				scs.setCameraStreamProfile((NpDefine.NpStreamProfile.LOW));
			}
			ImageButton ibtn = (ImageButton) findViewById(R.id.btn_profile);
			int idimg_current = (Toolkit.isHDView) ? R.drawable.profile_original
					: R.drawable.profile_low;
			ibtn.setBackgroundResource(idimg_current);
			ibtn.setEnabled(true);

		}

	}

	/**
	 * Polls until a switch call returns 0 or leaveSetAudioState is set. Each pass sleeps
	 * sleepTime, or 200 ms when sleepTime is 0, and calls the server only when the handle reports
	 * connected. With 500 ms and a camera that connects in 3 s, about six passes run before
	 * SetAudioOn. streamingHandle is read on every pass.
	 */
	private void setAudioThread(final int sleepTime) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				setAudioInProgress = true;

				int setAudioResult = -1;
				while (true) {

					if (setAudioResult == 0 || leaveSetAudioState) {
						break;
					}

					// reduce the number of the ui access

					if (sleepTime != 0) {
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {

						if (setAudioResult != 0) {
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

					}

					// audioStatus picks the call: OFF tries SetAudioOn, with the extended id on
					// server type 5, and ON tries SetAudioOff. A failed call is retried on the
					// next pass.
					if (streamingHandle.getCameraStatus() == CameraStreamingHandle.CameraConnected) {

						if (audioStatus == AUDIO_OFF) {

							if (server.getServerType() == 5) {

								setAudioResult = server
										.getLiveViewPlayer()
										.SetAudioOn(
												streamingHandle
														.getCameraNpIDExt());

							} else {

								setAudioResult = server
										.getLiveViewPlayer()
										.SetAudioOn(
												streamingHandle.getCameraNpID());
							}

							if (setAudioResult == 0) {

								audioStatus = AUDIO_ON;
							}

						} else if (audioStatus == AUDIO_ON) {

							setAudioResult = server.getLiveViewPlayer()
									.SetAudioOff();

							if (setAudioResult == 0) {

								audioStatus = AUDIO_OFF;
							}
						}
					}
				}

				// setAudioInProgress is cleared 100 ms after the loop ends, so clicks stay blocked
				// that much longer.
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				setAudioInProgress = false;
			}
		}).start();
	}

	/**
	 * showDialog reuses the dialog made in onCreateDialog, so this runs on every show and rebuilds
	 * the content. Each call sets a new content view, adds the switch and cancel buttons, then one
	 * row per device, where the loop index becomes the map key. The three-second poll starts on
	 * the first show of either dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		Vector IoInput = new Vector<NpSubDeviceExt>();
		Vector IoOutput = new Vector<NpSubDeviceExt>();

		switch (id) {
		case DIALOG_DI:

			dialog.setContentView(R.layout.didialog);
			dialog.setTitle(R.string.msg_di_title);
			ViewGroup Dilinearlayout = (ViewGroup) dialog
					.findViewById(R.id.diLinearLayout01);
			// The cancel button passes id 3, for which onCreateDialog returns null. showDialog
			// then shows nothing, and the button only dismisses this dialog.
			AddButton(dialog, Dilinearlayout, getResources().getString(
					R.string.msg_to_do), DIALOG_DO);
			AddButton(dialog, Dilinearlayout, getResources().getString(
					R.string.msg_cancel), 3);
			IoInput = new Vector<NpSubDeviceExt>();

			NpSubDevice tempDev;
			NpSubDeviceExt tempDevExt;
			if (server.getServerType() == 5) {
				IoInput = server.getCameraIOInputDevice(streamingHandle
						.getCameraNpIDExt());
				for (int diIndex = 0; diIndex < IoInput.size(); diIndex++) {
					tempDevExt = (NpSubDeviceExt) IoInput.get(diIndex);
					AddDiView(dialog, null, tempDevExt, diIndex);
				}

			} else {
				IoInput = server.getCameraIOInputDevice(streamingHandle
						.getCameraNpID());
				for (int diIndex = 0; diIndex < IoInput.size(); diIndex++) {
					tempDev = (NpSubDevice) IoInput.get(diIndex);
					AddDiView(dialog, tempDev, null, diIndex);
				}

			}

			// The static flag lets only the first show start UpdateIO; later shows reuse the poll
			// that is already running.
			if (!querryIOFlag) {
				querryIOFlag = true;
				UpdateIO();
			}
			break;
		case DIALOG_DO:
			dialog.setContentView(R.layout.dodialog);
			dialog.setTitle(R.string.msg_do_title);
			ViewGroup Dolinearlayout = (ViewGroup) dialog
					.findViewById(R.id.doLinearLayout01);
			AddButton(dialog, Dolinearlayout, getResources().getString(
					R.string.msg_to_di), DIALOG_DI);
			AddButton(dialog, Dolinearlayout, getResources().getString(
					R.string.msg_cancel), 3);
			IoOutput = new Vector<NpSubDeviceExt>();

			NpSubDevice dgOutput;
			NpSubDeviceExt dgOutputExt;
			if (server.getServerType() == 5) {
				IoOutput = server.getCameraIOOutputDevice(streamingHandle
						.getCameraNpIDExt());
				for (int doIndex = 0; doIndex < IoOutput.size(); doIndex++) {
					dgOutputExt = (NpSubDeviceExt) IoOutput.get(doIndex);
					AddDoView(dialog, null, dgOutputExt, doIndex);
				}

			} else {
				IoOutput = server.getCameraIOOutputDevice(streamingHandle
						.getCameraNpID());

				for (int doIndex = 0; doIndex < IoOutput.size(); doIndex++) {
					dgOutput = (NpSubDevice) IoOutput.get(doIndex);
					AddDoView(dialog, dgOutput, null, doIndex);
				}

			}
			if (!querryIOFlag) {

				querryIOFlag = true;
				UpdateIO();

			}

			break;
		default:
			break;
		}
	}

	/**
	 * Returns a bare Dialog for the two IO ids and null for any other id; all content is set in
	 * onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_DI:
			dialog = new Dialog(this);

			break;
		case DIALOG_DO:
			dialog = new Dialog(this);

			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * Lists the names of the server's stream handles in order, so a list position is also a camera
	 * index. Picking the camera already shown does nothing.
	 */
	public void selectCamera() {

		AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
		builderSingle.setTitle("Change camera to");

		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
				this, android.R.layout.select_dialog_singlechoice);

		for (int i = 0; i < server.getCameraStreamingHandleVector().size(); i++) {
			arrayAdapter.add(server
					.getCameraStreamingHandleVector().get(i).getName());
		}
		builderSingle.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builderSingle.setAdapter(arrayAdapter,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which != Toolkit.cameraIndex)
							change_camera(which);

					}
				});
		builderSingle.show();

	}

	/**
	 * Takes the device lists once, from the handle current when the poll starts. Every three
	 * seconds it reads each device's status and compares it with the status map. A change updates
	 * the map and posts the new image to the UI thread. The flag is checked after the sleep and
	 * between devices, so a stop takes effect within one device call.
	 */
	public void UpdateIO() {
		querryIOthread = new Thread(new Runnable() {
			public void run() {

				NpSubDevice tempDev = null;
				NpSubDeviceExt tempDevExt = null;
				Vector InputVector;
				Vector OutputVector;
				// the poll's own status, apart from the one the dialog rows and clicks use
				NpDIOStatus ioStatus = new NpDIOStatus();
				if (server.getServerType() == 5) {
					InputVector = server.getCameraIOInputDevice(streamingHandle
							.getCameraNpIDExt());
					OutputVector = server.getCameraIOOutputDevice(streamingHandle
							.getCameraNpIDExt());
				} else {
					InputVector = server.getCameraIOInputDevice(streamingHandle
							.getCameraNpID());
					OutputVector = server.getCameraIOOutputDevice(streamingHandle
							.getCameraNpID());
				}
				while (querryIOFlag) {

					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					for (int innerIndex = 0; innerIndex < InputVector.size(); innerIndex++) {
						if (!querryIOFlag) {
							break;
						}
						if (server.getServerType() == 5) {
							tempDevExt = ((NpSubDeviceExt) InputVector
									.elementAt(innerIndex));
						} else {
							tempDev = (NpSubDevice) InputVector
									.elementAt(innerIndex);
						}
						ImageButton DiButton;
						// Row buttons are keyed by the same index that AddDiView received; before
						// the dialog rows exist the lookup returns null and the device is skipped.
						DiButton = InputMapPinidBtn.get(innerIndex);
						if (DiButton != null) {
							if (server.getServerType() == 5) {
								if (Toolkit.loginFromMyView) {
									app.serverManagerList.get(
											server.getServerManagerIndex())
											.GetDIOStatus(tempDevExt.id,
													ioStatus);
								} else {
									app.serverManager.GetDIOStatus(
											tempDevExt.id, ioStatus);
								}
							} else {
								if (Toolkit.loginFromMyView) {
									app.serverManagerList.get(
											server.getServerManagerIndex())
											.GetDIOStatus(tempDev.id, ioStatus);
								} else {
									app.serverManager.GetDIOStatus(
											tempDev.id, ioStatus);
								}
							}

							// addInputInfoToMap always fills the button map and the status map
							// together, so a row with a button also has a status to unbox.
							boolean DiStatus = InputMapPinidStatus
									.get(innerIndex);

							if ((DiStatus != ioStatus.m_is_on)) {
								// Update to hash map
								UpdateInputInfoToMap(innerIndex,
										ioStatus.m_is_on);
								setIoButtonResource(ioStatus.m_is_on, DiButton);
							}
						}
					}
					if (!querryIOFlag) {
						break;
					}
					for (int OutputIndex = 0; OutputIndex < OutputVector.size(); OutputIndex++) {
						if (!querryIOFlag) {
							break;
						}
						if (server.getServerType() == 5) {
							tempDevExt = (NpSubDeviceExt) OutputVector
									.elementAt(OutputIndex);
						} else {
							tempDev = (NpSubDevice) OutputVector
									.elementAt(OutputIndex);
						}
						ImageButton DoButton;
						DoButton = OutputMapPinidBtn.get(OutputIndex);
						int getStatusResult;
						if (DoButton != null) {
							boolean DoStatus = OutputMapPinidStatus
									.get(OutputIndex);

							if (server.getServerType() == 5) {
								if (Toolkit.loginFromMyView) {
									getStatusResult = app.serverManagerList
											.get(server.getServerManagerIndex())
											.GetDIOStatus(tempDevExt.id,
													ioStatus);
								} else {
									getStatusResult = app.serverManager
											.GetDIOStatus(tempDevExt.id,
													ioStatus);
								}

							} else {
								if (Toolkit.loginFromMyView) {
									getStatusResult = app.serverManagerList
											.get(server.getServerManagerIndex())
											.GetDIOStatus(tempDev.id, ioStatus);
								} else {
									getStatusResult = app.serverManager
											.GetDIOStatus(tempDev.id, ioStatus);
								}
							}

							// Outputs are redrawn only when GetDIOStatus returns 0; the input pass
							// above uses the status whatever the result.
							if (getStatusResult == 0) {
								if (DoStatus != ioStatus.m_is_on) {
									// Update to hash map
									UpdateOutputInfoToMap(OutputIndex,
											ioStatus.m_is_on);
									setIoButtonResource(ioStatus.m_is_on,
											DoButton);
								}
							}
						}
					}
					if (!querryIOFlag) {
						break;
					}
				}
			}
		});
		querryIOthread.start();
	}

	/**
	 * Inflates one row into the dialog's list and takes it as the last child. It fills the shared
	 * ioStatus synchronously, sets the image, adds a separator and records the button and state
	 * under pinid. Name width is display width minus ioWidth; for example, 720 px gives 665.
	 */
	private void AddDiView(final Dialog didialog,
			final NpSubDevice DiButtonDidialog,
			final NpSubDeviceExt DiButtonDidialogExt, final int pinid) {
		ImageButton ImgBtnDiStatus;

		// add sub view
		ViewGroup root1 = (ViewGroup) didialog
				.findViewById(R.id.diLinearLayout01);

		root1.setMinimumHeight(25);

		LayoutInflater factory = LayoutInflater.from(this);
		factory.inflate(R.layout.dilayout, root1, true);

		View view1 = root1.getChildAt(root1.getChildCount() - 1);
		TextView diname = (TextView) view1.findViewById(R.id.diontextView1);
		ImgBtnDiStatus = (ImageButton) view1.findViewById(R.id.dionimageView1);

		ImgBtnDiStatus.setBackgroundDrawable(null);

		int dialogWidth = didialog.getWindow().getWindowManager()
				.getDefaultDisplay().getWidth();
		diname.setWidth(dialogWidth - ioWidth);
		diname.setEllipsize(TextUtils.TruncateAt.END);
		diname.setSingleLine();

		// Update name and status
		if (server.getServerType() == 5) {
			diname.setText(DiButtonDidialogExt.name);
			if (Toolkit.loginFromMyView) {
				app.serverManagerList.get(
						server.getServerManagerIndex()).GetDIOStatus(
						DiButtonDidialogExt.id, ioStatus);
			} else {
				app.serverManager.GetDIOStatus(
						DiButtonDidialogExt.id, ioStatus);
			}
		} else {
			diname.setText(DiButtonDidialog.name);
			if (Toolkit.loginFromMyView) {
				app.serverManagerList.get(
						server.getServerManagerIndex()).GetDIOStatus(
						DiButtonDidialog.id, ioStatus);
			} else {
				app.serverManager.GetDIOStatus(
						DiButtonDidialog.id, ioStatus);
			}
		}

		setImgBtnResources(ioStatus.m_is_on, ImgBtnDiStatus);

		addLine(root1);

		// Update to hash map
		addInputInfoToMap(pinid, ImgBtnDiStatus, ioStatus.m_is_on);
	}

	/**
	 * Builds an output row like AddDiView and also makes its button toggle the output.
	 */
	private void AddDoView(final Dialog dodialog,
			final NpSubDevice DoButtonDodialog,
			final NpSubDeviceExt DoButtonDodialogExt, final int pinid) {
		final ImageButton ImgBtnDoStatus;

		int dialogWidth;

		// add sub view
		ViewGroup root = (ViewGroup) dodialog
				.findViewById(R.id.doLinearLayout01);

		LayoutInflater factory = LayoutInflater.from(this);
		factory.inflate(R.layout.dolayout, root, true);

		View view1 = root.getChildAt(root.getChildCount() - 1);
		TextView doname = (TextView) view1.findViewById(R.id.dotextView);
		ImgBtnDoStatus = (ImageButton) view1.findViewById(R.id.doImageButton);

		ImgBtnDoStatus.setBackgroundDrawable(null);
		dialogWidth = dodialog.getWindow().getWindowManager()
				.getDefaultDisplay().getWidth();
		doname.setWidth(dialogWidth - ioWidth);
		doname.setEllipsize(TextUtils.TruncateAt.END);
		doname.setSingleLine();

		// Update name and status
		if (server.getServerType() == 5) {
			doname.setText(DoButtonDodialogExt.name);
			if (Toolkit.loginFromMyView) {
				app.serverManagerList.get(
						server.getServerManagerIndex()).GetDIOStatus(
						DoButtonDodialogExt.id, ioStatus);
			} else {
				app.serverManager.GetDIOStatus(
						DoButtonDodialogExt.id, ioStatus);
			}
		} else {
			doname.setText(DoButtonDodialog.name);
			if (Toolkit.loginFromMyView) {
				app.serverManagerList.get(
						server.getServerManagerIndex()).GetDIOStatus(
						DoButtonDodialog.id, ioStatus);
			} else {
				app.serverManager.GetDIOStatus(
						DoButtonDodialog.id, ioStatus);
			}
		}

		// Add line
		addLine(root);

		setImgBtnResources(ioStatus.m_is_on, ImgBtnDoStatus);

		// Update to hash map
		addOutputInfoToMap(pinid, ImgBtnDoStatus, ioStatus.m_is_on);

		ImgBtnDoStatus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean doControl;
				if (server.getServerType() == 5)
					doControl = server.getIOPrivilege(DoButtonDodialogExt.id);
				else
					doControl = server.getIOPrivilege(DoButtonDodialog.id);
				// Without IO privilege the click does nothing. Otherwise the current state is read
				// first and the opposite image shown at once; a state that is on sends 0 to turn
				// it off, and a state that is off sends 1. The map records the new state, so the
				// next poll redraws the row only if the device reports otherwise.
				if (doControl) {
					server.isDoClicked = true;
					if (server.getServerType() == 5) {
						if (Toolkit.loginFromMyView) {
							app.serverManagerList.get(
									server.getServerManagerIndex())
									.GetDIOStatus(DoButtonDodialogExt.id,
											ioStatus);
						} else {
							app.serverManager.GetDIOStatus(
									DoButtonDodialogExt.id, ioStatus);
						}

					} else {
						if (Toolkit.loginFromMyView) {
							app.serverManagerList.get(
									server.getServerManagerIndex())
									.GetDIOStatus(DoButtonDodialog.id,
											ioStatus);
						} else {
							app.serverManager.GetDIOStatus(
									DoButtonDodialog.id, ioStatus);
						}
					}

					setImgBtnResources(!ioStatus.m_is_on, ImgBtnDoStatus);

					// toggle the output: 0 = off, 1 = on
					if (server.getServerType() == 5) {
						if (ioStatus.m_is_on) {
							if (Toolkit.loginFromMyView) {
								app.serverManagerList.get(
										server.getServerManagerIndex())
										.ControlDigitalOutput(
												DoButtonDodialogExt.id,
												0);
							} else {
								app.serverManager
										.ControlDigitalOutput(
												DoButtonDodialogExt.id,
												0);
							}

							UpdateOutputInfoToMap(pinid, false);
						} else {
							if (Toolkit.loginFromMyView) {
								app.serverManagerList
										.get(server.getServerManagerIndex())
										.ControlDigitalOutput(
												DoButtonDodialogExt.id,
												1);
							} else {
								app.serverManager
										.ControlDigitalOutput(
												DoButtonDodialogExt.id,
												1);
							}
							UpdateOutputInfoToMap(pinid, true);
						}
					} else {
						if (ioStatus.m_is_on) {
							if (Toolkit.loginFromMyView) {
								app.serverManagerList
										.get(server.getServerManagerIndex())
										.ControlDigitalOutput(
												DoButtonDodialog.id,
												0);
							} else {
								app.serverManager
										.ControlDigitalOutput(
												DoButtonDodialog.id,
												0);
							}
							UpdateOutputInfoToMap(pinid, false);
						} else {
							if (Toolkit.loginFromMyView) {
								app.serverManagerList
										.get(server.getServerManagerIndex())
										.ControlDigitalOutput(
												DoButtonDodialog.id,
												1);
							} else {
								app.serverManager
										.ControlDigitalOutput(
												DoButtonDodialog.id,
												1);
							}
							UpdateOutputInfoToMap(pinid, true);
						}
					}
				}
			}

		});
	}

	/**
	 * Remove then put has the same effect as a single put on a HashMap: the entry for that row
	 * index is replaced.
	 */
	private void UpdateInputInfoToMap(int index, boolean Status) {
		InputMapPinidStatus.remove(index);
		InputMapPinidStatus.put(index, Status);
	}

	private void UpdateOutputInfoToMap(int index, boolean Status) {

		OutputMapPinidStatus.remove(index);
		OutputMapPinidStatus.put(index, Status);
	}

	/**
	 * Called once per dialog row; a rebuild overwrites the entries that share an index.
	 */
	private void addInputInfoToMap(int index, ImageButton ImgBtn, boolean Status) {
		InputMapPinidBtn.put(index, ImgBtn);
		InputMapPinidStatus.put(index, Status);
	}

	private void addOutputInfoToMap(int index, ImageButton ImgBtn,
			boolean Status) {
		OutputMapPinidBtn.put(index, ImgBtn);
		OutputMapPinidStatus.put(index, Status);
	}

	/**
	 * Opens the destination dialog and then dismisses the one holding the button.
	 */
	private void AddButton(final Dialog dialog, ViewGroup root,
			final String SetButtonText, final int Destination) {
		// Add button that opens the destination dialog
		Button goDoButton = new Button(this);
		goDoButton.setText(SetButtonText);
		goDoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				showDialog(Destination);
				dialog.dismiss();

			}
		});
		root.addView(goDoButton);

	}

	/**
	 * A one-pixel black separator added after each IO row.
	 */
	private void addLine(ViewGroup root) {
		View line = new View(this);
		line.setBackgroundColor(Color.BLACK);
		line.setMinimumHeight(1);
		root.addView(line);
	}

	/**
	 * Sets the image directly, so it must run on the UI thread; the poll thread uses
	 * setIoButtonResource, which posts the change.
	 */
	private void setImgBtnResources(boolean IoStatus, ImageButton IoButton) {
		if (IoStatus == true) {
			IoButton.setImageResource(R.drawable.deviceon);
		} else {
			IoButton.setImageResource(R.drawable.deviceoff);
		}
	}

	private void setIoButtonResource(final boolean status,
			final ImageButton ioButton) {
		if (status) {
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

	/**
	 * IOCommand with command 301 is tried first; on false a commander is created, and IOCommand is
	 * called again in either case. The dismiss listener it installs does nothing.
	 */
	private void createDioCommander(Dialog dialog) {

		Command io = new Command(301);

		if (server.IOCommand(io) == false) {

			server.createCommander();

		}

		server.IOCommand(io);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {

			}
		});
	}

	/**
	 * A non-zero rate is appended to the message; for example, 12000 adds " - 12000Hz".
	 */
	private void showTalkFailDialog(int nSampleRate) {
		String msg = getResources().getString(R.string.msg_talk_init_fail_alert);
		if (nSampleRate != 0) {
			msg += " - " + nSampleRate + "Hz";
		}

		AlertDialog.Builder talkAlertDialog = new AlertDialog.Builder(this);
		talkAlertDialog.setTitle(R.string.msg_warning);
		talkAlertDialog.setIcon(0); // not display icon
		talkAlertDialog.setMessage(msg);
		talkAlertDialog.setPositiveButton(R.string.msg_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		talkAlertDialog.show();
	}

	/**
	 * Rates checked after recorder setup fails, to choose between the rate-specific and the
	 * generic talk alert.
	 */
	private int[] talkSupportSampleRate = { 8000, 11025, 16000, 22050, 44100 };

	/**
	 * Records from the microphone and sends each buffer of cameraRecBufSize bytes through the
	 * camera's manager. It stops when isRecording or talkEnable is cleared or a send returns
	 * non-zero, then stops the recorder, disables talk and resets the button on the UI thread. Any
	 * Throwable, such as startRecording's IllegalStateException, ends the thread with nothing
	 * reported.
	 */
	class recordPlayThread extends Thread {

		@Override
		public void run() {
			try {

				byte[] buffer = new byte[cameraRecBufSize];
				
				recorder.startRecording();
				int sendAudioResult;
				while (isRecording && Toolkit.talkEnable) {
					recorder.read(buffer, 0, cameraRecBufSize);
					if (Toolkit.loginFromMyView) {
						sendAudioResult = app.serverManagerList
								.get(server.getServerManagerIndex())
								.SendAudioPacket(buffer, cameraRecBufSize);
					} else {
						sendAudioResult = app.serverManager.SendAudioPacket(
								buffer, cameraRecBufSize);
					}

					if (sendAudioResult != 0) {
						isRecording = false;
					}
				}
				recorder.stop();

				if (Toolkit.loginFromMyView) {
					app.serverManagerList.get(server.getServerManagerIndex())
							.DisableTalk();
				} else {
					app.serverManager.DisableTalk();
				}
				isRecording = false;

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						ImageButton talkButton = (ImageButton) findViewById(R.id.tab_button_talk);
						talkButton.setBackgroundResource(R.drawable.talk_off_button);
					}
				});

			} catch (Throwable t) {

			}
		}
	};

	/**
	 * Prints available memory in MiB, using availMem / 1048576; for example, 1.5 GiB prints 1536.
	 */
	class readcpuMemory extends Thread {
		public void run() {
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) CameraDPTZActivity.this
					.getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			long availableMegs = mi.availMem / 1048576L;
			System.out.println("2 availableMegs=" + availableMegs);

		}
	}

	/**
	 * Gestures forwarded by the preview, which zoom and pan the preview itself rather than the GL
	 * renderer. On ACTION_UP, a double tap restores the preview's scale and translation, unless
	 * the up ends a pinch. At preview scale 1 (or 0) a swipe changes camera, as in onTouchEvent.
	 */
	@Override
	public void passTouchEvent(MotionEvent event) {

		int action = 0x00FF & event.getAction();

		if (action == MotionEvent.ACTION_DOWN) {
			firstPoint.set((int) event.getX(), (int) event.getY());
			firstPointWithoutReset.set((int) event.getX(), (int) event.getY());
			resetHideTimer();
		} else if (action == MotionEvent.ACTION_POINTER_DOWN) {

			int ptr2 = event.findPointerIndex(1);
			if (ptr2 > event.getPointerCount() || ptr2 < 0) {
				return;
			}
			secondPoint.set((int) event.getX(ptr2), (int) event.getY(ptr2));

		} else if (action == MotionEvent.ACTION_UP) {
			// Check double touch to reset

			if (!upEventFromMoveAction) {

				if (lastTouchUpTime == 0) {
					lastTouchUpTime = event.getEventTime();
				} else {
					if (event.getEventTime() - lastTouchUpTime < 300) {
						preview.restoreScaleTranslate();
					}
					lastTouchUpTime = 0;
				}
			} else if (upEventFromMoveAction) {
				upEventFromMoveAction = false;
			}

			float scale = preview.getScale();
			if (scale == 1.0f || scale == 0.0f) {
				if (multiTouch == false) {
					float deltaX = event.getX() - firstPointWithoutReset.x;
					float deltaY = event.getY() - firstPointWithoutReset.y;
					int dirFlag = Toolkit.getDirection(deltaX, deltaY,
							PAGE_SENSITIVE);

					if ((dirFlag & 0x0001) != 0) {
						if (server.isLogout == false) {
							previous_camera();
						}
					} else if ((dirFlag & 0x0004) != 0) {
						if (server.isLogout == false) {
							next_camera();
						}
					}
				}
			}

		} else if (action == MotionEvent.ACTION_POINTER_UP) {
			singleTouch = false;
			multiTouch = false;
			firstPoint.set(secondPoint.x, secondPoint.y);
		} else if (action == MotionEvent.ACTION_MOVE) {
			int w = preview.getPreviewWidth();
			int h = preview.getPreviewHeight();
			float previous = preview.getScale();
			float deltaX = 0, deltaY = 0;
			// this move's zoom ratio (1 unless the pinch below changes it), not the GL path's field
			float scale = 1.0f;
			if (event.getPointerCount() == 1) {
				if (!singleTouch) {
					singleTouch = true;
				} else {
					// A one-finger move pans only when its Manhattan distance exceeds
					// TOUCH_SENSITIVE_UNIT. For example, with a unit of 14, a move of (10, 6) has
					// length 16 and pans by (10, 6).
					if (Math.abs(event.getX() - firstPoint.x)
							+ Math.abs(event.getY() - firstPoint.y) > TOUCH_SENSITIVE_UNIT) {
						deltaX = event.getX() - firstPoint.x;
						deltaY = event.getY() - firstPoint.y;
					}
				}
				if (event.getEventTime() - lastTouchUpTime > 1000) {
					lastTouchUpTime = 0;
				}
				firstPoint.set((int) event.getX(), (int) event.getY());
			} else if (event.getPointerCount() > 1
					&& preview.isStreaming == true) {

				int ptr1 = event.findPointerIndex(0);
				int ptr2 = event.findPointerIndex(1);
				if (ptr1 > event.getPointerCount() || ptr2 > event.getPointerCount() || ptr1 < 0 || ptr2 < 0) {
					return;
				}
				float x1 = event.getX(ptr1);
				float x2 = event.getX(ptr2);
				float y1 = event.getY(ptr1);
				float y2 = event.getY(ptr2);

				if (multiTouch == false) {
					multiTouch = true;
				} else {

					double firstLen = Math.sqrt(Math.pow(firstPoint.x
							- secondPoint.x, 2)
							+ Math.pow(firstPoint.y - secondPoint.y, 2));
					double secondLen = Math.sqrt(Math.pow(x1 - x2, 2)
							+ Math.pow(y1 - y2, 2));

					// Changes of one pixel or less leave the zoom alone. The ratio is clamped so
					// that the total zoom stays in [1, 16): with previous at 4, a ratio of 5 would
					// give 20, so it is cut to 16 / 4 = 4.
					if (Math.abs(secondLen - firstLen) > 1) {
						int[] p = preview.getPreviewPadding();
						scale = (float) (secondLen / firstLen);

						if (scale * previous < 1) {
							scale = 1 / previous;
						}
						if (scale * previous >= 16) {
							scale = 16 / previous;
						}

						// Shifts by half the growth so the zoom stays centred; width and height
						// include the preview padding values p[1] and p[3], and p[0] and p[2]. For
						// example, width 1000 with no padding and a ratio of 1.2 gives deltaX =
						// 0.1 × -1000 = -100.
						deltaX = (scale - 1) / 2
								* (-w - p[1] - p[3]);
						deltaY = (scale - 1) / 2
								* (-h - p[0] - p[2]);

						preview.scale(scale);
						upEventFromMoveAction = true;
						lastTouchUpTime = 0;
						Toolkit.scale = scale;
					}
				}

				firstPoint.set((int) x1, (int) y1);
				secondPoint.set((int) x2, (int) y2);
			}
			// From here on, scale is this move's ratio, so previous * scale is the new total zoom.
			float originalTranslateX = preview.getTranslateX();
			float originalTranslateY = preview.getTranslateY();
			float translateX = originalTranslateX + deltaX;

			// keep the scaled image inside the preview bounds
			if (translateX > 0) {
				deltaX = 0 - originalTranslateX;
			}
			if (w * previous * scale + originalTranslateX + deltaX < w) {
				deltaX = w - w * previous * scale - originalTranslateX;
			}

			float translateY = originalTranslateY + deltaY;

			if (translateY > 0) {
				deltaY = 0 - originalTranslateY;
			}
			if (h * previous * scale + originalTranslateY + deltaY < h) {
				deltaY = h - h * previous * scale - originalTranslateY;
			}

			preview.translate(deltaX, deltaY);

		}
		
	}
	
	private Handler   talkUiHandler = new Handler();
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private Handler   handler = new Handler();
	/**
	 * Hides the overlay controls and the action bar, then reposts itself every two seconds. The
	 * controls are hidden again until resetHideTimer or onPause removes the callback.
	 */
	private Runnable   hideUiTimer = new Runnable() {
		public void run() { 
			
	        TextView textView = (TextView) findViewById(R.id.dptz_textview);
	        textView.setVisibility(View.GONE);
	        
	        TextView textViewCameraName = (TextView) findViewById(R.id.dptz_camera_name);
	        textViewCameraName.setVisibility(View.GONE);

	        LinearLayout toolbar = (LinearLayout) findViewById(R.id.camera_dptz_toolbar_layout);
	        toolbar.setVisibility(View.GONE);
	        
	        HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.camera_dptz_scroll_view);
	        scrollView.setVisibility(View.GONE);
	        
	        LinearLayout camera_layout = (LinearLayout) findViewById(R.id.camera_layout);
	        camera_layout.setVisibility(View.GONE);
	        
	        ImageView toolbarleft = (ImageView) findViewById(R.id.camera_dptz_toolbar_left);
	        toolbarleft.setVisibility(View.GONE);
	        
	        ImageView toolbarright = (ImageView) findViewById(R.id.camera_dptz_toolbar_right);
	        toolbarright.setVisibility(View.GONE);
	        
	        TextView textView2 = (TextView) findViewById(R.id.cameracount_textview);
	        getSupportActionBar().hide();
	        textView2.setVisibility(View.GONE);
	        handler.postDelayed(this, 2000);
		}
	};
	 
	/**
	 * Shows every control and the action bar, removes the pending hide and schedules a new one in
	 * two seconds. It runs on touch down, resume and rotation, so a tap at time t keeps the
	 * controls visible until t + 2 s.
	 */
	private void resetHideTimer() {

        TextView textView = (TextView) findViewById(R.id.dptz_textview);
        textView.setVisibility(View.VISIBLE);
        
        TextView textViewCameraName = (TextView) findViewById(R.id.dptz_camera_name);
        textViewCameraName.setVisibility(View.VISIBLE);

        LinearLayout toolbar = (LinearLayout) findViewById(R.id.camera_dptz_toolbar_layout);
        toolbar.setVisibility(View.VISIBLE);
        
        HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.camera_dptz_scroll_view);
        scrollView.setVisibility(View.VISIBLE);
        
        LinearLayout camera_layout = (LinearLayout) findViewById(R.id.camera_layout);
        camera_layout.setVisibility(View.VISIBLE);
        
        ImageView toolbarleft = (ImageView) findViewById(R.id.camera_dptz_toolbar_left);
        toolbarleft.setVisibility(View.VISIBLE);
        
        ImageView toolbarright = (ImageView) findViewById(R.id.camera_dptz_toolbar_right);
        toolbarright.setVisibility(View.VISIBLE);
        
        TextView textView2 = (TextView) findViewById(R.id.cameracount_textview);
        textView2.setVisibility(View.VISIBLE);
        getSupportActionBar().show();
        
        handler.removeCallbacks(hideUiTimer);
        handler.postDelayed(hideUiTimer, 2000);
        
	}

}
