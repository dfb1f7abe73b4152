/*
 * Reads a product listing from JSON at construction into four final strings, and only the sku is
 * required.
 */
package mobi.renvafen.unity.purchase.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's store listing: price, currency and title.
 */

public class SkuDetails {
    private final String sku;
    private final String price;
    private final String priceCurrencyCode;
    private final String title;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject json = new JSONObject(jsonSkuDetails);
        sku = json.getString("productId");
        // optString gives an empty string for an absent price, price_currency_code or title, so
        // those getters never return null; price is stored as unparsed text.
        price = json.optString("price");
        priceCurrencyCode = json.optString("price_currency_code");
        title = json.optString("title");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getTitle() {
        return title;
    }
}
