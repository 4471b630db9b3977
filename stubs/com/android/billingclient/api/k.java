/*
 * Stand-in for the Play Billing library's purchases query listener, under a short name of this
 * build.
 */
package com.android.billingclient.api;

import java.util.List;

public interface k {
	void onQueryPurchasesResponse(g billingResult, List<j> purchases);
}
