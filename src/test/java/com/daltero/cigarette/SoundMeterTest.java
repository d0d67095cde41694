/*
 * Checks SoundMeter against a faked microphone: the loudest sample reads just over 12 whatever its
 * sign, and a meter that is not recording, before start or after stop, reads 0.
 */
package com.daltero.cigarette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoundMeterTest {

	@Test
	public void theLoudestSampleAtFullScaleReadsJustAboveTwelve() {
		// The negative sample wins through Math.abs: 32767 / 2700 ≈ 12.14.
		Phone.microphone((short) 100, (short) -32767, (short) 5000);
		SoundMeter meter = new SoundMeter();
		meter.start();
		double amplitude = meter.getAmplitude();
		meter.stop();
		assertTrue(String.valueOf(amplitude), amplitude > 12 && amplitude < 12.2);
	}

	@Test
	public void nothingIsReadWhenNotRecording() {
		Phone.microphone((short) 32767);
		SoundMeter meter = new SoundMeter();
		assertEquals(0.0, meter.getAmplitude(), 0.0);
		meter.start();
		meter.stop();
		meter.stop();
		assertEquals(0.0, meter.getAmplitude(), 0.0);
	}
}
