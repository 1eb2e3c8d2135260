/*
 * Stand-in for part of the Tencent XG push SDK, which is not in the build. Written from the app's
 * own use of it (XgMessageReceiver, CameraListActivity, ServerListActivity, CameraDPTZActivity);
 * no XG service is behind it.
 */
package com.tencent.android.tpush;

/** A pushed text message: its content and its custom content (a JSON string). */
public class XGPushTextMessage {

	private final String content;
	private final String customContent;

	public XGPushTextMessage(String content, String customContent) {
		this.content = content;
		this.customContent = customContent;
	}

	public String getContent() {
		return content;
	}

	public String getCustomContent() {
		return customContent;
	}
}
