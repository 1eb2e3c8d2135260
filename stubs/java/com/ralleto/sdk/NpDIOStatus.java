/*
 * Stand-in for the NVR maker's SDK and the recording servers behind it (see SiteFile for the data it plays).
 */
package com.ralleto.sdk;

/** State of a digital input or output. */
public class NpDIOStatus {
	public boolean m_is_on;

	public NpDIOStatus() {
	}
}
