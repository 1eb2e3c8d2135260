/*
 * Stand-in for the NVR maker's SDK and the recording servers behind it (see SiteFile for the data it plays).
 */
package com.ralleto.sdk;

import java.util.ArrayList;
import java.util.List;

/** A camera or I/O box of a recording server with its sensors and I/O points. */
public class NpDeviceExt {
	public NpIDExt id = new NpIDExt();
	public String name;
	public List<NpSubDeviceExt> sensorList = new ArrayList<NpSubDeviceExt>();
	public List<NpSubDeviceExt> inputList = new ArrayList<NpSubDeviceExt>();
	public List<NpSubDeviceExt> outputList = new ArrayList<NpSubDeviceExt>();

	public NpDeviceExt() {
	}
}
