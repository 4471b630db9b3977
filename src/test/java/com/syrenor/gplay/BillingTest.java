/*
 * Each test first clears the store's process-wide purchases, then builds a fresh activity and
 * Billing and takes the registered store from ApolloBilling. It drives the store through IBilling
 * calls and runs the main looper with idle, since every answer is posted there and logged only
 * when the looper runs. Checks then read the ApolloBilling log lines back, oldest first, by
 * method-name prefix. The order of calls and idles in each test decides which answers exist when
 * it asserts.
 */
package com.syrenor.gplay;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.billingclient.api.d;
import com.syrenor.lib.ApolloBilling;
import com.syrenor.lib.ApolloBilling.IBilling;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private static final String GOLD = "ItemDetails[sku=gold, priceText=$0.99, price=0.99, title=Gold, "
			+ "description=A bag of gold coins, currencyCode=USD, storeFlag=false]";
	private static final String VIP = "ItemDetails[sku=vip_subscription, priceText=$4.99, price=4.99, title=VIP, "
			+ "description=VIP membership, monthly, currencyCode=USD, storeFlag=false]";

	private Activity activity;
	private Billing billing;
	private IBilling store;

	@Before
	public void setUp() {
		// Owned purchases and the paying switch are static and outlive a test; without this reset,
		// a purchase from an earlier test would still be owned here.
		d.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		billing = new Billing(activity);
		// getBilling returns the store init last registered, so it is read only after the Billing
		// is created.
		store = ApolloBilling.getBilling();
	}

	@After
	public void tearDown() {
		// Two tests point the catalogue at bad paths; clearing the property lets later tests read
		// the default catalogue again.
		System.clearProperty("billing.catalogue");
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, where the store posts its answers; before this
		// no answer line exists.
		shadowOf(getMainLooper()).idle();
	}

	/** The lines the bridge wrote for the callMarket* methods whose names start so, oldest first. */
	private static List<String> answers(String method) {
		// The prefix "callMarket" matches every answer method.
		return ShadowLog.getLogsForTag("ApolloBilling").stream().map(log -> log.msg)
				.filter(message -> message.startsWith(method)).collect(Collectors.toList());
	}

	/** The request id and result of each answer through the given method, as "id:result". */
	private static List<String> results(String method) {
		// Turns e.g. callMarketPurchaseResponse(1, null, 2) into 1:2; the result must be a single
		// digit, otherwise the line stays unchanged.
		return answers(method).stream().map(answer -> answer.replaceAll("\\w+\\((\\d+), .*, (\\d)\\)", "$1:$2"))
				.collect(Collectors.toList());
	}

	private static String lastAnswer(String method) {
		List<String> answers = answers(method);
		// Fails with an index error when no answer of that method was logged.
		return answers.get(answers.size() - 1);
	}

	private void connect() {
		store.marketInitialize(1);
		idle();
	}

	/** Asks for the product's details, then buys it; returns the purchase answer. */
	private String buy(long requestId, String productId) {
		// The details are requested first because purchaseResultCodes expects a purchase with no
		// details (request 2) to answer 2.
		store.marketRequestProducts(requestId, new String[] {productId});
		idle();
		store.marketRequestPurchase(requestId, productId, "payload");
		idle();
		return lastAnswer("callMarketPurchaseResponse");
	}

	@Test
	public void statusFollowsTheConnection() {
		// Codes per IBilling.marketStatus: 2 before initialize, 3 while setup is pending, 0 after
		// the looper runs.
		assertEquals(2, store.marketStatus());
		store.marketInitialize(1);
		assertEquals(3, store.marketStatus());
		idle();
		assertEquals(0, store.marketStatus());
	}

	@Test
	public void initializeAnswersOnTheGlThread() {
		store.marketInitialize(1);
		store.marketInitialize(2);
		assertEquals(List.of(), answers("callMarketInitializeFinished"));
		idle();
		store.marketInitialize(3);
		idle();
		// The second call, made while connecting, is answered first with 3; the first call is
		// answered afterwards with 0.
		assertEquals(List.of("callMarketInitializeFinished(2, 3)", "callMarketInitializeFinished(1, 0)",
				"callMarketInitializeFinished(3, 0)"), answers("callMarketInitializeFinished"));
	}

	@Test
	public void initializeReportsTheSetupFailure() throws Exception {
		// A missing file makes setup fail with 2 and malformed JSON with 6; the test expects these
		// to reach the engine as 5 and 2.
		System.setProperty("billing.catalogue", "no/such/catalogue.json");
		store.marketInitialize(1);
		idle();
		File broken = File.createTempFile("catalogue", ".json");
		broken.deleteOnExit();
		Files.writeString(broken.toPath(), "[{");
		System.setProperty("billing.catalogue", broken.getPath());
		store.marketInitialize(2);
		idle();
		assertEquals(List.of("callMarketInitializeFinished(1, 5)", "callMarketInitializeFinished(2, 2)"),
				answers("callMarketInitializeFinished"));
		// A failed setup leaves the status at not initialized.
		assertEquals(2, store.marketStatus());
	}

	@Test
	public void productsComeInappFirstAndNullWhenNoneIsKnown() {
		// Asked before connecting, this request gets null items and false.
		store.marketRequestProducts(1, new String[] {"gold"});
		connect();
		// The answer lists the inapp gold before the subscription and drops the unknown id.
		store.marketRequestProducts(2, new String[] {"vip_subscription", "nothing_here", "gold"});
		idle();
		// Nothing known gives null items but true.
		store.marketRequestProducts(3, new String[] {"nothing_here"});
		idle();
		assertEquals(List.of("callMarketProductsResponse(1, null, false)",
				"callMarketProductsResponse(2, [" + GOLD + ", " + VIP + "], true)",
				"callMarketProductsResponse(3, null, true)"), answers("callMarketProductsResponse"));
	}

	@Test
	public void paidPurchasesAreListedUntilConsumedOrAcknowledged() {
		connect();
		store.marketRequestActivePurchases(2);
		idle();
		// With paying on, a launched flow ends with the product owned.
		d.setPaying(true);
		String gold = buy(3, "gold");
		assertTrue(gold, gold.matches("callMarketPurchaseResponse\\(3, PurchaseDetails\\[sku=gold, orderId=GPA\\.[0-9-]+, "
				+ "quantity=1, receipt=\\{.*\"productId\":\"gold\".*\\}, signature=\\S+, developerPayload=\\], 0\\)"));
		// Keeps the generated order id for the active-list and consume checks.
		String orderId = gold.replaceAll(".*orderId=([^,]+),.*", "$1");
		assertTrue(buy(4, "vip_subscription").endsWith(", 0)"));
		store.marketRequestActivePurchases(5);
		idle();
		String active = lastAnswer("callMarketActivePurchasesResponse");
		assertTrue(active, active.matches("callMarketActivePurchasesResponse\\(5, \\[PurchaseDetails\\[sku=gold, orderId="
				+ orderId + ", .*\\], PurchaseDetails\\[sku=vip_subscription, .*\\]\\], true\\)"));

		store.marketConsumeProduct(6, "gold", orderId);
		// The subscription answers 0 even with an order id of any, and afterwards query 8 lists
		// nothing.
		store.marketConsumeProduct(7, "vip_subscription", "any");
		idle();
		store.marketRequestActivePurchases(8);
		idle();
		assertEquals(List.of("callMarketConsumeResponse(6, PurchaseDetails[sku=gold, orderId=" + orderId
						+ ", quantity=1, receipt=null, signature=null, developerPayload=null], 0)",
				"callMarketConsumeResponse(7, PurchaseDetails[sku=vip_subscription, orderId=any, quantity=1, "
						+ "receipt=null, signature=null, developerPayload=null], 0)"), answers("callMarketConsumeResponse"));
		assertEquals(List.of("callMarketActivePurchasesResponse(2, null, true)", active,
				"callMarketActivePurchasesResponse(8, null, true)"), answers("callMarketActivePurchasesResponse"));
	}

	@Test
	public void purchaseResultCodes() {
		// Expected codes: 2 before connecting, 2 with no details, 1 unpaid, 0 paid, 4 when already
		// owned.
		store.marketRequestPurchase(1, "gold", "p");
		connect();
		store.marketRequestPurchase(2, "gold", "p");
		idle();
		buy(3, "gold");
		d.setPaying(true);
		buy(4, "gold");
		assertEquals("callMarketPurchaseResponse(5, PurchaseDetails[sku=gold, orderId=null, quantity=1, receipt=null, "
				+ "signature=null, developerPayload=payload], 4)", buy(5, "gold"));
		assertEquals(List.of("1:2", "2:2", "3:1", "4:0", "5:4"), results("callMarketPurchaseResponse"));
	}

	@Test
	public void consumeResultCodes() {
		// Expected: 2 before connecting, 3 for items not owned, 0 after buying, 2 when consuming
		// the same product again.
		store.marketConsumeProduct(1, "gold", "o");
		connect();
		store.marketConsumeProduct(2, "gold", "o");
		store.marketConsumeProduct(3, "vip_subscription", "o");
		idle();
		d.setPaying(true);
		buy(4, "gold");
		store.marketConsumeProduct(5, "gold", "o");
		store.marketConsumeProduct(6, "gold", "o");
		idle();
		assertEquals(List.of("1:2", "2:3", "3:3", "5:0", "6:2"), results("callMarketConsumeResponse"));
	}

	@Test
	public void disconnectAndCancelReportTheInitializeRequest() {
		store.marketInitialize(4);
		idle();
		store.marketDisconnect();
		store.marketCancelRequest();
		idle();
		// The four lines after the first match are compared; disconnect and cancel each report the
		// initialize id 4.
		assertEquals(List.of("callMarketLog(Billing - service disconnected)", "callMarketServiceDisconnected(4)",
				"callMarketLog(Billing - service disconnected)", "callMarketServiceDisconnected(4)"),
				answers("callMarket").subList(1, 5));
	}

	@Test
	public void resumeRefreshesOnlyWhenConnectedAndNoFlowIsOpen() {
		// Not connected yet, so the test expects no refresh.
		billing.resume();
		connect();
		d.setPaying(true);
		store.marketRequestProducts(2, new String[] {"gold"});
		idle();
		store.marketRequestPurchase(3, "gold", "p");
		// The purchase is still unanswered here, so this resume is expected not to refresh; the
		// one after idle does, for a total of 1.
		billing.resume();
		idle();
		billing.resume();
		idle();
		long refreshes = ShadowLog.getLogsForTag("ApolloEngine (GPlay)").stream()
				.filter(log -> log.msg.equals("Refreshing purchases started.")).count();
		assertEquals(1, refreshes);
		assertEquals(1, answers("callMarketPurchaseResponse").size());
	}

	@Test
	public void upgradeReplacesTheOneOwnedSubscription() {
		connect();
		d.setPaying(true);
		store.marketRequestProducts(2, new String[] {"vip_subscription", "premium_subscription"});
		idle();
		buy(3, "vip_subscription");
		// The upgrade launch is expected to return false, answer the new subscription with 0 and
		// leave the old one no longer owned.
		assertEquals(false, billing.launchBillingFlow(4, activity, "premium_subscription", "up", "vip_subscription"));
		idle();
		String upgrade = lastAnswer("callMarketPurchaseResponse");
		assertTrue(upgrade, upgrade.startsWith("callMarketPurchaseResponse(4, PurchaseDetails[sku=premium_subscription,")
				&& upgrade.endsWith(", 0)"));
		store.marketRequestActivePurchases(5);
		idle();
		String active = lastAnswer("callMarketActivePurchasesResponse");
		assertTrue(active, active.contains("sku=premium_subscription") && !active.contains("sku=vip_subscription"));
	}

	@Test
	public void upgradeNeedsExactlyOneOtherOwnedSubscription() {
		connect();
		d.setPaying(true);
		store.marketRequestProducts(2, new String[] {"vip_subscription", "premium_subscription"});
		idle();
		// Nothing is owned yet, so no purchase answer is expected; the results hold only 4, 5 and
		// 8.
		billing.launchBillingFlow(3, activity, "premium_subscription", "up", "vip_subscription");
		idle();
		buy(4, "vip_subscription");
		buy(5, "premium_subscription");
		// Two old subscriptions name no single other one, so again no answer is expected.
		billing.launchBillingFlow(6, activity, "premium_subscription", "up", "vip_subscription", "premium_subscription");
		idle();
		// Replacing a subscription with itself is expected to answer 3.
		billing.launchBillingFlow(8, activity, "vip_subscription", "same", "vip_subscription");
		idle();
		assertEquals(List.of("4:0", "5:0", "8:3"), results("callMarketPurchaseResponse"));
	}
}
