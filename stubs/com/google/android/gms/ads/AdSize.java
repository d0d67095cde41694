/*
 * Stand-in for the Google Mobile Ads SDK's AdSize, which no reachable registry serves.
 */
package com.google.android.gms.ads;

public final class AdSize {

	/**
	 * BANNER has no size here, while the SDK's BANNER is 320 by 50 dp.
	 */
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
