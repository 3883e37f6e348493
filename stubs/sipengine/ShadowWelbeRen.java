/*
 * Stand-in for the dialer's native engine (the codec and SIP/RTP libraries that WelbeRen loads),
 * which can't be had here. It is a Robolectric shadow of WelbeRen: each JNI method answers from a
 * small call state that the app's own calls set. It is not a SIP stack: no network, no codec.
 * The engine speaks to the app only through the view string that MainView.parseMessage reads.
 */
package sipengine;

import android.os.SystemClock;

import com.WelbeRen.WelbeRen;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(WelbeRen.class)
public class ShadowWelbeRen extends ShadowActivity {
	/**
	 * The number that GetIVRNoJNI gives; a test may set it.
	 */
	public static String ivrNumber = "121";

	private boolean registered = false;
	private boolean calling = false;
	private boolean callingShown = false;
	private long connectedAt = -1;
	/**
	 * Kind 1 or kind 2 code of parseMessage, reported by one poll and then 0.
	 */
	private long event = 0;
	private String flags = "0";
	private String title = "";
	private String status = "";
	private String detail = "";
	private String prompt = "";
	private byte[] played = new byte[0];

	@Implementation
	protected synchronized int InitDialerJNI() {
		registered = false;
		event = 0;
		title = "Dialer";
		prompt = "";
		detail = "";
		hangUp();
		return 0;
	}

	@Implementation
	protected synchronized void ReConnectJNI(byte[] params, int length) {
		// account id, user, server, password, proxy, port, API server
		String[] lines = new String(params, 0, length).split("\n", -1);
		String account = lines[0].trim();

		if(account.length() == 0 || account.equals("0")) {
			InitDialerJNI();
			event = (3 << 8) | (1 << 5) | 1;
			status = "Enter operator code";
		}
		else {
			prompt = "";
			registered = lines[1].length() > 0 && lines[2].length() > 0;
			event = (1 << 8) | 1;
			title = "Account " + account;
			detail = lines[1] + "@" + lines[2] + ":" + lines[5];
			hangUp();
		}
	}

	@Implementation
	protected synchronized String GetCurrentViewStrJNI() {
		if(calling && callingShown) {
			calling = false;
			connectedAt = SystemClock.elapsedRealtime();
			status = "Connected";
			flags = "5";
		}

		callingShown = calling;
		String view = event + "\n" + flags + "\n" + title + "\n" + status + "\n" + detail + "\n" + prompt + "\n\nstand-in engine";
		event = 0;
		return view;
	}

	@Implementation
	protected synchronized void CallJNI(String no) {
		if(registered) {
			calling = true;
			callingShown = false;
			status = "Calling#";
			flags = "2";
			detail = no;
			prompt = "";
		}
		else
			prompt = "Not registered: no call";
	}

	@Implementation
	protected synchronized void EndCallJNI() {
		if(connectedAt >= 0)
			event = (((SystemClock.elapsedRealtime() - connectedAt) / 1000) << 8) | 2;

		hangUp();
	}

	@Implementation
	protected String GetIVRNoJNI() {
		return ivrNumber;
	}

	@Implementation
	protected synchronized boolean OnDialerExitJNI() {
		boolean ended = calling || connectedAt >= 0;
		registered = false;
		hangUp();
		status = "stopped";
		return ended;
	}

	@Implementation
	protected synchronized int OnRecordJNI(byte[] buffer, int bufferlen) {
		if(connectedAt < 0)
			return 0;

		// Echo line: what is recorded is queued to be played back.
		int start = played.length;
		played = Arrays.copyOf(played, start + bufferlen);
		System.arraycopy(buffer, 0, played, start, bufferlen);
		return bufferlen;
	}

	@Implementation
	protected synchronized int GetPlayBufferJNI(byte[] buffer) {
		int count = Math.min(buffer.length, played.length);
		System.arraycopy(played, 0, buffer, 0, count);
		played = Arrays.copyOfRange(played, count, played.length);
		return count;
	}

	private void hangUp() {
		calling = false;
		connectedAt = -1;
		flags = "0";
		status = registered ? "registered" : "not registered";
		played = new byte[0];
	}
}
