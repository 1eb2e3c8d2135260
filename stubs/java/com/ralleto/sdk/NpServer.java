/*
 * Stand-in for the NVR maker's SDK and the recording servers behind it (see SiteFile for the data it plays).
 */
package com.ralleto.sdk;

/** A recording server of a CRYSTAL site. */
public class NpServer {
	public String m_name;
	public NpIDExt m_id = new NpIDExt();
	public int m_order;

	public NpServer() {
	}
}
