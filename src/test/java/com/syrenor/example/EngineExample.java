package com.syrenor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.syrenor.gplay.Billing;
import com.syrenor.lib.ApolloBilling;
import com.syrenor.lib.ApolloBilling.IBilling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the engine's part against the Google Play store plug-in: creates the game's activity and
 * the store, then calls the store as the engine would, for the products given by -Dproducts.
 * Every answer and log line is printed to the console.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {
	private long requestId = 0;

	@Test
	public void run() {
		ShadowLog.stream = System.out;
		String[] products = System.getProperty("products", "gold,vip_subscription").split(",");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Billing billing = new Billing(activity);
		IBilling store = ApolloBilling.getBilling();

		say("marketStatus() = " + store.marketStatus());
		store.marketInitialize(++requestId);
		settle();
		say("marketStatus() = " + store.marketStatus());
		store.marketRequestProducts(++requestId, products);
		settle();
		store.marketRequestActivePurchases(++requestId);
		settle();
		for (String product : products) {
			store.marketRequestPurchase(++requestId, product, "payload-" + product);
			settle();
			store.marketConsumeProduct(++requestId, product, "order-" + product);
			settle();
		}
		say("resume()");
		billing.resume();
		settle();
		store.marketDisconnect();
		settle();
	}

	private static void settle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void say(String line) {
		System.out.println("engine: " + line);
	}
}
