/*
 * Stand-in for the NVR maker's SDK and the recording servers behind it: one connection to a
 * recording server site of the site file (see SiteFile).
 */
package com.ralleto.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One connection to a site of the site file. Results: 0 = success, non-zero = error.
 * Output states, push registrations and PTZ positions are kept per site (host:port), so every
 * ServerManager of the same site sees the same values.
 */
public class ServerManager {

	/** Kind of server a connect asks for. */
	public enum NpServerType {
		MAINCONSOLE_LIVEVIEWER, TITAN, CRYSTAL
	}

	static final int OK = 0;
	/** No site at that host and port. */
	static final int ERR_NO_SERVER = 1;
	/** The site is of another kind. */
	static final int ERR_KIND = 2;
	/** Unknown user or wrong password. */
	static final int ERR_LOGIN = 3;
	static final int ERR_NOT_CONNECTED = 4;
	/** No such camera, I/O point or recording server. */
	static final int ERR_NO_DEVICE = 5;
	/** The camera lacks the feature, or talk is off. */
	static final int ERR_UNSUPPORTED = 6;
	/** The account may not control outputs. */
	static final int ERR_NO_PRIVILEGE = 7;

	private static final Map<String, Map<String, Boolean>> OUTPUTS = new HashMap<String, Map<String, Boolean>>();
	private static final Map<String, Map<String, String>> PUSH = new HashMap<String, Map<String, String>>();
	private static final Map<String, Map<String, float[]>> PTZ = new HashMap<String, Map<String, float[]>>();

	private volatile SiteFile.Site site;
	private volatile SiteFile.Account account;
	private volatile boolean talking;
	private EventWatch eventWatch;
	private final List<LiveViewPlayer> livePlayers = new ArrayList<LiveViewPlayer>();
	private final List<PlaybackPlayer> playbackPlayers = new ArrayList<PlaybackPlayer>();

	public ServerManager() {
	}

	/** Logs in to the site at host:port (its port or playback port) of that kind. */
	public int ConnectServer(NpServerType type, String host, int port, String user, String password) {
		return connect(type, host, port, user, password);
	}

	/** Same as ConnectServer. */
	public int ConnectServerLite(NpServerType type, String host, int port, String user, String password) {
		return connect(type, host, port, user, password);
	}

	private synchronized int connect(NpServerType type, String host, int port, String user, String password) {
		DisconnectServer();
		SiteFile.Site s = SiteFile.find(host, port);
		if (s == null) {
			return ERR_NO_SERVER;
		}
		String kind = type == NpServerType.MAINCONSOLE_LIVEVIEWER ? "MAINCONSOLE" : String.valueOf(type);
		if (!s.kind.equals(kind)) {
			return ERR_KIND;
		}
		SiteFile.Account a = s.account(user);
		if (a == null || !a.password.equals(password)) {
			return ERR_LOGIN;
		}
		site = s;
		account = a;
		return OK;
	}

	/** Ends the session: stops the event watch, talk and every player made by this manager. */
	public synchronized void DisconnectServer() {
		UnsubscribeEvent();
		talking = false;
		List<LiveViewPlayer> live;
		List<PlaybackPlayer> playback;
		synchronized (livePlayers) {
			live = new ArrayList<LiveViewPlayer>(livePlayers);
			playback = new ArrayList<PlaybackPlayer>(playbackPlayers);
		}
		for (LiveViewPlayer p : live) {
			p.stopAll();
		}
		for (PlaybackPlayer p : playback) {
			p.Close();
		}
		site = null;
		account = null;
	}

	public int GetServerIdentification(StringBuilder serverId) {
		SiteFile.Site s = site;
		if (s == null) {
			return ERR_NOT_CONNECTED;
		}
		serverId.append(s.serverId);
		return OK;
	}

	/** Sets serverType to the site's model string. */
	public int GetServerInfo(NpServerInfo info) {
		SiteFile.Site s = site;
		if (s == null) {
			return ERR_NOT_CONNECTED;
		}
		info.serverType = s.model;
		return OK;
	}

