/*
 * Stand-in for the NVR maker's SDK and the recording servers behind it (see SiteFile for the data it plays).
 */
package com.ralleto.sdk;

/** Constants of the SDK. */
public class NpDefine {

	/** Stream profiles from the smallest to the full stream. */
	public enum NpStreamProfile {
		MINIMUM, LOW, NORMAL, ORIGINAL
	}

	/** PTZ commands. */
	public enum NpPTZCommand {
		UP, DOWN, LEFT, RIGHT, ZOOM_IN, ZOOM_OUT
	}

	/** Server events passed to EventHandle.onEventArrival. */
	public static final int NpEvent_ServerConnectionLost = 1;
	public static final int NpEvent_CameraListUpdated = 2;
	public static final int NpEvent_AccountModified = 3;
	public static final int NpEvent_NetworkSettingChanged = 4;
	public static final int NpEvent_OutOfQuota = 5;
}
