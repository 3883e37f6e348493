/*
 * Shared Robolectric base: newProcess resets the app's static state before each test, start and
 * its variants bring up the dialer from the launcher intent, and helpers turn keypad indexes into
 * touches on the view, run redraw ticks and read private view fields by reflection. launch
 * interrupts the app's own redraw thread so that a test controls every tick through redraw;
 * endProcess interrupts whatever app threads remain.
 */
package com.WelbeRen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.dreamit.stcvoice.dialer.R;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the dialer from its launcher intent and drives it as a user does. Each test begins as a
 * new process would: the app's static fields are set back to their start values.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class DialerRun {
	/**
	 * Stored settings, one per line: account id, SIP user, server, password, empty proxy, port and
	 * empty API server.
	 */
	static final String settings = "88345\nalice\nsip.test\nsecret\n\n5060\n\n";
	ActivityController<WelbeRen> controller;
	WelbeRen dialer;
	MainView view;

	@Before
	public void newProcess() throws Exception {
		// Statics keep their values across tests in one JVM, so each is put back to its start
		// value; firstDraw is private and is reached through reflection.
		MainView.mode = 3L;
		Field firstDraw = MainView.class.getDeclaredField("firstDraw");
		firstDraw.setAccessible(true);
		firstDraw.set(null, true);
		WelbeRen.callActive = false;
		WelbeRen.callStarted = false;
		WelbeRen.callerLabel = "";
		// Every AudioRecord the app opens reads silence from this source.
		ShadowAudioRecord.setSource(microphone((byte) 0));
	}

	/**
	 * The redraw loop and the voice threads of this test's dialer end with it.
	 */
	@After
	public void endProcess() {
		threads("com.WelbeRen.", true);
	}

	/**
	 * True when another thread runs a method whose full name starts so; with stop, each such
	 * thread is interrupted.
	 */
	static boolean threads(String method, boolean stop) {
		boolean found = false;

		for(Thread thread : Thread.getAllStackTraces().keySet()) {
			for(StackTraceElement frame : thread.getStackTrace()) {
				// The test's own thread is skipped, and a thread counts once, at its first
				// matching frame.
				if(thread != Thread.currentThread() && (frame.getClassName() + "." + frame.getMethodName()).startsWith(method)) {
					if(stop)
						thread.interrupt();
					found = true;
					break;
				}
			}
		}

		return found;
	}

	/**
	 * A microphone that gives a 20 ms frame of the given byte every 20 ms.
	 */
	static ShadowAudioRecord.AudioRecordSource microphone(byte sample) {
		return new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				// Sleeping for one frame's time keeps the recording thread from spinning.
				try {
					Thread.sleep(20);
				}
				catch(InterruptedException err) {
					// the test is over: this ends the recording thread quietly
					throw new ThreadDeath();
				}

				java.util.Arrays.fill(buffer, offset, offset + size, sample);
				return size;
			}
		};
	}

	/**
	 * Starts the dialer as the launcher does, its redraw loop running.
	 */
	WelbeRen start() {
		// The intent resolved from the package name is what the launcher would send.
		Intent start = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.dreamit.stcvoice.dialer");
		controller = Robolectric.buildActivity(WelbeRen.class, start).setup();
		dialer = controller.get();
		view = dialer.findViewById(R.id.DialerSurface);
		return dialer;
	}

	/**
	 * Starts the dialer and stops its redraw loop, so that the test gives each tick itself.
	 */
	WelbeRen launch() throws InterruptedException {
		start();
		// Passes as soon as a thread running WelbeRen.run has been seen and interrupted; until
		// then it retries every 20 ms.
		waitFor(() -> threads("com.WelbeRen.WelbeRen.run", true));
		return dialer;
	}

	/**
	 * Starts with a saved account; the first keypad draw registers it with the engine.
	 */
	WelbeRen launchRegistered() throws InterruptedException {
		// Saved before launch so that onCreate reads the account.
		prefs().edit().putString("dialer_settings", settings).commit();
		launch();
		// draw runs the first keypad draw, which registers the account; redraw then reads the
		// engine's answer into the view.
		draw();
		redraw();
		return dialer;
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("SmoothDialer", Context.MODE_PRIVATE);
	}

	/**
	 * One tick of the redraw loop.
	 */
	void redraw() {
		view.scheduleRedraw();
		// scheduleRedraw posts work to the main looper, which Robolectric runs only when idled.
		ShadowLooper.idleMainLooper();
	}

	Bitmap draw() {
		// With native graphics the text is really measured, which the cursor test relies on.
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		return screen;
	}

	void touch(int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down and up at the same point and time make one tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Key i of the 3x5 keypad: 0 to 8 are 1 to 9, then *, 0, #, contacts, call and delete.
	 */
	void key(int i) {
		// Worked example with width 320: key 13 lands in column 1 at x = 320 / 3 + 50 = 156, and
		// at y = height - row / 2, the middle of the last of five rows of height / 9 each.
		int row = view.getHeight() / 9;
		touch((i % 3) * (view.getWidth() / 3) + 50, view.getHeight() - row * 5 + (i / 3) * row + row / 2);
	}

	void type(String keys) {
		// Only the twelve characters of this string map to keys; 1 is index 0 and 0 is index 10.
		for(char ch : keys.toCharArray())
			key("123456789*0#".indexOf(ch));
	}

	/**
	 * In-call buttons: 0 speaker, 1 end call, 2 bluetooth; while calling the row is one end bar.
	 */
	void control(int i) {
		int row = view.getHeight() / 9;
		// Each button is touched 50 px into its third of the width, at y = height - row.
		touch(i * (view.getWidth() / 3) + 50, view.getHeight() - row);
	}

	/**
	 * Calls the number from the keypad and lets the engine answer: Calling, then Connected.
	 */
	void connect(String number) {
		type(number);
		key(13);
		redraw();
		redraw();
	}

	/**
	 * A line the view draws (titleText, statusText, detailText, infoText ...).
	 */
	String shown(String line) throws Exception {
		// The view's text fields are private, so they are read by reflection.
		Field field = MainView.class.getDeclaredField(line);
		field.setAccessible(true);
		return (String) field.get(view);
	}

	/**
	 * Waits up to 5 s of real time for what the app's own threads do.
	 */
	static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// 250 tries of 20 ms make the 5 s limit.
		for(int i=0; i<250; i++) {
			if(done.getAsBoolean())
				return;

			Thread.sleep(20);
		}

		org.junit.Assert.fail("the app's threads did not get there in 5 s");
	}
}
