package com.ralleto.platform.android.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.drarano.dviewcam.R;
import com.ralleto.util.Toolkit;

/**
 * The signed-in user account (Toolkit.emailSetting); "Log out" forgets the saved account.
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

		findViewById(R.id.account_logout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toolkit.saveData(UserAccountActivity.this, null, null);
				finish();
			}
		});
	}
}
