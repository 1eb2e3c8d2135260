/*
 * Stand-in for part of the Tencent XG push SDK, which is not in the build. Written from the app's
 * own use of it (XgMessageReceiver, CameraListActivity, ServerListActivity, CameraDPTZActivity);
 * no XG service is behind it.
 */
package com.tencent.android.tpush;

/** Result passed to an XGPushBaseReceiver hook; the app reads nothing of it. */
public class XGPushRegisterResult {
}
