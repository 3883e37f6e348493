/*
 * Full-screen icon shown at start: onCreate posts this Runnable on a Handler, and run finishes the
 * activity two seconds later, uncovering the dialer below.
 */
package com.WelbeRen;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.dreamit.stcvoice.dialer.R;

/**
 * Shows the app's icon for a moment, then closes and leaves the dialer on screen.
 */
public class SplashActivity extends Activity implements Runnable {
	/**
	 * Delay in milliseconds before run is called.
	 */
	private final int showTime = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView iconView = new ImageView(this);
		iconView.setImageResource(R.drawable.icon);
		setContentView(iconView);
		// The Handler is bound to the main looper, so run executes on the UI thread.
		new Handler().postDelayed(this, showTime);
	}

	public void run() {
		this.finish();
	}
}
