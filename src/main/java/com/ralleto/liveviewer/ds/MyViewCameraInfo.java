/*
 * Stores one camera entry of a saved My View. A camera is addressed by its managing server name
 * and two extended ids. The constructor and getters pass the id objects by reference, so a change
 * made to a returned id is the change that gets saved.
 */
package com.ralleto.liveviewer.ds;

import java.io.Serializable;

/**
 * One camera of a My View. The getters hand out the stored id objects themselves: callers
 * complete ids in place and then save the view.
 */
public class MyViewCameraInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Matched against server ids when the view is opened; it identifies the managing server.
	 */
	private String manageServerID;
	// 0/0 = the camera is addressed by NpID on the managing server
	private NpIDExtSerializable recordingServerID;
	private NpIDExtSerializable cameraID;
	/**
	 * Position of the camera within the view; it can be reset through setCameraOrder after the
	 * list is reordered.
	 */
	private int cameraOrder;

	public MyViewCameraInfo(String manageServerID, NpIDExtSerializable recordingServerID,
			NpIDExtSerializable cameraID, int cameraOrder) {
		this.manageServerID = manageServerID;
		this.recordingServerID = recordingServerID;
		this.cameraID = cameraID;
		this.cameraOrder = cameraOrder;
	}

	public String getManageServerID() {
		return manageServerID;
	}

	public NpIDExtSerializable getRecordingServerID() {
		return recordingServerID;
	}

	public NpIDExtSerializable getCameraID() {
		return cameraID;
	}

	public void setCameraOrder(int cameraOrder) {
		this.cameraOrder = cameraOrder;
	}
}
