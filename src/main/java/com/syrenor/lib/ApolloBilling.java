/*
 * Keeps one shared store registration: init puts the IBilling in a static field and getBilling
 * hands it back, so the engine reaches whichever store registered last. The store answers each
 * request through the static callMarket* methods. Each of those writes one info line under the
 * ApolloBilling tag in the form name(arg, arg), with ItemDetails and PurchaseDetails printed
 * through their toString. Tests read these lines back by tag and name prefix, so the tag, the
 * method names and the text layout together form the answer format.
 */
package com.syrenor.lib;

import android.util.Log;

import java.util.Arrays;

/**
 * The billing bridge between the engine and the store plug-in. The store registers itself with
 * init and answers through the callMarket* methods. The engine's native side, which takes those
 * answers, is not part of this project: each answer is written as one log line with every value
 * it carries.
 */
public final class ApolloBilling {
	/**
	 * Log tag of every answer line; BillingTest selects answers by this exact tag, so renaming it
	 * empties every test lookup.
	 */
	private static final String TAG = "ApolloBilling";

	/**
	 * Null until init runs, so getBilling returns null before any store registers; a later init
	 * replaces the earlier store.
	 */
	private static IBilling billing;

	private ApolloBilling() {
	}

	/** The store's side: what the engine asks of it. */
	public interface IBilling {
		/** 0 connected, 2 not initialized, 3 connecting. */
		int marketStatus();

		void marketInitialize(long requestId);

		void marketDisconnect();

		void marketCancelRequest();

		void marketRequestProducts(long requestId, String[] productIds);

		void marketRequestActivePurchases(long requestId);

		void marketRequestPurchase(long requestId, String productId, String developerPayload);

		void marketConsumeProduct(long requestId, String productId, String orderId);

		void finishPendingPurchase(String payload);
	}

	/**
	 * One product's details as the store reports them; only toString reads the fields.
	 */
	public static class ItemDetails {
		private final String sku;
		private final String priceText;
		private final float price;
		private final String title;
		private final String description;
		private final String currencyCode;
		private final boolean storeFlag;

		public ItemDetails(String sku, String priceText, float price, String title, String description,
				String currencyCode, boolean storeFlag) {
			this.sku = sku;
			this.priceText = priceText;
			this.price = price;
			this.title = title;
			this.description = description;
			this.currencyCode = currencyCode;
			this.storeFlag = storeFlag;
		}

		@Override
		public String toString() {
			// Field order and spacing are compared verbatim by tests, e.g. ItemDetails[sku=gold,
			// priceText=$0.99, price=0.99, title=Gold, ...].
			return "ItemDetails[sku=" + sku + ", priceText=" + priceText + ", price=" + price + ", title=" + title
					+ ", description=" + description + ", currencyCode=" + currencyCode + ", storeFlag=" + storeFlag + "]";
		}
	}

	public static class PurchaseDetails {
		private final String sku;
		private final String orderId;
		private final int quantity;
		private final String receipt;
		private final String signature;
		private final String developerPayload;

		public PurchaseDetails(String sku, String orderId, int quantity, String receipt, String signature,
				String developerPayload) {
			this.sku = sku;
			this.orderId = orderId;
			this.quantity = quantity;
			this.receipt = receipt;
			this.signature = signature;
			this.developerPayload = developerPayload;
		}

		public String getSku() {
			return sku;
		}

		@Override
		public String toString() {
			// Null fields print as null, as in a consume answer with receipt=null, signature=null,
			// developerPayload=null.
			return "PurchaseDetails[sku=" + sku + ", orderId=" + orderId + ", quantity=" + quantity + ", receipt="
					+ receipt + ", signature=" + signature + ", developerPayload=" + developerPayload + "]";
		}
	}

	/**
	 * No null check: passing null clears the registration.
	 */
	public static void init(IBilling store) {
		billing = store;
	}

	/** The store that init registered, for the engine to call. */
	public static IBilling getBilling() {
		return billing;
	}

	public static void callMarketLog(String message) {
		Log.i(TAG, "callMarketLog(" + message + ")");
	}

	public static void callMarketInitializeFinished(long requestId, int result) {
		Log.i(TAG, "callMarketInitializeFinished(" + requestId + ", " + result + ")");
	}

	public static void callMarketServiceDisconnected(long requestId) {
		Log.i(TAG, "callMarketServiceDisconnected(" + requestId + ")");
	}

	public static void callMarketProductsResponse(long requestId, ItemDetails[] items, boolean isOk) {
		// Arrays.toString prints a null array as null, so an answer without items reads e.g.
		// callMarketProductsResponse(3, null, true).
		Log.i(TAG, "callMarketProductsResponse(" + requestId + ", " + Arrays.toString(items) + ", " + isOk + ")");
	}

	public static void callMarketActivePurchasesResponse(long requestId, PurchaseDetails[] purchases, boolean isOk) {
		Log.i(TAG, "callMarketActivePurchasesResponse(" + requestId + ", " + Arrays.toString(purchases) + ", " + isOk + ")");
	}

	public static void callMarketPurchaseResponse(long requestId, PurchaseDetails details, int result) {
		// A null details object prints as null, giving e.g. callMarketPurchaseResponse(1, null,
		// 2).
		Log.i(TAG, "callMarketPurchaseResponse(" + requestId + ", " + details + ", " + result + ")");
	}

	public static void callMarketConsumeResponse(long requestId, PurchaseDetails details, int result) {
		Log.i(TAG, "callMarketConsumeResponse(" + requestId + ", " + details + ", " + result + ")");
	}
}
