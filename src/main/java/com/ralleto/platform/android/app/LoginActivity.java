/*
 * Collects an e-mail and password and posts them through the application's Volley request queue. A
 * JSON reply whose "error" is false stores the credentials and replaces this screen with the
 * account screen. The button stays disabled while one request is out and is re-enabled by
 * whichever listener answers, so a click sends at most one request at a time. Every other outcome
 * ends at the failure text: "error" true, a reply that is not readable JSON, or a network error.
 */
package com.ralleto.platform.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.drarano.dviewcam.R;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.util.Toolkit;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in to the user account: e-mail and password are posted to the account service
 * (ServerListActivity.URL_USER_LOGIN, the form fields ServerListActivity.checkLogin posts); on success they are
 * saved with Toolkit.saveData and the account screen opens. Extra "LoginFail" (true) shows the
 * failure text at once. A link opens ForgetActivity.
 */
public class LoginActivity extends SherlockActivity {

	private NuApplication app;
	private EditText inputEmail;
	private EditText inputPassword;
	private TextView failText;
	private Button btnLogin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		setTitle(R.string.login_title);
		app = (NuApplication) getApplication();

		inputEmail = (EditText) findViewById(R.id.login_email);
		inputPassword = (EditText) findViewById(R.id.login_password);
		failText = (TextView) findViewById(R.id.login_fail);
		btnLogin = (Button) findViewById(R.id.login_button);

		// Prefills the e-mail stored by an earlier login; the password field is never filled in
		// here.
		if (Toolkit.emailSetting != null) {
			inputEmail.setText(Toolkit.emailSetting);
		}
		// The extra is absent on a normal start, so the failure text stays hidden unless the
		// caller asked for it.
		failText.setVisibility(getIntent().getBooleanExtra("LoginFail", false) ? View.VISIBLE : View.GONE);

		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Hides an earlier failure before the new attempt; the e-mail is trimmed but the
				// password is sent exactly as typed, spaces included.
				failText.setVisibility(View.GONE);
				login(inputEmail.getText().toString().trim(), inputPassword.getText().toString());
			}
		});
		findViewById(R.id.login_forget).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, ForgetActivity.class));
			}
		});
	}

	private void login(final String email, final String password) {
		btnLogin.setEnabled(false);
		StringRequest strReq = new StringRequest(Request.Method.POST, ServerListActivity.URL_USER_LOGIN, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				btnLogin.setEnabled(true);
				try {
					JSONObject jObj = new JSONObject(response);
					// getBoolean throws JSONException when "error" is missing or is not a boolean,
					// which lands in the catch and so at the failure text.
					if (!jObj.getBoolean("error")) {
						Toolkit.saveData(LoginActivity.this, email, password);
						Intent intent = new Intent(LoginActivity.this, UserAccountActivity.class);
						// With NO_HISTORY and finish() together, the login form does not sit under
						// the account screen, so Back does not return to it.
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						startActivity(intent);
						finish();
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Reached on "error" true and on any JSON failure; the success path has already
				// returned.
				failText.setVisibility(View.VISIBLE);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				btnLogin.setEnabled(true);
				failText.setVisibility(View.VISIBLE);
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("email", email);
				params.put("password", password);
				return params;
			}
		};
		// The request is queued under the tag "req_login" and answered on the main thread, where
		// both listeners touch views.
		app.addToRequestQueue(strReq, "req_login");
	}
}
