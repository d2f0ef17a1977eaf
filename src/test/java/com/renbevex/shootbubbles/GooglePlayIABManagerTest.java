package com.renbevex.shootbubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.renbevex.shootbubbles.util.IabHelper;
import com.renbevex.shootbubbles.util.IabResult;
import com.renbevex.shootbubbles.util.Purchase;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class GooglePlayIABManagerTest extends GameTestCase {

	private boolean adsTurnedOff(GameActivity activity) {
		return activity.getPreferences(Context.MODE_PRIVATE).getBoolean("hasPurchasedNoAds", false);
	}

	// the store's screen answers the purchase that the game launched
	private int answerPurchase(GameActivity activity, int resultCode) {
		// Takes the latest startActivityForResult and replies to it through the activity. The
		// request code is returned so tests can check which code the manager used.
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(request.intent, resultCode, new Intent());
		return request.requestCode;
	}

	@Test
	public void setupKeepsPricesAndTellsNativeOnce() {
		IabHelper.CATALOGUE.put("remove_ads", "$0.99");
		IabHelper.CATALOGUE.put("powerup_pack1", "$1.99");
		IabHelper.CATALOGUE.put("powerup_pack11", "$19.99");
		launch();

		assertEquals("$0.99", GooglePlayIABManager.getRemoveAdsIABPrice());
		assertEquals("$1.99", GooglePlayIABManager.getBubblesPowerUpPackPriceJni(1));
		assertEquals("$19.99", GooglePlayIABManager.getBubblesPowerUpPackPriceJni(11));
		// A pack with no CATALOGUE entry gives null.
		assertNull(GooglePlayIABManager.getBubblesPowerUpPackPriceJni(2));
		assertEquals(1, ShadowGooglePlayIABManager.pricesUpdates);

		// A later inventory query does not send the prices to native code again.
		GooglePlayIABManager.getInstance().queryUserInventory();
		assertEquals(1, ShadowGooglePlayIABManager.pricesUpdates);
	}

	@Test
	public void setupRestoresNoAdsAndConsumesOwnedPacks() {
		// Setup restores ownership: the owned remove_ads turns ads off and stays owned, while the
		// owned pack is consumed, granted and removed from OWNED.
		IabHelper.OWNED.put("remove_ads", new Purchase("remove_ads", "restored"));
		IabHelper.OWNED.put("powerup_pack3", new Purchase("powerup_pack3", "restored"));
		GameActivity activity = launch();

		assertTrue(ShadowGooglePlayIABManager.hasPurchasedNoAds);
		assertTrue(adsTurnedOff(activity));
		assertEquals(Arrays.asList(3), ShadowGooglePlayIABManager.grantedPacks);
		assertEquals(Collections.singleton("remove_ads"), IabHelper.OWNED.keySet());
	}

	@Test
	public void purchaseIsRefusedUntilBillingIsSetUp() {
		// Nothing is launched, so no manager instance exists; the static entry points return false
		// rather than throwing.
		assertFalse(GooglePlayIABManager.requestToPurchaseRemoveAdsJni());
		assertFalse(GooglePlayIABManager.requestToPurchasePowerupPackJni(1));
	}

	@Test
	public void paidRemoveAdsTellsNativeAndTurnsAdsOff() {
		GameActivity activity = launch();
		assertTrue(GooglePlayIABManager.requestToPurchaseRemoveAdsJni());

		assertEquals(1001, answerPurchase(activity, Activity.RESULT_OK));
		assertTrue(ShadowGooglePlayIABManager.hasPurchasedNoAds);
		assertTrue(adsTurnedOff(activity));
	}

	@Test
	public void cancelledRemoveAdsTellsNativeItFailed() {
		GameActivity activity = launch();
		GooglePlayIABManager.requestToPurchaseRemoveAdsJni();

		answerPurchase(activity, Activity.RESULT_CANCELED);
		// The cancel is reported once as a failure and leaves both the flag and the preferences
		// unset.
		assertEquals(1, ShadowGooglePlayIABManager.noAdsFailures);
		assertFalse(ShadowGooglePlayIABManager.hasPurchasedNoAds);
		assertFalse(adsTurnedOff(activity));
	}

	@Test
	public void paidPurchaseWithAForeignPayloadGrantsNothing() {
		GameActivity activity = launch();
		IabResult paid = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Success");
		IabHelper.OWNED.put("powerup_pack2", new Purchase("powerup_pack2", "forged"));
		GooglePlayIABManager manager = GooglePlayIABManager.getInstance();

		// These calls go straight to the manager's listener, skipping the purchase flow, as if the
		// store had reported paid purchases with the payload "forged". Neither the no-ads flag nor
		// the pack is granted.
		manager.iabPurchaseFinishedListener_.onIabPurchaseFinished(paid, new Purchase("remove_ads", "forged"));
		manager.iabPurchaseFinishedListener_.onIabPurchaseFinished(paid, IabHelper.OWNED.get("powerup_pack2"));
		assertFalse(ShadowGooglePlayIABManager.hasPurchasedNoAds);
		assertFalse(adsTurnedOff(activity));
		assertTrue(ShadowGooglePlayIABManager.grantedPacks.isEmpty());
	}

	@Test
	public void paidPowerUpPackIsConsumedAndGranted() {
		GameActivity activity = launch();
		assertTrue(GooglePlayIABManager.requestToPurchasePowerupPackJni(4));

		// The paid pack is consumed through the stub, which empties OWNED, and pack 4 is granted
		// once.
		assertEquals(2004, answerPurchase(activity, Activity.RESULT_OK));
		assertEquals(Arrays.asList(4), ShadowGooglePlayIABManager.grantedPacks);
		assertTrue(IabHelper.OWNED.isEmpty());
	}
}
