/*
 * Stand-in for the Play Billing library's acknowledge parameters (a) and their builder (a.a_2),
 * under the short names this build was made with; the library is not served under these names.
 */
package com.android.billingclient.api;

public final class a {
	/** Token of the purchase to acknowledge. */
	public String a;

	public a(byte unused) {
	}

	public static final class a_2 {
		public String a;

		public a_2(byte unused) {
		}
	}
}
