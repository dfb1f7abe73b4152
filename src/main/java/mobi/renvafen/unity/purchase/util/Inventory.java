/*
 * Holds two sku-keyed lookup tables, filled through package-private adders and read through public
 * getters; adding an entry whose sku is already present replaces the earlier one.
 */
package mobi.renvafen.unity.purchase.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Owned purchases and product listings, by sku, as last queried from the billing service.
 */

public class Inventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<>();
    private final Map<String, Purchase> purchaseMap = new HashMap<>();

    /**
     * Returns null for an sku with no listing added.
     */
    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchaseMap.containsKey(sku);
    }

    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }
}
