/*
 * Stand-in for the NVR maker's SDK and the recording servers behind it (see SiteFile for the data it plays).
 */
package com.ralleto.sdk;

import java.util.ArrayList;
import java.util.List;

/** A camera with its sensors and I/O points. */
public class NpDevice {
	public NpID id = new NpID();
	public String name;
	public List<NpSubDevice> sensorList = new ArrayList<NpSubDevice>();
	public List<NpSubDevice> inputList = new ArrayList<NpSubDevice>();
	public List<NpSubDevice> outputList = new ArrayList<NpSubDevice>();

	public NpDevice() {
	}
}
