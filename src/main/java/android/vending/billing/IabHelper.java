/*
 * Binds the Play Store billing service and turns its calls into listener callbacks. startSetup
 * must run first, because its connection callback stores the service in mService.
 * launchPurchaseFlow uses that field directly, and the two async methods take a copy of it before
 * their worker thread starts. Each async method makes its remote calls on a new thread, turns the
 * outcome into an IabResult, and posts the listener call to the main looper, where
 * mAsyncInProgress is cleared. A purchase takes two calls: launchPurchaseFlow stores the request
 * code and listener, and handleActivityResult uses them once. dispose unbinds the service and
 * drops this state.
 */
package android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Google Play Store's in-app billing service: binds it, checks that in-app billing is
 * supported, reads owned purchases and product details, starts the buy screen and consumes
 * purchases. Queries and consumes run off the main thread; every listener is called on the main
 * thread.
 */
public class IabHelper {

    private static final String TAG = "IabHelper";

    /**
     * These are the only service codes the class compares against. Any other code from the service
     * goes into the IabResult unchanged.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own codes, for failures that come from no billing response.
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * Used when purchase or details JSON cannot be parsed, and when the buy screen's result intent
     * is null.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    /**
     * Reported only when the buy screen's PendingIntent cannot be started.
     */
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

    /**
     * Passed to every service call, so changing it also changes what isBillingSupported checks
     * during setup.
     */
    private static final int API_VERSION = 6;
    /**
     * Only one-time in-app products are handled. The subscription item type is never queried.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";

    // True while a query or a consume runs.
    volatile boolean mAsyncInProgress = false;

    private boolean mDebugLog = false;
    /**
     * Only the application context is kept, so the binding and the package name do not depend on
     * the constructor's activity.
     */
    private final Context mContext;
    /**
     * Worker threads post here, so listeners and the reset of mAsyncInProgress run on the main
     * thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until onServiceConnected, and null again after a disconnect or dispose. The async
     * methods copy it before their thread starts, so a later change does not reach a query that is
     * already running.
     */
    private IInAppBillingService mService;
    /**
     * Kept so dispose can unbind. It is set back to null when bindService fails, so dispose does
     * not unbind a connection that was never bound.
     */
    private ServiceConnection mServiceConn;

