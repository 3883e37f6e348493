/*
 * Checks the in-call audio path and the route buttons. The shadowed recorder reads from
 * DialerRun's microphone source built with sample 7, and every block written to an AudioTrack is
 * collected in played. After a call connects, every played byte must be 7. Pressing controls 0 and
 * 2 must then match AudioManager's speakerphone and Bluetooth SCO state to the tick drawn on each
 * button. After control 1 and a redraw, the recorder must be uninitialized.
 */
package com.WelbeRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.AudioRecord;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

public class VoiceEngineTest extends DialerRun {
	/**
	 * Set by the source provider to the AudioRecord the app creates; it stays null if the app
	 * never records.
	 */
	AudioRecord microphone = null;
	/**
	 * Written by the audio listener and read by the waitFor check, both under this object's lock.
	 */
	final ByteArrayOutputStream played = new ByteArrayOutputStream();

	/**
	 * Whether in-call button i shows its tick in its top right corner.
	 */
	boolean ticked(int i) {
		// Button i spans width/3 pixels; for example, width 480 and i 0 give x = 160 - 9 = 151.
		// With height 900, y = 900 - 200 + 10 = 710, 10 px into the second-last of nine rows.
		int pixel = draw().getPixel((i + 1) * (view.getWidth() / 3) - 9, view.getHeight() - 2 * (view.getHeight() / 9) + 10);
		// A tick counts only when green beats red by more than 50.
		return Color.green(pixel) > Color.red(pixel) + 50;
	}

	@Test
	public void microphoneGoesThroughTheEngineAndTheRouteSwitches() throws Exception {
		ShadowAudioRecord.setSourceProvider(record -> {
			microphone = record;
			return microphone((byte) 7);
		});
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			synchronized(played) {
				played.write(data, 0, data.length);
			}
		});
		launchRegistered();
		connect("5551234");
		waitFor(() -> {
			synchronized(played) {
				return played.size() >= 640;
			}
		});

		for(byte sample : played.toByteArray())
			assertEquals(7, sample);

		AudioManager audio = (AudioManager) dialer.getSystemService(Context.AUDIO_SERVICE);
		assertFalse(ticked(0) || ticked(2));
		control(0);
		assertTrue(audio.isSpeakerphoneOn());
		assertTrue(ticked(0));
		assertFalse(ticked(2));
		control(2);
		assertTrue(audio.isBluetoothScoOn());
		assertTrue(ticked(2));
		control(0);
		assertFalse(audio.isSpeakerphoneOn());
		assertFalse(ticked(0));

		control(1);
		redraw();
		assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.getState());
	}
}
