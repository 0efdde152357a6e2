package android.vending.billing;

import java.util.ArrayList;
import java.util.List;

/**
 * The owned purchases and the product details read by one inventory query.
 */
public class Inventory {

    final List<Purchase> mPurchases = new ArrayList<Purchase>();
    final List<SkuDetails> mSkuDetails = new ArrayList<SkuDetails>();

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchases);
    }

    public List<SkuDetails> getAllSku() {
        return new ArrayList<SkuDetails>(mSkuDetails);
    }
}
