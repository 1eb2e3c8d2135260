/*
 * Holds a logged-in server's state and turns it into per-camera streaming handles. A login stores
 * the device group and players through the setters. Then initializeCameraStreamingHandle or its
 * Ext variant builds the handle vector and a capability map that goes with it. Screens reach
 * cameras by index or id to connect, attach listeners, query capabilities and take snapshots, and
 * each call picks the NpIDExt or NpID path by server type. Server events send the screens back to
 * the root and start a background logout. logout and resetServer then tear everything down in a
 * fixed order.
 */
package com.ralleto.liveviewer;

import com.lib.nuuolink.android.p2p.SatManager;
import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.liveviewer.ds.MyViewCameraInfo;
import com.ralleto.liveviewer.ds.MyViewServerInfo;
import com.ralleto.liveviewer.ds.NpIDExtSerializable;
import com.ralleto.liveviewer.ds.ServerInfo;
import com.ralleto.liveviewer.event.CameraListener;
import com.ralleto.liveviewer.event.CameraPacketListener;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.sdk.EventHandle;
import com.ralleto.sdk.LiveViewPlayer;
import com.ralleto.sdk.NpDefine;
import com.ralleto.sdk.NpDevice;
import com.ralleto.sdk.NpDeviceCapability;
import com.ralleto.sdk.NpDeviceExt;
import com.ralleto.sdk.NpDeviceGroup;
import com.ralleto.sdk.NpDeviceGroupExt;
import com.ralleto.sdk.NpID;
import com.ralleto.sdk.NpIDExt;
import com.ralleto.sdk.NpSensorProfile;
import com.ralleto.sdk.NpServer;
import com.ralleto.sdk.NpServerList;
import com.ralleto.sdk.NpSubDevice;
import com.ralleto.sdk.NpSubDeviceExt;
import com.ralleto.sdk.PlaybackPlayer;
import com.ralleto.sdk.ServerManager;
import com.ralleto.util.Toolkit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One recording server as the app uses it while logged in: its device group(s) from the SDK, one
 * CameraStreamingHandle per camera (all cameras of the server for a plain login, the cameras of
 * the My View on this server for a My View login), the live and playback players, the camera
 * capabilities, the server event subscription and the P2P tunnel.
 *
 * Servers of type 1-4 address cameras by NpID (the device id, as MyViewCameraListActivity builds
 * its handles); type 5 (Crystal) addresses one handle per sensor by the sensor's NpIDExt.
 *
 * The ServerManager used is app.serverManager for a plain login and
 * app.serverManagerList.get(getServerManagerIndex()) in My View.
 */
public class RemoteServer extends ServerInfo {

	private static final long serialVersionUID = 1L;

	// capability slots kept per handle
	private static final int CAP_PTZ = 0;
	private static final int CAP_AUDIO = 1;
	private static final int CAP_LOW_PROFILE = 2;
	/**
	 * There are four slots, so readCapabilities allocates boolean[4]; adding a slot means raising
	 * that size too.
	 */
	private static final int CAP_ORIGINAL_PROFILE = 3;

	/** True only while logout (or logoutRecordingServer) runs; the screens wait on it. */
	public volatile boolean isLogout = false;
	/** Set when a digital output button is clicked. */
	public boolean isDoClicked = false;
	/** Local port of the P2P live view tunnel. */
	public int p2pLiveviewport = 0;

	/**
	 * Every transient field here is left out of serialization, so a restored object needs them set
	 * again through setNuApplication, the setters and a handle build.
	 */
	private transient NuApplication app;
	/**
	 * This vector is always replaced as a whole, never edited, by setHandles, resetServer and
	 * logoutRecordingServer. The loops below iterate a copy of it.
	 */
	private transient Vector<CameraStreamingHandle> cameraStreamingHandles = new Vector<CameraStreamingHandle>();
	/**
	 * Holds the slot array of each handle, built in setHandles from the same vector as
	 * cameraStreamingHandles. A handle missing from the map reads false for every capability.
	 */
	private transient Map<CameraStreamingHandle, boolean[]> capabilities = new HashMap<CameraStreamingHandle, boolean[]>();
	private transient NpDeviceGroup npDeviceGroup;
	private transient NpDeviceGroupExt npDeviceGroupExt;
	private transient NpServerList recordingServerList;
	private transient LiveViewPlayer liveViewPlayer;
	private transient PlaybackPlayer playbackPlayer;
	private transient ServerHelper serverHelper;
	private transient SatManager satManager;
	/**
	 * -1 means no My View manager, so getServerManager falls back to app.serverManager.
	 */
	private transient int serverManagerIndex = -1;
	private transient boolean serverLoginMyView = false;
	// the current event subscription: its handle and manager, and whether it is the Ext one
	private transient EventHandle eventHandle;
	private transient ServerManager eventManager;
	private transient boolean eventSubscribedExt;

	public RemoteServer() {
	}

	public void setNuApplication(NuApplication app) {
		this.app = app;
	}

	/**
	 * The manager this server is logged in with: the My View manager at getServerManagerIndex(),
	 * else app.serverManager. Null before setNuApplication.
	 */
	public ServerManager getServerManager() {
		if (app == null) {
			return null;
		}
		// An index out of range for the current list also falls back to app.serverManager instead
		// of throwing. For example, index 3 with two managers in the list returns
		// app.serverManager.
		if (serverManagerIndex != -1 && app.serverManagerList != null
				&& serverManagerIndex < app.serverManagerList.size()) {
			return app.serverManagerList.get(serverManagerIndex);
		}
		return app.serverManager;
	}

	// ---------------------------------------------------------------- login state

