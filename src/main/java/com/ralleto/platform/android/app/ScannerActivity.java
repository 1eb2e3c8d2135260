/*
 * Opens the camera only once the camera permission is held and the preview surface exists, in
 * whichever order those two arrive, and stops and releases it on every pause. A preview frame that
 * arrives while no decode is running goes to a new thread, which asks a QR-only MultiFormatReader
 * for text. The answer is posted back to the UI thread, where the first text found ends the
 * screen. The decoding flag allows one frame in flight at a time, and done stops a second result
 * from being delivered.
 */
package com.ralleto.platform.android.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.drarano.dviewcam.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.ralleto.util.Toolkit;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads a QR code from the camera preview and hands its text to the app as a QR link does:
 * Toolkit.qrCodeUri is set and the screen closes, so ServerListActivity.onResume handles it.
 * Preview frames (NV21, whose first width*height bytes are the luminance) are decoded one at
 * a time on a worker thread.
 */
public class ScannerActivity extends SherlockActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	/**
	 * Request code that onRequestPermissionsResult matches to recognise its own camera request.
	 */
	private static final int REQUEST_CAMERA_PERMISSION = 1;

	private Camera camera;
	private SurfaceHolder holder;
	/**
	 * True between surfaceCreated and surfaceDestroyed. Together with camera it decides who starts
	 * the preview: openCamera does when the surface came first, surfaceCreated does when the
	 * camera came first.
	 */
	private boolean hasSurface = false;
	private final MultiFormatReader reader = new MultiFormatReader();
	/**
	 * True while a worker thread decodes a frame. It is read on the preview thread and cleared on
	 * the UI thread, and frames that arrive meanwhile are dropped rather than queued.
	 */
	private volatile boolean decoding = false;
	/**
	 * Set once a code is accepted, so a decode that finishes after finish() has been called
	 * delivers nothing more.
	 */
	private boolean done = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scanner);
		setTitle(R.string.scanner_title);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// Limiting the reader to QR codes means it does not try other barcode formats on each
		// frame.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
		reader.setHints(hints);
		holder = ((SurfaceView) findViewById(R.id.scanner_preview)).getHolder();
		holder.addCallback(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Below API 23 the manifest grant is enough, so the camera opens at once.
		if (Build.VERSION.SDK_INT >= 23
				&& checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// The answer arrives in onRequestPermissionsResult, which then opens the camera or
			// closes the screen.
			requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION);
		} else {
			openCamera();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_CAMERA_PERMISSION) {
			// An empty result, as from a cancelled request, counts as a refusal and ends in
			// cameraFail.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				openCamera();
			} else {
				cameraFail();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		closeCamera();
	}

	private void openCamera() {
		// Both onResume and the permission result can get here, so a camera that is already open
		// is kept rather than opened twice.
		if (camera != null) {
			return;
		}
		try {
			// Camera.open gives null on a device without a back-facing camera and throws when the
			// camera is busy or not allowed; both cases end in cameraFail.
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			cameraFail();
			return;
		}
		// The callback is set before the preview starts, so the first frame already reaches
		// onPreviewFrame.
		camera.setPreviewCallback(this);
		if (hasSurface) {
			startPreview();
		}
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
			cameraFail();
		}
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is removed before stop and release, so no frame is delivered for a
			// released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void cameraFail() {
		Toast.makeText(this, R.string.scanner_no_camera, Toast.LENGTH_LONG).show();
		finish();
	}

	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		hasSurface = true;
		if (camera != null) {
			startPreview();
		}
	}

	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// Clearing the flag makes a later openCamera wait for surfaceCreated instead of binding to
		// a dead surface.
		hasSurface = false;
	}

	public void onPreviewFrame(final byte[] data, Camera cam) {
		if (decoding || done || data == null) {
			return;
		}
		// The size is read for each frame. In NV21 the luminance plane is the first width*height
		// bytes, e.g. 307200 of the 460800 bytes of a 640x480 frame.
		Camera.Size size = cam.getParameters().getPreviewSize();
		final int width = size.width;
		final int height = size.height;
		// A buffer shorter than the luminance plane cannot be decoded, so it is skipped.
		if (data.length < width * height) {
			return;
		}
		decoding = true;
		new Thread(new Runnable() {
			public void run() {
				final String text = decode(data, width, height);
				runOnUiThread(new Runnable() {
					public void run() {
						// Cleared whether or not text was found, so the next frame can be tried.
						decoding = false;
						if (text != null && !done) {
							done = true;
							Toolkit.qrCodeUri = Uri.parse(text);
							finish();
						}
					}
				});
			}
		}).start();
	}

	/** The text of the QR code in the frame's luminance, or null when none is found. */
	private String decode(byte[] data, int width, int height) {
		// The crop is the whole frame, and false means the image is not mirrored horizontally.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		try {
			return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			// Reset runs after both success and failure, so every frame starts from a fresh reader
			// state.
			reader.reset();
		}
	}
}
