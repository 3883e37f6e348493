/*
 * Save handler for the operator-code dialog: filters the typed text to digits, adds the configured
 * prefix, stores the result as the account id, then persists the settings and reconnects.
 */
package com.WelbeRen;

import android.content.DialogInterface;

/**
 * Save button of the operator-code dialog.
 */
public class OperatorCodeDialogListener implements DialogInterface.OnClickListener {
	private WelbeRen welbeRen = null;

	public OperatorCodeDialogListener(WelbeRen welbeRen) {
		this.welbeRen = welbeRen;
	}

	public void onClick(DialogInterface dialog, int which) {
		String text = welbeRen.operatorCodeInput.getText().toString();
		String code = "";

		// Keep only the digits; with none the account id stays as it was.
		for(int i=0; i<text.length(); i++) {
			if(text.charAt(i) >= '0' && text.charAt(i) <= '9')
				code += text.charAt(i);
		}

		// Example: "3-45" keeps "345", gains prefix 88 and becomes account id 88345.
		if(code.length() > 0) {
			// The inverse of what openOperatorDialog strips when it fills the field back in.
			if(AppConfig.hasOperatorPrefix)
				code = String.valueOf(AppConfig.prefixCode) + code;

			WelbeRen.accountId = Long.parseLong(code);
			// The settings are written first, then reconnect runs with the new id.
			welbeRen.saveSettings();
			welbeRen.reconnect();
		}
	}
}
