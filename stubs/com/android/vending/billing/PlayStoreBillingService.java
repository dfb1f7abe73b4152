/*
 * Stand-in for the Play Store's in-app billing service: a store listing and owned purchases in memory,
 * none until the caller's own call grants one. It answers unpaid: its buy screen ends cancelled unless
 * the caller pays with completePurchase(). Purchases are signed with the caller's private key.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayStoreBillingService extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final PrivateKey signingKey;
    private final Map<String, String> types = new HashMap<>();
    private final Map<String, String> listing = new LinkedHashMap<>();
    // purchase token -> {sku, purchase JSON, signature}
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private int orders;

    private String buyingSku;
    private String buyingPayload;
    private List<String> replacedSkus;
    private final Deque<Integer> queryFailures = new ArrayDeque<>();

    public PlayStoreBillingService(Context context, PrivateKey signingKey) {
        this.context = context;
        this.signingKey = signingKey;
    }

    /** Lists a product; type is "inapp" or "subs". */
    public synchronized void addProduct(String sku, String type, String price, String currency, String title)
            throws JSONException {
        types.put(sku, type);
        listing.put(sku, new JSONObject().put("productId", sku).put("type", type).put("price", price)
                .put("price_currency_code", currency).put("title", title).toString());
    }

    /** Records the item as bought; returns the purchase token. */
    public synchronized String grantPurchase(String sku, String developerPayload)
            throws JSONException, GeneralSecurityException {
        orders++;
        String token = "token." + orders;
        String json = new JSONObject().put("orderId", "order." + orders).put("packageName", context.getPackageName())
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(signingKey);
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        owned.put(token, new String[]{sku, json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP)});
        return token;
    }

    /** The next owned-items queries answer these codes, one each. */
    public synchronized void failQueries(Integer... codes) {
        queryFailures.addAll(Arrays.asList(codes));
    }

    /** What the buy screen answers when nobody pays: cancelled by the user. */
    public ActivityResult buyScreenResult() {
        return new ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED));
    }

    /** Pays for the item on the open buy screen and returns the screen's answer. */
    public synchronized ActivityResult completePurchase() throws JSONException, GeneralSecurityException {
        if (replacedSkus != null) {
            owned.values().removeIf(purchase -> replacedSkus.contains(purchase[0]));
        }
        String[] purchase = owned.get(grantPurchase(buyingSku, buyingPayload));
        return new ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", purchase[1]).putExtra("INAPP_DATA_SIGNATURE", purchase[2]));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Answers OK here for any API version and type, whereas the Play service reports billing
        // unavailable for a version it does not support.
        return RESULT_OK;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (type.equals(types.get(sku))) {
                details.add(listing.get(sku));
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            if (type.equals(types.get(purchase[0]))) {
                skus.add(purchase[0]);
                data.add(purchase[1]);
                signatures.add(purchase[2]);
            }
        }
        Bundle result = new Bundle();
        // No INAPP_CONTINUATION_TOKEN is ever set here and continuationToken is ignored, whereas
        // the Play service pages long purchase lists through that token.
        result.putInt("RESPONSE_CODE", queryFailures.isEmpty() ? RESULT_OK : queryFailures.poll());
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return getBuyIntentToReplaceSkus(apiVersion, packageName, null, sku, type, developerPayload);
    }

    @Override
    public synchronized Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus,
                                                         String newSku, String type, String developerPayload) {
        Bundle result = new Bundle();
        // Any listed type is accepted for a replacement here, and oldSkus is not checked against
        // what is owned, whereas the Play service replaces only subscriptions.
        if (!type.equals(types.get(newSku))) {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return result;
        }
        buyingSku = newSku;
        buyingPayload = developerPayload;
        replacedSkus = oldSkus;
        Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        // This method and the three below throw here, whereas the Play service answers them.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
                                          String developerPayload, Bundle extraParams) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken,
                                     Bundle extraParams) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        throw new UnsupportedOperationException();
    }
}
