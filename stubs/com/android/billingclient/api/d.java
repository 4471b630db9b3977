/*
 * Stand-in for the Play Billing library's client implementation and for the Google Play store
 * service behind it, which is not part of this project. The products are read from a JSON
 * catalogue (stubs/catalogue.json, or the file that -Dbilling.catalogue names); the purchases the
 * store owns live here for the whole process, as they live with the user's account. Every answer
 * comes later on the main looper, as the service's do.
 * The store answers unpaid: a launched flow ends as a cancel and nothing becomes owned, unless a
 * test's own call to setPaying(true) switches paying on.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

public class d extends c {
	private static final g OK = new g(0, "");

	/** Owned purchases by product type. */
	private static final Map<String, List<j>> owned = new HashMap<>();
	private static boolean paying = false;
	private static int orderCount = 0;
	private static KeyPair signingKey;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Context context;
	private final l purchasesListener;
	private final Map<String, JSONObject> catalogue = new HashMap<>();

	public d(boolean enablePendingPurchases, Context context, l purchasesListener) {
		this.context = context;
		this.purchasesListener = purchasesListener;
	}

	/** Switches paying on or off for the flows launched next. Only tests call it. */
	public static void setPaying(boolean on) {
		paying = on;
	}

	/** Forgets every owned purchase and switches paying off. */
	public static void reset() {
		owned.clear();
		paying = false;
	}

	@Override
	public void a(e listener) {
		String path = System.getProperty("billing.catalogue", "stubs/catalogue.json");
		g result = OK;
		try {
			JSONArray products = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
			for (int index = 0; index < products.length(); index++) {
				JSONObject product = products.getJSONObject(index);
				catalogue.put(product.getString("productId"), product);
			}
		} catch (IOException exception) {
			result = new g(2, "Store unavailable: cannot read " + path);
		} catch (JSONException exception) {
			result = new g(6, "Store error: " + path + ": " + exception.getMessage());
		}
		g setupResult = result;
		mainHandler.post(() -> listener.onBillingSetupFinished(setupResult));
	}

	@Override
	public void a(n params, o listener) {
		List<m> found = new ArrayList<>();
		for (String productId : params.b) {
			JSONObject product = catalogue.get(productId);
			if (product != null && params.a.equals(product.optString("type"))) {
				found.add(new m(product));
			}
		}
		mainHandler.post(() -> listener.onSkuDetailsResponse(OK, found));
	}

	@Override
	public void a(String type, k listener) {
		List<j> found = new ArrayList<>(owned.getOrDefault(type, List.of()));
		mainHandler.post(() -> listener.onQueryPurchasesResponse(OK, found));
	}

	@Override
	public void a(h params, i listener) {
		j purchase = find(params.a);
		if (purchase != null) {
			remove(purchase);
		}
		g result = purchase != null ? OK : new g(8, "Item not owned");
		mainHandler.post(() -> listener.onConsumeResponse(result, params.a));
	}

	@Override
	public void a(com.android.billingclient.api.a params, b listener) {
		j purchase = find(params.a);
		g result = new g(8, "Item not owned");
		if (purchase != null) {
			try {
				j acknowledged = signed(new JSONObject(purchase.a).put("acknowledged", true));
				owned.values().forEach(list -> list.replaceAll(item -> item == purchase ? acknowledged : item));
				result = OK;
			} catch (JSONException | GeneralSecurityException exception) {
				result = new g(6, exception.toString());
			}
		}
		g acknowledgeResult = result;
		mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(acknowledgeResult));
	}

	@Override
	public g a(Activity activity, f params) {
		String productId = params.skuDetails.a();
		j old = params.oldPurchaseToken == null ? null : find(params.oldPurchaseToken);
		g result;
		List<j> bought = null;
		if (params.oldPurchaseToken != null && (old == null || old.c().contains(productId))) {
			result = new g(5, "The old purchase token names no other owned subscription");
		} else if (owns(productId)) {
			result = new g(7, "Item already owned");
		} else if (!paying) {
			result = new g(1, "User canceled");
		} else {
			try {
				j purchase = signed(new JSONObject()
						.put("orderId", String.format("GPA.%d-%04d", System.currentTimeMillis(), ++orderCount))
						.put("packageName", context.getPackageName())
						.put("productId", productId)
						.put("purchaseTime", System.currentTimeMillis())
						.put("purchaseState", 1)
						.put("purchaseToken", UUID.randomUUID().toString())
						.put("acknowledged", false));
				if (old != null) {
					remove(old);
				}
				owned.computeIfAbsent(params.skuDetails.b.optString("type"), type -> new ArrayList<>()).add(purchase);
				bought = List.of(purchase);
				result = OK;
			} catch (JSONException | GeneralSecurityException exception) {
				result = new g(6, exception.toString());
			}
		}
		g flowResult = result;
		List<j> flowPurchases = bought;
		mainHandler.post(() -> purchasesListener.onPurchasesUpdated(flowResult, flowPurchases));
		return OK;
	}

	private static Stream<j> ownedPurchases() {
		return owned.values().stream().flatMap(List::stream);
	}

	private static j find(String purchaseToken) {
		return ownedPurchases().filter(purchase -> purchase.b().equals(purchaseToken)).findFirst().orElse(null);
	}

	private static boolean owns(String productId) {
		return ownedPurchases().anyMatch(purchase -> purchase.c().contains(productId));
	}

	private static void remove(j purchase) {
		owned.values().forEach(list -> list.remove(purchase));
	}

	/** The purchase with its JSON signed by this store's key, as the service signs it. */
	private static j signed(JSONObject json) throws JSONException, GeneralSecurityException {
		if (signingKey == null) {
			signingKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		}
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(signingKey.getPrivate());
		signer.update(json.toString().getBytes(StandardCharsets.UTF_8));
		return new j(json.toString(), Base64.getEncoder().encodeToString(signer.sign()));
	}
}
