/*
 * Plays raw PCM sound in the format given to the constructor. init builds a streaming AudioTrack
 * and starts it. playAudioTrack feeds bytes to that track, and release stops and drops it. A write
 * before init or after release is ignored, because the track is null then.
 */
package com.ralleto.liveviewer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the live PCM sound of a camera (CameraStreamingHandle.onSoundArrival) through a
 * streaming AudioTrack.
 */
public class AudioPlayer {

	private int channels;
	private int sampleRate;
	private int bitrate;
	private AudioTrack audioTrack;

	/**
	 * @param channels   1 = mono, 2 = stereo
	 * @param sampleRate samples a second, e.g. 8000
	 * @param bitrate    bits a sample, 8 or 16
	 */
	public AudioPlayer(int channels, int sampleRate, int bitrate) {
		this.channels = channels;
		this.sampleRate = sampleRate;
		this.bitrate = bitrate;
	}

	@SuppressWarnings("deprecation")
	public void init() {
		int channelConfig = (channels == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		int encoding = (bitrate == 8) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
		int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
		// at least one second of sound, so the short packets of the stream do not run it dry
		int oneSecond = sampleRate * channels * (bitrate / 8);
		// For example, 8000 Hz mono 16 bit gives 8000 * 1 * 2 = 16000 bytes, and a smaller
		// platform minimum is raised to that size.
		if (bufferSize < oneSecond) {
			bufferSize = oneSecond;
		}
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
				encoding, bufferSize, AudioTrack.MODE_STREAM);
		// The track is started before any data arrives, so each later write plays as soon as it is
		// queued.
		audioTrack.play();
	}

	public void playAudioTrack(byte[] buffer, int offset, int length) {
		if (audioTrack != null) {
			// In MODE_STREAM this byte[] write blocks until all bytes are queued, so the calling
			// thread waits while the buffer is full.
			audioTrack.write(buffer, offset, length);
		}
	}

	public void release() {
		if (audioTrack != null) {
			audioTrack.stop();
			audioTrack.release();
			// Nulling the track makes a second release do nothing and turns later writes into
			// no-ops.
			audioTrack = null;
		}
	}
}
