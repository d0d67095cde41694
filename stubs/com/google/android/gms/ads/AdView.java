/*
 * Stand-in for the Google Mobile Ads SDK's AdView, which no reachable registry serves. It shows
 * no ad: it keeps what the app sets and asks for, so the app's calls run.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	private AdSize adSize;
	private String adUnitId;
	private AdRequest loadedRequest;
	private boolean paused;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	/**
	 * This only stores the request, while the SDK's loadAd fetches and shows an ad.
	 */
	public void loadAd(AdRequest request) {
		loadedRequest = request;
	}

	public void resume() {
		paused = false;
	}

	public void pause() {
		paused = true;
	}

	public void destroy() {
		loadedRequest = null;
	}
}
