/*
 * Stand-in for the NVR maker's SDK and the recording servers behind it (see SiteFile for the data it plays).
 */
package com.ralleto.sdk;

/** Audio format a camera accepts for talk, filled by ServerManager.EnableTalk. */
public class NpTalkAudioFormat {
	public int m_bitsPerSample;
	public int m_channels;
	public int m_sampleRate;
	public int m_sampleRequest;

	public NpTalkAudioFormat() {
	}
}
