/*
 * Drives the server list and camera grid activities end to end against sites described in a JSON
 * file that the nvr.sites system property names. setUp writes a fresh file before each test and
 * tearDown logs every server out and deletes the file, so tests share no sessions or site data.
 * Each test starts at the launcher and adds servers by handing ServerListActivity the result its
 * edit form would return. It logs in by tapping a row and waiting for the grid activity to start,
 * then acts through touches, menus and dialogs. Outcomes are read from the UI and from a second
 * ServerManager session at the same site.
 */
package com.ralleto.platform.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.actionbarsherlock.view.MenuItem;
import com.drarano.dviewcam.R;
import com.ralleto.AppFlow;
import com.ralleto.AppTestRunner;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.liveviewer.ds.ServerInfo;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.widget.CameraLayout;
import com.ralleto.sdk.NpDIOStatus;
import com.ralleto.sdk.NpID;
import com.ralleto.sdk.ServerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Log in to a server, the camera grid, I/O dialogs, push on/off, server events while logged in.
 * The grid, I/O, push and event cases use a site file of their own (port 5190, seven cameras, I/O on
 * camera 3); the login case uses the sample site 127.0.0.1:5150.
 */
@RunWith(AppTestRunner.class)
public class CameraGridJobsTest {

	/**
	 * Port of the site that writeSites writes; the login test uses the sample site on 5150
	 * instead.
	 */
	private static final int PORT = 5190;
	private NuApplication app;
	private File sites;

