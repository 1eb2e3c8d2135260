/*
 * Stand-in for the NVR maker's SDK and the recording servers behind it (see SiteFile for the data it plays).
 */
package com.ralleto.sdk;

/** Extended id: recording servers and their devices (CRYSTAL). */
public class NpIDExt {
	public long centralID;
	public long localID;

	public NpIDExt() {
	}
}
