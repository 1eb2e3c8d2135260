/*
 * Stand-in for the registrar of the old GCM client library (Google Cloud Messaging), which is not
 * in the build. Written from the app's calls (ServerListActivity, CameraListActivity,
 * CameraDPTZActivity, Toolkit.isSupportGCM). There is no GCM service behind it: register() asks for
 * nothing and stores nothing; an id is stored only when a REGISTRATION intent reaches the app's
 * GCMBaseIntentService.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public final class GCMRegistrar {

	/** The app's preferences file holding the id and the on-server flag. */
	static final String PREFERENCES = "gcm_registrar";
	private static final String KEY_REG_ID = "regId";
	private static final String KEY_ON_SERVER = "onServer";
	/** Package of Google Play services; without it GCM cannot work. */
	private static final String GSF_PACKAGE = "com.google.android.gms";

	private GCMRegistrar() {
	}

	/**
	 * Throws UnsupportedOperationException when Google Play services
	 * ({@value #GSF_PACKAGE}) is not installed.
	 */
	public static void checkDevice(Context context) {
		try {
			// The real checkDevice also requires API level 8 and looks for the Google Services
			// Framework package, com.google.android.gsf, not this one.
			context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
		}
	}

	/** The stored registration id, "" when there is none. */
	public static String getRegistrationId(Context context) {
		// The real registrar returns "" when the app's version code changed since the id was
		// stored; here whatever is stored comes back.
		return prefs(context).getString(KEY_REG_ID, "");
	}

	/**
	 * Would ask the GCM service for an id for these senders. There is no such service here, so it
	 * does nothing; the id comes with a REGISTRATION intent (see GCMBaseIntentService).
	 */
	public static void register(Context context, String... senderIds) {
	}

	/** Whether the app marked the current id as registered on its server (never, in this app). */
	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(KEY_ON_SERVER, false);
	}

	/** Stores the id ("" clears it); used by GCMBaseIntentService. */
	static void setRegistrationId(Context context, String registrationId) {
		prefs(context).edit().putString(KEY_REG_ID, registrationId).putBoolean(KEY_ON_SERVER, false).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
