/*
 * Takes one event from the intent, resolves it to a server and camera on a worker thread, and
 * plays its recording from the event time. It reuses PlaybackMenuActivity's static open and close
 * and its FrameHandle. playHandle marks the current playback: start, stop and back clear it, so a
 * worker still opening an older event sees the change and drops its result. Status and title
 * changes from the worker go through runOnUiThread.
 */
package com.ralleto.platform.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.drarano.dviewcam.R;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.sdk.NpDevice;
import com.ralleto.sdk.NpDeviceGroup;
import com.ralleto.util.Toolkit;

import java.util.Calendar;
import java.util.Vector;

/**
 * Plays the recording of one push event: extras CameraId (int, the camera's NpID.localID), Date
 * ("yyyy/MM/dd" or "yyyy-MM-dd"), Time ("HH:mm:ss"), ServerId, UserName, NoEventViewMode. Opened
 * from the push alert's "View", the push notification and the event list.
 * <p>
 * It finds the server by id (sets Toolkit.server) and the camera: from the server's handles when
 * it is logged in, else it logs in with app.playbackServerManager and looks in the camera list.
 * Then it opens the recording at the event time (PlaybackMenuActivity.openPlayback) with a handle
 * of its own that draws the frames here, or shows "no data" when nothing is recorded then. Back
 * returns to the server list. An event marked NoEventViewMode has nothing to play: it goes
 * straight to the server list.
 */
public class PushNotificationPlayActivity extends SherlockActivity {

	private NuApplication app;

	private int cameraId;
	private String date;
	private String time;
	private String serverId;

	/** The event's server; set by the worker thread before the handle. */
	private volatile RemoteServer server;
	/** The running playback's handle; null when none. */
	private volatile PlayHandle playHandle;

