/*
 * Shows the out-of-quota warning once for each start command and then stops itself; it allows no
 * binding, and START_NOT_STICKY means it is not restarted after being killed.
 */
package com.ralleto.platform.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.drarano.dviewcam.R;
import com.ralleto.platform.android.NuApplication;

/**
 * Started by NuApplication.popAlertdialog when the P2P relay quota runs out: shows the
 * out-of-quota alert over the current activity (a toast when none is shown) and stops.
 */
public class P2pAlertService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Activity activity = ((NuApplication) getApplication()).getCurrentActivity();
		// A finishing activity can no longer host a dialog window, so that case falls back to the
		// toast, as does having no current activity.
		if (activity != null && !activity.isFinishing()) {
			new AlertDialog.Builder(activity)
				.setTitle(R.string.msg_warning)
				.setMessage(R.string.msg_event_out_of_quota)
				.setNeutralButton(R.string.msg_ok, null)
				.show();
		} else {
			Toast.makeText(this, R.string.msg_event_out_of_quota, Toast.LENGTH_LONG).show();
		}
		// stopSelf with the start id stops the service only if no newer start command has arrived
		// since.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
