// Stand-in for the in-app billing service's helper: a store kept in memory, no Play Store and no key check.
// Setup always succeeds. The store owns nothing and lists no price until a test fills OWNED or CATALOGUE.
// A purchase is paid only when the host hands back RESULT_OK for its request code; anything else is unpaid.
package com.renbevex.shootbubbles.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	private static final String ACTION_PURCHASE = "com.renbevex.shootbubbles.util.PURCHASE";

	// the store's side: SKU -> price it sells at, SKU -> purchase the user owns
	public static final Map<String, String> CATALOGUE = new HashMap<String, String>();
	public static final Map<String, Purchase> OWNED = new HashMap<String, Purchase>();

	private int purchaseRequestCode_;
	private String purchaseSku_;
	private String purchasePayload_;
	private OnIabPurchaseFinishedListener purchaseListener_;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * The context and key are ignored here. The billing helper this imitates keeps them to bind to
	 * the billing service and to check purchase signatures.
	 */
	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	/**
	 * The listener is answered before this returns. The imitated helper queries on a background
	 * thread and posts its answer later.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		inventory.purchases_.putAll(OWNED);
		if (querySkuDetails) {
			for (String sku : moreSkus) {
				if (CATALOGUE.containsKey(sku)) {
					inventory.skuDetails_.put(sku, new SkuDetails(CATALOGUE.get(sku)));
				}
			}
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		purchaseRequestCode_ = requestCode;
		purchaseSku_ = sku;
		purchasePayload_ = extraData;
		purchaseListener_ = listener;
		activity.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (purchaseListener_ == null || requestCode != purchaseRequestCode_) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener_;
		purchaseListener_ = null;
		if (resultCode == Activity.RESULT_OK) {
			Purchase purchase = new Purchase(purchaseSku_, purchasePayload_);
			OWNED.put(purchaseSku_, purchase);
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else {
			// A cancel is reported as BILLING_RESPONSE_RESULT_USER_CANCELED, while the imitated
			// helper reports its own negative helper-side code.
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
		}
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		if (OWNED.remove(purchase.getSku()) != null) {
			listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
		} else {
			listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
		}
	}

	// Calls here finish before they return, so no operation is ever left in progress.
	public void flagEndAsync() {
	}

	public void dispose() {
		purchaseListener_ = null;
	}
}
