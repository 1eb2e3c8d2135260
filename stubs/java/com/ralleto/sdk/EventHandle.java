/*
 * Stand-in for the NVR maker's SDK and the recording servers behind it (see SiteFile for the data it plays).
 */
package com.ralleto.sdk;

/** Receives the server events of a subscription (NpDefine.NpEvent_*). */
public interface EventHandle {
	void onEventArrival(int event);
}
