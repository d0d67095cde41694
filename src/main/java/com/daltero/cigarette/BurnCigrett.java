/*
 * Shows a cigarette that burns down over time, with animated smoke, and a glowing tip when the
 * microphone hears blowing. A java.util.Timer sends UPDATE_BURN messages to mHandler. On the UI
 * thread, updateBurn moves the tip 5 px further into the cigarette, rebuilds the views through
 * setUp and draws the next smoke frame, rotated by the latest accelerometer reading. Alongside
 * this, mPollTask reads the SoundMeter amplitude every 800 ms, and updateDisplay switches the tip,
 * the glow, the smoke rings and the timer's extra wait tickWait. The lifecycle methods start and
 * stop the timer, the sound polling, the sensor listener and the banner ad.
 */
package com.daltero.cigarette;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.daltero.smoke.cigarette.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class BurnCigrett extends Activity implements SensorEventListener{
	
	/**
	 * Index of the smoke frame, cycling from 1 to 30; being static, it carries over to a new
	 * instance of the activity.
	 */
	private static int count = 1;
	
	/**
	 * Start delay and period in milliseconds for Timer.schedule in startTimer; period is also part
	 * of the tick task's sleep.
	 */
	private static int delay = 400;
	private static int period = 400; 
	
	ImageView burnBackImageView;
	ImageView burnImageView ;
	ImageView transparentImageView ;
	ImageView cigrateImageView ;
	ImageView smokImageView ;
	ImageView leftTransparent ;
	ImageView cigrateDownView ;
	ImageView smokeRing;
	ImageView redBurnImageView;
	
	RelativeLayout topLayout;
	private Sensor sensorAccelerometer  ; 
	
	/**
	 * Milliseconds between amplitude polls, and also the delay before a queued smoke ring
	 * animates.
	 */
	private static final int POLL_INTERVAL = 800;

	private SensorManager mgr;
	
	 /**
	  * burnHeight is the bottom margin of the tip, the glow and the black cover; being negative,
	  * it pulls them down over the cigarette, 5 px more each tick. smokeHeight offsets the smoke
	  * view the same way, and burnBitmapHeight is the cover's height, which grows 5 px each tick.
	  */
	 int burnHeight;
	 int smokeHeight;
	 int burnBitmapHeight;
	 int screenHeight;
	 int burnBackHeight;
	 int color;
	
	 Bitmap burnBitmap;
	 Bitmap tipBitmap;
	 Bitmap smokeBitmap;
	 Bitmap cigBitmap;
	 
	private int smokeBitmapHeight;
	private AdView adview;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 setContentView(R.layout.burn_cigrate);
		 //Get the screen dimensions
		WindowManager mWinMgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	    mWinMgr.getDefaultDisplay().getWidth();
	    
	    // Starting offsets: the tip overlaps the cigarette by 10 px, and the smoke by 25 px before
	    // setUp adds half the tip height.
	    burnHeight = -10;
	    smokeHeight = -25;
	    burnBackHeight = burnHeight;
	    
	    // The tip bitmap's size fixes the black cover's width and starting height in setUp.
	    burnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tip);
	    burnBitmapHeight = burnBitmap.getHeight();
		
		topLayout = (RelativeLayout)findViewById(R.id.topLayout);
		
		// these are the elements on the screen, they might overlap
		transparentImageView = new ImageView(this);
		transparentImageView.setBackgroundResource(R.drawable.cigover);
		
		burnImageView = new ImageView(this);
	
		burnImageView.setBackgroundResource(R.drawable.tip);
		
		cigrateImageView = new ImageView(this);
		cigrateImageView.setBackgroundResource(R.drawable.cig_upper02);
		cigrateDownView = new ImageView(this);
		cigrateDownView.setBackgroundResource(R.drawable.cig_donw02);
		
		leftTransparent = new ImageView(this);
		leftTransparent.setBackgroundResource(R.drawable.transparentcig);
		leftTransparent.setBackgroundColor(Color.TRANSPARENT);
		
		smokImageView = new ImageView(this);
		smokImageView.setBackgroundResource(0);
		
		burnBackImageView = new ImageView(this);
		burnBackImageView.setBackgroundColor(Color.BLACK);
		
		smokeRing = new ImageView(this);
		smokeRing.setBackgroundResource(R.drawable.smokeging);
		
		redBurnImageView = new ImageView(this);
		redBurnImageView.setBackgroundResource(R.drawable.glow);
		redBurnImageView.setVisibility(View.INVISIBLE);
		
		// setUp positions views with RelativeLayout.ABOVE rules that name these ids, so the ids
		// must be set before setUp runs.
		transparentImageView.setId(1);
		burnImageView.setId(2);
		cigrateImageView.setId(3);
		smokImageView.setId(4);
		leftTransparent.setId(5);
		cigrateDownView.setId(6);
		
		// smoke1's size fixes the canvas that every later smoke frame is drawn into, and its
		// height is the pivot row for the rotation.
		smokeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.smoke1);
		cigBitmap= BitmapFactory.decodeResource(getResources(), R.drawable.cig_upper02);
		
		smokeBitmapHeight = smokeBitmap.getHeight();		
		// add the elements to the screen
		setUp();
		
		// Declare our SoundMeter class and start listening to noisy sounds
		soundMeter = new SoundMeter();
		startSound();

		PowerManager pmanager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		pmanager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Blow Bubbles");

		// Timer ticks run on a background thread and arrive here as UPDATE_BURN messages, so
		// layout changes happen on the UI thread.
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case UPDATE_BURN :
						try {
							// An IOException is only printed, and the burn continues at the next
							// tick.
							updateBurn();
						} catch (IOException e) {
							e.printStackTrace();
						}
					break;

					default : break;
				}
			}
		};
		
		
		// The banner is added to adLayout; onResume, onPause and onDestroy forward the lifecycle
		// to it.
		adview  = new AdView(this);
		adview.setAdSize(AdSize.BANNER);
		adview.setAdUnitId(getString(R.string.adMobId));
		
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.adLayout);
		adLayout.addView(adview);
		
		AdRequest adRequest = new AdRequest.Builder().build();
		
		adview.loadAd(adRequest);
}
	
	//function that's going to handle the sound meter
	private void startSound()
	{
		soundMeter.start();
		// mPollTask reposts itself, so this single post keeps polling every 800 ms until stopSound
		// removes it.
		soundHandler.postDelayed(mPollTask, POLL_INTERVAL);
	}
	
	
	//stop listening for sound
	private void stopSound()
	{
		soundHandler.removeCallbacks(mSleepTask);
		soundHandler.removeCallbacks(mPollTask);
		soundMeter.stop();
	
	}

	
	//function to make the element to appear in the screen
	private void setUp()
	{
		// The lower piece sits 20 px above the bottom of topLayout; the upper piece is stacked
		// above it, and the burn, cover and smoke views above the upper piece, through id rules.
		RelativeLayout.LayoutParams cigrateDownParams = new  RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		cigrateDownParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		cigrateDownParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		cigrateDownParams.setMargins(0, 0,0, 20);
		topLayout.addView(cigrateDownView, cigrateDownParams);
		
		RelativeLayout.LayoutParams cigrateParams = new  RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		cigrateParams.addRule(RelativeLayout.ABOVE, cigrateDownView.getId());
		cigrateParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		cigrateParams.setMargins(0, 0, 0, 0);
		topLayout.addView(cigrateImageView, cigrateParams);
		
		// The black cover is pushed burnHeight px into the cigarette and grows 5 px per tick,
		// hiding the burnt part. It is added before the tip so the tip draws over it. Example:
		// after 4 ticks, burnHeight is -30 and the cover is the tip height plus 20 px.
		RelativeLayout.LayoutParams burnBackLayoutParams = new  RelativeLayout.LayoutParams(burnBitmap.getWidth(),burnBitmapHeight);
		burnBackLayoutParams.addRule(RelativeLayout.ABOVE, cigrateImageView.getId());
		burnBackLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		burnBackLayoutParams.setMargins(0, 0, 0,burnHeight);
		topLayout.addView(burnBackImageView, burnBackLayoutParams);
		
		// Cleared because updateBurn calls setUp before setting the next frame; a frame that fails
		// to load leaves the smoke view empty.
		smokImageView.setImageBitmap(null);
		
		RelativeLayout.LayoutParams burnLayoutParams = new  RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		burnLayoutParams.addRule(RelativeLayout.ABOVE, cigrateImageView.getId());
		burnLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		burnLayoutParams.setMargins(0, 0,0,  burnHeight);
		topLayout.addView(burnImageView, burnLayoutParams);
		
		// The glow shares the tip's position and stays hidden until updateDisplay swaps the two.
		RelativeLayout.LayoutParams redBurnLayoutParams = new  RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		redBurnLayoutParams.addRule(RelativeLayout.ABOVE, cigrateImageView.getId());
		redBurnLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		redBurnLayoutParams.setMargins(0, 0, 0, burnHeight);
		topLayout.addView(redBurnImageView, redBurnLayoutParams);
		
		RelativeLayout.LayoutParams smokLayoutParams = new  RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		smokLayoutParams.addRule(RelativeLayout.ABOVE, cigrateImageView.getId());
		smokLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Example: with a 40 px tip, the first margin is -25 + 20 = -5, so the smoke starts at
		// about the middle of the tip.
		smokLayoutParams.setMargins(0, 0, 0, smokeHeight + burnBitmap.getHeight()/2);
		topLayout.addView(smokImageView, smokLayoutParams);
		smokImageView.setAdjustViewBounds(true);
	
	}

	// function that handle the ring of smoke
	private void updateDisplay (String status, double signalEMA) 
	{		
		try{
				// Amplitudes above 12 count as blowing: a ring is queued for 800 ms later, the
				// glowing tip replaces the plain one, and tickWait drops to 20 so the burn speeds
				// up. Anything at or below 12 restores the plain tip, cancels a queued ring and
				// sets the slow wait back.
				if(signalEMA > 12)
				{
					ringSmokeHandler.postDelayed(mUpdateUIState, POLL_INTERVAL);
					
					redBurnImageView.setVisibility(View.VISIBLE);
					burnImageView.setVisibility(View.INVISIBLE);
					
					 tickWait = 20;
				}
				else
				{
					 tickWait = 400;
					 
					
					ringSmokeHandler.removeCallbacks(mUpdateUIState);
					soundHandler.removeCallbacks(mPollTask);
				
					burnImageView.setVisibility(View.VISIBLE);
					redBurnImageView.setVisibility(View.INVISIBLE);
					
				}
			}
			catch(Exception e)
			{}
	}
	
	
	private void ringAnimate()
	{
		try{
			RelativeLayout.LayoutParams ringLayoutParams = new  RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// addView throws IllegalStateException while smokeRing still has a parent; the empty
			// catch then skips this ring, so a new ring can only start after updateBurn's
			// removeAllViews has detached it.
			topLayout.addView(smokeRing, ringLayoutParams);
			
			// The background is reset here because onAnimationEnd makes it transparent to hide the
			// finished ring.
			smokeRing.setBackgroundResource( R.drawable.smokeging);
		
			final Animation animation = AnimationUtils.loadAnimation(this, R.anim.anime);
			animation.setAnimationListener( new AnimationListener() {

		        public void onAnimationStart(Animation animation) {
		        }

		        public void onAnimationRepeat(Animation animation) {

		        }

		        public void onAnimationEnd(Animation animation) {
		        	smokeRing.setBackgroundColor( Color.TRANSPARENT);
		        }
			});
			// Clearing first restarts the animation if one is still running on the view.
			smokeRing.clearAnimation();
			smokeRing.startAnimation(animation);
			
			
		}
		catch(Exception ex)
		{
			
		}

	}
	private SoundMeter soundMeter;

	/**
	 * The timer and task are created in startTimer and nulled in stopTimer and onDestroy; a
	 * cancelled Timer or TimerTask cannot be scheduled again, so each restart builds new ones.
	 */
	private Timer mTimer = null;

	private TimerTask mTimerTask = null;

	private static String TAG = "BurnCigrett";

	/**
	 * While this is true, the tick task keeps sleeping without advancing count.
	 */
	private boolean isPause = false;

	private Handler mHandler = null;

	/**
	 * Both handlers are created with the activity, so their runnables run on the UI thread.
	 */
	private Handler soundHandler = new Handler();
	
	private Handler ringSmokeHandler = new Handler();
	
	private static final int UPDATE_BURN = 0;	

	/**
	 * Runs start(), which restarts the meter and queues a poll on mHandler; stopSound and
	 * onDestroy remove this task if it is pending.
	 */
	private Runnable mSleepTask = new Runnable()
	{

		public void run()
		{
			start();
		}
	};

	// pollRunnable runnable that polls SoundMeter
	private Runnable mPollTask = new Runnable()
	{
		public void run()
		{
			// A zero amplitude is skipped, leaving the tip, the glow and tickWait as they were.
			double amp = soundMeter.getAmplitude();
			if(amp != 0.0)
			{
				updateDisplay("testing...", amp);
			}
			// Reposted on every run whatever the amplitude, so polling continues until stopSound
			// removes it.
			soundHandler.postDelayed(mPollTask, POLL_INTERVAL);
		}
	};

	final Runnable mUpdateUIState = new Runnable()
	{
		public void run()
		{
			ringAnimate();
		}
	};

	/**
	 * Extra milliseconds the tick task sleeps: 20 while blowing is detected and 400 otherwise. It
	 * is written on the UI thread and read on the timer thread.
	 */
	private int tickWait = 400;

	@Override
	protected void onStart()
	{
		super.onStart();

		// Runs on the first start and after each onRestart, matching stopTimer in onStop.
		startTimer();
	
		// mgr is set here so that onResume, which always follows onStart, can register the
		// listener.
		mgr = (SensorManager)getSystemService(SENSOR_SERVICE);
		sensorAccelerometer = mgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		adview.resume();
		mgr.registerListener(this, sensorAccelerometer,
               SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		adview.pause();
		// Accelerometer updates stop while paused, so curRotate keeps its last value.
		mgr.unregisterListener(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The burn and the microphone wait while the screen is out of sight; onRestart and onStart
		// take them up again.
		stopTimer();
		stopSound();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only sound is restarted here; onStart, which follows, restarts the timer.
		startSound();
	}

	private void start()
	{
		soundMeter.start();
		mHandler.postDelayed(mPollTask, POLL_INTERVAL);
	}

	private void updateBurn() throws IOException
	{
		// Keeps count within 1 to 30, matching the names smoke1 to smoke30 looked up below.
		if (count > 30)
		{
			count = 1;
		}

		// The burn ends once the tip has moved further in than the cigarette bitmap is tall.
		// Example: with a 300 px cigarette, burnHeight is -305 at the 60th tick. That tick stops
		// the timer and the sound and shows the trans drawable instead of smoke.
		if(burnHeight < -cigBitmap.getHeight())
		{
			stopTimer();
			
			topLayout.removeAllViews();
			topLayout.refreshDrawableState();
			setUp();
			
			stopSound();
			 
			 String name="trans";
	         int res_id=getResources().getIdentifier(
	                    name, "drawable", getPackageName());

	            try
	            {
	        		BitmapDrawable d1 = (BitmapDrawable) getResources().getDrawable(res_id);
	        		smokImageView.setImageBitmap(d1.getBitmap());
	            }
	            catch(Exception e){}
		}
		else
		{
			//Reduce the size of the element
			burnHeight -=5;
			smokeHeight -=5;
			burnBitmapHeight+=5;
			
			// The views are removed and re-added through setUp so that the new margins and cover
			// height take effect; this also detaches any smoke ring.
			topLayout.removeAllViews();
			topLayout.refreshDrawableState();
			setUp();
		
		// get the smoke images
			String name="smoke"+count;
            // getIdentifier returns 0 for a missing name; getDrawable then throws, and the catch
            // leaves the smoke view empty for this tick.
            int res_id=getResources().getIdentifier(
                    name, "drawable", getPackageName());

            try
            {
        		final BitmapDrawable d1 = (BitmapDrawable) getResources().getDrawable(res_id);
        		
        		//Playing with matrix
        		Matrix matrix = new Matrix();
        		Matrix matrixb = new Matrix();
        		Matrix matrixc = new Matrix();
        		// Rotates by three times curRotate degrees, around the horizontal centre of the
        		// frame at smoke1's height. matrixc is the identity, so matrix equals matrixb.
        		// Example: curRotate 4 gives a 12 degree tilt.
        		matrixb.setRotate(curRotate * 3, d1.getBitmap().getWidth() / 2, smokeBitmapHeight);

        		matrix.setConcat (matrixb, matrixc);
        		// The frame is drawn into a bitmap the size of smoke1, and FIT_XY then stretches
        		// it over the whole smoke view.
        		Bitmap targetBitmap = Bitmap.createBitmap(smokeBitmap.getWidth(), smokeBitmap.getHeight(), d1.getBitmap().getConfig());	
        		Canvas canvas = new Canvas(targetBitmap);
        		canvas.drawBitmap(d1.getBitmap(), matrix, new Paint());
        		//Set the new image to the image view
        		smokImageView.setImageBitmap(targetBitmap);
        		smokImageView.setScaleType(ScaleType.FIT_XY);
    		
            }
            catch(Exception e){}
		}
	}

	@Override
	public void onDestroy()
	{
	
		super.onDestroy();
		adview.destroy();

		// Cancels the timer and task here, since stopTimer in onStop may already have nulled these
		// fields.
		if (mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}
		if (mTimerTask != null)
		{
			mTimerTask.cancel();
			mTimerTask = null;
		}
		mHandler.removeCallbacks(mSleepTask);
		mHandler.removeCallbacks(mPollTask);
		
		stopSound();
	}

	private void startTimer()
	{
		try
		{
		// Only missing objects are built, so a timer and task that are still held get reused;
		// scheduling an already scheduled task throws, and the catch below absorbs it.
		if (mTimer == null)
		{
			mTimer = new Timer();
		}

		if (mTimerTask == null)
		{
			mTimerTask = new TimerTask()
			{
				@Override
				public void run()
				{
					// Runs on the timer thread: it posts a tick to the UI thread, then sleeps
					// before advancing the frame, so the next run can begin only after this one
					// returns.
					Log.i(TAG, "count: " + String.valueOf(count));
					sendMessage(UPDATE_BURN);
					while (true)
					{
						try
						{
							Log.i(TAG, "sleep(1000)...");
							// tickWait is 20 while blowing is detected and 400 otherwise. The
							// timer counts its 400 ms period from the start of this run, so the
							// wait takes the period as well: blowing gives roughly 420 ms per tick
							// and idle gives roughly 800 ms.
							Thread.sleep(period + tickWait);
						}
						catch (InterruptedException e)
						{}
						// count advances only after the sleep, which chooses the frame for the
						// next tick; while isPause is true, the loop sleeps again instead.
						if (!isPause)
						{
							count += 1;

							break;
						}
						else
						{}
					}
				}
			};
		}

		if(mTimer != null && mTimerTask != null )
			mTimer.schedule(mTimerTask, delay, period);
		}
		catch(Exception ex){}
	}

	private void stopTimer()
	{
		try
		{
			 // Clears the current smoke frame so that a stopped burn shows no smoke.
			 smokImageView.setImageBitmap(null);
		}
		catch(Exception x)
		{
			Log.e("ggg", x.toString());
		}
		if (mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}

		if (mTimerTask != null)
		{
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}
	
	

	//This function is called by the timer task to update the screen
	public void sendMessage(int id)
	{
		if (mHandler != null)
		{
			// Called from the timer thread; mHandler was created on the UI thread, so updateBurn
			// runs there.
			Message message = Message.obtain(mHandler, id);
			mHandler.sendMessage(message);
		}
	}
	
	private float curRotate = .5f;

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) 
			{ 

				// values[0] is the acceleration along the device's x axis in m/s². It is doubled
				// here and tripled again in updateBurn, so each unit tilts the smoke by 6 degrees.
				// The listener is registered without a handler, so this runs on the UI thread,
				// where updateBurn reads it.
				curRotate = event.values[0] * 2;

			}
				
		
	}
}
