package android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details, read from the billing service's details JSON.
 */
public class SkuDetails {

    private final String mSku;
    private final long mPriceAmountMicros;
    private final String mPriceCurrencyCode;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject json = new JSONObject(jsonSkuDetails);
        mSku = json.getString("productId");
        mPriceAmountMicros = json.getLong("price_amount_micros");
        mPriceCurrencyCode = json.getString("price_currency_code");
    }

    public String getSku() {
        return mSku;
    }

    /**
     * The price in the currency's units: 990000 micros give 0.99.
     */
    public double getPriceAmount() {
        return mPriceAmountMicros / 1000000.0;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }
}
