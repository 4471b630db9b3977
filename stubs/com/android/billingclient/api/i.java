/*
 * Stand-in for the Play Billing library's consume answer listener, under a short name of this
 * build.
 */
package com.android.billingclient.api;

public interface i {
	void onConsumeResponse(g billingResult, String purchaseToken);
}
