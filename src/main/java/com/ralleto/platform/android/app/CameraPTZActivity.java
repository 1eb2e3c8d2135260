/*
 * Screen that steers a camera by pan, tilt and zoom. onCreate resolves the server and camera from
 * the intent extras, either directly or through the My View lookup in Toolkit. It then binds six
 * buttons, and each one calls sendCommand with a fixed command. Between onResume and onPause a
 * self-reposting runnable on the main thread refreshes the still image. All snapshots are written
 * into one shared RGBA buffer and then converted to a bitmap.
 */
package com.ralleto.platform.android.app;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.drarano.dviewcam.R;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.sdk.NpDefine;
import com.ralleto.util.Toolkit;

/**
 * Pan/tilt/zoom of the camera CameraDPTZActivity shows (extras ServerIndex, CameraIndex,
 * MyViewSeverIndex). The buttons send ServerManager.PTZControl through the server's manager;
 * the picture is the camera's current still, refreshed twice a second and after each command.
 */
public class CameraPTZActivity extends SherlockActivity {

	/**
	 * Size of the requested still; the buffer and the bitmap are both built for it.
	 */
	private static final int WIDTH = 640;
	private static final int HEIGHT = 480;
	private static final long REFRESH_MILLIS = 500;

	private NuApplication app;
	private RemoteServer server;
	private CameraStreamingHandle streamingHandle;
	private int cameraIndex;
	private ImageView picture;
	/**
	 * Four bytes per pixel: 640 * 480 * 4 = 1228800 bytes, allocated once and reused on every
	 * refresh.
	 */
	private final byte[] rgba = new byte[WIDTH * HEIGHT * 4];
	private final Handler handler = new Handler();

	/**
	 * Posts itself again after each run, so the refresh keeps going until onPause removes it.
	 */
	private final Runnable refresh = new Runnable() {
		public void run() {
			updatePicture();
			handler.postDelayed(this, REFRESH_MILLIS);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_ptz);
		setTitle(R.string.ptz_title);
		app = (NuApplication) getApplication();

		Bundle extras = getIntent().getExtras();
		// Without extras, server 0 and camera 0 are used and the My View index is -1.
		int serverIndex = extras != null ? extras.getInt("ServerIndex") : 0;
		cameraIndex = extras != null ? extras.getInt("CameraIndex") : 0;
		int myViewSeverIndex = extras != null ? extras.getInt("MyViewSeverIndex") : -1;
		if (!Toolkit.loginFromMyView) {
			server = app.serverList.get(serverIndex);
			streamingHandle = server.getCameraInfo(cameraIndex);
		} else {
			// Toolkit fills its static server and streamingHandle fields, which are read right
			// after the call.
			Toolkit.getMyViewServerAndCamera(app, myViewSeverIndex, cameraIndex);
			server = Toolkit.server;
			streamingHandle = Toolkit.streamingHandle;
		}

		picture = (ImageView) findViewById(R.id.ptz_image);
		if (streamingHandle != null) {
			((TextView) findViewById(R.id.ptz_camera_name)).setText(streamingHandle.getName());
		}

		bindButton(R.id.ptz_up, NpDefine.NpPTZCommand.UP);
		bindButton(R.id.ptz_down, NpDefine.NpPTZCommand.DOWN);
		bindButton(R.id.ptz_left, NpDefine.NpPTZCommand.LEFT);
		bindButton(R.id.ptz_right, NpDefine.NpPTZCommand.RIGHT);
		bindButton(R.id.ptz_zoom_in, NpDefine.NpPTZCommand.ZOOM_IN);
		bindButton(R.id.ptz_zoom_out, NpDefine.NpPTZCommand.ZOOM_OUT);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts the refresh loop at once; a second post without a removal would run two loops.
		handler.post(refresh);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the loop, so no snapshots are taken while the screen is hidden.
		handler.removeCallbacks(refresh);
	}

	private void bindButton(int id, final NpDefine.NpPTZCommand command) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendCommand(command);
			}
		});
	}

	/** Sends one PTZ command for this camera and shows the moved picture; returns the SDK result. */
	int sendCommand(NpDefine.NpPTZCommand command) {
		// -1 marks that no camera was resolved; no command is sent.
		if (server == null || streamingHandle == null) {
			return -1;
		}
		int result;
		// Server type 5 takes the extended id, other servers take the NpID.
		if (server.getServerType() == 5) {
			result = server.getServerManager().PTZControl(streamingHandle.getCameraNpIDExt(), command);
		} else {
			result = server.getServerManager().PTZControl(streamingHandle.getCameraNpID(), command);
		}
		// Refreshes at once rather than waiting up to 500 ms for the next timed refresh.
		updatePicture();
		return result;
	}

	/** Fetches the camera's still the same way CameraDPTZActivity takes its snapshot. */
	private void updatePicture() {
		if (server == null || streamingHandle == null) {
			return;
		}
		// Three cases: a direct login to a server of another type than 5 uses the camera index;
		// type 5 uses the extended id; a My View login to another type uses the NpID.
		if (!Toolkit.loginFromMyView && server.getServerType() != 5) {
			server.snapshotScaleImage(cameraIndex, rgba, WIDTH, HEIGHT);
		} else if (server.getServerType() == 5) {
			server.snapshotScaleImage(streamingHandle.getCameraNpIDExt(), rgba, WIDTH, HEIGHT);
		} else {
			server.snapshotScaleImage(streamingHandle.getCameraNpID(), rgba, WIDTH, HEIGHT);
		}
		// The bitmap is rebuilt from the shared buffer on every refresh.
		picture.setImageBitmap(SnapshotActivity.rgbaToBitmap(rgba, WIDTH, HEIGHT));
	}
}
