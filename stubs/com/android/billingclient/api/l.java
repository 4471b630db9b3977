/*
 * Stand-in for the Play Billing library's purchases updated listener, under a short name of this
 * build.
 */
package com.android.billingclient.api;

import java.util.List;

public interface l {
	void onPurchasesUpdated(g billingResult, List<j> purchases);
}
