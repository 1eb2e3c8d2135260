/*
 * Stand-in for the NVR maker's SDK and the recording servers behind it (see SiteFile for the data it plays).
 */
package com.ralleto.sdk;

import java.util.ArrayList;
import java.util.List;

/** The cameras and I/O boxes of recording servers. */
public class NpDeviceGroupExt {
	public List<NpDeviceExt> camera = new ArrayList<NpDeviceExt>();
	public List<NpDeviceExt> IOBox = new ArrayList<NpDeviceExt>();

	public NpDeviceGroupExt() {
	}
}
