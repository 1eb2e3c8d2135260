/*
 * Stand-in for the NVR maker's SDK and the recording servers behind it (see SiteFile for the data it plays).
 */
package com.ralleto.sdk;

/** A sensor, digital input or digital output of a device. */
public class NpSubDevice {
	public NpID id = new NpID();
	public String name;

	public NpSubDevice() {
	}
}
