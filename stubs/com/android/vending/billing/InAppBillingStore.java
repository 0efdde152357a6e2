/*
 * Imitates the Play Store billing service in memory: the caller fills the catalogue,
 * getBuyIntentExtraParams keeps the request that answerBuyScreen later turns into an owned
 * purchase, and consumePurchase frees that SKU to be bought again.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Google Play Store behind the in-app billing service (billing is a service that
 * cannot run here). Its caller fills the product catalogue; it gives details only for SKUs in it,
 * keeps the purchases made and consumes them by token. It answers unpaid: its buy screen answers
 * "canceled" unless a test's own call approves the purchase.
 */
public class InAppBillingStore extends IInAppBillingService.Stub {

    private static final String ACTION_BUY = "com.android.vending.billing.BUY";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, String> catalogue = new LinkedHashMap<>();
    /**
     * Owned purchases by token: {sku, purchase data, signature}.
     */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private Bundle openBuyScreen;
    private boolean nextPurchaseApproved;
    private int orders;

    public InAppBillingStore(Context context) {
        this.context = context;
    }

    public synchronized void addProduct(String sku, long priceMicros, String currency, String title) {
        try {
            JSONObject details = new JSONObject();
            // The details carry fewer fields than the Play Store's, with no formatted price string
            // or description.
            details.put("productId", sku);
            details.put("type", "inapp");
            details.put("title", title);
            details.put("price_amount_micros", priceMicros);
            details.put("price_currency_code", currency);
            catalogue.put(sku, details.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * For tests only: the next buy screen is paid for.
     */
    public synchronized void approveNextPurchaseForTest() {
        nextPurchaseApproved = true;
    }

    /**
     * Answers the buy screen opened last: RESULT_OK with the purchase data and its signature when
     * approved, else RESULT_CANCELED.
     */
    public synchronized Instrumentation.ActivityResult answerBuyScreen() throws JSONException {
        Bundle request = openBuyScreen;
        if (request == null) {
            throw new IllegalStateException("no buy screen is open");
        }
        openBuyScreen = null;
        boolean approved = nextPurchaseApproved;
        nextPurchaseApproved = false;
        if (!approved) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED,
                    new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED));
        }

        String token = UUID.randomUUID().toString();
        JSONObject purchase = new JSONObject();
        purchase.put("orderId", "GPA.0000-" + (++orders));
        purchase.put("packageName", context.getPackageName());
        purchase.put("productId", request.getString("sku"));
        purchase.put("purchaseTime", System.currentTimeMillis());
        purchase.put("purchaseState", 0);
        purchase.put("developerPayload", request.getString("developerPayload"));
        purchase.put("obfuscatedAccountId", request.getString("accountId"));
        purchase.put("purchaseToken", token);
        String data = purchase.toString();
        // Unlike the Play Store, which signs purchase data with the developer's RSA key, this
        // signature is a keyless Base64 SHA-256 digest of the data, so no public-key check would
        // accept it.
        String signature = sign(data);
        owned.put(token, new String[]{request.getString("sku"), data, signature});

        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature));
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" is supported here; a "subs" query gets RESULT_BILLING_UNAVAILABLE even
        // where the Play Store would accept subscriptions.
        return "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(sku)) {
                details.add(catalogue.get(sku));
            }
        }
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
                                                       String developerPayload, Bundle extraParams) {
        if (!catalogue.containsKey(sku)) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(sku)) {
                return response(RESULT_ITEM_ALREADY_OWNED);
            }
        }

        Bundle request = new Bundle();
        request.putString("sku", sku);
        request.putString("developerPayload", developerPayload);
        request.putString("accountId", extraParams != null ? extraParams.getString("accountId") : null);
        openBuyScreen = request;

        Intent buyScreen = new Intent(ACTION_BUY).putExtras(request);
        Bundle answer = response(RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            skus.add(purchase[0]);
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static String sign(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
