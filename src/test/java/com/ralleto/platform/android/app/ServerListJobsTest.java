/*
 * Robolectric tests of the server list started from the launcher: adding, editing and deleting
 * servers, config persistence, the info and help dialog, QR links, the forgotten-password screen
 * and push unregistration. start() keeps the list controller that form() pauses and resumes while
 * it fills a ServerEditActivity and hands its result back. saved() builds a second NuApplication
 * on the same base context, so each check reads what the next start would load. registerPush and
 * registered set and read push state per host and port through ServerManager, the latter by
 * reading its static PUSH map.
 */
package com.ralleto.platform.android.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.android.internal.view.menu.MenuBuilder;
import com.drarano.dviewcam.R;
import com.ralleto.AppFlow;
import com.ralleto.AppTestRunner;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.EventInfo;
import com.ralleto.liveviewer.ds.MyViewCameraInfo;
import com.ralleto.liveviewer.ds.MyViewServerInfo;
import com.ralleto.liveviewer.ds.NpIDExtSerializable;
import com.ralleto.liveviewer.ds.ServerInfo;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.sdk.ServerManager;
import com.ralleto.stub.AccountWebService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The server list's jobs, driven from the launcher. */
@RunWith(AppTestRunner.class)
public class ServerListJobsTest {

	private NuApplication app;

	@Before
	public void setUp() {
		app = (NuApplication) RuntimeEnvironment.getApplication();
	}

	/** Start, add a server and the new-server rule: launcher -> list; Add -> form -> Save -> listed, config.txt, id, layout. */
	@Test
	public void startAndAddServers() {
		ServerListActivity sla = start();
		// The two group headers are indented by four spaces.
		assertTrue(texts(sla).containsAll(Arrays.asList("    My Server", "    My View")));
		// With no server yet, Add opens the form straight away; form() takes the intent started
		// for result.
		menu(sla, "Add"); // empty list: the form at once
		form(sla, R.id.server_edit_name, "Office", R.id.server_edit_address, "127.0.0.1",
				R.id.server_edit_port, "5150", R.id.server_edit_user, "admin", R.id.server_edit_password, "admin");
		// With one server, Add shows a chooser whose item 0 is Server.
		menu(sla, "Add"); // now a chooser: Server / view
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Server", chooser.getListView().getAdapter().getItem(0).toString());
		shadowOf(chooser).clickOnItem(0);
		form(sla, R.id.server_edit_name, "Shop", R.id.server_edit_address, "127.0.0.1", R.id.server_edit_port, "5160");
		// Each server row shows host and port separated by two spaces.
		assertTrue(texts(sla).containsAll(Arrays.asList("Office", "127.0.0.1  5150", "Shop", "127.0.0.1  5160")));
		List<RemoteServer> saved = saved().serverList;
		assertEquals(2, saved.size());
		assertEquals(values(app.serverList.get(1)), values(saved.get(1)));
		// The form's first server gets id "1", type 0, and push comes out enabled.
		assertEquals(Arrays.asList("Office", "admin", "admin", "1", 0, true), Arrays.asList(saved.get(0).getName(),
				saved.get(0).getUserName(), saved.get(0).getPassword(), saved.get(0).getServerId(),
				saved.get(0).getServerType(), saved.get(0).getPushNotificationEnable()));
		assertEquals("2", saved.get(1).getServerId());
		// Each added server adds a default layout "5".
		assertEquals(Arrays.asList("5", "5"), app.serverDefaultLayoutList);
	}

	/** Save/load of all 14 ServerInfo values through config.txt. */
	@Test
	public void configRoundTripKeepsAllValues() {
		RemoteServer p = new RemoteServer();
		// Every field differs from the defaults, so any value lost in save or load shows up.
		p.setServerInfo("P", "h", 1, 2, "u", "pw", 1, "pn", "pid", "pu", "ppw", false, "sid", 4);
		app.serverList.add(p);
		app.serverList.add(server("D", 5150, true, null, 0));
		app.saveConfig();
		List<RemoteServer> saved = saved().serverList;
		assertEquals(values(p), values(saved.get(0)));
		assertEquals(values(app.serverList.get(1)), values(saved.get(1)));
	}

