/*
 * Fills the form from the intent extras, if there are any, and hands what was entered back as a
 * result bundle that uses the same keys it reads. The connection-type radio group shows either the
 * host fields or the P2P fields, but both groups are always returned. Save, Save and connect, and
 * a confirmed Delete each set a result code and finish. Leaving with Back sets nothing, so the
 * caller gets RESULT_CANCELED.
 */
package com.ralleto.platform.android.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.actionbarsherlock.app.SherlockActivity;
import com.drarano.dviewcam.R;

/**
 * The server form. Started by ServerListActivity for "Add" (no extras), for "Edit" (extra
 * "ServerEdit" true plus the server's values and "SelectedServerIndex") and for a QR code (the
 * list's own extras). Returns RESULT_SAVE / RESULT_SAVE_AND_CONNECT with the values
 * ServerListActivity.onActivityResult reads, or RESULT_DELETE with "ServerIndex".
 */
public class ServerEditActivity extends SherlockActivity {

	/**
	 * Chooses the title and whether the delete button shows.
	 */
	private boolean serverEdit = false;
	/**
	 * Stays -1 when the extras do not carry an index. It is returned unchanged as "ServerIndex" on
	 * delete.
	 */
	private int selectedServerIndex = -1;

	private EditText name;
	private EditText address;
	private EditText port;
	private EditText playbackPort;
	private EditText userName;
	private EditText password;
	private RadioGroup connectionType;
	private EditText p2pServerName;
	private EditText p2pServerId;
	private EditText p2pUserName;
	private EditText p2pUserPasswd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.server_edit);

		name = (EditText) findViewById(R.id.server_edit_name);
		address = (EditText) findViewById(R.id.server_edit_address);
		port = (EditText) findViewById(R.id.server_edit_port);
		playbackPort = (EditText) findViewById(R.id.server_edit_playback_port);
		userName = (EditText) findViewById(R.id.server_edit_user);
		password = (EditText) findViewById(R.id.server_edit_password);
		connectionType = (RadioGroup) findViewById(R.id.server_edit_connection_type);
		p2pServerName = (EditText) findViewById(R.id.server_edit_p2p_name);
		p2pServerId = (EditText) findViewById(R.id.server_edit_p2p_id);
		p2pUserName = (EditText) findViewById(R.id.server_edit_p2p_user);
		p2pUserPasswd = (EditText) findViewById(R.id.server_edit_p2p_password);

		// Host is the default, and getInt also gives 0 when "ConnectionType" is missing.
		int type = 0;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getBoolean gives false for a missing key, so add and QR extras open the form in add
			// mode.
			serverEdit = extras.getBoolean("ServerEdit");
			selectedServerIndex = extras.getInt("SelectedServerIndex", -1);
			// getString gives null for a missing key, which leaves the field empty.
			name.setText(extras.getString("ServerName"));
			address.setText(extras.getString("ServerAddress"));
			// Checking the key first leaves the field blank instead of showing 0 when no port was
			// passed.
			if (extras.containsKey("Port")) {
				port.setText(String.valueOf(extras.getInt("Port")));
			}
			if (extras.containsKey("PlaybackPort")) {
				playbackPort.setText(String.valueOf(extras.getInt("PlaybackPort")));
			}
			userName.setText(extras.getString("UserName"));
			password.setText(extras.getString("Password"));
			type = extras.getInt("ConnectionType");
			p2pServerName.setText(extras.getString("P2pServerName"));
			p2pServerId.setText(extras.getString("P2pServerId"));
			p2pUserName.setText(extras.getString("P2pUserName"));
			p2pUserPasswd.setText(extras.getString("P2pUserPasswd"));
		}
		setTitle(serverEdit ? R.string.server_edit_title_edit : R.string.server_edit_title_add);

		((RadioButton) findViewById(type == 0 ? R.id.server_edit_type_host : R.id.server_edit_type_p2p)).setChecked(true);
		showConnectionType(type);
		connectionType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				showConnectionType(getConnectionType());
			}
		});

		((Button) findViewById(R.id.server_edit_save)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				returnServer(ServerListActivity.RESULT_SAVE);
			}
		});
		((Button) findViewById(R.id.server_edit_save_connect)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				returnServer(ServerListActivity.RESULT_SAVE_AND_CONNECT);
			}
		});
		Button delete = (Button) findViewById(R.id.server_edit_delete);
		// Deleting only makes sense for a server that already exists.
		delete.setVisibility(serverEdit ? View.VISIBLE : View.GONE);
		delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirmDelete();
			}
		});
	}

	/** 0 = host connection, 1 = P2P. */
	private int getConnectionType() {
		// Any other id gives 0, including -1 when no button is checked.
		return connectionType.getCheckedRadioButtonId() == R.id.server_edit_type_p2p ? 1 : 0;
	}

	private void showConnectionType(int type) {
		findViewById(R.id.server_edit_host_layout).setVisibility(type == 0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.server_edit_p2p_layout).setVisibility(type == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Empty, non-numeric or out-of-range text gives 0: " 8080 " gives 8080, while "abc" and
	 * "99999999999" both give 0.
	 */
	private static int parsePort(EditText text) {
		try {
			return Integer.parseInt(text.getText().toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A host server keeps empty P2P values as null (the server list tests the P2P id for null). */
	private static String p2pText(int type, String text) {
		// With type 0, "" becomes null and "abc" stays "abc". With type 1, "" stays an empty
		// string.
		return (type == 0 && text.length() == 0) ? null : text;
	}

	/**
	 * Every text field is trimmed except the two passwords, which are sent as typed because spaces
	 * may belong to them.
	 */
	private void returnServer(int resultCode) {
		Bundle bundle = new Bundle();
		bundle.putString("ServerName", name.getText().toString().trim());
		bundle.putString("ServerAddress", address.getText().toString().trim());
		bundle.putInt("Port", parsePort(port));
		bundle.putInt("PlaybackPort", parsePort(playbackPort));
		bundle.putString("UserName", userName.getText().toString().trim());
		bundle.putString("Password", password.getText().toString());
		int type = getConnectionType();
		bundle.putInt("ConnectionType", type);
		bundle.putString("P2pServerName", p2pText(type, p2pServerName.getText().toString().trim()));
		bundle.putString("P2pServerId", p2pText(type, p2pServerId.getText().toString().trim()));
		bundle.putString("P2pUserName", p2pText(type, p2pUserName.getText().toString().trim()));
		bundle.putString("P2pUserPasswd", p2pText(type, p2pUserPasswd.getText().toString()));
		Intent data = new Intent();
		data.putExtras(bundle);
		// The result has to be set before finish so the caller receives it in onActivityResult.
		setResult(resultCode, data);
		finish();
	}

	private void confirmDelete() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.msg_warning)
			.setMessage(R.string.alert_delete_server)
			.setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent data = new Intent();
					data.putExtra("ServerIndex", selectedServerIndex);
					// Carries only the index. The caller removes the server from the list, and no
					// other values are sent.
					setResult(ServerListActivity.RESULT_DELETE, data);
					finish();
				}
			})
			.setNegativeButton(R.string.msg_no, null)
			.show();
	}
}
