/*
 * Stand-in for the Play Billing library's result: response code a, debug message b.
 */
package com.android.billingclient.api;

public final class g {
	public final int a;
	public final String b;

	g(int responseCode, String debugMessage) {
		a = responseCode;
		b = debugMessage;
	}
}
