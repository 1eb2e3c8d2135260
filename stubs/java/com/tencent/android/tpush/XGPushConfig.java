/*
 * Stand-in for part of the Tencent XG push SDK, which is not in the build. Written from the app's
 * own use of it (XgMessageReceiver, CameraListActivity, ServerListActivity, CameraDPTZActivity);
 * no XG service is behind it.
 */
package com.tencent.android.tpush;

import android.content.Context;

/** Configuration reads: the device token that {@link XGPushManager#registerPush} stored. */
public class XGPushConfig {

	/** The app's preferences file holding the token. */
	static final String PREFERENCES = "xg_push";
	static final String KEY_TOKEN = "token";

	/** The stored token, null before registerPush. */
	public static String getToken(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_TOKEN, null);
	}

	/** Debug logging switch; this stand-in logs nothing either way. */
	public static void enableDebug(Context context, boolean debugMode) {
	}
}
