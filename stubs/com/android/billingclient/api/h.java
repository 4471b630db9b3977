/*
 * Stand-in for the Play Billing library's consume parameters (h) and their builder (h.a), under
 * the short names of this build.
 */
package com.android.billingclient.api;

public final class h {
	/** Token of the purchase to consume. */
	public String a;

	public h(byte unused) {
	}

	public static final class a {
		public String a;

		public a(byte unused) {
		}
	}
}
