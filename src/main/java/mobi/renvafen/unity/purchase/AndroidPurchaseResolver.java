/*
 * Connects a list of shop items to in-app billing through IabHelper and reports results to an
 * IPurchaseProcessor. The constructor stores the Activity and builds the purchase listener, and
 * init must run next. init saves the items, processor and key, then internalInit binds the billing
 * service, retries setup, registers a purchases-updated receiver, loads the inventory and replays
 * owned purchases. Price, subscription and product queries all go through validateInventory, which
 * reuses the cached inventory or queries it asynchronously. A purchase clears that cache and
 * starts the flow, whose result comes back through onActivityResult and the purchase-finished
 * listener; most caller callbacks are posted on the Handler created in init.
 */
package mobi.renvafen.unity.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.renvafen.unity.purchase.util.IabBroadcastReceiver;
import mobi.renvafen.unity.purchase.util.IabException;
import mobi.renvafen.unity.purchase.util.IabHelper;
import mobi.renvafen.unity.purchase.util.IabResult;
import mobi.renvafen.unity.purchase.util.Inventory;
import mobi.renvafen.unity.purchase.util.Purchase;
import mobi.renvafen.unity.purchase.util.Security;
import mobi.renvafen.unity.purchase.util.SkuDetails;

/**
 * Android purchase resolver
 */

public class AndroidPurchaseResolver implements IabBroadcastReceiver.IabBroadcastListener {
    private static final String TAG = "AndroidPurchaseResolver";
    private static final boolean ENABLE_DEBUG_ALERTS = false;
    /**
     * Request code given to launchPurchaseFlow; onActivityResult ignores results with any other
     * code.
     */
    static final int RC_REQUEST = 10001;
    /**
     * The retry check runs while reconnectCounts is 0 to 3 and then retries, so setup is tried
     * five times in all (first try plus four retries) before onFail is posted.
     */
    private static final int RETRY_MAX = 3;

    private Handler handler;
    private IPurchaseProcessor purchaseProcessor;
    private IShopItem[] shopItems;

    private IabHelper iabHelper;
    private IabBroadcastReceiver broadcastReceiver;
    private Activity activity;
    /**
     * Cached query result; null marks it stale, so the next validateInventory queries again.
     * Purchases and purchase broadcasts reset it to null.
     */
    private Inventory inventory;
    private String b64k;

    private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener;
    /**
     * SKU of the purchase flow in progress, so a failed or cancelled result can still be reported
     * against it.
     */
    private String lastProcessingSku;
    private int reconnectCounts = 0;

    public boolean isInitiated() {
        return iabHelper != null && iabHelper.isSetupDone();
    }

