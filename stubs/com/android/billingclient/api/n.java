/*
 * Stand-in for the Play Billing library's product details query parameters (n) and their builder
 * (n.a), under the short names of this build.
 */
package com.android.billingclient.api;

import java.util.List;

public final class n {
	/** Product type, "inapp" or "subs". */
	public String a;
	/** Product ids. */
	public List<String> b;

	public static final class a {
		public String a;
		public List<String> b;

		public a(byte unused) {
		}
	}
}
