/*
 * Drives the camera handles of one RemoteServer toward the state their status asks for, polling
 * from its own thread. The caller hands over the server with setRemoteServer before start(). run()
 * then makes one pass per second over the server's handle vector, pausing 10 ms before each
 * handle. Each handle's camera status, together with its connectStatus flag, decides whether
 * connectCamera, disconnectCamera or both are called. The status and the flag are shared with
 * other threads that set the requested state; this thread writes back the outcome.
 */
package com.ralleto.liveviewer;

import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.liveviewer.ds.NpIDExtSerializable;
import com.ralleto.sdk.NpID;
import com.ralleto.util.Toolkit;

import java.util.Vector;

/**
 * Background thread of one logged-in server (the one-server twin of MyViewServerHelper). About
 * once a second it walks the server's camera handles and connects those marked Connecting (or
 * ConnectFail), disconnects those marked Disconnecting, and reconnects a connected camera whose
 * stream profile changed. It ends when the server logs out or close() is called.
 */
public class ServerHelper extends Thread
{
	/**
	 * Read on every loop test and pass; when it is null the loop never runs and run() only resets
	 * running.
	 */
	private RemoteServer server;
	/**
	 * Volatile so that a close() from another thread is seen by the loop without locking.
	 */
	private volatile boolean running;

	public ServerHelper() {
	}

	public void setRemoteServer(RemoteServer rServer) {
		server = rServer;
	}

	/**
	 * The loop ends after its current pass and sleep.
	 */
	public void close() {
		running = false;
	}

	public void run() {
		running = true;
		// A logout ends the thread as surely as close(); both are checked again per handle, so a
		// pass stops part way through.
		while (running == true && server != null && server.isLogout == false) {
			Vector handles = server.getCameraStreamingHandleVector();
			for (int ind = 0; ind < handles.size(); ++ind) {
				// While the server has no live view player, the pass skips every handle and only
				// waits out the one-second sleep.
				if (server.getLiveViewPlayer() == null) {
					continue;
				}
				if (server.isLogout == true || running == false) {
					break;
				}

				try {
					// Spreads the connect work of a pass over time; an interrupt is printed and
					// the pass goes on.
					sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// the vector can be replaced or cleared by a logout meanwhile
				if (ind >= handles.size()) {
					break;
				}
				CameraStreamingHandle csHandle = (CameraStreamingHandle) handles.get(ind);
				if (csHandle == null) {
					continue;
				}

				// Cameras without a low profile are streamed only in single view.
				boolean supportProfile;
				// Server type 5 addresses cameras by the extended id, all others by NpID; both
				// branches copy the two id parts into a fresh object for the lookup.
				if (server.getServerType() == 5) {
					NpIDExtSerializable id = new NpIDExtSerializable();
					id.centralID = csHandle.getCameraNpIDExt().centralID;
					id.localID = csHandle.getCameraNpIDExt().localID;
					supportProfile = server.getCamSupportProfileByIdExt(id);
				} else {
					NpID id = new NpID();
					id.centralID = csHandle.getCameraNpID().centralID;
					id.localID = csHandle.getCameraNpID().localID;
					supportProfile = server.getCamSupportProfileById(id);
				}
				if (!supportProfile && !Toolkit.isSingleView) {
					continue;
				}

				// Read once to choose the branch; the branches re-read it after connecting, as
				// the connect call and the UI can change it.
				int cameraStatus = csHandle.getCameraStatus();

				if (((cameraStatus == CameraStreamingHandle.CameraConnecting) || (cameraStatus == CameraStreamingHandle.CameraConnectFail))
						&& (csHandle.getConnectStatus() == false)) {
					// connectStatus true means this thread already holds a connection; a
					// Connecting status that already has one is left alone.
					server.connectCamera(csHandle);
					if (csHandle.getCameraStatus() == CameraStreamingHandle.CameraConnecting) {
						csHandle.setCameraStatus(CameraStreamingHandle.CameraConnected);
						csHandle.setConnectStatus(true);
						csHandle.setPreCameraStreamProfile(csHandle.getCameraStreamProfile());
					} else {
						// turned to Disconnecting meanwhile: the next pass disconnects it
						if (csHandle.getCameraStatus() == CameraStreamingHandle.CameraDisconnecting) {
							csHandle.setConnectStatus(true);
						}
					}
				} else if ((cameraStatus == CameraStreamingHandle.CameraDisconnecting)
						&& (csHandle.getConnectStatus() == true)) {
					// Clears the flag as well as the status, so the profile branch below no longer
					// sees the camera as connected.
					server.disconnectCamera(csHandle);
					csHandle.setCameraStatus(CameraStreamingHandle.CameraDisconnected);
					csHandle.setConnectStatus(false);
				} else if ((csHandle.getConnectStatus() == true)
						&& (csHandle.getPreCameraStreamProfile() != csHandle.getCameraStreamProfile())) {
					// Profile changed while connected: only a zero return records the new profile,
					// otherwise the next pass retries.
					server.disconnectCamera(csHandle);
					// Example: a profile changed from 1 to 2 with a nonzero return leaves the
					// previous profile at 1, so the next pass sees a difference and tries again.
					if (server.connectCamera(csHandle) == 0) {
						csHandle.setCameraStatus(CameraStreamingHandle.CameraConnected);
						csHandle.setPreCameraStreamProfile(csHandle.getCameraStreamProfile());
					} else {
						csHandle.setCameraStatus(CameraStreamingHandle.CameraConnecting);
					}
				}
			}

			try {
				// One pass per second at most, plus 10 ms per handle.
				sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Left false on every exit, including a logout.
		running = false;
	}
}
