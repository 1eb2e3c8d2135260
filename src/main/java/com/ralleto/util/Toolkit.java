/*
 * Holds the app-wide static state that screens read and write to pass requests to each other, plus
 * helpers for server connection, My View logout, swipe detection, QR link parsing, push black list
 * removal and the saved account. login probes a direct server of unknown kind and records the type
 * it finds, so later calls connect to that kind directly. retryUnLoginServer runs a background
 * loop that reuses login and reports through alertDialogHandler, which showConfirmAlert binds to
 * the current activity. init and logoutMyView stop that loop through the shared
 * retryUnLoginServerThread field, which the loop itself checks to know whether it is still the
 * live one.
 */
package com.ralleto.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.drarano.dviewcam.R;
import com.google.android.gcm.GCMRegistrar;
import com.lib.nuuolink.android.p2p.SatManager;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.liveviewer.ds.MyViewCameraInfo;
import com.ralleto.liveviewer.ds.MyViewServerInfo;
import com.ralleto.liveviewer.ds.NpIDExtSerializable;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.app.P2pProgressActivity;
import com.ralleto.sdk.NpID;
import com.ralleto.sdk.NpServerInfo;
import com.ralleto.sdk.ServerManager;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State the screens share (all static) and the helpers they call: server login, My View
 * logout, swipe direction, QR links, push black list, the alert handler of the current screen.
 */
public class Toolkit {

	/** SharedPreferences file and keys of the saved user account (readData / saveData). */
	private static final String PREFERENCE_NAME = "Preference";
	private static final String KEY_ACCOUNT_EMAIL = "AccountEmail";
	private static final String KEY_ACCOUNT_PASSWORD = "AccountPassword";

	/** Pause between two rounds of retryUnLoginServer. */
	private static final long RETRY_INTERVAL = 5000;

	// ---- alerts
	/** Alert handler of the activity last passed to showConfirmAlert: what 2 = My View login again, 3 = alertDialogMsg. */
	public static Handler alertDialogHandler = null;
	/**
	 * Text shown when alertDialogHandler receives what 3; it must be set before the message is
	 * sent.
	 */
	public static String alertDialogMsg = null;

	// ---- login state
	public static boolean islogin = false;
	/**
	 * The retry loop of retryUnLoginServer keeps running only while this is true.
	 */
	public static boolean loginInProgress = false;
	public static boolean loginFromMyView = false;
	public static int loginServerIndex = -1;
	public static long loginTime = 0;
	public static String currentLoggingServerId = null;
	public static int currentPlaybackLoggingCameraIndex = -1;
	public static NuApplication nuApp = null;
	public static Activity currentActivity = null;

	// ---- My View
	public static int currentMyViewIndex = 0;
	public static boolean autoLoginMyView = false;
	public static int myViewLoginIndex = -1;
	public static int myViewLoginCameraCount = 0;
	public static boolean myViewLoginWithAllCamera = false;
	public static boolean myViewLoginAlertShowed = false;
	public static boolean myViewUnLoginServerAlertShowed = false;
	public static boolean myViewCameraModified = false;
	/**
	 * Servers of the current My View that did not log in; retryUnLoginServer takes a copy of this
	 * list when it starts.
	 */
	public static List<RemoteServer> myViewUnLoginServerList = new ArrayList<RemoteServer>();
	public static List<Integer> retryLoginMsgTypeList = new ArrayList<Integer>();
	/**
	 * At most one retry loop is live: a running loop ends as soon as this field no longer points
	 * at it.
	 */
	public static Thread retryUnLoginServerThread = null;
	public static int movingCameraIndex = -1;
	public static int myServerCurrentServerIndex = -1;
	public static int myServerSelectedServerIndex = -1;
	public static int myServerSelectedCameraIndex = -1;
	public static int myServerSelectedRecordingServerIndex = -1;

