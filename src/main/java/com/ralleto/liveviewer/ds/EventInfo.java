/*
 * Holds one push notification as a plain serializable value. The list file depends on this class
 * name and field layout. The copy constructor and setEventInfo assign all eight fields in one
 * call; apart from the getters, nothing changes them afterwards.
 */
package com.ralleto.liveviewer.ds;

import java.io.Serializable;

/**
 * One received push event as stored in the event list (pushNotifyEventFile.txt, Java
 * serialization).
 */
public class EventInfo implements Serializable {

	/**
	 * Changing it makes Java serialization reject event lists written with the old value.
	 */
	private static final long serialVersionUID = 1L;

	private String message;
	// comma separated user names the event was sent to
	private String userNameList;
	private String serverID;
	// "-1" = no camera
	private String cameraID;
	private String eventTime;
	private String eventDate;
	private String eventType;
	/**
	 * Kept per event so the list can show read and unread entries; it can only be changed through
	 * setEventInfo.
	 */
	private boolean isRead;

	public EventInfo() {
	}

	/**
	 * Copies field by field; the strings are immutable, so sharing them with info is harmless.
	 */
	public EventInfo(EventInfo info) {
		setEventInfo(info.message, info.userNameList, info.serverID, info.cameraID,
				info.eventTime, info.eventDate, info.eventType, info.isRead);
	}

	public void setEventInfo(String message, String userNameList, String serverID,
			String cameraID, String eventTime, String eventDate, String eventType, boolean isRead) {
		this.message = message;
		this.userNameList = userNameList;
		this.serverID = serverID;
		this.cameraID = cameraID;
		this.eventTime = eventTime;
		this.eventDate = eventDate;
		this.eventType = eventType;
		this.isRead = isRead;
	}

	public String getEventMsg() {
		return message;
	}

	public String getNamelist() {
		return userNameList;
	}

	public String getServerID() {
		return serverID;
	}

	public String getCameraID() {
		return cameraID;
	}

	public String getEventTime() {
		return eventTime;
	}

	public String getEventDate() {
		return eventDate;
	}

	public String getEventType() {
		return eventType;
	}

	public boolean getIsRead() {
		return isRead;
	}
}
