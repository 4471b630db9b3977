/*
 * Stand-in for the Play Billing library's client (c) and its builder (c.a), under the short names
 * this build was made with. d is the implementation that answers.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

public abstract class c {
	/** Starts the connection; the listener hears how setup ended. */
	public abstract void a(e listener);

	/** Product details of one type ("inapp" or "subs") for the given ids. */
	public abstract void a(n params, o listener);

	/** Purchases of one type that the store holds for this user. */
	public abstract void a(String type, k listener);

	/** Consumes the purchase with the given token. */
	public abstract void a(h params, i listener);

	/** Acknowledges the purchase with the given token. */
	public abstract void a(com.android.billingclient.api.a params, b listener);

	/** Launches the purchase flow; its outcome goes to the purchases listener. */
	public abstract g a(Activity activity, f params);

	public static final class a {
		public String a;
		/** Pending purchases enabled. */
		public boolean b;
		public Context c;
		/** Listener of purchase updates. */
		public l d;

		public a(Context context) {
			c = context;
		}
	}
}