	/** Replaces the list's content with the site's recording servers, in file order. */
	public int GetRecordingServerList(NpServerList list) {
		SiteFile.Site s = site;
		if (s == null) {
			return ERR_NOT_CONNECTED;
		}
		list.m_list.clear();
		for (SiteFile.Recorder r : s.recorders) {
			NpServer server = new NpServer();
			server.m_name = r.name;
			server.m_id.centralID = r.centralId;
			server.m_id.localID = r.localId;
			server.m_order = r.order;
			list.m_list.add(server);
		}
		return OK;
	}

	public int UpdateDeviceInfo(NpIDExt recordingServer, NpIDExt[] devices) {
		return recorder(recordingServer) == null ? ERR_NO_DEVICE : OK;
	}

	public int UpdateDeviceStatus(NpIDExt recordingServer, NpIDExt[] devices) {
		return recorder(recordingServer) == null ? ERR_NO_DEVICE : OK;
	}

	/** Fills the group with the cameras and I/O boxes of one recording server. */
	public int GetCameraDeviceList(NpDeviceGroupExt group, NpIDExt recordingServer) {
		SiteFile.Recorder r = recorder(recordingServer);
		if (r == null) {
			return ERR_NO_DEVICE;
		}
		group.camera.clear();
		group.IOBox.clear();
		addRecorder(group, r);
		return OK;
	}

	/** Fills the group with the cameras and I/O boxes of all recording servers. */
	public int GetCameraDeviceList(NpDeviceGroupExt group) {
		SiteFile.Site s = site;
		if (s == null) {
			return ERR_NOT_CONNECTED;
		}
		group.camera.clear();
		group.IOBox.clear();
		for (SiteFile.Recorder r : s.recorders) {
			addRecorder(group, r);
		}
		return OK;
	}

	/** Fills the group with the site's own cameras. */
	public int GetCameraDeviceList(NpDeviceGroup group) {
		SiteFile.Site s = site;
		if (s == null) {
			return ERR_NOT_CONNECTED;
		}
		group.camera.clear();
		for (SiteFile.Camera c : s.cameras) {
			NpDevice d = new NpDevice();
			d.id.centralID = (int) c.centralId;
			d.id.localID = (int) c.localId;
			d.name = c.name;
			addSubDevices(d.sensorList, c.sensors);
			addSubDevices(d.inputList, c.inputs);
			addSubDevices(d.outputList, c.outputs);
			group.camera.add(d);
		}
		return OK;
	}

	public LiveViewPlayer CreateLiveViewPlayer() {
		LiveViewPlayer p = new LiveViewPlayer(this);
		synchronized (livePlayers) {
			livePlayers.add(p);
		}
		return p;
	}

	public void DestroyLiveViewPlayer(LiveViewPlayer player) {
		if (player != null) {
			player.stopAll();
			synchronized (livePlayers) {
				livePlayers.remove(player);
			}
		}
	}

	public PlaybackPlayer CreatePlaybackPlayer() {
		PlaybackPlayer p = new PlaybackPlayer(this);
		synchronized (livePlayers) {
			playbackPlayers.add(p);
		}
		return p;
	}

	public void DestroyPlaybackPlayer(PlaybackPlayer player) {
		if (player != null) {
			player.Close();
			synchronized (livePlayers) {
				playbackPlayers.remove(player);
			}
		}
	}

	/**
	 * While subscribed, the site file is read again about once a second; the first change of the
	 * logged-in site is reported once: site gone (ServerConnectionLost), the account's password
	 * changed or the account gone (AccountModified), the camera list changed (CameraListUpdated).
	 */
	public synchronized int SubscribeEvent(EventHandle handle) {
		SiteFile.Site s = site;
		if (s == null) {
			return ERR_NOT_CONNECTED;
		}
		UnsubscribeEvent();
		eventWatch = new EventWatch(handle, s, account);
		eventWatch.start();
		return OK;
	}

	/** Same as SubscribeEvent. */
	public int SubscribeEventExt(EventHandle handle) {
		return SubscribeEvent(handle);
	}

	public synchronized int UnsubscribeEvent() {
		if (eventWatch != null) {
			eventWatch.running = false;
			eventWatch = null;
		}
		return OK;
	}

	/** Same as UnsubscribeEvent. */
	public int UnsubscribeEventExt() {
		return UnsubscribeEvent();
	}

