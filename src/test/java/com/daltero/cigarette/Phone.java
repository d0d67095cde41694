package com.daltero.cigarette;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The phone's parts that the app reads: its accelerometer and its microphone.
 */
final class Phone {

	static ShadowSensorManager sensors() {
		return shadowOf((SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE));
	}

	// Robolectric lists no sensor until one is added; a phone has an accelerometer.
	static Sensor accelerometer() {
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors().addSensor(accelerometer);
		return accelerometer;
	}

	static void tilt(Sensor accelerometer, float x) {
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {x, 0, 9.8f}).build());
	}

	// Feeds the recorder the given samples, over and over.
	static void microphone(final short... samples) {
		// The source is global: the last call feeds every recorder, including one already started.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
				// Every read is filled and counted in full. An empty sample list fails on i % 0.
				for (int i = 0; i < size; i++) {
					data[offset + i] = samples[i % samples.length];
				}
				return size;
			}
		});
	}
}
