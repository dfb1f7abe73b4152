/*
 * Wraps the Play Store in-app billing service for one app. startSetup binds it and checks for
 * billing version 3 support. After that, queryInventoryAsync reads owned purchases and optional
 * listings on a background thread and posts the result to the main looper, launchPurchaseFlow
 * starts the buy screen whose answer comes back through handleActivityResult, and consume uses up
 * a purchase by its token. Only one of the inventory query and the purchase flow may run at a
 * time: asyncOperation holds the running one, flagStartAsync refuses a second, and
 * disposeWhenFinished waits for flagEndAsync if one is running. Purchases are accepted only when
 * their signature checks against the public key given to the constructor.
 */
package mobi.renvafen.unity.purchase.util;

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
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the Play Store's in-app billing service (API version 3), queries owned purchases and listings
 * off the main thread, runs the buy flow and consumes purchases, which must carry a valid signature.
 */

public class IabHelper {
    /**
     * Response codes sent by the billing service; 0 means success, and IabResult.isSuccess tests
     * for exactly that value.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * Codes this class makes up for failures on its own side; they are negative so they differ
     * from the service codes above.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

    /**
     * Item types sent with each service call; inventory queries run once per type, in-app items
     * first and then subscriptions.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";
    private static final String TAG = "IabHelper";
    /**
     * Keys the billing service uses in its request and reply Bundles and in the Intent extras it
     * returns.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public static class IabAsyncInProgressException extends Exception {
        IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context context;
    private final String signatureBase64;
    private final Intent serviceIntent;
    /**
     * queryInventoryAsync posts its result through this main-looper Handler, so flagEndAsync and
     * the listener run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean debugLog;
    /**
     * setupDone is true only once the bound service has reported billing v3 as supported; a
     * disconnect or a dispose clears it.
     */
    private boolean setupDone;
    private boolean disposed;
    /**
     * disposeAfterAsync is set when a dispose is asked for while an operation runs; flagEndAsync
     * then finishes that dispose.
     */
    private boolean disposeAfterAsync;
    /**
     * Holds the name of the running async operation, or null when none runs; it serves as the
     * one-slot lock and also appears in the refusal message.
     */
    private String asyncOperation;
    private IInAppBillingService service;
    private ServiceConnection serviceConn;

