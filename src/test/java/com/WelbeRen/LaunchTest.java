/*
 * Tests of start-up: the first screen with and without a saved account, how stored settings are
 * parsed, the redraw loop's timing, the splash screen, and that closing the dialer ends its
 * threads.
 */
package com.WelbeRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.dreamit.stcvoice.dialer.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Tests that call start keep the app's own redraw thread running; those that call launch stop it
 * and tick by hand.
 */
public class LaunchTest extends DialerRun {
	@Test
	public void newUserSeesKeypadAndOperatorCodeDialog() throws Exception {
		start();
		assertSame(dialer, MainView.welbeRen);
		// The keypad helpers' x positions rest on this width.
		assertEquals(320, view.getWidth());
		assertTrue(dialer.getWindow().hasFeature(Window.FEATURE_CUSTOM_TITLE));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(dialog.findViewById(R.id.operator_code) != null);
		// Without an account no splash screen is started.
		assertNull(shadowOf(dialer).getNextStartedActivity());

		// The redraw loop posts a redraw every 500 ms; it shows what the engine says.
		Thread.sleep(700);
		assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
		ShadowLooper.idleMainLooper();
		assertEquals("not registered", shown("statusText"));
	}

	@Test
	public void closedDialerEndsItsRedrawAndPlaybackThreads() throws Exception {
		start();
		waitFor(() -> threads("com.WelbeRen.WelbeRen.run", false) && threads("com.WelbeRen.VoiceEngine.run", false));
		// Pause, stop and destroy run in order; afterwards no thread may still be in the app's
		// code.
		controller.pause().stop().destroy();
		waitFor(() -> !threads("com.WelbeRen.", false));
	}

	@Test
	public void savedAccountShowsSplashAndFirstDrawReconnectsWithIt() throws Exception {
		// Only digits count in the id and port; lines past the seventh are ignored.
		prefs().edit().putString("dialer_settings", " 88a345 \nalice\nsip.test\nsecret\nproxy.test\n50x70\napi.test\nextra\n").commit();
		launch();
		// A saved account starts the splash screen instead of the dialog.
		assertEquals(SplashActivity.class.getName(), shadowOf(dialer).getNextStartedActivity().getComponent().getClassName());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(88345, WelbeRen.accountId);
		assertEquals("alice sip.test secret proxy.test 5070 api.test", WelbeRen.sipUser + " " + WelbeRen.sipServer + " " + WelbeRen.sipPassword + " " + WelbeRen.proxyAddress + " " + WelbeRen.sipPort + " " + WelbeRen.apiServer);

		draw();
		redraw();
		assertEquals("Account 88345", shown("titleText"));
		// The detail line is user@server:port.
		assertEquals("alice@sip.test:5070", shown("detailText"));
		assertEquals("registered", shown("statusText"));
		assertEquals(1L, MainView.mode);
	}

	@Test
	public void reconnectMenuHandsTheSettingsToTheEngine() throws Exception {
		prefs().edit().putString("dialer_settings", "88345\nalice\n\nsecret\n\n5060\n\n").commit();
		launch();
		shadowOf(dialer).clickMenuItem(1001);
		redraw();
		assertEquals("Account 88345", shown("titleText"));
		// With an empty server the detail reads "alice@:5060" and the status stays not registered.
		assertEquals("alice@:5060", shown("detailText"));
		assertEquals("not registered", shown("statusText"));
	}

	@Test
	public void splashShowsTheIconAndClosesItself() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ImageView icon = (ImageView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(R.drawable.icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertFalse(splash.isFinishing());
		// Three seconds pass the 2000 ms delay.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(splash.isFinishing());
	}
}
