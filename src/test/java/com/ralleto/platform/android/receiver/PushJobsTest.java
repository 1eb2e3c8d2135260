package com.ralleto.platform.android.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.actionbarsherlock.view.MenuItem;
import com.drarano.dviewcam.R;
import com.ralleto.AppFlow;
import com.ralleto.AppTestRunner;
import com.ralleto.liveviewer.ds.EventInfo;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.app.CameraListActivity;
import com.ralleto.platform.android.app.PushNotificationAlertActivity;
import com.ralleto.platform.android.app.PushNotificationEventsActivity;
import com.ralleto.platform.android.app.PushNotificationPlayActivity;
import com.ralleto.platform.android.app.ServerListActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

/** A push arrives (GCM and XG) and the event list, then the push rules they rest on. */
@RunWith(AppTestRunner.class)
public class PushJobsTest {

	/** What the sample site 127.0.0.1:5150 reports as its identification (the app stores it at login). */
	private static final String SID = "site-5150";
	/**
	 * Six slots filled, in order, from the ">>"-separated fields of the push message: user, camera
	 * id, camera name, time, date, server name. For example
	 * "admin>>2>>Reception>>12:00:00>>2026/12/01>>Shop" is expected to give "admin,\nCamera 2
	 * (Reception) detected general motion at 12:00:00 on 2026/12/01. -- Message sent from Shop."
	 */
	private static final String MOTION = "%s,\nCamera %s (%s) detected general motion at %s on %s. -- Message sent from %s.";

