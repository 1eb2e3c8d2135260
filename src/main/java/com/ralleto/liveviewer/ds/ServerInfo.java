/*
 * Holds the login and push settings of one server as a plain serializable record. All 14 values
 * are set together through setServerInfo, which the copy constructor also uses. Only push enable,
 * server id and server type have their own setters, for values that change after entry.
 */
package com.ralleto.liveviewer.ds;

import java.io.Serializable;

/**
 * ServerInfo holds the settings of one recording server as the user entered them (or as the
 * login found them: server id and server type). NuApplication writes lists of it to config.txt
 * and pushNotifyUnRegCfgFile.txt with Java serialization, so the class name and
 * serialVersionUID are part of that file format.
 */
public class ServerInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String host;
	private int port;
	/**
	 * Stored separately from port, so playback can use a port of its own.
	 */
	private int playbackPort;
	private String userName;
	private String password;
	// 0 = direct host connection, 1 = P2P
	private int connectionType;
	private String p2pServerName;
	private String p2pServerId;
	private String p2pUserName;
	private String p2pUserPasswd;
	/**
	 * Saved per server, so push can be switched on for each server on its own.
	 */
	private boolean pushNotificationEnable;
	private String serverId;
	// 0 unknown, 1 main console, 2 Titan, 3 NVRmini without P2P id, 4 NVRmini with P2P id, 5 Crystal
	private int serverType;

	public ServerInfo() {
	}

	/**
	 * Copy constructor: a plain ServerInfo with the 14 values of info (also of a RemoteServer).
	 */
	public ServerInfo(ServerInfo info) {
		// Reads through the getters rather than the fields, so a subclass contributes its own
		// getter values, and the result is always of class ServerInfo.
		setServerInfo(info.getName(), info.getHost(), info.getPort(), info.getPlaybackPort(),
				info.getUserName(), info.getPassword(), info.getConnectionType(),
				info.getP2pServerName(), info.getP2pServerId(), info.getP2pUserName(),
				info.getP2pUserPasswd(), info.getPushNotificationEnable(), info.getServerId(),
				info.getServerType());
	}

	/**
	 * Overwrites every field; the argument order must match the getter order used in the copy
	 * constructor.
	 */
	public void setServerInfo(String name, String host, int port, int playbackPort,
			String userName, String password, int connectionType, String p2pServerName,
			String p2pServerId, String p2pUserName, String p2pUserPasswd,
			boolean pushNotificationEnable, String serverId, int serverType) {
		this.name = name;
		this.host = host;
		this.port = port;
		this.playbackPort = playbackPort;
		this.userName = userName;
		this.password = password;
		this.connectionType = connectionType;
		this.p2pServerName = p2pServerName;
		this.p2pServerId = p2pServerId;
		this.p2pUserName = p2pUserName;
		this.p2pUserPasswd = p2pUserPasswd;
		this.pushNotificationEnable = pushNotificationEnable;
		this.serverId = serverId;
		this.serverType = serverType;
	}

	public String getName() {
		return name;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public int getPlaybackPort() {
		return playbackPort;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public int getConnectionType() {
		return connectionType;
	}

	public String getP2pServerName() {
		return p2pServerName;
	}

	public String getP2pServerId() {
		return p2pServerId;
	}

	public String getP2pUserName() {
		return p2pUserName;
	}

	public String getP2pUserPasswd() {
		return p2pUserPasswd;
	}

	public boolean getPushNotificationEnable() {
		return pushNotificationEnable;
	}

	public void setPushNotificationEnable(boolean enable) {
		this.pushNotificationEnable = enable;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public int getServerType() {
		return serverType;
	}

	public void setServerType(int serverType) {
		this.serverType = serverType;
	}
}
