/*
 * Parses a purchase's JSON once at construction and keeps the raw string and its signature
 * unchanged, so the exact signed text stays available for checks such as Security.verify.
 */
package mobi.renvafen.unity.purchase.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item, as the billing service describes it in signed JSON.
 */

public class Purchase {
    private final String sku;
    private final String token;
    private final String originalJson;
    private final String signature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        // productId is required: a missing key makes getString throw JSONException, whereas a
        // missing purchaseToken only leaves token as an empty string.
        sku = json.getString("productId");
        token = json.optString("purchaseToken");
        originalJson = jsonPurchaseInfo;
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