	private NuApplication app() {
		// The cast holds only while AppTestRunner installs NuApplication as the application.
		return (NuApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void logout() throws Exception {
		// Clears the static references so that the next test does not see an activity left over
		// from this one.
		NuApplication.setEventlistActivity(null);
		NuApplication.setCurrentActivity(null);
		// eventListStoreRules never logs in, so the server list can be empty here.
		if (app().serverList.size() > 0) {
			app().serverList.get(0).logout(app());
		}
	}

	/** A GCM push (recorded time) and an XG push (unrecorded time) while the grid is shown. */
	@Test
	public void pushArrivesAndViewPlaysTheEvent() throws Exception {
		// A server with identification SID has to exist; receiverRules shows that pushes for
		// unknown ids are dropped.
		loginSample();
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

		// (a) GCM: the service Android resolves for the RECEIVE intent gets it
		Intent push = gcm("CameraEvent2", "2", "12:00:00", SID, "admin>>2>>Reception>>12:00:00>>2026/12/01>>Shop");
		// Checks the manifest as well: Android has to route the RECEIVE action, restricted to this
		// package, to the app's service.
		assertEquals(NuuoGCMIntentService.class.getName(),
				app().getPackageManager().resolveService(push, 0).serviceInfo.name);
		// Without this, the peek below could pick up an activity started during login.
		shadowOf(app()).clearNextStartedActivities();
		// startCommand takes the IntentService path, so the push is handled off the test thread;
		// hence the await on the next line.
		Robolectric.buildService(NuuoGCMIntentService.class, push).create().startCommand(0, 1);
		assertTrue(AppFlow.await(() -> shadowOf(app()).peekNextStartedActivity() != null));
		String msg = String.format(MOTION, "admin", "2", "Reception", "12:00:00", "2026/12/01", "Shop");
		// The list is empty after login, so this push is the only entry.
		assertEquals(1, app().pushNotifyEventList.size());
		assertEquals(msg, app().pushNotifyEventList.get(0).getEventMsg());
		// Every push reuses notification id 1, so getNotification(1) always shows the latest push.
		assertEquals(msg, shadowOf(nm).getNotification(1).tickerText.toString());
		PushNotificationPlayActivity play = view(shadowOf(app()).getNextStartedActivity(), msg);
		// The picture arrives asynchronously; camera 2 has a recording at 12:00, so a drawable has
		// to appear.
		assertTrue(AppFlow.await(() -> ((ImageView) play.findViewById(R.id.push_play_image)).getDrawable() != null));
		assertTrue(text(play, R.id.push_play_title).startsWith("Reception"));

		// back: to the server list, out of event view mode
		play.onBackPressed();
		// Back both finishes playback and starts the server list, as the next assertion shows.
		assertTrue(play.isFinishing());
		assertEquals(ServerListActivity.class.getName(),
				shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

		// (b) XG: the PUSH_MESSAGE broadcast, camera 2 has no recording at 20:00
		xg("CameraEvent2", "2", "20:00:00", "admin>>2>>Reception>>20:00:00>>2026/12/01>>Shop");
		msg = String.format(MOTION, "admin", "2", "Reception", "20:00:00", "2026/12/01", "Shop");
		// The newer push is at index 0, so entries are inserted at the front.
		assertEquals(2, app().pushNotifyEventList.size());
		assertEquals(msg, app().pushNotifyEventList.get(0).getEventMsg());
		assertEquals(msg, shadowOf(nm).getNotification(1).tickerText.toString());
		PushNotificationPlayActivity noData = view(shadowOf(app()).getNextStartedActivity(), msg);
		// Camera 2 has no recording at 20:00, so only the status text changes and the image stays
		// empty.
		assertTrue(AppFlow.await(() -> "No recorded data at this time".equals(text(noData, R.id.push_play_status))));
		assertNull(((ImageView) noData.findViewById(R.id.push_play_image)).getDrawable());
		noData.onBackPressed();
	}

	/** Grid menu "Event list" lists this server's events; a tap marks read, saves, plays; back to the list. */
	@Test
	public void eventListPlaysAStoredEvent() throws Exception {
		CameraListActivity grid = loginSample();
		NuApplication app = app();
		// Each insert goes to the front, which leaves the full list as [entrance at one, other
		// server, motion at noon].
		app.insertPushNotifyEventList("motion at noon", "admin", SID, "2", "12:00:00", "2026/12/01", "CameraEvent2");
		app.insertPushNotifyEventList("other server", "admin", "site-5160", "1", "12:00:00", "2026/12/01", "CameraEvent2");
		app.insertPushNotifyEventList("entrance at one", "admin", SID, "1", "13:00:00", "2026/12/01", "CameraEvent2");

		menu(grid, "Event list");
		PushNotificationEventsActivity list = AppFlow.open(shadowOf(grid).getNextStartedActivityForResult().intent);
		ListView view = (ListView) list.findViewById(R.id.push_event_list);
		// The list screen shows only SID's events, newest first; the site-5160 entry is left out.
		assertEquals(2, view.getAdapter().getCount());
		assertEquals("entrance at one", ((EventInfo) view.getAdapter().getItem(0)).getEventMsg());
		assertEquals("motion at noon", ((EventInfo) view.getAdapter().getItem(1)).getEventMsg());

		// Row 1 is "motion at noon", which sits at index 2 of the full list because of the other
		// server's entry at index 1.
		view.performItemClick(null, 1, 1);
		assertTrue(app.pushNotifyEventList.get(2).getIsRead());
		// The file holds the whole list serialized in memory order, so the indexes match
		// pushNotifyEventList.
		ObjectInputStream in = new ObjectInputStream(app.openFileInput("pushNotifyEventFile.txt"));
		@SuppressWarnings("unchecked")
		List<EventInfo> saved = (List<EventInfo>) in.readObject();
		in.close();
		assertTrue(saved.get(2).getIsRead());
		assertFalse(saved.get(0).getIsRead());
		TextView row = (TextView) view.getAdapter().getView(1, null, view).findViewById(R.id.item);
		// Read rows are drawn in gray.
		assertEquals(Color.GRAY, row.getCurrentTextColor());

		PushNotificationPlayActivity play = AppFlow.follow(list);
		assertTrue(AppFlow.await(() -> ((ImageView) play.findViewById(R.id.push_play_image)).getDrawable() != null));
		// The title is the camera name, two spaces, then the date and time.
		assertTrue(text(play, R.id.push_play_title).startsWith("Reception  2026/12/01 12:00:00"));
		// Cleared so that the next started activity is the one started by back.
		shadowOf(play).clearNextStartedActivities();
		play.onBackPressed();
		assertTrue(play.isFinishing());
		assertEquals(ServerListActivity.class.getName(),
				shadowOf(play).getNextStartedActivity().getComponent().getClassName());
	}

	/** Template filling with fewer/more fields (both receivers), unlisted types, unknown servers. */
	@Test
	public void receiverRules() throws Exception {
		loginSample();
		NuApplication app = app();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// "a>>b" supplies only two fields, so the other four slots are expected to be empty
		// strings.
		String fewer = String.format(MOTION, "a", "b", "", "", "", "");
		// Eight fields are given, and only the first six reach the text; "g" and "h" are ignored.
		String more = String.format(MOTION, "a", "b", "c", "d", "e", "f");

		// Each push here uses a different time, so none is refused as a duplicate, which gives a
		// size of 4 below.
		gcmNow(gcm("CameraEvent2", "2", "01:00:00", SID, "a>>b"));
		assertEquals(fewer, app.pushNotifyEventList.get(0).getEventMsg());
		gcmNow(gcm("CameraEvent2", "2", "02:00:00", SID, "a>>b>>c>>d>>e>>f>>g>>h"));
		assertEquals(more, app.pushNotifyEventList.get(0).getEventMsg());
		xg("CameraEvent2", "2", "03:00:00", "a>>b");
		assertEquals(fewer, app.pushNotifyEventList.get(0).getEventMsg());
		xg("CameraEvent2", "2", "04:00:00", "a>>b>>c>>d>>e>>f>>g>>h");
		assertEquals(more, app.pushNotifyEventList.get(0).getEventMsg());
		assertEquals(4, app.pushNotifyEventList.size());

		// a listed type of an event without camera (-1) and an unlisted type: not stored, alert without "View"
		for (String[] p : new String[][] { { "CameraEvent1", "-1" }, { "SystemEvent2", "2" } }) {
			shadowOf(app).clearNextStartedActivities();
			gcmNow(gcm(p[0], p[1], "05:00:00", SID, "a>>b>>c"));
			assertEquals(4, app.pushNotifyEventList.size());
			Intent alert = shadowOf(app).getNextStartedActivity();
			// The extra tells the alert to hide its positive "View" button, which the assertion
			// two lines down checks.
			assertTrue(alert.getBooleanExtra("NoEventViewMode", false));
			AppFlow.open(alert);
			assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		}

		// in the background: only a notification, opening the event's playback (listed) or the server list (unlisted)
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>());
		// Each row gives the type, the time and the activity the notification should open.
		for (String[] p : new String[][] { { "CameraEvent2", "08:00:00", PushNotificationPlayActivity.class.getName() },
				{ "SystemEvent2", "09:00:00", ServerListActivity.class.getName() } }) {
			shadowOf(app).clearNextStartedActivities();
			gcmNow(gcm(p[0], "2", p[1], SID, "a>>b"));
			// The notification's content intent names the screen that opens and carries the event
			// time.
			Intent open = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
			assertEquals(p[2], open.getComponent().getClassName());
			assertEquals(p[1], open.getStringExtra("Time"));
			assertNull(shadowOf(app).getNextStartedActivity());
		}
		// Only the listed CameraEvent2 was stored: 4 + 1 = 5.
		assertEquals(5, app.pushNotifyEventList.size());
		// a system event without camera id: a notification all the same
		gcmNow(gcm("SystemEvent2", null, "10:00:00", SID, "a>>b"));
		assertEquals("10:00:00", shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent().getStringExtra("Time"));

		// an unknown server id and none at all: dropped before anything is stored or shown
		nm.cancelAll();
		shadowOf(app).clearNextStartedActivities();
		// site-9999 matches no logged-in server.
		gcmNow(gcm("CameraEvent2", "2", "06:00:00", "site-9999", "a>>b"));
		gcmNow(gcm("CameraEvent2", "2", "07:00:00", null, "a>>b"));
		assertEquals(5, app.pushNotifyEventList.size());
		assertEquals(0, shadowOf(nm).size());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** insertPushNotifyEventList: at most 20 per server, other servers kept, duplicates refused; isNeedWriteEventList. */
	@Test
	public void eventListStoreRules() {
		NuApplication app = app();
		assertTrue(app.insertPushNotifyEventList("b", "admin", "B", "1", "00:00:00", "2026/12/01", "CameraEvent2"));
		// Adds 25 events for SID with times 10:00:10 to 10:00:34.
		for (int i = 0; i < 25; i++) {
			assertTrue(app.insertPushNotifyEventList("a" + i, "admin", SID, "1", "10:00:" + (10 + i), "2026/12/01", "CameraEvent2"));
		}
		// With at most 20 per server, a0 to a4 are dropped: a24 to a5 fill indexes 0 to 19, and
		// B's event is at 20.
		assertEquals(21, app.pushNotifyEventList.size());
		assertEquals("a24", app.pushNotifyEventList.get(0).getEventMsg());
		assertEquals("a5", app.pushNotifyEventList.get(19).getEventMsg());
		assertEquals("b", app.pushNotifyEventList.get(20).getEventMsg());
		// same camera, type, user, time and date: refused, nothing moves; another server's equal event is not a duplicate
		assertFalse(app.insertPushNotifyEventList("again", "admin", SID, "1", "10:00:30", "2026/12/01", "CameraEvent2"));
		assertEquals("a24", app.pushNotifyEventList.get(0).getEventMsg());
		// Server B now has 2 entries: 20 + 2 = 22.
		assertTrue(app.insertPushNotifyEventList("b2", "admin", "B", "1", "10:00:30", "2026/12/01", "CameraEvent2"));
		assertEquals(22, app.pushNotifyEventList.size());
		// a different user or camera is a new event
		assertTrue(app.insertPushNotifyEventList("u", "guest", SID, "1", "10:00:30", "2026/12/01", "CameraEvent2"));
		assertTrue(app.insertPushNotifyEventList("c", "admin", SID, "2", "10:00:30", "2026/12/01", "CameraEvent2"));
		// Both inserts were accepted, yet the size stays 22: SID is already at 20, so each new
		// event drops its oldest one.
		assertEquals(22, app.pushNotifyEventList.size());

		for (String t : new String[] { "CameraEvent3", "PosEvent1", "IvsEvent14", "IOEvent1", "EdgeEvent" }) {
			// The listed types are written only for a real camera id, never for "-1".
			assertTrue(t, app.isNeedWriteEventList(t, "2"));
			assertFalse(t, app.isNeedWriteEventList(t, "-1"));
		}
		for (String t : new String[] { "IOEvent2", "SystemEvent1", "ServiceEvent2" }) {
			assertFalse(t, app.isNeedWriteEventList(t, "2"));
		}
	}

	/** Server list -> Add -> form for 127.0.0.1:5150 admin/admin -> Save and connect -> camera grid. */
	private CameraListActivity loginSample() throws Exception {
		// The launcher intent opens the first screen, and following it reaches the server list.
		Activity sla = AppFlow.follow(AppFlow.open(AppFlow.launcherIntent()));
		menu(sla, "Add");
		IntentForResult form = shadowOf(sla).getNextStartedActivityForResult();
		Activity edit = AppFlow.open(form.intent);
		int[] ids = { R.id.server_edit_name, R.id.server_edit_address, R.id.server_edit_port,
				R.id.server_edit_playback_port, R.id.server_edit_user, R.id.server_edit_password };
		String[] values = { "Shop", "127.0.0.1", "5150", "5151", "admin", "admin" };
		for (int i = 0; i < ids.length; i++) {
			((EditText) edit.findViewById(ids[i])).setText(values[i]);
		}
		// The form finishes with a result, but Robolectric does not deliver it, so the next line
		// passes it back to the list by hand.
		edit.findViewById(R.id.server_edit_save_connect).performClick();
		shadowOf(sla).receiveResult(form.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		// Connecting takes time; the list then starts the camera grid for a result.
		assertTrue(AppFlow.await(() -> shadowOf(sla).peekNextStartedActivityForResult().intent.getComponent()
				.getClassName().equals(CameraListActivity.class.getName())));
		// SID is what the server reports and the app stores at login.
		assertEquals(SID, app().serverList.get(0).getServerId());
		return AppFlow.open(shadowOf(sla).getNextStartedActivityForResult().intent);
	}

	/** Opens the alert of a started intent, checks its message and presses "View"; returns the playback screen. */
	private static PushNotificationPlayActivity view(Intent alertIntent, String msg) {
		assertEquals(PushNotificationAlertActivity.class.getName(), alertIntent.getComponent().getClassName());
		Activity alert = AppFlow.open(alertIntent);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(msg, shadowOf(dialog).getMessage().toString());
		// The positive button is "View"; pressing it should finish the alert and start playback.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppFlow.idle();
		assertTrue(alert.isFinishing());
		PushNotificationPlayActivity play = AppFlow.follow(alert);
		assertNotNull(play);
		return play;
	}

	/** Invokes the (sub)menu item of this title that the activity's options menu offers. */
	private static void menu(Activity activity, String title) {
		// A fresh ActionBarSherlock menu is filled by the activity's own onPrepareOptionsMenu.
		MenuBuilder menu = new MenuBuilder(activity);
		((SherlockActivity) activity).onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Only items one level down, inside submenus, are searched; top-level items without a
			// submenu never match.
			for (int j = 0; item.hasSubMenu() && j < item.getSubMenu().size(); j++) {
				if (title.equals(String.valueOf(item.getSubMenu().getItem(j).getTitle()))) {
					((MenuItemImpl) item.getSubMenu().getItem(j)).invoke();
					// Lets the activity started by the item run before the caller inspects it.
					AppFlow.idle();
					return;
				}
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Intent gcm(String type, String camera, String time, String serverId, String message) {
		// The package limits resolution to this app's components. The user, date and server name
		// are always the same, and a null serverId or camera goes in as a null extra.
		return new Intent("com.google.android.c2dm.intent.RECEIVE")
				.setPackage(RuntimeEnvironment.getApplication().getPackageName())
				.putExtra("user_name_list", "admin").putExtra("event_occured_time", time)
				.putExtra("event_occured_date", "2026/12/01").putExtra("server_name", "Shop")
				.putExtra("server_identification", serverId).putExtra("associated_camera_id", camera)
				.putExtra("event_action_type", type).putExtra("message", message);
	}

	/** Hands a GCM intent to the service's worker hook on this thread (the rules need no worker thread). */
	private static void gcmNow(Intent push) {
		// get() returns the created service, and onHandleIntent runs on the test thread, so the
		// results can be checked as soon as idle() returns.
		Robolectric.buildService(NuuoGCMIntentService.class, push).create().get().onHandleIntent(push);
		AppFlow.idle();
	}

	/** Broadcasts an XG text message as the XG service delivers it. */
	private static void xg(String type, String camera, String time, String content) throws Exception {
		// XG carries the fields as a JSON string in custom_content; the server id is always SID,
		// and the ">>" text travels in content.
		JSONObject custom = new JSONObject().put("user_name_list", "admin").put("event_occured_time", time)
				.put("event_occured_date", "2026/12/01").put("server_identification", SID)
				.put("associated_camera_id", camera).put("event_action_type", type);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE")
				.setPackage(RuntimeEnvironment.getApplication().getPackageName())
				.putExtra("content", content).putExtra("custom_content", custom.toString()));
		AppFlow.idle();
	}
}
