// Part of the in-app billing service's stand-in (see IabHelper): one paid purchase.
package com.renbevex.shootbubbles.util;

public class Purchase {
	private final String sku_;
	private final String developerPayload_;

	/**
	 * Built from the SKU and payload directly; the imitated class parses them from the store's
	 * signed JSON.
	 */
	public Purchase(String sku, String developerPayload) {
		sku_ = sku;
		developerPayload_ = developerPayload;
	}

	public String getSku() {
		return sku_;
	}

	public String getDeveloperPayload() {
		return developerPayload_;
	}
}
