// Part of the in-app billing service's stand-in (see IabHelper): a product's price as the store lists it.
package com.renbevex.shootbubbles.util;

public class SkuDetails {
	private final String price_;

	/**
	 * Keeps only the given price; the imitated class parses a JSON listing.
	 */
	SkuDetails(String price) {
		price_ = price;
	}

	public String getPrice() {
		return price_;
	}
}
