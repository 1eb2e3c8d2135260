/*
 * Receives push messages through the GCM base service and turns each one into a readable event
 * message, an event-list entry, a system notification and, when the app is in front, an alert
 * activity. onMessage copies the intent extras into instance fields and drops messages whose
 * server id is not in the application's server list. It then fills the template chosen by event
 * type with the ">>"-separated values from the message extra. generateNotification reads those
 * same fields, including noEventViewMode, so it depends on them having been set by the current
 * push. The other callbacks only log and relay registration, deletion and error events.
 */
package com.ralleto.platform.android.receiver;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.drarano.dviewcam.R;
import com.google.android.gcm.GCMBaseIntentService;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.PushNotificationCommonUtilities;
import com.ralleto.platform.android.app.PushNotificationAlertActivity;
import com.ralleto.platform.android.app.PushNotificationPlayActivity;
import com.ralleto.platform.android.app.ServerListActivity;
import com.ralleto.util.Toolkit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NuuoGCMIntentService extends GCMBaseIntentService 
{
	private static final String TAG = "GCMIntentService";
	private String userName;
	private NuApplication app; 
	private RemoteServer server;
	private String time;
	private String date;
	private String serverName;
	private String serverId;
	private String cameraId;
	/**
	 * Set again for each message. It is true when the application says this event type and camera
	 * should not go into the event list, and it steers both the notification target and the popup
	 * choice.
	 */
	boolean noEventViewMode = false;
	
	/**
	 * Templates keyed by the event_action_type extra. Each %@ is a slot that onMessage fills in
	 * order, so the number and order of ">>" values sent must match the template's slots. A type
	 * missing from this map causes the message to be dropped.
	 */
	Map<String, String> eventMap = new HashMap<String, String>();
	
	public NuuoGCMIntentService() 
	{	
		super(PushNotificationCommonUtilities.SENDER_ID);	
		eventMap.put("CameraEvent1", "%@,\nCamera %@ (%@) disconnected at %@ on %@. -- Message sent from %@.");
		eventMap.put("CameraEvent2", "%@,\nCamera %@ (%@) detected general motion at %@ on %@. -- Message sent from %@.");
		eventMap.put("CameraEvent3", "%@,\nInput #%@ (%@) of Camera %@ (%@) was triggered at %@ on %@. -- Message sent from %@.");
		eventMap.put("CameraEvent4", "%@,\nCamera %@ (%@) detected foreign object at %@ on %@. -- Message sent from %@.");
		eventMap.put("CameraEvent5", "%@,\nCamera %@ (%@) detected missing object at %@ on %@. -- Message sent from %@.");
		eventMap.put("CameraEvent6", "%@,\nCamera %@ (%@) detected focus lost at %@ on %@. -- Message sent from %@.");
		eventMap.put("CameraEvent7", "%@,\nCamera %@ (%@) detected camera occlusion at %@ on %@. -- Message sent from %@.");
		eventMap.put("CameraEvent8", "%@,\nCamera %@ (%@) detected Edge Motion(Any Zone) at %@ on %@. -- Message sent from %@.");
		eventMap.put("IOEvent1", "%@,\nInput #%@ (%@) of I/O box %@ (%@) was triggered at %@ on %@. -- Message sent from %@.");
		eventMap.put("IOEvent2", "%@,\nI/O box (%@) disconnected at %@ on %@. -- Message sent from %@.");
		eventMap.put("SystemEvent1", "%@,\nAn error occurred on disk %@ at %@ on %@. -- Message sent from %@.");
		eventMap.put("SystemEvent2", "%@,\nA daily report sent at %@ on %@. -- Message sent from %@.");
		eventMap.put("SystemEvent3", "%@,\nAuto backup failed at %@ on %@. -- Message sent from %@.");
		eventMap.put("SystemEvent4", "%@,\nAuto backup process stopped before finish at %@ on %@. -- Message sent from %@.");
		eventMap.put("SystemEvent5", "%@,\nServer powered on automatically at %@ on %@. -- Message sent from %@.");
		eventMap.put("SystemEvent6", "%@,\nServer powered off due to overheat at %@ on %@. -- Message sent from %@.");
		eventMap.put("SystemEvent7", "%@,\nAn error occurred on system at %@ on %@. -- Message sent from %@.");
		eventMap.put("SystemEvent8", "%@,\nServer resource depleted at %@ on %@. -- Message sent from %@.");
		eventMap.put("SystemEvent9", "%@,\nNetwork congestion at %@ on %@. -- Message sent from %@.");
		eventMap.put("SystemEvent10", "%@,\nDisk space exhausted at %@ on %@. -- Message sent from %@.");
		eventMap.put("ServiceEvent1", "%@,\nThe push notification service will be disconnected in %@ day(s). Please log in to your device to renew the period of validity. -- Message sent from %@.");
		eventMap.put("ServiceEvent2", "%@,\nTest message send at %@ on %@. -- Message sent from %@.");
		
		eventMap.put("PosEvent1", "%@,\nDevice %@ detected Transaction Start at %@ on %@. -- Message sent from %@.");
		eventMap.put("PosEvent2", "%@,\nDevice %@ detected Transaction End at %@ on %@. -- Message sent from %@.");
		eventMap.put("PosEvent3", "%@,\nDevice %@ detected Open Cash Drawer at %@ on %@. -- Message sent from %@.");
		eventMap.put("PosEvent4", "%@,\nDevice %@ detected Connection Lost at %@ on %@. -- Message sent from %@.");
		eventMap.put("PosEvent5", "%@,\nDevice %@ detected User Defined 1 at %@ on %@. -- Message sent from %@.");
		eventMap.put("PosEvent6", "%@,\nDevice %@ detected User Defined 2 at %@ on %@. -- Message sent from %@.");
		eventMap.put("PosEvent7", "%@,\nDevice %@ detected User Defined 3 at %@ on %@. -- Message sent from %@.");
		eventMap.put("PosEvent8", "%@,\nDevice %@ detected User Defined 4 at %@ on %@. -- Message sent from %@.");
		eventMap.put("PosEvent9", "%@,\nDevice %@ detected User Defined 5 at %@ on %@. -- Message sent from %@.");
		eventMap.put("PosEvent10", "%@,\nDevice %@ detected User Defined 6 at %@ on %@. -- Message sent from %@.");
		eventMap.put("PosEvent11", "%@,\nDevice %@ detected User Defined 7 at %@ on %@. -- Message sent from %@.");
		eventMap.put("PosEvent12", "%@,\nDevice %@ detected User Defined 8 at %@ on %@. -- Message sent from %@.");
		eventMap.put("PosEvent13", "%@,\nDevice %@ detected User Defined 9 at %@ on %@. -- Message sent from %@.");
		eventMap.put("PosEvent14", "%@,\nDevice %@ detected User Defined 10 at %@ on %@. -- Message sent from %@.");
		
		eventMap.put("IvsEvent1", "%@,\nDevice %@ detected %@ Tamper at %@ on %@. -- Message sent from %@.");
		eventMap.put("IvsEvent2", "%@,\nDevice %@ detected %@ Presence at %@ on %@. -- Message sent from %@.");
		eventMap.put("IvsEvent3", "%@,\nDevice %@ detected %@ Dwell at %@ on %@. -- Message sent from %@.");
		eventMap.put("IvsEvent4", "%@,\nDevice %@ detected %@ Enter at %@ on %@. -- Message sent from %@.");
		eventMap.put("IvsEvent5", "%@,\nDevice %@ detected %@ Exit at %@ on %@. -- Message sent from %@.");
		eventMap.put("IvsEvent6", "%@,\nDevice %@ detected %@ Appear at %@ on %@. -- Message sent from %@.");
		eventMap.put("IvsEvent7", "%@,\nDevice %@ detected %@ Disappear at %@ on %@. -- Message sent from %@.");
		eventMap.put("IvsEvent8", "%@,\nDevice %@ detected %@ Stopped at %@ on %@. -- Message sent from %@.");
		eventMap.put("IvsEvent9", "%@,\nDevice %@ detected %@ Direction Filter at %@ on %@. -- Message sent from %@.");
		eventMap.put("IvsEvent10", "%@,\nDevice %@ detected %@ Speed Filter at %@ on %@. -- Message sent from %@.");
		eventMap.put("IvsEvent11", "%@,\nDevice %@ detected %@ Tailgating at %@ on %@. -- Message sent from %@.");
		eventMap.put("IvsEvent12", "%@,\nDevice %@ detected %@ Counting Line DirectA at %@ on %@. -- Message sent from %@.");
		eventMap.put("IvsEvent13", "%@,\nDevice %@ detected %@ Counting Line DirectB at %@ on %@. -- Message sent from %@.");
		eventMap.put("IvsEvent14", "%@,\nDevice %@ detected %@ Abandoned/Remove object at %@ on %@. -- Message sent from %@.");
		
		eventMap.put("EdgeEvent", "%@,\nCamera %@ (%@) detected %@ at %@ on %@. -- Message sent from %@.");

	}

	@Override
	protected void onRegistered(Context context, String registrationId) 
	{
		Log.i(TAG, "Device registered: regId = " + registrationId);		
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) 
	{
		Log.i(TAG, "Device unregistered");		
	}

	@Override
	protected void onMessage(Context context, Intent intent) 
	{
		Log.i(TAG, "Received message");		
		
		// Every field is overwritten on each push and keeps its value afterwards, where
		// generateNotification reads it.
		userName = intent.getStringExtra("user_name_list");
		time = intent.getStringExtra("event_occured_time");
		date = intent.getStringExtra("event_occured_date");
		serverName = intent.getStringExtra("server_name");
		serverId = intent.getStringExtra("server_identification");
		cameraId = intent.getStringExtra("associated_camera_id");
		String eventType = intent.getStringExtra("event_action_type");
		app = (NuApplication)getApplication();
		// Pushes for servers that are not in the local server list are ignored before any parsing.
		// This also ensures serverId is non-null for the compareTo in the popup condition.
		if(this.isExistServer(serverId) == false)
		{
			return;
		}
		String replaceString = intent.getStringExtra("message");
		// A null type, or a type with no entry in eventMap, gives a null template, and the message
		// is dropped.
		String message = eventType != null ? eventMap.get(eventType) : null;
		if(message == null || replaceString == null)
		{
			return;
		}
		/*
		e.g.
		a>>b>>c>>d>>e...
		
		"EventN..%@_%@_%@_%@_%@_%@_%@.
		   0          1    2   3   4   5*/
		String[] replaceArray = replaceString.split(">>");
		// Each pass keeps the text before the first %@, appends the next piece, then appends the
		// text after the two placeholder characters. The n-th %@ therefore receives the n-th
		// piece; missing pieces become empty strings and extra pieces are ignored. For example,
		// SystemEvent3 with message "u>>t>>d>>s" becomes "u,\nAuto backup failed at t on d. --
		// Message sent from s."
		int index = 0;
		while(message.indexOf("%@") != -1)
		{
			// The loop guard ensures indexOf is at least 0, so location always ends up at the
			// placeholder's position; a placeholder at position 0 just keeps the initial 0.
			int location = 0;
			if(message.indexOf("%@") > 0)
				location = message.indexOf("%@");
			String tempString = message.substring(message.indexOf("%@") + 2, message.length());
			String tempMsg = message.substring(0,location);
			tempMsg += (index < replaceArray.length) ? replaceArray[index] : "";
			tempMsg += tempString;
			message = tempMsg;
			index++;
		}
		noEventViewMode = false;
		if(app.isNeedWriteEventList(eventType, cameraId))	//If user is set this event need to display, then save to event list. 
		{
			boolean eventSortResult = false;
			
			// savePushNotifyEventList runs only when the insert reports true.
			eventSortResult = app.insertPushNotifyEventList(message, userName, serverId, cameraId, time, date, eventType);
			if(eventSortResult)
				app.savePushNotifyEventList();
		}
		else
			noEventViewMode = true;			
		// The notification condition below reduces to this: notify unless the event is kept out of
		// the event list while the app is in the foreground.
		PushNotificationCommonUtilities.displayMessage(context, message);
		// notifies user
		if((noEventViewMode)&&(!this.isAppOnForeground(context)) || (!noEventViewMode))
			generateNotification(context, message);
		//Pops up a Dialog to ask whether to switch to Event View Mode.
		if((this.isAppOnForeground(context)) && (((!Toolkit.inEventViewMode)||(Toolkit.server != null && serverId.compareTo( Toolkit.server.getServerId()) != 0)) && !Toolkit.loginInProgress && !Toolkit.isInPlaybackSetting && !Toolkit.playbackConnecting)
				|| (noEventViewMode && this.isAppOnForeground(context) && !Toolkit.loginInProgress))
		{
			// Reached in two cases. In the first, the app is in front, the user is either outside
			// event view mode or watching a different server, and no login, playback setting or
			// playback connection is in progress. In the second, the event is kept out of the
			// list, the app is in front and no login is running. CameraId becomes -1 when absent,
			// and a non-numeric id makes parseInt throw NumberFormatException.
			Bundle mBundle = new Bundle();				
			Intent popupPlaybackIntent = new Intent(context, PushNotificationAlertActivity.class);
			//add new bundle
			mBundle.putInt("CameraId", (cameraId == null || cameraId.isEmpty() ? -1 : Integer.parseInt(cameraId)));
			mBundle.putString("Date", date);
			mBundle.putString("Time", time);
			mBundle.putString("ServerId", serverId);
			mBundle.putString("UserName", userName);
			mBundle.putBoolean("NoEventViewMode", noEventViewMode);
			mBundle.putBoolean("LoginFromPush", true);
			mBundle.putString("Message", message);
			popupPlaybackIntent.putExtras(mBundle);
			
			// NEW_TASK is required because a Service, not an Activity, starts this activity.
			// NO_HISTORY keeps the alert off the back stack once the user leaves it.
			popupPlaybackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			popupPlaybackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			popupPlaybackIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(popupPlaybackIntent);
			// Returning here skips the event-list reload below, so the list is reloaded only when
			// no popup is shown.
			return;
		}
		//If it is in event view mode, re-arrange list and display.
		if(app.getEventlistActivity() != null)
		{
			// The refresh happens only when an event-list screen is registered with the
			// application.
			app.getEventlistActivity().reloadEventList(); 
		}
		
	}

	@Override
	protected void onDeletedMessages(Context context, int total) 
	{
		Log.i(TAG, "Received deleted messages notification");
		// The gcm_deleted string is formatted with the number of messages the server discarded.
		// The notification reuses the field values left by the last onMessage, or nulls if no push
		// has arrived yet.
		String message = getString(R.string.gcm_deleted, total);
		PushNotificationCommonUtilities.displayMessage(context, message);
		// notifies user
		generateNotification(context, message);		
	}

	@Override
	public void onError(Context context, String errorId) 
	{
		Log.i(TAG, "Received error: " + errorId);
		PushNotificationCommonUtilities.displayMessage(context, getString(R.string.gcm_error, errorId));
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) 
	{
		Log.i(TAG, "Received recoverable error: " + errorId);
		PushNotificationCommonUtilities.displayMessage(context, getString(R.string.gcm_recoverable_error, errorId));
		// The base class's return value decides whether the registration is retried.
		return super.onRecoverableError(context, errorId);
	}
	
	/**
	 * Builds a notification with sound and vibration. Tapping it opens ServerListActivity when the
	 * app is in the background and the event is not listed, and PushNotificationPlayActivity
	 * otherwise. It carries the same extras as the popup except the message text. Package types 1
	 * to 4 choose their icon; any other type keeps the default icon.
	 */
	private void generateNotification(Context context, String message)
	{
		int icon = R.drawable.icon;
		
		if(NuApplication.packageType == 1)
			icon = R.drawable.icon;
		else if(NuApplication.packageType == 2)
			icon = R.drawable.inologo_icon;
		else if(NuApplication.packageType == 4)
			icon = R.drawable.inetgear_icon;
		else if(NuApplication.packageType == 3)
			icon = R.drawable.idlink_icon;
				
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon, message, when);
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;		
		String title = context.getString(R.string.app_name);		
		Context newContent = this.getApplicationContext();
		Bundle mBundle = new Bundle();			
		Intent notificationIntent;
		if(!this.isAppOnForeground(newContent) && noEventViewMode)
		{
			notificationIntent = new Intent(newContent, ServerListActivity.class);
		}
		else
			notificationIntent = new Intent(newContent, PushNotificationPlayActivity.class);

		//add new bundle
		mBundle.putInt("CameraId", (cameraId == null || cameraId.isEmpty() ? -1 : Integer.parseInt(cameraId)));
		mBundle.putString("Date", date);
		mBundle.putString("Time", time);
		mBundle.putString("ServerId", serverId);
		mBundle.putString("UserName", userName);		
		mBundle.putBoolean("LoginFromPush", true);		
		mBundle.putBoolean("NoEventViewMode", noEventViewMode);
		notificationIntent.putExtras(mBundle);
		
		// A random action makes each intent differ under Intent.filterEquals. Without it,
		// PendingIntent.getActivity with request code 0 and no flags would return an earlier
		// PendingIntent that still holds the old extras.
		notificationIntent.setAction("" + Math.random());
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent intent = PendingIntent.getActivity(newContent, 0, 
				notificationIntent, 0);
		notification.setLatestEventInfo(newContent, title, message, intent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// The fixed id 1 makes each new notification replace the previous one, so only the latest
		// push is shown.
		notificationManager.notify(1, notification);
	}
	
	/**
	 * Returns true when some running process named after this package has foreground importance. A
	 * null process list counts as background.
	 */
	private boolean isAppOnForeground(Context context) 
	{
	    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
	    if (appProcesses == null) 
	    {
	        return false;
	    }
	    final String packageName = context.getPackageName();
	    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) 
	    {
	        if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) 
	        {
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * Searches app.serverList linearly for an exact id match, skipping entries whose id is null; a
	 * null pushServerID returns false. app must be set before this is called, as onMessage does.
	 */
	private boolean isExistServer(String pushServerID)
	{
		if(pushServerID != null)
		{
			for(int i =0; i< app.serverList.size(); i++)
			{
				if(app.serverList.get(i).getServerId() != null && (pushServerID.compareTo(app.serverList.get(i).getServerId()) == 0))
				{
					return true;	
				}
			}
			return false;
		}
		return false;
	}
}
