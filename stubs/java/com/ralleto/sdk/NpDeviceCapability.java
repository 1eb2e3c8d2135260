/*
 * Stand-in for the NVR maker's SDK and the recording servers behind it (see SiteFile for the data it plays).
 */
package com.ralleto.sdk;

/** Capabilities of a camera, filled by ServerManager.GetDeviceCapability. */
public class NpDeviceCapability {
	/** Capability numbers for IsSupported. */
	static final int PTZ = 0;
	static final int AUDIO = 1;
	static final int TALK = 2;

	boolean[] supported = new boolean[3];

	public NpDeviceCapability() {
	}

	/** @param capability 0 = PTZ, 1 = audio, 2 = talk */
	public boolean IsSupported(int capability) {
		return capability >= 0 && capability < supported.length && supported[capability];
	}
}
