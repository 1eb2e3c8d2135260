/*
 * Callback interface through which a camera delivers its packets.
 */
package com.ralleto.liveviewer.event;

import com.ralleto.liveviewer.ds.CameraStreamingHandle;

/**
 * Receives the decoded frames and status texts of a camera.
 */
public interface CameraPacketListener {

	void PacketReceive(CameraStreamingHandle handle, PacketEvent event);
}
