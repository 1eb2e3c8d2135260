/*
 * Stand-in for the NVR maker's SDK and the recording servers behind it (see SiteFile for the data it plays).
 */
package com.ralleto.sdk;

/** A sensor, digital input or digital output of a device of a recording server. */
public class NpSubDeviceExt {
	public NpIDExt id = new NpIDExt();
	public String name;

	public NpSubDeviceExt() {
	}
}
