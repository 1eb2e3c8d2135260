/*
 * Stand-in for the NVR maker's SDK and the recording servers behind it (see SiteFile for the data it plays).
 */
package com.ralleto.sdk;

/** Camera or device id of servers of kinds MAINCONSOLE and TITAN. */
public class NpID {
	public int centralID;
	public int localID;

	public NpID() {
	}
}
