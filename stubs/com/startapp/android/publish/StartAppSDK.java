/*
 * Stand-in for the StartApp ad SDK's entry point, which no reachable registry serves. It starts
 * no ad service: it keeps the ids it is given.
 */
package com.startapp.android.publish;

import android.app.Activity;

public class StartAppSDK {

	private static String developerId;
	private static String appId;

	public static void init(Activity activity, String developerId, String appId) {
		StartAppSDK.developerId = developerId;
		StartAppSDK.appId = appId;
	}
}
