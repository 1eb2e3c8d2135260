/*
 * Stand-in for part of the Tencent XG push SDK, which is not in the build. Written from the app's
 * own use of it (XgMessageReceiver, CameraListActivity, ServerListActivity, CameraDPTZActivity);
 * no XG service is behind it.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** Registration of this device for pushes. */
public class XGPushManager {

	/**
	 * Makes a random token (32 hex digits) and stores it for {@link XGPushConfig#getToken}, unless
	 * one is stored already (a device keeps its token).
	 */
	public static void registerPush(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(XGPushConfig.PREFERENCES, Context.MODE_PRIVATE);
		if (prefs.getString(XGPushConfig.KEY_TOKEN, null) == null) {
			String token = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(XGPushConfig.KEY_TOKEN, token).commit();
		}
	}
}
