// Part of the in-app billing service's stand-in (see IabHelper): what the user owns and the prices asked for.
package com.renbevex.shootbubbles.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	final Map<String, Purchase> purchases_ = new HashMap<String, Purchase>();
	final Map<String, SkuDetails> skuDetails_ = new HashMap<String, SkuDetails>();

	Inventory() {
	}

	public boolean hasPurchase(String sku) {
		return purchases_.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases_.get(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return skuDetails_.get(sku);
	}
}
