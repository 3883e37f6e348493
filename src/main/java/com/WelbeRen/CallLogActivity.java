/*
 * Shows either the call log or the dial log held in the shared WelbeRen instance as table rows,
 * and lets the user wipe the log being shown. It depends on the static welbeRen and dialMode
 * fields being set before it starts, which openLogScreen in WelbeRen does. Cleanup removes the
 * stored preference key and blanks the in-memory array. It then restarts the activity so onCreate
 * rebuilds the table from the blanked array.
 */
package com.WelbeRen;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dreamit.stcvoice.dialer.R;

public class CallLogActivity extends Activity {
	/**
	 * Must be set before this activity starts, because onCreate and the menu handler read its
	 * arrays and preferences without a null check.
	 */
	public static WelbeRen welbeRen = null;
	/**
	 * True shows the dial log and false the call log; it is read on every onCreate and again on
	 * cleanup, so both use the same log.
	 */
	public static boolean dialMode = false;
	private TableLayout logTable = null;
	private View.OnClickListener rowClickListener = new CallLogRowClickListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_log_view);

		if(dialMode)
			this.setTitle("Dial Logs");
		else
			this.setTitle("Call Logs");

		logTable = this.findViewById(R.id.call_log);

		if(logTable != null) {
			try {
				// Clears any rows already in the table so a re-created screen does not show
				// entries twice.
				logTable.removeAllViews();
				int rowCount = 0;

				for(int i=0; i<welbeRen.logCapacity; i++) {
					String entry = "";

					if(dialMode)
						entry = welbeRen.dialLogEntries[i];
					else
						entry = welbeRen.callLogEntries[i];

					// Skips null and blank slots, since loadLogs and cleanup fill unused slots
					// with "". Stored entries need not sit in consecutive slots.
					if(entry != null && entry.length() > 0) {
						if(dialMode)
							addLogRow(entry, "dial");
						else
							addLogRow(entry, "call");

						rowCount++;
					}
				}

				// Adds a placeholder row when no slot held text. addLogRow compares against these
				// exact strings to leave out the icon, so the two must stay identical.
				if(rowCount <= 0) {
					if(dialMode)
						addLogRow("Dial log empty", "dial");
					else
						addLogRow("Call log empty", "call");
				}

				logTable.invalidate();
			}
			catch(Exception err) {}
		}
	}

	/**
	 * Each call adds two children to the table: the row with an optional icon and the entry text,
	 * then a 1-pixel grey divider. An entry holding a line break shows as two lines in the same
	 * TextView.
	 */
	private void addLogRow(String entry, String type) {
		if(logTable != null) {
			TableRow row = new TableRow(logTable.getContext());
			row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
			row.setGravity(Gravity.CENTER_VERTICAL);

			// The placeholder rows for an empty log get no icon
			if(entry.equalsIgnoreCase("Dial log empty") == false && entry.equalsIgnoreCase("Call log empty") == false) {
				ImageView imageView = new ImageView(this);
				imageView.setPadding(2, 10, 2, 5);

				if(type.equalsIgnoreCase("dial"))
					imageView.setImageResource(R.drawable.dial);
				else
					imageView.setImageResource(R.drawable.calllog);

				row.addView(imageView);
			}

			TextView textView = new TextView(logTable.getContext());
            textView.setText(entry);
            textView.setPadding(2, 2, 2, 5);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            textView.setTextColor(Color.WHITE);
            row.addView(textView);

            logTable.addView(row);

    		View line = new View(this);
            TableRow.LayoutParams lineParam = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, 1);
            line.setLayoutParams(lineParam);
            line.setBackgroundColor(Color.rgb(51, 51, 51));
            logTable.addView(line);

            // The listener is attached to every row, including a placeholder row.
            row.setOnClickListener(rowClickListener);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.clear();
		menu.add(1, 2000, 0, "Cleanup").setIcon(R.drawable.cleanup);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only Cleanup is added to the menu, so every selection wipes the log being shown. The key
		// is removed rather than emptied; loadLogs then reads the default "" and starts with an
		// empty log.
		if(dialMode)
			welbeRen.getSharedPreferences("SmoothDialer", MODE_PRIVATE).edit().remove("dial_log").commit();
		else
			welbeRen.getSharedPreferences("SmoothDialer", MODE_PRIVATE).edit().remove("call_log").commit();

		for(int i=0; i<welbeRen.logCapacity; i++) {
			if(dialMode)
				welbeRen.dialLogEntries[i] = "";
			else
				welbeRen.callLogEntries[i] = "";
		}

		// Restarting with the same intent runs onCreate again; the static welbeRen and dialMode
		// keep their values, so the same log is rebuilt, now showing its placeholder.
		this.finish();
		this.startActivity(this.getIntent());

		return true;
	}
}
