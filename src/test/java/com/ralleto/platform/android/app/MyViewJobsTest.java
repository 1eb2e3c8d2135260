/*
 * Robolectric tests that drive the real server list, My View editor, camera picker and camera grid
 * activities, then check the lists on NuApplication. The app field is shared by every helper. The
 * list controller is set by startList and reused by resumeList, so startList must run first.
 * Servers are added with server(), and optionally a sites file is set with sites(), before
 * startList, so the list shows them on its first resume. Dialog text is read and buttons are
 * pressed only after idling the loopers. tearDown logs every server out and clears nvr.sites so no
 * state leaks into the next test.
 */
package com.ralleto.platform.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.drarano.dviewcam.R;
import com.ralleto.AppFlow;
import com.ralleto.AppTestRunner;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.MyViewCameraInfo;
import com.ralleto.liveviewer.ds.MyViewServerInfo;
import com.ralleto.liveviewer.ds.NpIDExtSerializable;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.widget.CameraLayout;
import com.ralleto.sdk.ServerManager;
import com.ralleto.util.Toolkit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** My View create/edit/clear/delete (64 cameras), My View login, and the recorders of a CRYSTAL server. */
@RunWith(AppTestRunner.class)
public class MyViewJobsTest {

	/**
	 * The Robolectric application; its serverList, myViewServerInfoList and myViewCameraNameList
	 * are what the tests arrange and assert on.
	 */
	private NuApplication app;
	/**
	 * Set by startList and paused and resumed by resumeList; it is null until startList has run.
	 */
	private ActivityController<ServerListActivity> list;

