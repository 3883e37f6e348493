/*
 * Tests of the running dialer: how the engine's view string and event messages change the view and
 * the stored settings, typing through keypad taps and hardware keys with cursor placement and
 * tones, and the two exit paths with their exit statuses, compared through ExitTrap.statusOf.
 */
package com.WelbeRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.media.AudioRecord;
import android.view.KeyEvent;

import exittrap.ExitTrap;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * The live dialer: the engine's view string, the keypad and hardware keys, and exit.
 */
public class DialerScreenTest extends DialerRun {
	/**
	 * Set by the audio source provider to the AudioRecord the app opens.
	 */
	AudioRecord microphone = null;

	/**
	 * Down and up are both sent; the key listener acts on down only, so each press types once.
	 */
	void press(int keyCode) {
		dialer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		dialer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void engineViewIsShownAndItsEventsActOnce() throws Exception {
		launch();
		// The operator-code dialog shown at launch, since no account is saved.
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		redraw();
		assertEquals("Dialer", shown("titleText"));
		assertEquals("not registered", shown("statusText"));
		assertEquals("stand-in engine", shown("footerText"));

		// With no account the engine asks for the operator code: mode 3 and the dialog, once.
		shadowOf(dialer).clickMenuItem(1001);
		// After the reconnect menu item and a tick a new dialog appears; the second tick shows it
		// is not asked for again.
		redraw();
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(first, asked);
		assertEquals(3L, MainView.mode);
		assertEquals("Enter operator code", shown("statusText"));
		redraw();
		assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void eventBitsSaveTheSettingsAndTimeCallsInHours() throws Exception {
		launch();
		WelbeRen.accountId = 88345;
		// This message sets mode 1 and saves the settings; with only the id set, the other lines
		// stay empty apart from a port of 5060.
		view.parseMessage("273");
		assertEquals(1L, MainView.mode);
		assertEquals("88345\n\n\n\n\n5060\n\n", prefs().getString("dialer_settings", ""));

		WelbeRen.callerLabel = "Ann 5550001\n01 Dec 10:00 AM";
		// 3725 sits above the low eight bits; the event appends it to callerLabel as a duration,
		// 3725 s = 3600 + 2 × 60 + 5, giving "1 H:02 M:05 S".
		view.parseMessage(String.valueOf((3725 << 8) | 2));
		assertEquals("Ann 5550001\n01 Dec 10:00 AM 1 H:02 M:05 S", dialer.callLogEntries[0]);
	}

	@Test
	public void infoLineShowsTheRunningCallTime() throws Exception {
		launchRegistered();
		connect("5551234");
		assertEquals("Connected", shown("statusText"));
		// The main-looper clock moves 65 s, which the info line shows as "01:05"; ending the call
		// empties it.
		ShadowLooper.idleMainLooper(65, java.util.concurrent.TimeUnit.SECONDS);
		redraw();
		assertEquals("01:05", shown("infoText"));
		control(1);
		redraw();
		assertEquals("", shown("infoText"));
	}

	@Test
	public void keypadAndKeysTypeAtTheCursor() throws Exception {
		launch();
		type("123");
		assertEquals("123", view.inputNumber);
		// Every keypad tap plays one tone, deletes included: 3 digits here, 8 after the next five
		// taps.
		assertEquals(3, ShadowToneGenerator.getPlayedTones().size());

		// A tap left of the number puts the cursor first; delete takes what stands before it.
		touch(5, view.getHeight() / 4 + 68);
		type("*");
		assertEquals("*123", view.inputNumber);
		key(14);
		// The first delete removes the "*"; the second finds nothing before the cursor and changes
		// nothing.
		key(14);
		assertEquals("123", view.inputNumber);

		// In the middle: a tap on the middle digit, a key typed before it and deleted again.
		touch(view.getWidth() / 2, view.getHeight() / 4 + 68);
		type("*");
		assertEquals("1*23", view.inputNumber);
		key(14);
		assertEquals("123", view.inputNumber);
		assertEquals(8, ShadowToneGenerator.getPlayedTones().size());

		press(KeyEvent.KEYCODE_POUND);
		press(KeyEvent.KEYCODE_7);
		// The cursor stayed after "1", so pound and 7 go in there.
		assertEquals("1#723", view.inputNumber);
		assertEquals(10, ShadowToneGenerator.getPlayedTones().size());

		// After a draw, a tap near the right end of the last character, at the number's own text
		// size, puts the cursor before it.
		draw();
		Paint number = new Paint();
		number.setTextSize(30);
		// Half the measured width past the centre, less 3 px, falls just inside the final "3", so
		// delete removes the "2".
		touch(view.getWidth() / 2 + (int) number.measureText("1#723") / 2 - 3, view.getHeight() / 4 + 68);
		key(14);
		assertEquals("1#73", view.inputNumber);
		// Four characters plus nineteen would be 23; the number stops at 20.
		type("1234567890123456789");
		assertEquals(20, view.inputNumber.length());
	}

	@Test
	public void exitMenuTellsTheEngineAndEndsWithMinusOne() throws Exception {
		launchRegistered();
		connect("5551234");
		// Menu item 1005 exits with status -1 after telling the engine to stop, which its view
		// string then shows.
		assertEquals(-1, ExitTrap.statusOf(() -> shadowOf(dialer).clickMenuItem(1005)));
		assertTrue(dialer.GetCurrentViewStrJNI().contains("\nstopped\n"));
	}

	@Test
	public void backAsksFirstAndYesStopsTheVoiceEngineAndEndsWithOne() throws Exception {
		// Keeps the AudioRecord the app creates so its state can be checked after exit.
		ShadowAudioRecord.setSourceProvider(record -> {
			microphone = record;
			return microphone((byte) 0);
		});
		launchRegistered();
		connect("5551234");
		// waitFor polls until the provider has handed out the app's AudioRecord.
		waitFor(() -> microphone != null);
		assertEquals(AudioRecord.RECORDSTATE_RECORDING, microphone.getRecordingState());

		press(KeyEvent.KEYCODE_BACK);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// No keeps the dialer open and the microphone recording.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialer.isFinishing());
		assertEquals(AudioRecord.RECORDSTATE_RECORDING, microphone.getRecordingState());

		press(KeyEvent.KEYCODE_BACK);
		AlertDialog yes = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(confirm, yes);
		// Yes exits with status 1 after the voice engine has stopped; the released microphone then
		// reports STATE_UNINITIALIZED.
		assertEquals(1, ExitTrap.statusOf(() -> {
			yes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
		}));
		assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.getState());
		assertTrue(dialer.GetCurrentViewStrJNI().contains("\nstopped\n"));
	}
}
