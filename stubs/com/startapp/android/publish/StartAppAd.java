/*
 * Stand-in for the StartApp ad SDK's StartAppAd, which no reachable registry serves. It shows no
 * splash and no ad: it keeps the state the activity's life gives it.
 */
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class StartAppAd {

	private boolean paused;
	private boolean backPressed;

	public StartAppAd(Context context) {
	}

	public static void showSplash(Activity activity, Bundle savedInstanceState) {
	}

	public void onResume() {
		paused = false;
	}

	public void onPause() {
		paused = true;
	}

	public void onBackPressed() {
		backPressed = true;
	}
}
