/*
 * Robolectric tests of calls from the keypad, the IVR menu item, the call and dial log screens and
 * picking a contact. Each test starts the dialer through DialerRun, drives ticks with redraw, and
 * checks the view's lines, the in-memory log arrays and the log strings kept in SharedPreferences.
 */
package com.WelbeRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.format.DateFormat;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dreamit.stcvoice.dialer.R;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

/**
 * Calls, the IVR, both log screens and the contacts key.
 */
public class CallTest extends DialerRun {
	/**
	 * Clicks the menu item on the dialer, then builds the log activity from the intent the dialer
	 * started, since Robolectric does not launch it by itself.
	 */
	CallLogActivity openLog(int menuItem) {
		shadowOf(dialer).clickMenuItem(menuItem);
		return Robolectric.buildActivity(CallLogActivity.class, shadowOf(dialer).getNextStartedActivity()).setup().get();
	}

	static TableLayout table(CallLogActivity log) {
		return log.findViewById(R.id.call_log);
	}

	/**
	 * The text of row i; each row is followed by a divider.
	 */
	static String row(CallLogActivity log, int i) {
		// Rows sit at even indexes because a divider follows each one; the entry text is the row's
		// last child, after the icon if there is one.
		TableRow row = (TableRow) table(log).getChildAt(i * 2);
		return ((TextView) row.getChildAt(row.getChildCount() - 1)).getText().toString();
	}

