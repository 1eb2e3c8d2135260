/*
 * Turns push-service text messages into user-facing event alerts. onTextMessage reads event
 * details from the message's custom JSON, picks a template by event type, and fills the template's
 * "%@" placeholders in order with the ">>"-separated parts of the message content. The filled text
 * is stored in the application's event list when the application asks for that. It is then posted
 * as a system notification and, depending on foreground state and the flags held in Toolkit,
 * either shown in an alert activity or used to reload an open event list. The parsed event fields
 * live on the receiver instance, so generateNotification and the alert intent reuse them after
 * parsing.
 */
package com.ralleto.platform.android.receiver;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.drarano.dviewcam.R;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.app.PushNotificationAlertActivity;
import com.ralleto.platform.android.app.PushNotificationPlayActivity;
import com.ralleto.platform.android.app.ServerListActivity;
import com.ralleto.util.Toolkit;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class XgMessageReceiver extends XGPushBaseReceiver
{
    public static final String LogTag = "TPushReceiver";

    /**
     * Holds the context of the most recent text message; onTextMessage writes it before any
     * parsing.
     */
    static Context appContext = null;

    private NuApplication app;

    private Intent intent = new Intent("com.qq.xgdemo.activity.UPDATE_LISTVIEW");

    private RemoteServer server;

    /**
     * Template table keyed by the event_action_type value from the custom JSON; onTextMessage
     * rebuilds it on every call, before the null checks.
     */
    Map<String,String> eventMap;

    /**
     * These event fields are filled from the custom JSON in onTextMessage and read again by
     * generateNotification. A field keeps its previous value when its key is not read.
     */
    private String userName;

    private String time;

    private String date;

    private String serverId;

    private String cameraId;

    private String eventType;

    private String serverName;

    /**
     * Set when the application declines to store the event. It then limits the notification to the
     * background case and sends a tapped notification to the server list instead of playback.
     */
    boolean noEventViewMode = false;

    private void show(Context context, String text)
    {

    }

    /**
     * Tag, click, show and registration callbacks from the push service are ignored; only text
     * messages are handled.
     */
    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName)
    {}

    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult message)
    {}

    @Override
    public void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt)
    {}

    @Override
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message)
    {}

    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName)
    {}

    /**
     * Parsing must finish before generateNotification runs, because that method reads cameraId,
     * date, time, serverId and userName from the fields set here.
     */
    @Override
    public void onTextMessage(Context context, XGPushTextMessage message)
    {
        eventMap = new HashMap<String,String>();
        // Each template's first placeholder takes the first content part. The count of
        // placeholders differs per type, and content parts are consumed strictly in template
        // order.
        eventMap.put("CameraEvent1", "%@,\nCamera %@ (%@) disconnected at %@ on %@. -- Message sent from %@.") ;
        eventMap.put("CameraEvent2", "%@,\nCamera %@ (%@) detected general motion at %@ on %@. -- Message sent from %@.");
        eventMap.put("CameraEvent3", "%@,\nInput #%@ (%@) of Camera %@ (%@) was triggered at %@ on %@. -- Message sent from %@.");
        eventMap.put("CameraEvent4", "%@,\nCamera %@ (%@) detected foreign object at %@ on %@. -- Message sent from %@.");
        eventMap.put("CameraEvent5", "%@,\nCamera %@ (%@) detected missing object at %@ on %@. -- Message sent from %@.");
        eventMap.put("CameraEvent6", "%@,\nCamera %@ (%@) detected focus lost at %@ on %@. -- Message sent from %@.");
        eventMap.put("CameraEvent7", "%@,\nCamera %@ (%@) detected camera occlusion at %@ on %@. -- Message sent from %@.");
        eventMap.put("IOEvent1", "%@,\nInput #%@ (%@) of I/O box %@ (%@) was triggered at %@ on %@. -- Message sent from %@.") ;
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
        eventMap.put("ServiceEvent1", "%@,\nThe push notification service will terminate in %@ day(s). Please log in to your device to renew the period of validity. \u5699\u8e10\ufffd\ue886\u856d\ufffd\ufffd\uea56\u90ed\u5699\u8ce1\uee5f\u8c72\uf4c9\ued26\u5699\u8e10\ufffd\ue7e9\u856dessage sent from %@.");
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
        // EdgeEvent has seven placeholders, one more than the plain camera events, so it can carry
        // the name of the detected event.
        eventMap.put("EdgeEvent","%@,\nCamera %@ (%@) detected %@ at %@ on %@. -- Message sent from %@.");

        // A null context or message ends handling with nothing stored or shown.
        if (context == null || message == null)
            return;

        appContext = context;

        // The visible content carries the placeholder values joined by ">>"; the custom content
        // carries the JSON metadata.
        String replaceString = message.getContent();

        if(replaceString!=null)
        {
            JSONObject extraJson = null;

            if(replaceString!=null)
            {
                try
                {
                    // Malformed custom content leaves extraJson null, so the field reads below are
                    // skipped and the fields keep their earlier values.
                    extraJson = new JSONObject(message.getCustomContent());
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                if(extraJson!=null)
                {
                    try
                    {
                        // getString throws on the first absent key, so the keys after it are not
                        // read and keep the values they had before this message.
                        userName = extraJson.getString("user_name_list");
                        time = extraJson.getString("event_occured_time");
                        date =  extraJson.getString("event_occured_date");
                        serverId = extraJson.getString("server_identification");
                        cameraId = extraJson.getString("associated_camera_id");
                        eventType = extraJson.getString("event_action_type");
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                }
            }
                // A null or unknown eventType yields no template, and the message is dropped
                // before anything is stored or shown.
                String eventMessage = eventMap.get(eventType);
                if (eventMessage == null)
                    return;
                // Example: for IOEvent2 with content "u1>>Box1>>09:30>>d1>>S1", the five
                // placeholders take the five parts in turn, giving "u1,\nI/O box (Box1)
                // disconnected at 09:30 on d1. -- Message sent from S1."
                String[] replaceArray = replaceString.split(">>");
                int index = 0;
                // Fill each "%@" placeholder in turn with the next ">>"-separated part of the content
                while(true)
                {
                    if(eventMessage.indexOf("%@")==-1)
                    {
                        break;
                    }
                    else
                    {
                        int location = 0;
                        // The -1 case has already left the loop, so location always ends up equal
                        // to the first index of "%@".
                        if(eventMessage.indexOf("%@")<=0)
                        {
                            location = 0;
                        }
                        else
                        {
                            location = eventMessage.indexOf("%@");
                        }
                        String tempString = eventMessage.substring(eventMessage.indexOf("%@")+2, eventMessage.length());
                        // Once the parts run out, the remaining placeholders become empty strings,
                        // and extra parts are unused. The rebuilt text is rescanned from the
                        // start, so a part that itself contains "%@" gets filled by a later part.
                        String tempMsg = eventMessage.substring(0,location) + (index < replaceArray.length ? replaceArray[index] : "");
                        eventMessage = tempMsg + tempString;
                        index++;
                    }
                }
                // The application context must be a NuApplication, or this cast throws
                // ClassCastException.
                app =(NuApplication) context.getApplicationContext();

                // The application decides per event type and camera whether the event belongs in
                // the stored list. The list is persisted only when the insert reports success.
                if(app.isNeedWriteEventList(eventType,cameraId))
                {
                    boolean result = app.insertPushNotifyEventList(
                            eventMessage,
                            userName,
                            serverId,
                            cameraId,
                            time,
                            date,
                            eventType);
                    if(result)
                        app.savePushNotifyEventList();
                }
                else
                {
                    noEventViewMode = true;
                }
                // Equivalent to !noEventViewMode or the app being in the background. A stored
                // event always posts a notification; an unstored one posts a notification only
                // while the app is in the background.
                if ((noEventViewMode && !isAppOnForeground(context)) || !noEventViewMode)
                {
                    generateNotification(context,eventMessage);
                }
                // The alert opens when the app is in the foreground and it is not in event view
                // mode, or is viewing a different server than serverId, with no login, playback
                // setting or playback connection in progress. For an unstored event, the
                // foreground and no-login conditions are enough.
                if((isAppOnForeground(context) &&
                    (!Toolkit.inEventViewMode || (Toolkit.server!=null && serverId.compareTo(Toolkit.server.getServerId())!=0))
                    && !Toolkit.loginInProgress && !Toolkit.isInPlaybackSetting && !Toolkit.playbackConnecting)
                    || (noEventViewMode && isAppOnForeground(context) && !Toolkit.loginInProgress))
                {
                    Bundle bundle = new Bundle();
                    Intent intentAlert = new Intent(context, PushNotificationAlertActivity.class);
                    // parseInt throws NumberFormatException when cameraId is not a decimal
                    // integer, and that ends the handling of this message.
                    bundle.putInt("CameraId", Integer.parseInt(cameraId));
                    bundle.putString("Date", date);
                    bundle.putString("Time", time);
                    bundle.putString("ServerId", serverId);
                    bundle.putString("UserName", userName);
                    bundle.putBoolean("NoEventViewMode",noEventViewMode);
                    bundle.putBoolean("LoginFromPush", true);
                    bundle.putString("Message",eventMessage);
                    intentAlert.putExtras(bundle);

                    // NEW_TASK is needed to start an activity from a receiver context. CLEAR_TOP
                    // removes activities above an existing instance of the alert, and NO_HISTORY
                    // keeps the alert out of the back stack once the user leaves it.
                    intentAlert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intentAlert.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentAlert.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    context.startActivity(intentAlert);
                }
                else if ( app.getEventlistActivity() != null)
                {
                    // With no alert shown, an open event list screen reloads so that a newly
                    // stored event appears.
                    app.getEventlistActivity().reloadEventList();
                }

        }
    }

    /**
     * Posts one system notification for the filled message, using the event fields already parsed
     * by onTextMessage.
     */
    private void generateNotification(Context context, String message)
    {
        int icon = R.drawable.icon;

        // packageType picks the branded icon; type 1 and any value outside 1 to 4 keep the default
        // icon.
        if (NuApplication.packageType == 1)
        {
            icon = R.drawable.icon;
        }
        else if (NuApplication.packageType == 2)
        {
            icon = R.drawable.inologo_icon;
        }
        else if (NuApplication.packageType == 4)
        {
            icon = R.drawable.inetgear_icon;
        }
        else if (NuApplication.packageType == 3)
        {
            icon = R.drawable.idlink_icon;
        }

        long  when = System.currentTimeMillis();

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the older Notification constructor with setLatestEventInfo; the message also serves
        // as ticker text.
        Notification notification = new Notification(icon, message, when);
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        String title = context.getString(R.string.app_name);
        Intent notificationIntent;
        Bundle bundle = new Bundle();

        // Tapping leads to playback unless the event was not stored and the app is in the
        // background, in which case it leads to the server list.
        if(isAppOnForeground(context) || !noEventViewMode )
        {
            notificationIntent = new Intent(context, PushNotificationPlayActivity.class);
        }
        else
        {
            notificationIntent = new Intent(context, ServerListActivity.class);
        }
        // Fails the same way as the alert bundle when cameraId is not numeric, so no notification
        // is posted.
        bundle.putInt("CameraId",Integer.parseInt(cameraId));
        bundle.putString("Date",date);
        bundle.putString("Time",time);
        bundle.putString("ServerId",serverId);
        bundle.putString("UserName",userName);
        bundle.putBoolean("LoginFromPush", true);
        bundle.putBoolean("NoEventViewMode",noEventViewMode);
        notificationIntent.putExtras(bundle);
        // A random action makes each intent distinct, so PendingIntent.getActivity with request
        // code 0 and flags 0 creates a new pending intent rather than matching an earlier one that
        // carries the previous event's extras.
        notificationIntent.setAction("" + Math.random());
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                                                                0,
                                                                notificationIntent,
                                                                0);

        notification.setLatestEventInfo(context, title, message, pendingIntent);
        // The notification is dismissed when it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The fixed id 1 makes each new event replace the previous notification instead of
        // stacking beside it.
        nm.notify(1, notification);

    }

    /**
     * Unregistration results are ignored like the other result callbacks.
     */
    @Override
    public void onUnregisterResult(Context context, int errorCode)
    { }

    /**
     * Returns true only when a process named after this package has foreground importance; a null
     * process list counts as background. The state is queried afresh on every call, so the several
     * calls in onTextMessage can disagree if the state changes between them.
     */
    private boolean isAppOnForeground(Context context)
    {
        boolean isOnForeground = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
        {
            return isOnForeground;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
        {
            if ((appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) && appProcess.processName.equals(packageName))
            {
                isOnForeground = true;
                break;
            }
        }
        return isOnForeground;
    }
}
