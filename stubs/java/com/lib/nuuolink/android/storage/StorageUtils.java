/*
 * Stand-in for the P2P/utility library the app links (storage helper): a small real replacement.
 */
package com.lib.nuuolink.android.storage;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Storage helpers. */
public class StorageUtils {

	/**
	 * Copies the asset of that name to the app's files directory.
	 *
	 * @return the path of the copy
	 * @throws IOException when the asset is missing or cannot be copied
	 */
	public static String writeAssetsFile(Context context, String name) throws IOException {
		File out = new File(context.getFilesDir(), name);
		InputStream in = context.getAssets().open(name);
		try {
			OutputStream os = new FileOutputStream(out);
			try {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) {
					os.write(buf, 0, n);
				}
			} finally {
				os.close();
			}
		} finally {
			in.close();
		}
		return out.getAbsolutePath();
	}
}
