// Stand-in for the game's native library (billing side): a Robolectric shadow of GooglePlayIABManager's
// native methods, keeping what the native game would keep for tests to read.
package com.renbevex.shootbubbles;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayIABManager.class)
public class ShadowGooglePlayIABManager {
	public static boolean hasPurchasedNoAds;
	public static int noAdsFailures;
	public static final List<Integer> grantedPacks = new ArrayList<Integer>();
	public static int packFailures;
	public static int pricesUpdates;

	public static void reset() {
		hasPurchasedNoAds = false;
		noAdsFailures = 0;
		grantedPacks.clear();
		packFailures = 0;
		pricesUpdates = 0;
	}

	@Implementation
	protected static void nativeOnPurchaseNoAdsSuccess() {
		hasPurchasedNoAds = true;
	}

	@Implementation
	protected static void nativeOnPurchaseNoAdsFailed() {
		noAdsFailures++;
	}

	@Implementation
	protected static boolean nativeHasUserPurchasedNoAds() {
		return hasPurchasedNoAds;
	}

	@Implementation
	protected static void nativeOnPurchasePowerUpPackSuccess(int packId) {
		grantedPacks.add(packId);
	}

	@Implementation
	protected static void nativeOnPurchasePowerUpPackFail() {
		packFailures++;
	}

	@Implementation
	protected static void nativeOnIAPPricesUpdate() {
		pricesUpdates++;
	}
}