	public int UpdateProfileInfo() {
		return site == null ? ERR_NOT_CONNECTED : OK;
	}

	public int UpdateIODeviceInfo() {
		return site == null ? ERR_NOT_CONNECTED : OK;
	}

	/** Replaces the list's content with the stream profiles of the camera of that sensor. */
	public int GetSensorProfile(List<NpSensorProfile> profiles, NpID sensor) {
		return sensorProfile(profiles, camera(sensor.centralID, sensor.localID));
	}

	public int GetSensorProfile(List<NpSensorProfile> profiles, NpIDExt sensor) {
		return sensorProfile(profiles, camera(sensor.centralID, sensor.localID));
	}

	private int sensorProfile(List<NpSensorProfile> profiles, SiteFile.Camera c) {
		if (c == null) {
			return ERR_NO_DEVICE;
		}
		profiles.clear();
		for (Object[] p : c.profiles) {
			NpSensorProfile sp = new NpSensorProfile();
			sp.profile = (NpDefine.NpStreamProfile) p[0];
			sp.codec = (String) p[1];
			profiles.add(sp);
		}
		return OK;
	}

	/** Sets the camera's display order (0 and an error for an unknown camera). */
	public int GetDeviceOrder(AtomicReference<Integer> order, NpIDExt device) {
		SiteFile.Camera c = camera(device.centralID, device.localID);
		order.set(c == null ? 0 : c.order);
		return c == null ? ERR_NO_DEVICE : OK;
	}

	/** Inputs: the state the site file now gives; outputs: the state last set at this site. */
	public int GetDIOStatus(NpIDExt io, NpDIOStatus status) {
		return dioStatus(io.centralID, io.localID, status);
	}

	public int GetDIOStatus(NpID io, NpDIOStatus status) {
		return dioStatus(io.centralID, io.localID, status);
	}

	private int dioStatus(long centralId, long localId, NpDIOStatus status) {
		SiteFile.Site s = site;
		SiteFile.Io io = s == null ? null : s.ioById.get(SiteFile.key(centralId, localId));
		if (io == null) {
			return ERR_NO_DEVICE;
		}
		if (io.output) {
			status.m_is_on = outputOn(s, io);
		} else {
			SiteFile.Site now = SiteFile.find(s.host, s.port);
			SiteFile.Io fresh = now == null ? null : now.ioById.get(SiteFile.key(centralId, localId));
			status.m_is_on = fresh != null ? fresh.on : io.on;
		}
		return OK;
	}

	/** Sets an output: 1 = on, 0 = off. Needs an account with I/O privilege. */
	public int ControlDigitalOutput(NpIDExt output, int value) {
		return controlOutput(output.centralID, output.localID, value);
	}

	public int ControlDigitalOutput(NpID output, int value) {
		return controlOutput(output.centralID, output.localID, value);
	}

	private int controlOutput(long centralId, long localId, int value) {
		SiteFile.Site s = site;
		SiteFile.Io io = s == null ? null : s.ioById.get(SiteFile.key(centralId, localId));
		if (io == null || !io.output) {
			return ERR_NO_DEVICE;
		}
		if (!HasIOPrivilege()) {
			return ERR_NO_PRIVILEGE;
		}
		synchronized (OUTPUTS) {
			outputs(s).put(SiteFile.key(centralId, localId), Boolean.valueOf(value != 0));
		}
		return OK;
	}

	/** The logged-in account may control outputs. */
	public boolean HasIOPrivilege() {
		SiteFile.Account a = account;
		return a != null && a.ioPrivilege;
	}

	/** Registers this phone (mac, device name) for push at the site; a second call replaces the content. */
	public int RegisterPushNotification(String mac, String deviceName, String content) {
		SiteFile.Site s = site;
		if (s == null) {
			return ERR_NOT_CONNECTED;
		}
		synchronized (PUSH) {
			Map<String, String> m = PUSH.get(s.key());
			if (m == null) {
				m = new HashMap<String, String>();
				PUSH.put(s.key(), m);
			}
			m.put(mac + "|" + deviceName, content);
		}
		return OK;
	}

