/*
 * Stand-in for the NVR maker's SDK and the recording servers behind it (see SiteFile for the data it plays).
 */
package com.ralleto.sdk;

import java.util.ArrayList;
import java.util.List;

/** The recording servers of a site. */
public class NpServerList {
	public List<NpServer> m_list = new ArrayList<NpServer>();

	public NpServerList() {
	}
}
