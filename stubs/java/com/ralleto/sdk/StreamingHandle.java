/*
 * Stand-in for the NVR maker's SDK and the recording servers behind it (see SiteFile for the data it plays).
 */
package com.ralleto.sdk;

/** Receives the connection events, pictures and sound of one camera stream. */
public interface StreamingHandle {
	/** @param event 1000 + n, e.g. 1001 connected, 1004 no recorded data */
	void onErrorArrival(int event);

	/** @param image the frame; layout depends on the profile, see LiveViewPlayer */
	void onImageArrival(byte[] image, int width, int height, int frameRate);

	/** @param buffer PCM samples, length bytes of it valid */
	void onSoundArrival(byte[] buffer, int length, int channels, int sampleRate, int bitsPerSample);
}
