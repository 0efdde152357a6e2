/*
 * Static bridge between a Unity game object and one GooglePlayBilling instance. Init stores the
 * receiver object name and creates the billing instance once, and later calls forward store,
 * purchase and consume requests to it. Results return through the listener built in CreateBilling.
 * It turns each callback into a UnitySendMessage to the receiver, using a method name from
 * BillingCallbackMethods and an empty or JSON payload. A successful inventory load caches product
 * details and purchases in static arrays, which GetDetailsById and outside callers read. Requests
 * made before Init or after Destroy are logged and dropped.
 */
package com.cymeza.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.vending.billing.GooglePlayBilling;
import android.vending.billing.GooglePlayBillingListener;
import android.vending.billing.Inventory;
import android.vending.billing.Purchase;
import android.vending.billing.SkuDetails;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseHelper {
	private static final String LOG_TAG = "PurchaseHelper";

	/**
	 * Null until Init and again after Destroy; the request methods test it to detect that the
	 * plugin is not set up.
	 */
	private static GooglePlayBilling mBilling = null;
	/**
	 * Unity game object that receives callbacks; every UnitySendMessage in this class is skipped
	 * while it is null or empty.
	 */
	private static String ReceiverName = null;
	/**
	 * Filled only by a successful inventory load; stays null until then and is replaced as a whole
	 * on each later load.
	 */
	public static SkuDetails[] ProductDetails = null;
	public static Purchase[] Purchases = null;

	public static void Init(final String objectName) {
		Log.v(LOG_TAG, "Init [ObjectName=" + objectName + "]");

		// Set even on repeat calls, so a second Init redirects callbacks to a new object without
		// recreating billing.
		ReceiverName = objectName;

		// Returning here keeps a single billing instance; a repeat Init neither rebuilds it nor
		// re-enables debug logging.
		if (mBilling != null) {
			return;
		}

		// The listener reads ReceiverName when each callback fires, not when it is created, so
		// later Init calls still take effect.
		mBilling = CreateBilling(UnityPlayer.currentActivity);
		mBilling.EnableDebugLogging(true);
	}

	/**
	 * Whenever billing is missing or cannot purchase, and a receiver is set, this sends
	 * ERROR_OCCURED with code -1 before returning false; a true result sends nothing.
	 */
	public static boolean CanMakePurchases() {
		if (mBilling == null || !mBilling.CanMakePurchases()) {
			if (null != ReceiverName && !ReceiverName.isEmpty()) {
				String msg = String.format("Billing instance is <NULL>, mBilling = [%b]", mBilling != null);
				String error = getDefaultErrorMessage(-1, msg);
				UnityPlayer.UnitySendMessage(ReceiverName, BillingCallbackMethods.ERROR_OCCURED, error);
			}
		}

		return (mBilling != null && mBilling.CanMakePurchases());
	}

	/**
	 * False also covers the cases where no receiver is set or purchases are unavailable, so false
	 * does not by itself mean that no async work is running.
	 */
	public static boolean AsyncInProgress() {
		if (null != ReceiverName && !ReceiverName.isEmpty() && mBilling != null && mBilling.CanMakePurchases()) {
			return mBilling.AsyncInProgress();
		}

		return false;
	}

	public static void LoadStore(final String identifiers) {
		if (mBilling == null) {
			Log.v(LOG_TAG, "LoadStore: Plugin is not inited!");
			return;
		}

		if (identifiers == null) {
			Log.v(LOG_TAG, "LoadStore: identifiersArray is null!");
			return;
		}

		// One semicolon-separated string, e.g. "gem_10;gem_50" becomes two identifiers; trailing
		// separators are dropped, and an empty string yields one empty identifier.
		final String[] identifiersArray = identifiers.split(";");

		// Posted to the UI thread, so this returns before the inventory arrives; the outcome comes
		// back through onInventoryLoadSuccess or onInventoryLoadFailed.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				mBilling.LoadInventory(identifiersArray);
			}

		});
	}

	public static void PurchaseItem(final String sku, final String type, final String argument) {
		if (mBilling == null) {
			Log.v(LOG_TAG, "PurchaseItem: Plugin is not inited!");
			return;
		}
		// Unlike LoadStore and ConsumeItem, this runs on the caller's thread rather than being
		// posted to the UI thread.
		mBilling.PurchaseItem(sku, type, argument);

	}

	public static void ConsumeItem(final String id) {
		if (mBilling == null) {
			Log.v(LOG_TAG, "ConsumeItem: Plugin is not inited!");
			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				mBilling.ConsumeItem(id);
			}
		});

	}

	/**
	 * Clearing mBilling lets a later Init build a fresh instance; ReceiverName and the cached
	 * arrays are left as they were.
	 */
	public static void Destroy() {
		if (mBilling != null) {
			mBilling.Destroy();
			mBilling = null;
		}
	}

	/**
	 * False when billing is not set up; otherwise the result is whatever the billing instance
	 * returns for this activity result.
	 */
	public static boolean ProcessActivityResult(int requestCode, int resultCode, Intent data) {
		return mBilling != null ? mBilling.ProcessActivityResult(requestCode, resultCode, data) : false;
	}

	/**
	 * Linear, case-insensitive SKU match over the cached details; returns null when nothing is
	 * cached, sku is null or no entry matches.
	 */
	public static SkuDetails GetDetailsById(String sku) {
		if (ProductDetails != null && sku != null) {
			for (int i = 0; i < ProductDetails.length; i++) {
				SkuDetails d = ProductDetails[i];
				if (d.getSku().equalsIgnoreCase(sku)) {
					return d;
				}
			}
		}

		return null;
	}

	private static GooglePlayBilling CreateBilling(Activity activity) {
		return new GooglePlayBilling(activity, new GooglePlayBillingListener() {

			@Override
			public void onBillingInitSuccess() {
				if (null != ReceiverName && !ReceiverName.isEmpty()) {
					UnityPlayer.UnitySendMessage(ReceiverName, BillingCallbackMethods.INIT_SUCCESS, "");
				}
			}

			@Override
			public void onBillingInitFailed(int error, String message) {
				if (null != ReceiverName && !ReceiverName.isEmpty()) {
					String json = getDefaultErrorMessage(error, message);
					UnityPlayer.UnitySendMessage(ReceiverName, BillingCallbackMethods.INIT_FAILED, json);
				}
			}

			@Override
			public void onInventoryLoadSuccess(Inventory inventory) {
				// A null inventory leaves the cached arrays untouched and sends no callback at
				// all.
				if (inventory == null) {
					return;
				}

				List<SkuDetails> products = inventory.getAllSku();
				// Both arrays are replaced before the success message goes out, so the receiver
				// can read them as soon as it reacts.
				ProductDetails = products.toArray(new SkuDetails[products.size()]);

				List<Purchase> purchases = inventory.getAllPurchases();
				Purchases = purchases.toArray(new Purchase[purchases.size()]);

				if (null != ReceiverName && !ReceiverName.isEmpty()) {
					UnityPlayer.UnitySendMessage(ReceiverName, BillingCallbackMethods.INVENTORY_LOAD_SUCCESS, "");
				}
			}

			@Override
			public void onInventoryLoadFailed(int error, String message) {
				if (null != ReceiverName && !ReceiverName.isEmpty()) {
					String json = getDefaultErrorMessage(error, message);
					UnityPlayer.UnitySendMessage(ReceiverName, BillingCallbackMethods.INVENTORY_LOAD_FAILED, json);
				}
			}

			@Override
			public void onPurchaseSuccess(Purchase purchase) {
				// Price data comes from the last inventory load; if the SKU was not loaded, put
				// with a null value removes the key, so a and c are absent.
				SkuDetails innerProduct = GetDetailsById(purchase.getSku());

				if (null != ReceiverName && !ReceiverName.isEmpty()) {					
					JSONObject data = new JSONObject();
					try {
						// Payload keys: p is the purchase's original JSON, s its signature, a the
						// price amount and c the currency code.
						data.put("p", purchase.getOriginalJson());
						data.put("s", purchase.getSignature());
						data.put("a", innerProduct != null ? innerProduct.getPriceAmount() : null);
						data.put("c", innerProduct != null ? innerProduct.getPriceCurrencyCode() : null);

					} catch (JSONException e) {
						// After a JSON failure, the partly filled object is still sent below.
						e.printStackTrace();
					}

					UnityPlayer.UnitySendMessage(ReceiverName, BillingCallbackMethods.PURCHASE_SUCCESS, data.toString());
				}
			}

			@Override
			public void onPurchaseFailed(int error, String message) {
				if (null != ReceiverName && !ReceiverName.isEmpty()) {
					String json = getDefaultErrorMessage(error, message);
					UnityPlayer.UnitySendMessage(ReceiverName, BillingCallbackMethods.PURCHASE_FAILED, json);
				}
			}

			@Override
			public void onConsumeSuccess(Purchase purchase) {
				if (null != ReceiverName && !ReceiverName.isEmpty()) {
					UnityPlayer.UnitySendMessage(ReceiverName, BillingCallbackMethods.CONSUME_SUCCESS, "");
				}
			}

			@Override
			public void onConsumeFailed(int error, String message) {
				if (null != ReceiverName && !ReceiverName.isEmpty()) {
					String json = getDefaultErrorMessage(error, message);
					UnityPlayer.UnitySendMessage(ReceiverName, BillingCallbackMethods.CONSUME_FAILED, json);
				}
			}

		});
	}

	/**
	 * Shared payload for every failure callback, e.g. code 3 and message "x" give {"c":3,"m":"x"};
	 * a null message removes the m key.
	 */
	private static String getDefaultErrorMessage(int code, String message) {
		JSONObject data = new JSONObject();
		try {
			data.put("c", code);
			data.put("m", message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data.toString();
	}
}
