/*
 * Stand-in for the NVR maker's SDK and the recording servers behind it: plays the recordings the
 * site file lists for a camera.
 */
package com.ralleto.sdk;

/**
 * Playback of one camera of a ServerManager's site. While the play position lies inside one of the
 * camera's recording windows the handle gets onErrorArrival(1001) and then about 5 frames a second
 * (640x480, planar 4:2:0, the picture at the recorded time) and the position advances with the
 * clock; outside (at the start, or when it runs past the end of a window) the handle gets
 * onErrorArrival(1004, no data) and no frames.
 */
public class PlaybackPlayer {

	static final int SESSION_NODATA = 1004;

	private final ServerManager manager;
	private Session session;

	PlaybackPlayer(ServerManager manager) {
		this.manager = manager;
	}

	/** Opens the camera's recording at startMillis (epoch milliseconds); closes any previous one. */
	public int Open(NpID camera, long startMillis, StreamingHandle handle) {
		return open(camera.centralID, camera.localID, startMillis, handle);
	}

	public int Open(NpIDExt camera, long startMillis, StreamingHandle handle) {
		return open(camera.centralID, camera.localID, startMillis, handle);
	}

	private int open(long centralId, long localId, long startMillis, StreamingHandle handle) {
		Close();
		SiteFile.Site site = manager.site();
		SiteFile.Camera camera = manager.camera(centralId, localId);
		if (site == null || camera == null || handle == null) {
			return ServerManager.ERR_NO_DEVICE;
		}
		Session s = new Session(site.key(), camera, startMillis, handle);
		synchronized (this) {
			session = s;
		}
		s.start();
		return ServerManager.OK;
	}

	public int Close() {
		Session s;
		synchronized (this) {
			s = session;
			session = null;
		}
		if (s != null) {
			s.running = false;
			if (Thread.currentThread() != s) {
				try {
					s.join(500);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		return ServerManager.OK;
	}

	/** The thread of one opened recording. */
	private static class Session extends Thread {
		volatile boolean running = true;
		final String siteKey;
		final SiteFile.Camera camera;
		final StreamingHandle handle;
		private long position;
		private long last;
		/** Last event reported, 0 = none since open. */
		private int reported;

		Session(String siteKey, SiteFile.Camera camera, long start, StreamingHandle handle) {
			super("nvr-playback " + siteKey + " " + camera.key());
			setDaemon(true);
			this.siteKey = siteKey;
			this.camera = camera;
			this.handle = handle;
			this.position = start;
			this.last = System.currentTimeMillis();
		}

		/** Moves the position on by the time passed while playing inside a window. */
		private void advance() {
			long now = System.currentTimeMillis();
			if (reported == LiveViewPlayer.CONNECT_SUCCESS) {
				position += now - last;
			}
			last = now;
		}

		@Override
		public void run() {
			while (running) {
				int event;
				boolean report;
				boolean frame;
				long at;
				synchronized (this) {
					advance();
					at = position;
					event = camera.recorded(at) ? LiveViewPlayer.CONNECT_SUCCESS : SESSION_NODATA;
					report = event != reported;
					reported = event;
					frame = event == LiveViewPlayer.CONNECT_SUCCESS;
				}
				if (report && running) {
					handle.onErrorArrival(event);
				}
				if (frame && running) {
					int[] pixels = Picture.render(camera, at, ServerManager.ptz(siteKey, camera.key()), 640, 480);
					handle.onImageArrival(Picture.planar(pixels, 640, 480), 640, 480, LiveViewPlayer.FRAME_RATE);
				}
				try {
					Thread.sleep(1000 / LiveViewPlayer.FRAME_RATE);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