	/** Edit prefills the form; a new name keeps id and My View, a new host drops My View, push, events. */
	@Test
	public void editServer() throws Exception {
		RemoteServer a = server("A", 5150, true, "site-5150", 1);
		app.serverList.add(a);
		app.serverList.add(server("B", 5160, false, "site-5160", 3));
		app.saveConfig();
		addView("V", "site-5150", "site-5160");
		addEvent("site-5150");
		registerPush(5150);
		ServerListActivity sla = start();
		// The install count is read first; a new host gives the server id count + 1.
		int count = sla.getSharedPreferences("Preference", 0).getInt("ServerCountFromInstall", 0);

		context(sla, 0, "Edit");
		ServerEditActivity f = form(sla, R.id.server_edit_name, "A2");
		assertEquals("127.0.0.1", text(f, R.id.server_edit_address));
		assertEquals("5150", text(f, R.id.server_edit_port));
		assertEquals("admin", text(f, R.id.server_edit_user));
		// A name change keeps id site-5150 and type 1, both My View cameras and the push event.
		assertEquals(Arrays.asList("A2", "site-5150", 1), Arrays.asList(saved().serverList.get(0).getName(), a.getServerId(), a.getServerType()));
		assertEquals(2, app.myViewServerInfoList.get(0).getCameraList().size());
		assertEquals(1, app.pushNotifyEventList.size());
		assertTrue(texts(sla).contains("A2"));

		context(sla, 0, "Edit");
		f = form(sla, R.id.server_edit_address, "localhost");
		assertEquals("A2", text(f, R.id.server_edit_name));
		RemoteServer s = saved().serverList.get(0);
		// A new host gives a new id and resets the type to 0.
		assertEquals(Arrays.asList("localhost", String.valueOf(count + 1), 0), Arrays.asList(s.getHost(), s.getServerId(), s.getServerType()));
		assertEquals("5", app.serverDefaultLayoutList.get(0));
		MyViewServerInfo v = saved().myViewServerInfoList.get(0);
		// The view loses site-5150 and its camera; the site-5160 camera stays.
		assertEquals(Arrays.asList("site-5160"), v.m_manageServerIdList);
		assertEquals("site-5160", ((MyViewCameraInfo) v.getCameraList().get(0)).getManageServerID());
		assertEquals(1, v.getCameraList().size());
		// Push events of the old host are dropped.
		assertTrue(saved().pushNotifyEventList.isEmpty());
		// the unregistering thread puts the server on the list itself, so wait for both
		assertTrue(AppFlow.await(() -> !registered(5150) && app.pushNotifyUnRegServerList.isEmpty()));
	}

