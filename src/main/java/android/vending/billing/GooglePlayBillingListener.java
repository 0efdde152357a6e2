package android.vending.billing;

/**
 * Listeners interface for handling billing events.
 */
public interface GooglePlayBillingListener {
    /**
     * Called after biling initialize failed.
     */
    void onBillingInitFailed(int responseCode, String errorMessage);

    /**
     * Called after biling initialize success.
     */
    void onBillingInitSuccess();

    /**
     * Called after purchase success.
     * @param purchase The Purchase of successful transaction.
     */
    void onPurchaseSuccess(Purchase purchase);

    /**
     * Called after purchase failed.
     */
    void onPurchaseFailed(int responseCode, String errorMessage);

    /**
     * Called after consume success.
     */
    void onConsumeSuccess(Purchase purchase);

    /**
     * Called after consume failed.
     */
    void onConsumeFailed(int responseCode, String errorMessage);

    /**
     * Called after inventory load success.
     * @param inventory The loaded Inventory.
     */
    void onInventoryLoadSuccess(Inventory inventory);

    /**
     * Called after inventory load failed.
     */
    void onInventoryLoadFailed(int responseCode, String errorMessage);

}
