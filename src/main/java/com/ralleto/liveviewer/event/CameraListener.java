/*
 * Callback interface for reporting a failed or lost camera connection.
 */
package com.ralleto.liveviewer.event;

import com.ralleto.liveviewer.ds.CameraStreamingHandle;

/**
 * Told when a camera connection fails or is lost (status e.g. CameraStreamingHandle.CameraSessionLost).
 */
public interface CameraListener {

	/**
	 * status carries the reason for the failure.
	 */
	void CameraConnectFail(CameraStreamingHandle handle, int status);
}
