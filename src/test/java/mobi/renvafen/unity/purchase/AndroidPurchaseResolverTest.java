/*
 * Drives AndroidPurchaseResolver end to end against PlayStoreBillingService, which GameHost
 * installs for the activity and which signs purchases with a generated RSA key. The processor and
 * every callback append a line to events, so most tests assert on the exact order of events. The
 * helpers init, finishBuyScreen, productFor and activeSubscriptions each start an asynchronous
 * resolver call, then wait in GameHost.runUntil until its answer arrives. Products are listed in
 * setUp, while owned purchases exist only where a test grants them, before or after init.
 */
package mobi.renvafen.unity.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.PlayStoreBillingService;

import mobi.renvafen.unity.GameHost;
import mobi.renvafen.unity.GameHost.ShopItem;
import mobi.renvafen.unity.purchase.util.IabBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidPurchaseResolverTest {
    /**
     * Static, so the key pair is generated only in the first setUp and reused by later tests in
     * the same JVM.
     */
    private static KeyPair keys;

    private final List<String> events = new ArrayList<>();
    private final List<Product> processed = new ArrayList<>();
    /**
     * ShopItem has a shown field, which productsInfoUpdatesEachShopItem checks after a
     * product-info refresh.
     */
    private final ShopItem coins = new ShopItem("coins", IShopItem.PRODUCT_TYPE_CONSUMABLE);
    private final ShopItem vip = new ShopItem("vip", IShopItem.PRODUCT_TYPE_SUBSCRIPTION);
    private final ShopItem vipPlus = new ShopItem("vip_plus", IShopItem.PRODUCT_TYPE_SUBSCRIPTION);
    private Activity activity;
    private PlayStoreBillingService store;
    private AndroidPurchaseResolver resolver;

    private final IPurchaseProcessor processor = new IPurchaseProcessor() {
        public void processPurchase(Product product) {
            processed.add(product);
            events.add("processed " + product.getSku());
        }

        public void purchaseFailed(String sku, String message) {
            events.add("failed " + sku);
        }

        public void purchaseCanceled(String sku) {
            events.add("canceled " + sku);
        }
    };

    @Before
    public void setUp() throws Exception {
        if (keys == null) {
            keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        activity = GameHost.startGame();
        store = GameHost.installBillingService(activity, keys.getPrivate());
        store.addProduct("coins", "inapp", "0.99", "EUR", "Bag of coins");
        store.addProduct("vip", "subs", "4.99", "EUR", "VIP");
        store.addProduct("vip_plus", "subs", "9.99", "EUR", "VIP plus");
        resolver = new AndroidPurchaseResolver(activity);
    }

    private void init() throws Exception {
        // The public key is passed as Base64 without line breaks, matching how the store encodes
        // its signatures, so purchases are verified with the key that signed them.
        resolver.init(new IShopItem[]{coins, vip, vipPlus}, processor,
                Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP),
                () -> events.add("ready"), () -> events.add("init failed"));
        // The wait stops on either callback, so a failing init ends it as well as a successful
        // one.
        GameHost.runUntil(() -> events.contains("ready") || events.contains("init failed"));
    }

    private void finishBuyScreen(ActivityResult result) throws Exception {
        // The resolver must have launched the buy screen with RC_REQUEST, and that same code is
        // passed back with the result.
        assertEquals(AndroidPurchaseResolver.RC_REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // Counting the events first lets the wait end on the one new event the result causes,
        // whether processed, failed or canceled.
        int eventsBefore = events.size();
        resolver.onActivityResult(AndroidPurchaseResolver.RC_REQUEST, result.getResultCode(), result.getResultData());
        GameHost.runUntil(() -> events.size() > eventsBefore);
    }

    private Product productFor(IShopItem item) throws Exception {
        final List<Product> answer = new ArrayList<>();
        // The callback fills the list, and its single entry may be null, as productFor(coins)
        // shows when coins is not owned.
        resolver.getProductForShopItem(item, answer::add);
        GameHost.runUntil(() -> !answer.isEmpty());
        return answer.get(0);
    }

    private String activeSubscriptions() throws Exception {
        final List<String> skus = new ArrayList<>();
        resolver.getActiveSubscriptions(result -> {
            for (Product product : result) {
                skus.add(product.getSku());
            }
            // "end" marks that the callback ran, so an empty result still ends the wait and reads
            // as "[end]".
            skus.add("end");
        });
        GameHost.runUntil(() -> skus.contains("end"));
        return skus.toString();
    }

    @Test
    public void initHandsOwnedPurchasesToTheProcessor() throws Exception {
        store.grantPurchase("vip", activity.getPackageName());
        init();

        assertTrue(resolver.isInitiated());
        // The already-owned vip purchase must reach the processor before the ready callback fires.
        assertEquals("[processed vip, ready]", events.toString());
    }

    @Test
    public void initFailsAfterItsRetriesWithoutABillingService() throws Exception {
        // Removing the resolve info for the billing bind intent leaves the resolver no service to
        // bind to.
        shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                "com.android.vending");
        init();

        assertFalse(resolver.isInitiated());
        // Only the failure callback may fire: no ready and no processed purchase.
        assertEquals("[init failed]", events.toString());
    }

    @Test
    public void initReconnectsWhenTheServiceIsUnavailable() throws Exception {
        // The next two owned-items queries answer 2 (service unavailable) and then 6 (error), yet
        // init must still end with ready alone.
        store.failQueries(2, 6);
        init();

        assertEquals("[ready]", events.toString());
    }

    @Test
    public void productsInfoUpdatesEachShopItem() throws Exception {
        init();
        resolver.getProductsInfo(() -> events.add("info"), () -> events.add("info failed"));
        GameHost.runUntil(() -> events.contains("info"));

        // shown is built from currency, price and title, in that order.
        assertEquals("EUR 0.99 Bag of coins", coins.shown);
        assertEquals("EUR 9.99 VIP plus", vipPlus.shown);
    }

    @Test
    public void ownedProductsAndActiveSubscriptionsComeFromTheInventory() throws Exception {
        store.grantPurchase("vip", activity.getPackageName());
        init();

        assertEquals("[vip, end]", activeSubscriptions());
        assertEquals("vip", productFor(vip).getSku());
        // An unowned item and a null item both answer null rather than raising an error.
        assertNull(productFor(coins));
        assertNull(productFor(null));
    }

    @Test
    public void anUnpaidPurchaseEndsCanceled() throws Exception {
        init();
        resolver.purchaseInApp(coins);
        // The unpaid buy screen returns RESULT_CANCELED, which must be reported as canceled.
        finishBuyScreen(store.buyScreenResult());
        resolver.purchaseInApp(coins);
        // RESULT_OK that carries response code 2 must be reported as failed, not canceled.
        finishBuyScreen(new ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 2)));

        assertEquals("[ready, canceled coins, failed coins]", events.toString());
    }

    @Test
    public void aPaidPurchaseIsProcessedOnlyWithAValidSignature() throws Exception {
        init();
        resolver.purchaseInApp(coins);
        finishBuyScreen(store.completePurchase());
        resolver.purchaseInApp(coins);
        ActivityResult tampered = store.completePurchase();
        // The first purchase's signature attached to the second purchase's data must fail
        // verification, so only the first is processed.
        tampered.getResultData().putExtra("INAPP_DATA_SIGNATURE", processed.get(0).getSignature());
        finishBuyScreen(tampered);

        assertEquals("[ready, processed coins, failed coins]", events.toString());
    }

    @Test
    public void aNewSubscriptionReplacesTheOldOnes() throws Exception {
        store.grantPurchase("vip", activity.getPackageName());
        init();
        // Buying vip_plus while replacing vip makes the store drop vip once paid, so only vip_plus
        // stays active.
        resolver.purchaseSubscription(new String[]{"vip"}, "vip_plus");
        finishBuyScreen(store.completePurchase());

        assertEquals("[processed vip, ready, processed vip_plus]", events.toString());
        assertEquals("[vip_plus, end]", activeSubscriptions());
    }

    @Test
    public void aPendingPurchaseIsConsumedOnce() throws Exception {
        store.grantPurchase("coins", activity.getPackageName());
        init();

        // The first confirm consumes the granted coins token, and the second finds the token gone
        // and returns false.
        assertTrue(resolver.confirmPendingPurchase(processed.get(0).getPurchase()));
        assertFalse(resolver.confirmPendingPurchase(processed.get(0).getPurchase()));
    }

    @Test
    public void validatePurchaseRejectsTamperedOrMissingData() throws Exception {
        store.grantPurchase("coins", activity.getPackageName());
        init();
        Product product = processed.get(0);

        assertTrue(resolver.validatePurchase(product.getSignature(), product.getJson()));
        // Changing one SKU inside the signed JSON must break the signature, and an empty signature
        // must be rejected too.
        assertFalse(resolver.validatePurchase(product.getSignature(), product.getJson().replace("coins", "gems")));
        assertFalse(resolver.validatePurchase("", product.getJson()));
    }

    @Test
    public void thePurchasesUpdatedBroadcastRefreshesTheInventoryUntilDestroy() throws Exception {
        init();
        store.grantPurchase("coins", activity.getPackageName());
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        // inventory is private, so reflection reads it. The wait ends once the broadcast has made
        // the resolver load a new inventory object.
        final Field inventory = AndroidPurchaseResolver.class.getDeclaredField("inventory");
        inventory.setAccessible(true);
        final Object loaded = inventory.get(resolver);
        GameHost.runUntil(() -> inventory.get(resolver) != null && inventory.get(resolver) != loaded);
        // vip is granted with no broadcast, so the lookups below must still see the cached
        // inventory, with coins owned and vip not.
        store.grantPurchase("vip", activity.getPackageName());

        assertEquals("coins", productFor(coins).getSku());
        assertNull(productFor(vip));

        resolver.onDestroy();
        assertFalse(resolver.isInitiated());
        // After onDestroy, no IabBroadcastReceiver may remain registered with the application.
        for (ShadowApplication.Wrapper registered : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            assertFalse(registered.getBroadcastReceiver() instanceof IabBroadcastReceiver);
        }
    }
}
