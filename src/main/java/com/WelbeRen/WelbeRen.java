/*
 * Runs the main dialer screen and connects its drawing surface and menu to a native dialer layer
 * and a VoiceEngine. onCreate restores the account code, SIP fields and both logs from shared
 * preferences, then starts a thread that asks MainView to redraw every 500 ms. saveSettings stores
 * the settings and reconnect passes them to native code, both in the same seven-line layout that
 * onCreate parses. placeCall records a dial-log entry and sets callerLabel; logCallDuration later
 * adds the call length to that label to make a call-log entry. The log and settings screens reach
 * this instance through their static welbeRen fields, which are set just before they start.
 */
package com.WelbeRen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.dreamit.stcvoice.dialer.R;

import java.util.Date;

public class WelbeRen extends Activity implements Runnable {
	/**
	 * Size of both log arrays and the most entries loaded or persisted; when a new entry shifts
	 * in, the entry in the last slot is dropped.
	 */
	public final int logCapacity = 30;
	private final int defaultMode = 1;
	private MainView mainView = null;
	EditText operatorCodeInput = null;
	/**
	 * Bit flags from setCallFlags; only bit 0, which turns recording on or off, is read in this
	 * class.
	 */
	private int callState = 0;
	private VoiceEngine voiceEngine = null;
	private Thread redrawThread = null;
	public String displayName = "";
	public String phoneNumber = "";
	/**
	 * Each stored entry is two lines of text; after loadLogs, unused slots hold "".
	 */
	public String[] callLogEntries = new String [logCapacity];
	public String[] dialLogEntries = new String [logCapacity];
	/**
	 * -1 means no account code. It is shown as a positive number to open the splash screen, as
	 * zero or less to open the operator dialog, and as non-negative to be written out.
	 */
	public static long accountId = -1;
	public static boolean callActive = false;
	public static boolean callStarted = false;
	/**
	 * Set by placeCall and read by logCallDuration. It stays empty for IVR calls, so such calls
	 * reach neither log.
	 */
	public static String callerLabel = "";
	public static String sipUser = "";
	public static String sipPassword = "";
	public static String sipServer = "";
	public static String proxyAddress = "";
	public static String sipPort = "5060";
	public static String apiServer = "";

	static {
		try {
			System.loadLibrary("g729");
			System.loadLibrary("DialerAgent");
		}
		catch(Exception err) {}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.dialer);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		this.setVolumeControlStream(AudioManager.STREAM_RING);

        mainView = this.findViewById(R.id.DialerSurface);
        mainView.attach(this, getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight());
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		try {
			if(mainView != null) {
				// All fields are reset first, so lines missing from the stored settings keep these
				// defaults.
				if(AppConfig.hideOperatorCode)
					accountId = AppConfig.defaultCode;
				else
					accountId = -1;

				apiServer = "";
				sipPassword = "";
				sipServer = "";
				sipUser = "";
				proxyAddress = "";
				sipPort = "5060";
				String settings = mainView.getContext().getSharedPreferences("SmoothDialer", MODE_PRIVATE).getString("dialer_settings", "");

				// Settings are stored one field per line
				if(settings != null && settings.length() > 0) {
					// The added line break lets the last field be handled even when the stored
					// text does not end with one.
					settings += "\n";
					int fieldCount = 0;
					int index = 0;

					for(int i=0; i<settings.length(); i++) {
						if(settings.charAt(i) == '\n') {
							String field = settings.substring(index, i);

							if(field == null)
								field = "";

							field = field.trim();
							index = i + 1;
							long value = 0;

							// Only digits count. For example, " 12a3 " gives 123, and an empty
							// field gives 0, which makes sipPort "0".
							for(int j=0; j<field.length(); j++) {
								if(field.charAt(j) >= '0' && field.charAt(j) <= '9')
									value = (value * 10) + (field.charAt(j) - '0');
							}

							// Fields follow the order that saveSettings writes: account code, SIP
							// user, server, password, proxy, port, API server. Lines after the
							// seventh are ignored.
							if(fieldCount == 0) {
								if(AppConfig.hideOperatorCode)
									accountId = AppConfig.defaultCode;
								else
									accountId = value;
							}
							else if(fieldCount == 1)
								sipUser = field;
							else if(fieldCount == 2)
								sipServer = field;
							else if(fieldCount == 3)
								sipPassword = field;
							else if(fieldCount == 4)
								proxyAddress = field;
							else if(fieldCount == 5)
								sipPort = String.valueOf(value);
							else if(fieldCount == 6)
								apiServer = field;

							fieldCount++;
						}
					}
				}
			}

			// Runs after mainView is set, because loadLogs reads preferences through its context.
			loadLogs();
		}
		catch(Exception err) {}

