/*
 * Tests of the operator-code dialog and the settings screen: what gets saved, how it is stored,
 * and that it is read back after a simulated restart.
 */
package com.WelbeRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.dreamit.stcvoice.dialer.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The operator code dialog and the settings screen.
 */
public class SetupTest extends DialerRun {
	/**
	 * Types the code into the latest dialog, presses the given button and idles the looper so the
	 * dialog's handlers run.
	 */
	static AlertDialog answer(String code, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.operator_code)).setText(code);
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	@Test
	public void operatorCodeIsSavedBehindThePrefixAndComesBackAfterRestart() throws Exception {
		launch();
		answer("3-45", DialogInterface.BUTTON_POSITIVE);
		// "3-45" keeps 345 and gains prefix 88.
		assertEquals(88345, WelbeRen.accountId);
		redraw();
		assertEquals("Account 88345", shown("titleText"));

		// Calling newProcess by hand resets the statics as a restart would; the account id then
		// comes only from SharedPreferences.
		newProcess();
		launch();
		assertEquals(88345, WelbeRen.accountId);
		shadowOf(dialer).clickMenuItem(1000);
		// The dialog is filled with the code without its prefix.
		assertEquals("345", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.operator_code)).getText().toString());
		draw();
		redraw();
		assertEquals("Account 88345", shown("titleText"));
	}

	@Test
	public void emptySaveChangesNothingAndCancelCloses() throws Exception {
		launch();
		// No digits, so the id stays -1 and nothing is stored.
		answer("ab", DialogInterface.BUTTON_POSITIVE);
		assertEquals(-1, WelbeRen.accountId);
		assertFalse(prefs().contains("dialer_settings"));

		shadowOf(dialer).clickMenuItem(1000);
		// Cancel closes the dialog; the typed 12 is not used.
		AlertDialog dialog = answer("12", DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertEquals(-1, WelbeRen.accountId);
	}

	@Test
	public void settingsScreenEditsAndStoresTheSipSettings() throws Exception {
		launchRegistered();
		// Discards the splash screen that launch started, so the next intent is the settings
		// screen.
		shadowOf(dialer).getNextStartedActivity();
		shadowOf(dialer).clickMenuItem(1000);
		Intent intent = shadowOf(dialer).getNextStartedActivity();
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		EditText user = screen.findViewById(R.id.sip_user);
		EditText port = screen.findViewById(R.id.sip_port);
		assertEquals("alice", user.getText().toString());
		assertEquals("secret", ((EditText) screen.findViewById(R.id.sip_password)).getText().toString());
		assertEquals("5060", port.getText().toString());

		user.setText("bob");
		port.setText("5080");
		((EditText) screen.findViewById(R.id.api_server)).setText("api.test");
		screen.findViewById(R.id.save).performClick();
		assertTrue(screen.isFinishing());
		// All seven lines are written; the proxy line stays empty.
		assertEquals("88345\nbob\nsip.test\nsecret\n\n5080\napi.test\n", prefs().getString("dialer_settings", ""));
		redraw();
		assertEquals("bob@sip.test:5080", shown("detailText"));

		// After the restart the edited values come back from storage.
		newProcess();
		launch();
		assertEquals("bob 5080 api.test", WelbeRen.sipUser + " " + WelbeRen.sipPort + " " + WelbeRen.apiServer);
	}
}
