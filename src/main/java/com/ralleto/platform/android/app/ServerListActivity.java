/*
 * Shows the saved servers and saved multi-server views in a two-group expandable list, and drives
 * adding, editing, deleting and logging in to them. Most state lives in the shared NuApplication
 * lists (servers, views, layouts, push lists) and in static Toolkit flags. This activity edits
 * those lists, saves them through the application's save methods and rebuilds the rows with
 * resetServerListPage. Logins run on worker threads that talk to the server through ServerManager,
 * then post back to the UI thread to close the progress dialog and open the next screen. Edits
 * come back through onActivityResult, and deleting a server also prunes the views, push
 * registrations and stored events tied to it.
 */
package com.ralleto.platform.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ParseException;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.drarano.dviewcam.R;
import com.google.android.gcm.GCMRegistrar;
import com.ralleto.liveviewer.MyViewServerHelper;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ServerHelper;
import com.ralleto.liveviewer.ds.EventInfo;
import com.ralleto.liveviewer.ds.MyViewCameraInfo;
import com.ralleto.liveviewer.ds.MyViewServerInfo;
import com.ralleto.liveviewer.ds.NpIDExtSerializable;
import com.ralleto.liveviewer.ds.ServerInfo;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.sdk.NpDeviceExt;
import com.ralleto.sdk.NpDeviceGroup;
import com.ralleto.sdk.NpDeviceGroupExt;
import com.ralleto.sdk.NpIDExt;
import com.ralleto.sdk.NpServer;
import com.ralleto.sdk.NpServerInfo;
import com.ralleto.sdk.NpServerList;
import com.ralleto.sdk.ServerManager;
import com.ralleto.util.Toolkit;
import com.tencent.android.tpush.XGPushConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerListActivity extends SherlockActivity {
	/**
	 * Dialog ids passed to showDialog and removeDialog and built in onCreateDialog.
	 */
	private static final int DIALOG_LOGINING = 2;
	private static final int DIALOG_YES_NO_DELETE_SERVER = 1;

	/**
	 * Diagonal size in inches above which onCreate sets Toolkit.deviceType to 1.
	 */
	private static final double TabletScreenSzie = 6.6;

	/**
	 * Request codes for startActivityForResult. onActivityResult treats REQUEST_ADD as an add and
	 * every other code as an edit. The literal 1 used when starting the scanner and the view
	 * editor equals REQUEST_ADD.
	 */
	private static final int REQUEST_ADD = 1;
	private static final int REQUEST_EDIT = 2;
	private static final int REQUEST_SERVER_CONNECT = 3;
	private static final int REQUEST_P2PSERVER_CONNECT = 4;
	/**
	 * Action codes passed to onClickServer by row taps and the context menu.
	 */
	private static final int BTN_CONNCET = 1;
	private static final int BTN_EDIT = 2;
	private static final int BTN_DELETE = 3;

	/**
	 * Result codes from ServerEditActivity that onActivityResult acts on. Any other result only
	 * closes this screen, and only when no server remains.
	 */
	public static final int RESULT_SAVE = 1;
	public static final int RESULT_SAVE_AND_CONNECT = 2;
	public static final int RESULT_DELETE = 3;
    /**
     * Body of the last blacklist reply in removePushFunction; written from worker threads.
     */
    private static String replyString = "";
	/**
	 * Endpoint that checkLogin posts the saved account credentials to.
	 */
	public static String URL_USER_LOGIN = "https://203.0.113.10/UserAccount/example/login.php";

	private NuApplication app;
	
	private Menu server_list_menu;
	/**
	 * Set by the loginMyView worker once any server of the view logs in. It decides which warning
	 * or screen follows that login.
	 */
	private boolean connectSuccess = false;
	/**
	 * Sent as "Index" to CameraListActivity by loginMyView; nothing in this class changes it from
	 * -1.
	 */
	private int serverIndex = -1;
	/**
	 * Replaced by every resetServerListPage call, so code that keeps an adapter across a rebuild
	 * holds a stale one.
	 */
	ExpandableAdapter viewAdapter = null;
	private Context context;

	private AlertDialog.Builder myViewAlertDialog;

	/**
	 * Name fields of the view-name dialogs. After an empty-name warning, a fresh textInputInDialog
	 * replaces myViewName in the reopened dialog, so the handlers check both fields for text.
	 */
	private EditText textInputInDialog = null;
	private EditText myViewName = null;

	long test = 0;
	
	/**
	 * Row data for the adapter: myServerListView is group 0 and myViewListView is group 1 of
	 * expandableListView. Deletions remove rows here alongside the application lists.
	 */
	List<Map<String, String>> myViewListView = new ArrayList<Map<String, String>>();
	List<Map<String, String>> myServerListView = new ArrayList<Map<String, String>>();
	List<List<Map<String, String>>> expandableListView = new ArrayList<List<Map<String, String>>>();

    AsyncTask<Void, Void, Void> mRegisterTask;
    /**
     * Push token sent when unregistering. It comes from GCMRegistrar when isSupportGCM is true and
     * from XGPushConfig otherwise.
     */
    private String regId;
    /**
     * Refreshed on every onResume; it picks both the token source and the platform name sent to
     * the server.
     */
    private boolean isSupportGCM = false;
    
    private boolean accountLoginSuccess = false;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without system auto-rotate this screen stays portrait. onConfigurationChanged repeats
		// the check and onPause releases the lock.
		int autoRotate = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		if (autoRotate == 0){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		Intent intent = getIntent();
		// Launch data is kept in Toolkit.qrCodeUri. onResume decodes and parses it, then clears
		// it.
		if (intent.getData() != null){
			Toolkit.qrCodeUri = intent.getData();
		}

		this.setContentView(R.layout.server_list_view);

		// Interrupts and drops the background retry of view servers that failed to log in.
		if (Toolkit.retryUnLoginServerThread != null){
			Toolkit.retryUnLoginServerThread.interrupt();
			Toolkit.retryUnLoginServerThread = null;
		}
		
		// Get application
		this.context = this;
		// Static handles let Toolkit and other screens reach this activity and the application.
		Toolkit.currentActivity = this;
		this.app = (NuApplication) this.getApplication();
		Toolkit.nuApp = this.app;
		
		// ServerCountFromInstall is the counter that hands out server ids. A value of 0 means ids
		// were never assigned, so setDefaultServerID seeds the demo entry and numbers the existing
		// servers.
		SharedPreferences settings = getSharedPreferences("Preference", 0);
		int serverCountCheck = settings.getInt("ServerCountFromInstall", 0);
		if (serverCountCheck == 0){
			setDefaultServerID();
		}
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Diagonal from pixels and dpi. For example, 1280x800 px at 213 dpi on both axes gives
		// 6.01 and 3.76 inches. Then sqrt(36.1 + 14.1) ≈ 7.09, which is above 6.6, so the device
		// type becomes 1.
		double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
		double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
		double screenInches = Math.sqrt(x + y);// diagonal screen size in inches
		if (screenInches > TabletScreenSzie){
			Toolkit.deviceType = 1;
		}
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// An Errorcode extra above 0 shows the matching warning. A missing key reads as 0 and
			// shows nothing.
			int errorcode = bundle.getInt("Errorcode");
			if (errorcode > 0) {
				showErrorInfo(errorcode);
			}

			// EditServerInfo is a 1-based server position, and 0 or a missing key means no edit.
			// For example, 2 opens ServerEditActivity with the fields of serverList.get(1). It
			// also stores index 1 in this activity's intent, so onActivityResult updates that
			// entry.
			int serverindex = bundle.getInt("EditServerInfo");
			if (serverindex > 0) {
				RemoteServer server = app.serverList.get(serverindex - 1);
				Intent intent2 = new Intent(this, ServerEditActivity.class);
				Bundle bundle2 = new Bundle();
				this.getIntent().putExtra("SelectedServerIndex", this.app.serverList.indexOf(server));
				bundle2.putBoolean("ServerEdit", true);
				bundle2.putString("ServerName", server.getName());
				bundle2.putString("ServerAddress", server.getHost());
				bundle2.putInt("Port", server.getPort());
				bundle2.putInt("PlaybackPort", server.getPlaybackPort());
				bundle2.putString("UserName", server.getUserName());
				bundle2.putString("Password", server.getPassword());
				bundle2.putInt("ConnectionType", server.getConnectionType());
				bundle2.putString("P2pServerName", server.getP2pServerName());
				bundle2.putString("P2pServerId", server.getP2pServerId());
				bundle2.putString("P2pUserName", server.getP2pUserName());
				bundle2.putString("P2pUserPasswd", server.getP2pUserPasswd());
				bundle2.putInt("SelectedServerIndex", this.app.serverList.indexOf(server));
				intent2.putExtras(bundle2);
				this.startActivityForResult(intent2, REQUEST_EDIT);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Toolkit state is reinitialized on every return to this screen, before any of the
		// branches below read it.
		Toolkit.init();
		
		NuApplication.setCurrentActivity(this);

		// Rows are rebuilt on every resume so they match the shared lists as they are now.
		resetServerListPage();

		Toolkit.loginFromMyView = false;

		isSupportGCM = Toolkit.isSupportGCM(this);

		// Only one branch runs, in this order: automatic view login, automatic login after a QR
		// code, pending QR launch data, QR-added server, pending server camera selection, and
		// otherwise a retry of pending push unregistrations.
		if (Toolkit.autoLoginMyView == true) {
			Toolkit.myViewUnLoginServerList = new ArrayList<>();
			Toolkit.retryLoginMsgTypeList = new ArrayList<>();
			try {
				// Pauses one second, then polls every 20 ms on this thread until isLogout is false
				// on every server. The view login starts only after that.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			for (int i = 0; i < this.app.serverList.size(); i++) {
				while (this.app.serverList.get(i).isLogout) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// initDataStruct reloads the view configuration before loginMyView reads it.
			initDataStruct();
			Toolkit.loginFromMyView = true;
			// Group position 1 is the view group; the view index comes from
			// Toolkit.currentMyViewIndex.
			loginMyView(1, Toolkit.currentMyViewIndex);
			Toolkit.autoLoginMyView = false;
		} else if (Toolkit.autoLoginP2P == true) {
			Toolkit.autoLoginP2P = false;
			qrcodeLoginAlert();
		} else if (Toolkit.qrCodeUri != null) {
			// The launch data is base64-decoded. A null result drops it silently. Otherwise the
			// parsed message updates the server list, the rows are rebuilt and the user confirms
			// the login.
			String formatedQRcodeMsg = Toolkit.qrCodeDecodeBase64(Toolkit.qrCodeUri.toString());
			Toolkit.qrCodeUri = null;
			if (formatedQRcodeMsg != null){
				Toolkit.qrCodeMsgParser(this, formatedQRcodeMsg);
				resetServerListPage();
				qrcodeLoginAlert();
			}
		} else if (Toolkit.qrCodeAddServer){
			Toolkit.qrCodeAddServer = false;
			// Reopens the editor as an add, using the extras this activity was started with.
			// NO_HISTORY keeps the editor off the back stack.
			Bundle bundle = getIntent().getExtras();
			Intent intent = new Intent(this.context,
					ServerEditActivity.class);
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivityForResult(intent, REQUEST_ADD);			
		} else if (Toolkit.myServerSelectedServerIndex != -1 && Toolkit.myServerSelectedCameraIndex != -1){
			for (int i = 0; i < this.app.serverList.size(); i++) {
				while (this.app.serverList.get(i).isLogout) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			login(app.serverList.get(Toolkit.myServerSelectedServerIndex));
			Toolkit.myServerSelectedServerIndex = -1;
		} else {
			// When nothing else is pending, servers still waiting for push unregistration are
			// retried.
			UnRegisterPushNotificationThread();
		}
		
		app.loadServerDefaultLayoutCfg();
		app.loadMyViewDefaultLayoutCfg();

		// Saved account credentials are read once, while neither is loaded yet.
		if (Toolkit.emailSetting == null && Toolkit.passwordSetting == null){
				Toolkit.readData(context);
	    }
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Releases the portrait lock so the next screen may rotate.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unless popToRootView was set, destroying this list ends the whole process. When it was
		// set, the flag is consumed so the next destroy exits again.
		if (!NuApplication.popToRootView) {
			System.exit(0);
		} else {
			NuApplication.popToRootView = false;
		}
	}

	// lock portrait layout.
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	
		int autoRotate = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		if (autoRotate == 0){
			super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean eventConsumed = true;
		switch (item.getItemId()) {
		case R.id.menu_user_btn:
			// With saved credentials the account is checked on the server first; otherwise the
			// login form opens.
			if (Toolkit.emailSetting != null && Toolkit.passwordSetting != null){
				checkLogin(Toolkit.emailSetting, Toolkit.passwordSetting);
			}else{
				Intent intent = new Intent(ServerListActivity.this, LoginActivity.class);
				startActivity(intent);
			} 
			
			break;
		default:
			eventConsumed = false;
			break;
		}
		return eventConsumed;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog MyAlertDialog = null;

		switch (id) {

		case DIALOG_YES_NO_DELETE_SERVER:
			// onClickServer stores the delete target in this activity's intent. Group 0 is a
			// server and any other group is a view. onClickServer calls removeDialog first, so
			// these positions are read fresh each time.
			final int childPosition = getIntent().getIntExtra("SelectedChildPosition", 0);
			final int groupPosition = getIntent().getIntExtra("SelectedGroupPosition", 0);
			String warningMsg;
			if (groupPosition == 0)
				warningMsg = getResources().getString(R.string.alert_delete_server);
			else
				warningMsg = getResources().getString(R.string.alert_delete_view);
			MyAlertDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.msg_warning)
			.setMessage(warningMsg)
			.setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    		deleteServer(groupPosition, childPosition);
		    		ServerListActivity.this.viewAdapter.notifyDataSetChanged();
		    		}
		    })
		    .setNegativeButton(R.string.msg_no, null)
		    .create();
			
			break;
			
		case DIALOG_LOGINING:
		 	// The progress dialog is kept on the application so that login worker threads can
		 	// cancel it. The user cannot dismiss it.
		 	this.app.progressDialog = new ProgressDialog(this);
		    this.app.progressDialog.setMessage(getResources().getString(R.string.msg_connecting));
		    this.app.progressDialog.setIndeterminate(true);
		    this.app.progressDialog.setCancelable(false);
			MyAlertDialog = this.app.progressDialog;
		
	    break;
	    
	    default:
	        break;
	    }
		
		return MyAlertDialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_DELETE carries the server's position as ServerIndex and always targets the server
		// group.
		if (resultCode == RESULT_DELETE) {
			if (data != null) {
				Bundle bundle1 = data.getExtras();
				if (bundle1 != null) {
					deleteServer(0,bundle1.getInt("ServerIndex"));
					viewAdapter.notifyDataSetChanged();		
				}
			}
		} else if (resultCode == RESULT_SAVE
				|| resultCode == RESULT_SAVE_AND_CONNECT) {
			RemoteServer server;

			if (data != null) {
				Bundle bundle1 = data.getExtras();
				if (bundle1 != null) {
					String serverName = bundle1.getString("ServerName");
					String serverAddress = bundle1.getString("ServerAddress");
					int port = bundle1.getInt("Port");
					int playbackPort = bundle1.getInt("PlaybackPort");
					String username = bundle1.getString("UserName");
					String password = bundle1.getString("Password");
					int connectionType = bundle1.getInt("ConnectionType");
					String p2pServerName = bundle1.getString("P2pServerName");
					String p2pServerId = bundle1.getString("P2pServerId");
					String p2pUserName = bundle1.getString("P2pUserName");
					String p2pUserPasswd = bundle1.getString("P2pUserPasswd");

					SharedPreferences settings = getSharedPreferences("Preference", 0);

					// An add takes the next counter value as the server id. For example, counter 4
					// gives id "5" and the stored counter becomes 5. A default layout "5" is
					// appended so the layout list keeps the same positions as serverList.
					if (requestCode == REQUEST_ADD) {
						int serverCount = settings.getInt("ServerCountFromInstall", 0);
						settings.edit().putInt("ServerCountFromInstall", serverCount+1).commit();

						server = new RemoteServer(); 
						this.getIntent().putExtra("SelectedServerIndex", this.app.serverList.indexOf(server));
						server.setServerInfo(serverName, serverAddress, port,
								playbackPort, username, password,
								connectionType, p2pServerName, p2pServerId,
								p2pUserName, p2pUserPasswd, true, Integer.toString(serverCount+1), 0);
						addServerView(server);
						server.setNuApplication(this.app);
						this.app.serverList.add(server);
						this.app.serverDefaultLayoutList.add(String.valueOf(5));
						this.app.saveServerDefaultLayoutCfg();
					} else {
						// An edit finds its entry through SelectedServerIndex, which is stored
						// when the editor opens; it is 0 if missing.
						int selectedServerIndex = this.getIntent().getIntExtra("SelectedServerIndex", 0);
						server = app.serverList.get(selectedServerIndex);
						boolean pushNotifyEnable = server.getPushNotificationEnable();
						
						// Snapshot of the old settings, so that push removal and event deletion
						// use the old host, user and id before the entry is overwritten below.
						RemoteServer serverTemp = new RemoteServer(); 
						serverTemp.setServerInfo(server.getName(),
								server.getHost(), server.getPort(),
								server.getPlaybackPort(), server.getUserName(),
								server.getPassword(), server.getConnectionType(),
								server.getP2pServerName(), server.getP2pServerId(),
								server.getP2pUserName(), server.getP2pUserPasswd(), 
								true, server.getServerId(), server.getServerType());
						// A direct connection (type 0) counts as a different server when its host,
						// user name or port changes. The views using it are then pruned and its
						// push registration and events are dropped. It gets a new id, type 0 and
						// layout 5.
						if (server.getConnectionType() == 0) {
							if (!server.getHost().equals(serverAddress)
								|| !server.getUserName().equals(username)
								|| server.getPort() != port) {

								deleteMyViewOfServer(0, selectedServerIndex);
								if (server.getServerId() != null && (server.getServerType() == 1 
										|| server.getServerType() == 3 
										|| server.getServerType() == 4)){
									if (server.getPushNotificationEnable()){
										removePushFunction(serverTemp, false);
									}
									deleteServerEvent(serverTemp);
									// The changed server starts again with push enabled.
									pushNotifyEnable = true;
								}
								int serverCount = settings.getInt("ServerCountFromInstall", 0);
								settings.edit().putInt("ServerCountFromInstall", serverCount+1).commit();
								server.setServerId(Integer.toString(serverCount+1));
								server.setServerType(0);
								
								this.app.serverDefaultLayoutList.set(selectedServerIndex, String.valueOf(5));
								this.app.saveServerDefaultLayoutCfg();
							}
						} else {
							// A P2P connection counts as a different server when its P2P id or P2P
							// user name changes, and it goes through the same reset as above.
							if (!server.getP2pServerId().equals(p2pServerId)
								|| !server.getP2pUserName().equals(p2pUserName)) {

								deleteMyViewOfServer(0, this.getIntent().getIntExtra("SelectedServerIndex", 0));
								if (server.getServerId() != null && (server.getServerType() == 1 
										|| server.getServerType() == 3 
										|| server.getServerType() == 4)){
									if (server.getPushNotificationEnable()){
										removePushFunction(serverTemp, false);
									}
									deleteServerEvent(serverTemp);
									pushNotifyEnable = true;
								}
								int serverCount = settings.getInt("ServerCountFromInstall", 0);
								settings.edit().putInt("ServerCountFromInstall", serverCount+1).commit();
								server.setServerId(Integer.toString(serverCount+1));
								server.setServerType(0);
								
								this.app.serverDefaultLayoutList.set(selectedServerIndex, String.valueOf(5));
								this.app.saveServerDefaultLayoutCfg();
							}
						}

						// Overwrites the entry in place and keeps the id and type, which may have
						// just been reset.
						server.setServerInfo(serverName, serverAddress, port,
								playbackPort, username, password,
								connectionType, p2pServerName, p2pServerId,
								p2pUserName, p2pUserPasswd, pushNotifyEnable, server.getServerId(), server.getServerType());
					}

					if (server != null) {
						this.app.saveConfig();
						// RESULT_SAVE_AND_CONNECT logs in right after the configuration is saved.
						if (resultCode == RESULT_SAVE_AND_CONNECT) {
							login(server);
						}
					}

					viewAdapter.notifyDataSetChanged();	
				}
			}
		} else {
			// keep server list state for back operation
			if (app.serverList.size() == 0) {
				this.finish();
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt every time it is prepared, and all actions sit under one overflow
		// submenu.
		menu.clear();
		
		this.getSupportMenuInflater().inflate(R.layout.menu_server_list, menu);
		
		SubMenu subMenu1 = menu.addSubMenu("");
		server_list_menu = menu;
		
		if (NuApplication.packageType == 9){
			this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
		}else{
			this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#333333")));
		}
		
		// The account button shows only for packageType 1.
		if (NuApplication.packageType != 1){
			menu.findItem(R.id.menu_user_btn).setVisible(false);
		}
		
		subMenu1.add("Add").setIcon(R.drawable.add_normal)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
					// With servers present, Add offers a choice between a new server and a new
					// view. With none, it goes straight to the server editor.
					if (app.serverList.size() > 0)
					{
							CharSequence[] items = {
									getResources().getString(R.string.my_view_add_server),
									getResources().getString(R.string.my_view_add_view) };
							final AlertDialog.Builder alert = new AlertDialog.Builder(
									ServerListActivity.this);

							alert.setTitle(R.string.my_view_add_new_titile);
							alert.setNegativeButton(getResources().getString(R.string.msg_cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									});

							alert.setItems(items,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int item) {
											switch (item) {
											case 0: {
												Intent intent = new Intent(context,
														ServerEditActivity.class);
												startActivityForResult(intent, REQUEST_ADD);
												break;
											}
											case 1:
												myViewAddDialog(alert);
												break;
											}
										}
									});
							alert.create();
							alert.show();
					}else{
						Intent intent = new Intent(context,
								ServerEditActivity.class);
						startActivityForResult(intent, REQUEST_ADD);
					}

					return false;
				}
		});
		
		// The QR scanner is offered only for package types 1, 2 and 8. Its result comes back under
		// request code 1.
		if (NuApplication.packageType == 1 || NuApplication.packageType == 2 ||
				NuApplication.packageType == 8) {
			subMenu1.add("QR Code").setIcon(R.drawable.qr_code_48x48_nor).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent(ServerListActivity.this,	ScannerActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivityForResult(intent, 1);					
					return false;
				}
			});
		}
		
		subMenu1.add("Info").setIcon(android.R.drawable.ic_menu_info_details)
			.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					try {
						showSwInfo();
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					return false;
				}
			});
	    // The submenu's own item is the overflow icon and always shows in the action bar.
	    MenuItem subMenu1Item = subMenu1.getItem();
	    subMenu1Item.setIcon(R.drawable.abs__ic_menu_moreoverflow_holo_dark);
	    subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS  | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onPrepareOptionsMenu(menu);
	}

	private void checkLogin(final String email, final String password) {

		// Tag used to cancel the request
		String tag_string_req = "req_login";

		// Volley POST with email and password as form parameters. A JSON "error" of false opens
		// the account screen without history. True, unparseable JSON or a network error opens
		// LoginActivity with LoginFail set.
		StringRequest strReq = new StringRequest(Request.Method.POST,
				URL_USER_LOGIN, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							JSONObject jObj = new JSONObject(response);
							boolean error = jObj.getBoolean("error");

							// Check for error node in json
							if (!error) {
								
								// Launch user view activity
								Intent i = new Intent(getApplicationContext(),
										UserAccountActivity.class);
								i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);							
								startActivity(i);
							} else {
								Intent intent = new Intent(ServerListActivity.this, LoginActivity.class);
								Bundle bundle = new Bundle();
								bundle.putBoolean("LoginFail", true);
								intent.putExtras(bundle);
								startActivity(intent);
							}

						} catch (JSONException e) {
							// JSON error
							Intent intent = new Intent(ServerListActivity.this, LoginActivity.class);
							Bundle bundle = new Bundle();
							bundle.putBoolean("LoginFail", true);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Intent intent = new Intent(ServerListActivity.this, LoginActivity.class);
						Bundle bundle = new Bundle();
						bundle.putBoolean("LoginFail", true);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				// Posting parameters to login url
				Map<String, String> params = new HashMap<String, String>();
				params.put("email", email);
				params.put("password", password);

				return params;
			}
		};

		// Adding request to request queue
		app.addToRequestQueue(strReq, tag_string_req);
	}

	
	private void qrcodeLoginAlert() {
		String msg;
		// Toolkit.qrcodeLogin of 1 means the scanned server matched an existing entry. The alert
		// cannot be cancelled. OK logs in Toolkit.autoLoginP2PServer if set, then resets
		// qrcodeLogin to -1.
		if (Toolkit.qrcodeLogin == 1){
			msg = getString(R.string.msg_qrcode_existing_server);
		}else{
			msg = getString(R.string.msg_qrcode_new_server);
		}

		AlertDialog.Builder qrcodeLoginAlertDialog = new AlertDialog.Builder(this);

		qrcodeLoginAlertDialog.setTitle(R.string.msg_warning);
		qrcodeLoginAlertDialog.setIcon(0);
		qrcodeLoginAlertDialog.setCancelable(false);
		qrcodeLoginAlertDialog.setMessage(msg);
		qrcodeLoginAlertDialog.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {                    
			public void onClick(DialogInterface dialog, int which) {   	
				if (Toolkit.autoLoginP2PServer != null){
					login(Toolkit.autoLoginP2PServer);
				}
				Toolkit.qrcodeLogin = -1;
			}
		});
		qrcodeLoginAlertDialog.show();
	}
	
	public void myViewAddDialog(final AlertDialog.Builder alert){

		// The Next button is the negative button and Cancel is the positive one. Cancel reopens
		// the Add chooser that was passed in.
		myViewAlertDialog = new AlertDialog.Builder(this);
		myViewAlertDialog.setTitle(R.string.my_view);
		myViewAlertDialog.setMessage(R.string.my_view_input_name_titile);

		myViewName = new EditText(this);
		textInputInDialog = new EditText(this);
		myViewAlertDialog.setView(myViewName);

		myViewAlertDialog.setNegativeButton(R.string.msg_next, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				// A name in either field goes on. An empty name shows a warning, then reopens the
				// same builder with a fresh textInputInDialog.
				if (myViewName.getText().length() > 0 || textInputInDialog.getText().length() > 0){					
					initDataStruct();

					int j = 0;
					// initDataStruct leaves serverManagerList empty, so one ServerManager per
					// server is added here.
					for (j = 0; j < app.serverList.size(); j++) {
						ServerManager serverManager = new ServerManager();
						app.serverManagerList.add(serverManager);
					}
					for (RemoteServer remoteServer : app.serverList) {
						NpServerList recordServerList = new NpServerList();
						NpDeviceGroup deviceGroup = new NpDeviceGroup();
						ArrayList<NpDeviceGroupExt> deviceGroupList = new ArrayList<NpDeviceGroupExt>();

						app.recordServerList.add(recordServerList);				
						app.cameraListInServer.add(deviceGroup);
						app.cameraListInRecordServer.add(deviceGroupList);
					}

					// MyViewEditActivity receives the name with MyViewEdit false, which makes it a
					// new view.
					Bundle bundle = new Bundle();
					Intent intent = new Intent(context, MyViewEditActivity.class);
					if (myViewName.getText().length() > 0){
						bundle.putString("MyViewName",myViewName.getText().toString());
					}else{
						bundle.putString("MyViewName",textInputInDialog.getText().toString());
					}
					bundle.putBoolean("MyViewEdit",false);
					intent.putExtras(bundle);
					startActivityForResult(intent, 1);		
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(ServerListActivity.this);
					builder.setTitle(R.string.msg_warning);
					builder.setMessage(R.string.my_view_input_name_empty_alert);
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							textInputInDialog = new EditText(ServerListActivity.this);
							myViewAlertDialog.setView(textInputInDialog);
							myViewAlertDialog.create();
							myViewAlertDialog.show();
						}
					});
					builder.show();	
				}
			}
		});

		myViewAlertDialog.setPositiveButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				alert.show();
			}
		});

		myViewAlertDialog.create();
		myViewAlertDialog.show();
	}

	public void initDataStruct() {
		// Resets the view and recording-server state on the application. Each per-server list gets
		// one empty slot per server, so slot i matches serverList index i. serverManagerList is
		// left empty for callers to fill. Saved views, camera names and user names are then
		// reloaded.
		Toolkit.myViewUnLoginServerList = new ArrayList<>();
		Toolkit.retryLoginMsgTypeList = new ArrayList<>();

		app.recordServerList = new ArrayList<NpServerList>();
		app.cameraListInRecordServer = new ArrayList<>();
		app.cameraListInServer = new ArrayList<NpDeviceGroup>();
		for (RemoteServer remoteServer : app.serverList) {
			NpServerList recordServerList = new NpServerList();
			NpDeviceGroup deviceGroup = new NpDeviceGroup();
			ArrayList<NpDeviceGroupExt> deviceGroupList = new ArrayList<NpDeviceGroupExt>(); 

			app.recordServerList.add(recordServerList);				
			app.cameraListInServer.add(deviceGroup);
			app.cameraListInRecordServer.add(deviceGroupList);		
		}
		app.serverManagerList = new ArrayList<ServerManager>();

		app.serverManager = new ServerManager();
		app.myViewServerInfoList = new ArrayList<MyViewServerInfo>();
		app.newMyViewInfo = new MyViewServerInfo();
		app.myViewCameraNameList = new ArrayList<List<String>>();
		app.newMyViewCameraNameList = new ArrayList<String>();	

		app.myViewUserNameOfServerList = new ArrayList<List<String>>();
		app.newMyViewUserNameOfServerList = new ArrayList<String>();
		app.newMyViewUserNameOfManageServerList = new ArrayList<String>();
		app.myViewUserNameOfManageServerList = new ArrayList<List<String>>();
		app.myViewCameraUserNameOfServer = new ArrayList<String>();

		app.loadMyViewConfig();
		app.loadMyViewCameraNameConfig();
		app.loadMyViewUserNameOfServerConfig();
		app.loadMyViewUserNameOfManageServerConfig();
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		View view = info.targetView;	
		// The packed position decodes to group and child; a child of -1 is a group header.
		int groupPos_del = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		int childPos_del = ExpandableListView.getPackedPositionChild(info.packedPosition);
		
		// For packageType 5 the first server row has no actions. For types 1, 2 and 10, a first
		// server that still has its preset demo id offers only Delete (item id 0), so any choice
		// deletes it. Otherwise item 0 is Edit and item 1 is Delete.
		if (NuApplication.packageType == 5 && groupPos_del == 0 && childPos_del == 0) {
			return false;
		}else if (groupPos_del == 0 && childPos_del == 0 
				&& ((NuApplication.packageType == 1 && app.serverList.get(0).getServerId().compareTo("1") == 0) 
						|| (NuApplication.packageType == 2 && app.serverList.get(0).getServerId().compareTo("0") == 0)
						|| (NuApplication.packageType == 10 && app.serverList.get(0).getServerId().compareTo("0") == 0)) ) {
			
			onClickServer(view, BTN_DELETE, groupPos_del, childPos_del);
			viewAdapter.notifyDataSetChanged(); 

		}else{
			if (item.getItemId() == 0) {
				onClickServer(view, BTN_EDIT, groupPos_del, childPos_del);
				viewAdapter.notifyDataSetChanged();	
			} else {
				onClickServer(view, BTN_DELETE, groupPos_del, childPos_del);
				viewAdapter.notifyDataSetChanged();		
			}
		}
		return super.onContextItemSelected(item);
	}
	
	public void setDefaultServerID()
	{
		SharedPreferences settings = getSharedPreferences("Preference", 0);
		int serverCount = settings.getInt("ServerCountFromInstall", 0);
		// The counter restarts at 0 whatever value is stored, and only servers without an id are
		// numbered.
		serverCount = 0;
		List<RemoteServer> serverListTemp = new ArrayList<RemoteServer>();
		// For package types 1, 2, 5 and 10 a demo server is placed first. Its preset id is "1" for
		// type 1 and "0" for the others, and it is counted.
		if (NuApplication.packageType == 1 || NuApplication.packageType == 2 
				|| NuApplication.packageType == 5 || NuApplication.packageType == 10) {
			String serverName = null;
			String serverAddress = null;
			int port = 0;
			int playbackPort = 0;
			String username = null;
			String password = null;
			int connectionType = 0;

			if (NuApplication.packageType == 1 || NuApplication.packageType == 2) {
				if (NuApplication.packageType == 1){
					serverName = "Demo Site";
					serverAddress = "demosite.example";
				}else if (NuApplication.packageType == 2){
					serverName = "Demo Server";
					serverAddress = "203.0.113.20";
				}
				port = 5566;
				playbackPort = 5567;

				username = "admin";
				password = "DEMO_PASSWORD_A";

				connectionType = 0;
			}else if (NuApplication.packageType == 10 ){
				serverName = "Demo Server";
				serverAddress = "demo-a.example";
				port = 5150;
				playbackPort = 5160;

				username = "demo";
				password = "DEMO_PASSWORD_B";

				connectionType = 0;
			}else if (NuApplication.packageType == 5 ){
				serverName = "Sample Demo";
				serverAddress = "demo-b.example";
				port = 5150;
				playbackPort = 5150;

				username = "demo";
				password = "DEMO_PASSWORD_C";

				connectionType = 0;
			}

			RemoteServer server = new RemoteServer();

			// Add first server on start up. Get id index for demo server
			if (NuApplication.packageType == 1){
				server.setServerInfo(serverName, serverAddress, port,
						playbackPort, username, password, connectionType, null,
						null, null, null, true, "1", 0);
			}else{
				server.setServerInfo(serverName, serverAddress, port,
						playbackPort, username, password, connectionType, null,
						null, null, null, true, "0", 0);
			}

			serverListTemp.add(server);
			serverCount++;
		}

		// Existing servers follow. For packageType 5 the old first entry is dropped, because the
		// new demo entry takes its place. For example, the demo plus two servers without ids gives
		// ids "2" and "3", and the counter is saved as 3.
		for (int i = 0; i < app.serverList.size(); i++) {
			RemoteServer server = app.serverList.get(i);
			if (NuApplication.packageType == 5 && i == 0) {
				continue;
			}

			if (server.getServerId() == null) {
				serverCount++;
				server.setServerId(Integer.toString(serverCount));
			}
			serverListTemp.add(server);
		}
		// The rebuilt list replaces the old one and is saved with the counter.
		app.serverList = serverListTemp;
		app.saveConfig();

		settings.edit().putInt("ServerCountFromInstall", serverCount)
				.commit();
	}

	protected void resetServerListPageThread(){
		// The wait loop runs inside the posted Runnable, so it polls isLogout on the UI thread
		// before rebuilding the rows.
		Thread thread = new Thread() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						for (int i = 0; i < app.serverList.size(); i++) {
							RemoteServer server = app.serverList.get(i);
							while (server.isLogout){
								try {
									Thread.sleep(20);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}	 

						resetServerListPage();
					}
				});
			}
		};
		thread.start();
	}
	

	public void resetServerListPage() {

		// New row lists on every call, so the new adapter shares no lists with an older one.
		expandableListView = new ArrayList<List<Map<String, String>>>();
		myViewListView = new ArrayList<Map<String, String>>();
		myServerListView = new ArrayList<Map<String, String>>();

		ExpandableListView elv = (ExpandableListView) this.findViewById(R.id.mExpandableListView);   

		List<Map<String, String>> groups = new ArrayList<Map<String, String>>();  

		Map<String, String> group1 = new HashMap<String, String>();  
		group1.put("group", "    " + getResources().getString(R.string.my_server));
		Map<String, String> group2 = new HashMap<String, String>();  

		groups.add(group1);
		// The view group is left out only when packageType is 9 and there are no servers.
		// expandableListView still receives both child lists.
		if (NuApplication.packageType != 9 || app.serverList.size() != 0){
			group2.put("group", "    " + getResources().getString(R.string.my_view));
			groups.add(group2); 
		}
	
		for (RemoteServer remoteServer : this.app.serverList) {
			Map<String, String> child1Data1 = new HashMap<String, String>();
			// getChildView draws group 0 from app.serverList by position. These maps only set the
			// row count.
			child1Data1.put("child", remoteServer.getName() + "," + remoteServer.getHost() + "   " + remoteServer.getPort());
			myServerListView.add(child1Data1);
		}

		expandableListView.add(myServerListView); 

		viewAdapter = new ExpandableAdapter(this, groups, expandableListView);    
		elv.setAdapter(viewAdapter);    
		elv.setChildDivider(new ColorDrawable(Color.GRAY));  
		elv.setDividerHeight(3); 

		// A tap on any row tries to connect to that server or view.
		elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {   
			public boolean onChildClick(ExpandableListView parent, View v,  
					int groupPosition, int childPosition, long id) {
				onClickServer(v, BTN_CONNCET, groupPosition, childPosition);

				return true;  
			}   
		}); 
		
		// Context-menu rules: nothing when the first server has no id, or for the first row under
		// packageType 5. Nothing on group headers. Only Delete for a first server with its demo
		// id. Otherwise Edit (id 0) and Delete (id 1). onContextItemSelected reads these ids.
		elv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
		    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		    	long pos = ((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).packedPosition;
		    	int groupPos_del = ExpandableListView.getPackedPositionGroup(pos);
		    	int childPos_del = ExpandableListView.getPackedPositionChild(pos);

		    	if (app.serverList.size() != 0){
			    	String serverID = app.serverList.get(0).getServerId();
			        if (serverID == null || (NuApplication.packageType == 5 && groupPos_del == 0 && childPos_del == 0)) {
			        	return;
			        }else if (groupPos_del == 0 && childPos_del == -1
			        			|| groupPos_del == 1 && childPos_del == -1){  //show group expand
			        	return;			        	
			        }else if (groupPos_del == 0 && childPos_del == 0 
								&& ((NuApplication.packageType == 1 && serverID.compareTo("1") == 0) 
										|| (NuApplication.packageType == 2 && serverID.compareTo("0") == 0)
										|| (NuApplication.packageType == 10 && serverID.compareTo("0") == 0))) {
						if (groupPos_del == 0 && childPos_del == 0) {
							menu.setHeaderIcon(0);
							menu.setHeaderTitle("Server setting");  
							menu.add(0, 0, 0, "Delete");			
						}
			        }else {
			            menu.setHeaderIcon(0);
			            menu.setHeaderTitle("Server setting");  
			  
			            menu.add(0, 0, 0, "Edit");    
			            menu.add(0, 1, 0, "Delete"); 
			        }
		    	}
		    }
		});

		for (MyViewServerInfo serverInfo : app.myViewServerInfoList) {
			Map<String, String> child1Data1 = new HashMap<String, String>();
			child1Data1.put("child", serverInfo.getName());
			myViewListView.add(child1Data1);
		}

		expandableListView.add(myViewListView); 

		viewAdapter.notifyDataSetChanged();

		// A group is expanded only when it has entries.
		if (this.app.serverList.size()>0)
			elv.expandGroup(0);

		if (this.app.myViewServerInfoList.size()>0 )
			elv.expandGroup(1);		
	}
	
	protected void showSwInfo() throws PackageManager.NameNotFoundException {	
		DialogInterface.OnClickListener OkClick = null;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.msg_about);

		PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		String versionName = pinfo.versionName;
		
		if (NuApplication.packageType == 9){
			builder.setMessage(getResources().getString(R.string.msg_version) + " "+ versionName+ "\n" + "c" + "2014 Example Corp");
		}else{
			builder.setMessage(getResources().getString(R.string.msg_version) + " "+ versionName);
		}
		
		OkClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		};
		
		// Types 3 and 9 get OK plus a button that opens their bundled PDF through getHelpDocument;
		// the others get OK only.
		if (NuApplication.packageType == 3 || NuApplication.packageType == 9){
	    	builder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() { 
	            public void onClick(DialogInterface dialog, int which) { 

	            } 
	        }); 
	    	if (NuApplication.packageType == 3){
	            builder.setNegativeButton("HELP", new DialogInterface.OnClickListener() { 
	                public void onClick(DialogInterface dialog, int which) { 
	                	getHelpDocument();
	                } 
	            });
	    	}else{
	            builder.setNegativeButton("Terms of Service", new DialogInterface.OnClickListener() { 
	                public void onClick(DialogInterface dialog, int which) { 
	                	getHelpDocument();
	                } 
	            });	    		
	    	}
		}else{
			builder.setNeutralButton(R.string.msg_ok, OkClick);
		}

		AlertDialog dialog = builder.show();
		//align alert use
		TextView messageView = (TextView)dialog.findViewById(android.R.id.message);
		messageView.setGravity(Gravity.CENTER);
			        
		//get the Dialog title
		TextView titleView = (TextView)dialog.findViewById(context.getResources().getIdentifier("alertTitle", "id", "android"));
		if( titleView != null){
		    titleView.setGravity(Gravity.CENTER);
		}
	}


	protected void showErrorInfo(int errorcode) {
		AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(this);
		DialogInterface.OnClickListener OkClick = null;

		TextView MyMsg = new TextView(this);
		MyAlertDialog.setTitle(R.string.msg_warning);
		// let text center on Dialog use!
		MyMsg.setGravity(Gravity.CENTER);
		MyMsg.setTextSize(24);

		// Unknown codes leave the text empty, so only the title and OK show. A camera list update
		// and a server update share one message.
		switch (errorcode) {
		case NuApplication.Errorcode_OutOfQuota:
			MyMsg.setText(R.string.msg_event_out_of_quota);
			break;
		case NuApplication.Errorcode_Server_Connection_Lost:
			MyMsg.setText(R.string.msg_event_server_disconnected);
			break;
		case NuApplication.Errorcode_Camera_List_Updated:
		case NuApplication.Errorcode_CrystalServerUpdated: // same when Server Setting Updated.
			MyMsg.setText(R.string.msg_event_server_setting_updated);
			break;
		case NuApplication.Errorcode_Account_Modified:
			MyMsg.setText(R.string.msg_event_account_modified);
			break;
		case NuApplication.Errorcode_SERVICE_NETWORK_SETTING_CHANGED:
			MyMsg.setText(R.string.msg_event_network_setting_changed);
			break;
		default:
			break;

		}

		MyAlertDialog.setView(MyMsg);
		OkClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		};

		MyAlertDialog.setNeutralButton(R.string.msg_ok, OkClick);
		MyAlertDialog.show();
	}
	
	public void ServerLoginFail(final String errorMsg) {   
		// Safe to call from worker threads: the login flag clears at once and the warning is
		// posted to the UI thread. The progress dialog is not closed here, so callers cancel it
		// themselves.
		Toolkit.loginInProgress = false;
		runOnUiThread(new Runnable() { 
			public void run() {
				Context c = getApplicationContext();
				String title = new String();

				AlertDialog.Builder alert = new AlertDialog.Builder(ServerListActivity.this);
				alert.setTitle(R.string.msg_warning);
				alert.setMessage(errorMsg);
				alert.setNegativeButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton) {									
					}
				});
				alert.show();
			}
		});
	}
	
	protected void deleteServer(int groupPosition, int childPosition)
	{
		if (groupPosition == 0)
		{			
			RemoteServer server = app.serverList.get(childPosition);
			// The push unregistration and event cleanup run while the server is still in the list.
			// deleteServerEvent uses its index to skip it when looking for other accounts.
			if (server.getPushNotificationEnable() == true && server.getServerId() != null
					&& (server.getServerType() == 1 
						|| server.getServerType() == 3 
						|| server.getServerType() == 4)){
				
				removePushFunction(server, false);
				deleteServerEvent(server);
			}
			
			// Views are pruned before removal, because deleteMyViewOfServer reads
			// app.serverList.get(childPosition).
			if (app.serverList.get(childPosition).getServerId() != null){
				deleteMyViewOfServer(groupPosition, childPosition);
			}
			
			app.serverList.remove(server);
			app.saveConfig();

			// The layout list shares positions with serverList, so the same index is removed.
			app.serverDefaultLayoutList.remove(childPosition);
			app.saveServerDefaultLayoutCfg();
			
			// An empty list sends the user straight to the editor to add a server.
			if (app.serverList.size() == 0 ){
				Intent intent2 = new Intent(this, ServerEditActivity.class);
				this.startActivityForResult(intent2, REQUEST_ADD);
			}
			// The row is removed from whichever row lists are current. deleteMyViewOfServer may
			// have rebuilt them while the server was still present.
			expandableListView.get(0).remove(childPosition);		
		}
		else
		{
			// The five view lists are parallel by view position, so all must shrink together and
			// each is saved.
			app.myViewCameraNameList.remove(childPosition);
			app.myViewServerInfoList.remove(childPosition);
			app.myViewUserNameOfServerList.remove(childPosition);
			app.myViewUserNameOfManageServerList.remove(childPosition);
			app.myViewDefaultLayoutList.remove(childPosition);

			app.saveMyViewConfig();
			app.saveMyViewCameraNameConfig();
			app.saveMyViewUserNameOfServerConfig();
			app.saveMyViewUserNameOfManageServerConfig();
			app.saveMyViewDefaultLayoutCfg();

			expandableListView.get(1).remove(childPosition);	
		}
		viewAdapter.notifyDataSetChanged();				
	}
	
	protected void deleteMyViewOfServer(int groupPosition, int childPosition) {
		// Parallel iterators walk the view lists in step. Every list must have the same length and
		// order as myViewServerInfoList, or next() throws.
		Iterator<List<String>> itCameraName = app.myViewCameraNameList.iterator();
		Iterator<List<String>> itUserName = app.myViewUserNameOfServerList.iterator();
		Iterator<List<String>> itManageServerUserName = app.myViewUserNameOfManageServerList.iterator();
		Iterator<String> itView = app.myViewDefaultLayoutList.iterator();
		
		for (Iterator<MyViewServerInfo> it = app.myViewServerInfoList.iterator(); it.hasNext();) {
			MyViewServerInfo myViewInfo = it.next();
			List<String> camerNameList = itCameraName.next();
			List<String> userNameList = itUserName.next();
			List<String> userNameOfManageServerList = itManageServerUserName.next();
			String defaultLayout = itView.next();
			
			boolean m_manageServerModified = false;
			int j = 0;
			// Drops each manage-server entry whose id equals this server's id and whose user name
			// matches. For a non-zero connection type the P2P user name is used. The matching
			// user-name slot is dropped with it.
			for (j = 0; j < myViewInfo.m_manageServerIdList.size(); j++){
				if (myViewInfo.m_manageServerIdList.get(j) != null && app.serverList.get(childPosition).getServerId() != null){
					String userName;
					if (app.serverList.get(childPosition).getConnectionType() == 0){
						userName = app.serverList.get(childPosition).getUserName();
					}else{
						userName = app.serverList.get(childPosition).getP2pUserName();
					}

					if (myViewInfo.m_manageServerIdList.get(j).compareTo(app.serverList.get(childPosition).getServerId()) == 0 
							&& userNameOfManageServerList.get(j).compareTo(userName) == 0){
						myViewInfo.m_manageServerIdList.remove(j);
						userNameOfManageServerList.remove(j);
						m_manageServerModified = true;
					}
				}
			}
		
			// If any entry was dropped, every camera with this manage-server id is removed
			// together with its camera name and user name, which sit at the same positions.
			if (m_manageServerModified == true){
				Iterator<String> itViewCameraName = camerNameList.iterator();
				Iterator<String> itViewUserNameOfServer = userNameList.iterator();
				for (Iterator<MyViewCameraInfo> itViewDetect = myViewInfo.getCameraList().iterator(); itViewDetect.hasNext();) {
					MyViewCameraInfo myViewCameraInfo = itViewDetect.next();
					String cameraName = itViewCameraName.next();
					String userNameOfServer = itViewUserNameOfServer.next();
					
					if (myViewCameraInfo.getManageServerID() != null && app.serverList.get(childPosition).getServerId() != null){
						if (myViewCameraInfo.getManageServerID().compareTo(app.serverList.get(childPosition).getServerId()) == 0){
							itViewDetect.remove();
							itViewCameraName.remove();
							itViewUserNameOfServer.remove();
						}
					}
				}
			}
				
			// Renumbers the camera order so it stays contiguous. For example, orders 0, 1, 2 with
			// camera 1 removed become 0, 1.
			int i = 0;
			for (i = 0; i < myViewInfo.getCameraList().size(); i++){
				MyViewCameraInfo myViewCameraInfo = myViewInfo.getCameraList().get(i);
				myViewCameraInfo.setCameraOrder(i);
			}
												
			// A view with no manage servers left is removed together with its default layout.
			if (myViewInfo.m_manageServerIdList.size() == 0){
				it.remove();
				expandableListView.get(1).remove(myViewInfo);
				itView.remove();
			}
			
			if (camerNameList.size() == 0){
				itCameraName.remove();
			}
			if (userNameList.size() == 0){
				itUserName.remove();
			}
			if (userNameOfManageServerList.size() == 0){
				itManageServerUserName.remove();
			}	
		}
					
		// All view lists are saved, then the rows are rebuilt from them.
		app.saveMyViewConfig();
		app.saveMyViewCameraNameConfig();
		app.saveMyViewUserNameOfServerConfig();
		app.saveMyViewUserNameOfManageServerConfig();
		app.saveMyViewDefaultLayoutCfg();
		
		resetServerListPage();
	}
	
	protected void deleteServerEvent(RemoteServer server){
		// Precondition: the server has a non-null id, which every caller checks. Its own position
		// is skipped when looking for other accounts.
		int serverIndex = app.serverList.indexOf(server);
		    
		boolean pushNotifyEventListChange = false;
		String deleteServerUserName;
		
		if (server.getConnectionType() == 0){
			deleteServerUserName = server.getUserName();
		}else{
			deleteServerUserName = server.getP2pUserName();		
		}
		
		// Edits go to a copy while the original is iterated. eventIndex is decremented after each
		// removal so it keeps pointing at the same event in the copy. For example, with events A,
		// B, C and B removed at index 1, the index drops to 0 and then moves to 1, where C now
		// sits.
		List<EventInfo> pushNotifyEventListTemp  = new ArrayList<EventInfo>(); 
		pushNotifyEventListTemp.addAll(app.pushNotifyEventList);
		int eventIndex = 0;
		for (EventInfo ei : app.pushNotifyEventList){
			boolean otherAccountExist = false;
								
			if (ei.getServerID().compareTo(server.getServerId()) == 0){
				String[] userName = ei.getNamelist().split(",");
				
				// An event naming several users is kept only if one of its users belongs to
				// another saved server, and the deleted user's name is then stripped. An event
				// naming one user is removed when that user is the deleted one.
				if (userName.length > 1){
					for (int index = 0; index < app.serverList.size(); index++){
						if (serverIndex != index){
							String userNameInServer;
							if (app.serverList.get(index).getConnectionType() == 0){
								userNameInServer = app.serverList.get(index).getUserName();
							}else{
								userNameInServer = app.serverList.get(index).getP2pUserName();		
							}
						    
							if (Arrays.asList(userName).contains(userNameInServer)){
								String[] newUserNameList = ei.getEventMsg().split("\n");
								// The first line of the event message is the comma-separated user
								// list. For example, deleting u1 turns "u1,u2\nmsg" into
								// "u2\nmsg".
								String newUserName = newUserNameList[0].replace(deleteServerUserName + ",", "");
								String msg = newUserName + "\n" + newUserNameList[1];
								pushNotifyEventListTemp.get(eventIndex).setEventInfo(msg, newUserName, ei.getServerID(), 
										ei.getCameraID(), ei.getEventTime(), ei.getEventDate(),
										ei.getEventType(), ei.getIsRead());
								otherAccountExist = true;
								pushNotifyEventListChange = true;
								break;
							}
						}
					}
				}else{
					if (Arrays.asList(userName).contains(deleteServerUserName)){
						otherAccountExist = false;
					}else{
						otherAccountExist = true;
					}	
				}

				if (otherAccountExist == false){
					pushNotifyEventListTemp.remove(eventIndex);
					pushNotifyEventListChange = true;
					eventIndex--;
				}
			}
			eventIndex++;
		}

		// The list is replaced and saved only when something changed.
		if (pushNotifyEventListChange == true){
			app.pushNotifyEventList = pushNotifyEventListTemp;
			app.savePushNotifyEventList();
		}
	}
	
	private void addServerView (RemoteServer server){
		Map<String, String> child1Data1 = new HashMap<String, String>();
		// P2P rows show the P2P name and id instead of the host and port.
		if (server.getConnectionType() == 0){
			child1Data1.put("child", server.getName() + "," + server.getHost() + "   " + server.getPort());
		}else{
			child1Data1.put("child", server.getP2pServerName() + "," + server.getP2pServerId());
		}
		myServerListView.add(child1Data1);		
	}
	
	private void onClickServer(View v, int type, final int groupPosition, final int childPosition) {

		if (type == BTN_CONNCET) {
			// Taps are ignored while another login is in progress.
			if (Toolkit.loginInProgress == false){
				// Polls on the UI thread until no server is logging out, then resets the view
				// state before logging in.
				for (int i = 0; i < app.serverList.size(); i++) {
					RemoteServer server = app.serverList.get(i);
					while (server.isLogout){
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				initDataStruct();
				
				if ( groupPosition == 0 )
				{
					// getChildView sets the server object as the row tag. Its index is stored in
					// the intent for later edits.
					RemoteServer server = (RemoteServer)v.getTag();
					
					this.getIntent().putExtra( "SelectedServerIndex", this.app.serverList.indexOf( server ) );
				
					login( server );	
				}
				else
				{
					Toolkit.loginFromMyView = true;
					loginMyView( groupPosition, childPosition );
				}
			}
		} else if (type == BTN_EDIT) {

			// Opens the editor filled in with the server's settings. The index goes into both the
			// intent and the bundle, so onActivityResult can find the entry.
			if (groupPosition == 0) {

				RemoteServer server = (RemoteServer) v.getTag();
				Intent intent2 = new Intent(this, ServerEditActivity.class);
				Bundle bundle2 = new Bundle();
				this.getIntent().putExtra("SelectedServerIndex",
						this.app.serverList.indexOf(server));
				bundle2.putString("ServerName", server.getName());
				bundle2.putString("ServerAddress", server.getHost());
				bundle2.putInt("Port", server.getPort());
				bundle2.putInt("PlaybackPort", server.getPlaybackPort());
				bundle2.putString("UserName", server.getUserName());
				bundle2.putString("Password", server.getPassword());
				bundle2.putInt("ConnectionType", server.getConnectionType());
				bundle2.putString("P2pServerName", server.getP2pServerName());
				bundle2.putString("P2pServerId", server.getP2pServerId());
				bundle2.putString("P2pUserName", server.getP2pUserName());
				bundle2.putString("P2pUserPasswd", server.getP2pUserPasswd());
				bundle2.putBoolean("ServerEdit", true);
				bundle2.putInt("SelectedServerIndex", this.app.serverList
						.indexOf(server));
				intent2.putExtras(bundle2);
				this.startActivityForResult(intent2, REQUEST_EDIT);
				
			} else {
				
				// Editing a view first asks for a new name, prefilled with the current one.
				initDataStruct();
				final AlertDialog.Builder alert = new AlertDialog.Builder(this);

				alert.setTitle(R.string.my_view);
				alert.setMessage(R.string.my_view_input_name_titile);

				textInputInDialog = new EditText(this);
				myViewName = new EditText(this);
				alert.setView(myViewName);
				myViewName.setText(app.myViewServerInfoList.get(childPosition).getName());

				alert.setNegativeButton(R.string.msg_next, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						if (myViewName.getText().length() > 0 || textInputInDialog.getText().length() > 0){
							Bundle bundle = new Bundle();
							Intent intent = new Intent(context, MyViewEditActivity.class);
			
							bundle.putBoolean("MyViewEdit",true);
							bundle.putInt("MyViewEditIndex", childPosition);									
					
							// The renamed view is saved, then the configuration is reloaded. The
							// new* fields therefore point at freshly loaded objects at
							// childPosition when MyViewEditActivity opens in edit mode.
							app.newMyViewInfo =  app.myViewServerInfoList.get(childPosition);
							if (myViewName.getText().length() > 0){
								app.newMyViewInfo.m_viewName = myViewName.getText().toString();
								bundle.putString("MyViewName",myViewName.getText().toString());
							}else{
								app.newMyViewInfo.m_viewName = textInputInDialog.getText().toString();
								bundle.putString("MyViewName",textInputInDialog.getText().toString());
							}
							intent.putExtras(bundle);
	
							app.myViewServerInfoList.set(childPosition, app.newMyViewInfo);
							app.saveMyViewConfig();
			
							int j = 0;
							app.serverManagerList = new ArrayList<ServerManager>();
							for (j = 0; j < app.serverList.size(); j++)
							{
								ServerManager serverManager = new ServerManager();
								app.serverManagerList.add(serverManager);
							}
			
							app.loadMyViewConfig();
							app.newMyViewInfo = app.myViewServerInfoList.get(childPosition);
							app.newMyViewCameraNameList = app.myViewCameraNameList.get(childPosition);
							app.newMyViewUserNameOfServerList = app.myViewUserNameOfServerList.get(childPosition);
							app.newMyViewUserNameOfManageServerList = app.myViewUserNameOfManageServerList.get(childPosition);
							startActivityForResult(intent, 1);
						}else{
							AlertDialog.Builder builder = new AlertDialog.Builder(ServerListActivity.this);
							builder.setTitle(R.string.msg_warning);
							builder.setMessage(R.string.my_view_input_name_empty_alert);
							builder.setCancelable(false);
							builder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									textInputInDialog = new EditText(ServerListActivity.this);
									alert.setView(textInputInDialog);
									alert.create();
									alert.show();
								}
							});
							builder.show();	
						}
					}
				});

				alert.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});
				alert.show();
				
			}
		} else if (type == BTN_DELETE) {

			// The target goes into this activity's intent, where onCreateDialog reads it.
			// removeDialog discards the cached dialog so it is rebuilt with these positions.
			getIntent().putExtra("SelectedChildPosition", childPosition);			
			getIntent().putExtra("SelectedGroupPosition", groupPosition);
		     removeDialog(DIALOG_YES_NO_DELETE_SERVER);
			showDialog(DIALOG_YES_NO_DELETE_SERVER);
		}		
	}

	private void login(RemoteServer s) {

		final RemoteServer server = s;
		// The index is resolved on the calling thread, and a value of -1 makes the worker return
		// at once.
		final int index = this.app.serverList.indexOf(server);
		Toolkit.loginFromMyView = false;
		Toolkit.loginTime = 0;

		// Only direct connections show the progress dialog; P2P logins continue in
		// P2pProgressActivity.
		if (server.getConnectionType() == 0){
		 	showDialog(DIALOG_LOGINING);
		}
		   
	    new Thread(new Runnable() {				
			public void run() {
				if ( index == -1 || server == null )
					return;
				
				Toolkit.loginInProgress = true;
				Toolkit.currentPlaybackLoggingCameraIndex = -1;
				server.setNuApplication(app);
				
				if (server.getConnectionType() != 0) // p2p connection
				{
					// P2P first polls every 20 ms until no server with connection type 1 still
					// holds a SatManager.
					int hasP2pConnectionCount = 0;
					do {
						hasP2pConnectionCount = 0;
						for (int i = 0; i < app.serverList.size(); i++) {
							if (app.serverList.get(i).getConnectionType() == 1){
								if (app.serverList.get(i).getSatManager() != null){
									hasP2pConnectionCount++;
								}
							}
						}
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}while(hasP2pConnectionCount != 0);
				 
					Toolkit.loginServerIndex = app.serverList.indexOf(server);
					Toolkit.islogin = true;
					server.isLogout = false;
					
					Bundle bundle = new Bundle();
					Intent intent = new Intent(ServerListActivity.this, P2pProgressActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					
					// MyViewSeverIndex -1 marks a single-server login, not a view.
					bundle.putInt("ServerIndex",app.serverList.indexOf(server));
					Toolkit.loginServerIndex = app.serverList.indexOf(server);					 
					bundle.putInt("MyViewSeverIndex", -1);
					intent.putExtras(bundle);
					startActivityForResult(intent, REQUEST_P2PSERVER_CONNECT);
				}else{
					// Direct login uses the shared app.serverManager. On failure a warning shows
					// and the progress dialog closes.
					if (! Toolkit.login(app.serverManager, server)) {
						ServerLoginFail(getResources().getString(R.string.msg_cannot_connect_server));
						
						runOnUiThread(new Runnable() {
							public void run() {
								
								app.progressDialog.cancel();
							}
						});
					} else {
						server.resetServer();
						Toolkit.islogin = true;
						server.isLogout = false;
						Toolkit.inEventViewMode = false;
						Toolkit.currentPlaybackLoggingCameraIndex = -1;
						
						// Server type 5 records the loginCrystal preference and fetches the
						// recording-server list. It then opens MyViewRecordServerListActivity
						// instead of the camera list.
						if (server.getServerType() == 5){
							SharedPreferences settings = getSharedPreferences("Preference", 0);
							settings.edit().putBoolean("loginCrystal", true).commit();
							
							NpDeviceGroupExt deviceGroupList = new NpDeviceGroupExt();
							NpServerInfo compareServerInfo = new NpServerInfo();
							NpServerList recordServerList = new NpServerList();
							app.serverManager.GetRecordingServerList(recordServerList);
							Toolkit.currentLoggingServerId = server.getServerId();
							
							Bundle bundle = new Bundle();
							bundle.putInt("ServerIndex", index);
							
							final Intent intent = new Intent(ServerListActivity.this, MyViewRecordServerListActivity.class);
							intent.putExtras(bundle);
							runOnUiThread(new Runnable() {
								public void run() {
									app.progressDialog.cancel();
									Toolkit.loginInProgress = false;
									startActivityForResult(intent, REQUEST_SERVER_CONNECT);

								}
							});
						}else{
							NpDeviceGroup npDeviceGroup = new NpDeviceGroup();
							NpServerInfo compareServerInfo = new NpServerInfo();
							
							// Types 1, 3 and 4 refresh profile and IO device info before the
							// camera list is read.
							if (server.getServerType() == 1 
									|| server.getServerType() == 3 
									|| server.getServerType() == 4){
								app.serverManager.UpdateProfileInfo();
								app.serverManager.UpdateIODeviceInfo();
							}
							app.serverManager.GetCameraDeviceList(npDeviceGroup);
							server.setNpDevicGroup(npDeviceGroup);																	
							app.serverManager.GetServerInfo(compareServerInfo);

							server.initializeServerEventHandle(app);

							// For types other than 2, the id is replaced by the server's own
							// identification, unless it is the demo server with its preset id. The
							// type is then set from the reported serverType string and the
							// configuration is saved.
							if (server.getServerType() != 2){
								// demo servers keep their preset id
								if ((NuApplication.packageType != 1 || server.getServerId().compareTo("1") != 0) 
										&& (NuApplication.packageType != 2 || server.getServerId().compareTo("0") != 0)
										&& (NuApplication.packageType != 10 || server.getServerId().compareTo("0") != 0)) {				
									
									StringBuilder serverId = new StringBuilder("");
									app.serverManager.GetServerIdentification(serverId);

									server.setServerId(serverId.toString());
									app.serverList.set(index, server);
								}
								
								// packageType 3 maps "NVRmini" and the two DNS models to type 3.
								// Elsewhere "NVRmini" gives 3 without a P2P id and 4 with one.
								// Every other reported type gives 1.
								if (NuApplication.packageType == 3){	
									if (compareServerInfo.serverType.compareTo("NVRmini") == 0 
											|| compareServerInfo.serverType.compareTo("DLink_DNS-722-4") == 0
											|| compareServerInfo.serverType.compareTo("DLink_DNS-726-4") == 0){
										server.setServerType(3);
									}else{
										server.setServerType(1);
									}
								}else{
									if(compareServerInfo.serverType.compareTo("NVRmini") == 0){
										if (server.getP2pServerId() == null){
											server.setServerType(3);
										}else{
											server.setServerType(4);
										}
									}else{
										server.setServerType(1);
									}
								}
								app.saveConfig();
							}else{
								Toolkit.loginServerIndex = index;
							}

							Toolkit.currentLoggingServerId = server.getServerId();
							server.setLiveViewPlayer(app.serverManager.CreateLiveViewPlayer());
						
							// Streaming handles with -1, -1 mean a single-server login. On success
							// a ServerHelper starts and the camera list opens with this server as
							// the manage server. On failure the no-camera warning shows.
							if (server.initializeCameraStreamingHandle(-1, -1)){
								Toolkit.loginServerIndex = index;
								server.setServerHelper(new ServerHelper());
								server.getServerHelper().setRemoteServer(server);
								server.getServerHelper().start();

								Bundle bundle = new Bundle();
								final Intent intent = new Intent(ServerListActivity.this, CameraListActivity.class);
								
								bundle.putInt("RecordingServerIndex", -1);
								bundle.putInt("ManageServerIndex", index);

								intent.putExtras(bundle);
								runOnUiThread(new Runnable() {
									public void run() {
										app.progressDialog.cancel();
										Toolkit.loginInProgress = false;
										startActivityForResult(intent, REQUEST_SERVER_CONNECT);
									}
								});									
							}else{
								ServerLoginFail(getResources().getString(R.string.msg_no_camera_connect));
								
								runOnUiThread(new Runnable() {
									public void run() {
										app.progressDialog.cancel();
									}
								});									
							}
						}
					}
				}
			}

		}).start();
	} 

	private boolean loginMyView(int groupPosition, final int childPosition) {

		// The view list is emptied and reloaded. There is one fresh ServerManager per server, so
		// manager i belongs to serverList index i.
		app.myViewServerInfoList = new ArrayList<MyViewServerInfo>();
		app.serverManagerList = new ArrayList<ServerManager>();
		
		for (int j = 0; j < app.serverList.size(); j++)
		{
			ServerManager serverManager = new ServerManager();
			app.serverManagerList.add(serverManager);
		}
		app.loadMyViewConfig();
		
		// The dialog is shown on the calling thread; all network work happens on the new thread.
		showDialog(DIALOG_LOGINING);

		new Thread(new Runnable() {

			public void run() {
				Toolkit.loginInProgress = true;
				Toolkit.currentPlaybackLoggingCameraIndex = -1;
				connectSuccess = false;
				String unLoginServer = new String();			
				RemoteServer server = null;
				
				List<String> m_manageServerIdListTemp = new ArrayList<String>();
				// Works on a copy of the view's manage-server id list.
				m_manageServerIdListTemp.addAll(app.myViewServerInfoList.get(childPosition).m_manageServerIdList);

				Toolkit.currentMyViewIndex = childPosition;
				app.myViewCameraUserNameOfServer.addAll(app.myViewUserNameOfServerList.get(childPosition));
				app.newMyViewCameraNameList.addAll(app.myViewCameraNameList.get(childPosition));
				int cameraCount = 0;

				int j = 0;
				for (j = 0; j < m_manageServerIdListTemp.size(); j++){
					server = null;
					boolean dualServerID = false;
					int findAnotherServerIndex = 0;	
					
					// Entry j is skipped when the view has no user names or the j-th one is null.
					if (app.myViewUserNameOfServerList.get(childPosition).size() == 0){
						continue;
					}
					if (app.myViewUserNameOfServerList.get(childPosition).get(j) == null){
						continue;
					}
					// find the first server matching this view's manage server id and user name
					int i = 0;
					for (i = 0; i < app.serverList.size(); i++){

							// A server matches when its id equals entry j and its user name equals
							// the view's j-th manage-server user name. The P2P user name is used
							// for connection type 1.
							if (m_manageServerIdListTemp.get(j) != null && app.serverList.get(i).getServerId() != null){
							String userName;
							if (app.serverList.get(i).getConnectionType() == 1){
								userName = app.serverList.get(i).getP2pUserName();
							}else{
								userName = app.serverList.get(i).getUserName();
							}
							
								if (m_manageServerIdListTemp.get(j).compareTo(app.serverList.get(i).getServerId()) == 0 
										&& app.myViewUserNameOfManageServerList.get(childPosition).get(j).compareTo(userName) == 0){
								// A type 4 match looks further down the list for a second server
								// with the same id and user. dualServerID lets that one be tried
								// if the first login fails.
								if (app.serverList.get(i).getServerType() == 4){
									for (findAnotherServerIndex = i+1; findAnotherServerIndex < app.serverList.size(); findAnotherServerIndex++){
										String userName2;
										if (app.serverList.get(findAnotherServerIndex).getConnectionType() == 1){
											userName2 = app.serverList.get(findAnotherServerIndex).getP2pUserName();
										}else{
											userName2 = app.serverList.get(findAnotherServerIndex).getUserName();
										}
										
										if (m_manageServerIdListTemp.get(j).compareTo(app.serverList.get(findAnotherServerIndex).getServerId()) == 0
												&& app.myViewUserNameOfManageServerList.get(childPosition).get(j).compareTo(userName2) == 0){
											dualServerID = true;
											break;
										}
									}
								}
								
								server = app.serverList.get(i);
							}
						}
						
						// Stops at the first match. i keeps that position and picks the
						// ServerManager and the manager index.
						if (server != null){
							break;
						}
					}
					
					if (server == null){
						continue;
					}
					if (server.getConnectionType() == 1)
					{
						int hasP2pConnectionCount = 0;
						do {
							hasP2pConnectionCount = 0;
							for (int k = 0; k < app.serverList.size(); k++) {
								if (app.serverList.get(k).getConnectionType() == 1){							
									if (app.serverList.get(k).getSatManager() != null){
										hasP2pConnectionCount++;
									}
								}
							}
							try {
								Thread.sleep(20);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}while(hasP2pConnectionCount != 0);
					}

					// The matched server is reset before each login attempt.
					server.resetServer();
					ServerManager serverManager = app.serverManagerList.get(i);
					// On failure a P2P tunnel is destroyed, and the second match, if any, is tried
					// with the same manager.
					boolean bServerLogin = Toolkit.login(serverManager, server);
					if (bServerLogin == false){
						if (server.getConnectionType() == 1){
							server.destorySatManager();
						}
						
						if (dualServerID == true){
							server = app.serverList.get(findAnotherServerIndex);
							bServerLogin = Toolkit.login(serverManager, server);
						}
					}

					server.setServerManagerIndex(i);
					if (bServerLogin == true)
					{
						server.setServerLoginMyView(true);
						
						if (server.getServerType() == 1 
								|| server.getServerType() == 3 
								|| server.getServerType() == 4){
							serverManager.UpdateProfileInfo();
							serverManager.UpdateIODeviceInfo();
						}
						
						Toolkit.islogin = true;
						server.isLogout = false;
						Toolkit.inEventViewMode = false;
						Toolkit.currentPlaybackLoggingCameraIndex = -1;
						NpDeviceGroupExt deviceGroupExt = new NpDeviceGroupExt();
						NpDeviceGroupExt groupInServer = new NpDeviceGroupExt();
						NpServerInfo compareServerInfo = new NpServerInfo();
						NpServerList recordServerList = new NpServerList();
						serverManager.GetRecordingServerList(recordServerList);
						server.setRecordingServerList(recordServerList);
						
						// For each recording server, UpdateDeviceInfo runs once if any view
						// camera's recording central id matches. For types 5 and 2, a camera whose
						// recording id parts are both 0 also triggers it.
						int r = 0, s = 0;
						for (r = 0; r < recordServerList.m_list.size(); r++) {
							NpIDExtSerializable centralServerId = new NpIDExtSerializable();
							for (s = 0; s < app.myViewServerInfoList.get(childPosition).getCameraList().size(); s++) {
								centralServerId = app.myViewServerInfoList.get(childPosition).getCameraList().get(s).getRecordingServerID();
								
								Boolean findCameraInRecordingServer = false;
								findCameraInRecordingServer = centralServerId.centralID == recordServerList.m_list.get(r).m_id.centralID;
								if ((server.getServerType() == 5 || server.getServerType() == 2) 
										&& centralServerId.centralID == 0 && centralServerId.localID == 0){
									findCameraInRecordingServer = true;
								}
								
								if (findCameraInRecordingServer == true){
									NpIDExt[] camerasIDExt = new NpIDExt[0];
									serverManager.UpdateDeviceInfo(recordServerList.m_list.get(r).m_id, camerasIDExt );									
									break;
								}
							}
						}
						
						// Cameras and IO boxes are copied only when GetCameraDeviceList returns 0.
						if (serverManager.GetCameraDeviceList(groupInServer) == 0) {
							for (int k = 0; k < groupInServer.camera.size(); k++) {
								deviceGroupExt.camera.add(groupInServer.camera.get(k));
							}

							for (int k = 0; k < groupInServer.IOBox.size(); k++) {
								deviceGroupExt.IOBox.add(groupInServer.IOBox.get(k));
							}
						}
						
						WorkAround( recordServerList, childPosition, serverManager );
						
						serverManager.GetServerInfo(compareServerInfo);
						server.setLiveViewPlayer(serverManager.CreateLiveViewPlayer());
						server.setNuApplication(app);

						// connectSuccess turns true once any server logs in, even if its streaming
						// setup then fails and the loop continues.
						server.setServerLoginMyView(true);
						connectSuccess = true;
						// Type 5 uses the extended device group and handle setup. A failed setup
						// disconnects and skips this server's helper registration and camera
						// count.
						if (server.getServerType() == 5){
							server.setNpDeviceGroupExt(deviceGroupExt);
							if (server.initializeCameraStreamingHandleExt(childPosition, j) == false){	
								serverManager.DisconnectServer();
								continue;
							}
						}else{
							NpDeviceGroup deviceGroup = new NpDeviceGroup();
							serverManager.GetCameraDeviceList(deviceGroup);
							
							server.setNpDevicGroup(deviceGroup);
							if (server.initializeCameraStreamingHandle(childPosition, j) == false){		
								serverManager.DisconnectServer();
								continue;
							}
						}
						server.initializeMyViewServerEventHandleExt(app, i);

						// One shared MyViewServerHelper is created on the first success. Each
						// logged-in server and the view are added to it.
						if (app.getMyViewServerHelper() == null)
						{
							app.setMyViewServerHelper(new MyViewServerHelper());
							app.getMyViewServerHelper().setNuApplication(app);
							app.getMyViewServerHelper().start();
						}
						app.getMyViewServerHelper().setMyViewServerInfo( app.myViewServerInfoList.get( childPosition ) );
						app.getMyViewServerHelper().addMyViewServer(server);
					}else{
						// A failed server still gets streaming handles, so its cameras count. It
						// is listed for retry, and its name is appended to a comma-separated text.
						// For example, "A" then becomes "A, B".
						server.setServerLoginMyView(false);
						
						if (server.getServerType() == 5){
							server.initializeCameraStreamingHandleExt(childPosition, j);
						}else{
							server.initializeCameraStreamingHandle(childPosition, j);
						}
						Toolkit.myViewUnLoginServerList.add(server);
						String t;
						if (server.getConnectionType() == 1){
							t = server.getP2pServerName();
						}else{
							t = server.getName();
						}
						if (unLoginServer.length() == 0){
							unLoginServer += t;
						}else{
							unLoginServer += ", " + t;
						}
					}
					
					// Every camera id of the view is registered under this server's id with the
					// helper, when the helper exists.
					int n = 0;
					for( n = 0; n < app.myViewServerInfoList.get( childPosition ).getCameraList().size(); n++ )
					{
						NpIDExtSerializable myViewCameraNpID = new NpIDExtSerializable();
						myViewCameraNpID = app.myViewServerInfoList.get( childPosition ).getCameraList().get( n ).getCameraID();						

						if(app.getMyViewServerHelper() != null){
							app.getMyViewServerHelper().addMyViewCameraNpID(server.getServerId(), myViewCameraNpID);
						}
					}
					cameraCount += server.getCameraStreamingHandleVector().size();
				}

				// Outcomes: logged in with no cameras gives the no-camera warning; nothing logged
				// in gives the cannot-connect warning. Otherwise failed servers are retried and
				// the camera list opens with the view index and the failed names.
				if (cameraCount == 0 && connectSuccess == true)
				{			
					app.progressDialog.cancel();
					ServerLoginFail(getResources().getString(R.string.msg_no_camera_connect));
				}
				else if ( !connectSuccess)
				{
					app.progressDialog.cancel();
					ServerLoginFail(getResources().getString(R.string.msg_cannot_connect_server));
				}
				else
				{

					if (connectSuccess){
						if (Toolkit.myViewUnLoginServerList.size() != 0){
							Toolkit.retryUnLoginServer();
						}
						
						Bundle bundle = new Bundle();
						final Intent intent = new Intent(ServerListActivity.this, CameraListActivity.class);

						bundle.putInt("Index", serverIndex);
						bundle.putInt("MyViewSeverIndex", childPosition);
						bundle.putString("UnLoginServer", unLoginServer);
						Toolkit.myViewLoginIndex = childPosition;
						intent.putExtras(bundle);
						runOnUiThread(new Runnable() {
							public void run() {
								app.progressDialog.cancel();
								Toolkit.loginInProgress = false;
								startActivityForResult(intent, REQUEST_SERVER_CONNECT);
							}
						});
					}
					app.progressDialog.cancel();
				}
			}
		}).start();	

		// The worker runs asynchronously, so this is the field's value when the thread was
		// started, not this login's outcome.
		return connectSuccess;
	}
	
	private void UnRegisterPushNotificationThread(){
		// Each pending entry is retried with checkAllPushNotifyUnRegList true, so it is not added
		// to the list again.
		if (app.pushNotifyUnRegServerList.size() != 0){
			for (int i = 0; i < app.pushNotifyUnRegServerList.size(); i++) {
				ServerInfo server = app.pushNotifyUnRegServerList.get(i);
				
				RemoteServer tempServer = new RemoteServer();
				tempServer.setServerInfo(server.getName(), server.getHost(), server.getPort(),
						server.getPlaybackPort(), server.getUserName(), server.getPassword(),
						server.getConnectionType(), server.getP2pServerName(), server.getP2pServerId(),
						server.getP2pUserName(), server.getP2pUserPasswd(), server.getPushNotificationEnable(), server.getServerId(), server.getServerType());
			
				removePushFunction((RemoteServer) server, true); // the list's own entry, so the thread can remove it
				tempServer.destorySatManager();
			}
		}
	}
	
    public void removePushFunction(final RemoteServer server, final boolean checkAllPushNotifyUnRegList){
    	// Each call runs on its own thread; several calls can run at once.
    	Thread UnRegisterPushNotification = new Thread() {
			public void run() {
				int hasP2pConnectionCount = 0;
				// Polls every 20 ms until no server with connection type 1 holds a SatManager,
				// before opening its own connection.
				do {
					hasP2pConnectionCount = 0;
					for (int i = 0; i < app.serverList.size(); i++) {
						if (app.serverList.get(i).getConnectionType() == 1){
							if (app.serverList.get(i).getSatManager() != null){
								hasP2pConnectionCount++;
							}
						}
					}
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}while(hasP2pConnectionCount != 0);

            	// A direct call first records the server in the pending list, so a failed
            	// unregistration is retried from onResume.
            	if (checkAllPushNotifyUnRegList == false){
            		addServerToPushNotifyUnRegList(server);
            	}
    			boolean loginSuccess = false;
    			int UnRegSuccess = -1;
    			int serverPort = 0;
    			String serverHost;
    			String userName;
    			String userPasswd;
    			boolean p2pError = false;
    			
    	    	if (isSupportGCM == true){
    	    		regId = GCMRegistrar.getRegistrationId(getBaseContext());
    	    	}else{
    	    		regId = XGPushConfig.getToken(getApplicationContext());
    	    	}
    	    	
    	    	String devicename = Build.MODEL;
    	    	WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    	    	WifiInfo wifiInf = wifiMan.getConnectionInfo();

    	    	String macAddr =  wifiInf.getMacAddress();
	    	    // A P2P server is reached through a local tunnel whose port comes from
	    	    // Toolkit.p2pConnection. An exception there skips the server-side unregister and
	    	    // goes to the fallback.
	    	    if (server.getConnectionType() != 0){
	    	    	serverHost = "127.0.0.1";	
	    	    	try
	    	    	{
	    	    		serverPort = Toolkit.p2pConnection(server);
	    	    	}
	    	    	catch (Exception e){
	    	    		p2pError = true;
	    	    	}
	    	    	userName = server.getP2pUserName();
	    			userPasswd = server.getP2pUserPasswd();
	    		}else{
	    			serverHost = server.getHost();	
	    			serverPort = server.getPort();
	    			userName = server.getUserName();
	    			userPasswd = server.getPassword();
	    		}
				if (p2pError == false){
					// ConnectServer returns 0 on success.
					if (app.pushNotifyServerManager.ConnectServer(ServerManager.NpServerType.MAINCONSOLE_LIVEVIEWER, serverHost,
		    				serverPort, userName, userPasswd) == 0)
		    		{
						loginSuccess = true;
		    		}
				}

				if (loginSuccess){
					String type;
					if (isSupportGCM == true){
						type = "Android";
					}else{
						type = "Android_Xg";
					}
					// The content is "platform=<type>&token=<regId>", where type is "Android" for
					// GCM and "Android_Xg" otherwise.
					String content = "platform=" + type + "&token=" + regId;
    				
					UnRegSuccess = app.pushNotifyServerManager.UnRegPushNotification(macAddr,
							devicename, content);
					app.pushNotifyServerManager.DisconnectServer();
					System.out.println("======>>>>UnRegSuccess=" + UnRegSuccess);
					
					// A result of 0 means the server unregistered the device, so the pending entry
					// is removed and saved.
					if (UnRegSuccess == 0){
	    				app.pushNotifyUnRegServerList.remove(server);
	    				app.savePushNotifyUnRegCfg();						
					}
				}

				boolean updateBlackResult = false;
				// fall back to the push blacklist service when unregistering at the server failed
				if (UnRegSuccess != 0){
					HttpClient client;
					try {
						client = P2pProgressActivity.MySSLSocketFactory.createMyHttpClient();
	
						String username;
						if (server.getConnectionType() == 0){
							username = server.getUserName();
						}else{
							username = server.getP2pUserName();
						}
						
						// The request sends the token, server id, Wi-Fi MAC address as devicename
						// and the URL-encoded user name. Only HTTP 200 with the exact reply
						// "UPDATE SUCCESS" clears the pending entry.
						String requestString =	"https://push.example/update_push_blacklist.php?ver=1.0&update=add&token=" + regId + 
				   			"&serverid=" + server.getServerId() + 
				   			"&devicename=" + macAddr + 
				   			"&username=" + (username == null ? null : URLEncoder.encode(username, "UTF-8")) +
				   			"&type=Android";

						HttpGet request = new HttpGet(requestString);

						HttpResponse response = client.execute(request);
	
						if (response != null && response.getStatusLine().getStatusCode() == 200) {
							try {
								replyString = EntityUtils.toString(response.getEntity());
								if (replyString.compareTo("UPDATE SUCCESS") == 0){
									app.pushNotifyUnRegServerList.remove(server);
									app.savePushNotifyUnRegCfg();					
									updateBlackResult = true;
								}
							} catch (ParseException  e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} 				
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				server.destorySatManager(); // the P2P tunnel this thread opened
        	}
        };
        UnRegisterPushNotification.start();
    }
    
    public void addServerToPushNotifyUnRegList(RemoteServer server){
		int index;
		// Linear search for a duplicate. Direct entries match by host and user name, P2P entries
		// by P2P id and P2P user name, using each stored entry's own connection type. Entries with
		// null fields never match.
		for (index = 0; index < app.pushNotifyUnRegServerList.size(); index++){
			if (app.pushNotifyUnRegServerList.get(index).getConnectionType() == 0){
				if (app.pushNotifyUnRegServerList.get(index).getHost() == null || 
				app.pushNotifyUnRegServerList.get(index).getUserName() == null || 
				!app.pushNotifyUnRegServerList.get(index).getHost().equals(server.getHost())
						|| !app.pushNotifyUnRegServerList.get(index).getUserName().equals(server.getUserName())){
							continue;
				}else{
					break;
				}
			}else{
				if (app.pushNotifyUnRegServerList.get(index).getP2pServerId() == null || 
				app.pushNotifyUnRegServerList.get(index).getP2pUserName() == null || 
				!app.pushNotifyUnRegServerList.get(index).getP2pServerId().equals(server.getP2pServerId())
						|| !app.pushNotifyUnRegServerList.get(index).getP2pUserName().equals(server.getP2pUserName())){
							continue;
				}else{
					break;
				}
				        				
			}
		}
		
		// The server is added and saved only when the search ran past the end.
		if (index == app.pushNotifyUnRegServerList.size()){
			app.pushNotifyUnRegServerList.add(server);
			app.savePushNotifyUnRegCfg();	
		}
    }
    
    protected void getHelpDocument() {
    	String state = Environment.getExternalStorageState();
    	// Works only with mounted external storage, and only for package types 3 and 9, the only
    	// types with a file name here. The file is copied from the assets if missing, then opened
    	// in any PDF viewer.
    	if (Environment.MEDIA_MOUNTED.equals(state)){
    		File helpPdfFileName = null;
    		if (NuApplication.packageType == 3){
    			helpPdfFileName = new File (Environment.getExternalStorageDirectory().getPath() + "/" + "D-ViewCam_Mobile_user_manual_V1.2_Android.pdf");
    		}else if (NuApplication.packageType == 9){
    			helpPdfFileName = new File (Environment.getExternalStorageDirectory().getPath() + "/" + "EULA_Multiple_User_US_English_FINAL_2012.pdf");
    		}
    		
    		if(helpPdfFileName.exists() == false){
    			CopyAssetToStorage();
    		}
    		
    		File file = null;
    		if (NuApplication.packageType == 3){
    			file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + "D-ViewCam_Mobile_user_manual_V1.2_Android.pdf");
    		}else if (NuApplication.packageType == 9){
    			file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + "EULA_Multiple_User_US_English_FINAL_2012.pdf");
    		}
    		
    		Intent intent = new Intent(Intent.ACTION_VIEW);
    		intent.setDataAndType(Uri.fromFile(file), "application/pdf");
    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		
    		try{
    			// With no PDF viewer installed, nothing happens.
    			getApplicationContext().startActivity(intent);
    		}catch ( ActivityNotFoundException e){
    			
    		}
    	}else{
    		// Without mounted storage, a toast explains that the document cannot be copied.
    		String text = getResources().getString(R.string.copy_assets_miss_sdcard);
			Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
			toast.show();  
    	}
	}

	// Copies the bundled help document from the assets to external storage.
	private void CopyAssetToStorage() {
		AssetManager assetManager = getAssets();
		String[] files = null;
		try {
			// Lists the asset root. Each name is compared case-insensitively with the document for
			// this package type, and the copy stops after the first success. Copy errors are
			// ignored.
			files = assetManager.list("");
		} catch (IOException e) {
		}
		for (int i = 0; i < files.length; i++) {
			String fStr = files[i];
			boolean isExist = false;
			if (NuApplication.packageType == 3){
				isExist = fStr.equalsIgnoreCase("D-ViewCam_Mobile_user_manual_V1.2_Android.pdf");
			}else if (NuApplication.packageType == 9){
				isExist = fStr.equalsIgnoreCase("EULA_Multiple_User_US_English_FINAL_2012.pdf");
			}
			if (isExist){
				try {
					InputStream in = assetManager.open(files[i]);
					OutputStream out = new FileOutputStream("/" + Environment.getExternalStorageDirectory().getPath() + "/" + files[i]);
					copyFile(in, out);
					in.close();
					out.flush();
					out.close();
					return;
				} catch (Exception e) {
				}
			}
		}
	}

	private void copyFile(InputStream in, OutputStream out) throws IOException {
		// Copies in 1 KB chunks until read returns -1. The streams are not closed here; the caller
		// closes them.
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Row counts come from the child lists, but group 0 and group 1 rows are drawn from
	 * app.serverList and app.myViewServerInfoList by position. Both sources must therefore have
	 * the same length and order.
	 */
	class ExpandableAdapter extends BaseExpandableListAdapter {
		List<Map<String, String>> groups;

		List<List<Map<String, String>>> childs;

		private Context context;

		/**
		 * @param context
		 * @param g
		 *            group
		 * @param c
		 *            child
		 */

		public ExpandableAdapter(Context context, List<Map<String, String>> g,
				List<List<Map<String, String>>> c) {
			groups = g;
			childs = c;
			this.context = context;
		}

		public Object getChild(int groupPosition, int childPosition) {

			return childs.get(groupPosition).get(childPosition);

		}

		/**
		 * get children Id
		 */

		public long getChildId(int groupPosition, int childPosition) {

			// Ids are plain positions, and hasStableIds reports false.
			return childPosition;

		}

		public View getChildView(int groupPosition, int childPosition,

		boolean isLastChild, View convertView, ViewGroup parent) {

			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View v;

			// A recycled view is reused; every field set below is overwritten for the new row.
			if (convertView != null) {

				v = convertView;

			} else {

				v = layoutInflater.inflate(R.layout.site_list_item, parent,
						false);

			}

			TextView itemTV = (TextView) v.findViewById(R.id.server_name);
			TextView itemInfo = (TextView) v.findViewById(R.id.server_info);

			if ( groupPosition == 0 ) {
				// When the row count runs ahead of the application list, the view is returned
				// without new data.
				if ( app.serverList.size() <= childPosition ) {
					return v;
				}
				ServerInfo server = app.serverList.get(childPosition);
				if (server.getConnectionType() == 0){
					itemTV.setText(server.getName());
					itemInfo.setText(server.getHost() + "  " + server.getPort());
					
					if (NuApplication.packageType == 9){
						itemTV.setTextColor(Color.parseColor("#000000"));
						itemInfo.setTextColor(Color.parseColor("#000000"));
					}else{
						itemTV.setTextColor(Color.parseColor("#FFFFFF"));
						itemInfo.setTextColor(Color.parseColor("#FFFFFF"));
					}
				}else{
					itemTV.setText(server.getP2pServerName());
					itemInfo.setText(server.getP2pServerId());
					
					if (NuApplication.packageType == 9){
						itemTV.setTextColor(Color.parseColor("#000000"));
						itemInfo.setTextColor(Color.parseColor("#000000"));
					}else{
						itemTV.setTextColor(Color.parseColor("#FFFFFF"));
						itemInfo.setTextColor(Color.parseColor("#FFFFFF"));
					}
				}
				// The server object is the row tag; onClickServer reads it for connect and edit.
				v.setTag(server);
				itemInfo.setTypeface(null, Typeface.BOLD);
				itemInfo.setTextSize(18);
			} else {
				if ( app.myViewServerInfoList.size() <= childPosition ) {
					return v;
				}
				MyViewServerInfo info = app.myViewServerInfoList
						.get(childPosition);
				itemTV.setText(info.getName());
				if (NuApplication.packageType == 9){
					itemTV.setTextColor(Color.parseColor("#000000"));
				}else{
					itemTV.setTextColor(Color.parseColor("#FFFFFF"));
				}
				itemInfo.setText(null);
				// View rows are tagged with their MyViewServerInfo, but the view handlers in
				// onClickServer use childPosition instead.
				v.setTag(info);
			}
			itemTV.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			itemTV.setTextSize(24);

			return v;
		}

		/**
		 * get childCount
		 */

		@Override
		public int getChildrenCount(int groupPosition) {

			return childs.get(groupPosition).size();

		}

		public Object getGroup(int groupPosition) {

			return groups.get(groupPosition);

		}

		/**
		 * get group size
		 */

		public int getGroupCount() {

			return groups.size();

		}

		public long getGroupId(int groupPosition) {

			return groupPosition;

		}

		public View getGroupView(int groupPosition, boolean isExpanded,

		View convertView, ViewGroup parent) {

			String text = groups.get(groupPosition).get("group");

			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Group headers are inflated fresh on every call, and convertView is ignored.
			LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.server_list_group, null);

			TextView textView = (TextView) linearLayout.findViewById(R.id.group_tv);

			textView.setText(text);

			textView.setTextColor(Color.parseColor("#696969"));

			// The server header is always light. The view header is light only for packageType 9.
			if (groupPosition == 0) {
				linearLayout.setBackgroundColor(Color.parseColor("#EEEEEE"));
			} else {
				if (NuApplication.packageType == 9){
					linearLayout.setBackgroundColor(Color.parseColor("#EEEEEE"));
				}else{
					linearLayout.setBackgroundColor(Color.parseColor("#333333"));					
				}
			}
			textView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			return linearLayout;
		}

		/**
		 * hasStableIds
		 */

		public boolean hasStableIds() {

			return false;

		}

		/**
		 * isChildSelectable
		 */

		public boolean isChildSelectable(int groupPosition, int childPosition) {

			return true;

		}

		public boolean isEnabled(int position) {
			return true;
		}
	}
	
	protected void StartFrameRateThread() {
		
		Thread frameRateThread = new Thread() {
			public void run() {
				while (true) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							System.out.println("TEST");

						}
					});
				}
			}
		};
		frameRateThread.start();
	}
	
	// Fills in the recording server and camera ids of view cameras stored without a recording server id.
	void WorkAround( NpServerList recordServerList, int childPosition, ServerManager serverManager ) {
		Boolean saved = false;
		MyViewServerInfo myViewServerInfo = app.myViewServerInfoList.get(childPosition);
		
		// Only the recording server with m_order 0 is used. For each view camera whose recording
		// id parts are both 0, the camera's local id is matched against that server's cameras that
		// have at least one sensor.
		for (int i = 0; i < recordServerList.m_list.size(); i++) {
			NpServer server = recordServerList.m_list.get( i );
			for (int j = 0; j < myViewServerInfo.getCameraList().size(); j++) {
				NpIDExtSerializable centralServerId = myViewServerInfo.getCameraList().get(j).getRecordingServerID();
				if ( server.m_order == 0 && centralServerId.centralID == 0 && centralServerId.localID == 0 ) {
					NpDeviceGroupExt groupInServer = new NpDeviceGroupExt();
					// The device list is fetched again for every camera that qualifies.
					serverManager.GetCameraDeviceList(groupInServer);
					NpIDExtSerializable temp = myViewServerInfo.getCameraList().get(j).getCameraID();
					for ( NpDeviceExt d : groupInServer.camera ) {
						if ( d.id.localID != temp.localID || d.sensorList.size() == 0 ) {
							continue;
						}
						// Mutates the stored ids in place. For example, a recording server with
						// ids 3/1 and a matched device whose first sensor has local id 12 gives
						// recording id 3/1 and camera id 3/12.
						centralServerId.centralID = server.m_id.centralID;
						centralServerId.localID = server.m_id.localID;
						temp.centralID = centralServerId.centralID;
						temp.localID = d.sensorList.get(0).id.localID;
						saved = true;
					}
				}				
			}
		}
		// Saves the configuration only when at least one camera was filled in.
		if ( saved ) {
			app.saveConfig();
		}
	}
}