    private String getBase64Key() {
        return b64k;
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, and posted callbacks run
     * there, so init must be called on a thread that has one.
     */
    public void init(final IShopItem[] items, final IPurchaseProcessor purchaseProcessor, final String b64key,
                     final Runnable onSuccess, final Runnable onFail) {
        handler = new Handler();
        this.purchaseProcessor = purchaseProcessor;
        shopItems = items;
        b64k = b64key;
        
        internalInit(onSuccess, onFail);
    }

    private void internalInit(final Runnable onSuccess, final Runnable onFail) {
        // Unregister broadcast receiver:
        if (broadcastReceiver != null) {
            try {
                activity.unregisterReceiver(broadcastReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // Dispose IabHelper:
        if (iabHelper != null) {
            iabHelper.disposeWhenFinished();
        }

        // Init billing service:
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Limits the bind intent to the Play Store package, making it an explicit intent for the
        // helper to bind.
        intent.setPackage("com.android.vending");
        iabHelper = new IabHelper(activity, getBase64Key(), intent);

        // Setup debug:
        iabHelper.enableDebugLogging(ENABLE_DEBUG_ALERTS);

        // Shared failure path for setup errors and a missing helper: each retry calls internalInit
        // again, which builds a fresh helper.
        final Runnable connectFailRunnable = new Runnable() {
            @Override
            public void run() {
                // Example: failures at counts 0, 1, 2 and 3 raise the count to 4 and retry; the
                // next failure sees 4 > 3 and posts onFail instead.
                if(reconnectCounts > RETRY_MAX) {
                    if (onFail != null) {
                        handler.post(onFail);
                    }
                    return;
                }
                reconnectCounts++;
                internalInit(onSuccess, onFail);
            }
        };

        // Setup listeners:
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // Finish if fail:
                if (!result.isSuccess()) {
                    complain("Problem setting up in-app billing: " + result);

                    // Reconnect if needed:
                    connectFailRunnable.run();
                    return;
                }

                // Interrupt if iabhelper is nulled:
                if(iabHelper == null) {
                    connectFailRunnable.run();
                    return;
                }

                // Register broadcast receiver:
                broadcastReceiver = new IabBroadcastReceiver(AndroidPurchaseResolver.this);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                activity.registerReceiver(broadcastReceiver, broadcastFilter);

                // Reset reconnect counts:
                reconnectCounts = 0;

                // Validate first; old purchases are processed only on success, the success callback is posted either way:
                validateInventory(new Runnable() {
                    @Override
                    public void run() {
                        // processOldPurchases runs inside this posted runnable, and onSuccess is
                        // posted from it, so onSuccess runs after the old purchases have been
                        // handed to the processor.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Process old purchases:
                                processOldPurchases();

                                // Success callback:
                                if (onSuccess != null) {
                                    handler.post(onSuccess);
                                }
                            }
                        });
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        if (onSuccess != null) {
                            handler.post(onSuccess);
                        }
                    }
                });
            }
        }, connectFailRunnable);
    }

    /**
     * Copies currency, price and title from the cached SKU details into each shop item; items with
     * no details stay unchanged. onFail is posted only when the inventory cannot be loaded.
     */
    public void getProductsInfo(final Runnable onSuccess, final Runnable onFail) {
        // Success runnable:
        validateInventory(new Runnable() {
            @Override
            public void run() {
                // Request product info:
                for (IShopItem item : shopItems) {
                    final String sku = item.getInAppId();
                    SkuDetails details = inventory.getSkuDetails(sku);
                    if (details == null) {
                        continue;
                    }

                    item.update(details.getPriceCurrencyCode(), details.getPrice(), details.getTitle());
                }

                if (onSuccess != null) {
                    handler.post(onSuccess);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (onFail != null) {
                    handler.post(onFail);
                }
            }
        });
    }

    /**
     * The callback is always invoked with a list, which is empty when the inventory query fails or
     * no subscription is owned. Null items and non-subscription items are skipped.
     */
    public void getActiveSubscriptions(final ProductsListBlock inOnComplete) {

        final List<Product> activeSubs = new ArrayList<>();
        final Runnable onComplete = new Runnable() {
            @Override
            public void run() {
                if (inOnComplete != null) {
                    inOnComplete.invoke(activeSubs);
                }
            }
        };

        validateInventory(new Runnable() {
            @Override
            public void run() {
                // Collect active subscriptions:
                for (IShopItem item : shopItems) {
                    if(item == null || item.getProductType() != IShopItem.PRODUCT_TYPE_SUBSCRIPTION) {
                        continue;
                    }
                    final String sku = item.getInAppId();
                    if(inventory.hasPurchase(sku)) {
                        activeSubs.add(new Product(inventory.getPurchase(sku), item.getProductType()));
                    }
                }

                handler.post(onComplete);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Call result anyway:
                handler.post(onComplete);
            }
        });
    }

    /**
     * A null onComplete makes this a no-op. A null shopItem, or an item with no owned purchase, is
     * answered with null directly on the current thread; other answers are posted on the handler.
     */
    public void getProductForShopItem(final IShopItem shopItem, final ProductBlock onComplete) {
        if (onComplete == null) {
            return;
        }

        // Return null on parameter null:
        if (shopItem == null) {
            onComplete.invoke(null);
            return;
        }

        // Success runnable:
        validateInventory(new Runnable() {
            @Override
            public void run() {

                if (!inventory.hasPurchase(shopItem.getInAppId())) {
                    onComplete.invoke(null);
                    return;
                }

                // Return purchase result:
                final Purchase purchase = inventory.getPurchase(shopItem.getInAppId());
                final Product product = (purchase != null) ? new Product(purchase, shopItem.getProductType()) : null;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onComplete.invoke(product);
                    }
                });
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Return empty:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onComplete.invoke(null);
                    }
                });
            }
        });
    }

    /**
     * Checks signedData against the signature with the key given to init; returns false without
     * checking if any of the three is empty.
     */
    public boolean validatePurchase(String signature, String signedData) {

        if (TextUtils.isEmpty(signature) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(b64k)) {
            complain("Purchase verification failed: missing data.");
            return false;
        }

        PublicKey key = Security.generatePublicKey(b64k);
        return Security.verify(key, signedData, signature);
    }

    /**
     * With a cached inventory, onSuccess runs synchronously on the caller's thread. Otherwise the
     * shop items are split by product type into subscription and in-app SKU lists and queried
     * asynchronously.
     */
    private void validateInventory(final Runnable onSuccess, final Runnable onFail) {

        // Optimization:
        if (inventory != null) {
            if (onSuccess != null) {
                onSuccess.run();
            }
            return;
        }

        // Enumerate skus:
        List<String> subsItems = new ArrayList<>();
        List<String> inAppItems = new ArrayList<>();
        for (IShopItem item : shopItems) {
            if(item.getProductType() == IShopItem.PRODUCT_TYPE_SUBSCRIPTION) {
                subsItems.add(item.getInAppId());
            } else {
                inAppItems.add(item.getInAppId());
            }
        }

        // Query inventory:
        try {
            iabHelper.queryInventoryAsync(true, inAppItems, subsItems, generateGotInventoryListener(onSuccess, onFail));
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
            complain("Error on querying inventory.");
            if (onFail != null) {
                onFail.run();
            }
        }
    }

    public void purchaseInApp(IShopItem item) {
        processPurchase(item.getInAppId(), "inapp", null);
    }
    public void purchaseSubscription(String[] oldSkus, String newSku) {
        // oldSkus is passed on to launchPurchaseFlow together with the new subscription SKU; a
        // null array becomes a null list.
        List<String> skus = (oldSkus != null) ? Arrays.asList(oldSkus) : null;
        processPurchase(newSku, "subs", skus);
    }

    /**
     * Returns true when consume completes and false when it throws IabException.
     */
    public boolean confirmPendingPurchase(Purchase purchase) {
        try {
            iabHelper.consume(purchase);
            return true;
        } catch (IabException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void processPurchase(String sku, String itemType, List<String> oldSkus) {
        try {
            // Save processing sku:
            lastProcessingSku = sku;

            // Dumb dispose non processed purchase to allow fixed query:
            inventory = null;

            // Uses the listener built in the constructor; the payload is the app's package name.
            iabHelper.launchPurchaseFlow(activity, sku, itemType, oldSkus,
                    RC_REQUEST, purchaseFinishedListener, generatePayload());
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
            // Unlike the listener path, this failure is reported synchronously rather than posted.
            failPurchase(sku, e.getMessage());
        }
    }

    @Override
    public void receivedBroadcast() {
        // Purchases changed outside the flow, so the cache is dropped and refilled with no
        // callbacks; the next query sees the fresh data.
        inventory = null;
        validateInventory(null, null);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (RC_REQUEST != requestCode) {
            return;
        }

        // When the helper is gone or does not handle this result, a cancellation with a null SKU
        // is posted instead.
        if(iabHelper == null || !iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // Call cancel if no other activity:
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        purchaseProcessor.purchaseCanceled(null);
                    }
                });
            }
        }
    }

    /**
     * Unregisters the receiver and disposes the helper; an already-unregistered receiver is only
     * logged.
     */
    public void onDestroy() {

        if (broadcastReceiver != null) {
            try {
                activity.unregisterReceiver(broadcastReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        if (iabHelper != null) {
            iabHelper.disposeWhenFinished();
        }
    }

    private void prepareIabListeners() {
        purchaseFinishedListener = generatePurchaseFinishedListener();
    }

    private IabHelper.OnIabPurchaseFinishedListener generatePurchaseFinishedListener() {
        return new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
                // Results that arrive after the helper is gone are ignored.
                if (iabHelper == null) return;

                if (result.isFailure()) {
                    complain("Error purchasing: " + result);
                    final String sku = lastProcessingSku;
                    if (sku != null) {
                        // Call cancel as iab result is user cancelled:
                        if (result.getResponse() == 1) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    purchaseProcessor.purchaseCanceled(sku);
                                }
                            });
                        } else if (result.getResponse() != 2) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    failPurchase(sku, result.getMessage());
                                }
                            });
                        }
                        // Cleared so that a later result is not reported against this SKU.
                        lastProcessingSku = null;
                    }

                    // Need to reinit billing service on this error:
                    if (result.getResponse() == 2) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                failPurchase(sku, result.getMessage());
                            }
                        });
                        // Connect again after error:
                        internalInit(null, null);
                    }
                    return;
                }

                // A successful purchase whose SKU is not in the shop list is dropped without
                // notifying the processor.
                final IShopItem shopItem = getShopItemBySku(purchase.getSku());
                if(shopItem == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        purchaseProcessor.processPurchase(new Product(purchase, shopItem.getProductType()));
                    }
                });
            }
        };
    }

    private void failPurchase(String sku, String message) {
        // Nulls become empty strings, so the processor never receives a null SKU or message.
        String failedSku = (sku != null) ? sku : "";
        String failMessage = (message != null) ? message : "";

        purchaseProcessor.purchaseFailed(failedSku, failMessage);
    }

    /**
     * Linear search in shopItems order; the first matching item wins and null items are skipped.
     */
    private IShopItem getShopItemBySku(String sku) {
        if(sku == null) {
            return null;
        }

        for(IShopItem item : shopItems) {
            if(item != null && sku.equals(item.getInAppId())) {
                return item;
            }
        }

        return null;
    }

    /**
     * A missing helper or a failure code other than 2 calls onFail. Code 2 re-initialises, and a
     * successful setup caches the inventory, so the callback there picks onSuccess or onFail by
     * whether the inventory was cached. A success caches inv before onSuccess runs.
     */
    private IabHelper.QueryInventoryFinishedListener generateGotInventoryListener(final Runnable onSuccess, final Runnable onFail) {
        return new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                if (iabHelper == null) {
                    if (onFail != null) {
                        onFail.run();
                    }
                    return;
                }
                if (result.isFailure()) {
                    complain("Failed to query inventory: " + result);
                    if (result.getResponse() == 2) {
                        // Connect again on this error:
                        internalInit(new Runnable() {
                            @Override
                            public void run() {
                                // internalInit posts its success callback even when its own
                                // inventory load fails, so the cache is checked rather than
                                // assuming success.
                                Runnable callback = (inventory != null) ? onSuccess : onFail;
                                if (callback != null) {
                                    callback.run();
                                }
                            }
                        }, onFail);
                    } else {
                        if (onFail != null) {
                            onFail.run();
                        }
                    }
                    return;
                }
                inventory = inv;

                if (onSuccess != null) {
                    onSuccess.run();
                }
            }
        };
    }

    /**
     * Needs a loaded inventory; hands every owned item to the processor in shopItems order. It is
     * called from a runnable posted after setup.
     */
    private void processOldPurchases() {
        for (IShopItem it : shopItems) {
            final String sku = it.getInAppId();
            if(inventory.hasPurchase(sku)) {
                final Purchase purchase = inventory.getPurchase(sku);
                purchaseProcessor.processPurchase(new Product(purchase, it.getProductType()));
            }
        }
    }

    private String generatePayload() {
        // The app's package name serves as the developer payload for every purchase.
        return activity.getPackageName();
    }

    private void alert(String message) {
        // With the flag false, alerts and complaints do nothing; when true, the dialog is built
        // here and shown on the UI thread.
        if (ENABLE_DEBUG_ALERTS) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(message);
            builder.setNeutralButton("OK", null);
            Log.d(TAG, "Showing alert dialog: " + message);
            activity.runOnUiThread(new ShowAlertRunnable(this, builder));
        }
    }

    private void complain(String message) {
        alert("Error: " + message);
    }

    /**
     * Stores the Activity used for binding, the receiver and dialogs, and builds the purchase
     * listener before any flow can start.
     */
    public AndroidPurchaseResolver(final Activity activity) {
        this.activity = activity;
        prepareIabListeners();
    }
}