	@Test
	public void callsAreLoggedShownAndTimed() throws Exception {
		launchRegistered();
		type("5551234");
		// Key 13 is the call key; the dial-log entry is a space, the number, a newline and the day
		// as "dd MMM", newest at index 0, and one tick later the call state is 2.
		key(13);
		String today = DateFormat.format("dd MMM", new Date()).toString();
		assertTrue(dialer.dialLogEntries[0].startsWith(" 5551234\n" + today));
		// Stored form: every entry followed by a newline.
		assertEquals(dialer.dialLogEntries[0] + "\n", prefs().getString("dial_log", ""));
		redraw();
		assertEquals("Calling#", shown("statusText"));
		assertEquals(2, dialer.getCallState());

		// While calling the control row is one end-call bar: a touch anywhere on it hangs up.
		control(0);
		redraw();
		assertEquals("registered", shown("statusText"));
		// A call hung up before it connects leaves no call-log entry.
		assertEquals("", dialer.callLogEntries[0]);

		// Key 14 deletes the last digit, so 555123 is dialled next and pushes the first dial entry
		// to index 1.
		key(14);
		key(13);
		assertTrue(dialer.dialLogEntries[0].startsWith(" 555123\n"));
		assertTrue(dialer.dialLogEntries[1].startsWith(" 5551234\n"));
		redraw();
		redraw();
		// Two ticks move the call from state 2 to 5, the Calling then Connected sequence that
		// connect relies on.
		assertEquals(5, dialer.getCallState());
		// Advances the main-looper clock by 90 s, which the logged duration reads as " 01 M:30 S".
		ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);
		control(1);
		redraw();
		redraw();
		assertTrue(dialer.callLogEntries[0].startsWith(" 555123\n" + today));
		assertTrue(dialer.callLogEntries[0].endsWith(" 01 M:30 S"));
		// Only the connected call was logged.
		assertEquals("", dialer.callLogEntries[1]);
		assertEquals(dialer.callLogEntries[0] + "\n", prefs().getString("call_log", ""));
	}

	@Test
	public void callKeyWithNoNumberOpensTheDialLog() throws Exception {
		// With nothing typed, the call key opens the dial log in dial mode instead of calling.
		launch();
		key(13);
		assertEquals(CallLogActivity.class.getName(), shadowOf(dialer).getNextStartedActivity().getComponent().getClassName());
		assertTrue(CallLogActivity.dialMode);
	}

	@Test
	public void ivrNumberIsCalledAndNotLogged() throws Exception {
		launchRegistered();
		// Menu item 1002 calls 121 straight away; neither the in-memory dial log nor the stored
		// one records it.
		shadowOf(dialer).clickMenuItem(1002);
		redraw();
		assertEquals("Calling#", shown("statusText"));
		assertEquals("121", shown("detailText"));
		assertEquals("", dialer.dialLogEntries[0]);
		assertFalse(prefs().contains("dial_log"));
	}

	@Test
	public void logScreensListTakeBackAndCleanUp() throws Exception {
		// Two stored entries of two lines each, the first with a name before the number.
		prefs().edit().putString("call_log", "Ann 5550002\n02 Dec 11:00 AM 01 M:00 S\n 5550001\n01 Dec 10:00 AM 00 M:10 S\n").commit();
		launch();
		CallLogActivity log = openLog(1003);
		assertEquals("Call Logs", log.getTitle());
		// Two rows plus two dividers; a named entry begins with an icon.
		assertEquals(4, table(log).getChildCount());
		assertEquals("Ann 5550002\n02 Dec 11:00 AM 01 M:00 S", row(log, 0));
		assertTrue(((TableRow) table(log).getChildAt(0)).getChildAt(0) instanceof ImageView);

		// Tapping the row closes the log and fills in number and name.
		table(log).getChildAt(0).performClick();
		assertTrue(log.isFinishing());
		assertEquals("5550002", view.inputNumber);
		assertEquals("Ann", dialer.displayName);

		CallLogActivity dialLog = openLog(1004);
		// An empty log gets one text-only row; tapping it leaves the typed number as it was.
		assertEquals("Dial log empty", row(dialLog, 0));
		assertEquals(1, ((TableRow) table(dialLog).getChildAt(0)).getChildCount());
		table(dialLog).getChildAt(0).performClick();
		assertEquals("5550002", view.inputNumber);

		log = openLog(1003);
		// Menu item 2000 removes the stored call log and restarts the screen, which then shows the
		// empty row.
		shadowOf(log).clickMenuItem(2000);
		assertFalse(prefs().contains("call_log"));
		assertTrue(log.isFinishing());
		log = Robolectric.buildActivity(CallLogActivity.class, shadowOf(log).getNextStartedActivity()).setup().get();
		assertEquals("Call log empty", row(log, 0));
	}

	@Test
	public void storedLogsKeepThirtyEntriesOfTwoLines() throws Exception {
		// Thirty-one entries, 5550011 to 5550041, are stored; index 29 holds 5550040, and entries
		// read back have lost their leading space.
		String calls = "";

		for(int i=11; i<=41; i++)
			calls += " 55500" + i + "\n01 Dec 10:00 AM 00 M:10 S\n";

		prefs().edit().putString("call_log", calls).putString("dial_log", "5550099\n01 Dec 09:00 AM\n").commit();
		launch();
		assertEquals("5550011\n01 Dec 10:00 AM 00 M:10 S", dialer.callLogEntries[0]);
		assertEquals("5550040\n01 Dec 10:00 AM 00 M:10 S", dialer.callLogEntries[29]);
		assertEquals("5550099\n01 Dec 09:00 AM", dialer.dialLogEntries[0]);
	}

	@Test
	public void pickedContactComesOntoTheDialer() throws Exception {
		// The system's contacts provider, holding one phone row.
		ShadowContentResolver.registerProviderInternal("com.android.contacts", new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor cursor = new MatrixCursor(new String[] { Phone._ID, Phone.DATA, Phone.DISPLAY_NAME });

				// Only a query whose first selection argument is 7, the id at the end of the
				// picked URI, finds the row.
				if(args[0].equals("7"))
					cursor.addRow(new Object[] { 7, "+1 (555) 0199", "Bob" });

				return cursor;
			}

			public String getType(Uri uri) {
				return null;
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
		launch();
		// Key 12 is the contacts key; it starts a pick for a phone number and waits for the
		// result.
		key(12);
		Intent pick = shadowOf(dialer).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(Phone.CONTENT_TYPE, pick.getType());

		// The dialer keeps only the digits of "+1 (555) 0199", giving 15550199, and takes Bob as
		// the name.
		shadowOf(dialer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, 7)));
		assertEquals("15550199", view.inputNumber);
		assertEquals("Bob", dialer.displayName);
	}
}
