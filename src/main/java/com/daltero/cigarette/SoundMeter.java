package com.daltero.cigarette;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Reads the microphone's loudness for BurnCigrett.
 */
public class SoundMeter {

	private static final int SAMPLE_RATE = 8000;
	/**
	 * Full scale (32767) divided by this comes out at 12.1, just above the threshold of 12 that
	 * BurnCigrett treats as blowing.
	 */
	private static final double SCALE = 2700.0;

	private AudioRecord mRecorder = null;
	private short[] buffer;

	public void start() {
		// A second start keeps the recorder that is already running.
		if (mRecorder == null) {
			int size = AudioRecord.getMinBufferSize(SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
					SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, size);
			// getMinBufferSize gives bytes, and each 16-bit sample takes two, so the buffer holds
			// half as many shorts.
			buffer = new short[size / 2];
			mRecorder.startRecording();
		}
	}

	public void stop() {
		if (mRecorder != null) {
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
		}
	}

	// The loudest sample of the latest read, scaled; 0 when nothing is recorded.
	public double getAmplitude() {
		if (mRecorder == null) {
			return 0;
		}
		int read = mRecorder.read(buffer, 0, buffer.length);
		int max = 0;
		// If read returns a negative error code, the loop is skipped and the reading is 0.
		for (int i = 0; i < read; i++) {
			max = Math.max(max, Math.abs(buffer[i]));
		}
		return max / SCALE;
	}
}