    /**
     * Request code of the last buy screen that was started; handleActivityResult accepts only
     * results that carry it.
     */
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey, Intent serviceIntent) {
        // Keeps the application context rather than the caller's, so the binding is not tied to
        // one activity.
        this.context = context.getApplicationContext();
        signatureBase64 = base64PublicKey;
        this.serviceIntent = serviceIntent;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    /**
     * Binds the billing service; the listener hears whether billing can be used.
     * onServiceLost runs when the bound service goes away.
     */
    public void startSetup(final OnIabSetupFinishedListener listener, final Runnable onServiceLost) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // If disposeWhenFinished ran before the connection arrived, the late connection is
                // ignored and the setup listener never hears from it.
                if (disposed) {
                    return;
                }
                service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    // Asks whether in-app items are supported under API version 3 for this
                    // package. A RemoteException becomes IABHELPER_REMOTE_EXCEPTION, so the
                    // listener still gets a result.
                    response = service.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Any non-zero response, for example 3 for billing unavailable, leaves setupDone
                // false, and the listener gets the error message with that code.
                setupDone = response == BILLING_RESPONSE_RESULT_OK;
                logDebug("Billing setup finished, response " + response);
                listener.onIabSetupFinished(new IabResult(response,
                        setupDone ? "Setup successful." : "Error checking for billing v3 support."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clears the stub and setupDone, so isSetupDone reports false, and then runs
                // onServiceLost if one was given.
                service = null;
                setupDone = false;
                if (onServiceLost != null) {
                    onServiceLost.run();
                }
            }
        };

        // First checks that some service answers the intent, then binds. If either step fails,
        // BILLING_UNAVAILABLE is reported at once and serviceConn stays null, so dispose does not
        // try to unbind.
        if (context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                || !context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        // serviceConn is stored only after a successful bind, so disposeWhenFinished unbinds
        // exactly the connection that was bound.
        serviceConn = connection;
    }

    public void disposeWhenFinished() {
        // While an async operation runs, dispose is put off; flagEndAsync calls this method again
        // when the operation ends.
        if (asyncOperation != null) {
            disposeAfterAsync = true;
            return;
        }
        setupDone = false;
        // Once disposed is set, late service connections and pending inventory listeners are
        // skipped.
        disposed = true;
        if (serviceConn != null) {
            context.unbindService(serviceConn);
            serviceConn = null;
        }
        service = null;
        purchaseListener = null;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // Marking the operation throws IabAsyncInProgressException if another one is running. The
        // query itself runs on a new thread because the service calls block.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The result starts as success and is replaced by the IabException's result on
                // failure; in that case inventory stays null.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    inventory = queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared on the main thread before the listener runs, so the
                        // listener may start another operation. If a dispose was put off, it
                        // happens here, and the listener is then skipped because disposed is now
                        // set.
                        flagEndAsync();
                        if (!disposed && listener != null) {
                            listener.onQueryInventoryFinished(finalResult, finalInventory);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Fills one Inventory from up to four calls in order; the first failing response stops the
     * rest. RemoteException and JSONException are turned into the helper's negative codes.
     */
    private Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus,
                                     List<String> moreSubsSkus) throws IabException {
        Inventory inventory = new Inventory();
        try {
            queryPurchases(inventory, ITEM_TYPE_INAPP);
            queryPurchases(inventory, ITEM_TYPE_SUBS);
            if (querySkuDetails) {
                querySkuDetails(inventory, ITEM_TYPE_INAPP, moreItemSkus);
                querySkuDetails(inventory, ITEM_TYPE_SUBS, moreSubsSkus);
            }
        } catch (RemoteException e) {
            throw new IabException(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception: " + e));
        } catch (JSONException e) {
            throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "Bad JSON in inventory: " + e));
        }
        return inventory;
    }

    private void queryPurchases(Inventory inventory, String itemType)
            throws RemoteException, JSONException, IabException {
        // Passes a null continuation token, so one getPurchases reply is read for each item type.
        Bundle owned = service.getPurchases(3, context.getPackageName(), itemType, null);
        int response = owned.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(new IabResult(response, "Error querying owned items."));
        }
        ArrayList<String> purchaseDataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
        ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
        // The data and signature lists are paired by index. A purchase whose signature fails is
        // logged and left out; it does not fail the whole query.
        for (int i = 0; i < purchaseDataList.size(); i++) {
            if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                inventory.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
            } else {
                Log.w(TAG, "Bad signature, purchase left out: " + purchaseDataList.get(i));
            }
        }
    }

    private void querySkuDetails(Inventory inventory, String itemType, List<String> skus)
            throws RemoteException, JSONException, IabException {
        // When no SKUs are given for a type, no service call is made for it, so listings are
        // fetched only for ids the caller names.
        if (skus == null || skus.isEmpty()) {
            return;
        }
        Bundle query = new Bundle();
        // The list is copied into an ArrayList because Bundle.putStringArrayList takes that type.
        query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<>(skus));
        Bundle skuDetails = service.getSkuDetails(3, context.getPackageName(), itemType, query);
        int response = skuDetails.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(new IabResult(response, "Error querying item details."));
        }
        for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
            inventory.addSkuDetails(new SkuDetails(json));
        }
    }

    /**
     * Starts the buy screen for sku; with oldSkus, the new subscription replaces them.
     * The result comes back through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, List<String> oldSkus,
                                   int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // On success the flag stays set until handleActivityResult runs; on any failure it is
        // cleared before this method returns.
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            // With no old SKUs, a plain buy intent is requested under API 3; otherwise the API 5
            // call is used, which replaces the listed subscriptions with sku.
            Bundle buyIntentBundle = (oldSkus == null || oldSkus.isEmpty())
                    ? service.getBuyIntent(3, context.getPackageName(), sku, itemType, extraData)
                    : service.getBuyIntentToReplaceSkus(5, context.getPackageName(), oldSkus, sku, itemType, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                // The request code and listener are saved before the screen starts, so
                // handleActivityResult can match the answer when it arrives.
                this.requestCode = requestCode;
                purchaseListener = listener;
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException | RemoteException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent: " + e);
        }
        // This point is reached only on failure; the listener gets the result and a null purchase
        // before the method returns.
        flagEndAsync();
        if (listener != null) {
            listener.onIabPurchaseFinished(result, null);
        }
    }

    /**
     * Hands the buy screen's result to the purchase listener; false when the request code is not
     * the purchase flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are left to the caller, and the async flag and listener
        // stay as they are.
        if (requestCode != this.requestCode) {
            return false;
        }
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // A missing Intent gives IABHELPER_BAD_RESPONSE; an Intent without the extra counts as 0,
        // which is OK.
        int responseCode = data != null ? data.getIntExtra(RESPONSE_CODE, 0) : IABHELPER_BAD_RESPONSE;
        // Cancel is checked first, so RESULT_CANCELED always reports USER_CANCELED. For example,
        // RESULT_OK with response 7 gives "Problem purchasing item." with code 7, and RESULT_OK
        // with a null Intent gives code -1002.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || responseCode != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(responseCode, "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            // A purchase object is built only after both strings are present and the signature has
            // verified.
            if (purchaseData == null || dataSignature == null) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data or signature.");
            } else if (!verifyPurchase(purchaseData, dataSignature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(purchaseData, dataSignature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        logDebug("Purchase finished: " + result);
        if (purchaseListener != null) {
            purchaseListener.onIabPurchaseFinished(result, purchase);
        }
        return true;
    }

    /**
     * Runs on the caller's thread and throws IabException carrying either the service's code or
     * IABHELPER_REMOTE_EXCEPTION.
     */
    public void consume(Purchase purchase) throws IabException {
        try {
            int response = service.consumePurchase(3, context.getPackageName(), purchase.getToken());
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(new IabResult(response, "Error consuming sku " + purchase.getSku()));
            }
        } catch (RemoteException e) {
            throw new IabException(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception: " + e));
        }
    }

    private boolean verifyPurchase(String signedData, String signature) {
        // Checks signedData and signature against the public key that Security builds from the
        // base64 string given to the constructor.
        return Security.verify(Security.generatePublicKey(signatureBase64), signedData, signature);
    }

    /**
     * Refuses to start while another operation holds the slot; the message names both, for example
     * "launchPurchaseFlow waits on refresh inventory".
     */
    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException(operation + " waits on " + asyncOperation);
        }
        asyncOperation = operation;
    }

    private void flagEndAsync() {
        // The slot is freed before the deferred dispose runs; otherwise disposeWhenFinished would
        // see an operation still running and put itself off again.
        asyncOperation = null;
        if (disposeAfterAsync) {
            disposeAfterAsync = false;
            disposeWhenFinished();
        }
    }

    private void logDebug(String message) {
        if (debugLog) {
            Log.d(TAG, message);
        }
    }
}
