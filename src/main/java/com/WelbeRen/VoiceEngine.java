/*
 * Audio for calls at 8 kHz, 16-bit mono. The constructor starts the player and a playback thread
 * that feeds it from GetPlayBufferJNI until stop; setRecordActive starts or ends a separate thread
 * that passes microphone frames to OnRecordJNI. Speaker and bluetooth routing are switched on the
 * AudioManager, and stop ends both threads and releases the track and microphone.
 */
package com.WelbeRen;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

/**
 * The call's audio path: plays what the engine hands back from construction until stop, and
 * while recording is on hands the microphone's frames to the engine. Speaker and bluetooth
 * routing go through the AudioManager.
 */
public class VoiceEngine implements Runnable {
	private final int sampleRate = 8000;
	/**
	 * 20 ms of 16-bit mono sound at 8 kHz.
	 */
	private final int frameSize = 320;
	private WelbeRen welbeRen = null;
	private AudioManager audioManager = null;
	private AudioTrack player = null;
	/**
	 * Both fields are read by worker threads and written from the caller's thread, hence volatile.
	 */
	private volatile AudioRecord recorder = null;
	private volatile boolean running = true;

	public VoiceEngine(WelbeRen welbeRen, Context context) {
		this.welbeRen = welbeRen;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int size = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// The track buffer is never smaller than one frame, whatever minimum the platform reports.
		player = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(size, frameSize), AudioTrack.MODE_STREAM);
		player.play();
		// Playback runs from construction on, before any call exists.
		new Thread(this).start();
	}

	/**
	 * Playback: what the engine gives is written to the track; when nothing comes it waits briefly.
	 */
	public void run() {
		byte[] buffer = new byte[frameSize];

		while(running) {
			int count = welbeRen.GetPlayBufferJNI(buffer);

			if(count > 0)
				player.write(buffer, 0, count);
			else {
				try {
					// Waits one frame's length before asking again; an interrupt ends playback.
					Thread.sleep(20);
				}
				catch(Exception err) {
					break;
				}
			}
		}
	}

	/**
	 * Microphone frames go to the engine while on; off stops and releases the microphone.
	 */
	public final synchronized void setRecordActive(boolean on) {
		// Asking for the state already in force does nothing, so stop can call this whether or not
		// recording is on.
		if(on == (recorder != null))
			return;

		if(on) {
			int size = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(size, frameSize));
			record.startRecording();
			recorder = record;
			new Thread(new Runnable() {
				public void run() {
					byte[] frame = new byte[frameSize];

					// Each thread reads only its own record and leaves once recorder no longer
					// refers to it, after off or a later on.
					while(recorder == record) {
						int count = record.read(frame, 0, frameSize);

						if(count > 0)
							welbeRen.OnRecordJNI(frame, count);
					}
				}
			}).start();
		}
		else {
			AudioRecord record = recorder;
			// recorder is cleared before stop and release so the read loop sees the change and
			// exits.
			recorder = null;
			record.stop();
			record.release();
		}
	}

	public final void setSpeakerOn(boolean on) {
		audioManager.setSpeakerphoneOn(on);
	}

	public final boolean isSpeakerOn() {
		return audioManager.isSpeakerphoneOn();
	}

	public final void setBluetoothOn(boolean on) {
		// SCO is started or stopped first, then the SCO flag is set to match.
		if(on)
			audioManager.startBluetoothSco();
		else
			audioManager.stopBluetoothSco();

		audioManager.setBluetoothScoOn(on);
	}

	public final boolean isBluetoothOn() {
		return audioManager.isBluetoothScoOn();
	}

	/**
	 * Ends playback and recording and releases both.
	 */
	public final void stop() {
		// The playback loop sees this at its next check and leaves; its thread is not waited for.
		running = false;
		setRecordActive(false);
		player.stop();
		player.release();
	}
}
