/*
 * Stand-in for the NVR maker's SDK and the recording servers behind it: the live streams of the
 * cameras of one connection, with generated pictures and sound.
 */
package com.ralleto.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Live streams of a ServerManager's site. A connected camera gets onErrorArrival(1001) and then,
 * from its own thread, about 5 frames a second through onImageArrival:
 * <ul>
 * <li>MINIMUM: 240x180, 3 bytes a pixel in blue, green, red order (the grid cells);</li>
 * <li>LOW: 240x180, planar 4:2:0 (Y plane, then U and V planes of a quarter each);</li>
 * <li>NORMAL, ORIGINAL: 640x480, planar 4:2:0.</li>
 * </ul>
 * While audio is on, the camera's handle gets 100 ms packets of a tone through onSoundArrival
 * (16-bit mono PCM at 8000 Hz).
 */
public class LiveViewPlayer {

	static final int CONNECT_SUCCESS = 1001;
	static final int FRAME_RATE = 5;

	private final ServerManager manager;
	private final Map<String, Stream> streams = new HashMap<String, Stream>();
	private Sound sound;

	LiveViewPlayer(ServerManager manager) {
		this.manager = manager;
	}

	/** Starts the camera's stream (restarts it when already running). */
	public int Connect(NpID camera, NpDefine.NpStreamProfile profile, StreamingHandle handle) {
		return connect(camera.centralID, camera.localID, profile, handle);
	}

	public int Connect(NpIDExt camera, NpDefine.NpStreamProfile profile, StreamingHandle handle) {
		return connect(camera.centralID, camera.localID, profile, handle);
	}

	private int connect(long centralId, long localId, NpDefine.NpStreamProfile profile, StreamingHandle handle) {
		SiteFile.Site site = manager.site();
		SiteFile.Camera camera = manager.camera(centralId, localId);
		if (site == null || camera == null || handle == null) {
			return ServerManager.ERR_NO_DEVICE;
		}
		Stream stream = new Stream(site.key(), camera, profile, handle);
		Stream old;
		synchronized (this) {
			old = streams.put(camera.key(), stream);
		}
		if (old != null) {
			old.finish();
		}
		stream.start();
		return ServerManager.OK;
	}

	/** Stops the camera's stream (and its sound). */
	public int Disconnect(NpID camera) {
		return disconnect(camera.centralID, camera.localID);
	}

	public int Disconnect(NpIDExt camera) {
		return disconnect(camera.centralID, camera.localID);
	}

	private int disconnect(long centralId, long localId) {
		Stream stream;
		Sound oldSound = null;
		synchronized (this) {
			stream = find(centralId, localId);
			if (stream == null) {
				return ServerManager.ERR_NO_DEVICE;
			}
			streams.remove(stream.camera.key());
			if (sound != null && sound.stream == stream) {
				oldSound = sound;
				sound = null;
			}
		}
		if (oldSound != null) {
			oldSound.running = false;
		}
		stream.finish();
		return ServerManager.OK;
	}

	/** Turns the sound of a connected camera with audio on (and any other sound of this player off). */
	public int SetAudioOn(NpID camera) {
		return audioOn(camera.centralID, camera.localID);
	}

	public int SetAudioOn(NpIDExt camera) {
		return audioOn(camera.centralID, camera.localID);
	}

	private synchronized int audioOn(long centralId, long localId) {
		Stream stream = find(centralId, localId);
		if (stream == null) {
			return ServerManager.ERR_NO_DEVICE;
		}
		if (!stream.camera.audio) {
			return ServerManager.ERR_UNSUPPORTED;
		}
		if (sound != null) {
			sound.running = false;
		}
		sound = new Sound(stream);
		sound.start();
		return ServerManager.OK;
	}

	public synchronized int SetAudioOff() {
		if (sound != null) {
			sound.running = false;
			sound = null;
		}
		return ServerManager.OK;
	}

	/** The camera's current picture, width*height pixels of 4 bytes (red, green, blue, alpha). */
	public int GetSnapshot(NpID camera, byte[] rgba, int width, int height) {
		return snapshot(camera.centralID, camera.localID, rgba, width, height);
	}

