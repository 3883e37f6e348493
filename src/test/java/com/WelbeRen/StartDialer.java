/*
 * Launches the dialer through DialerRun and lets queued main-looper work run. It then saves a
 * final drawing as a PNG and prints the shown texts and the dialog state.
 */
package com.WelbeRen;

import android.graphics.Bitmap;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the dialer as its launcher does, with the stand-in engine, lets its redraw loop run and
 * saves the screen to target/dialer.png. Run it with the README's start command; the test
 * command leaves it out.
 */
public class StartDialer extends DialerRun {
	@Test
	public void startsAndDrawsTheKeypad() throws Exception {
		start();
		draw();

		// Each round waits 600 ms of real time and then runs the main looper's queue, about 1.8 s
		// in all.
		for(int tick=0; tick<3; tick++) {
			Thread.sleep(600);
			ShadowLooper.idleMainLooper();
		}

		// FileOutputStream does not create the target folder, and the stream is closed even if
		// compress throws.
		try(FileOutputStream png = new FileOutputStream("target/dialer.png")) {
			draw().compress(Bitmap.CompressFormat.PNG, 100, png);
		}

		System.out.println("Dialer started: " + shown("titleText") + " / " + shown("statusText") + "; operator code dialog open: " + ShadowAlertDialog.getLatestAlertDialog().isShowing() + "; screen saved to target/dialer.png");
	}
}