    // The request code and listener of the buy screen that handleActivityResult waits for.
    private int mRequestCode;
    /**
     * Non-null only between a started buy screen and the handling of its result. Clearing it lets
     * each result be reported once.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Activity activity) {
        mContext = activity.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the Play Store's billing service; a bind that fails or gives no service reports
     * BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // When bindService succeeds, the listener is called from these callbacks and never from
        // startSetup itself.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A null interface is reported the same way as a failed bind.
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    // A response other than OK, such as 3, becomes the result code, so the
                    // listener sees the service's own reason.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Error checking for billing support."));
                } catch (RemoteException e) {
                    // mService stays set even though this setup failed.
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // With the service cleared, launchPurchaseFlow reports billing as not set up.
                // mServiceConn is kept, so dispose still unbinds.
                mService = null;
            }
        };

        // The explicit package ties the bind to the Play Store app. Android rejects implicit
        // service intents in bindService.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When this returns false, no connection callback arrives. The failure is therefore
        // reported here, synchronously, on the caller's thread.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Reads the owned purchases and, when querySkuDetails is set, the details of the given SKUs.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus,
                                    final QueryInventoryFinishedListener listener) {
        // Read once on the caller's thread, so the worker keeps using this service even if dispose
        // clears mService meanwhile.
        final IInAppBillingService service = mService;
        // Set before the thread starts and cleared only in the posted callback, so the flag stays
        // true until the listener has run.
        mAsyncInProgress = true;
        new Thread(new Runnable() {
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    // Owned purchases come first. Details are fetched only when that succeeded and
                    // were asked for, so a failed purchase read skips the details call.
                    int response = queryPurchases(service, inventory);
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(service, skus, inventory);
                    }
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }

                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        mAsyncInProgress = false;
                        // A failed query passes null, never a partly filled inventory. For
                        // example, if purchases were read but details then failed, the listener
                        // gets null.
                        listener.onQueryInventoryFinished(finalResult, finalResult.isSuccess() ? inventory : null);
                    }
                });
            }
        }, "IabHelper-inventory").start();
    }

    /**
     * Opens the buy screen for a result with requestCode; extraData goes as the developer payload
     * and requestBody as the account id. A refusal from the service is reported at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData, String requestBody) {
        // Unlike the async methods, this one checks for a missing service and reports it
        // synchronously.
        if (mService == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service is not set up."), null);
            return;
        }
        try {
            Bundle extraParams = new Bundle();
            extraParams.putString("accountId", requestBody);
            Bundle buyIntentBundle = mService.getBuyIntentExtraParams(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData, extraParams);
            // Because a missing RESPONSE_CODE counts as OK, only an explicit non-zero code stops
            // the purchase here.
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logError("Unable to buy item, response: " + response);
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }

            // Read only after the OK check, since a refused request is handled above.
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
            // Stored before the screen starts, so handleActivityResult can match the result to
            // this request. If two launches overlap, the later one replaces the earlier.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The result comes back through act's onActivityResult, which has to pass it to
            // handleActivityResult for the listener to be called.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Clears the listener stored just above, so a later result with the same request code
            // is not reported a second time.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            // Only getBuyIntentExtraParams throws this, which happens before mRequestCode and
            // mPurchaseListener are set.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Returns false for a result that is not the buy screen's; else reports its answer to the
     * purchase listener and returns true.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A matching code with no pending listener means the result was already handled or the
        // flow never started. Both cases return false.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any listener call, so a listener that starts a new purchase can store its
        // own listener.
        mPurchaseListener = null;

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }

        // A missing RESPONSE_CODE counts as OK, so RESULT_OK alone then decides success.
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        // RESULT_OK with response 0 parses the purchase. RESULT_OK with, for example, response 7
        // reports 7. Any other resultCode reports 1, whatever the response.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            try {
                // Purchase data that is not valid JSON, or that has no productId, ends in the
                // JSONException branch below.
                Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
                        data.getStringExtra("INAPP_DATA_SIGNATURE"));
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        }
        return true;
    }

    /**
     * Consumes the purchase by its token.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Same pattern as queryInventoryAsync: the service is copied on the caller's thread, the
        // flag is set, and it is cleared in the posted callback.
        final IInAppBillingService service = mService;
        mAsyncInProgress = true;
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // The token is the purchaseToken field of the purchase JSON. If the field is
                    // absent, Purchase holds an empty string.
                    int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " + purchase.getSku()
                            : "Error consuming sku " + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
                }

                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        mAsyncInProgress = false;
                        // The purchase is passed back with the result, so the listener knows which
                        // item the outcome belongs to.
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }, "IabHelper-consume").start();
    }

    /**
     * Running async work is neither awaited nor stopped. With mPurchaseListener cleared, a buy
     * screen result arriving later makes handleActivityResult return false.
     */
    public void dispose() {
        logDebug("Disposing.");
        if (mServiceConn != null) {
            // Unbinds only when a connection is held, so a second dispose, or one without setup,
            // does not unbind.
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Pages through owned purchases. The first call passes a null token, and the loop repeats
     * while the service returns a non-empty continuation token.
     */
    private int queryPurchases(IInAppBillingService service, Inventory inventory) throws RemoteException, JSONException {
        String continuationToken = null;
        do {
            Bundle ownedItems = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = getResponseCode(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            // The two lists are matched by index: signature i belongs to purchase data i.
            ArrayList<String> purchaseData = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // A purchase that fails to parse throws JSONException out of the whole query. The
            // listener then gets IABHELPER_BAD_RESPONSE and no inventory.
            for (int i = 0; i < purchaseData.size(); i++) {
                inventory.mPurchases.add(new Purchase(purchaseData.get(i), signatures.get(i)));
            }
            continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(IInAppBillingService service, List<String> skus, Inventory inventory)
            throws RemoteException, JSONException {
        // A null or empty list counts as success without calling the service, and no details are
        // added.
        if (skus == null || skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle querySkus = new Bundle();
        // Copied because putStringArrayList takes an ArrayList.
        querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle skuDetails = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
        int response = getResponseCode(skuDetails);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        // Only products the store knows are returned. The test asks for three ids and gets two
        // details.
        for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
            inventory.mSkuDetails.add(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * A bundle without RESPONSE_CODE is taken as OK (0).
     */
    private static int getResponseCode(Bundle bundle) {
        return bundle.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }

    private void logError(String msg) {
        Log.e(TAG, "In-app billing error: " + msg);
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * The inventory argument is null whenever the result is a failure.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /**
     * The purchase argument is non-null only on success.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