	@Before
	public void setUp() {
		app = (NuApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		// Iterates over a copy, so the loop is not disturbed if logout changes app.serverList.
		for (RemoteServer s : new ArrayList<RemoteServer>(app.serverList)) {
			s.logout(app);
		}
		// Only sites() sets this property, so clearing it keeps one test's site file out of the
		// next.
		System.clearProperty("nvr.sites");
	}

	@Test
	public void createEditClearAllAndDeleteMyView() throws Exception {
		// the two servers are logged in with different user names
		server("Rack", 5150, "guest");
		// server() takes the password from the user name and the id from the current list size, so
		// these become ids "1" and "2" before any login.
		server("Mini", 5160, "admin");
		// Started after the servers are added so its first resume lists them.
		ServerListActivity sla = startList();

		// Names the view and returns the editor; each tick below expands a server, ticks rows and
		// confirms the camera list.
		MyViewEditActivity edit = addView(sla, "Lobby");
		tick(edit, 0, 1, 2);
		tick(edit, 1, 1);
		// the first server, logged in, closed and opened again: each opens its camera list once, with no second login
		((ExpandableListView) edit.findViewById(R.id.mExpandableListView)).collapseGroup(0);
		// A camera list was started by the collapse and reopen; tickAndSave with no rows only
		// presses add, so the rows ticked before are kept.
		tickAndSave((ListView) next(MyViewCameraListActivity.class).findViewById(R.id.list_view));
		tickAndSave(pickServer(edit, 0));
		// The sleep and idle give any late second login time to start activities; the loop then
		// drains every started intent and fails on another camera list.
		Thread.sleep(300);
		AppFlow.idle();
		for (Intent again; (again = shadowOf(app).getNextStartedActivity()) != null;) {
			assertNotEquals(MyViewCameraListActivity.class.getName(), again.getComponent().getClassName());
		}
		// The same add-button id that confirms a camera list saves the view in the editor.
		save(edit);
		assertEquals("View \"Lobby\" saved.", ShadowToast.getTextOfLatestToast());
		// Pausing and resuming the list runs onResume, which refreshes its rows with the new view.
		resumeList();
		assertTrue(AppFlow.texts(sla.getWindow().getDecorView()).contains("Lobby"));
		// Re-runs the application's onCreate, as a new start would, before the stored lists are
		// read.
		reload();
		MyViewServerInfo view = app.myViewServerInfoList.get(0);
		assertEquals("Lobby", view.getName());
		// Server ids follow the order the servers were ticked in (group 0, then group 1), and are
		// the ids the servers hold after login, not "1" and "2".
		assertEquals(Arrays.asList("site-5150", "site-5160"), view.getServerIdList());
		// Entrance and Reception are rows 1 and 2 of the first server; Front door is row 1 of the
		// second.
		assertEquals(Arrays.asList("Entrance", "Reception", "Front door"), app.myViewCameraNameList.get(0));
		assertEquals(1, view.getCameraList().get(2).getCameraID().localID);
		assertEquals("site-5160", view.getCameraList().get(2).getManageServerID());

		// edit: new name, Back yard added on the second server (Front door shows ticked)
		edit = editView(sla, "Lobby 2");
		ListView rows = pickServer(edit, 1);
		// Row 1 (Front door) is already in the view, so the picker opens with it ticked; row 2 is
		// not.
		assertTrue(row(rows, 1).isChecked());
		assertFalse(row(rows, 2).isChecked());
		tickAndSave(rows, 2);
		save(edit);
		reload();
		assertEquals("Lobby 2", app.myViewServerInfoList.get(0).getName());
		assertEquals(Arrays.asList("Entrance", "Reception", "Front door", "Back yard"), app.myViewCameraNameList.get(0));
		assertEquals(Arrays.asList("site-5150", "site-5160"), app.myViewServerInfoList.get(0).getServerIdList());

		// edit: Front door unticked on the second server is removed
		edit = editView(sla, "Lobby 2");
		// Clicking a ticked row unticks it, so Front door leaves the view.
		tick(edit, 1, 1);
		save(edit);
		reload();
		assertEquals(Arrays.asList("Entrance", "Reception", "Back yard"), app.myViewCameraNameList.get(0));

		// clear all: the view's cameras are replaced by what is ticked afterwards
		edit = editView(sla, "Lobby 2");
		// In this dialog NEGATIVE is the button that clears; the "reset" message confirms it ran.
		edit.onOptionsItemSelected(item(R.id.menu_clean_btn));
		AppFlow.idle();
		button(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("All setting are reset.", message());
		save(edit);
		// Saving with nothing ticked is refused with a message and leaves the view unchanged.
		assertEquals("Please select at least one camera.", message());
		tick(edit, 1, 3);
		edit.onBackPressed();
		assertEquals("Do you want to leave without saving this view?", message());
		// Here POSITIVE stays in the editor, so the save that follows still has Garage ticked.
		button(DialogInterface.BUTTON_POSITIVE); // cancel: stay
		save(edit);
		reload();
		// Only Garage, row 3 of the second server, remains, so the first server's id also leaves
		// the view's server list.
		assertEquals(Arrays.asList("Garage"), app.myViewCameraNameList.get(0));
		assertEquals(Arrays.asList("site-5160"), app.myViewServerInfoList.get(0).getServerIdList());

		// delete
		resumeList();
		// Group 1 is the My View group, child 0 the only view, and item id 1 is Delete.
		sla.onContextItemSelected(contextItem(sla, 1, 0, 1));
		button(DialogInterface.BUTTON_POSITIVE);
		reload();
		assertEquals(0, app.myViewServerInfoList.size());
		assertEquals(0, app.myViewCameraNameList.size());
		assertFalse(AppFlow.texts(sla.getWindow().getDecorView()).contains("Lobby 2"));
	}

	@Test
	public void myViewHoldsAtMostSixtyFourCameras() throws Exception {
		StringBuilder cams = new StringBuilder();
		// Builds 65 camera entries {"localId":1} up to {"localId":65}, comma-separated, one more
		// than a view may hold.
		for (int i = 1; i <= 65; i++) {
			cams.append(i > 1 ? "," : "").append("{\"localId\":").append(i).append("}");
		}
		// sites() writes the JSON to a temp file and points nvr.sites at it, so port 5190 offers
		// these 65 cameras.
		sites("{\"host\":\"127.0.0.1\",\"port\":5190,\"kind\":\"MAINCONSOLE\",\"serverId\":\"big\","
				+ "\"accounts\":[{\"user\":\"admin\",\"password\":\"admin\"}],\"cameras\":[" + cams + "]}");
		server("Big", 5190, "admin");
		MyViewEditActivity edit = addView(startList(), "All");
		ListView rows = pickServer(edit, 0);
		// The picker activity is the list view's context, so its click handler can be called
		// directly.
		MyViewCameraListActivity cl = (MyViewCameraListActivity) rows.getContext();
		// Row 0 would tick all 65 at once; it is refused with a message and camera row 1 stays
		// unticked.
		cl.cameraListViewClickListener(rowView(rows, 0), 0);
		assertEquals("65 cameras selected: a view holds at most 64 cameras.", message());
		assertFalse(row(rows, 1).isChecked());
		// Cameras sit on rows 1 to 65; ticking them one by one takes 64, and the 65th is refused
		// with the maximum message.
		for (int i = 1; i <= 65; i++) {
			cl.cameraListViewClickListener(rowView(rows, i), i);
		}
		assertEquals("The maximum camera number of my view is 64", message());
		assertFalse(row(rows, 65).isChecked());
		cl.onOptionsItemSelected(item(R.id.menu_add_btn));
		save(edit);
		reload();
		// Only the 64 accepted cameras are stored after confirm, save and reload.
		assertEquals(64, app.myViewServerInfoList.get(0).getCameraList().size());
	}

	@Test
	public void logInToMyViewGridReorderAndUnreachableServer() throws Exception {
		server("Rack", 5150, "admin");
		server("Mini", 5160, "admin");
		ServerListActivity sla = startList();
		MyViewEditActivity edit = addView(sla, "Both");
		tick(edit, 0, 1, 2);
		tick(edit, 1, 1);
		save(edit);
		resumeList();

		// both servers take this phone's push registration at the My View login
		for (RemoteServer s : app.serverList) {
			// Push is enabled and any old registration removed first, so a registration found
			// later was made by the My View login.
			s.setPushNotificationEnable(true);
			unregister(s.getPort());
		}
		app.saveConfig();
		CameraListActivity grid = loginView(sla);
		// unregister returns true only when a registration existed, so each await passes once the
		// login has registered at that port.
		assertTrue(AppFlow.await(() -> unregister(5150)));
		assertTrue(AppFlow.await(() -> unregister(5160)));
		final List<CameraLayout.CameraCell> cells = cells(grid);
		assertFalse("no camera of the view is gone", message().startsWith("Some cameras"));
		assertEquals(Arrays.asList("Entrance", "Reception", "Front door"), names(cells));
		// Polls until every cell of the grid has received a bitmap.
		assertTrue("frames reach every cell", AppFlow.await(() -> {
			for (CameraLayout.CameraCell c : cells) {
				if (c.getBitmap() == null) {
					return false;
				}
			}
			return true;
		}));
		// Toolkit.getMyViewServerAndCamera: grid slot -> its server and handle
		RemoteServer rack = app.serverList.get(0), mini = app.serverList.get(1);
		// The expected server per grid slot: slots 0 and 1 come from Rack's cameras, slot 2 from
		// Mini's.
		RemoteServer[] owner = {rack, rack, mini};
		for (int k = 0; k < 3; k++) {
			// getMyViewServerAndCamera(app, view 0, slot k) leaves its result in the static
			// Toolkit.server and Toolkit.streamingHandle, so they are read right after each call.
			Toolkit.getMyViewServerAndCamera(app, 0, k);
			assertSame(owner[k], Toolkit.server);
			assertSame(cells.get(k).getHandle(), Toolkit.streamingHandle);
		}
		// Slot 3 is past the view's three cameras, so no handle is found.
		Toolkit.getMyViewServerAndCamera(app, 0, 3);
		assertNull(Toolkit.streamingHandle);

		// long-press drag Entrance onto Front door, back -> save the order
		drag(grid, cells.get(0), cells.get(2));
		assertEquals(Arrays.asList("Front door", "Reception", "Entrance"), names(cells(grid)));
		grid.onBackPressed();
		assertEquals("The order of the cameras has changed. Save it?", message());
		// NEGATIVE answers the save-order question; the reload shows the new order was stored.
		button(DialogInterface.BUTTON_NEGATIVE);
		reload();
		assertEquals(Arrays.asList("Front door", "Reception", "Entrance"), app.myViewCameraNameList.get(0));
		// Front door, from site-5160, now heads the stored camera list.
		assertEquals("site-5160", app.myViewServerInfoList.get(0).getCameraList().get(0).getManageServerID());

		// a server that cannot be reached (wrong password stored) is named in an alert
		RemoteServer m = app.serverList.get(1);
		// Every value is kept but the password, so only the login to Mini fails.
		m.setServerInfo(m.getName(), m.getHost(), m.getPort(), m.getPlaybackPort(), "admin", "wrong", 0, null, null,
				null, null, false, m.getServerId(), m.getServerType());
		app.saveConfig();
		resumeList();
		grid = loginView(sla);
		// The failed server is named by its display name in the alert.
		assertEquals("Cannot connect to: Mini", message());
		grid.onBackPressed();
	}

	/**
	 * A My View camera of a CRYSTAL server whose user name changed after the view was made keeps a
	 * grid cell without a stream: a tap opens the single view and back leaves it, and a drag can
	 * start from it.
	 */
	@Test
	public void myViewCellWithoutStreamOpensAndDrags() throws Exception {
		server("Rack", 5150, "admin");
		server("Central", 5170, "admin");
		ServerListActivity sla = startList();
		MyViewEditActivity edit = addView(sla, "Mix");
		// Ticks Rack's row 1 through the usual picker path.
		tick(edit, 0, 1);
		final ExpandableListView elv = (ExpandableListView) edit.findViewById(R.id.mExpandableListView);
		// Group 1's children load after it expands, so the await polls until the adapter has any
		// before one is clicked.
		elv.expandGroup(1);
		assertTrue(AppFlow.await(() -> elv.getExpandableListAdapter().getChildrenCount(1) > 0));
		// Converts (group 1, child 0) to a flat list position, then to a child index by
		// subtracting the first visible position.
		int flat = elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
		elv.performItemClick(elv.getChildAt(flat - elv.getFirstVisiblePosition()), flat, 0);
		// Ticks row 1 of that camera list and confirms.
		tickAndSave((ListView) next(MyViewCameraListActivity.class).findViewById(R.id.list_view), 1);
		save(edit);
		RemoteServer c = app.serverList.get(1);
		// The user name becomes guest (password stays admin) after the view was saved.
		c.setServerInfo(c.getName(), c.getHost(), c.getPort(), c.getPlaybackPort(), "guest", "admin", 0, null, null,
				null, null, false, c.getServerId(), c.getServerType());
		app.saveConfig();
		resumeList();

		CameraListActivity grid = loginView(sla);
		List<CameraLayout.CameraCell> cells = cells(grid);
		// The second cell has no handle, so it has no stream.
		assertNull(cells.get(1).getHandle());
		float[] at = centre(cells.get(1));
		long t = SystemClock.uptimeMillis();
		// DOWN and UP 50 ms apart at the cell centre make a tap, well short of the 1100 ms drag()
		// waits for a long-press.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
		CameraDPTZActivity cam = next(CameraDPTZActivity.class);
		// The single view shows the tapped cell as "2 / 2" of the view's two cameras.
		assertTrue(AppFlow.texts(cam.getWindow().getDecorView()).contains("2 / 2"));
		cam.onBackPressed();
		assertTrue(cam.isFinishing());

		// The drag starts on the cell without a stream; the test only needs it to finish without
		// an exception.
		drag(grid, cells.get(1), cells.get(0));
	}

	@Test
	public void crystalServerListsRecordersAndOpensTheChosenOnesGrid() throws Exception {
		server("Central", 5170, "admin");
		ServerListActivity sla = startList();
		// Row 0 of group 0 is the only server; tapping it logs in and opens its recorder list.
		tapRow(sla, 0, 0);
		MyViewRecordServerListActivity rec = next(MyViewRecordServerListActivity.class);
		// After login the server holds type 5.
		assertEquals(5, app.serverList.get(0).getServerType());
		ListView lv = (ListView) rec.findViewById(R.id.list_view);
		assertEquals(Arrays.asList("Recorder North", "Recorder South"), AppFlow.texts(lv));
		// the server drops the connection: the tap is answered, and after a reconnect a row can be picked again
		app.serverManager.DisconnectServer();
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertEquals(app.getString(R.string.msg_cannot_connect_server), message());
		// After reconnecting, row 1 (Recorder South) opens the grid of its cameras.
		app.serverManager.ConnectServer(ServerManager.NpServerType.CRYSTAL, "127.0.0.1", 5170, "admin", "admin");
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		CameraListActivity grid = next(CameraListActivity.class);
		final List<CameraLayout.CameraCell> cells = cells(grid);
		// Cell names are the camera names with "-Video" appended.
		assertEquals(Arrays.asList("Dock-Video", "Office-Video", "Corridor-Video"), names(cells));
		assertTrue(AppFlow.await(() -> cells.get(0).getBitmap() != null));
	}

	/** A view camera stored without its recorder id gets it at login; a camera without sensors is passed over. */
	@Test
	public void viewCameraWithoutRecorderIdIsFoundAtLogin() throws Exception {
		// One recording server (centralId 101) with camera 11 and camera 12, whose sensor list is
		// empty.
		sites("{\"host\":\"127.0.0.1\",\"port\":5180,\"kind\":\"CRYSTAL\",\"serverId\":\"vms\","
				+ "\"accounts\":[{\"user\":\"admin\",\"password\":\"admin\"}],\"recordingServers\":[{\"name\":\"R\","
				+ "\"centralId\":101,\"localId\":1,\"order\":0,\"cameras\":[{\"localId\":11,\"name\":\"Gate\"},"
				+ "{\"localId\":12,\"name\":\"Mute\",\"sensors\":[]}]}]}");
		server("Central", 5180, "admin");
		RemoteServer c = app.serverList.get(0); // as its first login found it
		// Stores the server as a first login would: id "vms" and type 5, matching the site entry.
		c.setServerInfo(c.getName(), c.getHost(), 5180, 5181, "admin", "admin", 0, null, null, null, null, false, "vms", 5);
		app.saveConfig();
		// The view's camera has recorder ids 0/0 and camera id 0/11, so its recorder must be
		// looked up at login.
		AppFlow.saveView(app, view("Gate", Arrays.asList("vms"), cam("vms", 0, 0, 0, 11)), Arrays.asList("Gate"));
		CameraListActivity grid = loginView(startList());
		// Only Gate reaches the grid; Mute, with no sensors, is left out.
		assertEquals(Arrays.asList("Gate-Video"), names(cells(grid)));
		// The login fills in the recorder's centralId, 101, from the site.
		assertEquals(101, app.myViewServerInfoList.get(0).getCameraList().get(0).getRecordingServerID().centralID);
	}

	@Test
	public void myViewConfigRoundTripAndLoadDoesNotDuplicate() {
		// cam(server, recorder central, recorder local, camera central, camera local); view A
		// spans two servers with non-zero ids on the second camera.
		MyViewServerInfo a = view("A", Arrays.asList("s1", "s2"), cam("s1", 0, 0, 0, 3), cam("s2", 101, 1, 101, 21));
		MyViewServerInfo b = view("B", Arrays.asList("s2"), cam("s2", 0, 0, 0, 1));
		app.myViewServerInfoList = new ArrayList<MyViewServerInfo>(Arrays.asList(a, b));
		app.saveMyViewConfig();
		app.myViewServerInfoList = new ArrayList<MyViewServerInfo>();
		// Loading twice into the emptied list must still give two views, so a load replaces rather
		// than appends.
		app.loadMyViewConfig();
		app.loadMyViewConfig();
		// dump flattens each view to one string, so fields are compared without relying on equals.
		assertEquals(Arrays.asList(dump(a), dump(b)), Arrays.asList(dump(app.myViewServerInfoList.get(0)),
				dump(app.myViewServerInfoList.get(1))));
		assertEquals(2, app.myViewServerInfoList.size());
	}

	// ------------------------------------------------------------------ helpers

	private void sites(String site) throws Exception {
		// Each call writes a new file holding one site and replaces the property; tearDown clears
		// it.
		File f = File.createTempFile("sites", ".json");
		FileWriter w = new FileWriter(f);
		w.write("{\"sites\":[" + site + "]}");
		w.close();
		System.setProperty("nvr.sites", f.getPath());
	}

	/** A server as the server form adds it (type 0, id from the install count), password = user. */
	private void server(String name, int port, String user) {
		// Password equals user name, playback port is port+1, type 0, and the id is the list size
		// plus one, so the first server gets "1".
		RemoteServer s = new RemoteServer();
		s.setServerInfo(name, "127.0.0.1", port, port + 1, user, user, 0, null, null, null, null, false,
				Integer.toString(app.serverList.size() + 1), 0);
		s.setNuApplication(app);
		app.serverList.add(s);
		// A default layout "5" is added per server so the two lists stay the same length; both
		// files are saved.
		app.serverDefaultLayoutList.add("5");
		app.saveConfig();
		app.saveServerDefaultLayoutCfg();
	}

	/** Removes this phone's push registration at the stand-in site; true when it had one. */
	private boolean unregister(int port) {
		// A separate ServerManager logs in as admin, so the app's own connections are left as they
		// are.
		ServerManager other = new ServerManager();
		other.ConnectServer(ServerManager.NpServerType.MAINCONSOLE_LIVEVIEWER, "127.0.0.1", port, "admin", "admin");
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// The registration is keyed by the Wi-Fi MAC and Build.MODEL; a result of 0 counts as one
		// having existed.
		boolean had = other.UnRegPushNotification(wifi.getConnectionInfo().getMacAddress(), Build.MODEL, "") == 0;
		other.DisconnectServer();
		return had;
	}

	/** Back on the server list (onResume refreshes it). */
	private void resumeList() {
		// Idles the main looper for 100 ms after resume so the refresh posted by onResume runs.
		list.pause().resume();
		ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	private ServerListActivity startList() {
		// The launcher activity starts the server list; its intent is used to build the list with
		// setup(), which creates, starts and resumes it.
		android.app.Activity start = AppFlow.open(AppFlow.launcherIntent());
		Intent next = shadowOf(start).getNextStartedActivity();
		list = Robolectric.buildActivity(ServerListActivity.class, next).setup();
		AppFlow.idle();
		return list.get();
	}

	private void reload() {
		app.onCreate();
	}

	/** Overflow "Add" -> "View" -> name -> Next. */
	private MyViewEditActivity addView(ServerListActivity sla, String name) throws Exception {
		// A PopupMenu supplies a real Menu, wrapped for the Sherlock-style callbacks; the last
		// item's submenu is the overflow, whose item 0 is Add.
		android.view.Menu menu = new android.widget.PopupMenu(sla, sla.getWindow().getDecorView()).getMenu();
		sla.onCreateOptionsMenu(new MenuWrapper(menu));
		sla.onPrepareOptionsMenu(new MenuWrapper(menu));
		android.view.SubMenu more = menu.getItem(menu.size() - 1).getSubMenu();
		more.performIdentifierAction(more.getItem(0).getItemId(), 0);
		AppFlow.idle();
		// Item 1 of the Add chooser is View, which asks for a name.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		return nameAndNext(sla, name);
	}

	/** Long-press the first My View -> Edit -> name -> Next. */
	private MyViewEditActivity editView(ServerListActivity sla, String name) throws Exception {
		resumeList();
		// Group 1, child 0 is the first My View; item id 0 is Edit.
		sla.onContextItemSelected(contextItem(sla, 1, 0, 0));
		return nameAndNext(sla, name);
	}

	private MyViewEditActivity nameAndNext(ServerListActivity sla, String name) throws Exception {
		AppFlow.idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(name);
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppFlow.idle();
		return next(MyViewEditActivity.class);
	}

	/** The next activity of that class the app started (others are passed over), opened. */
	private static <T extends android.app.Activity> T next(final Class<T> c) throws Exception {
		// A one-slot array lets the lambda hand the intent out; await polls, and intents of other
		// classes are drained and lost.
		final Intent[] found = {null};
		assertTrue(c.getSimpleName(), AppFlow.await(() -> {
			Intent i;
			while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (i.getComponent().getClassName().equals(c.getName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		}));
		return AppFlow.open(found[0]);
	}

	/** Expands a server in the My View editor (logs in) and opens its camera list. */
	private ListView pickServer(MyViewEditActivity edit, int group) throws Exception {
		((ExpandableListView) edit.findViewById(R.id.mExpandableListView)).expandGroup(group);
		MyViewCameraListActivity cl = next(MyViewCameraListActivity.class);
		return (ListView) cl.findViewById(R.id.list_view);
	}

	private void tick(MyViewEditActivity edit, int group, int... rows) throws Exception {
		tickAndSave(pickServer(edit, group), rows);
	}

	private void tickAndSave(ListView lv, int... rows) {
		for (int r : rows) {
			// getChildAt(r) equals position r only while the list's first visible position is 0,
			// so the rows must all be on screen.
			lv.performItemClick(lv.getChildAt(r), r, r);
		}
		((MyViewCameraListActivity) lv.getContext()).onOptionsItemSelected(item(R.id.menu_add_btn));
		AppFlow.idle();
	}

	private void save(MyViewEditActivity edit) {
		edit.onOptionsItemSelected(item(R.id.menu_add_btn));
		AppFlow.idle();
	}

	private static View rowView(ListView lv, int position) {
		// A fresh row from the adapter, with no view to reuse, shows the current checked state
		// rather than a stale on-screen view.
		return lv.getAdapter().getView(position, null, lv);
	}

	private static CheckedTextView row(ListView lv, int position) {
		return (CheckedTextView) rowView(lv, position).findViewById(R.id.checkedText);
	}

	private static MenuItemWrapper item(int id) {
		// RoboMenuItem is wrapped because the activities take Sherlock menu items.
		return new MenuItemWrapper(new RoboMenuItem(id));
	}

	/** The context menu item (0 Edit, 1 Delete) of a long-pressed row of the server list. */
	private static android.view.MenuItem contextItem(ServerListActivity sla, int group, int child, int id) {
		final ExpandableListView elv = (ExpandableListView) sla.findViewById(R.id.mExpandableListView);
		// The packed position and the row view found on screen make the context menu info the
		// activity reads.
		final long packed = ExpandableListView.getPackedPositionForChild(group, child);
		final View target = elv.getChildAt(elv.getFlatListPosition(packed) - elv.getFirstVisiblePosition());
		return new RoboMenuItem(id) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return new ExpandableListView.ExpandableListContextMenuInfo(target, packed, 0);
			}
		};
	}

	private static void tapRow(ServerListActivity sla, int group, int child) {
		ExpandableListView elv = (ExpandableListView) sla.findViewById(R.id.mExpandableListView);
		// Same flat-position conversion as for the editor; the child index is passed as the item
		// id.
		int flat = elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		elv.performItemClick(elv.getChildAt(flat - elv.getFirstVisiblePosition()), flat, child);
	}

	private CameraListActivity loginView(ServerListActivity sla) throws Exception {
		// Group 1, child 0 is the first My View; tapping it logs in to all its servers and opens
		// the grid.
		tapRow(sla, 1, 0);
		return next(CameraListActivity.class);
	}

	private static List<CameraLayout.CameraCell> cells(CameraListActivity grid) {
		ViewGroup layout = (ViewGroup) grid.findViewById(R.id.camera_grid_layout);
		List<CameraLayout.CameraCell> out = new ArrayList<CameraLayout.CameraCell>();
		for (int i = 0; i < layout.getChildCount(); i++) {
			// Only CameraCell children are taken; other views in the layout are skipped.
			if (layout.getChildAt(i) instanceof CameraLayout.CameraCell) {
				out.add((CameraLayout.CameraCell) layout.getChildAt(i));
			}
		}
		// in the order the user sees them: by row, then column
		out.sort((x, y) -> x.getTop() != y.getTop() ? x.getTop() - y.getTop() : x.getLeft() - y.getLeft());
		return out;
	}

	private static List<String> names(List<CameraLayout.CameraCell> cells) {
		List<String> out = new ArrayList<String>();
		for (CameraLayout.CameraCell c : cells) {
			out.add(c.getHandle().getName());
		}
		return out;
	}

	private static void drag(CameraListActivity grid, View from, View to) {
		float[] a = centre(from), b = centre(to);
		long t = SystemClock.uptimeMillis();
		// DOWN, then 1100 ms of main-looper time so the long-press fires, then MOVE to the target
		// at +1200 ms and UP at +1300 ms.
		grid.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a[0], a[1], 0));
		ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
		grid.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_MOVE, b[0], b[1], 0));
		grid.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, b[0], b[1], 0));
		AppFlow.idle();
	}

	private static float[] centre(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// Window position plus half the size: a view at (100, 40) of 200 by 120 gives (200, 100).
		return new float[] {at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f};
	}

	private static void button(int which) {
		AppFlow.idle();
		// Idles first so the dialog is shown, and again after so its handler's work has run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		AppFlow.idle();
	}

	private static String message() {
		AppFlow.idle();
		// String.valueOf gives "null" for a dialog without a message instead of throwing.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private static MyViewCameraInfo cam(String server, long rc, long rl, long cc, long cl) {
		// rec holds the recording server's ids, id the camera's; the last constructor argument is
		// 0.
		NpIDExtSerializable rec = new NpIDExtSerializable(), id = new NpIDExtSerializable();
		rec.centralID = rc;
		rec.localID = rl;
		id.centralID = cc;
		id.localID = cl;
		return new MyViewCameraInfo(server, rec, id, 0);
	}

	private static MyViewServerInfo view(String name, List<String> servers, MyViewCameraInfo... cams) {
		return new MyViewServerInfo(name, servers, Arrays.asList(cams));
	}

	private static String dump(MyViewServerInfo v) {
		// Per camera: "|" + server id, recorder central/local, ":", camera central/local;
		// cam("s2", 101, 1, 101, 21) gives "|s2101/1:101/21".
		StringBuilder s = new StringBuilder(v.getName() + v.getServerIdList());
		for (MyViewCameraInfo c : v.getCameraList()) {
			s.append('|').append(c.getManageServerID()).append(c.getRecordingServerID().centralID).append('/')
					.append(c.getRecordingServerID().localID).append(':').append(c.getCameraID().centralID).append('/')
					.append(c.getCameraID().localID);
		}
		return s.toString();
	}
}