	/**
	 * Forgets the state of the last login: handles, device groups, recording servers, players,
	 * helper, My View membership and manager index, event subscription. The P2P tunnel is kept
	 * (the login that calls this may have just opened it).
	 */
	public void resetServer() {
		// New containers are made instead of calling clear(), so a caller still iterating the old
		// vector keeps a consistent view.
		cameraStreamingHandles = new Vector<CameraStreamingHandle>();
		capabilities = new HashMap<CameraStreamingHandle, boolean[]>();
		npDeviceGroup = null;
		npDeviceGroupExt = null;
		recordingServerList = null;
		liveViewPlayer = null;
		playbackPlayer = null;
		serverHelper = null;
		// Going back to -1 makes getServerManager return app.serverManager again.
		serverManagerIndex = -1;
		serverLoginMyView = false;
		// Only the fields are dropped here; the subscription itself is ended by logout, which
		// calls unsubscribe before this.
		eventHandle = null;
		eventManager = null;
	}

	public int getServerManagerIndex() {
		return serverManagerIndex;
	}

	public void setServerManagerIndex(int index) {
		serverManagerIndex = index;
	}

	public boolean getServerLoginMyView() {
		return serverLoginMyView;
	}

	public void setServerLoginMyView(boolean login) {
		serverLoginMyView = login;
	}

	public void setNpDevicGroup(NpDeviceGroup group) {
		npDeviceGroup = group;
	}

	public void setNpDeviceGroupExt(NpDeviceGroupExt group) {
		npDeviceGroupExt = group;
	}

	public void setRecordingServerList(NpServerList list) {
		recordingServerList = list;
	}

	/** The picked recording server; nothing reads it back (the grid gets it as an extra). */
	public void setRecordingServerIndex(int index) {
	}

