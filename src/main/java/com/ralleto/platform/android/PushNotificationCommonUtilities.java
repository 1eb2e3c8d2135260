/*
 * Shares the push sender id and the broadcast that carries a push message to the screens. The
 * static SENDER_ID is assigned at startup and read by the push services.
 */
package com.ralleto.platform.android;

import android.content.Context;
import android.content.Intent;

/**
 * Push notification constants and helpers shared by the push receivers.
 */
public final class PushNotificationCommonUtilities {

	/**
	 * GCM sender id. NuApplication.onCreate sets it from the package name before any push service
	 * is created.
	 */
	public static String SENDER_ID = "";

	/** Action of the broadcast sent by {@link #displayMessage}. */
	public static final String DISPLAY_MESSAGE_ACTION = "com.ralleto.platform.android.DISPLAY_MESSAGE";

	/** Extra of that broadcast holding the message text. */
	public static final String EXTRA_MESSAGE = "message";

	/**
	 * Private, so the class is never instantiated; it has only static members.
	 */
	private PushNotificationCommonUtilities() {
	}

	/**
	 * Broadcasts a push message (action {@link #DISPLAY_MESSAGE_ACTION}, extra
	 * {@link #EXTRA_MESSAGE}) so a screen that registered for it can show it. Safe from any
	 * thread.
	 */
	public static void displayMessage(Context context, String message) {
		// Each call sends a new broadcast, and every receiver registered for the action gets the
		// text.
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}
}
