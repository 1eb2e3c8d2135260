/*
 * Stand-in for the NVR maker's SDK and the recording servers behind it (see SiteFile for the data it plays).
 */
package com.ralleto.sdk;

/** A stream profile of a sensor; an empty codec means the profile cannot be used. */
public class NpSensorProfile {
	public NpDefine.NpStreamProfile profile;
	public String codec = "";

	public NpSensorProfile() {
	}
}
