/*
 * Stand-in for part of the Tencent XG push SDK, which is not in the build. Written from the app's
 * own use of it (XgMessageReceiver, CameraListActivity, ServerListActivity, CameraDPTZActivity);
 * no XG service is behind it.
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver base of the app's XG receiver. A broadcast with action
 * {@value #ACTION_PUSH_MESSAGE} and String extras "content" (the message) and "custom_content"
 * (JSON of the custom fields) is handed to {@link #onTextMessage}. Other actions (the FEEDBACK one
 * included) are not dispatched: nothing in this stand-in produces register, tag or notification
 * results.
 */
public abstract class XGPushBaseReceiver extends BroadcastReceiver {

	public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null && ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
			onTextMessage(context, new XGPushTextMessage(intent.getStringExtra("content"),
					intent.getStringExtra("custom_content")));
		}
	}

	public abstract void onTextMessage(Context context, XGPushTextMessage message);

	public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

	public abstract void onUnregisterResult(Context context, int errorCode);

	public abstract void onSetTagResult(Context context, int errorCode, String tagName);

	public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

	public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

	public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt);
}