	// ---- grid and single view
	public static int pageIndex = 0;
	public static int cameraIndex = 0;
	public static RemoteServer server = null;
	public static CameraStreamingHandle streamingHandle = null;
	public static boolean goLiveCamera = false;
	public static boolean gotoSingleCameraByLayout = false;
	public static boolean isSingleView = false;
	public static boolean isHDView = false;
	public static boolean changeProfile = false;
	public static boolean audioCheck = false;
	public static boolean talkEnable = false;
	public static float scale = 1.0f;
	public static boolean isPortrait = true;
	public static boolean isProgramBuilt = false;
	public static int deviceType = 0;
	public static int deviceWidthResolution = 0;
	public static String deviceWifiMac = null;

	// ---- playback and push events
	public static boolean inEventViewMode = false;
	public static boolean isInPlaybackSetting = false;
	public static boolean isPlaybackLogin = false;
	public static boolean playbackConnecting = false;
	public static boolean playbackgetTheFirstImage = false;
	public static boolean rcvPushNotificationAlert = false;

	// ---- P2P and QR links
	public static String p2pLicensePath = null;
	public static boolean isP2pConnection = false;
	/** NAT type of the P2P tunnel, "relay" in relay mode. */
	public static String nattype = "";
	public static int p2pControlport = 0;
	public static long p2pLoginTime = 0;
	public static boolean p2pRelayAlertShowed = false;
	public static boolean autoLoginP2P = false;
	public static RemoteServer autoLoginP2PServer = null;
	public static Uri qrCodeUri = null;
	public static boolean qrCodeAddServer = false;
	/** 1 = the last QR link named a server of the list, 0 = it added a new one, -1 = none. */
	public static int qrcodeLogin = -1;

	// ---- user account
	public static String emailSetting = null;
	public static String passwordSetting = null;

	/**
	 * The last snapshot buffer, held by reference between setMJPEGHDImage and getMJPEGHDImage.
	 */
	private static byte[] mjpegHDImage = null;

	private Toolkit() {
	}

	/**
	 * Called first in every ServerListActivity.onResume: the list is in front again, so the
	 * state of the last server or My View session is cleared. Pending requests (auto login of a
	 * My View or a QR server, a camera picked for a server, the current My View index) are kept.
	 */
	public static void init() {
		// Interrupting wakes the retry loop from its sleep and ends it. Clearing the field also
		// makes a loop that is between checks stop at its next identity test.
		if (retryUnLoginServerThread != null) {
			retryUnLoginServerThread.interrupt();
			retryUnLoginServerThread = null;
		}
		islogin = false;
		loginInProgress = false;
		isSingleView = false;
		inEventViewMode = false;
		isInPlaybackSetting = false;
		isPlaybackLogin = false;
		playbackConnecting = false;
		playbackgetTheFirstImage = false;
		isHDView = false;
		changeProfile = false;
		audioCheck = false;
		talkEnable = false;
		gotoSingleCameraByLayout = false;
		pageIndex = 0;
		cameraIndex = 0;
		movingCameraIndex = -1;
		server = null;
		streamingHandle = null;
		myViewLoginCameraCount = 0;
		// true until a logged-in server of the next My View misses one of its cameras (RemoteServer)
		myViewLoginWithAllCamera = true;
		myViewLoginAlertShowed = false;
		myViewUnLoginServerAlertShowed = false;
		isP2pConnection = false;
		nattype = "";
		p2pRelayAlertShowed = false;
	}

