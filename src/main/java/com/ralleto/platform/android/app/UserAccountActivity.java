/*
 * Shows the signed-in email, first loading the stored settings with Toolkit.readData when the
 * static field is still unset.
 */
package com.ralleto.platform.android.app;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.drarano.dviewcam.R;
import com.ralleto.util.Toolkit;

/**
 * The signed-in user account (Toolkit.emailSetting).
 */
public class UserAccountActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_account);
		setTitle(R.string.login_title);

		if (Toolkit.emailSetting == null) {
			Toolkit.readData(this);
		}
		((TextView) findViewById(R.id.account_email)).setText(Toolkit.emailSetting);
	}
}
