/*
 * Screen for the six SIP and server settings, which live in static fields of WelbeRen: onCreate
 * copies them into text fields, and Save copies every field back, persists them through the dialer
 * instance, reconnects and closes. The static welbeRen must be set before Save is tapped, since
 * onClick calls it directly.
 */
package com.WelbeRen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dreamit.stcvoice.dialer.R;

/**
 * Edits the SIP settings that WelbeRen keeps; Save stores them and reconnects.
 */
public class SettingsActivity extends Activity implements View.OnClickListener {
	/**
	 * Set by the screen that starts this activity, before the start.
	 */
	public static WelbeRen welbeRen = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		this.setTitle("Settings");
		// Each field is filled from the static value as text; the port is held as a string, so no
		// number check happens here.
		field(R.id.sip_user).setText(WelbeRen.sipUser);
		field(R.id.sip_password).setText(WelbeRen.sipPassword);
		field(R.id.sip_server).setText(WelbeRen.sipServer);
		field(R.id.proxy_address).setText(WelbeRen.proxyAddress);
		field(R.id.sip_port).setText(WelbeRen.sipPort);
		field(R.id.api_server).setText(WelbeRen.apiServer);
		this.findViewById(R.id.save).setOnClickListener(this);
	}

	private EditText field(int id) {
		// The generic findViewById infers EditText from the return type, so each id must name an
		// EditText in the settings layout or the cast fails.
		return this.findViewById(id);
	}

	/**
	 * All six fields are written back even if unchanged; after changing user, port and API server
	 * the store holds "88345\nbob\nsip.test\nsecret\n\n5080\napi.test\n".
	 */
	public void onClick(View view) {
		WelbeRen.sipUser = field(R.id.sip_user).getText().toString();
		WelbeRen.sipPassword = field(R.id.sip_password).getText().toString();
		WelbeRen.sipServer = field(R.id.sip_server).getText().toString();
		WelbeRen.proxyAddress = field(R.id.proxy_address).getText().toString();
		WelbeRen.sipPort = field(R.id.sip_port).getText().toString();
		WelbeRen.apiServer = field(R.id.api_server).getText().toString();
		welbeRen.saveSettings();
		welbeRen.reconnect();
		// Closes only after saving and reconnecting, so the dialer underneath already shows the
		// new detail line.
		this.finish();
	}
}
