/*
 * Stand-in for the Play Billing library's connection state listener, under a short name of this
 * build.
 */
package com.android.billingclient.api;

public interface e {
	void onBillingSetupFinished(g billingResult);

	void onBillingServiceDisconnected();
}
