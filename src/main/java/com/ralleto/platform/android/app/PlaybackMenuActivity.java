/*
 * Lets the user pick a moment and plays the camera's recording from that time into an ImageView,
 * with a status line for connecting, no data or failure. Each Play makes a new FrameHandle and
 * stores it in playbackHandle. The open runs on a worker thread, and every later callback first
 * checks that its handle is still the stored one, so the results of an abandoned open are dropped.
 * The static helpers keep one playback connection in app.playbackServerManager and mirror it in
 * Toolkit flags; they are synchronized, so an open and a close never overlap.
 */
package com.ralleto.platform.android.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockActivity;
import com.drarano.dviewcam.R;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.sdk.PlaybackPlayer;
import com.ralleto.sdk.ServerManager;
import com.ralleto.util.Toolkit;

import java.util.Calendar;

/**
 * Playback of the camera CameraDPTZActivity shows (extras ServerIndex, CameraIndex,
 * MyViewSeverIndex): pick a date and time (default now), Play opens the recording there,
 * "no data" shows when the time has no recording.
 * {@link #openPlayback} and {@link #closePlayback} are shared with the event playback screen.
 */
public class PlaybackMenuActivity extends SherlockActivity {

	private NuApplication app;
	private RemoteServer server;
	private CameraStreamingHandle cameraHandle;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private ImageView picture;
	private TextView status;
	/** The handle of the running playback; null when none. */
	private volatile CameraStreamingHandle playbackHandle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playback_menu);
		setTitle(R.string.playback_title);
		app = (NuApplication) getApplication();

		Bundle extras = getIntent().getExtras();
		// Missing extras fall back to the first server and camera, and to -1 for the MyView index.
		int serverIndex = extras != null ? extras.getInt("ServerIndex") : 0;
		int cameraIndex = extras != null ? extras.getInt("CameraIndex") : 0;
		int myViewSeverIndex = extras != null ? extras.getInt("MyViewSeverIndex") : -1;
		if (!Toolkit.loginFromMyView) {
			server = app.serverList.get(serverIndex);
			cameraHandle = server.getCameraInfo(cameraIndex);
		} else {
			// In MyView mode this call resolves the server and camera and publishes them as
			// Toolkit.server and Toolkit.streamingHandle, which are read straight after.
			Toolkit.getMyViewServerAndCamera(app, myViewSeverIndex, cameraIndex);
			server = Toolkit.server;
			cameraHandle = Toolkit.streamingHandle;
		}

		datePicker = (DatePicker) findViewById(R.id.playback_date);
		timePicker = (TimePicker) findViewById(R.id.playback_time);
		timePicker.setIs24HourView(true);
		Calendar now = Calendar.getInstance();
		// Calendar's month is zero-based, as DatePicker expects, so it is passed through
		// unchanged.
		datePicker.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		timePicker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(now.get(Calendar.MINUTE));
		picture = (ImageView) findViewById(R.id.playback_image);
		status = (TextView) findViewById(R.id.playback_status);
		// cameraHandle can be null; the name then stays as in the layout, and play does nothing.
		if (cameraHandle != null) {
			((TextView) findViewById(R.id.playback_camera_name)).setText(cameraHandle.getName());
		}

		((Button) findViewById(R.id.playback_play)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				play(getSelectedMillis());
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closing on pause means the playback connection never outlives the visible screen; the
		// user must press Play again on return.
		stop();
		Toolkit.isInPlaybackSetting = false;
	}

	/** The picked date and time in the device's time zone, in milliseconds. */
	long getSelectedMillis() {
		Calendar c = Calendar.getInstance();
		// clear() drops the seconds and milliseconds that getInstance filled in from the current
		// time. For example, 2015-06-30 13:05 gives exactly 13:05:00.000 local time.
		c.clear();
		c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
		return c.getTimeInMillis();
	}

	/** Closes any running playback and opens the camera's recording at millis on a thread. */
	void play(final long millis) {
		if (server == null || cameraHandle == null) {
			return;
		}
		// Closes the previous player and un-marks its handle before the new handle is made.
		stop();
		// A fresh handle for each play, not cameraHandle itself, so the live handle is left
		// untouched and frames from an older playback fail isCurrent.
		final FrameHandle handle = new FrameHandle(this, picture, cameraHandle.getCameraIndex(),
				cameraHandle.getName()) {
			boolean isCurrent() {
				return playbackHandle == this;
			}

			void updateStatus() {
				showStatus(this);
			}
		};
		handle.setCameraNpID(cameraHandle.getCameraNpID());
		handle.setCameraNpIDExt(cameraHandle.getCameraNpIDExt());
		// Stored before the thread starts, so frames that arrive during Open already pass
		// isCurrent.
		playbackHandle = handle;
		status.setText(R.string.msg_connecting);
		new Thread(new Runnable() {
			public void run() {
				final int result = openPlayback(app, server, handle, millis);
				runOnUiThread(new Runnable() {
					public void run() {
						// A later Play or a pause replaced or cleared playbackHandle while this
						// open was blocking, so its result is ignored.
						if (playbackHandle != handle) {
							return;
						}
						if (result != 0) {
							playbackHandle = null;
							status.setText(R.string.msg_cannot_connect_server);
						} else {
							showStatus(handle);
						}
					}
				});
			}
		}).start();
	}

	private void stop() {
		if (playbackHandle != null) {
			playbackHandle = null;
		}
		if (server != null) {
			// closePlayback is synchronized with openPlayback, so this call waits for an open that
			// is still running on a worker thread.
			closePlayback(app, server);
		}
	}

	private void showStatus(CameraStreamingHandle handle) {
		// No data is checked first; any other error status counts as a connection failure; an
		// error-free handle clears the text.
		if (handle.getCameraErrorStatus() == CameraStreamingHandle.CameraPlaybackNoData) {
			status.setText(R.string.playback_no_data);
		} else if (handle.getCameraErrorStatus() != CameraStreamingHandle.CameraNoError) {
			status.setText(R.string.msg_cannot_connect_server);
		} else {
			status.setText("");
		}
	}

	/**
	 * A playback handle for one camera (its ids and name; not the camera's live handle, so live
	 * frames do not mix in), drawing each frame into a screen's picture while {@link #isCurrent};
	 * frames arriving while one waits for the UI thread are dropped. On the UI thread and while
	 * current, error events call {@link #updateStatus} and each drawn frame {@link #frameShown}.
	 */
	abstract static class FrameHandle extends CameraStreamingHandle {
		private final Activity activity;
		private final ImageView picture;
		/**
		 * True from posting a frame until the UI thread runs it, so at most one bitmap waits at a
		 * time. It is volatile because the SDK thread sets it and the UI thread clears it.
		 */
		private volatile boolean framePending = false;

		FrameHandle(Activity activity, ImageView picture, int index, String name) {
			super(index, name);
			this.activity = activity;
			this.picture = picture;
		}

		/** True while the screen plays this handle. */
		abstract boolean isCurrent();

		abstract void updateStatus();

		/**
		 * Does nothing by default; a subclass can use it to react to the first drawn frame.
		 */
		void frameShown() {
		}

		/** Calls {@link #updateStatus} on the UI thread if the handle is still current then. */
		void postStatus() {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// isCurrent is checked when the runnable runs, not when it is posted, because
					// the handle may be replaced in between.
					if (isCurrent()) {
						updateStatus();
					}
				}
			});
		}

		@Override
		public void onErrorArrival(int streamEvent) {
			super.onErrorArrival(streamEvent);
			// SDK callbacks arrive off the UI thread, so the status update is posted rather than
			// called directly.
			postStatus();
		}

		@Override
		public void onImageArrival(byte[] yuv, int width, int height, int frameRate) {
			// Set for every arriving frame, even ones that are dropped next, once the recording
			// delivers any image.
			Toolkit.playbackgetTheFirstImage = true;
			if (framePending || !isCurrent()) {
				return;
			}
			// The conversion runs on the SDK thread, so the UI thread only has to set the bitmap.
			final Bitmap bitmap = frameToBitmap(yuv, width, height);
			if (bitmap == null) {
				return;
			}
			framePending = true;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Cleared before the isCurrent check, so the next frame is accepted even when
					// this one is not drawn.
					framePending = false;
					if (isCurrent()) {
						picture.setImageBitmap(bitmap);
						frameShown();
					}
				}
			});
		}
	}

	/**
	 * Opens the recording of the handle's camera at startMillis: connects
	 * app.playbackServerManager to the server (kind by server type, playback port when set,
	 * else the port), creates the playback player (kept with server.setPlaybackPlayer) and opens
	 * it with the handle, which then gets the SDK's events and frames. Sets
	 * Toolkit.isPlaybackLogin (left set while playing) and playbackConnecting (while opening).
	 * Blocks: call it off the UI thread.
	 *
	 * @return 0 when the player opened, non-zero otherwise (then all is closed again)
	 */
	public static synchronized int openPlayback(NuApplication app, RemoteServer server,
			CameraStreamingHandle handle, long startMillis) {
		// isPlaybackLogin stays true after a successful open until closePlayback clears it;
		// playbackConnecting covers only the connect and open below.
		Toolkit.isPlaybackLogin = true;
		Toolkit.playbackConnecting = true;
		Toolkit.playbackgetTheFirstImage = false;
		Toolkit.currentPlaybackLoggingCameraIndex = handle.getCameraIndex();
		// The error status starts clean, so updateStatus reports only errors from this open.
		handle.setCameraErrorStatus(CameraStreamingHandle.CameraNoError);

		ServerManager.NpServerType kind;
		// Server types 5 and 2 each pick their own connection kind; every other type connects as
		// MAINCONSOLE_LIVEVIEWER.
		if (server.getServerType() == 5) {
			kind = ServerManager.NpServerType.CRYSTAL;
		} else if (server.getServerType() == 2) {
			kind = ServerManager.NpServerType.TITAN;
		} else {
			kind = ServerManager.NpServerType.MAINCONSOLE_LIVEVIEWER;
		}
		// A playback port of 0 or less means none is set; for example, playback port 0 and port
		// 8080 connect to 8080.
		int port = server.getPlaybackPort() > 0 ? server.getPlaybackPort() : server.getPort();
		int result = app.playbackServerManager.ConnectServer(kind, server.getHost(), port,
				server.getUserName(), server.getPassword());
		if (result == 0) {
			PlaybackPlayer player = app.playbackServerManager.CreatePlaybackPlayer();
			if (player == null) {
				// A missing player is mapped to -1, so the caller sees it like a failed connect.
				result = -1;
			} else {
				server.setPlaybackPlayer(player);
				// Type 5 servers address the camera by its extended id; all others use the plain
				// NpID.
				if (server.getServerType() == 5) {
					result = player.Open(handle.getCameraNpIDExt(), startMillis, handle);
				} else {
					result = player.Open(handle.getCameraNpID(), startMillis, handle);
				}
			}
		}
		Toolkit.playbackConnecting = false;
		if (result != 0) {
			// A failure after connecting still leaves the manager connected, and possibly a player
			// stored on the server, so closePlayback undoes both.
			closePlayback(app, server);
		}
		return result;
	}

	/**
	 * Closes and destroys the server's playback player, disconnects app.playbackServerManager
	 * and clears the playback flags (isPlaybackLogin, playbackConnecting).
	 */
	public static synchronized void closePlayback(NuApplication app, RemoteServer server) {
		PlaybackPlayer player = server.getPlaybackPlayer();
		if (player != null) {
			// The player is detached from the server before it is closed and destroyed, so the
			// server no longer reports it.
			server.setPlaybackPlayer(null);
			player.Close();
			app.playbackServerManager.DestroyPlaybackPlayer(player);
		}
		// Disconnects even when there was no player, which also drops a connection left by a
		// failed open.
		app.playbackServerManager.DisconnectServer();
		Toolkit.isPlaybackLogin = false;
		Toolkit.playbackConnecting = false;
		Toolkit.currentPlaybackLoggingCameraIndex = -1;
	}

	/**
	 * A planar YUV 4:2:0 frame (Y plane width*height, then U and V width*height/4 each, as the
	 * SDK delivers it) as an ARGB bitmap; null when the buffer is too short.
	 */
	public static Bitmap frameToBitmap(byte[] yuv, int width, int height) {
		if (yuv == null || width <= 0 || height <= 0) {
			return null;
		}
		int frameSize = width * height;
		// Needs the Y plane plus two quarter-size chroma planes. For example, a 4x2 frame needs 8
		// + 2 + 2 = 12 bytes; longer buffers are accepted and the extra bytes are ignored.
		if (yuv.length < frameSize + 2 * (frameSize / 4)) {
			return null;
		}
		int[] argb = new int[frameSize];
		int uStart = frameSize;
		int vStart = frameSize + frameSize / 4;
		int halfWidth = width / 2;
		for (int y = 0; y < height; y++) {
			// Each U and V sample covers a 2x2 block of pixels. For example, pixel (3,1) of a
			// 4-wide frame uses chroma row 0 and index 0 + 3/2 = 1.
			int uvRow = (y / 2) * halfWidth;
			for (int x = 0; x < width; x++) {
				int lum = yuv[y * width + x] & 0xFF;
				int uvIndex = uvRow + x / 2;
				int u = (yuv[uStart + uvIndex] & 0xFF) - 128;
				int v = (yuv[vStart + uvIndex] & 0xFF) - 128;
				// U and V are centred on 128 and weighted into R, G and B, and each result is
				// clamped to 0..255. For example, luma 100 with u 0 and v 10 gives r 114, g 93, b
				// 100.
				int r = clamp(lum + (int) (1.403f * v));
				int g = clamp(lum - (int) (0.344f * u + 0.714f * v));
				int b = clamp(lum + (int) (1.773f * u));
				// Alpha 0xFF makes every pixel opaque, in the ARGB_8888 order the bitmap expects.
				argb[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
			}
		}
		return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
	}

	private static int clamp(int value) {
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}
}