	@Before
	public void setUp() throws Exception {
		// A new temp file for each test, so the rewrites in serverEventsReturnToListWithMessage
		// reach no other test.
		sites = File.createTempFile("sites", ".json");
		writeSites("admin", 7);
		// Tests that need the sample site clear this property again before starting.
		System.setProperty("nvr.sites", sites.getPath());
		app = (NuApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		// Logs out every server the test added, so no session outlives the test.
		for (RemoteServer s : app.serverList) {
			s.logout(app);
		}
		System.clearProperty("nvr.sites");
		sites.delete();
	}

	/** Wrong password and unknown address show "cannot connect"; the sample site logs in to a live grid. */
	@Test
	public void loginShowsLiveGridOrCannotConnect() throws Exception {
		// Without the property the sample site is used; the rows added are 0 with the right
		// password, 1 with a wrong password and 2 with the unknown port 5999.
		System.clearProperty("nvr.sites");
		ServerListActivity sla = start();
		add(sla, 5150, "admin");
		add(sla, 5150, "wrong");
		add(sla, 5999, "admin");
		for (int row = 1; row <= 2; row++) {
			tapRow(sla, row);
			// ProgressDialog is an AlertDialog subclass, so the wait skips it and ends only when
			// the error dialog appears.
			assertTrue(AppFlow.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
			assertEquals("Cannot connect to the server.",
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			assertFalse(app.progressDialog.isShowing());
			// A failed login must close the progress dialog and start no activity.
			assertEquals(null, shadowOf(sla).getNextStartedActivity());
		}
		CameraListActivity cla = login(sla, 0);
		assertEquals("Site 5150", ((TextView) cla.findViewById(R.id.camera_text_server_name)).getText().toString());
		for (int i = 0; i < 4; i++) {
			final CameraLayout.CameraCell cell = cell(cla, i);
			// Width 240 is the frame width the helper test expects for the MINIMUM profile.
			assertTrue("frame in cell " + i, AppFlow.await(() -> cell.getBitmap() != null));
			assertEquals(240, cell.getBitmap().getWidth());
		}
	}

	/** Layout buttons (remembered per server), page label, on-page connects, tap, switch. */
	@Test
	public void gridLayoutsPagesTapAndSwitch() throws Exception {
		ServerListActivity sla = start();
		add(sla, PORT, "admin");
		// A second server is added so the per-server layout list has two entries; it is never
		// logged in.
		add(sla, 5160, "admin");
		CameraListActivity cla = login(sla, 0);
		RemoteServer server = app.serverList.get(0);
		// Default layout 5 connects cameras 0 to 5, so seven cameras make two pages.
		assertEquals("1 / 2", page(cla));
		assertConnectsOnly(server, 0, 6);

		cla.findViewById(R.id.camear_grid_layout04).performClick();
		assertEquals("1 / 2", page(cla));
		// Layout 4 is stored for the first server only; the second keeps the default 5.
		assertEquals("[4, 5]", app.serverDefaultLayoutList.toString());
		assertConnectsOnly(server, 0, 4);

		View grid = cla.findViewById(R.id.camera_grid_layout);
		int[] at = new int[2];
		grid.getLocationInWindow(at);
		// The point sits a quarter of the way into the grid in each direction, inside the top-left
		// cell.
		float x = at[0] + grid.getWidth() / 4f, y = at[1] + grid.getHeight() / 4f;
		// A drag three quarters of the grid width to the left moves to page 2, which connects only
		// cameras 4 to 6.
		touch(cla, x + grid.getWidth() / 2f, y, x - grid.getWidth() / 4f, y);
		assertEquals("2 / 2", page(cla));
		assertConnectsOnly(server, 4, 7);

		// A touch that does not move is a tap, and it opens the DPTZ screen for the camera in that
		// cell: index 4, the first camera of page 2.
		touch(cla, x, y, x, y);
		Intent dptz = shadowOf(cla).getNextStartedActivity();
		assertEquals(CameraDPTZActivity.class.getName(), dptz.getComponent().getClassName());
		assertEquals(4, dptz.getIntExtra("CameraIndex", -1));

		MenuBuilder menu = menu(cla);
		cla.onOptionsItemSelected(menu.findItem(R.id.menu_switch_btn));
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Change camera to", shadowOf(pick).getTitle().toString());
		assertEquals("Cam 7", pick.getListView().getAdapter().getItem(6));
		// Choosing the seventh camera must keep page 2 and the same connected set; cell 6 then
		// holds Cam 7 and shows a frame.
		shadowOf(pick).clickOnItem(6);
		assertEquals("2 / 2", page(cla));
		assertConnectsOnly(server, 4, 7);
		final CameraLayout.CameraCell picked = cell(cla, 6);
		assertEquals("Cam 7", picked.getHandle().getName());
		assertTrue(AppFlow.await(() -> picked.isShown() && picked.getBitmap() != null));

		// Home goes back to the server list; logging in again restores the saved layout 4 and
		// starts on page 1.
		cla.onOptionsItemSelected(menu.findItem(R.id.menu_home_btn));
		ServerListActivity back = AppFlow.follow(cla);
		assertEquals("[4, 5]", app.serverDefaultLayoutList.toString());
		cla = login(back, 0);
		assertEquals(4, ((CameraLayout) cla.findViewById(R.id.camera_grid_layout)).getCurrentLayout());
		assertEquals("1 / 2", page(cla));
	}

	/** The DI dialog shows the inputs' states, the DO dialog toggles an output at the server. */
	@Test
	public void ioDialogsShowInputsAndToggleOutputs() throws Exception {
		ServerListActivity sla = start();
		add(sla, PORT, "admin");
		CameraListActivity cla = login(sla, 0);
		// Camera 3 of the site file has the two inputs and two outputs these dialogs list; rows
		// pairs each name with whether its icon is the on drawable.
		invoke(menu(cla), "I/O device");
		Dialog di = ShadowDialog.getLatestDialog();
		assertEquals("[Door contact, true, Motion sensor, false]", rows(di, R.id.diontextView1, R.id.dionimageView1).toString());

		button(di, "To DO").performClick();
		Dialog dout = ShadowDialog.getLatestDialog();
		assertEquals("[Siren, false, Floodlight, true]", rows(dout, R.id.dotextView, R.id.doImageButton).toString());
		// A second session to the same site reads the output's state at the server, apart from
		// what the app shows.
		ServerManager other = new ServerManager();
		assertEquals(0, other.ConnectServer(ServerManager.NpServerType.MAINCONSOLE_LIVEVIEWER, "127.0.0.1", PORT, "admin", "admin"));
		NpID siren = new NpID();
		// 311 is the Siren output that writeSites writes.
		siren.localID = 311;
		NpDIOStatus status = new NpDIOStatus();
		// Siren starts off, so the first click turns it on and the second turns it off; each time
		// the row must follow while Floodlight stays on.
		for (boolean expected : new boolean[] {true, false}) {
			ViewGroup root = (ViewGroup) dout.findViewById(R.id.doLinearLayout01);
			// findViewById returns the first match, Siren's button, and its parent is that row.
			ViewGroup row = (ViewGroup) root.findViewById(R.id.doImageButton).getParent();
			row.findViewById(R.id.doImageButton).performClick();
			other.GetDIOStatus(siren, status);
			assertEquals(expected, status.m_is_on);
			assertEquals("[Siren, " + expected + ", Floodlight, true]", rows(dout, R.id.dotextView, R.id.doImageButton).toString());
		}
		other.DisconnectServer();
		button(dout, app.getString(R.string.msg_cancel)).performClick();
	}

	/** Push is registered at the NVR on login, the menu turns it off and on, the flag is saved. */
	@Test
	public void pushOnOffRegistersAtServerAndIsSaved() throws Exception {
		ServerListActivity sla = start();
		add(sla, PORT, "admin");
		ServerManager other = new ServerManager();
		other.ConnectServer(ServerManager.NpServerType.MAINCONSOLE_LIVEVIEWER, "127.0.0.1", PORT, "admin", "admin");
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Clears any registration left for this phone, keyed by Wi-Fi MAC address and device
		// model, so that the login is what registers it.
		other.UnRegPushNotification(wifi.getConnectionInfo().getMacAddress(), Build.MODEL, "");
		other.DisconnectServer();
		assertFalse(registered());
		CameraListActivity cla = login(sla, 0);
		assertTrue(AppFlow.await(() -> registered()));
		// The entry's title shows the current state, so it reads "on" while push is on and tapping
		// it turns push off.
		invoke(menu(cla), "Push notification: on");
		assertEquals("Push notification is now off.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(registered());
		// The choice must reach both the server's registrations and the saved server config.
		assertFalse(savedPushFlag());
		invoke(menu(cla), "Push notification: off");
		assertEquals("Push notification is now on.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(registered());
		assertTrue(savedPushFlag());
	}

	/** Account modified, camera list updated, site removed -> back to the list with the message. */
	@Test
	public void serverEventsReturnToListWithMessage() throws Exception {
		ServerListActivity sla = start();
		add(sla, PORT, "admin");
		// Each case edits the site while logged in: a new password, one camera fewer, or no site
		// at all, paired with the message the list must then show.
		String[][] cases = {{"secret", "7", "Your account was modified on the server. Please log in again."},
				{"admin", "6", "The server settings were updated. Please log in again."},
				{"admin", "-1", "The connection to the server was lost."}};
		for (String[] c : cases) {
			final CameraListActivity cla = login(sla, 0);
			writeSites(c[0], Integer.parseInt(c[1]));
			assertTrue(AppFlow.await(() -> shadowOf(cla).peekNextStartedActivity() != null));
			final RemoteServer server = app.serverList.get(0);
			// The server must also lose its live view player without being marked as logged out.
			assertTrue(AppFlow.await(() -> !server.isLogout && server.getLiveViewPlayer() == null));
			// The site is restored before the next case logs in again.
			writeSites("admin", 7);
			sla = AppFlow.follow(cla);
			// The message is looked for among all texts of the latest dialog's window.
			List<String> texts = AppFlow.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
			assertTrue(texts.toString(), texts.contains(c[2]));
		}
	}

	// ---------------------------------------------------------------- helpers

	private void writeSites(String password, int cameras) throws Exception {
		StringBuilder cams = new StringBuilder();
		for (int i = 1; i <= cameras; i++) {
			// Cameras get local ids 1 to cameras and names "Cam 1" onward; with two cameras the
			// array holds the entries for ids 1 and 2.
			cams.append(i > 1 ? "," : "").append("{\"localId\":").append(i).append(",\"name\":\"Cam ").append(i).append('"');
			// Only camera 3 gets inputs 301 and 302 and outputs 311 and 312, so a site with fewer
			// than three cameras has no I/O.
			if (i == 3) {
				cams.append(",\"inputs\":[{\"localId\":301,\"name\":\"Door contact\",\"on\":true},"
						+ "{\"localId\":302,\"name\":\"Motion sensor\",\"on\":false}],"
						+ "\"outputs\":[{\"localId\":311,\"name\":\"Siren\",\"on\":false},"
						+ "{\"localId\":312,\"name\":\"Floodlight\",\"on\":true}]");
			}
			cams.append('}');
		}
		// A negative count writes an empty sites array, which removes the site from the file.
		String site = cameras < 0 ? "" : "{\"host\":\"127.0.0.1\",\"port\":" + PORT + ",\"kind\":\"MAINCONSOLE\","
				+ "\"accounts\":[{\"user\":\"admin\",\"password\":\"" + password + "\"}],\"cameras\":[" + cams + "]}";
		FileWriter w = new FileWriter(sites);
		w.write("{\"sites\":[" + site + "]}");
		w.close();
	}

	private ServerListActivity start() {
		Activity launcher = AppFlow.open(AppFlow.launcherIntent());
		Activity next = AppFlow.follow(launcher);
		return (ServerListActivity) (next != null ? next : launcher);
	}

	/** The server form's result, as ServerEditActivity returns it to the list. */
	private void add(ServerListActivity sla, int port, String password) {
		Intent data = new Intent();
		data.putExtra("ServerName", "Site " + port);
		data.putExtra("ServerAddress", "127.0.0.1");
		data.putExtra("Port", port);
		data.putExtra("PlaybackPort", port + 1);
		data.putExtra("UserName", "admin");
		data.putExtra("Password", password);
		data.putExtra("ConnectionType", 0);
		// Calls onActivityResult directly, as if the edit form had finished; rows then follow the
		// order of the add calls, starting at 0.
		sla.onActivityResult(1, ServerListActivity.RESULT_SAVE, data);
	}

	private void tapRow(ServerListActivity sla, int row) {
		ExpandableListView list = (ExpandableListView) sla.findViewById(R.id.mExpandableListView);
		// Group 0 is expanded first so its children have flat positions, and the child view comes
		// from the adapter so it can be clicked even if the list has not built it.
		list.expandGroup(0);
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, row));
		View v = list.getExpandableListAdapter().getChildView(0, row, false, null, list);
		list.performItemClick(v, flat, list.getItemIdAtPosition(flat));
	}

	private CameraListActivity login(final ServerListActivity sla, int row) throws Exception {
		tapRow(sla, row);
		// Login shows the app's progress dialog at once and has closed it by the time the grid
		// activity is started.
		assertTrue(app.progressDialog.isShowing());
		assertTrue(AppFlow.await(() -> shadowOf(sla).peekNextStartedActivity() != null));
		assertFalse(app.progressDialog.isShowing());
		return AppFlow.follow(sla);
	}

	private static String page(Activity cla) {
		return ((TextView) cla.findViewById(R.id.pagecount_textview)).getText().toString();
	}

	private static CameraLayout.CameraCell cell(Activity cla, int slot) {
		return (CameraLayout.CameraCell) ((ViewGroup) cla.findViewById(R.id.camera_grid_layout)).getChildAt(slot);
	}

	/**
	 * Cameras from..to-1 get connected by the helper, the others end disconnected (a camera that was
	 * not connected when the grid was left stays marked Disconnecting).
	 */
	private static void assertConnectsOnly(final RemoteServer server, final int from, final int to) throws Exception {
		// The whole check is retried until every handle matches in the same pass, since handles
		// change state on other threads.
		assertTrue(AppFlow.await(() -> {
			for (int i = 0; i < server.cameraSize(); i++) {
				CameraStreamingHandle h = server.getCameraStreamingHandle(i);
				// Example: from 4 and to 7 on seven cameras expects 4, 5 and 6 connected, and 0 to
				// 3 disconnected or still disconnecting.
				boolean on = i >= from && i < to;
				int status = h.getCameraStatus();
				if (h.getConnectStatus() != on || (on ? status != CameraStreamingHandle.CameraConnected
						: status != CameraStreamingHandle.CameraDisconnected
								&& status != CameraStreamingHandle.CameraDisconnecting)) {
					return false;
				}
			}
			return true;
		}));
	}

	private static void touch(Activity a, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		// Down and up 100 ms apart: the same point makes a tap and different points a swipe, and
		// idle runs what the gesture posted.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
		AppFlow.idle();
	}

	private static MenuBuilder menu(CameraListActivity cla) {
		// A fresh menu filled by onPrepareOptionsMenu lets tests find and invoke the activity's
		// items without showing the action bar.
		MenuBuilder menu = new MenuBuilder(cla);
		cla.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Taps the overflow entry of that title. */
	private static void invoke(MenuBuilder menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Only entries inside submenus are searched, so a top-level item never matches.
			if (item.hasSubMenu()) {
				for (int j = 0; j < item.getSubMenu().size(); j++) {
					MenuItem sub = item.getSubMenu().getItem(j);
					if (title.equals(String.valueOf(sub.getTitle()))) {
						((MenuItemImpl) sub).invoke();
						// idle runs what the item's handler posted, such as the dialog that the
						// caller reads next.
						AppFlow.idle();
						return;
					}
				}
			}
		}
		throw new AssertionError("no menu entry " + title);
	}

	/** Name and on/off of each I/O row of a dialog. */
	private static List<Object> rows(Dialog d, int nameId, int buttonId) {
		List<Object> out = new ArrayList<Object>();
		collectRows(d.getWindow().getDecorView(), nameId, buttonId, out);
		return out;
	}

	private static void collectRows(View v, int nameId, int buttonId, List<Object> out) {
		// Views are met depth first, so each row adds its name and then its state; a matched
		// view's children are not searched.
		if (v.getId() == nameId) {
			out.add(((TextView) v).getText().toString());
		} else if (v.getId() == buttonId) {
			// On or off comes from the resource the button's drawable was created from, true only
			// for deviceon.
			int res = shadowOf(((ImageButton) v).getDrawable()).getCreatedFromResId();
			out.add(Boolean.valueOf(res == R.drawable.deviceon));
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectRows(((ViewGroup) v).getChildAt(i), nameId, buttonId, out);
			}
		}
	}

	private static Button button(Dialog d, String text) {
		ViewGroup root = (ViewGroup) d.getWindow().getDecorView();
		ArrayList<View> found = new ArrayList<View>();
		// The first view whose text contains the given text is taken, so the text must not appear
		// in an earlier view as well.
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return (Button) found.get(0);
	}

	/** This phone's push registration at the stand-in site. */
	@SuppressWarnings("unchecked")
	private static boolean registered() throws Exception {
		// Reads ServerManager's private static PUSH map by reflection; its key is host:port, and a
		// non-empty entry means this phone is registered.
		Field f = ServerManager.class.getDeclaredField("PUSH");
		f.setAccessible(true);
		Map<String, Map<String, String>> push = (Map<String, Map<String, String>>) f.get(null);
		synchronized (push) {
			Map<String, String> site = push.get("127.0.0.1:" + PORT);
			return site != null && !site.isEmpty();
		}
	}

	@SuppressWarnings("unchecked")
	private boolean savedPushFlag() throws Exception {
		// config.txt holds a serialized list of ServerInfo, and entry 0 is the server the test
		// added.
		ObjectInputStream in = new ObjectInputStream(app.openFileInput("config.txt"));
		List<ServerInfo> saved = (List<ServerInfo>) in.readObject();
		in.close();
		return saved.get(0).getPushNotificationEnable();
	}
}
