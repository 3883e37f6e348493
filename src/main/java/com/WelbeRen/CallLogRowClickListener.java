/*
 * Click handler for call-log and dial-log rows: it reads the entry text from the tapped row, hands
 * it to the dialer to fill in the number and name, then finishes the log activity.
 */
package com.WelbeRen;

import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * A tap on a log row puts its number and name back on the dialer and closes the log screen.
 */
public class CallLogRowClickListener implements View.OnClickListener {
	private CallLogActivity activity = null;

	public CallLogRowClickListener(CallLogActivity activity) {
		this.activity = activity;
	}

	public void onClick(View view) {
		// The entry's text is the row's last view; the icon, when there is one, comes first.
		TableRow row = (TableRow) view;
		TextView text = (TextView) row.getChildAt(row.getChildCount() - 1);
		// The text is the whole entry, e.g. "Ann 5550002\n02 Dec 11:00 AM 01 M:00 S"; CallTest
		// shows this leaving 5550002 as the number and Ann as the name.
		CallLogActivity.welbeRen.parseCallerInfo(text.getText().toString());
		activity.finish();
	}
}
