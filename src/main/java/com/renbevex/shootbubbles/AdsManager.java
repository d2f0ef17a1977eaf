/*
 * Keeps one AdsManager for the whole process, tied to the first activity passed to createInstance.
 * A later createInstance call is ignored, and getInstance returns null until the first one has
 * run. Buying no-ads stores a flag in that activity's private preferences.
 */
package com.renbevex.shootbubbles;

import android.content.Context;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AdsManager {
	private static final String NO_ADS_KEY = "hasPurchasedNoAds";
	private static AdsManager instance_ = null;

	private Cocos2dxActivity activity_;

	private AdsManager(Cocos2dxActivity activity) {
		activity_ = activity;
	}

	public static void createInstance(Cocos2dxActivity activity) {
		if (instance_ == null) {
			instance_ = new AdsManager(activity);
		}
	}

	public static AdsManager getInstance() {
		return instance_;
	}

	// Ads stay off for good once the user has bought no-ads.
	public void onUserHasPurchasedNoAds() {
		// commit() writes before it returns, so the flag is already stored when this method ends.
		activity_.getPreferences(Context.MODE_PRIVATE).edit().putBoolean(NO_ADS_KEY, true).commit();
	}
}
