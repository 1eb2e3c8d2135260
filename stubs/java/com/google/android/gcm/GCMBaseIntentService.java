/*
 * Stand-in for the base service of the old GCM client library (Google Cloud Messaging), which is
 * not in the build. Written from the app's own use of it (NuuoGCMIntentService): it turns the two
 * GCM intents into calls of the hooks the app overrides. No Google service talks to it; a test or
 * a run delivers the intents itself (startService with the actions below).
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * IntentService that dispatches the GCM registration and message intents to the hooks.
 * <ul>
 * <li>{@value #ACTION_REGISTRATION} with extra "registration_id": the id is stored
 * ({@link GCMRegistrar#getRegistrationId}) and {@link #onRegistered} is called; with extra
 * "unregistered": the stored id is cleared and {@link #onUnregistered} gets the old one; with extra
 * "error": {@link #onRecoverableError} for "SERVICE_NOT_AVAILABLE", else {@link #onError}.</li>
 * <li>{@value #ACTION_RECEIVE}: extra "message_type" = "deleted_messages" calls
 * {@link #onDeletedMessages} with the int of extra "total_deleted"; any other intent goes to
 * {@link #onMessage}.</li>
 * </ul>
 * The hooks run on the service's worker thread and get the application context.
 */
public abstract class GCMBaseIntentService extends IntentService {

	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	/** The sender ids are not used: no GCM service is asked for anything. */
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	@Override
	public void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (ACTION_REGISTRATION.equals(action)) {
			String registrationId = intent.getStringExtra("registration_id");
			String unregistered = intent.getStringExtra("unregistered");
			String error = intent.getStringExtra("error");
			if (registrationId != null) {
				GCMRegistrar.setRegistrationId(context, registrationId);
				onRegistered(context, registrationId);
			} else if (unregistered != null) {
				String old = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, old);
			} else if (error != null) {
				if ("SERVICE_NOT_AVAILABLE".equals(error)) {
					// In the real GCM library, a true return for SERVICE_NOT_AVAILABLE schedules a
					// later registration retry with a growing backoff; here the result is ignored
					// and nothing is retried.
					onRecoverableError(context, error);
				} else {
					onError(context, error);
				}
			}
		} else if (ACTION_RECEIVE.equals(action)) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				String total = intent.getStringExtra("total_deleted");
				int count = 0;
				try {
					count = total == null ? 0 : Integer.parseInt(total);
				} catch (NumberFormatException e) {
					count = 0;
				}
				onDeletedMessages(context, count);
			} else {
				onMessage(context, intent);
			}
		}
	}

	/** A registration id arrived (and is stored). */
	protected abstract void onRegistered(Context context, String registrationId);

	/** The device was unregistered; the id it had. */
	protected abstract void onUnregistered(Context context, String registrationId);

	/** A message arrived; its fields are the intent's extras. */
	protected abstract void onMessage(Context context, Intent intent);

	/** The push service dropped this many pending messages. */
	protected abstract void onDeletedMessages(Context context, int total);

	/** A registration error that will not go away by itself. */
	protected abstract void onError(Context context, String errorId);

	/** A registration error worth retrying; true = go on (nothing retries in this stand-in). */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}
}