	/** Removes the registration of this phone; an error when there is none. */
	public int UnRegPushNotification(String mac, String deviceName, String content) {
		SiteFile.Site s = site;
		if (s == null) {
			return ERR_NOT_CONNECTED;
		}
		synchronized (PUSH) {
			Map<String, String> m = PUSH.get(s.key());
			return m != null && m.remove(mac + "|" + deviceName) != null ? OK : ERR_NO_DEVICE;
		}
	}

	/** Starts talk to a camera that can talk: 16-bit mono PCM at 8000 Hz, 160 samples a packet. */
	public int EnableTalk(NpID camera, NpTalkAudioFormat format) {
		SiteFile.Camera c = camera(camera.centralID, camera.localID);
		if (c == null) {
			return ERR_NO_DEVICE;
		}
		if (!c.talk) {
			return ERR_UNSUPPORTED;
		}
		format.m_bitsPerSample = 16;
		format.m_channels = 1;
		format.m_sampleRate = 8000;
		format.m_sampleRequest = 160;
		talking = true;
		return OK;
	}

	public int DisableTalk() {
		talking = false;
		return OK;
	}

	/** Accepts packets while talk is on. */
	public int SendAudioPacket(byte[] buffer, int length) {
		return talking && site != null && buffer != null ? OK : ERR_UNSUPPORTED;
	}

	public int UpdateAudioInfo(NpID camera) {
		return camera(camera.centralID, camera.localID) == null ? ERR_NO_DEVICE : OK;
	}

	public int UpdateDevicePTZInfo(NpID camera) {
		return camera(camera.centralID, camera.localID) == null ? ERR_NO_DEVICE : OK;
	}

	/** Capabilities 0 = PTZ, 1 = audio, 2 = talk. */
	public int GetDeviceCapability(NpID camera, NpDeviceCapability capability) {
		return capability(camera(camera.centralID, camera.localID), capability);
	}

	public int GetDeviceCapability(NpIDExt camera, NpDeviceCapability capability) {
		return capability(camera(camera.centralID, camera.localID), capability);
	}

	private int capability(SiteFile.Camera c, NpDeviceCapability capability) {
		if (c == null) {
			return ERR_NO_DEVICE;
		}
		capability.supported[NpDeviceCapability.PTZ] = c.ptz;
		capability.supported[NpDeviceCapability.AUDIO] = c.audio;
		capability.supported[NpDeviceCapability.TALK] = c.talk;
		return OK;
	}

	/** Moves (a tenth of the picture a step) or zooms (x1.25 a step, 1 to 4) a PTZ camera. */
	public int PTZControl(NpID camera, NpDefine.NpPTZCommand command) {
		return ptzControl(camera(camera.centralID, camera.localID), command);
	}

	public int PTZControl(NpIDExt camera, NpDefine.NpPTZCommand command) {
		return ptzControl(camera(camera.centralID, camera.localID), command);
	}

	private int ptzControl(SiteFile.Camera c, NpDefine.NpPTZCommand command) {
		SiteFile.Site s = site;
		if (c == null || s == null) {
			return ERR_NO_DEVICE;
		}
		if (!c.ptz) {
			return ERR_UNSUPPORTED;
		}
		synchronized (PTZ) {
			Map<String, float[]> m = PTZ.get(s.key());
			if (m == null) {
				m = new HashMap<String, float[]>();
				PTZ.put(s.key(), m);
			}
			float[] p = m.get(c.key());
			if (p == null) {
				p = new float[] { 0, 0, 1 };
				m.put(c.key(), p);
			}
			switch (command) {
			case UP:
				p[1] -= 0.1f;
				break;
			case DOWN:
				p[1] += 0.1f;
				break;
			case LEFT:
				p[0] -= 0.1f;
				break;
			case RIGHT:
				p[0] += 0.1f;
				break;
			case ZOOM_IN:
				p[2] = Math.min(4f, p[2] * 1.25f);
				break;
			case ZOOM_OUT:
				p[2] = Math.max(1f, p[2] / 1.25f);
				break;
			}
		}
		return OK;
	}

	/** The logged-in site, or null. */
	SiteFile.Site site() {
		return site;
	}

	/** The camera of the logged-in site with that camera or sensor id, or null. */
	SiteFile.Camera camera(long centralId, long localId) {
		SiteFile.Site s = site;
		return s == null ? null : s.camera(centralId, localId);
	}

