/*
 * Stand-in for the NVR maker's SDK and the recording servers behind it (see SiteFile for the data it plays).
 */
package com.ralleto.sdk;

import java.util.ArrayList;
import java.util.List;

/** The cameras of a server. */
public class NpDeviceGroup {
	public List<NpDevice> camera = new ArrayList<NpDevice>();

	public NpDeviceGroup() {
	}
}