	/** Delete -> confirm -> gone, with its My View entries and push events; the other server's stay. */
	@Test
	public void deleteServer() throws Exception {
		app.serverList.add(server("A", 5150, true, "site-5150", 1));
		app.serverList.add(server("B", 5160, false, "site-5160", 3));
		app.saveConfig();
		addView("Both", "site-5150", "site-5160");
		addView("OnlyA", "site-5150");
		addEvent("site-5150");
		addEvent("site-5160");
		registerPush(5150);
		ServerListActivity sla = start();

		context(sla, 0, "Delete");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(sla.getString(R.string.alert_delete_server), shadowOf(confirm).getMessage().toString());
		// POSITIVE confirms the delete.
		click(confirm, DialogInterface.BUTTON_POSITIVE);
		assertFalse(texts(sla).contains("A"));
		NuApplication saved = saved();
		assertEquals(1, saved.serverList.size());
		assertEquals("B", saved.serverList.get(0).getName());
		// OnlyA had only the deleted server and is gone; Both keeps its site-5160 part.
		assertEquals(1, saved.myViewServerInfoList.size());
		assertEquals(Arrays.asList("site-5160"), saved.myViewServerInfoList.get(0).m_manageServerIdList);
		assertEquals(1, saved.myViewServerInfoList.get(0).getCameraList().size());
		assertEquals(1, saved.pushNotifyEventList.size());
		assertEquals("site-5160", saved.pushNotifyEventList.get(0).getServerID());
		assertTrue(AppFlow.await(() -> !registered(5150) && app.pushNotifyUnRegServerList.isEmpty()));

		// Deleting the last server starts the form for a new one.
		context(sla, 0, "Delete"); // the last server: the form opens for a new one
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(saved().serverList.isEmpty());
		assertEquals(ServerEditActivity.class.getName(), shadowOf(sla).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/** Info shows the manifest's version; HELP copies the manual PDF and views it; no storage -> toast. */
	@Test
	public void infoAndHelp() throws Exception {
		ServerListActivity sla = start();
		String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		assertNotNull(version);
		menu(sla, "Info");
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(sla.getString(R.string.msg_version) + " " + version, shadowOf(about).getMessage().toString());
		// Storage is mounted before HELP (NEGATIVE) so the PDF can be copied.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(about, DialogInterface.BUTTON_NEGATIVE);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// The viewed file is compared byte for byte with the asset of the same name and must start
		// with "%PDF".
		File pdf = new File(view.getData().getPath());
		InputStream asset = app.getAssets().open(pdf.getName());
		byte[] bytes = new byte[(int) pdf.length()];
		assertEquals(bytes.length, asset.read(bytes));
		assertArrayEquals(bytes, Files.readAllBytes(pdf.toPath()));
		assertTrue(new String(bytes, "ISO-8859-1").startsWith("%PDF"));

		// With storage removed, HELP shows a toast and starts no activity.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		menu(sla, "Info");
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(sla.getString(R.string.copy_assets_miss_sdcard), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * A QR link on the launch intent adds a P2P server, listed at once; OK logs in through
	 * P2pProgressActivity and the licence refusal shows the failure.
	 */
	@Test
	public void qrLinkAddsP2pServerWhoseLoginIsRefused() throws Exception {
		// The payload is encoded URL-safe without line breaks and carried as the launch intent's
		// data.
		byte[] qr = "name=Remote&id=p2p-id-1&user=admin&password=admin".getBytes("UTF-8");
		ServerListActivity sla = start(AppFlow.launcherIntent()
				.setData(Uri.parse("dviewcam://" + Base64.encodeToString(qr, Base64.URL_SAFE | Base64.NO_WRAP))));
		assertTrue(texts(sla).containsAll(Arrays.asList("Remote", "p2p-id-1")));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.msg_qrcode_new_server), shadowOf(alert).getMessage().toString());
		// OK logs in to the new server at index 0 through the activity started for result.
		click(alert, DialogInterface.BUTTON_POSITIVE);
		RemoteServer p = app.serverList.get(0);
		final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		assertTrue(AppFlow.await(() -> (started[0] = shadowOf(sla).getNextStartedActivityForResult()) != null));
		assertEquals(0, started[0].intent.getIntExtra("ServerIndex", -1));
		AppFlow.open(started[0].intent);
		assertTrue(AppFlow.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertEquals(app.getString(R.string.msg_cannot_connect_server), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The refused login leaves the server without a SatManager.
		assertNull(p.getSatManager());
	}

	/** LoginActivity link -> ForgetActivity; known, unknown and empty e-mail. */
	@Test
	public void forgottenPassword() throws Exception {
		AccountWebService ws = new AccountWebService();
		// ForgetActivity's URL points at the local AccountWebService; the finally block stops it.
		ForgetActivity.URL_FORGET = ws.start() + AccountWebService.FORGET_PATH;
		try {
			LoginActivity login = AppFlow.open(new Intent(app, LoginActivity.class));
			login.findViewById(R.id.login_forget).performClick();
			ForgetActivity f = AppFlow.follow(login);
			((EditText) f.findViewById(R.id.email)).setText("user@example.com");
			f.findViewById(R.id.btnGetPassword).performClick();
			assertTrue(AppFlow.await(() -> ShadowToast.getTextOfLatestToast() != null));
			assertEquals("Password has been sent to your mail account, please check.", ShadowToast.getTextOfLatestToast());
			// The toast is reset so the next await waits for a new one.
			ShadowToast.reset();
			((EditText) f.findViewById(R.id.email)).setText("nobody@example.com");
			f.findViewById(R.id.btnGetPassword).performClick();
			assertTrue(AppFlow.await(() -> ShadowToast.getTextOfLatestToast() != null));
			assertEquals("This e-mail address is not registered.", ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
			((EditText) f.findViewById(R.id.email)).setText("  ");
			f.findViewById(R.id.btnGetPassword).performClick();
			final int[] queued = {0};
			// The predicate only counts: ++queued[0] < 0 is false, so nothing is cancelled, and a
			// count of 0 means the blank address sent no request.
			app.getRequestQueue().cancelAll(r -> ++queued[0] < 0);
			assertEquals(0, queued[0]);
			assertEquals("Please enter your e-mail address.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			// the screen is left while a request is pending, then the request fails: no alert on the gone screen
			ws.stop();
			// The service is down, and the screen is destroyed while its request is pending; the
			// await polls until the queue is empty.
			ActivityController<ForgetActivity> gone = Robolectric.buildActivity(ForgetActivity.class).setup();
			((EditText) gone.get().findViewById(R.id.email)).setText("user@example.com");
			gone.get().findViewById(R.id.btnGetPassword).performClick();
			gone.pause().stop().destroy();
			assertTrue(AppFlow.await(() -> { queued[0] = 0; app.getRequestQueue().cancelAll(r -> ++queued[0] < 0); return queued[0] == 0; }));
			assertNotEquals("Can not access to the internet, please check the Internet status.",
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		} finally {
			ws.stop();
		}
	}

	/** Servers left on the unregister list are unregistered at the NVR at start; the list empties. */
	@Test
	public void unregisterLeftoversAtStart() throws Exception {
		// Registers at port 5160, then puts server B on the unregister list and saves it.
		registerPush(5160);
		app.pushNotifyUnRegServerList.add(new ServerInfo(server("B", 5160, true, "site-5160", 3)));
		app.savePushNotifyUnRegCfg();
		app.onCreate(); // a new start reads the file
		assertEquals(1, app.pushNotifyUnRegServerList.size());
		// Starting the list runs the unregistration; the await polls until both the registration
		// and the list are gone.
		start();
		assertTrue(AppFlow.await(() -> !registered(5160) && app.pushNotifyUnRegServerList.isEmpty()));
		assertTrue(saved().pushNotifyUnRegServerList.isEmpty());
	}

	// ---- helpers ----

	private ActivityController<ServerListActivity> list;

	/** The launcher, then the server list it starts (kept to pause and resume it around the form). */
	private ServerListActivity start() {
		return start(AppFlow.launcherIntent());
	}

	private ServerListActivity start(Intent launch) {
		Activity welcome = AppFlow.open(launch);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(ServerListActivity.class.getName(), next.getComponent().getClassName());
		// The welcome screen must finish as it starts the list.
		assertTrue("the welcome screen stays off the back stack", welcome.isFinishing());
		list = Robolectric.buildActivity(ServerListActivity.class, next).setup();
		AppFlow.idle();
		// Drains intents started for result so far, so the next form() gets the right one.
		while (shadowOf(list.get()).getNextStartedActivityForResult() != null) {
			// forget the starts so far
		}
		return list.get();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		AppFlow.idle();
	}

	/**
	 * Login admin/admin, playback port+1, connection type 0, no P2P values.
	 */
	private static RemoteServer server(String name, int port, boolean push, String id, int type) {
		RemoteServer s = new RemoteServer();
		s.setServerInfo(name, "127.0.0.1", port, port + 1, "admin", "admin", 0, null, null, null, null, push, id, type);
		return s;
	}

	private static List<Object> values(ServerInfo s) {
		// The 14 values in setServerInfo's argument order.
		return Arrays.<Object>asList(s.getName(), s.getHost(), s.getPort(), s.getPlaybackPort(), s.getUserName(),
				s.getPassword(), s.getConnectionType(), s.getP2pServerName(), s.getP2pServerId(), s.getP2pUserName(),
				s.getP2pUserPasswd(), s.getPushNotificationEnable(), s.getServerId(), s.getServerType());
	}

	/** A new application instance over the same files: what the next start reads. */
	private NuApplication saved() {
		final Context base = app.getBaseContext();
		// An anonymous subclass attaches the live base context in its initializer, so its onCreate
		// reads the same files.
		NuApplication fresh = new NuApplication() {
			{
				attachBaseContext(base);
			}
		};
		fresh.onCreate();
		return fresh;
	}

	/** A My View of one camera on each given server (user admin), saved as the app saves views. */
	private void addView(String name, String... serverIds) {
		List<MyViewCameraInfo> cameras = new ArrayList<MyViewCameraInfo>();
		List<String> names = new ArrayList<String>();
		for (String id : serverIds) {
			// Each camera has empty ids and its index as the last argument; names are "cam " plus
			// the server id.
			cameras.add(new MyViewCameraInfo(id, new NpIDExtSerializable(), new NpIDExtSerializable(), cameras.size()));
			names.add("cam " + id);
		}
		AppFlow.saveView(app, new MyViewServerInfo(name, Arrays.asList(serverIds), cameras), names);
	}

	private void addEvent(String serverId) {
		EventInfo e = new EventInfo();
		e.setEventInfo("admin\nMotion", "admin", serverId, "1", "10:00:00", "2026-12-01", "CameraEvent", false);
		app.pushNotifyEventList.add(e);
		app.savePushNotifyEventList();
	}

	private String mac() {
		return ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
	}

	private void registerPush(int port) {
		ServerManager m = new ServerManager();
		assertEquals(0, m.ConnectServer(ServerManager.NpServerType.MAINCONSOLE_LIVEVIEWER, "127.0.0.1", port, "admin", "admin"));
		assertEquals(0, m.RegisterPushNotification(mac(), Build.MODEL, "platform=Android"));
		m.DisconnectServer();
	}

	/** This phone is registered for push at the stand-in site (read from its table, unchanged). */
	@SuppressWarnings("unchecked")
	private static boolean registered(int port) throws Exception {
		// PUSH is private and static, keyed "host:port"; it is read under its own lock, and a
		// non-empty entry means registered.
		java.lang.reflect.Field f = ServerManager.class.getDeclaredField("PUSH");
		f.setAccessible(true);
		java.util.Map<String, java.util.Map<String, String>> push = (java.util.Map<String, java.util.Map<String, String>>) f.get(null);
		synchronized (push) {
			java.util.Map<String, String> site = push.get("127.0.0.1:" + port);
			return site != null && !site.isEmpty();
		}
	}

	/** Opens the options panel as the window does and runs the (overflow) item of that title. */
	private static void menu(Activity a, String title) {
		MenuBuilder m = new MenuBuilder(a);
		// Creates and prepares the panel menu as the window does; only submenu items are searched,
		// and a missing title fails the test.
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		for (int i = 0; i < m.size(); i++) {
			if (m.getItem(i).hasSubMenu()) {
				for (int k = 0; k < m.getItem(i).getSubMenu().size(); k++) {
					MenuItem item = m.getItem(i).getSubMenu().getItem(k);
					if (title.contentEquals(item.getTitle())) {
						m.performItemAction(item, 0);
						AppFlow.idle();
						return;
					}
				}
			}
		}
		fail("no menu item " + title);
	}

	/** Long-presses a server row and picks the context menu item of that title. */
	private static void context(ServerListActivity sla, int row, String title) {
		AppFlow.idle();
		ExpandableListView list = (ExpandableListView) sla.findViewById(R.id.mExpandableListView);
		// Child 0 is the group header, so server row r is child 1 + r.
		assertTrue(list.showContextMenuForChild(list.getChildAt(1 + row)));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			// getTitle returns a CharSequence, so titles are compared with contentEquals.
			if (title.contentEquals(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle())) {
				shadowOf(menu).clickOnItem(i);
				AppFlow.idle();
				return;
			}
		}
		fail("no context item " + title);
	}

	/** Follows the form the list started, types the fields (id, text ...), saves and hands the result back. */
	private ServerEditActivity form(ServerListActivity sla, Object... fields) {
		ShadowActivity.IntentForResult started = shadowOf(sla).getNextStartedActivityForResult();
		// The list is paused and stopped while the form runs, then restarted, given the result and
		// resumed, as when a form returns.
		list.pause().stop();
		ServerEditActivity f = Robolectric.buildActivity(ServerEditActivity.class, started.intent).setup().get();
		// Fields come in (view id, text) pairs, such as R.id.server_edit_name, "A2"; an odd count
		// throws.
		for (int i = 0; i < fields.length; i += 2) {
			((EditText) f.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		}
		f.findViewById(R.id.server_edit_save).performClick();
		list.restart();
		// The form's result code and intent are handed to the list as the result of the start.
		shadowOf(sla).receiveResult(started.intent, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
		list.resume();
		AppFlow.idle();
		return f;
	}

	private static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	/**
	 * Idles first so the texts are read after pending updates.
	 */
	private static List<String> texts(Activity a) {
		AppFlow.idle();
		return AppFlow.texts(a.getWindow().getDecorView());
	}
}
