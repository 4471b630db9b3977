/*
 * Stand-in for the Play Billing library's product details listener, under a short name of this
 * build.
 */
package com.android.billingclient.api;

import java.util.List;

public interface o {
	void onSkuDetailsResponse(g billingResult, List<m> skuDetailsList);
}
