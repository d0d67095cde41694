/*
 * Checks the pack screen under Robolectric. It covers how four cigarettes are laid out from the
 * screen width, how vertical swipes on the lid run the opening and closing animations, and how
 * accelerometer tilt slides the row within limits. It also checks how a tap lifts one cigarette
 * and starts the burning screen, and how the ads and the sensor follow pause, resume and back.
 * Each test registers an accelerometer, then builds a fresh resumed activity. State is read
 * through layout params, the lid's background animation and fields reached by reflection.
 */
package com.daltero.cigarette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.daltero.smoke.cigarette.R;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private Sensor accelerometer;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private ImageView topPack;
	private RelativeLayout cigrateLayout;

	@Before
	public void launch() {
		accelerometer = Phone.accelerometer();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		topPack = activity.findViewById(R.id.topPack);
		cigrateLayout = activity.findViewById(R.id.cigrateLayout);
	}

	/**
	 * Collects each cigarette's left margin as text such as [75, 120, 165, 210], so a whole row is
	 * compared in one assert.
	 */
	private String leftMargins() {
		int[] margins = new int[cigrateLayout.getChildCount()];
		for (int i = 0; i < margins.length; i++) {
			margins[i] = ((RelativeLayout.LayoutParams) cigrateLayout.getChildAt(i)
					.getLayoutParams()).leftMargin;
		}
		return Arrays.toString(margins);
	}

	/**
	 * Sends a down, a move halfway and an up, all at x 100 and one time stamp, so only the
	 * vertical travel from fromY to toY differs between swipes.
	 */
	private void swipe(float fromY, float toY) {
		long now = SystemClock.uptimeMillis();
		topPack.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		topPack.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
		topPack.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	private int lidAnimation() {
		// Gives the resource the lid's AnimationDrawable came from: animation when opening,
		// rotation when closing.
		return shadowOf(topPack.getBackground()).getCreatedFromResId();
	}

	private View frontmost() {
		// The last child of the pack draws on top, so it tells which view is in front.
		ViewGroup pack = (ViewGroup) cigrateLayout.getParent();
		return pack.getChildAt(pack.getChildCount() - 1);
	}

	@Test
	public void launchShowsThePackAndLaysOutFourCigarettesFromTheScreenWidth() {
		// Robolectric's screen is 320 wide and newcig is 40 wide.
		assertEquals(320, activity.getWindowManager().getDefaultDisplay().getWidth());
		// The left margins step by 45 from 75.
		assertEquals("[75, 120, 165, 210]", leftMargins());
		assertTrue(topPack.isShown());
		assertTrue(activity.findViewById(R.id.lowerPack).isShown());
		// Launch hands this app id to the ad SDK, read back from the SDK's static field.
		assertEquals("YOUR_APP_ID", ReflectionHelpers.getStaticField(StartAppSDK.class, "appId"));
	}

	@Test
	public void swipeUpOpensThePackAndSwipeDownClosesIt() {
		// A swipe 35 px up starts the opening animation, while the row stays behind until a second
		// has passed and then comes to the front.
		swipe(40, 5);
		assertEquals(R.anim.animation, lidAnimation());
		assertTrue(((AnimationDrawable) topPack.getBackground()).isRunning());
		assertNotSame(cigrateLayout, frontmost());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertSame(cigrateLayout, frontmost());

		// A swipe 35 px down on an open pack runs the closing animation.
		swipe(5, 40);
		assertEquals(R.anim.rotation, lidAnimation());
		assertTrue(((AnimationDrawable) topPack.getBackground()).isRunning());
	}

	@Test
	public void lidFollowsTheOpenOrClosedStateAndIgnoresAReleaseAtTheStart() {
		// A release where the touch began, and then a downward swipe on a closed pack, leave the
		// lid with no background at all.
		swipe(40, 40);
		swipe(5, 40);
		assertNull("a closed pack neither opens on a release at the start nor closes again",
				topPack.getBackground());
		// Opening twice and then a still tap keep the opening animation as the background.
		swipe(40, 5);
		swipe(40, 5);
		swipe(20, 20);
		assertEquals("an open pack stays open", R.anim.animation, lidAnimation());
	}

	@Test
	public void tiltSlidesTheRowOneWayBelowMinusTwoAndTheOtherAboveThree() {
		// One tilt of -5 moves the cigarettes right by 6, 7, 8 and 9 px; tilts of -2 and 3 then
		// leave the row where it is.
		Phone.tilt(accelerometer, -5);
		assertEquals("[81, 127, 173, 219]", leftMargins());
		Phone.tilt(accelerometer, -2);
		Phone.tilt(accelerometer, 3);
		assertEquals("[81, 127, 173, 219]", leftMargins());
		Phone.tilt(accelerometer, 5);
		// A tilt of +5 keeps the first at 81 and moves the others left by 8, 7 and 6 px.
		assertEquals("[81, 119, 166, 213]", leftMargins());
	}

	@Test
	public void tiltMovesOnlyTheCigarettesWithinTheirLimits() {
		// Right: the fourth moves up to half the width plus two cigarettes, then the third up to
		// half plus one; the first two are already past their limits.
		for (int i = 0; i < 20; i++) {
			Phone.tilt(accelerometer, -5);
		}
		// After twenty tilts to the right the gaps between neighbours are 50, 50 and 41.
		assertEquals("[105, 155, 205, 246]", leftMargins());
		// Left: the first is already below its limit, so the second leads.
		Phone.tilt(accelerometer, 5);
		// One left tilt moves the second, third and fourth by 8, 7 and 6 px, while the first stays
		// at 105.
		assertEquals("[105, 147, 198, 240]", leftMargins());
	}

	@Test
	public void tiltStopsReachingThePackOnPauseAndAPhoneWithoutAnAccelerometerStillResumes() {
		controller.pause();
		assertFalse(Phone.sensors().hasListener(activity));
		controller.resume();
		assertTrue(Phone.sensors().hasListener(activity, accelerometer));

		// With no accelerometer listed, resume registers no listener but still reaches the ad,
		// which is left unpaused.
		Phone.sensors().removeSensor(accelerometer);
		controller.pause().resume();
		assertFalse(Phone.sensors().hasListener(activity));
		StartAppAd ad = ReflectionHelpers.getField(activity, "startAppAd");
		assertFalse((Boolean) ReflectionHelpers.getField(ad, "paused"));
	}

	@Test
	public void tappingACigaretteLiftsItAndOpensTheBurningScreenOnce() {
		View cigarette = cigrateLayout.getChildAt(2);
		cigarette.performClick();
		// The lift of the tapped third cigarette is a translate animation.
		assertTrue(cigarette.getAnimation() instanceof TranslateAnimation);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// A second tap 300 ms in, while the first is pending, starts no animation and no activity.
		cigrateLayout.getChildAt(0).performClick();
		assertNull(cigrateLayout.getChildAt(0).getAnimation());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// After 400 ms more, 700 ms in all, exactly one burning screen has been started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(BurnCigrett.class.getName(), started.getComponent().getClassName());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void backReachesTheAdThenClosesTheScreen() {
		StartAppAd ad = ReflectionHelpers.getField(activity, "startAppAd");
		activity.onBackPressed();
		// Back reaches the ad first and then finishes the activity.
		assertTrue((Boolean) ReflectionHelpers.getField(ad, "backPressed"));
		assertTrue(activity.isFinishing());
	}
}