	/** The camera's PTZ position {pan, tilt, zoom} at that site. */
	static float[] ptz(String siteKey, String cameraKey) {
		synchronized (PTZ) {
			Map<String, float[]> m = PTZ.get(siteKey);
			float[] p = m == null ? null : m.get(cameraKey);
			return p == null ? new float[] { 0, 0, 1 } : p.clone();
		}
	}

	private static boolean outputOn(SiteFile.Site s, SiteFile.Io io) {
		synchronized (OUTPUTS) {
			Boolean on = outputs(s).get(SiteFile.key(io.centralId, io.localId));
			return on != null ? on.booleanValue() : io.on;
		}
	}

	private static Map<String, Boolean> outputs(SiteFile.Site s) {
		Map<String, Boolean> m = OUTPUTS.get(s.key());
		if (m == null) {
			m = new HashMap<String, Boolean>();
			OUTPUTS.put(s.key(), m);
		}
		return m;
	}

	private SiteFile.Recorder recorder(NpIDExt id) {
		SiteFile.Site s = site;
		return s == null || id == null ? null : s.recorder(id.centralID, id.localID);
	}

	private static void addRecorder(NpDeviceGroupExt group, SiteFile.Recorder r) {
		for (SiteFile.Camera c : r.cameras) {
			NpDeviceExt d = new NpDeviceExt();
			d.id.centralID = c.centralId;
			d.id.localID = c.localId;
			d.name = c.name;
			addSubDevicesExt(d.sensorList, c.sensors);
			addSubDevicesExt(d.inputList, c.inputs);
			addSubDevicesExt(d.outputList, c.outputs);
			group.camera.add(d);
		}
		for (SiteFile.Box b : r.boxes) {
			NpDeviceExt d = new NpDeviceExt();
			d.id.centralID = r.centralId;
			d.id.localID = b.localId;
			d.name = b.name;
			addSubDevicesExt(d.inputList, b.inputs);
			addSubDevicesExt(d.outputList, b.outputs);
			group.IOBox.add(d);
		}
	}

	private static void addSubDevices(List<NpSubDevice> into, List<SiteFile.Io> from) {
		for (SiteFile.Io io : from) {
			NpSubDevice d = new NpSubDevice();
			d.id.centralID = (int) io.centralId;
			d.id.localID = (int) io.localId;
			d.name = io.name;
			into.add(d);
		}
	}

	private static void addSubDevicesExt(List<NpSubDeviceExt> into, List<SiteFile.Io> from) {
		for (SiteFile.Io io : from) {
			NpSubDeviceExt d = new NpSubDeviceExt();
			d.id.centralID = io.centralId;
			d.id.localID = io.localId;
			d.name = io.name;
			into.add(d);
		}
	}

	/** Re-reads the site file about once a second and reports the first change of the site. */
	private static class EventWatch extends Thread {
		volatile boolean running = true;
		private final EventHandle handle;
		private final SiteFile.Site watched;
		private final SiteFile.Account login;

		EventWatch(EventHandle handle, SiteFile.Site watched, SiteFile.Account login) {
			super("nvr-site-events " + watched.key());
			setDaemon(true);
			this.handle = handle;
			this.watched = watched;
			this.login = login;
		}

		@Override
		public void run() {
			while (running) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
				SiteFile.Site now = null;
				for (SiteFile.Site s : SiteFile.current()) {
					if (s.host.equalsIgnoreCase(watched.host) && s.port == watched.port && s.kind.equals(watched.kind)) {
						now = s;
					}
				}
				int event = 0;
				if (now == null) {
					event = NpDefine.NpEvent_ServerConnectionLost;
				} else {
					SiteFile.Account a = now.account(login.user);
					if (a == null || !a.password.equals(login.password)) {
						event = NpDefine.NpEvent_AccountModified;
					} else if (!now.cameraSignature.equals(watched.cameraSignature)) {
						event = NpDefine.NpEvent_CameraListUpdated;
					}
				}
				if (event != 0 && running) {
					running = false;
					if (handle != null) {
						handle.onEventArrival(event);
					}
				}
			}
		}
	}
}
