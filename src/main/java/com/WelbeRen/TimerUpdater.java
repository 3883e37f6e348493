/*
 * One redraw tick: it passes the engine's current view string to the view, then sets infoText to
 * the elapsed call time as mm:ss while a call is active, or clears it.
 */
package com.WelbeRen;

/**
 * The redraw task: reads the engine's view string, shows the running call time and redraws.
 */
public class TimerUpdater implements Runnable {
	private MainView view = null;

	public TimerUpdater(MainView view) {
		this.view = view;
	}

	public void run() {
		view.parseMessage(MainView.welbeRen.GetCurrentViewStrJNI());

		// connectTime is set by parseMessage on the first "Connected" of a call.
		if(WelbeRen.callActive) {
			long seconds = (System.currentTimeMillis() - view.connectTime) / 1000;
			// Minutes do not wrap into hours: 65 s gives "01:05", 3725 s gives "62:05".
			view.infoText = String.format("%02d:%02d", seconds / 60, seconds % 60);
		}
		else
			view.infoText = "";

		view.invalidate();
	}
}
