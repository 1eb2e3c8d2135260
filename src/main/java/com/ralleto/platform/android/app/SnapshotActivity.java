/*
 * Converts the shared RGBA buffer into a bitmap once in onCreate and shows it. Each press of Save
 * writes that same bitmap to a new JPEG and reports the path, or the failure, in a toast.
 */
package com.ralleto.platform.android.app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.drarano.dviewcam.R;
import com.ralleto.util.Toolkit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the still CameraDPTZActivity handed over with Toolkit.setMJPEGHDImage ("width" x
 * "height" pixels, 4 bytes each in R,G,B,A order) and saves it as a JPEG in the app's pictures
 * directory.
 */
public class SnapshotActivity extends SherlockActivity {

	private Bitmap snapshot;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.snapshot);
		setTitle(R.string.snapshot_title);

		// When the extras are missing the size falls back to 640x480, which then has to match the
		// shared buffer.
		int width = getIntent().getIntExtra("width", 640);
		int height = getIntent().getIntExtra("height", 480);
		snapshot = rgbaToBitmap(Toolkit.getMJPEGHDImage(), width, height);
		((ImageView) findViewById(R.id.snapshot_image)).setImageBitmap(snapshot);

		((Button) findViewById(R.id.snapshot_save)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				File file = saveSnapshot();
				if (file != null) {
					Toast.makeText(SnapshotActivity.this, getString(R.string.snapshot_saved, file.getAbsolutePath()), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(SnapshotActivity.this, R.string.snapshot_save_failed, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * A bitmap of width*height pixels given as 4 bytes each in R,G,B,A order (black when the
	 * buffer is missing or short). The pixels are packed as ints, so the colours do not depend on
	 * the byte order the platform keeps bitmaps in.
	 */
	static Bitmap rgbaToBitmap(byte[] rgba, int width, int height) {
		int[] argb = new int[width * height];
		// The buffer must hold 4 bytes per pixel, e.g. 1228800 bytes for 640x480. A shorter buffer
		// gives a black picture instead of an index error.
		if (rgba != null && rgba.length >= width * height * 4) {
			for (int i = 0, j = 0; i < argb.length; i++, j += 4) {
				// For example R=0x12, G=0x34, B=0x56, A=0xFF packs to 0xFF123456. The & 0xFF keeps
				// negative bytes from sign-extending into the higher channels.
				argb[i] = ((rgba[j + 3] & 0xFF) << 24) | ((rgba[j] & 0xFF) << 16)
						| ((rgba[j + 1] & 0xFF) << 8) | (rgba[j + 2] & 0xFF);
			}
		} else {
			// Opaque black, with alpha 0xFF.
			Arrays.fill(argb, 0xFF000000);
		}
		return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
	}

	/** Writes the snapshot as snapshot_&lt;time&gt;.jpg; returns the file, or null when it could not be written. */
	File saveSnapshot() {
		// Gives null when shared storage is not available, and that is reported as a failed save.
		File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			return null;
		}
		// The result of mkdirs is ignored, because a missing directory still shows up when the
		// stream is opened.
		dir.mkdirs();
		// Milliseconds in the name give quick repeated saves distinct files. Locale.US keeps the
		// digits ASCII.
		String name = "snapshot_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
		File file = new File(dir, name);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Quality 90. A false return means the JPEG was not written, so no file is reported.
			if (!snapshot.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
				return null;
			}
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
