/*
 * Robolectric tests that drive PurchaseHelper against a fake billing store. Each test starts the
 * game fresh and stocks the store with gems at 990000 micros and coins at 1490000 micros. initShop
 * routes the billing bind to that store, and answerBuyScreen plays the store's answer back into
 * the activity. Results are read from the messages sent to Unity, as JSON with c for a code, m for
 * a message and p for purchase data.
 */
package com.cymeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.vending.billing.SkuDetails;

import com.android.vending.billing.InAppBillingStore;
import com.cymeza.billing.PurchaseHelper;
import com.cymeza.unity_app.UnityMainActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private UnityMainActivity activity;
    private InAppBillingStore store;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        activity = TestSupport.startGame(null);
        // The store is only reached once initShop registers it for the bind, so a test that skips
        // initShop has no billing service.
        store = new InAppBillingStore(activity.getApplication());
        store.addProduct("gems", 990000, "USD", "Gems");
        store.addProduct("coins", 1490000, "USD", "Coins");
    }

    @Test
    public void initWithoutStoreFailsAndPurchasesStayUnavailable() throws Exception {
        // No service is registered for the bind, so setup fails with 3,
        // BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, in c.
        PurchaseHelper.Init("Shop");

        JSONObject error = new JSONObject(TestSupport.awaitMessage("OnInitFailed"));
        assertEquals(3, error.getInt("c"));
        assertFalse(PurchaseHelper.CanMakePurchases());
        assertNotNull(TestSupport.lastMessage("OnErrorOccurred"));
        assertFalse(PurchaseHelper.AsyncInProgress());
    }

    @Test
    public void loadStoreGivesDetailsOfCatalogueProducts() throws Exception {
        initShop();

        // Three ids are asked for, but only two are in the store, so two details come back.
        PurchaseHelper.LoadStore("gems;coins;unknown");

        assertNotNull(TestSupport.awaitMessage("OnInventoryLoadSuccess"));
        assertEquals(2, PurchaseHelper.ProductDetails.length);
        // The id is given in capitals, so this also checks that the lookup ignores case.
        SkuDetails gems = PurchaseHelper.GetDetailsById("GEMS");
        // 990000 micros divided by 1000000 gives 0.99.
        assertEquals(0.99, gems.getPriceAmount(), 1e-9);
        assertEquals("USD", gems.getPriceCurrencyCode());
        assertEquals(0, PurchaseHelper.Purchases.length);
    }

    @Test
    public void unpaidPurchaseFailsAndApprovedOneSucceeds() throws Exception {
        initShop();
        PurchaseHelper.LoadStore("gems");
        TestSupport.awaitMessage("OnInventoryLoadSuccess");

        // Without approval, the store's answer is reported with code 1,
        // BILLING_RESPONSE_RESULT_USER_CANCELED.
        PurchaseHelper.PurchaseItem("gems", "payload-1", "account-7");
        answerBuyScreen();
        JSONObject failure = new JSONObject(TestSupport.awaitMessage("OnPurchaseFailed"));
        assertEquals(1, failure.getInt("c"));
        assertTrue(failure.has("m"));

        // Approves the purchase that follows, so the second buy screen succeeds.
        store.approveNextPurchaseForTest();
        PurchaseHelper.PurchaseItem("gems", "payload-2", "account-7");
        answerBuyScreen();
        JSONObject success = new JSONObject(TestSupport.awaitMessage("OnPurchaseSuccess"));
        // p holds the purchase JSON, which carries the payload and account id that were passed to
        // PurchaseItem.
        JSONObject purchase = new JSONObject(success.getString("p"));
        assertEquals("gems", purchase.getString("productId"));
        assertEquals("payload-2", purchase.getString("developerPayload"));
        assertEquals("account-7", purchase.getString("obfuscatedAccountId"));
        // s carries the signature. a and c must match the gems price and currency loaded earlier.
        assertFalse(success.getString("s").isEmpty());
        assertEquals(0.99, success.getDouble("a"), 1e-9);
        assertEquals("USD", success.getString("c"));
    }

    @Test
    public void consumeRemovesPurchaseAndUnknownSkuFails() throws Exception {
        initShop();
        store.approveNextPurchaseForTest();
        PurchaseHelper.PurchaseItem("gems", "payload", "account");
        answerBuyScreen();
        TestSupport.awaitMessage("OnPurchaseSuccess");

        // coins was never bought, so the consume fails with -1000.
        PurchaseHelper.ConsumeItem("coins");
        assertEquals(-1000, new JSONObject(TestSupport.awaitMessage("OnConsumeFailed")).getInt("c"));

        PurchaseHelper.ConsumeItem("gems");
        assertNotNull(TestSupport.awaitMessage("OnConsumeSuccess"));
        assertFalse(PurchaseHelper.AsyncInProgress());
        // A fresh load after the successful consume finds no owned purchases.
        PurchaseHelper.LoadStore("gems");
        TestSupport.awaitMessage("OnInventoryLoadSuccess");
        assertEquals(0, PurchaseHelper.Purchases.length);
    }

    @Test
    public void destroyThenInitBuildsNewInstanceThatSetsUpAgain() throws Exception {
        initShop();
        assertTrue(PurchaseHelper.CanMakePurchases());

        // After Destroy, purchases stay unavailable until Init runs again.
        PurchaseHelper.Destroy();
        assertFalse(PurchaseHelper.CanMakePurchases());
        // Clears the recorded messages, so the success awaited next can only come from the new
        // Init.
        UnityPlayer.sentMessages.clear();

        PurchaseHelper.Init("Shop");
        assertNotNull(TestSupport.awaitMessage("OnInitCompleteSuccess"));
        assertTrue(PurchaseHelper.CanMakePurchases());
    }

    private void initShop() throws Exception {
        // Binds the com.android.vending billing service to the fake store, so setup finds billing
        // supported.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        PurchaseHelper.Init("Shop");
        assertNotNull(TestSupport.awaitMessage("OnInitCompleteSuccess"));
    }

    /**
     * Plays the host's part: the store's buy screen answers, and Android hands the answer back.
     */
    private void answerBuyScreen() throws Exception {
        // The request code the activity used for the buy screen is passed back, so
        // handleActivityResult matches it.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Instrumentation.ActivityResult answer = store.answerBuyScreen();
        shadowOf(activity).callOnActivityResult(request.requestCode, answer.getResultCode(), answer.getResultData());
    }
}
