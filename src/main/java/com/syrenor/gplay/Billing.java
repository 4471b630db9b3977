/*
 * Connects the engine's ApolloBilling interface to the billing client: each market* entry point
 * moves onto the Activity's UI thread, makes an asynchronous client call, and reports back through
 * an ApolloBilling callback, on the UI thread except for initialization results, which go to the
 * GL thread. marketInitialize creates billingClient and, through its setup listener, sets
 * billingSetupComplete, so it has to run before any other request. marketRequestProducts fills
 * skuDetailsLiveDataMap, and launchBillingFlow reads from it, so products must be requested before
 * they can be bought. While a purchase is under way it is tracked in currentRequestId, currentSku
 * and currentPayload, and callMarketPurchaseResponse clears these once it answers.
 */
package com.syrenor.gplay;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.a;
import com.android.billingclient.api.c;
import com.android.billingclient.api.d;
import com.android.billingclient.api.e;
import com.android.billingclient.api.f;
import com.android.billingclient.api.g;
import com.android.billingclient.api.h;
import com.android.billingclient.api.j;
import com.android.billingclient.api.l;
import com.android.billingclient.api.m;
import com.android.billingclient.api.n;
import com.android.billingclient.api.o;
import com.syrenor.lib.Apollo;
import com.syrenor.lib.ApolloBilling;
import com.syrenor.lib.ApolloBilling.IBilling;
import com.syrenor.lib.ApolloBilling.ItemDetails;
import com.syrenor.lib.ApolloBilling.PurchaseDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class Billing implements IBilling {
	private static final String TAG = "ApolloEngine (GPlay)";

	/**
	 * Provides the UI thread for every runOnUiThread hop, serves as the context passed to the
	 * client builder, and is the activity that purchase flows launch from.
	 */
	private Activity mActivity = null;

	/**
	 * Set to 4, 5, 6 or 7 when purchase, consume, product and active-purchase requests start.
	 */
	private final AtomicInteger lastProcessingStatus = new AtomicInteger(6);
	/**
	 * Set on the UI thread inside marketInitialize and cleared by the setup callbacks, while
	 * marketStatus reads it directly without posting to the UI thread.
	 */
	private volatile boolean processInitializing = false;
	/**
	 * Remembered so that marketDisconnect can report the disconnection against the request that
	 * started initialization.
	 */
	private long lastInitializingRequestId = 0;

	/**
	 * Set to true only in a successful setup callback and back to false on disconnect; purchase
	 * and consume requests, marketStatus and the resume refresh all check it.
	 */
	private boolean billingSetupComplete = false;

	/**
	 * Assigned only in marketInitialize, and every query method dereferences it, so no query may
	 * run before initialization has created it.
	 */
	private c billingClient;

	/**
	 * Keyed by product id: addSkuLiveData creates an empty holder for each id,
	 * updateSkuDetailsLiveDataMap fills it when a query answers, and launchBillingFlow needs the
	 * filled value.
	 */
	private final Map<String, MutableLiveData<m>> skuDetailsLiveDataMap = new HashMap<>();
	/**
	 * True from a successful launch until the purchases-updated listener fires; while it is true,
	 * resume() does not refresh purchases.
	 */
	private final MutableLiveData<Boolean> billingFlowInProcess = new MutableLiveData<>();

	/**
	 * The value -1 means no purchase is pending; callMarketPurchaseResponse resets it to -1 after
	 * it answers.
	 */
	private long currentRequestId = -1;
	private String currentSku;
	private String currentPayload;

	/**
	 * Registers this instance with ApolloBilling as soon as it is constructed, so the engine can
	 * call the market* methods on it right away.
	 */
	public Billing(Activity activity) {
		mActivity = activity;

		ApolloBilling.init(this);
	}

	/**
	 * Copies the item type and a fresh list built from skuList into the query parameters and
	 * passes them to billingClient; the listener runs when the client answers, after this method
	 * has returned. A null skuList fails earlier, inside Arrays.asList.
	 */
	private void querySkuDetailsAsync(final String itemType, final String[] skuList, final o listener) {
		n.a params = new n.a((byte) 0);

		params.a = itemType;
		params.b = new ArrayList<>(Arrays.asList(skuList));

		if (params.a == null) {
			throw new IllegalArgumentException("SKU type must be set");
		}
		if (params.b == null) {
			throw new IllegalArgumentException("SKU list or SkuWithOffer list must be set");
		}

		n skuDetailsParams = new n();
		skuDetailsParams.a = params.a;
		skuDetailsParams.b = params.b;
		billingClient.a(skuDetailsParams, listener);
	}

	/**
	 * Queries "inapp" purchases and, only if that succeeds, "subs" purchases, collecting both into
	 * one list. When a real requestId is given, the filtered list goes back through
	 * callMarketActivePurchasesResponse; with -1, which resume passes, the whole list goes to
	 * processPurchaseList so it can be matched against the pending purchase.
	 */
	public void refreshPurchasesAsync(final long requestId) {
		Log.d(TAG, "Refreshing purchases started.");
		final List<j> purchases = new ArrayList<>();

		billingClient.a("inapp", (billingResult, purchasesList) -> {
			// Uses a one-element array so the nested lambda can change the flag, because locals
			// captured by a lambda must be effectively final.
			boolean[] isOk = new boolean[1];
			isOk[0] = false;

			int responseCode = billingResult.a;
			if (responseCode == 0) {
				purchases.addAll(purchasesList);
				isOk[0] = true;

				// Nested in the success branch so the subscription query starts only after the
				// in-app results are already in the shared purchases list.
				billingClient.a("subs", (billingResult1, purchasesList1) -> {
					if (billingResult1.a == 0) {
						purchases.addAll(purchasesList1);
						isOk[0] = true;
					} else {
						isOk[0] = false;
						Log.e(TAG, "Problem getting subscriptions: " + billingResult1.b);
					}

					if (requestId != -1) {
						List<PurchaseDetails> purchaseDetailsList = new ArrayList<>();
						for (j item : purchases) {
							// only purchased items that are not acknowledged yet
							if (!item.d() && item.a() == 1) {
								purchaseDetailsList.add(createPurchaseDetails(item));
							}
						}

						// An empty filtered list is sent as null, not as an empty array. For
						// example, two in-app purchases that both fail the filter give null with
						// isOk true.
						if (purchaseDetailsList.isEmpty()) {
							this.callMarketActivePurchasesResponse(requestId, null, isOk[0]);
						} else {
							this.callMarketActivePurchasesResponse(requestId, purchaseDetailsList.toArray(new PurchaseDetails[purchaseDetailsList.size()]), isOk[0]);
						}
					} else {
						processPurchaseList(purchases);
					}
				});
			} else {
				// When the in-app query fails, the subscription query is skipped, so isOk stays
				// false and purchases is still empty when it is reported.
				Log.e(TAG, "Problem getting purchases: " + billingResult.b);

				if (requestId != -1) {
					this.callMarketActivePurchasesResponse(requestId, null, isOk[0]);
				} else {
					processPurchaseList(purchases);
				}
			}
		});
	}

	/**
	 * Posts the answer to the UI thread, because the client callbacks may run on a different
	 * thread.
	 */
	private void callMarketActivePurchasesResponse(long requestId, final PurchaseDetails[] purchases, final boolean isOk) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				ApolloBilling.callMarketActivePurchasesResponse(requestId, purchases, isOk);
			}
		});
	}

	/**
	 * Reloads the in-app purchases and consumes the first one whose product list contains sku, and
	 * consumePurchase then answers. If nothing is consumed, this answers itself with a
	 * PurchaseDetails built from sku and payload: result 2 when the lookup fails, 3 when it
	 * succeeds but no purchase matches.
	 */
	public void consumeInappPurchase(final long requestId, final String sku, final String payload) {
		billingClient.a("inapp", (billingResult, purchases) -> {
			int result = 2;

			if (billingResult.a != 0) {
				Log.e(TAG, "Problem getting purchases: " + billingResult.b);
			} else {
				boolean consumePerformed = false;

				for (j purchase : purchases) {
					for (String purchaseSku : purchase.c()) {
						if (purchaseSku.equals(sku)) {
							lastProcessingStatus.set(5);
							consumePerformed = true;
							consumePurchase(purchase, requestId, sku, payload);
							// This break leaves only the inner loop; the flag check below then
							// leaves the outer loop, so at most one purchase is consumed.
							break;
						}
					}

					if (consumePerformed) {
						break;
					}
				}

				// The answer now comes from consumePurchase's callback, so returning here keeps
				// the request from being answered twice.
				if (consumePerformed) {
					return;
				}

				result = 3;
			}

			Log.e(TAG, "Unable to consume SKU: " + sku + " Sku not found.");

			this.callMarketConsumeResponse(requestId, new PurchaseDetails(sku, payload, 1, null, null, null), result);
		});
	}

	/**
	 * Works like consumeInappPurchase, but over "subs" purchases and acknowledgePurchase; its
	 * answers also go through callMarketConsumeResponse, using the same result 2 and result 3
	 * cases.
	 */
	public void acknowledgeSubsPurchase(final long requestId, final String sku, final String payload) {
		billingClient.a("subs", (billingResult, purchases) -> {
			int result = 2;

			if (billingResult.a != 0) {
				Log.e(TAG, "Problem getting purchases: " + billingResult.b);
			} else {
				boolean acknowledgePerformed = false;

				for (j purchase : purchases) {
					for (String purchaseSku : purchase.c()) {
						if (purchaseSku.equals(sku)) {
							lastProcessingStatus.set(5);
							acknowledgePerformed = true;
							acknowledgePurchase(purchase, requestId, sku, payload);
							break;
						}
					}

					if (acknowledgePerformed) {
						break;
					}
				}

				if (acknowledgePerformed) {
					return;
				}

				Log.e(TAG, "Unable to acknowledge SKU: " + sku + " Sku not found.");
				result = 3;
			}

			this.callMarketConsumeResponse(requestId, new PurchaseDetails(sku, payload, 1, null, null, null), result);
		});
	}

	/**
	 * Compares product ids only with currentSku: every id equal to it, in a purchase whose a() is
	 * 1, sends a purchase response with result 0. Returns whether any response was sent, and the
	 * purchases-updated listener turns false into result 2. For example, a null currentSku matches
	 * nothing and returns false.
	 */
	private boolean processPurchaseList(List<j> purchases) {
		if (purchases != null) {
			boolean consumeOrAcknowledgePerformed = false;

			for (j purchase : purchases) {
				if (purchase.a() == 1) {
					for (String sku : purchase.c()) {
						if (this.currentSku != null && this.currentSku.equals(sku)) {
							this.callMarketPurchaseResponse(purchase, createPurchaseDetails(purchase), 0);
							consumeOrAcknowledgePerformed = true;
						}
					}
				}
			}

			return consumeOrAcknowledgePerformed;
		} else {
			Log.d(TAG, "Empty purchase list.");
		}

		return false;
	}

	/**
	 * Consumes the purchase by its token. The callback sends exactly one consume response, 0 when
	 * the client code is 0 and 2 otherwise, and the details it sends carry the requested sku and
	 * payload, not data from the purchase.
	 */
	private void consumePurchase(j purchase, final long requestId, final String sku, final String payload) {
		h.a params = new h.a((byte) 0);

		params.a = purchase.b();
		if (params.a == null) {
			throw new IllegalArgumentException("Purchase token must be set");
		}

		h consumeParams = new h((byte) 0);
		consumeParams.a = params.a;
		billingClient.a(consumeParams, (billingResult, outToken) -> {
			int result = 2;
			final PurchaseDetails details = new PurchaseDetails(sku, payload, 1, null, null, null);
			if (billingResult.a == 0) {
				Log.d(TAG, "Consumption successful. Delivering entitlement.");
				result = 0;
				callMarketConsumeResponse(requestId, details, result);
			} else {
				Log.e(TAG, "Error while consuming: " + billingResult.b);
				result = 2;
				callMarketConsumeResponse(requestId, details, result);
			}

			Log.d(TAG, "End consumption flow.");
		});
	}

	/**
	 * If purchase.d() is already true, answers 0 at once without calling the client. Otherwise it
	 * acknowledges by token and maps the client code to 0 or 2, as consumePurchase does.
	 */
	private void acknowledgePurchase(j purchase, final long requestId, final String sku, final String payload) {
		final PurchaseDetails details = new PurchaseDetails(sku, payload, 1, null, null, null);
		if (!purchase.d()) {
			a.a_2 params = new a.a_2((byte) 0);

			params.a = purchase.b();
			if (params.a == null) {
				throw new IllegalArgumentException("Purchase token must be set");
			}

			a acknowledgePurchaseParams = new a((byte) 0);
			acknowledgePurchaseParams.a = params.a;
			billingClient.a(acknowledgePurchaseParams, billingResult -> {
				int result;
				if (billingResult.a == 0) {
					Log.i(TAG, "Acknowledge successful. Delivering entitlement.");
					result = 0;
					callMarketConsumeResponse(requestId, details, result);
				} else {
					Log.e(TAG, "Error while consuming: " + billingResult.b);
					result = 2;
					callMarketConsumeResponse(requestId, details, result);
				}

				Log.d(TAG, "End acknowledge flow.");
			});
		} else {
			Log.w(TAG, "Acknowledge already successful. Delivering entitlement.");
			callMarketConsumeResponse(requestId, details, 0);
		}
	}

	/**
	 * Only result 0 is logged as a success; every other value is logged as a failure before the
	 * answer is forwarded on the UI thread.
	 */
	private void callMarketConsumeResponse(final long requestId, final PurchaseDetails details, final int result) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (result == 0) {
					ApolloBilling.callMarketLog("Billing - Acknowledge successful " + details.getSku());
				} else {
					ApolloBilling.callMarketLog("Billing - Acknowledge failed " + details.getSku());
				}

				ApolloBilling.callMarketConsumeResponse(requestId, details, result);
			}
		});
	}

	/**
	 * skuId must already be in the map, registered by marketRequestProducts; for an unknown id,
	 * get returns null and the next line throws, which marketRequestPurchase catches. With no ids
	 * to replace, this launches at once, records the pending request and returns true when the
	 * launch code is 0. With ids to replace, the launch happens later, inside the subscription
	 * query callback.
	 */
	public boolean launchBillingFlow(long requestId, Activity activity, String skuId, String payload, String... skuIdsToUpgradeDown) {
		LiveData<m> skuDetailsLiveData = skuDetailsLiveDataMap.get(skuId);
		final m skuDetails = skuDetailsLiveData.getValue();

		if (skuDetails != null) {
			if (skuIdsToUpgradeDown != null && skuIdsToUpgradeDown.length > 0) {
				billingClient.a("subs", (billingResult, purchases) -> {
					// Collects the distinct purchases that own any of the ids to replace; the
					// contains check keeps a purchase out of the list twice. For example, ids {A,
					// B} with one purchase owning both gives a list of size 1.
					List<j> subscriptionList = new LinkedList<>();

					if (billingResult.a != 0) {
						Log.e(TAG, "Problem getting purchases: " + billingResult.b);
					} else if (purchases != null) {
						for (j purchase : purchases) {
							for (String currentSkuToUpDown : skuIdsToUpgradeDown) {
								for (String boughtSku : purchase.c()) {
									if (boughtSku.equals(currentSkuToUpDown)) {
										if (!subscriptionList.contains(purchase)) {
											subscriptionList.add(purchase);
										}
									}
								}
							}
						}
					}

					f.a params = f.a();
					params.a(skuDetails);

					// A launch happens only when exactly one subscription matches: with none,
					// nothing is launched, and with two or more, the count is logged and the
					// method stops.
					switch (subscriptionList.size()) {
						case 0:
							break;
						case 1:
							j currentSubscription = subscriptionList.get(0);

							f.b.a oldSubParams = new f.b.a((byte) 0);
							oldSubParams.a = currentSubscription.b();

							// The old purchase's token must be non-empty; if it is empty, the
							// exception is thrown inside the query callback, not to the caller.
							if (!TextUtils.isEmpty(oldSubParams.a)) {
								f.b subParams = new f.b((byte) 0);
								subParams.a = oldSubParams.a;
								subParams.b = oldSubParams.b;
								params.a = subParams.a;
								params.b = subParams.b;
							} else {
								throw new IllegalArgumentException("Old SKU purchase token/id must be provided.");
							}

							g launchResult = billingClient.a(activity, params.a());
							if (launchResult.a != 0) {
								Log.e(TAG, "Billing failed: + " + launchResult.b);
							} else {
								this.billingFlowInProcess.setValue(true);
								this.currentRequestId = requestId;
								this.currentSku = skuId;
								this.currentPayload = payload;
							}
							break;
						default:
							Log.e(TAG, subscriptionList.size() + " subscriptions subscribed to. Upgrade not possible.");
							break;
					}
				});
			} else {
				f params = f.a().a(skuDetails).a();

				g launchResult = billingClient.a(activity, params);
				if (launchResult.a != 0) {
					Log.e(TAG, "Billing failed: + " + launchResult.b);
				} else {
					this.billingFlowInProcess.setValue(true);

					this.currentRequestId = requestId;
					this.currentSku = skuId;
					this.currentPayload = payload;

					return true;
				}
			}
		} else {
			Log.e(TAG, "SkuDetails not found for: " + skuId);
		}

		return false;
	}

	/**
	 * Runs on the UI thread and reads currentRequestId when it runs, not when it is posted, then
	 * clears all three pending fields so that the next purchase starts clean.
	 */
	private void callMarketPurchaseResponse(final j purchase, final PurchaseDetails details, final int result) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (purchase != null){
					ApolloBilling.callMarketLog("Billing - Purchase success: " + purchase);
				} else {
					ApolloBilling.callMarketLog("Billing - Purchase failed");
				}

				ApolloBilling.callMarketPurchaseResponse(currentRequestId, details, result);
				currentRequestId = -1;
				currentSku = null;
				currentPayload = null;
			}
		});
	}

	/**
	 * On each resume, once setup is complete and no purchase flow is open, refreshes with -1, so
	 * the results go to processPurchaseList instead of being sent as a response.
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
	public void resume() {
		Log.d(TAG, "ON_RESUME");

		final Boolean inProcessPurchase = this.billingFlowInProcess.getValue();
		if (billingSetupComplete && (inProcessPurchase == null || !inProcessPurchase)) {
			this.refreshPurchasesAsync(-1);
		}
	}

	@Override
	public int marketStatus() {
		if (!billingSetupComplete) {
			if (processInitializing) {
				return 3;
			} else {
				return 2;
			}
		}

		return 0;
	}

	@Override
	public void marketInitialize(long requestId) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (billingSetupComplete) {
					callMarketInitializeFinished(requestId, 0);
				} else if (processInitializing) {
					callMarketInitializeFinished(requestId, 3);
				} else {
					final l purchasesUpdatedListener = new l() {
						public void onPurchasesUpdated(g billingResult, List<j> purchases) {
							final PurchaseDetails details;
							int result;
							int responseCode = billingResult.a;

							// Maps the client code to an engine result: 0 gives 0 when
							// processPurchaseList matched and 2 when it did not, 1 gives 1, 7
							// gives 4, 5 gives 3, and any other code gives 2.
							switch (responseCode) {
								case 0:
									if (purchases != null) {
										if (processPurchaseList(purchases)) {
											result = 0;
										} else {
											result = 2;
										}
									} else {
										Log.d(TAG, "Null Purchase List Returned from OK response!");
										result = 2;
									}
									break;
								case 1:
									Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");

									result = 1;
									break;
								case 7:
									Log.i(TAG, "onPurchasesUpdated: The user already owns this item");

									result = 4;
									break;
								case 5:
									Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
											"does not recognize the configuration. If you are just getting started, " +
											"make sure you have configured the application correctly in the " +
											"Google Play Console. The SKU product ID must match and the APK you " +
											"are using must be signed with release keys."
									);

									result = 3;
									break;
								default:
									result = 2;
									Log.d(TAG, "BillingResult [" + billingResult.a + "]: " + billingResult.b);
									break;
							}

							billingFlowInProcess.setValue(false);

							// Successes have already been answered inside processPurchaseList, so
							// only failures are reported here, using currentSku and
							// currentPayload.
							if (result != 0){
								details = new PurchaseDetails(currentSku, null, 1, null, null, currentPayload);
								callMarketPurchaseResponse(null, details, result);
							}
						}
					};

					e listener = new e() {
						public void onBillingSetupFinished(g billingResult) {
							processInitializing = false;

							int result;
							int responseCode = billingResult.a;
							Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + billingResult.b);
							if (responseCode == 0) {
								Log.d(TAG, "Billing - onBillingSetupFinished(): success");
								billingSetupComplete = true;

								result = 0;
							} else if (responseCode == 2) {
								result = 5;
							} else {
								result = 2;
							}

							callMarketInitializeFinished(requestId, result);
						}

						// Answers initialization with failure 2 only when the disconnect arrives
						// during setup, so a drop after setup sends no second answer; in both
						// cases billingSetupComplete is cleared, and purchase and consume requests
						// then fail until the next initialization.
						public void onBillingServiceDisconnected() {
							if (processInitializing) {
								processInitializing = false;

								int result = 2;
								callMarketInitializeFinished(requestId, result);
							}

							billingSetupComplete = false;
						}
					};

					// Resets the flag before a new client is built; postValue applies the change
					// on a later main-loop pass, not immediately.
					billingFlowInProcess.postValue(false);

					c.a builder = new c.a(mActivity);
					builder.d = purchasesUpdatedListener;
					builder.b = true;

					if (builder.c == null) {
						throw new IllegalArgumentException("Please provide a valid Context.");
					} else if (builder.d == null) {
						throw new IllegalArgumentException(
								"Please provide a valid listener for purchases updates.");
					} else if (!builder.b) {
						throw new IllegalArgumentException("Support for pending purchases must be enabled. " +
								"Enable this by calling 'enablePendingPurchases()' on BillingClientBuilder.");
					} else {
						// lastInitializingRequestId and processInitializing are set only after the
						// client has been created and the connection started.
						billingClient = new d(builder.b, builder.c, builder.d);
						billingClient.a(listener);

						lastInitializingRequestId = requestId;
						processInitializing = true;
					}
				}
			}

		});
	}

	/**
	 * Unlike the other answers, initialization results are posted to the GL thread through
	 * Apollo.runOnGLThread.
	 */
	private void callMarketInitializeFinished(final long requestId, final int result) {
		Apollo.runOnGLThread(new Runnable() {
			public void run() {
				ApolloBilling.callMarketInitializeFinished(requestId, result);
			}
		});
	}

	private boolean CanDoRequest() {
		return this.billingSetupComplete;
	}

	/**
	 * Reports a disconnection against lastInitializingRequestId without touching billingClient or
	 * billingSetupComplete; marketCancelRequest does the same thing.
	 */
	@Override
	public void marketDisconnect() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				ApolloBilling.callMarketLog("Billing - service disconnected");
				ApolloBilling.callMarketServiceDisconnected(lastInitializingRequestId);
			}
		});
	}

	@Override
	public void marketCancelRequest() {
		marketDisconnect();
	}

	@Override
	public void marketRequestProducts(long requestId, String[] productIds) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					// Replaces any existing holders, so details from earlier queries for these ids
					// are gone until the new answers arrive.
					addSkuLiveData(productIds);
					final ArrayList<ItemDetails> result = new ArrayList<>();

					querySkuDetailsAsync("inapp", productIds, new o() {
						public void onSkuDetailsResponse(g billingResult, List<m> skuDetailsList) {
							String key = "inapp";

							int responseCode = billingResult.a;
							Log.i(TAG, key + " onSkuDetailsResponse: " + responseCode + " " + billingResult.b);
							if (responseCode == 0) {
								// An empty list is only logged; the subscription query still runs
								// afterwards.
								if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
									Log.d(TAG, "Billing - Query " + key + " SkuDetails: success");
									updateSkuDetailsLiveDataMap(skuDetailsList);

									ArrayList<ItemDetails> inappItems = createItemDetails(skuDetailsList);
									result.addAll(inappItems);
								} else {
									Log.e(TAG, key + " onSkuDetailsResponse: Found null or empty SkuDetails. " +
											"Check to see if the SKUs you requested are correctly published " +
											"in the Google Play Console.");
								}

								String key1 = "subs";
								querySkuDetailsAsync("subs", productIds, new o() {
									@Override
									public void onSkuDetailsResponse(g billingResult, List<m> skuDetailsList) {
										boolean isOkLocal = false;

										int responseCode = billingResult.a;
										Log.i(TAG, key1 + " onSkuDetailsResponse: " + responseCode + " " + billingResult.b);
										if (responseCode == 0) {
											if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
												Log.d(TAG, "Billing - Query " + key1 + " SkuDetails: success");
												updateSkuDetailsLiveDataMap(skuDetailsList);

												ArrayList<ItemDetails> subsItems = createItemDetails(skuDetailsList);
												result.addAll(subsItems);
											} else {
												Log.e(TAG, key1 + " onSkuDetailsResponse: Found null or empty SkuDetails. " +
														"Check to see if the SKUs you requested are correctly published " +
														"in the Google Play Console.");
											}

											isOkLocal = true;
										}

										if (result.isEmpty()){
											callMarketProductsResponse(requestId, null, isOkLocal);
										} else {
											callMarketProductsResponse(requestId, result.toArray(new ItemDetails[result.size()]), isOkLocal);
										}
									}
								});
							} else {
								callMarketProductsResponse(requestId, null, false);
							}
						}
					});

					// The catch below sees only exceptions thrown before the asynchronous queries
					// start, not failures inside their callbacks.
					lastProcessingStatus.set(6);
				} catch (Exception exception) {
					ApolloBilling.callMarketLog("Billing - marketRequestProducts exception: " + exception.toString());
					callMarketProductsResponse(requestId, null, false);
				}
			}
		});
	}

	private void addSkuLiveData(String[] skusList) {
		for (String sku : skusList) {
			this.skuDetailsLiveDataMap.put(sku, new MutableLiveData<>());
		}
	}

	/**
	 * Stores details only for ids that addSkuLiveData registered; any other id is logged and
	 * dropped.
	 */
	private void updateSkuDetailsLiveDataMap(List<m> skuDetailsList) {
		for (m skuDetails : skuDetailsList) {
			String sku = skuDetails.a();
			final MutableLiveData<m> skuDetailsMutableLiveData = this.skuDetailsLiveDataMap.get(sku);

			if (skuDetailsMutableLiveData != null) {
				skuDetailsMutableLiveData.setValue(skuDetails);
			} else {
				Log.e(TAG, "Unknown sku: " + sku);
			}
		}
	}

	private void callMarketProductsResponse(final long requestId, final ItemDetails[] result, final boolean isOk) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				ApolloBilling.callMarketProductsResponse(requestId, result, isOk);
			}
		});
	}

	@Override
	public void marketRequestActivePurchases(long requestId) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					refreshPurchasesAsync(requestId);
					lastProcessingStatus.set(7);
				} catch (Exception exception) {
					ApolloBilling.callMarketLog("Billing - marketRequestActivePurchases exception: " + exception.toString());
					callMarketActivePurchasesResponse(requestId, null, false);
				}
			}
		});
	}

	@Override
	public void marketRequestPurchase(long requestId, String productId, String developerPayload) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Set before the checks because callMarketPurchaseResponse reads currentRequestId,
				// so the failure answer below still carries this request's id.
				currentRequestId = requestId;

				int result = 2;

				if (CanDoRequest()) {
					try {
						lastProcessingStatus.set(4);
						if (launchBillingFlow(requestId, mActivity, productId, developerPayload)) {
							return;
						}
					} catch (Exception exception) {
						ApolloBilling.callMarketLog("Billing - Purchase exception: " + exception.toString());
					}
				}

				// Reached when setup is not complete, when the launch fails or throws, or when no
				// immediate launch happened, and it always answers 2.
				PurchaseDetails purchaseDetails = new PurchaseDetails(productId, null, 1, null, null, developerPayload);
				callMarketPurchaseResponse(null, purchaseDetails, result);
			}
		});
	}

	@Override
	public void marketConsumeProduct(long requestId, String productId, String orderId) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (CanDoRequest()) {
					try {
						lastProcessingStatus.set(5);
						if (productId.toLowerCase().contains("subscription")) {
							acknowledgeSubsPurchase(requestId, productId, orderId);
						} else {
							consumeInappPurchase(requestId, productId, orderId);
						}
						return;
					} catch (Exception e) {
						ApolloBilling.callMarketLog("Billing - Query inventory for consume exception: " + e.toString());
					}
				}

				int result = 2;
				callMarketConsumeResponse(requestId, new PurchaseDetails(productId, orderId, 1, null, null, null), result);
			}
		});
	}

	/**
	 * Uses only the first product id of the purchase, and reads orderId and developerPayload from
	 * purchase.c with optString.
	 */
	private static PurchaseDetails createPurchaseDetails(j purchase) {
		return new PurchaseDetails(
				purchase.c().get(0),
				purchase.c.optString("orderId"),
				1,
				purchase.a,
				purchase.b,
				purchase.c.optString("developerPayload")
		);
	}

	/**
	 * Converts price_amount_micros to a float price, for example 1990000 * 0.000001 = 1.99, keeps
	 * the formatted price string as a separate field, and sets the last flag to false for every
	 * item.
	 */
	private static ArrayList<ItemDetails> createItemDetails(List<m> skuDetailsList) {
		ArrayList<ItemDetails> items = new ArrayList<ItemDetails>();

		for (m skuDetail : skuDetailsList) {
			String sku = skuDetail.a();

			float price = 0;
			try {
				// If reading or converting the micros throws, the catch leaves the price at 0 and
				// the item is still added.
				long micros = skuDetail.b.optLong("price_amount_micros");
				price = (float) (micros * 0.000001);
			} catch (Exception exception) {
				// price stays 0
			}

			ItemDetails itemDetails = new ItemDetails(
					sku,
					skuDetail.b.optString("price"),
					price,
					skuDetail.b.optString("title"),
					skuDetail.b.optString("description"),
					skuDetail.b.optString("price_currency_code"),
					false
			);
			items.add(itemDetails);

			Log.i(TAG, "Billing - getSkuDetails " + sku + ".");
		}

		return items;
	}

	@Override
	public void finishPendingPurchase(String payload) {
	}
}
