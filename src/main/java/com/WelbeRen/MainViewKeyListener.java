/*
 * Maps hardware key presses onto the same path as keypad taps: typeKey inserts the character, a
 * beep plays and the view is redrawn; back opens the exit dialog instead.
 */
package com.WelbeRen;

import android.media.ToneGenerator;
import android.view.KeyEvent;
import android.view.View;

/**
 * Hardware keys on the dialer: back asks to exit, digit, star and pound keys type as the keypad
 * does.
 */
public class MainViewKeyListener implements View.OnKeyListener {
	private MainView view = null;

	public MainViewKeyListener(MainView view) {
		this.view = view;
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the down half of a press acts, so a press and release types one character; up
		// events fall through to default handling.
		if(event.getAction() != KeyEvent.ACTION_DOWN)
			return false;

		// Digit key codes are consecutive, so KEYCODE_7 minus KEYCODE_0 gives "7".
		String key = "";

		if(keyCode == KeyEvent.KEYCODE_BACK) {
			MainView.showExitDialog(view);
			return true;
		}
		else if(keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
			key = String.valueOf(keyCode - KeyEvent.KEYCODE_0);
		else if(keyCode == KeyEvent.KEYCODE_STAR)
			key = "*";
		else if(keyCode == KeyEvent.KEYCODE_POUND)
			key = "#";
		else
			return false;

		// typeKey inserts at the cursor: with the cursor after "1" in "123", pound then 7 give
		// "1#723".
		view.typeKey(key);
		view.tone.startTone(ToneGenerator.TONE_PROP_BEEP);
		view.invalidate();
		return true;
	}
}