	/**
	 * Connects the server with the given manager. A P2P server (connection type not 0) goes
	 * through p2pConnection and the tunnel's local address. A direct server of type 0 is probed
	 * as CRYSTAL (lite, type 5), MAINCONSOLE_LIVEVIEWER (lite, type 1, 3 or 4 by its model) and
	 * TITAN (type 2); the type found is stored and saved. Known types connect with their kind:
	 * 1, 3, 4 MAINCONSOLE_LIVEVIEWER, 5 CRYSTAL (lite), 2 TITAN.
	 *
	 * @return true when connected
	 */
	public static boolean login(ServerManager serverManager, RemoteServer server) {
		// Any nonzero connection type takes the P2P path. The tunnel port is also kept on the
		// server in p2pLiveviewport.
		if (server.getConnectionType() != 0) {
			int port;
			try {
				server.p2pLiveviewport = p2pConnection(server);
				port = server.p2pLiveviewport;
			} catch (Exception e) {
				return false;
			}
			String host = server.getSatManager().getLocalAddress();
			// Through the tunnel, the server is always reached with the full ConnectServer as
			// MAINCONSOLE_LIVEVIEWER. It uses the tunnel's local address, the port from
			// p2pConnection and the P2P credentials. A result of 0 means connected.
			if (serverManager.ConnectServer(ServerManager.NpServerType.MAINCONSOLE_LIVEVIEWER, host, port,
					server.getP2pUserName(), server.getP2pUserPasswd()) != 0) {
				return false;
			}
			// first P2P login to an unknown server: read its id, it becomes type 4
			if (server.getServerType() == 0) {
				StringBuilder serverId = new StringBuilder();
				serverManager.GetServerIdentification(serverId);
				server.setServerId(serverId.toString());
				server.setServerType(4);
				saveConfig();
			}
			isP2pConnection = true;
			return true;
		}

		String host = server.getHost();
		int port = server.getPort();
		String user = server.getUserName();
		String password = server.getPassword();

		// Known types connect straight to their kind. Only type 0 breaks out of the switch into
		// the probing below; any other type fails without a try.
		switch (server.getServerType()) {
		case 0:
			break;
		case 1:
		case 3:
		case 4:
			return serverManager.ConnectServerLite(ServerManager.NpServerType.MAINCONSOLE_LIVEVIEWER, host, port, user, password) == 0;
		case 5:
			return serverManager.ConnectServerLite(ServerManager.NpServerType.CRYSTAL, host, port, user, password) == 0;
		case 2:
			return serverManager.ConnectServer(ServerManager.NpServerType.TITAN, host, port, user, password) == 0;
		default:
			return false;
		}

		// type 0: the kind of server is not known yet
		if (serverManager.ConnectServerLite(ServerManager.NpServerType.CRYSTAL, host, port, user, password) == 0) {
			server.resetServer();
			server.setServerType(5);
			saveConfig();
			return true;
		}
		if (serverManager.ConnectServerLite(ServerManager.NpServerType.MAINCONSOLE_LIVEVIEWER, host, port, user, password) == 0) {
			server.resetServer();
			// demo servers keep their preset id
			if (!((NuApplication.packageType == 1 && "1".equals(server.getServerId()))
					|| (NuApplication.packageType == 2 && "0".equals(server.getServerId())))) {
				StringBuilder serverId = new StringBuilder();
				serverManager.GetServerIdentification(serverId);
				server.setServerId(serverId.toString());
			}
			NpServerInfo serverInfo = new NpServerInfo();
			serverManager.GetServerInfo(serverInfo);
			// Package type 3 maps three listed model names to type 3 and all others to 1. Other
			// packages map only the first listed model, giving 3 when the server has no P2P id and
			// 4 when it has one; every other model becomes 1.
			if (NuApplication.packageType == 3) {
				if ("NVRmini".equals(serverInfo.serverType) || "DLink_DNS-722-4".equals(serverInfo.serverType)
						|| "DLink_DNS-726-4".equals(serverInfo.serverType)) {
					server.setServerType(3);
				} else {
					server.setServerType(1);
				}
			} else if ("NVRmini".equals(serverInfo.serverType)) {
				server.setServerType(server.getP2pServerId() == null ? 3 : 4);
			} else {
				server.setServerType(1);
			}
			saveConfig();
			return true;
		}
		// TITAN is the only probed kind that uses the full ConnectServer rather than
		// ConnectServerLite.
		if (serverManager.ConnectServer(ServerManager.NpServerType.TITAN, host, port, user, password) == 0) {
			server.resetServer();
			server.setServerType(2);
			saveConfig();
			return true;
		}
		return false;
	}

