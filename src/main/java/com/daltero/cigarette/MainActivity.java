/*
 * Shows a cigarette pack that a vertical swipe on its top view opens or closes, plus four
 * cigarette images that spread out according to the accelerometer's X reading; tapping a cigarette
 * starts BurnCigrett. onCreate measures the screen and the bitmap and sets the four starting left
 * margins. setUpCigrateLayout turns those margin fields into new ImageViews, and onSensorChanged
 * changes the margins and rebuilds the views each time a reading qualifies. onTouch keeps the pack
 * state in upOrDown and raises the cigarette layer only after the pack opens. The ad SDK is
 * initialised in onCreate and also receives resume, pause and back events.
 */
package com.daltero.cigarette;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.daltero.smoke.cigarette.R;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.util.List;

public class MainActivity extends Activity implements OnTouchListener,
		SensorEventListener {

	private Bitmap cigbitmap, packBitmap;
	private StartAppAd startAppAd;
	private int displayWidth;
	/**
	 * True while waiting for the first touch event of a gesture; onTouch then records that event's
	 * Y into position and clears this flag.
	 */
	private boolean statusChecker = true;
	private int position = 0;
	/**
	 * Pack state, 0 for closed and 1 for open. A swipe up opens only from 0 and a swipe down
	 * closes only from 1, so repeated swipes in the same direction replay no animation.
	 */
	private int upOrDown = 0;
	/**
	 * Left margins of the four cigarettes in pixels. onCreate replaces the initial 100, and
	 * onSensorChanged changes all four before each rebuild.
	 */
	private int leftFirstCigMargin = 100;
	private int leftsecondCigMargin = 0;
	private int leftthirldCigMargin = 0;
	private int leftfourCigMargin = 0;
	private ImageView topPack, lowerPack;
	private ImageView firstCigrate;
	private ImageView secondCigrate;
	private ImageView thirldCigrate;
	private ImageView fourCigrate;
	private RelativeLayout cigrateLayout;
	private static TranslateAnimation slide4;
	/**
	 * Click guard that is 1 while a tapped cigarette is rising, so further taps are ignored until
	 * the delayed task resets it.
	 */
	int cigSelect = 0;
	int moveOne = 0;
	int negativeChecker = 0, positiveChecker = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StartAppSDK.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID");
		StartAppAd.showSplash(this, savedInstanceState);
		setContentView(R.layout.activity_main11);
		topPack = (ImageView) findViewById(R.id.topPack);
		lowerPack = (ImageView) findViewById(R.id.lowerPack);
		cigrateLayout = (RelativeLayout) findViewById(R.id.cigrateLayout);
		WindowManager mWinMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Width of the default display in pixels; every margin limit is measured from half of this
		// value.
		displayWidth = mWinMgr.getDefaultDisplay().getWidth();
		// This bitmap is decoded only to read its width. The views load the same drawable as their
		// background.
		cigbitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.newcig);
		packBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.packfg);
		// The four cigarettes start roughly centred around the screen's midline. For example, with
		// a width of 720 and a bitmap 40 wide, the left margins are 275, 320, 365 and 410.
		leftFirstCigMargin = displayWidth / 2 - cigbitmap.getWidth()
				- cigbitmap.getWidth() - 5;
		leftsecondCigMargin = displayWidth / 2 - cigbitmap.getWidth();
		leftthirldCigMargin = displayWidth / 2 + 5;
		leftfourCigMargin = displayWidth / 2 + cigbitmap.getWidth() + 10;
		// The margins must be set before this call because it reads them to place the views.
		setUpCigrateLayout();
		topPack.setOnTouchListener(this);
		startAppAd = new StartAppAd(this);
	}

	// Builds the four cigarette views at their current left margins
	private void setUpCigrateLayout() {

		// Each call creates four new views, so callers must clear cigrateLayout first or the old
		// views stay alongside the new ones.
		firstCigrate = new ImageView(this);
		firstCigrate.setBackgroundResource(R.drawable.newcig);
		secondCigrate = new ImageView(this);
		secondCigrate.setBackgroundResource(R.drawable.newcig);
		thirldCigrate = new ImageView(this);
		thirldCigrate.setBackgroundResource(R.drawable.newcig);
		fourCigrate = new ImageView(this);
		fourCigrate.setBackgroundResource(R.drawable.newcig);
		// These fixed ids 1 to 4 are not used by the click handler, which animates whichever view
		// it receives.
		firstCigrate.setId(1);
		secondCigrate.setId(2);
		thirldCigrate.setId(3);
		fourCigrate.setId(4);
		RelativeLayout.LayoutParams firstCigrateLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		firstCigrateLayoutParams.setMargins(leftFirstCigMargin, 0, 0, 0);
		cigrateLayout.addView(firstCigrate, firstCigrateLayoutParams);
		RelativeLayout.LayoutParams secondCigrateLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		secondCigrateLayoutParams.setMargins(leftsecondCigMargin, 0, 0, 0);
		cigrateLayout.addView(secondCigrate, secondCigrateLayoutParams);
		RelativeLayout.LayoutParams thirldCigrateLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		thirldCigrateLayoutParams.setMargins(leftthirldCigMargin, 0, 0, 0);
		cigrateLayout.addView(thirldCigrate, thirldCigrateLayoutParams);
		RelativeLayout.LayoutParams fourCigrateLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		fourCigrateLayoutParams.setMargins(leftfourCigMargin, 0, 0, 0);
		cigrateLayout.addView(fourCigrate, fourCigrateLayoutParams);
		firstCigrate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cigretSelected(v);
			}
		});
		secondCigrate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cigretSelected(v);
			}
		});
		thirldCigrate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cigretSelected(v);
			}
		});
		fourCigrate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cigretSelected(v);
			}
		});
	}

	/**
	 * Lifts the tapped cigarette 25 px over 500 ms and keeps it there with fill-after. After 700
	 * ms, once the lift has finished, it opens BurnCigrett.
	 */
	public void cigretSelected(View v) {

		if (cigSelect == 0) {
			slide4 = new TranslateAnimation(0, 0, 0, -25);
			slide4.setDuration(500);
			slide4.setFillAfter(true);
			v.startAnimation(slide4);
			cigSelect = 1;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					// The guard is reset before the new activity starts, so the cigarettes respond
					// again when the user returns.
					cigSelect = 0;
					Intent intent = new Intent(getApplicationContext(),
							BurnCigrett.class);
					startActivity(intent);
				}
			}, 700);
		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// An X reading below -2 spreads the cigarettes to the right. All four move by 9, 8, 7 and
		// 6 px while the fourth is within the midline plus two bitmap widths. Past that limit, the
		// first three move only while the third is within the midline plus one width, and so on
		// down the chain. With a width of 720 and a bitmap 40 wide, the fourth starts at 410 and
		// keeps moving until it passes 440, which happens at 446 after four events.
		if (event.values[0] < -2.0f) {
			if (leftfourCigMargin <= displayWidth / 2 + cigbitmap.getWidth() * 2) {
				this.leftfourCigMargin = this.leftfourCigMargin + 9;
				this.leftthirldCigMargin = this.leftthirldCigMargin + 8;
				this.leftsecondCigMargin = this.leftsecondCigMargin + 7;
				this.leftFirstCigMargin = this.leftFirstCigMargin + 6;
			} else {
				if (leftthirldCigMargin <= displayWidth / 2 + cigbitmap.getWidth()
						* 1) {
					this.leftthirldCigMargin = this.leftthirldCigMargin + 8;
					this.leftsecondCigMargin = this.leftsecondCigMargin + 7;
					this.leftFirstCigMargin = this.leftFirstCigMargin + 6;
				} else {
					if (leftsecondCigMargin <= displayWidth / 2 + cigbitmap
							.getWidth() * -1) {
						this.leftsecondCigMargin = this.leftsecondCigMargin + 7;
						this.leftFirstCigMargin = this.leftFirstCigMargin + 6;
					} else {
						if (leftFirstCigMargin <= displayWidth / 2 + (cigbitmap
								.getWidth() * (-2))) {
							this.leftFirstCigMargin = this.leftFirstCigMargin + 6;
						}
					}
				}
			}
			// The top pack is raised last here so it draws over the lower pack; the opposite tilt
			// branch uses the reverse order.
			lowerPack.bringToFront();
			topPack.bringToFront();
			// The new margins take effect only by discarding and rebuilding all four views, and
			// this happens on every qualifying reading.
			cigrateLayout.removeAllViews();
			cigrateLayout.refreshDrawableState();
			setUpCigrateLayout();
		}
		// An X reading above 3 mirrors the branch above but moves the cigarettes left with steps
		// of 9, 8, 7 and 6, starting from the first cigarette. Each limit in the chain sits one
		// bitmap width further left than the previous one. Readings from -2 to 3 change nothing.
		if (event.values[0] > 3.0f) {
			if (leftFirstCigMargin >= displayWidth / 2
					- cigbitmap.getWidth() * 1) {
				this.leftFirstCigMargin = this.leftFirstCigMargin - 9;
				this.leftsecondCigMargin = this.leftsecondCigMargin - 8;
				this.leftthirldCigMargin = this.leftthirldCigMargin - 7;
				this.leftfourCigMargin = this.leftfourCigMargin - 6;

			} else {
				if (leftsecondCigMargin >= displayWidth / 2 - cigbitmap.getWidth()
						* 2) {
					this.leftsecondCigMargin = this.leftsecondCigMargin - 8;
					this.leftthirldCigMargin = this.leftthirldCigMargin - 7;
					this.leftfourCigMargin = this.leftfourCigMargin - 6;
				} else {
					if (leftthirldCigMargin >= displayWidth / 2 - cigbitmap
							.getWidth() * 3) {
						this.leftthirldCigMargin = this.leftthirldCigMargin - 7;
						this.leftfourCigMargin = this.leftfourCigMargin - 6;
					} else {
						if (leftfourCigMargin >= displayWidth / 2 - cigbitmap
								.getWidth() * 4) {
							this.leftfourCigMargin = this.leftfourCigMargin - 6;
						}
					}
				}
			}
			topPack.bringToFront();
			lowerPack.bringToFront();
			cigrateLayout.removeAllViews();
			cigrateLayout.refreshDrawableState();
			setUpCigrateLayout();

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		SensorManager sensorManager = (SensorManager) this
				.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensors = sensorManager
				.getSensorList(Sensor.TYPE_ACCELEROMETER);
		// Takes the first accelerometer in the list; a device that reports none gets no listener.
		if (!sensors.isEmpty()) {
			Sensor sensor = sensors.get(0);
			// The fastest delivery rate makes onSensorChanged run very often, and each qualifying
			// call rebuilds the views.
			sensorManager.registerListener(this, sensor,
					SensorManager.SENSOR_DELAY_FASTEST);
		}
		startAppAd.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
		startAppAd.onPause();

	}

	@Override
	public void onBackPressed() {
		// The ad SDK sees the back press before the default handling finishes the activity.
		startAppAd.onBackPressed();
		super.onBackPressed();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The Y coordinate of the first event in a gesture is stored as the start point. It is
		// cleared again on ACTION_UP, so the comparison runs from there to the release point, and on
		// ACTION_CANCEL.
		if (statusChecker) {
			position = (int) event.getY();
			statusChecker = false;
		}

		switch (event.getAction()) {
		// The release point decides the action: below the start point closes an open pack, and
		// above it opens a closed one. An equal Y does nothing but still ends the gesture.
		case MotionEvent.ACTION_UP:

			if (event.getY() > position) {
				if (upOrDown == 1) {
					try {
						topPack.bringToFront();
						lowerPack.bringToFront();
						// The foreground image is cleared so the frame animation set as the
						// background is visible.
						topPack.setImageDrawable(null);
						topPack.clearAnimation();
						topPack.setBackgroundResource(R.anim.rotation);
						AnimationDrawable animationDown = (AnimationDrawable) topPack
								.getBackground();
						// One-shot playback stops on the last frame instead of looping.
						animationDown.setOneShot(true);
						animationDown.start();

					} catch (Exception e) {
					}

					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {

						}
					}, 1000);
					// Marking the pack closed lets the next upward swipe open it.
					upOrDown = 0;

				}
			}
			// opening the pack
			else if (event.getY() < position) {
				if (upOrDown == 0) {
					topPack.setImageDrawable(null);

					topPack.clearAnimation();
					topPack.setBackgroundResource(R.anim.animation);

					AnimationDrawable animationUp = (AnimationDrawable) topPack
							.getBackground();
					animationUp.setOneShot(true);
					animationUp.start();

					// One second after opening starts, the cigarette layer is raised in drawing
					// order, and from then on taps reach the cigarettes.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {

							cigrateLayout.bringToFront();

						}
					}, 1000);
					upOrDown = 1;
				}
			}
			// Resetting the flag makes the next gesture record a new start point.
			statusChecker = true;
			break;
		case MotionEvent.ACTION_CANCEL:
			statusChecker = true;
			break;
		}

		// Returning true consumes the down event, which keeps the later move and up events of the
		// gesture coming to this listener.
		return true;
	}
}
