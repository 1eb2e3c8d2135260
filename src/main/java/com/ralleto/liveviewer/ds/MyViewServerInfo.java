/*
 * Groups a named My View with the ids of its managing servers and its camera entries. All three
 * fields are public as well as reachable through getters, and both lists are handed out live. The
 * list and copy constructors copy the two lists, but not their elements.
 */
package com.ralleto.liveviewer.ds;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A My View: a named set of cameras drawn from several servers. m_cameraList runs parallel to
 * the application's camera name and user name lists; m_manageServerIdList to the manage server
 * user name list.
 */
public class MyViewServerInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public String m_viewName;
	public List<String> m_manageServerIdList;
	public List<MyViewCameraInfo> m_cameraList;

	public MyViewServerInfo() {
		m_viewName = "";
		m_manageServerIdList = new ArrayList<String>();
		m_cameraList = new ArrayList<MyViewCameraInfo>();
	}

	public MyViewServerInfo(String name, List<String> manageServerIdList,
			List<MyViewCameraInfo> cameraList) {
		m_viewName = name;
		// New ArrayLists, so adding to or removing from the copy leaves the source list alone; the
		// MyViewCameraInfo objects themselves stay shared.
		m_manageServerIdList = new ArrayList<String>(manageServerIdList);
		m_cameraList = new ArrayList<MyViewCameraInfo>(cameraList);
	}

	public MyViewServerInfo(MyViewServerInfo info) {
		// The same shallow copy as the list constructor: camera entries and their ids remain
		// shared with info.
		this(info.m_viewName, info.m_manageServerIdList, info.m_cameraList);
	}

	public String getName() {
		return m_viewName;
	}

	public void setName(String name) {
		m_viewName = name;
	}

	public List<String> getServerIdList() {
		// The live list, not a copy.
		return m_manageServerIdList;
	}

	/** The live camera list (callers reorder it in place before saving). */
	public List<MyViewCameraInfo> getCameraList() {
		return m_cameraList;
	}
}
