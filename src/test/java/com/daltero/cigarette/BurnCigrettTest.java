/*
 * Drives the burning-cigarette screen under Robolectric with a faked accelerometer and microphone.
 * It checks the burn margin and smoke frames, the glow and rings from blowing, and how the ad,
 * sensor, timer and microphone follow the activity's life. Setup fixes the static frame counter at
 * 1 and holds the real timer off, so most tests step the screen themselves: tick() sends the
 * update message and drains the main looper, and poll() advances the looper's clock past one
 * microphone read. Static fields outlive each test, so close() restores the delay and waits for
 * timer threads before the next test runs.
 */
package com.daltero.cigarette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.daltero.smoke.cigarette.R;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BurnCigrettTest {

	/**
	 * Message code that tick() posts through the activity's sendMessage, standing for one burn
	 * update from the timer.
	 */
	private static final int UPDATE_BURN = 0;
	/**
	 * Largest positive 16-bit PCM sample, the loudest level the faked microphone can feed.
	 */
	private static final short FULL_SCALE = 32767;

	private Sensor accelerometer;
	private ActivityController<BurnCigrett> controller;
	private BurnCigrett activity;

	@Before
	public void phone() {
		// Registers an accelerometer before the screen opens, so the screen has one to listen to.
		accelerometer = Phone.accelerometer();
		// Silence by default, so nothing counts as blowing until a test raises the level.
		Phone.microphone((short) 0);
		// count is static, so one test's frame number would leak into the next; each test starts
		// from frame 1.
		ReflectionHelpers.setStaticField(BurnCigrett.class, "count", 1);
		// Holds off the real timer's first tick, so that a test gives the ticks itself.
		ReflectionHelpers.setStaticField(BurnCigrett.class, "delay", 60_000);
	}

	@After
	public void close() throws InterruptedException {
		// A test may already have destroyed the activity itself, and destroying it twice is
		// avoided.
		if (controller != null && !activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		ReflectionHelpers.setStaticField(BurnCigrett.class, "delay", 400);
		// java.util.Timer threads are named Timer-N; joining them, up to 5 s each, keeps a late
		// tick from reaching the next test.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("Timer-")) {
				thread.join(5000);
			}
		}
	}

	private void open(Intent intent) {
		// setup() takes the activity through create, start and resume, so it is visible and
		// resumed when a test begins.
		controller = Robolectric.buildActivity(BurnCigrett.class, intent).setup();
		activity = controller.get();
	}

	private void open() {
		open(new Intent(RuntimeEnvironment.getApplication(), BurnCigrett.class));
	}

	// A tick as the timer gives it.
	private void tick() {
		// Draining the looper right after posting runs the handler at once, without waiting on the
		// real timer.
		activity.sendMessage(UPDATE_BURN);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The microphone is polled every 800 ms, plus the time a read of the recorder takes.
	private void poll() {
		// idleFor moves the paused looper's clock forward and runs everything due in that time, so
		// one microphone read falls inside each call.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(850));
	}

	private int burn() {
		// The burn image's bottom margin measures the burn: it starts at -10 and falls 5 per tick,
		// so it is -15 after one tick and -20 after two.
		return ((RelativeLayout.LayoutParams) activity.burnImageView.getLayoutParams()).bottomMargin;
	}

	private Bitmap smoke() {
		return ((BitmapDrawable) activity.smokImageView.getDrawable()).getBitmap();
	}

	private Bitmap image(String name) {
		// Looks a drawable up by name, so a frame such as smoke30 can be picked by its number.
		return BitmapFactory.decodeResource(activity.getResources(), activity.getResources()
				.getIdentifier(name, "drawable", activity.getPackageName()));
	}

	@Test
	public void opensFromThePackWithTheCigaretteTipFilterAndABanner() {
		MainActivity pack = Robolectric.setupActivity(MainActivity.class);
		((ViewGroup) pack.findViewById(R.id.cigrateLayout)).getChildAt(0).performClick();
		// 700 ms lets the tapped cigarette's lift finish, so the pack starts the burning screen,
		// whose Intent then opens the activity under test.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		open(shadowOf(pack).getNextStartedActivity());
		assertTrue(activity.cigrateImageView.isShown());
		assertTrue(activity.burnImageView.isShown());
		assertTrue(activity.cigrateDownView.isShown());
		AdView banner = (AdView) ((ViewGroup) activity.findViewById(R.id.adLayout)).getChildAt(0);
		assertSame(AdSize.BANNER, ReflectionHelpers.getField(banner, "adSize"));
		assertEquals(activity.getString(R.string.adMobId),
				ReflectionHelpers.getField(banner, "adUnitId"));
		// A non-null request shows that loadAd was called on the banner.
		assertNotNull(ReflectionHelpers.getField(banner, "loadedRequest"));
	}

	@Test
	public void theRealTimerTicksEveryPeriodPlusTheWait() throws InterruptedException {
		// Only this test lets the real timer run, with a 400 ms delay instead of the one-minute
		// hold set up for the others.
		ReflectionHelpers.setStaticField(BurnCigrett.class, "delay", 400);
		open();
		long[] ticks = new long[3];
		long deadline = System.currentTimeMillis() + 10_000;
		// Waits in real time, 10 ms at a time and for at most 10 s, and drains the looper so
		// posted ticks apply. It stamps the moment the margin passes -10, -15 and -20 in turn,
		// that is, when it reaches -15, -20 and -25.
		for (int seen = 0; seen < ticks.length && System.currentTimeMillis() < deadline; ) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			if (burn() < -10 - 5 * seen) {
				ticks[seen++] = System.currentTimeMillis();
			}
		}
		assertEquals(-25, burn());
		assertNotNull(activity.smokImageView.getDrawable());
		// Idle, each tick waits 400 ms on top of the 400 ms period.
		assertTrue(ticks[2] - ticks[0] >= 1400);
	}

	@Test
	public void eachTickBurnsFivePixelsAndShowsTheNextSmokeFrameRoundAndRound() {
		open();
		Phone.tilt(accelerometer, 0);
		// Frame 30 shows smoke30, and the next count, 31, goes back round to smoke1.
		ReflectionHelpers.setStaticField(BurnCigrett.class, "count", 30);
		tick();
		assertEquals(-15, burn());
		assertTrue(smoke().sameAs(image("smoke30")));
		ReflectionHelpers.setStaticField(BurnCigrett.class, "count", 31);
		tick();
		assertEquals(-20, burn());
		assertTrue(smoke().sameAs(image("smoke1")));
	}

	@Test
	public void theBurnEndsPastTheCigarettesHeightAndTheScreenStillCloses() {
		open();
		// 39 ticks take the margin from -10 to -10 - 5 × 39 = -205.
		for (int i = 0; i < 39; i++) {
			tick();
		}
		assertEquals(-205, burn());
		assertNotNull(ReflectionHelpers.getField(activity, "mTimer"));
		// The 40th tick no longer moves the margin; instead it drops the timer and clears the
		// smoke to the trans frame.
		tick();
		assertEquals(-205, burn());
		assertNull(ReflectionHelpers.getField(activity, "mTimer"));
		assertTrue(smoke().sameAs(image("trans")));
		// Once the cigarette is burnt out, even full-scale sound no longer lights the glow.
		Phone.microphone(FULL_SCALE);
		poll();
		assertEquals(View.INVISIBLE, activity.redBurnImageView.getVisibility());
		// Destroying here shows that the ended screen still closes; close() then skips the
		// activity because isDestroyed is true.
		controller.pause().stop().destroy();
	}

	@Test
	public void blowingShowsTheGlowSendsRingsAndSpeedsTheTicksUntilItIsQuiet() {
		open();
		// Full scale reads just over 12, so the first poll counts as blowing.
		Phone.microphone(FULL_SCALE);
		poll();
		assertEquals(View.VISIBLE, activity.redBurnImageView.getVisibility());
		assertEquals(View.INVISIBLE, activity.burnImageView.getVisibility());
		// While blowing, the wait between ticks drops from 400 to 20; once it is quiet, it goes
		// back to 400.
		assertEquals(20, (int) ReflectionHelpers.getField(activity, "tickWait"));
		// A second blowing poll adds the smoke ring to the top layout and starts one animation on
		// it.
		poll();
		assertSame(activity.topLayout, activity.smokeRing.getParent());
		assertEquals(1, shadowOf(activity.smokeRing).getAnimations().size());

		// 1000 reads as 1000 / 2700 ≈ 0.37, so this poll counts as quiet.
		Phone.microphone((short) 1000);
		poll();
		assertEquals(View.VISIBLE, activity.burnImageView.getVisibility());
		assertEquals(View.INVISIBLE, activity.redBurnImageView.getVisibility());
		assertEquals(400, (int) ReflectionHelpers.getField(activity, "tickWait"));
		// Counts the ring animations so far; two more quiet polls must not add any.
		int rings = shadowOf(activity.smokeRing).getAnimations().size();
		poll();
		poll();
		assertEquals("no ring after it is quiet", rings,
				shadowOf(activity.smokeRing).getAnimations().size());
	}

	@Test
	public void onlyAReadingAboveTwelveIsBlowingAndSilenceChangesNothing() {
		open();
		Phone.microphone(FULL_SCALE);
		poll();
		// A zero reading right after blowing leaves the glow on: silence changes nothing.
		Phone.microphone((short) 0);
		poll();
		assertEquals(View.VISIBLE, activity.redBurnImageView.getVisibility());
		// 13500 reads as 5.0: well below the threshold of 12.
		Phone.microphone((short) 13500);
		poll();
		assertEquals(View.INVISIBLE, activity.redBurnImageView.getVisibility());
		assertEquals(View.VISIBLE, activity.burnImageView.getVisibility());
	}

	@Test
	public void tiltTurnsTheNextSmokeFrame() {
		open();
		// With no tilt, the first tick shows frame 1; a tilt of 3 then makes the next tick show a
		// different frame.
		Phone.tilt(accelerometer, 0);
		tick();
		assertTrue(smoke().sameAs(image("smoke1")));
		Phone.tilt(accelerometer, 3);
		tick();
		assertFalse(smoke().sameAs(image("smoke1")));
	}

	@Test
	public void theAdTheSensorTheTimerAndTheMicrophoneFollowTheScreensLife() {
		open();
		AdView banner = (AdView) ((ViewGroup) activity.findViewById(R.id.adLayout)).getChildAt(0);
		controller.pause();
		// Pausing pauses the banner and unregisters the sensor listener, and resuming undoes both.
		assertTrue((Boolean) ReflectionHelpers.getField(banner, "paused"));
		assertFalse(Phone.sensors().hasListener(activity));
		controller.resume();
		assertFalse((Boolean) ReflectionHelpers.getField(banner, "paused"));
		assertTrue(Phone.sensors().hasListener(activity, accelerometer));

		// Keeps the activity's own meter, so its readings can be checked across stop and restart.
		SoundMeter microphone = ReflectionHelpers.getField(activity, "soundMeter");
		Phone.microphone(FULL_SCALE);
		// After stop, the timer is gone and the meter reads 0 although the microphone is loud, so
		// recording has stopped.
		controller.pause().stop();
		assertNull(ReflectionHelpers.getField(activity, "mTimer"));
		assertEquals(0.0, microphone.getAmplitude(), 0.0);
		// restart and resume bring back the timer and the recording, and the loud microphone reads
		// above 12 again.
		controller.restart().resume();
		assertNotNull(ReflectionHelpers.getField(activity, "mTimer"));
		assertTrue(microphone.getAmplitude() > 12);

		controller.pause().stop().destroy();
		assertNull(ReflectionHelpers.getField(activity, "mTimer"));
		assertEquals(0.0, microphone.getAmplitude(), 0.0);
	}
}
