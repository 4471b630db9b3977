/*
 * Stand-in for the Play Billing library's acknowledge answer listener, under a short name of
 * this build.
 */
package com.android.billingclient.api;

public interface b {
	void onAcknowledgePurchaseResponse(g billingResult);
}