	/**
	 * Persists the configuration through the application; this does nothing while nuApp is still
	 * null.
	 */
	private static void saveConfig() {
		if (nuApp != null) {
			nuApp.saveConfig();
		}
	}

	/**
	 * Opens the P2P tunnel of the server: a new SatManager (licence at p2pLicensePath) is stored
	 * on the server, then connected to the server's P2P id.
	 *
	 * @return the local port of the tunnel
	 */
	public static int p2pConnection(RemoteServer server) throws IOException {
		// A new tunnel is made on every call and replaces the SatManager already held by the
		// server.
		SatManager satManager = new SatManager(p2pLicensePath);
		server.setSatManager(satManager);
		return satManager.Connect(server.getP2pServerId(), server.getP2pUserName(), server.getP2pUserPasswd(), server.getPort());
	}

	/**
	 * Logs out every server of the current My View (Toolkit.currentMyViewIndex), each once,
	 * stops the My View helper and the retry thread, and returns to the server list.
	 */
	public static void logoutMyView() {
		// nuApp is dereferenced without a check, so it must be set before this runs.
		NuApplication app = nuApp;
		pageIndex = 0;
		cameraIndex = 0;
		if (retryUnLoginServerThread != null) {
			retryUnLoginServerThread.interrupt();
			retryUnLoginServerThread = null;
		}
		if (app.getMyViewServerHelper() != null) {
			app.getMyViewServerHelper().close();
			app.setMyViewServerHelper(null);
		}

		// Servers already logged out in this call, so that several cameras of one server lead to a
		// single logout.
		List<RemoteServer> loggedOut = new ArrayList<RemoteServer>();
		try {
			MyViewServerInfo view = app.myViewServerInfoList.get(currentMyViewIndex);
			for (int index = 0; index < view.getCameraList().size(); index++) {
				MyViewCameraInfo camera = view.getCameraList().get(index);
				NpIDExtSerializable recordingServerID = camera.getRecordingServerID();
				RemoteServer found = null;
				for (RemoteServer s : app.serverList) {
					// A recording id of 0/0 means the camera is matched by its managing server's
					// id; otherwise the server must list the recording id. The first match in list
					// order is used.
					if (recordingServerID.centralID == 0 && recordingServerID.localID == 0) {
						if (s.getServerId().compareTo(camera.getManageServerID()) == 0) {
							found = s;
							break;
						}
					} else if (s.isInRecordingServerList(recordingServerID)) {
						found = s;
						break;
					}
				}
				if (found != null && !loggedOut.contains(found)) {
					loggedOut.add(found);
					found.logout(app);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		for (RemoteServer s : app.serverList) {
			s.setServerLoginMyView(false);
		}

		NuApplication.popToRootActivity(-1);
	}

	/**
	 * Swipe direction of a touch moved by (dx, dy). Bit 1: moved right by more than threshold
	 * (previous page/camera); bit 4: moved left (next page/camera); bit 2: moved up; bit 8: moved
	 * down. 0: moved no more than threshold either way (a tap).
	 */
	public static int getDirection(float dx, float dy, int threshold) {
		// Example with threshold 20: dx 30 and dy -25 give 1|2 = 3, and dx -5 with dy 40 gives 8.
		// The tests are strict, so a move of exactly 20 does not count.
		int direction = 0;
		if (dx > threshold) {
			direction |= 1;
		} else if (dx < -threshold) {
			direction |= 4;
		}
		if (dy < -threshold) {
			direction |= 2;
		} else if (dy > threshold) {
			direction |= 8;
		}
		return direction;
	}

	/**
	 * Finds the server and handle of grid slot cameraIndex of My View myViewIndex, counting the
	 * view's cameras as CameraListActivity.setCamera places them (cameras without a matching
	 * server take no slot). Sets Toolkit.server and Toolkit.streamingHandle; when no camera takes
	 * that slot the handle is null and the server stays as it was.
	 */
	public static void getMyViewServerAndCamera(NuApplication app, int myViewIndex, int cameraIndex) {
		// Cleared first, so a slot that no camera fills leaves the handle null. Only cameras whose
		// server is found take a slot: if the first camera's server is missing, the second camera
		// becomes slot 0.
		MyViewServerInfo view = app.myViewServerInfoList.get(myViewIndex);
		int totalCameraNum = 0;
		streamingHandle = null;
		for (int index = 0; index < view.getCameraList().size(); index++) {
			MyViewCameraInfo camera = view.getCameraList().get(index);
			NpIDExtSerializable recordingServerID = camera.getRecordingServerID();
			RemoteServer found = null;
			CameraStreamingHandle handle = null;

			// Managed camera: take a list server with the camera's managing server id whose user
			// name (the P2P one for connection type 1) equals the name stored for this camera at
			// the same index in myViewCameraUserNameOfServer.
			if (recordingServerID.centralID == 0 && recordingServerID.localID == 0) {
				int j;
				for (j = 0; j < app.serverList.size(); j++) {
					boolean soloNotLogin = false;
					String userName;
					if (app.serverList.get(j).getConnectionType() == 1) {
						userName = app.serverList.get(j).getP2pUserName();
					} else {
						userName = app.serverList.get(j).getUserName();
					}
					if (app.serverList.get(j).getServerId().compareTo(camera.getManageServerID()) == 0) {
						// Take a type 4 entry that is not logged in (manager index -1). The scan
						// jumps to the next entry with the same id and takes it without the user
						// name test if that entry is also not logged in. If no such entry exists,
						// the first entry is taken instead. A logged-in later entry is taken only
						// when the first entry's user name matches; otherwise the search continues
						// after it.
						if (app.serverList.get(j).getServerType() == 4) {
							int firstIndex = j;
							if (app.serverList.get(j).getServerManagerIndex() == -1) {
								for (j = j + 1; j < app.serverList.size(); j++) {
									if (app.serverList.get(j).getServerId().compareTo(camera.getManageServerID()) == 0) {
										if (app.serverList.get(j).getServerManagerIndex() == -1) {
											soloNotLogin = true;
										}
										break;
									}
								}
								if (j == app.serverList.size()) {
									soloNotLogin = true;
									j = firstIndex;
								}
							}
						}
						if (soloNotLogin || userName.compareTo(app.myViewCameraUserNameOfServer.get(index)) == 0) {
							break;
						}
					}
				}
				// j reaching the end of the list means no server matched, so the camera takes no
				// slot.
				if (j == app.serverList.size()) {
					continue;
				}
				NpID cameraID = new NpID();
				// The extended camera id is narrowed to int for the NpID lookup.
				cameraID.centralID = (int) camera.getCameraID().centralID;
				cameraID.localID = (int) camera.getCameraID().localID;
				found = app.serverList.get(j);
				handle = found.getCameraStreamingHandleByID(cameraID);
			} else {
				// Recording server path: a server that is not logged in matches by its managing
				// server id alone. A logged-in one must list the recording id and have a user name
				// found among this My View's manage-server user names. The first such server in
				// list order is used.
				for (int i = 0; i < app.serverList.size() && found == null; i++) {
					RemoteServer s = app.serverList.get(i);
					if (s.getServerManagerIndex() == -1) {
						if (s.getServerId().compareTo(camera.getManageServerID()) == 0) {
							found = s;
						}
					} else if (s.isInRecordingServerList(recordingServerID)) {
						String userName;
						if (s.getConnectionType() == 1) {
							userName = s.getP2pUserName();
						} else {
							userName = s.getUserName();
						}
						for (int j = 0; j < view.m_manageServerIdList.size(); j++) {
							if (userName.compareTo(app.myViewUserNameOfManageServerList.get(myViewIndex).get(j)) == 0) {
								found = s;
								break;
							}
						}
					}
				}
				if (found == null) {
					continue;
				}
				handle = found.getCameraStreamingHandleByExtID(camera.getCameraID());
			}

			// Example: with cameraIndex 2, the third camera that found a server sets both fields
			// and ends the search, even when its handle is null.
			if (totalCameraNum == cameraIndex) {
				server = found;
				streamingHandle = handle;
				return;
			}
			totalCameraNum++;
		}
	}

	/**
	 * Binds alertDialogHandler to this activity. Message what 2: a server of the My View can be
	 * reached again, ask to log in to the My View again (yes: log out, the server list then logs
	 * in again because autoLoginMyView stays set; no: autoLoginMyView is cleared). what 3: show
	 * alertDialogMsg.
	 */
	public static void showConfirmAlert(final Activity activity) {
		// The handler is built on the main looper, so messages sent from the retry thread show
		// their dialog on the UI thread. Each call replaces the handler, so only the most recently
		// bound activity receives alerts.
		alertDialogHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// A finishing activity can no longer show a dialog, so the message is dropped.
				if (activity.isFinishing()) {
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.msg_warning);
				builder.setIcon(0);
				builder.setCancelable(false);
				switch (msg.what) {
				case 2:
					builder.setMessage(R.string.msg_my_view_relogin);
					builder.setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							logoutMyView();
						}
					});
					builder.setNegativeButton(R.string.msg_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							autoLoginMyView = false;
						}
					});
					break;
				case 3:
					builder.setMessage(alertDialogMsg);
					builder.setNeutralButton(R.string.msg_ok, null);
					break;
				// Any other what value shows nothing.
				default:
					return;
				}
				builder.show();
			}
		};
	}

	/** True when the GCM client accepts this device; otherwise the app uses XG push. */
	public static boolean isSupportGCM(Context context) {
		// checkDevice throws when the device is not supported; any exception counts as no support.
		try {
			GCMRegistrar.checkDevice(context);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Push notification is offered for the package types that have a push sender (see NuApplication.onCreate). */
	public static boolean isSupportPushNotification() {
		switch (NuApplication.packageType) {
		case NuApplication.NUUO_IVIEWER:
		case NuApplication.NOLOGO_ISECURITY:
		case NuApplication.DLINK_DVIEWCAM:
		case NuApplication.NETGEAR_READYNAS_SURVEILANCE:
		case NuApplication.NORTH_AMERICA_CABLE_STEVS:
			return true;
		default:
			return false;
		}
	}

	/**
	 * After this phone registered at the server, removes the server/token pair from the push
	 * black list service (the counterpart of the "add" ServerListActivity sends when
	 * unregistering fails). Runs on its own thread; failures are ignored.
	 */
	public static void removePushBlackList(final Context context, final RemoteServer server, final String token) {
		// The network request runs on a separate thread, away from the caller's thread.
		new Thread() {
			public void run() {
				try {
					WifiManager wifiMan = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInf = wifiMan.getConnectionInfo();
					String macAddr = wifiInf.getMacAddress();
					String username;
					if (server.getConnectionType() == 0) {
						username = server.getUserName();
					} else {
						username = server.getP2pUserName();
					}
					// Only the user name is URL-encoded; the token, server id and MAC address are
					// inserted as they are, and a null user name is sent as the text null.
					String requestString = "https://push.example/update_push_blacklist.php?ver=1.0&update=remove&token=" + token
							+ "&serverid=" + server.getServerId()
							+ "&devicename=" + macAddr
							+ "&username=" + (username == null ? null : URLEncoder.encode(username, "UTF-8"))
							+ "&type=Android";
					HttpClient client = P2pProgressActivity.MySSLSocketFactory.createMyHttpClient();
					HttpResponse response = client.execute(new HttpGet(requestString));
					if (response != null && response.getStatusLine().getStatusCode() == 200) {
						// The body is read and dropped; the result is not used.
						EntityUtils.toString(response.getEntity());
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Starts retryUnLoginServerThread: every few seconds, while the My View stays logged in, it
	 * tries each server of myViewUnLoginServerList with its own ServerManager (connect, then
	 * disconnect at once). When one answers it sets autoLoginMyView and sends what 2 to
	 * alertDialogHandler, so the user can log in to the whole My View again; then it ends.
	 */
	public static void retryUnLoginServer() {
		// A running loop is interrupted, and replacing the field below also makes it stop at its
		// next identity check.
		if (retryUnLoginServerThread != null) {
			retryUnLoginServerThread.interrupt();
		}
		// The loop works on a copy taken now, so later changes to myViewUnLoginServerList do not
		// affect it.
		final List<RemoteServer> servers = new ArrayList<RemoteServer>(myViewUnLoginServerList);
		retryUnLoginServerThread = new Thread() {
			public void run() {
				// The loop ends when the field points to another thread or to null, or when
				// loginFromMyView is cleared. Because the sleep comes first, the first round
				// starts 5 s after start.
				while (retryUnLoginServerThread == this && loginFromMyView) {
					try {
						sleep(RETRY_INTERVAL);
					} catch (InterruptedException e) {
						return;
					}
					for (RemoteServer s : servers) {
						if (retryUnLoginServerThread != this || !loginFromMyView) {
							return;
						}
						// Each try uses a new ServerManager, connected only to test whether the
						// server answers and disconnected at once.
						ServerManager serverManager = new ServerManager();
						boolean connected = login(serverManager, s);
						if (connected) {
							serverManager.DisconnectServer();
						}
						// For a P2P server, login opened a tunnel; it is torn down after every
						// try, whether or not the server answered.
						if (s.getConnectionType() != 0) {
							s.destorySatManager();
						}
						// The state is checked again after the slow login, so a loop that was
						// replaced or stopped meanwhile raises no alert.
						if (connected && retryUnLoginServerThread == this && loginFromMyView) {
							autoLoginMyView = true;
							if (alertDialogHandler != null) {
								Message message = new Message();
								message.what = 2;
								alertDialogHandler.sendMessage(message);
							}
							return;
						}
					}
				}
			}
		};
		retryUnLoginServerThread.start();
	}

	/** Loads the saved user account into emailSetting and passwordSetting (null when none saved). */
	public static void readData(Context context) {
		// Mode 0 is Context.MODE_PRIVATE. A missing key gives null.
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, 0);
		emailSetting = settings.getString(KEY_ACCOUNT_EMAIL, null);
		passwordSetting = settings.getString(KEY_ACCOUNT_PASSWORD, null);
	}

	/** Saves the user account that readData loads and sets emailSetting and passwordSetting. */
	public static void saveData(Context context, String email, String password) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, 0);
		// commit writes to storage synchronously before the static fields are updated.
		settings.edit().putString(KEY_ACCOUNT_EMAIL, email).putString(KEY_ACCOUNT_PASSWORD, password).commit();
		emailSetting = email;
		passwordSetting = password;
	}

	/** Keeps the snapshot buffer for SnapshotActivity. */
	public static void setMJPEGHDImage(byte[] image) {
		mjpegHDImage = image;
	}

	public static byte[] getMJPEGHDImage() {
		return mjpegHDImage;
	}

	/**
	 * Decodes a QR link: the text after the scheme ("dviewcam://PAYLOAD" or "dviewcam:PAYLOAD")
	 * is Base64 (standard or URL-safe alphabet, may be percent-encoded) of a server description
	 * in the format of qrCodeMsgParser.
	 *
	 * @return the decoded description, null when the link is not valid
	 */
	public static String qrCodeDecodeBase64(String link) {
		if (link == null) {
			return null;
		}
		String payload = link;
		int schemeEnd = payload.indexOf("://");
		if (schemeEnd >= 0) {
			payload = payload.substring(schemeEnd + 3);
		} else if (payload.indexOf(':') >= 0) {
			payload = payload.substring(payload.indexOf(':') + 1);
		}
		// Percent escapes are undone first, then the URL-safe '-' and '_' are mapped to '+' and
		// '/' so the standard decoder accepts both alphabets.
		payload = Uri.decode(payload).trim().replace('-', '+').replace('_', '/');
		String text;
		try {
			text = new String(Base64.decode(payload, Base64.DEFAULT), "UTF-8");
		} catch (IllegalArgumentException e) {
			return null;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		// The decoded text is checked with the same parser qrCodeMsgParser uses, so only a text
		// with a non-empty id and user is returned.
		if (parseQrCodeMsg(text) == null) {
			return null;
		}
		return text;
	}

	/**
	 * Parses a decoded QR text naming a P2P server and sets autoLoginP2PServer and qrcodeLogin
	 * for ServerListActivity's QR login alert.
	 * <p>
	 * Format: {@code name=NAME&id=P2P_SERVER_ID&user=USER&password=PASSWORD}, values
	 * URL-encoded (UTF-8), keys in any order, unknown keys ignored; id and user are required,
	 * name defaults to the id, password to "".
	 * <p>
	 * A server of the list with the same P2P id and P2P user is used as it is (qrcodeLogin 1);
	 * otherwise a new P2P server is added to the list and saved as the server form's "add" does
	 * (qrcodeLogin 0). Invalid text leaves autoLoginP2PServer null and qrcodeLogin -1.
	 */
	public static void qrCodeMsgParser(Activity activity, String msg) {
		// Both results are cleared first, so every early return reports an invalid text.
		autoLoginP2PServer = null;
		qrcodeLogin = -1;
		Map<String, String> fields = parseQrCodeMsg(msg);
		if (fields == null) {
			return;
		}
		NuApplication app = (NuApplication) activity.getApplication();
		String id = fields.get("id");
		String user = fields.get("user");
		String name = fields.containsKey("name") ? fields.get("name") : id;
		String password = fields.containsKey("password") ? fields.get("password") : "";

		// Only P2P servers can match, and only by P2P id and P2P user together; the first match in
		// the list is used.
		for (RemoteServer s : app.serverList) {
			if (s.getConnectionType() != 0 && id.equals(s.getP2pServerId()) && user.equals(s.getP2pUserName())) {
				autoLoginP2PServer = s;
				qrcodeLogin = 1;
				return;
			}
		}

		SharedPreferences settings = activity.getSharedPreferences(PREFERENCE_NAME, 0);
		// An install-wide counter numbers new servers: a stored count of 4 becomes 5, and "5" is
		// passed to setServerInfo.
		int serverCount = settings.getInt("ServerCountFromInstall", 0);
		settings.edit().putInt("ServerCountFromInstall", serverCount + 1).commit();

		RemoteServer newServer = new RemoteServer();
		newServer.setServerInfo(name, "", 0, 0, "", "", 1, name, id, user, password, true,
				Integer.toString(serverCount + 1), 0);
		newServer.setNuApplication(app);
		app.serverList.add(newServer);
		// A default layout entry ("5") is added together with each new server before both lists
		// are saved.
		app.serverDefaultLayoutList.add(String.valueOf(5));
		app.saveServerDefaultLayoutCfg();
		app.saveConfig();

		autoLoginP2PServer = newServer;
		qrcodeLogin = 0;
	}

	/** Key/value fields of a QR text, or null when it is not a valid server description. */
	private static Map<String, String> parseQrCodeMsg(String msg) {
		if (msg == null) {
			return null;
		}
		Map<String, String> fields = new HashMap<String, String>();
		// Pairs without '=' or with an empty key are skipped, and a later duplicate key overwrites
		// an earlier one. Example: "id=A%20B&user=u&x" gives id "A B" and user "u".
		for (String pair : msg.trim().split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) {
				continue;
			}
			try {
				// A malformed percent escape makes URLDecoder throw IllegalArgumentException,
				// which rejects the whole text.
				fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				return null;
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		String id = fields.get("id");
		String user = fields.get("user");
		// id and user must both be present and non-empty; name and password are optional.
		if (id == null || id.length() == 0 || user == null || user.length() == 0) {
			return null;
		}
		return fields;
	}
}
