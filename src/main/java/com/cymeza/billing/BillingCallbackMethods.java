/*
 * Names of the receiver methods that PurchaseHelper passes to UnitySendMessage: a success name and
 * a failure name for each billing step (init, inventory load, purchase, consume), plus one general
 * error name.
 */
package com.cymeza.billing;

public final class BillingCallbackMethods {
	
	public static final String INIT_SUCCESS = "OnInitCompleteSuccess";
	public static final String INIT_FAILED = "OnInitFailed";
	
	public static final String INVENTORY_LOAD_SUCCESS = "OnInventoryLoadSuccess";
	public static final String INVENTORY_LOAD_FAILED = "OnInventoryLoadFailed";
	
	public static final String PURCHASE_SUCCESS = "OnPurchaseSuccess";
	public static final String PURCHASE_FAILED = "OnPurchaseFailed";
	
	public static final String CONSUME_SUCCESS = "OnConsumeSuccess";
	public static final String CONSUME_FAILED = "OnConsumeFailed";
	
	public static final String ERROR_OCCURED = "OnErrorOccurred";
	
}
