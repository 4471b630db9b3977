/*
 * Stand-in for the Play Billing library's purchase, under a short name of this build: JSON text a,
 * signature b and the parsed JSON c.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public final class j {
	public final String a;
	public final String b;
	public final JSONObject c;

	j(String json, String signature) throws JSONException {
		a = json;
		b = signature;
		c = new JSONObject(json);
	}

	/** Purchase state: 1 purchased. */
	public int a() {
		return c.optInt("purchaseState");
	}

	public String b() {
		return c.optString("purchaseToken");
	}

	/** Product ids of the purchase. */
	public List<String> c() {
		return Collections.singletonList(c.optString("productId"));
	}

	public boolean d() {
		return c.optBoolean("acknowledged");
	}

	@Override
	public String toString() {
		return "Purchase " + a;
	}
}