	/** True when this server's recording server list holds that recording server id. */
	public boolean isInRecordingServerList(NpIDExtSerializable id) {
		if (recordingServerList == null || id == null) {
			return false;
		}
		// Both centralID and localID must match, and entries with a null id are skipped; an empty
		// list gives false.
		for (NpServer s : recordingServerList.m_list) {
			if (s.m_id != null && s.m_id.centralID == id.centralID && s.m_id.localID == id.localID) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The id of the Crystal camera (device) that owns the sensor with that id, looked up in the
	 * group set by setNpDeviceGroupExt; null when none.
	 */
	public NpIDExt getCrystalCameraID(NpIDExt sensorId) {
		// deviceOfExt matches a device id as well as a sensor id, so passing a camera's own id
		// returns that same id.
		NpDeviceExt device = deviceOfExt(sensorId);
		return device == null ? null : device.id;
	}

	public LiveViewPlayer getLiveViewPlayer() {
		return liveViewPlayer;
	}

	public void setLiveViewPlayer(LiveViewPlayer player) {
		liveViewPlayer = player;
	}

	public PlaybackPlayer getPlaybackPlayer() {
		return playbackPlayer;
	}

	public void setPlaybackPlayer(PlaybackPlayer player) {
		playbackPlayer = player;
	}

	public ServerHelper getServerHelper() {
		return serverHelper;
	}

	public void setServerHelper(ServerHelper helper) {
		serverHelper = helper;
	}

	// ---------------------------------------------------------------- camera handles

	/**
	 * Builds the handles of a type 1-4 server from the group set by setNpDevicGroup.
	 *
	 * @param myViewIndex -1 for a plain login (all cameras; types 3 and 4 only cameras with a
	 *                    usable ORIGINAL profile, as MyViewCameraListActivity lists them), else
	 *                    the My View whose cameras on this server get handles
	 * @param serverIndex not used (the callers pass different indexes here)
	 * @return false when no camera got a handle
	 */
	public boolean initializeCameraStreamingHandle(int myViewIndex, int serverIndex) {
		// The handles are built into a fresh vector and published only at the end through
		// setHandles, so the published vector never holds a partial list.
		Vector<CameraStreamingHandle> handles = new Vector<CameraStreamingHandle>();
		// With no group set, the empty NpDeviceGroup makes the loops run zero times, so the method
		// returns false.
		NpDeviceGroup group = (npDeviceGroup != null) ? npDeviceGroup : new NpDeviceGroup();
		// This is null for a My View server that did not log in. Then the profile filter is
		// skipped and every capability slot stays false.
		ServerManager sm = loggedInManager(myViewIndex);

		if (myViewIndex == -1) {
			for (NpDevice device : group.camera) {
				// For types 3 and 4, a camera is listed only when one of its ORIGINAL profiles
				// names a codec; types 1 and 2 list every camera. Without a manager the filter
				// cannot run, so all cameras pass.
				if (sm != null && (getServerType() == 3 || getServerType() == 4)) {
					List<NpSensorProfile> profiles = new ArrayList<NpSensorProfile>();
					// profileId asks for the profiles of the camera's first sensor, falling back
					// to the device id.
					sm.GetSensorProfile(profiles, profileId(device));
					boolean usable = false;
					for (NpSensorProfile p : profiles) {
						if (p.profile == NpDefine.NpStreamProfile.ORIGINAL && p.codec != null && p.codec.length() != 0) {
							usable = true;
						}
					}
					if (!usable) {
						continue;
					}
				}
				// The index is the handle's position in the vector, so skipped cameras leave no
				// gaps. For example, with cameras A, B, C and B filtered out, A gets 0 and C gets
				// 1.
				CameraStreamingHandle c = new CameraStreamingHandle(handles.size(), device.name);
				c.setCameraNpID(device.id);
				handles.addElement(c);
			}
		} else {
			MyViewServerInfo view = app.myViewServerInfoList.get(myViewIndex);
			List<String> names = storedCameraNames(myViewIndex);
			// k walks the whole My View list, including cameras on other servers, so it stays the
			// position into that view's stored name list.
			for (int k = 0; k < view.getCameraList().size(); k++) {
				MyViewCameraInfo info = view.getCameraList().get(k);
				if (!isOnThisServer(info)) {
					continue;
				}
				NpDevice device = null;
				for (NpDevice d : group.camera) {
					// The match is on the device id only, with both parts compared; a sensor id
					// does not match here.
					if (d.id != null && d.id.centralID == info.getCameraID().centralID && d.id.localID == info.getCameraID().localID) {
						device = d;
						break;
					}
				}
				CameraStreamingHandle c;
				if (device != null) {
					c = new CameraStreamingHandle(handles.size(), device.name);
					c.setCameraNpID(device.id);
				} else {
					// not logged in or the camera is gone: the stored name and id
					if (getServerLoginMyView()) {
						// This is set only while this server is logged in for My View. For a
						// server that did not log in, the group is empty and every camera takes
						// this branch.
						Toolkit.myViewLoginWithAllCamera = false;
					}
					// The name falls back to the stored name at the camera's position k in the
					// view, or to an empty name when the stored list is shorter.
					c = new CameraStreamingHandle(handles.size(), (k < names.size()) ? names.get(k) : "");
					NpID id = new NpID();
					// The stored id parts are cast to int to fit NpID.
					id.centralID = (int) info.getCameraID().centralID;
					id.localID = (int) info.getCameraID().localID;
					c.setCameraNpID(id);
				}
				handles.addElement(c);
			}
		}
		// Capabilities are read for every handle before the handles are published.
		setHandles(handles, sm);
		return handles.size() != 0;
	}

	/**
	 * Builds the handles of a type 5 server, one per sensor, from the group set by
	 * setNpDeviceGroupExt (a plain login: the cameras of the chosen recording server, named
	 * "camera-sensor" and sorted by the device order as MyViewCameraListActivity does).
	 *
	 * @param myViewIndex -1 for a plain login, else the My View whose cameras on this server get
	 *                    handles
	 * @param serverIndex not used
	 * @return false when no camera got a handle
	 */
	public boolean initializeCameraStreamingHandleExt(int myViewIndex, int serverIndex) {
		Vector<CameraStreamingHandle> handles = new Vector<CameraStreamingHandle>();
		NpDeviceGroupExt group = (npDeviceGroupExt != null) ? npDeviceGroupExt : new NpDeviceGroupExt();
		final ServerManager sm = loggedInManager(myViewIndex);

		if (myViewIndex == -1) {
			// Holds the device order of each handle; it is read once per device, shared by all its
			// sensors, and used only by the sort below.
			final Map<CameraStreamingHandle, Integer> order = new HashMap<CameraStreamingHandle, Integer>();
			for (NpDeviceExt device : group.camera) {
				// The order starts at 0, so without a manager every camera ties and the sort keeps
				// the group order.
				AtomicReference<Integer> deviceOrder = new AtomicReference<Integer>(Integer.valueOf(0));
				if (sm != null) {
					sm.GetDeviceOrder(deviceOrder, device.id);
				}
				for (NpSubDeviceExt sensor : device.sensorList) {
					// Names join device and sensor, for example device "Lobby" with sensor "A"
					// gives "Lobby-A". The index given here is reassigned after sorting.
					CameraStreamingHandle c = new CameraStreamingHandle(handles.size(), device.name + "-" + sensor.name);
					c.setCameraNpIDExt(sensor.id);
					order.put(c, deviceOrder.get());
					handles.addElement(c);
				}
			}
			// stable: sensors of one camera keep their order
			Collections.sort(handles, new Comparator<CameraStreamingHandle>() {
				public int compare(CameraStreamingHandle o1, CameraStreamingHandle o2) {
					// Subtraction compares the orders. For example, orders 2 and 5 give -3, so the
					// sensors of the order-2 camera come first.
					return order.get(o1).intValue() - order.get(o2).intValue();
				}
			});
			// Indexes are reassigned after the sort so that each handle's index equals its new
			// position.
			for (int i = 0; i < handles.size(); i++) {
				handles.get(i).setCameraIndex(i);
			}
		} else {
			MyViewServerInfo view = app.myViewServerInfoList.get(myViewIndex);
			List<String> names = storedCameraNames(myViewIndex);
			for (int k = 0; k < view.getCameraList().size(); k++) {
				MyViewCameraInfo info = view.getCameraList().get(k);
				if (!isOnThisServer(info)) {
					continue;
				}
				NpDeviceExt device = null;
				NpSubDeviceExt sensor = null;
				// The search looks at the sensors of every camera, not at device ids. The inner
				// break and the sensor check stop both loops at the first match.
				for (NpDeviceExt d : group.camera) {
					for (NpSubDeviceExt s : d.sensorList) {
						if (s.id != null && s.id.centralID == info.getCameraID().centralID && s.id.localID == info.getCameraID().localID) {
							device = d;
							sensor = s;
							break;
						}
					}
					if (sensor != null) {
						break;
					}
				}
				CameraStreamingHandle c;
				if (sensor != null) {
					// device is never null here, because it is set together with sensor.
					c = new CameraStreamingHandle(handles.size(), device.name + "-" + sensor.name);
					c.setCameraNpIDExt(sensor.id);
				} else {
					if (getServerLoginMyView()) {
						Toolkit.myViewLoginWithAllCamera = false;
					}
					// The name falls back to the stored name at position k, or to an empty name,
					// as in the type 1-4 build.
					c = new CameraStreamingHandle(handles.size(), (k < names.size()) ? names.get(k) : "");
					NpIDExt id = new NpIDExt();
					// Unlike the NpID branch, the id parts are copied without a cast.
					id.centralID = info.getCameraID().centralID;
					id.localID = info.getCameraID().localID;
					c.setCameraNpIDExt(id);
				}
				handles.addElement(c);
			}
		}
		setHandles(handles, sm);
		return handles.size() != 0;
	}

	/** All handles, in camera index order. */
	public Vector<CameraStreamingHandle> getCameraStreamingHandleVector() {
		// Returns the field itself, not a copy; since rebuilds replace the vector, a caller
		// holding it keeps the old handles.
		return cameraStreamingHandles;
	}

	/** The handle at that index, or null. */
	public CameraStreamingHandle getCameraStreamingHandle(int index) {
		// The field is read into a local once, so the bounds check and get use the same vector
		// even if it is replaced meanwhile.
		Vector<CameraStreamingHandle> handles = cameraStreamingHandles;
		if (index < 0 || index >= handles.size()) {
			return null;
		}
		return handles.get(index);
	}

	/** Same as getCameraStreamingHandle (the single camera view's name for it). */
	public CameraStreamingHandle getCameraInfo(int index) {
		return getCameraStreamingHandle(index);
	}

	public int cameraSize() {
		return cameraStreamingHandles.size();
	}

	public CameraStreamingHandle getCameraStreamingHandleByID(NpID id) {
		if (id == null) {
			return null;
		}
		// The loop iterates a copy so that a change to the vector cannot break it, and the first
		// handle with both id parts equal wins.
		for (CameraStreamingHandle c : new ArrayList<CameraStreamingHandle>(cameraStreamingHandles)) {
			if (c.getCameraNpID().centralID == id.centralID && c.getCameraNpID().localID == id.localID) {
				return c;
			}
		}
		return null;
	}

	public CameraStreamingHandle getCameraStreamingHandleByExtID(NpIDExtSerializable id) {
		if (id == null) {
			return null;
		}
		for (CameraStreamingHandle c : new ArrayList<CameraStreamingHandle>(cameraStreamingHandles)) {
			// This compares against each handle's NpIDExt, so it finds handles built with
			// setCameraNpIDExt: type 5 handles from either build.
			if (c.getCameraNpIDExt().centralID == id.centralID && c.getCameraNpIDExt().localID == id.localID) {
				return c;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- connect / disconnect

	/**
	 * Connects the camera of that handle through the live view player with the handle's stream
	 * profile. On failure the handle turns ConnectFail (the helpers retry it).
	 *
	 * @return 0 on success
	 */
	int connectCamera(CameraStreamingHandle handle) {
		// The field is read once, so a logout that nulls it cannot strike between the check and
		// the call.
		LiveViewPlayer player = liveViewPlayer;
		int result = -1;
		if (player != null && handle != null) {
			// Type 5 handles carry an NpIDExt and the others an NpID; disconnect and snapshot use
			// the same rule.
			if (getServerType() == 5) {
				result = player.Connect(handle.getCameraNpIDExt(), handle.getCameraStreamProfile(), handle);
			} else {
				result = player.Connect(handle.getCameraNpID(), handle.getCameraStreamProfile(), handle);
			}
		}
		// Any non-zero result marks the handle failed with that code, including -1 for a missing
		// player; a null handle just returns the code.
		if (result != 0 && handle != null) {
			handle.changeStatus(CameraStreamingHandle.CameraConnectFail, result);
		}
		return result;
	}

	/** Stops the stream of that handle's camera. */
	void disconnectCamera(CameraStreamingHandle handle) {
		LiveViewPlayer player = liveViewPlayer;
		if (player == null || handle == null) {
			return;
		}
		if (getServerType() == 5) {
			player.Disconnect(handle.getCameraNpIDExt());
		} else {
			player.Disconnect(handle.getCameraNpID());
		}
	}

	/** Connects a My View camera of this server; 0 = success. */
	public int myViewconnectCamera(NpIDExtSerializable id) {
		CameraStreamingHandle handle = getCameraStreamingHandleByExtID(id);
		// -1 when no handle has that id, the same code connectCamera returns for a missing player.
		return (handle == null) ? -1 : connectCamera(handle);
	}

	public int myViewconnectCamera(NpID id) {
		CameraStreamingHandle handle = getCameraStreamingHandleByID(id);
		return (handle == null) ? -1 : connectCamera(handle);
	}

	public void myViewdisconnectCamera(NpIDExtSerializable id) {
		disconnectCamera(getCameraStreamingHandleByExtID(id));
	}

	public void myViewdisconnectCamera(NpID id) {
		disconnectCamera(getCameraStreamingHandleByID(id));
	}

	/** Stops every stream of this server; all handles end Disconnected. */
	public void disconnectAllCamera() {
		for (CameraStreamingHandle c : new ArrayList<CameraStreamingHandle>(cameraStreamingHandles)) {
			// Only connected handles are stopped through the player, but every handle is set
			// Disconnected with code 0.
			if (c.getConnectStatus()) {
				disconnectCamera(c);
			}
			c.changeStatus(CameraStreamingHandle.CameraDisconnected, 0);
		}
	}

	// ---------------------------------------------------------------- listeners

	public void addPacketListener(int index, CameraPacketListener listener) {
		// Index lookups give null out of range, so these listener calls do nothing for an unknown
		// index.
		CameraStreamingHandle c = getCameraStreamingHandle(index);
		if (c != null) {
			c.addPacketListener(listener);
		}
	}

	public void removePacketListener(int index, CameraPacketListener listener) {
		CameraStreamingHandle c = getCameraStreamingHandle(index);
		if (c != null) {
			c.removePacketListener(listener);
		}
	}

	public void addCameraListener(int index, CameraListener listener) {
		CameraStreamingHandle c = getCameraStreamingHandle(index);
		if (c != null) {
			c.addCameraListener(listener);
		}
	}

	public void removeCameraListener(int index, CameraListener listener) {
		CameraStreamingHandle c = getCameraStreamingHandle(index);
		if (c != null) {
			c.removeCameraListener(listener);
		}
	}

	/** My View: the handle is found by its id; index (the view position) is not needed. */
	public void addMyViewPacketListener(int index, CameraPacketListener listener, NpIDExt id) {
		// handleByExt copies the NpIDExt into the NpIDExtSerializable key that the lookup takes.
		CameraStreamingHandle c = handleByExt(id);
		if (c != null) {
			c.addPacketListener(listener);
		}
	}

	public void addMyViewPacketListener(int index, CameraPacketListener listener, NpID id) {
		CameraStreamingHandle c = getCameraStreamingHandleByID(id);
		if (c != null) {
			c.addPacketListener(listener);
		}
	}

	public void removeMyViewPacketListener(int index, CameraPacketListener listener, NpIDExt id) {
		CameraStreamingHandle c = handleByExt(id);
		if (c != null) {
			c.removePacketListener(listener);
		}
	}

	public void removeMyViewPacketListener(int index, CameraPacketListener listener, NpID id) {
		CameraStreamingHandle c = getCameraStreamingHandleByID(id);
		if (c != null) {
			c.removePacketListener(listener);
		}
	}

	public void addMyViewCameraListener(int index, CameraListener listener, NpIDExt id) {
		CameraStreamingHandle c = handleByExt(id);
		if (c != null) {
			c.addCameraListener(listener);
		}
	}

	public void addMyViewCameraListener(int index, CameraListener listener, NpID id) {
		CameraStreamingHandle c = getCameraStreamingHandleByID(id);
		if (c != null) {
			c.addCameraListener(listener);
		}
	}

	public void removeMyViewCameraListener(int index, CameraListener listener, NpIDExt id) {
		CameraStreamingHandle c = handleByExt(id);
		if (c != null) {
			c.removeCameraListener(listener);
		}
	}

	public void removeMyViewCameraListener(int index, CameraListener listener, NpID id) {
		CameraStreamingHandle c = getCameraStreamingHandleByID(id);
		if (c != null) {
			c.removeCameraListener(listener);
		}
	}

	// ---------------------------------------------------------------- capabilities

	public boolean isSupportPTZ(NpID id) {
		// Reads false when no handle has the id or when its handle has no slot array.
		return capability(getCameraStreamingHandleByID(id), CAP_PTZ);
	}

	public boolean isSupportPTZ(NpIDExt id) {
		return capability(handleByExt(id), CAP_PTZ);
	}

	public boolean getCamSupporAudio(int index) {
		return capability(getCameraStreamingHandle(index), CAP_AUDIO);
	}

	public boolean getCamSupporAudioById(NpID id) {
		return capability(getCameraStreamingHandleByID(id), CAP_AUDIO);
	}

	/** The camera has an ORIGINAL stream profile. */
	public boolean getOriginalProfile(int index) {
		return capability(getCameraStreamingHandle(index), CAP_ORIGINAL_PROFILE);
	}

	public boolean getOriginalProfileById(NpID id) {
		return capability(getCameraStreamingHandleByID(id), CAP_ORIGINAL_PROFILE);
	}

	/**
	 * The camera has a low stream profile (LOW or MINIMUM), so its profile can change. False
	 * pins the single view to ORIGINAL and keeps the camera out of the grid.
	 */
	public boolean getCamSupportProfileById(NpID id) {
		return capability(getCameraStreamingHandleByID(id), CAP_LOW_PROFILE);
	}

	public boolean getCamSupportProfileByIdExt(NpIDExtSerializable id) {
		return capability(getCameraStreamingHandleByExtID(id), CAP_LOW_PROFILE);
	}

	/**
	 * Reads the PTZ and audio capabilities of every camera again (after the single view asked
	 * the manager to update them).
	 */
	public void updatePTZAudioInfo(NuApplication app) {
		// An app that is already set is kept; the parameter is used only when none was set.
		if (this.app == null) {
			this.app = app;
		}
		ServerManager sm = getServerManager();
		if (sm == null) {
			return;
		}
		for (CameraStreamingHandle c : new ArrayList<CameraStreamingHandle>(cameraStreamingHandles)) {
			boolean[] caps = capabilities.get(c);
			// Handles without a slot array are skipped; none is created for them.
			if (caps == null) {
				continue;
			}
			NpDeviceCapability cap = readDeviceCapability(sm, c);
			// Only the PTZ and audio slots are refreshed; the profile slots keep the values read
			// when the handles were built.
			caps[CAP_PTZ] = cap.IsSupported(0);
			caps[CAP_AUDIO] = cap.IsSupported(1);
		}
	}

	// ---------------------------------------------------------------- I/O devices

	public Vector<NpSubDevice> getIOInputDeviceList() {
		// Builds a fresh vector on each call by joining the input lists of all cameras in group
		// order; with no group the vector is empty.
		Vector<NpSubDevice> list = new Vector<NpSubDevice>();
		if (npDeviceGroup != null) {
			for (NpDevice d : npDeviceGroup.camera) {
				list.addAll(d.inputList);
			}
		}
		return list;
	}

	public Vector<NpSubDevice> getIOOutputDeviceList() {
		Vector<NpSubDevice> list = new Vector<NpSubDevice>();
		if (npDeviceGroup != null) {
			for (NpDevice d : npDeviceGroup.camera) {
				list.addAll(d.outputList);
			}
		}
		return list;
	}

	public Vector<NpSubDeviceExt> getIOInputDeviceListExt() {
		Vector<NpSubDeviceExt> list = new Vector<NpSubDeviceExt>();
		if (npDeviceGroupExt != null) {
			for (NpDeviceExt d : npDeviceGroupExt.camera) {
				list.addAll(d.inputList);
			}
			// The Ext group also has IO boxes, whose inputs come after the cameras' inputs.
			for (NpDeviceExt d : npDeviceGroupExt.IOBox) {
				list.addAll(d.inputList);
			}
		}
		return list;
	}

	public Vector<NpSubDeviceExt> getIOOutputDeviceListExt() {
		Vector<NpSubDeviceExt> list = new Vector<NpSubDeviceExt>();
		if (npDeviceGroupExt != null) {
			for (NpDeviceExt d : npDeviceGroupExt.camera) {
				list.addAll(d.outputList);
			}
			for (NpDeviceExt d : npDeviceGroupExt.IOBox) {
				list.addAll(d.outputList);
			}
		}
		return list;
	}

	/** Digital inputs of one camera (NpSubDeviceExt elements); empty when none. */
	public Vector getCameraIOInputDevice(NpIDExt id) {
		NpDeviceExt d = deviceOfExt(id);
		// The list is copied into a new vector, so changes the caller makes do not reach the
		// device's own list.
		return (d == null) ? new Vector<NpSubDeviceExt>() : new Vector<NpSubDeviceExt>(d.inputList);
	}

	/** Digital inputs of one camera (NpSubDevice elements); empty when none. */
	public Vector getCameraIOInputDevice(NpID id) {
		NpDevice d = deviceOf(id);
		return (d == null) ? new Vector<NpSubDevice>() : new Vector<NpSubDevice>(d.inputList);
	}

	public Vector getCameraIOOutputDevice(NpIDExt id) {
		NpDeviceExt d = deviceOfExt(id);
		return (d == null) ? new Vector<NpSubDeviceExt>() : new Vector<NpSubDeviceExt>(d.outputList);
	}

	public Vector getCameraIOOutputDevice(NpID id) {
		NpDevice d = deviceOf(id);
		return (d == null) ? new Vector<NpSubDevice>() : new Vector<NpSubDevice>(d.outputList);
	}

	/** The logged-in account may switch that output. */
	public boolean getIOPrivilege(NpIDExt id) {
		ServerManager sm = getServerManager();
		// The id is not consulted: the answer comes from the manager for the whole account.
		return sm != null && sm.HasIOPrivilege();
	}

	public boolean getIOPrivilege(NpID id) {
		ServerManager sm = getServerManager();
		return sm != null && sm.HasIOPrivilege();
	}

	// The SDK has no separate command channel: outputs are switched through the ServerManager.
	// These three keep the old channel calls working.

	public void createCommander() {
		// nothing to open
	}

	public void closeCommander() {
		// nothing to close
	}

	/** @return always true: there is no channel that could be closed */
	public boolean IOCommand(Command command) {
		return true;
	}

	// ---------------------------------------------------------------- snapshot

	/**
	 * Copies the current picture of camera index into buffer, width * height pixels of 4 bytes
	 * (R, G, B, A).
	 */
	public void snapshotScaleImage(int index, byte[] buffer, int width, int height) {
		// buffer holds width * height * 4 bytes, for example 320 x 240 needs 307200 bytes. Nothing
		// is written when the index has no handle or no player exists.
		CameraStreamingHandle c = getCameraStreamingHandle(index);
		LiveViewPlayer player = liveViewPlayer;
		if (c == null || player == null) {
			return;
		}
		if (getServerType() == 5) {
			player.GetSnapshot(c.getCameraNpIDExt(), buffer, width, height);
		} else {
			player.GetSnapshot(c.getCameraNpID(), buffer, width, height);
		}
	}

	public void snapshotScaleImage(NpIDExt id, byte[] buffer, int width, int height) {
		LiveViewPlayer player = liveViewPlayer;
		// The id is used as given, so this works for any camera the player knows, with or without
		// a handle.
		if (player != null) {
			player.GetSnapshot(id, buffer, width, height);
		}
	}

	public void snapshotScaleImage(NpID id, byte[] buffer, int width, int height) {
		LiveViewPlayer player = liveViewPlayer;
		if (player != null) {
			player.GetSnapshot(id, buffer, width, height);
		}
	}

	// ---------------------------------------------------------------- server events

	/** Subscribes the server events after a plain login of a type 1-4 server. */
	public void initializeServerEventHandle(NuApplication app) {
		// app is overwritten every time, unlike in updatePTZAudioInfo and logout.
		this.app = app;
		subscribe(app.serverManager, false);
	}

	/**
	 * Subscribes the server events of a type 5 server (called at each resume of the recording
	 * server list; a running subscription is kept).
	 */
	public void initializeServerEventHandleExt(NuApplication app) {
		this.app = app;
		subscribe(app.serverManager, true);
	}

	/** Subscribes the server events of a My View server on the manager at managerIndex. */
	public void initializeMyViewServerEventHandleExt(NuApplication app, int managerIndex) {
		this.app = app;
		// The index must be valid in serverManagerList; unlike getServerManager, nothing checks
		// its range here.
		subscribe(app.serverManagerList.get(managerIndex), true);
	}

	/**
	 * Declared synchronized, as unsubscribe is, so the handle, the manager and the Ext flag always
	 * change together.
	 */
	private synchronized void subscribe(ServerManager sm, boolean ext) {
		// A repeated call for the same manager keeps the running subscription, which
		// initializeServerEventHandleExt relies on at each resume.
		if (eventHandle != null && eventManager == sm) {
			return;
		}
		// The server type is captured now, so an event's message follows the type at subscription
		// time.
		final boolean crystal = (getServerType() == 5);
		// A new handle is made on each subscription; serverEvent compares it with eventHandle to
		// drop events from a replaced or ended subscription.
		EventHandle handle = new EventHandle() {
			public void onEventArrival(int event) {
				serverEvent(this, event, crystal);
			}
		};
		// The fields are set before subscribing, so an event that arrives at once already finds
		// its handle current.
		eventHandle = handle;
		eventManager = sm;
		eventSubscribedExt = ext;
		if (ext) {
			sm.SubscribeEventExt(handle);
		} else {
			sm.SubscribeEvent(handle);
		}
	}

	private synchronized void unsubscribe() {
		// The Ext flag picks the matching unsubscribe call; with no manager only the fields are
		// cleared.
		if (eventManager != null) {
			if (eventSubscribedExt) {
				eventManager.UnsubscribeEventExt();
			} else {
				eventManager.UnsubscribeEvent();
			}
		}
		eventHandle = null;
		eventManager = null;
	}

	/**
	 * A server event while logged in: back to the server list with the matching message, and
	 * this login (the whole My View for a My View server) is logged out.
	 */
	private void serverEvent(EventHandle source, int event, boolean crystal) {
		// The event is ignored during logout and for any handle that is no longer current, for
		// example after unsubscribe has set eventHandle to null.
		if (isLogout || source != eventHandle) {
			return;
		}
		int errorcode;
		// Only these five events end the login; any other code returns at default with nothing
		// done.
		switch (event) {
		case NpDefine.NpEvent_OutOfQuota:
			errorcode = NuApplication.Errorcode_OutOfQuota;
			break;
		case NpDefine.NpEvent_ServerConnectionLost:
			errorcode = NuApplication.Errorcode_Server_Connection_Lost;
			break;
		case NpDefine.NpEvent_CameraListUpdated:
			// Type 5 servers get their own message for a changed camera list.
			errorcode = crystal ? NuApplication.Errorcode_CrystalServerUpdated : NuApplication.Errorcode_Camera_List_Updated;
			break;
		case NpDefine.NpEvent_AccountModified:
			errorcode = NuApplication.Errorcode_Account_Modified;
			break;
		case NpDefine.NpEvent_NetworkSettingChanged:
			errorcode = NuApplication.Errorcode_SERVICE_NETWORK_SETTING_CHANGED;
			break;
		default:
			return;
		}
		// Both values are copied before the thread starts, because logout's resetServer sets
		// serverLoginMyView back to false.
		final NuApplication application = app;
		final boolean myView = serverLoginMyView;
		// The screens return to the root with the message before the logout starts.
		NuApplication.popToRootActivity(errorcode);
		// not on the SDK's event thread: logout unsubscribes that very thread
		new Thread() {
			public void run() {
				if (myView) {
					Toolkit.logoutMyView();
				} else {
					try {
						logout(application);
					} catch (IOException e) {
						// A failed logout is only printed; the screens are already back at the
						// root.
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	// ---------------------------------------------------------------- logout

	/**
	 * Logs this server out: stops its helper, disconnects the cameras, ends the event
	 * subscription, destroys the players, disconnects the manager and closes the P2P tunnel.
	 * isLogout is true while this runs.
	 */
	public void logout(NuApplication app) throws IOException {
		// Set first, so serverEvent ignores events raised by the teardown itself.
		isLogout = true;
		if (this.app == null) {
			this.app = app;
		}
		// The manager is taken before resetServer sets the index back to -1, so the one destroyed
		// and disconnected below is the one this login used.
		ServerManager sm = getServerManager();

		stopHelpers();
		// Cameras are disconnected while liveViewPlayer is still set, since disconnectCamera does
		// nothing without a player.
		disconnectAllCamera();
		unsubscribe();

		if (playbackPlayer != null) {
			PlaybackPlayer player = playbackPlayer;
			// The field is cleared before the destroy, so no other call picks up a player that is
			// being destroyed.
			playbackPlayer = null;
			// PlaybackMenuActivity.openPlayback creates every player on playbackServerManager
			app.playbackServerManager.DestroyPlaybackPlayer(player);
			app.playbackServerManager.DisconnectServer();
		}
		if (liveViewPlayer != null) {
			LiveViewPlayer player = liveViewPlayer;
			// The same order as for the playback player: clear the field first, then destroy the
			// player on the manager of this login.
			liveViewPlayer = null;
			if (sm != null) {
				sm.DestroyLiveViewPlayer(player);
			}
		}
		if (sm != null) {
			sm.DisconnectServer();
		}
		destorySatManager();
		// resetServer runs last, after every step above has read the fields it needs; the P2P
		// tunnel is already closed by then.
		resetServer();
		Toolkit.islogin = false;
		isLogout = false;
	}

	/**
	 * Type 5: leaves the recording server only (helper, cameras, live player, handles); the
	 * Crystal server stays logged in for its recording server list.
	 */
	public void logoutRecordingServer(NuApplication app) throws IOException {
		isLogout = true;
		if (this.app == null) {
			this.app = app;
		}
		ServerManager sm = getServerManager();
		// This follows logout's order for the live side, while the event subscription, manager
		// connection and P2P tunnel stay up.
		stopHelpers();
		disconnectAllCamera();
		if (liveViewPlayer != null) {
			LiveViewPlayer player = liveViewPlayer;
			liveViewPlayer = null;
			if (sm != null) {
				sm.DestroyLiveViewPlayer(player);
			}
		}
		// Handles, capabilities and the Ext group are dropped so the next recording server builds
		// fresh ones; the recording server list stays.
		cameraStreamingHandles = new Vector<CameraStreamingHandle>();
		capabilities = new HashMap<CameraStreamingHandle, boolean[]>();
		npDeviceGroupExt = null;
		isLogout = false;
	}

	private void stopHelpers() {
		if (serverHelper != null) {
			// close runs only once, because the field is nulled right after, so a later logout
			// finds no helper.
			serverHelper.close();
			serverHelper = null;
		}
	}

	// ---------------------------------------------------------------- P2P

	public SatManager getSatManager() {
		return satManager;
	}

	public void setSatManager(SatManager satManager) {
		this.satManager = satManager;
	}

	/** Closes the P2P tunnel; getSatManager() is null afterwards. */
	public void destorySatManager() {
		SatManager s = satManager;
		// The field is cleared before Close, so getSatManager is already null while the tunnel
		// closes and a second call does nothing.
		satManager = null;
		if (s != null) {
			s.Close();
		}
	}

	/** Passes the relay control port to the P2P tunnel (relay mode). */
	public void quotaControl(int port) {
		SatManager s = satManager;
		if (s != null) {
			s.QuotaControl(port);
		}
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * The manager to read capabilities from: none for a My View server that did not log in.
	 */
	private ServerManager loggedInManager(int myViewIndex) {
		// A My View build, one whose index is not -1, on a server not logged in for My View gets
		// no manager; a plain build always asks getServerManager.
		if (myViewIndex != -1 && !serverLoginMyView) {
			return null;
		}
		return getServerManager();
	}

	/** A My View camera belongs here when its manage server id is this server's id. */
	private boolean isOnThisServer(MyViewCameraInfo info) {
		// A compareTo result of 0 counts as a match; a null id on either side never matches.
		return getServerId() != null && info.getManageServerID() != null
				&& info.getManageServerID().compareTo(getServerId()) == 0;
	}

	private List<String> storedCameraNames(int myViewIndex) {
		// Returns an empty list when no names are stored for that view, so the builds fall back to
		// empty names.
		if (app != null && app.myViewCameraNameList != null && myViewIndex < app.myViewCameraNameList.size()) {
			return app.myViewCameraNameList.get(myViewIndex);
		}
		return new ArrayList<String>();
	}

	private void setHandles(Vector<CameraStreamingHandle> handles, ServerManager sm) {
		// All capabilities are read before either field changes, map first, so an exception in a
		// read leaves the old handles and map in place.
		Map<CameraStreamingHandle, boolean[]> caps = new HashMap<CameraStreamingHandle, boolean[]>();
		for (CameraStreamingHandle c : handles) {
			caps.put(c, readCapabilities(sm, c));
		}
		capabilities = caps;
		cameraStreamingHandles = handles;
	}

	private boolean[] readCapabilities(ServerManager sm, CameraStreamingHandle c) {
		// All four slots start false, and that is the answer for every capability when there is no
		// manager.
		boolean[] caps = new boolean[4];
		if (sm == null) {
			return caps;
		}
		NpDeviceCapability cap = readDeviceCapability(sm, c);
		caps[CAP_PTZ] = cap.IsSupported(0);
		caps[CAP_AUDIO] = cap.IsSupported(1);
		List<NpSensorProfile> profiles = new ArrayList<NpSensorProfile>();
		// Type 5 reads the sensor's own profiles. Types 1-4 read the first sensor of the handle's
		// device through profileId, or the handle's id when the group lacks that device.
		if (getServerType() == 5) {
			sm.GetSensorProfile(profiles, c.getCameraNpIDExt());
		} else {
			NpDevice d = deviceOf(c.getCameraNpID());
			sm.GetSensorProfile(profiles, (d != null) ? profileId(d) : c.getCameraNpID());
		}
		for (NpSensorProfile p : profiles) {
			// LOW or MINIMUM sets the low slot and ORIGINAL sets the original slot. For example,
			// profiles ORIGINAL and LOW set both, and other profiles set neither.
			if (p.profile == NpDefine.NpStreamProfile.LOW || p.profile == NpDefine.NpStreamProfile.MINIMUM) {
				caps[CAP_LOW_PROFILE] = true;
			} else if (p.profile == NpDefine.NpStreamProfile.ORIGINAL) {
				caps[CAP_ORIGINAL_PROFILE] = true;
			}
		}
		return caps;
	}

	/** Capabilities are kept per camera (device); a type 5 handle is one sensor of it. */
	private NpDeviceCapability readDeviceCapability(ServerManager sm, CameraStreamingHandle c) {
		NpDeviceCapability cap = new NpDeviceCapability();
		// For type 5 the sensor id is mapped to its camera's device id, falling back to the sensor
		// id when the group has no such camera.
		if (getServerType() == 5) {
			NpDeviceExt d = deviceOfExt(c.getCameraNpIDExt());
			sm.GetDeviceCapability((d != null) ? d.id : c.getCameraNpIDExt(), cap);
		} else {
			sm.GetDeviceCapability(c.getCameraNpID(), cap);
		}
		return cap;
	}

	private boolean capability(CameraStreamingHandle c, int slot) {
		if (c == null) {
			return false;
		}
		boolean[] caps = capabilities.get(c);
		return caps != null && caps[slot];
	}

	/** Stream profiles are read for the camera's first sensor. */
	private static NpID profileId(NpDevice device) {
		// A camera with no sensors, or whose first sensor has a null id, falls back to the device
		// id.
		if (device.sensorList.size() != 0 && device.sensorList.get(0).id != null) {
			return device.sensorList.get(0).id;
		}
		return device.id;
	}

	private CameraStreamingHandle handleByExt(NpIDExt id) {
		if (id == null) {
			return null;
		}
		NpIDExtSerializable key = new NpIDExtSerializable();
		key.centralID = id.centralID;
		key.localID = id.localID;
		return getCameraStreamingHandleByExtID(key);
	}

	/** The type 1-4 camera with that device (or sensor) id. */
	private NpDevice deviceOf(NpID id) {
		if (npDeviceGroup == null || id == null) {
			return null;
		}
		for (NpDevice d : npDeviceGroup.camera) {
			// A camera's device id is checked before its sensor ids, and the first camera with any
			// match is returned.
			if (d.id != null && d.id.centralID == id.centralID && d.id.localID == id.localID) {
				return d;
			}
			for (NpSubDevice s : d.sensorList) {
				if (s.id != null && s.id.centralID == id.centralID && s.id.localID == id.localID) {
					return d;
				}
			}
		}
		return null;
	}

	/** The type 5 camera with that sensor (or device) id. */
	private NpDeviceExt deviceOfExt(NpIDExt id) {
		if (npDeviceGroupExt == null || id == null) {
			return null;
		}
		// Only cameras are searched, not IO boxes, so an IO box id gives null.
		for (NpDeviceExt d : npDeviceGroupExt.camera) {
			if (d.id != null && d.id.centralID == id.centralID && d.id.localID == id.localID) {
				return d;
			}
			for (NpSubDeviceExt s : d.sensorList) {
				if (s.id != null && s.id.centralID == id.centralID && s.id.localID == id.localID) {
					return d;
				}
			}
		}
		return null;
	}
}
