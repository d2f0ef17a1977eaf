/*
 * Launches GameActivity through GameTestCase and checks three things: the three managers exist and
 * billing is set up; an unhandled back key finishes the activity; after destroy the billing
 * manager is gone and purchase requests return false.
 */
package com.renbevex.shootbubbles;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameActivityTest extends GameTestCase {

	@Test
	public void launchJoinsTheManagersAndBackKeyFallsToTheActivity() {
		GameActivity activity = launch();

		assertNotNull(AppPushManager.getInstance());
		assertNotNull(AdsManager.getInstance());
		assertTrue(GooglePlayIABManager.getInstance().isInitializedSuccess());

		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		controller.pause().stop().destroy();
		assertNull(GooglePlayIABManager.getInstance());
		assertFalse(GooglePlayIABManager.requestToPurchaseRemoveAdsJni());
	}
}
