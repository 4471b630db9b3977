/*
 * Stand-in for the Play Billing library's product details, under a short name of this build:
 * the catalogue entry's JSON (productId, type, price, price_amount_micros, title, description,
 * price_currency_code).
 */
package com.android.billingclient.api;

import org.json.JSONObject;

public final class m {
	public final JSONObject b;

	m(JSONObject json) {
		b = json;
	}

	/** The product id. */
	public String a() {
		return b.optString("productId");
	}
}
