/*
 * Stand-in for the NVR maker's SDK and the recording servers behind it: reads the site file that
 * describes the recording servers the stand-in plays.
 */
package com.ralleto.sdk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the site file: the path in system property {@code nvr.sites}, else the classpath resource
 * {@code /nvr-sites.json} (the sample in stubs/resources). A file given by the property is read
 * again whenever its time or size changes; while it cannot be parsed the last good content stays;
 * a missing file means no site at all.
 *
 * <pre>
 * {
 *   "sites": [ {
 *     "host": "127.0.0.1",            required; compared ignoring case
 *     "port": 5150,                   required; ConnectServer* accept this port ...
 *     "playbackPort": 5151,           ... and this one (default: port)
 *     "kind": "MAINCONSOLE",          required: MAINCONSOLE, TITAN or CRYSTAL
 *     "model": "NVRmini",             GetServerInfo serverType (default "")
 *     "serverId": "site-5150",        GetServerIdentification (default "host:port")
 *     "accounts": [ {"user": "admin", "password": "admin", "ioPrivilege": true} ],
 *                                     ioPrivilege (default true): may control outputs
 *     "cameras": [ CAMERA ... ],      the site's own cameras (GetCameraDeviceList(NpDeviceGroup))
 *     "recordingServers": [ {         recording servers (GetRecordingServerList, NpDeviceGroupExt)
 *       "name": "Recorder A", "centralId": 101, "localId": 1,
 *       "order": 0,                   NpServer.m_order (default: position in the list)
 *       "cameras": [ CAMERA ... ],    their centralId is the recording server's centralId
 *       "ioBoxes": [ {"localId": 90, "name": "IO box", "inputs": [ IO ... ], "outputs": [ IO ... ]} ]
 *     } ]
 *   } ]
 * }
 * CAMERA = {
 *   "localId": 1,                     required
 *   "centralId": 0,                   site cameras only (default 0)
 *   "name": "Entrance",               (default "Camera " + localId)
 *   "ptz": false, "audio": false, "talk": false,
 *   "order": 0,                       GetDeviceOrder (default: position in the list)
 *   "profiles": [ {"profile": "ORIGINAL", "codec": "H264"} ],
 *                                     default: ORIGINAL, NORMAL, LOW and MINIMUM, codec "H264";
 *                                     an empty codec marks an unusable profile
 *   "sensors": [ {"localId": 1, "name": "Video"} ],
 *                                     default: one sensor with the camera's localId named "Video"
 *   "inputs": [ IO ... ], "outputs": [ IO ... ],
 *   "recordings": [ {"from": "2026-12-01 00:00", "to": "2026-12-01 23:59"} ]
 *                                     local time of the device; both minutes included
 * }
 * IO = {"localId": 201, "name": "Door contact", "on": false}
 * </pre>
 *
 * An id is (centralId, localId); cameras, sensors and I/O points of one site need distinct ids
 * (a sensor may share its camera's id). Ext ids (NpIDExt) and plain ids (NpID) address the same
 * table.
 */
class SiteFile {

	static final String PROPERTY = "nvr.sites";
	static final String RESOURCE = "/nvr-sites.json";

	private static List<Site> resourceSites;
	private static List<Site> fileSites;
	private static String fileStamp;

	/** The sites as the site file now describes them. */
	static synchronized List<Site> current() {
		String path = System.getProperty(PROPERTY);
		if (path == null || path.length() == 0) {
			if (resourceSites == null) {
				resourceSites = new ArrayList<Site>();
				InputStream in = SiteFile.class.getResourceAsStream(RESOURCE);
				try {
					if (in != null) {
						resourceSites = parse(readAll(in));
					}
				} catch (Exception e) {
					System.err.println("nvr site resource unreadable: " + e);
				}
			}
			return resourceSites;
		}
		File file = new File(path);
		if (!file.isFile()) {
			fileStamp = null;
			fileSites = new ArrayList<Site>();
			return fileSites;
		}
		String stamp = file.lastModified() + "/" + file.length();
		if (!stamp.equals(fileStamp) || fileSites == null) {
			try {
				fileSites = parse(readAll(new FileInputStream(file)));
				fileStamp = stamp;
			} catch (Exception e) {
				System.err.println("nvr site file " + path + " unreadable: " + e);
				if (fileSites == null) {
					fileSites = new ArrayList<Site>();
				}
			}
		}
		return fileSites;
	}

	/** The site at host:port (its port or playback port), or null. */
	static Site find(String host, int port) {
		for (Site s : current()) {
			if (s.host.equalsIgnoreCase(String.valueOf(host)) && (s.port == port || s.playbackPort == port)) {
				return s;
			}
		}
		return null;
	}

	private static String readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	static List<Site> parse(String text) throws JSONException, ParseException {
		List<Site> sites = new ArrayList<Site>();
		JSONArray list = new JSONObject(text).getJSONArray("sites");
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			Site s = new Site();
			s.host = o.getString("host");
			s.port = o.getInt("port");
			s.playbackPort = o.optInt("playbackPort", s.port);
			s.kind = o.getString("kind");
			s.model = o.optString("model", "");
			s.serverId = o.optString("serverId", s.host + ":" + s.port);
			JSONArray accounts = o.optJSONArray("accounts");
			for (int a = 0; accounts != null && a < accounts.length(); a++) {
				JSONObject ao = accounts.getJSONObject(a);
				Account account = new Account();
				account.user = ao.getString("user");
				account.password = ao.optString("password", "");
				account.ioPrivilege = ao.optBoolean("ioPrivilege", true);
				s.accounts.add(account);
			}
			JSONArray cameras = o.optJSONArray("cameras");
			for (int c = 0; cameras != null && c < cameras.length(); c++) {
				JSONObject co = cameras.getJSONObject(c);
				s.cameras.add(camera(s, co, co.optLong("centralId", 0), c));
			}
			JSONArray recorders = o.optJSONArray("recordingServers");
			for (int r = 0; recorders != null && r < recorders.length(); r++) {
				JSONObject ro = recorders.getJSONObject(r);
				Recorder rec = new Recorder();
				rec.name = ro.optString("name", "Recording server " + (r + 1));
				rec.centralId = ro.getLong("centralId");
				rec.localId = ro.getLong("localId");
				rec.order = ro.optInt("order", r);
				JSONArray rc = ro.optJSONArray("cameras");
				for (int c = 0; rc != null && c < rc.length(); c++) {
					rec.cameras.add(camera(s, rc.getJSONObject(c), rec.centralId, c));
				}
				JSONArray boxes = ro.optJSONArray("ioBoxes");
				for (int b = 0; boxes != null && b < boxes.length(); b++) {
					JSONObject bo = boxes.getJSONObject(b);
					Box box = new Box();
					box.localId = bo.getLong("localId");
					box.name = bo.optString("name", "IO box " + box.localId);
					ios(s.ioById, bo.optJSONArray("inputs"), rec.centralId, box.inputs, false);
					ios(s.ioById, bo.optJSONArray("outputs"), rec.centralId, box.outputs, true);
					rec.boxes.add(box);
				}
				s.recorders.add(rec);
			}
			StringBuilder sig = new StringBuilder();
			for (Camera c : s.allCameras()) {
				sig.append(c.centralId).append(':').append(c.localId).append(':').append(c.name);
				for (Io sensor : c.sensors) {
					sig.append('/').append(sensor.localId).append(':').append(sensor.name);
				}
				sig.append('\n');
			}
			s.cameraSignature = sig.toString();
			sites.add(s);
		}
		return sites;
	}

	private static Camera camera(Site s, JSONObject o, long centralId, int position)
			throws JSONException, ParseException {
		Camera c = new Camera();
		c.centralId = centralId;
		c.localId = o.getLong("localId");
		c.name = o.optString("name", "Camera " + c.localId);
		c.ptz = o.optBoolean("ptz", false);
		c.audio = o.optBoolean("audio", false);
		c.talk = o.optBoolean("talk", false);
		c.order = o.optInt("order", position);
		JSONArray profiles = o.optJSONArray("profiles");
		if (profiles == null) {
			for (NpDefine.NpStreamProfile p : new NpDefine.NpStreamProfile[] { NpDefine.NpStreamProfile.ORIGINAL,
					NpDefine.NpStreamProfile.NORMAL, NpDefine.NpStreamProfile.LOW, NpDefine.NpStreamProfile.MINIMUM }) {
				c.profiles.add(new Object[] { p, "H264" });
			}
		} else {
			for (int i = 0; i < profiles.length(); i++) {
				JSONObject po = profiles.getJSONObject(i);
				c.profiles.add(new Object[] { NpDefine.NpStreamProfile.valueOf(po.getString("profile")),
						po.optString("codec", "") });
			}
		}
		JSONArray sensors = o.optJSONArray("sensors");
		if (sensors == null) {
			Io sensor = new Io();
			sensor.centralId = centralId;
			sensor.localId = c.localId;
			sensor.name = "Video";
			c.sensors.add(sensor);
		} else {
			ios(null, sensors, centralId, c.sensors, false);
		}
		for (Io sensor : c.sensors) {
			s.cameraById.put(key(centralId, sensor.localId), c);
		}
		s.cameraById.put(key(centralId, c.localId), c);
		ios(s.ioById, o.optJSONArray("inputs"), centralId, c.inputs, false);
		ios(s.ioById, o.optJSONArray("outputs"), centralId, c.outputs, true);
		JSONArray recordings = o.optJSONArray("recordings");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		for (int i = 0; recordings != null && i < recordings.length(); i++) {
			JSONObject ro = recordings.getJSONObject(i);
			long from = format.parse(ro.getString("from")).getTime();
			long to = format.parse(ro.getString("to")).getTime() + 60000L;
			c.recordings.add(new long[] { from, to });
		}
		return c;
	}

	/** Reads sensors (table null) or I/O points (entered in table) into a list. */
	private static void ios(Map<String, Io> table, JSONArray list, long centralId, List<Io> into, boolean output)
			throws JSONException {
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			Io io = new Io();
			io.centralId = centralId;
			io.localId = o.getLong("localId");
			io.name = o.optString("name", table == null ? "Video" : (output ? "Output " : "Input ") + io.localId);
			io.on = o.optBoolean("on", false);
			io.output = output;
			into.add(io);
			if (table != null) {
				table.put(key(centralId, io.localId), io);
			}
		}
	}

	static String key(long centralId, long localId) {
		return centralId + ":" + localId;
	}

	/** One recording server site of the file. */
	static class Site {
		String host;
		int port;
		int playbackPort;
		String kind;
		String model;
		String serverId;
		String cameraSignature;
		List<Account> accounts = new ArrayList<Account>();
		List<Camera> cameras = new ArrayList<Camera>();
		List<Recorder> recorders = new ArrayList<Recorder>();
		Map<String, Camera> cameraById = new HashMap<String, Camera>();
		Map<String, Io> ioById = new HashMap<String, Io>();

		/** Key of the site's shared state (outputs, push registrations, PTZ positions). */
		String key() {
			return host.toLowerCase() + ":" + port;
		}

		Account account(String user) {
			for (Account a : accounts) {
				if (a.user.equals(user)) {
					return a;
				}
			}
			return null;
		}

		Camera camera(long centralId, long localId) {
			return cameraById.get(SiteFile.key(centralId, localId));
		}

		Recorder recorder(long centralId, long localId) {
			for (Recorder r : recorders) {
				if (r.centralId == centralId && r.localId == localId) {
					return r;
				}
			}
			return null;
		}

		List<Camera> allCameras() {
			List<Camera> all = new ArrayList<Camera>(cameras);
			for (Recorder r : recorders) {
				all.addAll(r.cameras);
			}
			return all;
		}
	}

	static class Account {
		String user;
		String password;
		boolean ioPrivilege;
	}

	static class Recorder {
		String name;
		long centralId;
		long localId;
		int order;
		List<Camera> cameras = new ArrayList<Camera>();
		List<Box> boxes = new ArrayList<Box>();
	}

	static class Box {
		long localId;
		String name;
		List<Io> inputs = new ArrayList<Io>();
		List<Io> outputs = new ArrayList<Io>();
	}

	static class Camera {
		long centralId;
		long localId;
		String name;
		boolean ptz;
		boolean audio;
		boolean talk;
		int order;
		/** {NpStreamProfile, codec} pairs. */
		List<Object[]> profiles = new ArrayList<Object[]>();
		List<Io> sensors = new ArrayList<Io>();
		List<Io> inputs = new ArrayList<Io>();
		List<Io> outputs = new ArrayList<Io>();
		/** {from, to} in epoch milliseconds, to exclusive. */
		List<long[]> recordings = new ArrayList<long[]>();

		String key() {
			return SiteFile.key(centralId, localId);
		}

		boolean recorded(long millis) {
			for (long[] w : recordings) {
				if (millis >= w[0] && millis < w[1]) {
					return true;
				}
			}
			return false;
		}
	}

	/** A sensor, digital input or digital output. */
	static class Io {
		long centralId;
		long localId;
		String name;
		boolean on;
		boolean output;
	}
}
