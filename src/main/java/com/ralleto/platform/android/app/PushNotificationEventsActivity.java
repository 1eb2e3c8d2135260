/*
 * Filters the application's shared push event list down to one server and shows it in a ListView.
 * The list is rebuilt on create, on every resume and whenever reloadEventList is called. While
 * resumed, the screen registers as the event-list activity and as the current activity, and
 * onPause removes both. The rows hold the same EventInfo objects as the application list, so
 * marking one read changes the entry that savePushNotifyEventList writes.
 */
package com.ralleto.platform.android.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.drarano.dviewcam.R;
import com.ralleto.liveviewer.ds.EventInfo;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.util.Toolkit;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored push events of one server (extra "ServerIndex" = index in app.serverList), in the
 * order of app.pushNotifyEventList, which keeps the newest first. Read events are grey. Tapping an
 * event marks it read, saves the list and plays the event's recording in
 * PushNotificationPlayActivity.
 */
public class PushNotificationEventsActivity extends SherlockActivity {

	private NuApplication app;

	/** Id of the listed server; null lists nothing. */
	private String serverId;

	/** The listed events, the same objects as in app.pushNotifyEventList. */
	private final List<EventInfo> events = new ArrayList<EventInfo>();

	private EventAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_notification_events_activity);
		app = (NuApplication) getApplication();

		int serverIndex = getIntent().getIntExtra("ServerIndex", -1);
		// A missing or out-of-range index leaves serverId null, and only the empty view shows.
		if (serverIndex >= 0 && serverIndex < app.serverList.size()) {
			serverId = app.serverList.get(serverIndex).getServerId();
		}
		getSupportActionBar().setTitle(R.string.msg_event_list);

		ListView listView = (ListView) findViewById(R.id.push_event_list);
		listView.setEmptyView(findViewById(R.id.push_event_empty));
		adapter = new EventAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes events directly, the same as getItemId.
				openEvent(events.get(position));
			}
		});
		fillEvents();
	}

	@Override
	public void onResume() {
		super.onResume();
		NuApplication.setEventlistActivity(this);
		NuApplication.setCurrentActivity(this);
		fillEvents();
	}

	@Override
	public void onPause() {
		super.onPause();
		NuApplication.setEventlistActivity(null);
		// Both registrations are undone on pause, so push updates no longer reach this screen
		// while it is hidden.
		app.resetCurrentActivity(this);
	}

	/**
	 * Re-reads the event list and shows it. The push receivers call this, also from worker
	 * threads, so the work is done on the UI thread.
	 */
	public void reloadEventList() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fillEvents();
			}
		});
	}

	private void fillEvents() {
		// The list is rebuilt from scratch each time, so entries removed from the application list
		// disappear and the order follows it.
		events.clear();
		if (serverId != null) {
			for (EventInfo ei : app.pushNotifyEventList) {
				if (serverId.equals(ei.getServerID())) {
					events.add(ei);
				}
			}
		}
		// Called after the list changes, on the UI thread, so the ListView never shows a count
		// that differs from events.
		adapter.notifyDataSetChanged();
	}

	/** Marks the event read, saves the list and plays the event. */
	private void openEvent(EventInfo ei) {
		// Every field is passed back unchanged except the last one, true, which is the read flag
		// shown by getIsRead.
		ei.setEventInfo(ei.getEventMsg(), ei.getNamelist(), ei.getServerID(), ei.getCameraID(),
				ei.getEventTime(), ei.getEventDate(), ei.getEventType(), true);
		// Saved before playback starts, so the read mark is kept even if playback fails.
		app.savePushNotifyEventList();
		adapter.notifyDataSetChanged();

		Toolkit.isSingleView = true;
		Toolkit.inEventViewMode = true;

		Bundle bundle = new Bundle();
		// parseInt throws NumberFormatException for a camera id that is not a number; it is not
		// caught here.
		bundle.putInt("CameraId", Integer.parseInt(ei.getCameraID()));
		bundle.putString("Date", ei.getEventDate());
		bundle.putString("Time", ei.getEventTime());
		bundle.putString("ServerId", ei.getServerID());
		bundle.putString("UserName", ei.getNamelist());
		bundle.putBoolean("NoEventViewMode", false);
		Intent intent = new Intent(this, PushNotificationPlayActivity.class);
		// as the push alert does: a distinct intent each time
		intent.setAction("" + Math.random());
		// REORDER_TO_FRONT brings a running play screen forward, where onNewIntent receives the
		// new event, instead of stacking a second one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private class EventAdapter extends BaseAdapter {

		private final LayoutInflater inflater;

		/** Text colours of a fresh row, used for unread events. */
		private ColorStateList unreadColors;

		EventAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return events.size();
		}

		@Override
		public Object getItem(int position) {
			return events.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = inflater.inflate(R.layout.activity_pushnotification_events_item, parent, false);
			}
			TextView item = (TextView) v.findViewById(R.id.item);
			// Captured on the first call, when the row is freshly inflated and not yet grey.
			// Recycled rows keep their old colour, which is why every row sets its colour each
			// time.
			if (unreadColors == null) {
				unreadColors = item.getTextColors();
			}
			EventInfo ei = events.get(position);
			item.setText(ei.getEventMsg());
			if (ei.getIsRead()) {
				item.setTextColor(Color.GRAY);
			} else {
				item.setTextColor(unreadColors);
			}
			return v;
		}
	}
}
