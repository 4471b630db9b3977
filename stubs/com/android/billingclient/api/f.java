/*
 * Stand-in for the Play Billing library's purchase flow parameters (f), their builder (f.a) and
 * the subscription replacement parameters (f.b, f.b.a), under the short names of this build.
 */
package com.android.billingclient.api;

public final class f {
	final m skuDetails;
	/** Token of the subscription that the new one replaces, or null. */
	final String oldPurchaseToken;

	private f(m skuDetails, String oldPurchaseToken) {
		this.skuDetails = skuDetails;
		this.oldPurchaseToken = oldPurchaseToken;
	}

	public static a a() {
		return new a();
	}

	public static final class a {
		/** Old purchase token. */
		public String a;
		/** Replacement mode. */
		public int b;
		private m skuDetails;

		public a a(m skuDetails) {
			this.skuDetails = skuDetails;
			return this;
		}

		public f a() {
			return new f(skuDetails, a);
		}
	}

	public static final class b {
		public String a;
		public int b;

		public b(byte unused) {
		}

		public static final class a {
			public String a;
			public int b;

			public a(byte unused) {
			}
		}
	}
}