	private ImageView picture;
	private TextView titleText;
	private TextView statusText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_notification_play_activity);
		app = (NuApplication) getApplication();
		picture = (ImageView) findViewById(R.id.push_play_image);
		titleText = (TextView) findViewById(R.id.push_play_title);
		statusText = (TextView) findViewById(R.id.push_play_status);
		getSupportActionBar().setTitle(R.string.push_play_title);

		start(getIntent().getExtras());
	}

	/**
	 * Another event while this screen is on top (the alert's "View" brings it to the front):
	 * stop the running recording and play the new one.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the newest event rather than the one that created the
		// screen.
		setIntent(intent);
		start(intent.getExtras());
	}

	@Override
	public void onResume() {
		super.onResume();
		NuApplication.setCurrentActivity(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		app.resetCurrentActivity(this);
	}

	@Override
	public void onBackPressed() {
		backToServerList();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		app.resetCurrentActivity(this);
		stop();
	}

	private void start(Bundle extras) {
		// Missing extras are treated the same as NoEventViewMode.
		if (extras == null || extras.getBoolean("NoEventViewMode")) {
			backToServerList();
			return;
		}
		cameraId = extras.getInt("CameraId");
		date = extras.getString("Date");
		time = extras.getString("Time");
		serverId = extras.getString("ServerId");

		// the running playback is closed on the new thread before the new one opens
		final RemoteServer previous = detachPlayback();
		// Cleared so a frame from the previous event does not stay on screen while the new one
		// loads.
		picture.setImageDrawable(null);
		titleText.setText(date + " " + time);
		statusText.setText(R.string.msg_connecting);

		Toolkit.isSingleView = true;
		Toolkit.inEventViewMode = true;
		Toolkit.playbackConnecting = true;
		// Copied into finals because a later onNewIntent can overwrite the fields while this
		// worker runs.
		final String wantedServerId = serverId;
		final int wantedCameraId = cameraId;
		// A time that cannot be read gives -1, which play reports as no data, but only after the
		// server and camera are found.
		final long millis = eventMillis(date, time);
		new Thread(new Runnable() {
			public void run() {
				if (previous != null) {
					// Closed before the new open because both use app.playbackServerManager; as
					// the pair is synchronized, this also waits for an older open to finish.
					PlaybackMenuActivity.closePlayback(app, previous);
				}
				play(wantedServerId, wantedCameraId, millis);
			}
		}).start();
	}

	/** Worker thread: finds server and camera, logging in when needed, and opens the recording. */
	private void play(String wantedServerId, int wantedCameraId, long millis) {
		RemoteServer found = null;
		for (RemoteServer s : app.serverList) {
			// A null wanted id matches no server, so the event reports a connection failure.
			if (s.getServerId() != null && s.getServerId().equals(wantedServerId)) {
				found = s;
				break;
			}
		}
		if (found == null) {
			showStatus(R.string.msg_cannot_connect_server);
			return;
		}
		// Set before playHandle, so detachPlayback, on seeing a live handle, returns this server.
		server = found;
		Toolkit.server = found;

		PlayHandle handle = null;
		Vector<?> handles = found.getCameraStreamingHandleVector();
		if (handles != null) {
			for (Object o : handles) {
				CameraStreamingHandle h = (CameraStreamingHandle) o;
				// The event's CameraId is matched against the NpID.localID of the server's
				// streaming handles.
				if (h != null && h.getCameraNpID() != null && h.getCameraNpID().localID == wantedCameraId) {
					// The ids are copied into a new handle, so the server's own handle is not
					// touched.
					handle = new PlayHandle(h.getCameraIndex(), h.getName());
					handle.setCameraNpID(h.getCameraNpID());
					handle.setCameraNpIDExt(h.getCameraNpIDExt());
					break;
				}
			}
		}
		if (handle == null) {
			// not logged in: the camera list comes from a login of the playback manager
			boolean loggedIn = Toolkit.login(app.playbackServerManager, found);
			NpDeviceGroup group = new NpDeviceGroup();
			if (loggedIn) {
				app.playbackServerManager.GetCameraDeviceList(group);
				app.playbackServerManager.DisconnectServer();
			}
			// the P2P tunnel of this login would block later P2P logins of the server list
			if (found.getConnectionType() != 0) {
				found.destorySatManager();
			}
			if (!loggedIn) {
				showStatus(R.string.msg_cannot_connect_server);
				return;
			}
			// The camera's place in the downloaded list becomes the handle's index; only the plain
			// NpID is set on this path.
			for (int i = 0; i < group.camera.size(); i++) {
				NpDevice device = group.camera.get(i);
				if (device.id != null && device.id.localID == wantedCameraId) {
					handle = new PlayHandle(i, device.name);
					handle.setCameraNpID(device.id);
					break;
				}
			}
			if (handle == null) {
				showStatus(R.string.msg_no_camera_connect);
				return;
			}
		}
		// The time is checked only after the camera is found, so a bad time still reports a
		// missing server or camera first.
		if (millis < 0) {
			showStatus(R.string.playback_no_data);
			return;
		}
		final String name = handle.getName();
		runOnUiThread(new Runnable() {
			public void run() {
				titleText.setText(name + "  " + date + " " + time);
			}
		});
		// Set before the open, so frames that arrive during Open already pass isCurrent.
		playHandle = handle;
		int result = PlaybackMenuActivity.openPlayback(app, found, handle, millis);
		// A later start or stop cleared or replaced the handle during the blocking open. The close
		// it scheduled runs once this synchronized open returns, so nothing more is done here.
		if (playHandle != handle) {
			return;
		}
		if (result != 0) {
			playHandle = null;
			showStatus(R.string.msg_cannot_connect_server);
		} else {
			// Reports an error or no-data result recorded during Open. On a clean open the
			// connecting text stays until openRecordSuccess or the first drawn frame clears it.
			handle.postStatus();
		}
	}

	/** Forgets the running playback; returns its server, which still needs closePlayback, or null. */
	private RemoteServer detachPlayback() {
		// The server is returned only while a playback handle is live; otherwise nothing needs
		// closing.
		RemoteServer playing = playHandle != null ? server : null;
		playHandle = null;
		return playing;
	}

	/** Closes the running playback, if any, on a thread. */
	private void stop() {
		final RemoteServer playing = detachPlayback();
		if (playing != null) {
			// closePlayback blocks, and may first wait for an open in progress, so it runs off the
			// UI thread.
			new Thread(new Runnable() {
				public void run() {
					PlaybackMenuActivity.closePlayback(app, playing);
				}
			}).start();
		}
	}

	/** Leaves event view mode and returns to the server list. */
	private void backToServerList() {
		stop();
		Toolkit.inEventViewMode = false;
		Toolkit.isPlaybackLogin = false;
		Toolkit.playbackConnecting = false;
		NuApplication.setCurrentActivity(this);
		NuApplication.popToRootActivity(0);
		finish();
	}

	private void showStatus(final int messageId) {
		// Any final status also ends the connecting state that start set.
		Toolkit.playbackConnecting = false;
		runOnUiThread(new Runnable() {
			public void run() {
				statusText.setText(messageId);
			}
		});
	}

	/**
	 * The event time in local time: date as year, month, day and time as hour, minute, second,
	 * each separated by any non-digits ("2015/06/30" or "2015-06-30", "13:05:00"); -1 when they
	 * do not read so.
	 */
	static long eventMillis(String date, String time) {
		if (date == null || time == null) {
			return -1;
		}
		// Split on runs of non-digits, so "2015/06/30" gives 2015, 06, 30. A leading separator
		// adds an empty first part, so "/2015/06/30" has four parts and gives -1.
		String[] d = date.trim().split("\\D+");
		String[] t = time.trim().split("\\D+");
		if (d.length != 3 || t.length != 3) {
			return -1;
		}
		try {
			Calendar c = Calendar.getInstance();
			// Non-lenient, so an impossible date such as 2015/02/30 throws when the time is
			// computed, instead of rolling over into March.
			c.setLenient(false);
			c.clear();
			c.set(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]),
					Integer.parseInt(t[0]), Integer.parseInt(t[1]), Integer.parseInt(t[2]));
			return c.getTimeInMillis();
		} catch (RuntimeException e) {
			// Catches NumberFormatException for numbers too large for an int, and the exception a
			// non-lenient Calendar throws for out-of-range fields.
			return -1;
		}
	}

	/** The event camera's playback handle: its events update the status, its frames the picture. */
	private class PlayHandle extends PlaybackMenuActivity.FrameHandle {
		PlayHandle(int index, String name) {
			super(PushNotificationPlayActivity.this, picture, index, name);
		}

		@Override
		boolean isCurrent() {
			return playHandle == this;
		}

		/** "No data" when the recording has nothing at that time, nothing once it opened. */
		@Override
		void updateStatus() {
			if (getCameraErrorStatus() == CameraStreamingHandle.CameraPlaybackNoData) {
				statusText.setText(R.string.playback_no_data);
			} else if (getCameraErrorStatus() != CameraStreamingHandle.CameraNoError) {
				statusText.setText(R.string.msg_cannot_connect_server);
			} else if (openRecordSuccess) {
				statusText.setText("");
			}
		}

		@Override
		void frameShown() {
			// The first drawn frame clears whatever status was showing.
			statusText.setText("");
		}
	}
}
