/*
 * Bridges the game's native code to Google Play in-app billing for one non-consumable remove-ads
 * item and eleven consumable power-up packs. createInstance builds a single instance, which holds
 * the billing helper and the purchase and consume listeners. initialize must then run: its
 * asynchronous setup creates the inventory listener and starts the first inventory query. That
 * query reports owned items to native code, consumes any owned packs and caches prices in static
 * fields that the Jni getters read. Each purchase sends an encrypted SKU as payload, and the code
 * acts on a purchase only when the returned payload matches it.
 */
package com.renbevex.shootbubbles;

import android.content.Intent;
import android.util.Log;

import com.renbevex.shootbubbles.util.IabHelper;
import com.renbevex.shootbubbles.util.IabResult;
import com.renbevex.shootbubbles.util.Inventory;
import com.renbevex.shootbubbles.util.Purchase;
import com.renbevex.shootbubbles.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GooglePlayIABManager {
	// Debug tag, for logging
		private static final String TAG = "GooglePlayIABManager";	
			
			// SKUs for our products: remove ads (non-consumable) and power up packs (consumable)
		private static final String SKU_NOADS 			= "remove_ads";
		/**
		 * Power-up pack SKUs are this prefix followed by a number from 1 to POWERUP_PACKS, for
		 * example powerup_pack3.
		 */
		private static final String SKU_POWERUP_PACK 	= "powerup_pack";
			
			// stored with its last 3 characters moved to the front
		private static final String encryptedPublickey_ = "YOUR_ENCRYPTED_PUBLIC_KEY";
			
	    /**
	     * Null after destroyInstance, and then handleActivityResult returns false.
	     */
	    private	IabHelper iabHelper_;
	    private Cocos2dxActivity activity_;
	    /**
	     * Stays null until setup succeeds in initialize, and queryUserInventory does nothing while
	     * it is null.
	     */
	    private IabHelper.QueryInventoryFinishedListener 	inventoryListener_;
		IabHelper.OnIabPurchaseFinishedListener 	iabPurchaseFinishedListener_;
		IabHelper.OnConsumeFinishedListener			iabConsumeFinishedListener_;
		/**
		 * Becomes true after the first successful inventory query, so prices are copied and
		 * nativeOnIAPPricesUpdate fires only once per instance.
		 */
		private boolean hasPricesUpdated_;
		/**
		 * Written by the setup callback; queryUserInventory and both Jni purchase entry points
		 * need it to be true.
		 */
		private boolean initializedSuccess_;
		
		/**
		 * Implemented on the native side; the listeners call these to report purchase, consume and
		 * price outcomes.
		 */
		private native static void nativeOnPurchaseNoAdsSuccess();
		private native static void nativeOnPurchaseNoAdsFailed();
		private native static boolean nativeHasUserPurchasedNoAds();
		
		private native static void nativeOnPurchasePowerUpPackSuccess(int packId);
		private native static void nativeOnPurchasePowerUpPackFail();
		
		private native static void nativeOnIAPPricesUpdate();
		
		private static GooglePlayIABManager instance_ = null;
		/**
		 * Static so the static Jni getters can read them; index i holds the price of pack i + 1,
		 * or null until an inventory query finds its details.
		 */
		private static String[] powerUpPackPrices_;
		private static final int POWERUP_PACKS = 11;
		private static String removeAdsPrice_;
		
	    /**
	     * Returns whether the helper handled the purchase flow's activity result, or false once
	     * the helper is gone.
	     */
	    public boolean handleActivityResult (int requestCode, int resultCode, Intent data) {
	    	if(iabHelper_ != null) {
	    		return iabHelper_.handleActivityResult(requestCode, resultCode, data);
	    	}	    	
	    	return false;
	    }
	    
		/**
		 * Private, so createInstance is the only way to build one; an exception here is printed
		 * and swallowed, which leaves every field assigned after that point null.
		 */
		private GooglePlayIABManager(final Cocos2dxActivity activity) {
			try {
				hasPricesUpdated_ = false;
				powerUpPackPrices_ = new String[POWERUP_PACKS];
				for(int i=0; i<POWERUP_PACKS; ++i) {
					powerUpPackPrices_[i] = null;
				}
				
				removeAdsPrice_ = "";
				String decryptedPublickey = "";
				int keyLength = encryptedPublickey_.length();
				// Moves the stored string's last three characters to the front, so ABCDEFG would
				// give EFGABCD; a string shorter than three characters makes substring throw, and
				// the catch below absorbs it.
				String key1 = encryptedPublickey_.substring(keyLength - 3);
				String key2 = encryptedPublickey_.substring(0, keyLength - 3);
				decryptedPublickey = key1 + key2;
				
				iabHelper_ = new IabHelper(activity, decryptedPublickey);
				
				activity_ = activity;
				
				iabPurchaseFinishedListener_ = new IabHelper.OnIabPurchaseFinishedListener() {
					@Override
					public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
						Log.d(TAG, "On Iab Purchase Finished.");
						
						if (result.isFailure()) {
							Log.d(TAG, "Error purchasing: " + result);
							
							nativeOnPurchaseNoAdsFailed();
							return;
						} else if (purchase.getSku().equals(SKU_NOADS)) {
							String payload = purchase.getDeveloperPayload();
							Log.d(TAG, "Purchase Remove Ads successfuly " + payload);

							// Success is reported only if the returned payload equals DataCypher's
							// encryption of the SKU, the same value that was passed to
							// launchPurchaseFlow.
							String encryptedString = DataCypher.encryptString(SKU_NOADS);
							if (encryptedString.equals(payload)) {
								nativeOnPurchaseNoAdsSuccess();
								AdsManager.getInstance().onUserHasPurchasedNoAds();
							}
						} else {
							// Packs are not granted here: a matching payload starts a fresh
							// inventory query, which finds the owned pack and consumes it, and
							// only the consume listener reports it to native code.
							for(int i=1; i<=POWERUP_PACKS; ++i) {
								String skuBundle = SKU_POWERUP_PACK + i;
								if(purchase.getSku().equals(skuBundle)) {
									Log.d(TAG, "Purchase Power Up Pack " + i + " successfully.");
									String payload = purchase.getDeveloperPayload();
									String encryptedString = DataCypher.encryptString(skuBundle);
									if (encryptedString.equals(payload)) {
										queryUserInventory();
									}
								}
							}
						}
					}
				};
				
				// Maps the consumed SKU back to its pack number, from 1 to 11, and reports it; a
				// failed consume is reported without a pack number.
				iabConsumeFinishedListener_ = new IabHelper.OnConsumeFinishedListener() {
					@Override
					public void onConsumeFinished(Purchase purchase, IabResult result) {
						if(result.isSuccess()) {
							Log.d(TAG, "[IAB] on consume finished success.");
							
							for(int i=1; i<=POWERUP_PACKS; ++i) {
								String pack = SKU_POWERUP_PACK + i;
								if(pack.equals(purchase.getSku())) {
									Log.d(TAG, "[IAB] on consume " + pack);
									nativeOnPurchasePowerUpPackSuccess(i);
								}
							}
						} else {
							Log.d(TAG, "[IAB] on consume failed.");
							
							nativeOnPurchasePowerUpPackFail();
						}
					}
				};
				
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Clears the singleton so that a later createInstance builds a new one; the static prices
		 * remain until that constructor resets them.
		 */
		public void destroyInstance() {
			if(iabHelper_ != null) {
				iabHelper_.dispose();
			}
			iabHelper_ = null;
			
			instance_ = null;		
		}
		
		/**
		 * Does nothing if an instance already exists, so a different activity passed here is
		 * ignored until destroyInstance runs.
		 */
		public static void createInstance(Cocos2dxActivity activity) {
			if(instance_ == null) {
				instance_ = new GooglePlayIABManager(activity);
			}
		}
		
		/**
		 * Returns null before createInstance or after destroyInstance.
		 */
		public static GooglePlayIABManager getInstance() {
			return instance_;
		}
		
		/**
		 * Must follow createInstance; setup finishes asynchronously, so isInitializedSuccess stays
		 * false until the callback runs.
		 */
		public void initialize() {
			if(iabHelper_ != null) {
				// Start setup. This is asynchronous and the specified listener
				// will be called once setup completes.
				iabHelper_.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						if (!result.isSuccess()) {
							// Oh noes, there was a problem.
							Log.d(TAG, "Problem setting up In-app Billing: " + result);
							
							initializedSuccess_ = false;
							return;
						} else {
							Log.d(TAG, "Success setting up In-app Billing: " + result);
							
							initializedSuccess_ = true;
							
							inventoryListener_ = new IabHelper.QueryInventoryFinishedListener() {
								@Override
								public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
									try {
										
										if (result.isFailure()) {
											// Handle failure
											Log.d(TAG, "Failed to query inventory.");
										} else {
											Log.d(TAG, "Success to query inventory.");
											
											// BEGIN Remove ads
											{
												final String premiumSku = SKU_NOADS;
												boolean hasPremium = inventory.hasPurchase(premiumSku);
												if(hasPremium) {
													Log.d(TAG, "[IAB] has purchased no-ads.");
													
													// only notify if the purchase is not yet recorded natively
													if(nativeHasUserPurchasedNoAds() == false) {
														nativeOnPurchaseNoAdsSuccess();
														
														AdsManager.getInstance().onUserHasPurchasedNoAds();
													}
												} else {
													Log.d(TAG, "[IAB] has not purchased no-ads.");
												}
												
												if(hasPricesUpdated_ == false) {
													SkuDetails skuDetails = inventory.getSkuDetails(premiumSku);
													if(skuDetails != null) {
														removeAdsPrice_ = skuDetails.getPrice();
													}
												}
											}
											// END Remove ads
											
											// BEGIN Power Up Packs
											for(int i=0; i<POWERUP_PACKS; ++i) {
												String powerUpPack = SKU_POWERUP_PACK + (i + 1);
												boolean hasPowerUpPack = inventory.hasPurchase(powerUpPack);
												if(hasPowerUpPack) {
													Log.d(TAG, "[IAB] has purchased " + powerUpPack);
													
													// power up pack has been acquired by user
													requestToConsumePowerUpPack(inventory, i + 1);
												}
												
												if(hasPricesUpdated_ == false) {
													// store iab prices for each bubble powerup
													SkuDetails skuPowerUpPack = inventory.getSkuDetails(powerUpPack);
													if(skuPowerUpPack != null) {
														Log.d(TAG, "[IAB] " + powerUpPack + " price:" + skuPowerUpPack.getPrice());
														powerUpPackPrices_[i] = skuPowerUpPack.getPrice();
													}
												}
											}
											// END Power Up Packs
											
											// if prices have not been updated, let them know
											if(hasPricesUpdated_ == false) {
												// Native code is notified after the prices are
												// stored, so it can read them through the getters
												// below.
												nativeOnIAPPricesUpdate();
												hasPricesUpdated_ = true;
											}
										}
									} catch(Exception e) {
										e.printStackTrace();
									}
								}
							};
							
							// Begin query inventory
							queryUserInventory();
						}
					}
				});
			}
		}
		
		public boolean isInitializedSuccess() {
			return initializedSuccess_;
		}
		
		/**
		 * Does nothing until setup has succeeded and the inventory listener exists.
		 */
		public void queryUserInventory() {
			Log.d(TAG, "Query user inventory.");
			try {
				if(initializedSuccess_ != false) {
					if(inventoryListener_ != null) {
						// Called before each new async operation on the helper, as the purchase
						// methods also do.
						iabHelper_.flagEndAsync();
						
						// Lists all twelve SKUs, remove_ads and powerup_pack1 to powerup_pack11,
						// so the listener can look up their price details.
						List<String> additionalSkuList = new ArrayList<String>();
						additionalSkuList.add(SKU_NOADS);
						
						// prepare sku list for querying iab prices
						for(int i=0; i<POWERUP_PACKS; ++i) {
							String powerUpPackSku = SKU_POWERUP_PACK + (i + 1);
							additionalSkuList.add(powerUpPackSku);
						}
						
						iabHelper_.queryInventoryAsync(true, additionalSkuList, inventoryListener_);
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Sends the encrypted SKU as developer payload, which the purchase listener later compares
		 * with a fresh encryption of the same SKU; 1001 is the request code for this flow.
		 */
		public void requestToPurchaseRemoveAds() {

			if (iabPurchaseFinishedListener_ != null) {
				String encryptedString = DataCypher.encryptString(SKU_NOADS);
				Log.d(TAG, "Request to purchase remove ads " + encryptedString);
				if(iabHelper_ != null) {
					iabHelper_.flagEndAsync();
				}
				iabHelper_.launchPurchaseFlow(activity_, SKU_NOADS, 1001, iabPurchaseFinishedListener_, encryptedString);
			}
		}
		
		/**
		 * The result goes to the shared consume listener, which reports success only for power-up
		 * pack SKUs, so consuming no-ads successfully triggers no native callback.
		 */
		public void requestToConsumeRemoveAds(Inventory inventory) {
			if(inventory != null) {
				if(iabConsumeFinishedListener_ != null) {
					Log.d(TAG, "[IAB] request to consume no-ads.");
					iabHelper_.consumeAsync(inventory.getPurchase(SKU_NOADS), iabConsumeFinishedListener_);
				}
			}
		}
		
		public void requestToConsumePowerUpPack(Inventory inventory, int packId) {
			if(inventory != null) {
				if(iabConsumeFinishedListener_ != null) {
					String powerUpPack = SKU_POWERUP_PACK + packId;
					Log.d(TAG, "[IAB] request to consume " + powerUpPack);
					iabHelper_.consumeAsync(inventory.getPurchase(powerUpPack), iabConsumeFinishedListener_);
				}
			}
		}
		
		/**
		 * Entry point for native code: returns false without launching anything if there is no
		 * instance or setup has not succeeded, and true once the flow has been launched.
		 */
		public static boolean requestToPurchaseRemoveAdsJni() {
			boolean ret = false;
			if(instance_ != null) {
				if(instance_.isInitializedSuccess() != false) {
					instance_.requestToPurchaseRemoveAds();
					ret = true;	
				}
			}
			
			return ret;
		}
		
		public void requestToPurchasePowerupPack(int packId) {

			if (iabPurchaseFinishedListener_ != null) {
				String sku = SKU_POWERUP_PACK + packId;
				String encryptedString = DataCypher.encryptString(sku);
				Log.d(TAG, "Request to purchase " + sku);
				if(iabHelper_ != null) {
					iabHelper_.flagEndAsync();
				}
				// The request code is 2000 plus the pack number, for example 2003 for pack 3,
				// which keeps it apart from the 1001 used for remove ads.
				iabHelper_.launchPurchaseFlow(activity_, sku, 2000 + packId, iabPurchaseFinishedListener_, encryptedString);
			}
		}
		
		/**
		 * Same guard as requestToPurchaseRemoveAdsJni; it returns true only when the flow was
		 * launched.
		 */
		public static boolean requestToPurchasePowerupPackJni(int packId) {
			boolean ret = false;
			if(instance_ != null) {
				if(instance_.isInitializedSuccess()) {
					instance_.requestToPurchasePowerupPack(packId);
					ret = true;
				}
			}
			
			return ret;
		}
		
		/**
		 * packId runs from 1 to 11 and maps to index packId - 1, so pack 1 reads index 0; the
		 * result is null until an inventory query has stored that price.
		 */
		public static String getBubblesPowerUpPackPriceJni(int packId) {
			Log.d(TAG, "getBubblesPowerUpPackPriceJni " + packId + " " + powerUpPackPrices_[packId - 1]);
			return powerUpPackPrices_[packId - 1];
		}
		
		/**
		 * Empty string until a successful inventory query finds the remove-ads details.
		 */
		public static String getRemoveAdsIABPrice() {
			return removeAdsPrice_;
		}
}