	public int GetSnapshot(NpIDExt camera, byte[] rgba, int width, int height) {
		return snapshot(camera.centralID, camera.localID, rgba, width, height);
	}

	private int snapshot(long centralId, long localId, byte[] rgba, int width, int height) {
		SiteFile.Site site = manager.site();
		SiteFile.Camera camera = manager.camera(centralId, localId);
		if (site == null || camera == null) {
			return ServerManager.ERR_NO_DEVICE;
		}
		if (rgba == null || width <= 0 || height <= 0 || rgba.length < (long) width * height * 4) {
			return ServerManager.ERR_UNSUPPORTED;
		}
		Picture.rgba(Picture.render(camera, System.currentTimeMillis(),
				ServerManager.ptz(site.key(), camera.key()), width, height), rgba);
		return ServerManager.OK;
	}

	/** Stops every stream and the sound (DestroyLiveViewPlayer, DisconnectServer). */
	void stopAll() {
		List<Stream> all;
		synchronized (this) {
			all = new ArrayList<Stream>(streams.values());
			streams.clear();
			if (sound != null) {
				sound.running = false;
				sound = null;
			}
		}
		for (Stream s : all) {
			s.finish();
		}
	}

	private Stream find(long centralId, long localId) {
		for (Stream s : streams.values()) {
			if (s.camera.centralId != centralId) {
				continue;
			}
			if (s.camera.localId == localId) {
				return s;
			}
			for (SiteFile.Io sensor : s.camera.sensors) {
				if (sensor.localId == localId) {
					return s;
				}
			}
		}
		return null;
	}

	/** One camera's frame thread. */
	private static class Stream extends Thread {
		volatile boolean running = true;
		final String siteKey;
		final SiteFile.Camera camera;
		final NpDefine.NpStreamProfile profile;
		final StreamingHandle handle;

		Stream(String siteKey, SiteFile.Camera camera, NpDefine.NpStreamProfile profile, StreamingHandle handle) {
			super("nvr-live " + siteKey + " " + camera.key());
			setDaemon(true);
			this.siteKey = siteKey;
			this.camera = camera;
			this.profile = profile == null ? NpDefine.NpStreamProfile.MINIMUM : profile;
			this.handle = handle;
		}

		@Override
		public void run() {
			if (!running) {
				return;
			}
			handle.onErrorArrival(CONNECT_SUCCESS);
			boolean small = profile == NpDefine.NpStreamProfile.MINIMUM || profile == NpDefine.NpStreamProfile.LOW;
			int width = small ? 240 : 640;
			int height = small ? 180 : 480;
			while (running) {
				int[] pixels = Picture.render(camera, System.currentTimeMillis(),
						ServerManager.ptz(siteKey, camera.key()), width, height);
				byte[] frame = profile == NpDefine.NpStreamProfile.MINIMUM ? Picture.packed(pixels)
						: Picture.planar(pixels, width, height);
				if (!running) {
					break;
				}
				handle.onImageArrival(frame, width, height, FRAME_RATE);
				try {
					Thread.sleep(1000 / FRAME_RATE);
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		/** Stops the thread and waits a little for it unless called from it. */
		void finish() {
			running = false;
			if (Thread.currentThread() != this) {
				try {
					join(500);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/** The tone of one camera while its audio is on. */
	private static class Sound extends Thread {
		static final int RATE = 8000;
		static final int PACKET = 800;
		volatile boolean running = true;
		final Stream stream;

		Sound(Stream stream) {
			super("nvr-sound " + stream.camera.key());
			setDaemon(true);
			this.stream = stream;
		}

		@Override
		public void run() {
			double hertz = 330 + 110 * (stream.camera.localId % 4);
			long sample = 0;
			while (running && stream.running) {
				byte[] pcm = Picture.tone(hertz, RATE, sample, PACKET);
				sample += PACKET;
				stream.handle.onSoundArrival(pcm, pcm.length, 1, RATE, 16);
				try {
					Thread.sleep(1000L * PACKET / RATE);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