        // The native dialer is initialised before the VoiceEngine is created and before any call
        // can be placed; its return value is only logged.
        Log.e("devtrace", "devtrace-> " + String.valueOf(InitDialerJNI()));
        voiceEngine = new VoiceEngine(this, getApplicationContext());

        // A known account shows the splash screen under request code 100, which onActivityResult
        // does not handle. Otherwise the user is asked for an operator code first.
        if(WelbeRen.accountId > 0 ) {
            try {
                Intent splash = new Intent(this, SplashActivity.class);
                this.startActivityForResult(splash, 100);
            }
            catch(Exception splashError) {}
        }
        else {
			this.openOperatorDialog();
        }

        redrawThread = new Thread(this);
        redrawThread.start();
    }

	/**
	 * A closed or recreated screen ends its redraw loop and voice engine; the next onCreate starts
	 * new ones.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Interrupting the thread makes its sleep throw, which ends the loop in run.
		redrawThread.interrupt();
		voiceEngine.stop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.clear();
		menu.add(1, 1000, 0, "Settings").setIcon(R.drawable.settings);
		menu.add(2, 1001, 0, "Reconnect").setIcon(R.drawable.reconnect);
		menu.add(3, 1002, 0, "IVR").setIcon(R.drawable.ivr);
		menu.add(4, 1003, 0, "Call Logs").setIcon(R.drawable.calllog);
		menu.add(5, 1004, 0, "Dial log").setIcon(R.drawable.dial);
		menu.add(1, 1005, 0, "Exit").setIcon(R.drawable.exit);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item 1000 opens the operator dialog or the settings screen. Items 1001 to 1004
		// reconnect, dial the IVR number and open the call and dial logs.
		if(item.getItemId() == 1000) {
			openOperatorDialog();
			return true;
		}
		else if(item.getItemId() == 1001)
			reconnect();
		else if(item.getItemId() == 1002)
			placeCall(GetIVRNoJNI());
		else if(item.getItemId() == 1003) {
			openLogScreen(true);
		}
		else if(item.getItemId() == 1004) {
			openLogScreen(false);
		}
		else {
			// Every other id, including Exit, ends the process. It pauses 500 ms first only when
			// the native exit call returns true.
			if(OnDialerExitJNI()) {
				try {
					Thread.sleep(500, 0);
				}
				catch(Exception err) {}
			}

			System.exit(-1);
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The statics must be set before startActivity because CallLogActivity reads them in onCreate.
	 * isCallLog true gives dialMode false.
	 */
	private void openLogScreen(boolean isCallLog) {
		CallLogActivity.welbeRen = this;
		CallLogActivity.dialMode = !isCallLog;

		try {
			this.startActivity(new Intent(this, CallLogActivity.class));
		}
		catch(Exception err) {}
	}

	private void loadLogs() {
		for(int i=0; i<logCapacity; i++)
			callLogEntries[i] = "";

		for(int i=0; i<logCapacity; i++)
			dialLogEntries[i] = "";

		String callLog = mainView.getContext().getSharedPreferences("SmoothDialer", MODE_PRIVATE).getString("call_log", "");

		// Each entry spans two lines
		if(callLog != null && callLog.length() > 0) {
			callLog += "\n";
			int lineCount = 0;
			int index = 0;
			int count = 0;

			for(int i=0; i<callLog.length(); i++) {
				if(count >= logCapacity)
					break;

				if(callLog.charAt(i) == '\n') {
					lineCount++;

					if(lineCount % 2 == 0) {
						String entry = callLog.substring(index, i).trim();

						if(entry.length() > 0) {
							callLogEntries[count] = entry;
							count++;
						}

						index = i + 1;
					}
				}
			}
		}

		callLog = mainView.getContext().getSharedPreferences("SmoothDialer", MODE_PRIVATE).getString("dial_log", "");

		// The dial log uses the same two-line format and the same 30-entry cap.
		if(callLog != null && callLog.length() > 0) {
			callLog += "\n";
			int lineCount = 0;
			int index = 0;
			int count = 0;

			for(int i=0; i<callLog.length(); i++) {
				if(count >= logCapacity)
					break;

				if(callLog.charAt(i) == '\n') {
					lineCount++;

					if(lineCount % 2 == 0) {
						String entry = callLog.substring(index, i).trim();

						if(entry.length() > 0) {
							dialLogEntries[count] = entry;
							count++;
						}

						index = i + 1;
					}
				}
			}
		}
	}

	/**
	 * Loops until the thread is interrupted. An interrupt that arrives during scheduleRedraw stays
	 * flagged, so the next sleep throws at once and the loop ends.
	 */
	public void run() {
		while(true) {
			try {
				Thread.sleep(500, 0);
			}
			catch(Exception err) {
				break;
			}

			if(mainView != null)
				mainView.scheduleRedraw();
		}
	}

	public final void setBluetoothOn(boolean on) {
		if(voiceEngine != null)
			voiceEngine.setBluetoothOn(on);
	}

	public final boolean isBluetoothOn() {
		if(voiceEngine != null)
			return voiceEngine.isBluetoothOn();

		return false;
	}

	public final void setSpeakerOn(boolean on) {
		if(voiceEngine != null)
			voiceEngine.setSpeakerOn(on);
	}

	public final boolean isSpeakerOn() {
		if(voiceEngine != null)
			return voiceEngine.isSpeakerOn();

		return false;
	}

	/**
	 * Bit 0 of the flags turns voice recording on or off in the engine; the full value is kept for
	 * getCallState.
	 */
	public final void setCallFlags(int flags) {
		callState = flags;

		if(voiceEngine != null)
			voiceEngine.setRecordActive((callState & 1) == 1);
	}

	/**
	 * Stops audio, tells the native layer to exit, waits one second, then ends the process with
	 * status 1.
	 */
	public final void exitApp() {
		voiceEngine.stop();
		OnDialerExitJNI();

		try {
			Thread.sleep(1000);
		}
		catch(Exception err) {}

		System.exit(1);
	}

	public final void openOperatorDialog() {
		// The operator dialog appears only when the code can be shown and either no code is set or
		// MainView.mode is 3; otherwise the settings screen opens.
		if((WelbeRen.accountId <= 0 || MainView.mode == 3L) && AppConfig.hideOperatorCode == false) {
			LayoutInflater factory = LayoutInflater.from(this.getApplicationContext());
			View textEntryView = factory.inflate(R.layout.operator_form, null);
			AlertDialog operatorCodeDialog = new AlertDialog.Builder(mainView.getContext())
        	.setTitle("Welcome to Skyline Dialer")
        	.setView(textEntryView)
        	.setNegativeButton("Cancel", null)
        	.setPositiveButton("Save", new OperatorCodeDialogListener(this))
        	.create();

			this.operatorCodeInput = textEntryView.findViewById(R.id.operator_code);
			String codeString = "";

			// The operator prefix is stripped for display. For example, prefix 12 and account
			// 12345 show "345". An account no longer than the prefix shows an empty field.
			if(AppConfig.hasOperatorPrefix && String.valueOf(accountId).length() > String.valueOf(AppConfig.prefixCode).length())
				codeString = String.valueOf(accountId).substring(String.valueOf(AppConfig.prefixCode).length());

			if(accountId >= 0)
				this.operatorCodeInput.setText(codeString);

			operatorCodeDialog.show();
		}
		else {
			SettingsActivity.welbeRen = this;
			this.startActivity(new Intent(this, SettingsActivity.class));
		}
	}

	public native boolean OnDialerExitJNI();

	public native String GetCurrentViewStrJNI();
	private native String GetIVRNoJNI();
	public native int OnRecordJNI(byte [] buffer, int bufferlen);
	public native int GetPlayBufferJNI(byte [] buffer);
	public native int InitDialerJNI();
	private native void CallJNI(String no);
	private native void EndCallJNI();
	public native void ReConnectJNI(byte [] params, int length);

	/**
	 * Takes the label from the last placeCall and adds the duration on its second line, so the
	 * entry stays two lines as loadLogs expects. For example, 3725 s gives "1 H:02 M:05 S" and 65
	 * s gives "01 M:05 S".
	 */
	public final void logCallDuration(int totalSecond) {
		if(callerLabel.length() > 0 && totalSecond > 0) {
			try {
				int i;

				// Moves each entry down one slot; the old last entry is overwritten and slot 0
				// takes the new entry.
				for(i=logCapacity-1; i>0; i--)
					callLogEntries[i] = callLogEntries[i - 1];

				int hour = (totalSecond / 3600);
				int min = ((totalSecond % 3600) / 60);
				int second = totalSecond % 60;
				String value = "";

				if(hour > 0)
					value += String.valueOf(hour) + " H:";

				if(min < 10)
					value += "0";

				value += (String.valueOf(min) + " M:");

				if(second < 10)
					value += "0";

				value += (String.valueOf(second) + " S");
				callLogEntries[0] = callerLabel + " " + value;
				String allLog = "";

				// Writes only non-empty slots, in order, so loadLogs pairs the lines back into the
				// same entries.
				for(i=0; i<logCapacity; i++) {
					if(callLogEntries[i] != null && callLogEntries[i].length() > 0)
						allLog += (callLogEntries[i] + "\n");
				}

				mainView.getContext().getSharedPreferences("SmoothDialer", MODE_PRIVATE).edit().putString("call_log", allLog).commit();
			}
			catch(Exception err) {}
		}
	}

	public final void placeCall(String no) {
		if(no.length() > 0) {
			callerLabel = "";

			try {
				// Calls to the IVR number leave callerLabel empty and add no dial-log entry.
				if(no.compareTo(GetIVRNoJNI()) != 0) {
					// The contact name is added when the number ends with the last picked or
					// parsed number. With phoneNumber still "", every number matches and the label
					// starts with a space, which loadLogs trims off.
					if(no.endsWith(phoneNumber))
						callerLabel += (displayName + " ");

					callerLabel += (no + "\n");
					callerLabel += DateFormat.format("dd MMM hh:mm A", new Date().getTime()).toString();

					for(int i=logCapacity-1; i>0; i--)
						dialLogEntries[i] = dialLogEntries[i - 1];

					dialLogEntries[0] = callerLabel;
					String allLog = "";

					for(int i=0; i<logCapacity; i++) {
						if(dialLogEntries[i] != null && dialLogEntries[i].length() > 0)
							allLog += (dialLogEntries[i] + "\n");
					}

					mainView.getContext().getSharedPreferences("SmoothDialer", MODE_PRIVATE).edit().putString("dial_log", allLog).commit();
				}
			}
			catch(Exception err) {}

			// Bluetooth audio is switched off before every call is handed to native code.
			voiceEngine.setBluetoothOn(false);
			CallJNI(no);
		}
		else
			openLogScreen(false);
	}

	public final void pickContact() {
		Intent contactsIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		contactsIntent.setType(Phone.CONTENT_TYPE);
		startActivityForResult(contactsIntent, 1);
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		// Request code 1 comes from pickContact. The URI's last segment is used as the phone row
		// id, and the first row whose number holds any digit fills the dial field.
		if(reqCode == 1 && resultCode == RESULT_OK) {
			Uri contactData = data.getData();
			String id = contactData.getLastPathSegment();
			Cursor cursor = getContentResolver().query(Phone.CONTENT_URI, null, Phone._ID + "=?", new String[] {id}, null);

			if(cursor.moveToFirst()) {
				do {
					int phoneIdx = cursor.getColumnIndex(Phone.DATA);
					int nameIdx = cursor.getColumnIndex(Phone.DISPLAY_NAME);
					String phone = "";

					if(phoneIdx < 0)
						phone = "";
					else
						phone = cursor.getString(phoneIdx);

					String name = "";

					if(nameIdx < 0)
						name = "";
					else
						name = cursor.getString(nameIdx);

					String number = "";

					// Keep only the digits of the picked number
					for(int i=0; i<phone.length(); i++) {
						// For example, "+1 (555) 010" becomes "1555010".
						if(phone.charAt(i) >= '0' && phone.charAt(i) <= '9')
							number += phone.charAt(i);
					}

					if(number.length() > 0) {
						mainView.inputNumber = number;
						displayName = name;
						phoneNumber = number;
						mainView.invalidate();
						break;
					}
				}
				while(cursor.moveToNext());
			}

			cursor.close();
		}
	}

	/**
	 * Sends the same seven lines that saveSettings stores, encoded with the platform default
	 * charset, so native code receives the settings currently in memory.
	 */
	public final void reconnect() {
		String value = "";

		if(accountId >= 0)
			value += String.valueOf(accountId);

		value += ("\n" + sipUser + "\n" + sipServer + "\n" + sipPassword + "\n" + proxyAddress + "\n" + sipPort + "\n" + apiServer + "\n");
		Log.e("devtrace", "devtrace-> ---- " + value.length());
		byte[] params = value.getBytes();
		ReConnectJNI(params, params.length);
	}

	public final void endCall() {
		callActive = false;
		callStarted = false;
		EndCallJNI();
	}

	/**
	 * Reads the first line: its last word is the number and everything before it is the name. For
	 * example, "Ann Lee 5551234\n..." gives number "5551234" and name "Ann Lee". With no space,
	 * the whole line is the number; with no line break, nothing changes.
	 */
	public final void parseCallerInfo(String data) {
		if(data.length() > 0) {
			final int index = data.indexOf('\n');

			if(index >= 0) {
				int i = index - 1;
				String no = "";

				// The number is the last word before the line break, the name is everything before it
				for(; i>=0; i--) {
					final char ch = data.charAt(i);

					if(ch == ' ')
						break;

					no = ch + no;
				}

				no = no.trim();
				String name = "";

				while(i >= 0) {
					name = data.charAt(i) + name;
					i--;
				}

				name = name.trim();

				if(no.length() > 0) {
					displayName = name;
					phoneNumber = no;
					mainView.inputNumber = no;
					mainView.invalidate();
				}
			}
		}
	}

	public final int getCallState() {
		return callState;
	}

	/**
	 * An accountId of -1 is written as an empty first line, which onCreate reads back as 0. Both
	 * values still open the operator dialog.
	 */
	public final void saveSettings() {
		if(mainView != null) {
			String value = "";

			if(accountId >= 0)
				value += String.valueOf(accountId);

			value += ("\n" + sipUser + "\n" + sipServer + "\n" + sipPassword + "\n" + proxyAddress + "\n" + sipPort + "\n" + apiServer + "\n");
			mainView.getContext().getSharedPreferences("SmoothDialer", MODE_PRIVATE).edit().putString("dialer_settings", value).commit();
		}
	}
}
