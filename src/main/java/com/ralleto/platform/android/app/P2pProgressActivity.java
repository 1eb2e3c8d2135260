/*
 * Shows a spinner that cannot be cancelled while a worker thread logs in to the chosen server. The
 * worker then readies the server for live view: profile and I/O info, the camera list, event
 * handling, the live player, the streaming handles and a ServerHelper thread. Success opens the
 * camera list for that server and closes this screen. Either failure point goes through loginFail,
 * which clears the P2P and login-in-progress flags and shows a warning whose OK closes the screen.
 */
package com.ralleto.platform.android.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.drarano.dviewcam.R;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ServerHelper;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.sdk.NpDeviceGroup;
import com.ralleto.sdk.ServerManager;
import com.ralleto.util.Toolkit;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;

/**
 * Progress of the login to a P2P server (connection type 1), started by ServerListActivity with
 * "ServerIndex". Logs in with Toolkit.login (P2P tunnel, then app.serverManager through it); when the
 * P2P library refuses (as its licence check does here) it destroys the server's tunnel object,
 * so the list's waits for it end, and shows the connection failure.
 */
public class P2pProgressActivity extends SherlockActivity {

	private NuApplication app;
	private RemoteServer server;
	private int serverIndex;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p2p_progress);
		app = (NuApplication) getApplication();
		// A missing extra defaults to 0, so the first listed server is used.
		serverIndex = getIntent().getIntExtra("ServerIndex", 0);
		server = app.serverList.get(serverIndex);
		((TextView) findViewById(R.id.p2p_progress_server)).setText(server.getP2pServerName());

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.msg_connecting));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();

		// Toolkit.login and the SDK calls block on the network, so they run off the UI thread;
		// every view change goes back through runOnUiThread.
		new Thread(new Runnable() {
			public void run() {
				login();
			}
		}).start();
	}

	private void login() {
		ServerManager manager = app.serverManager;
		if (!Toolkit.login(manager, server)) {
			loginFail(R.string.msg_cannot_connect_server);
			return;
		}
		server.resetServer();
		Toolkit.inEventViewMode = false;
		manager.UpdateProfileInfo();
		manager.UpdateIODeviceInfo();
		NpDeviceGroup npDeviceGroup = new NpDeviceGroup();
		manager.GetCameraDeviceList(npDeviceGroup);
		server.setNpDevicGroup(npDeviceGroup);
		server.initializeServerEventHandle(app);
		// Recorded as the logged-in server only after its event handling has been set up.
		Toolkit.currentLoggingServerId = server.getServerId();
		server.setLiveViewPlayer(manager.CreateLiveViewPlayer());
		// A false result fails the login even though the server connection is up, and it shows the
		// no-camera message rather than the connection one.
		if (!server.initializeCameraStreamingHandle(-1, -1)) {
			loginFail(R.string.msg_no_camera_connect);
			return;
		}
		server.setServerHelper(new ServerHelper());
		server.getServerHelper().setRemoteServer(server);
		server.getServerHelper().start();

		final Intent intent = new Intent(this, CameraListActivity.class);
		// CameraListActivity gets -1 for the recording server and this server's list index as the
		// managed server.
		intent.putExtra("RecordingServerIndex", -1);
		intent.putExtra("ManageServerIndex", serverIndex);
		runOnUiThread(new Runnable() {
			public void run() {
				progressDialog.dismiss();
				// The flag is cleared on the UI thread just before the camera list starts.
				Toolkit.loginInProgress = false;
				startActivity(intent);
				finish();
			}
		});
	}

	private void loginFail(final int message) {
		// The tunnel object is destroyed only if the login left one behind.
		if (server.getSatManager() != null) {
			server.destorySatManager();
		}
		// These flags are written on the worker thread, before the warning is posted to the UI
		// thread.
		Toolkit.isP2pConnection = false;
		Toolkit.loginInProgress = false;
		runOnUiThread(new Runnable() {
			public void run() {
				progressDialog.dismiss();
				new AlertDialog.Builder(P2pProgressActivity.this)
					.setTitle(R.string.msg_warning)
					.setMessage(message)
					.setCancelable(false)
					.setNegativeButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.show();
			}
		});
	}

	/** The HTTPS client of the push blacklist calls (ServerListActivity.removePushFunction). */
	public static class MySSLSocketFactory {

		/** An HttpClient that speaks TLS with the system's trusted certificates. */
		public static HttpClient createMyHttpClient() {
			return HttpClients.custom().setSSLContext(SSLContexts.createSystemDefault()).build();
		}
	}
}
