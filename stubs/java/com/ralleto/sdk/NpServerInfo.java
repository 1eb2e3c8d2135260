/*
 * Stand-in for the NVR maker's SDK and the recording servers behind it (see SiteFile for the data it plays).
 */
package com.ralleto.sdk;

/** Server information; serverType is the model string of the site. */
public class NpServerInfo {
	public String serverType = "";

	public NpServerInfo() {
	}
}
