/*
 * Runs the project's Android classes end to end under Robolectric, calling them as the game's
 * scripts would and printing each outcome with a "[unity]" prefix instead of asserting. The
 * billing service bound through GameHost signs purchases with a fresh RSA private key, and the
 * purchase resolver receives the matching public key. One activity is used for four sections run
 * in order: local notifications through fired alarms, purchase setup with listings and a buy,
 * cloud sign-in with saves and loads, and the speed-hack exception.
 */
package mobi.renvafen.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import com.android.vending.billing.PlayStoreBillingService;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import mobi.renvafen.unity.GameHost.ShopItem;
import mobi.renvafen.unity.gameCore.AndroidCloudConnector;
import mobi.renvafen.unity.localNotification.LocalNotificationProcessor;
import mobi.renvafen.unity.purchase.AndroidPurchaseResolver;
import mobi.renvafen.unity.purchase.IPurchaseProcessor;
import mobi.renvafen.unity.purchase.IShopItem;
import mobi.renvafen.unity.purchase.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays Unity's part, as the game's C# scripts do: creates the project's classes with the game's
 * activity, calls them, and hands them the activity's results. Not part of the test run; start it
 * with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    private static void print(String line) {
        System.out.println("[unity] " + line);
    }

    @Test
    public void playUnitysPart() throws Exception {
        Activity activity = GameHost.startGame();
        // The private key goes to the store to sign purchase data. The public key, base64-encoded
        // without line breaks, is what resolver.init receives, so the store's signatures verify.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        PlayStoreBillingService store = GameHost.installBillingService(activity, keys.getPrivate());
        // One product per item type that the helper queries, each with a price, currency and title
        // that appear later through ShopItem.shown after getProductsInfo.
        store.addProduct("coins_100", "inapp", "0.99", "EUR", "100 coins");
        store.addProduct("vip_month", "subs", "4.99", "EUR", "VIP month");

        // Local notifications: ids 1 and 2 are scheduled, id 0 is ignored; then their alarms fire.
        LocalNotificationProcessor notifications = new LocalNotificationProcessor(activity);
        notifications.addLocalNotification("Energy", "Your energy is full", 1, 60);
        notifications.addLocalNotification("Chest", "A chest is ready", 2, 120);
        notifications.addLocalNotification("Ignored", "id 0", 0, 30);
        // Sends each scheduled alarm's PendingIntent and idles the main looper, so the
        // notifications are active when they are listed below.
        GameHost.fireAlarms(activity);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            Notification notification = shown.getNotification();
            print("notification " + shown.getId() + " on channel '" + notification.getChannelId() + "': "
                    + notification.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        notifications.cancelAllLocalNotifications();
        print("after cancelAllLocalNotifications: " + manager.getActiveNotifications().length + " shown");
        print("areNotificationsEnabled: " + notifications.areNotificationsEnabled());

        // Purchases: the store answers unpaid, so the started purchase ends cancelled.
        final AndroidPurchaseResolver resolver = new AndroidPurchaseResolver(activity);
        final ShopItem[] items = {new ShopItem("coins_100", IShopItem.PRODUCT_TYPE_CONSUMABLE),
                new ShopItem("vip_month", IShopItem.PRODUCT_TYPE_SUBSCRIPTION)};
        // Callbacks that may come from background threads add to this queue. runUntil idles the
        // main looper until an entry appears, and each poll then prints one event.
        final BlockingQueue<String> purchaseEvents = new ArrayBlockingQueue<>(10);
        IPurchaseProcessor processor = new IPurchaseProcessor() {
            public void processPurchase(Product product) {
                purchaseEvents.add("processPurchase " + product.getSku());
            }

            public void purchaseFailed(String sku, String message) {
                purchaseEvents.add("purchaseFailed " + sku + ": " + message);
            }

            public void purchaseCanceled(String sku) {
                purchaseEvents.add("purchaseCanceled " + sku);
            }
        };
        // The success and failure callbacks only add an entry to the queue; the runUntil after
        // this call waits for that entry.
        resolver.init(items, processor, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP),
                () -> purchaseEvents.add("init: onSuccess"), () -> purchaseEvents.add("init: onFail"));
        GameHost.runUntil(() -> !purchaseEvents.isEmpty());
        print(purchaseEvents.poll() + ", isInitiated " + resolver.isInitiated());
        resolver.getProductsInfo(() -> purchaseEvents.add("getProductsInfo: onSuccess"), null);
        GameHost.runUntil(() -> !purchaseEvents.isEmpty());
        print(purchaseEvents.poll());
        for (ShopItem item : items) {
            print("update() of " + item.getInAppId() + ": " + item.shown);
        }
        resolver.purchaseInApp(items[0]);
        // The store's answer to the buy screen is replayed through onActivityResult with the
        // request code Robolectric recorded for the started IntentSender, as the game would
        // forward it.
        ActivityResult buyScreen = store.buyScreenResult();
        resolver.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                buyScreen.getResultCode(), buyScreen.getResultData());
        GameHost.runUntil(() -> !purchaseEvents.isEmpty());
        print(purchaseEvents.poll());

        // Cloud saves: sign in through the sign-in screen, save two slots and load them back.
        final AndroidCloudConnector cloud = new AndroidCloudConnector(activity);
        cloud.init();
        cloud.signIn(() -> print("signIn: onComplete, player id " + cloud.getPlayerId()), () -> print("signIn: onFail"));
        // Dismisses the missing-services dialog if it is shown, then answers the sign-in screen
        // with a default account.
        GameHost.answerSignIn(activity, cloud, Activity.RESULT_OK, GoogleSignInAccount.createDefault());
        cloud.save("slot_1", "level=7;coins=350");
        cloud.save("slot_2", "level=2;coins=40");
        // Idling the main looper lets the saves finish before the loads. unknown_slot shows what
        // load reports for an id that was never saved.
        shadowOf(Looper.getMainLooper()).idle();
        for (final String slot : new String[]{"slot_1", "slot_2", "unknown_slot"}) {
            cloud.load(slot, text -> print("load " + slot + ": " + text), () -> print("load " + slot + ": onFail"));
        }
        shadowOf(Looper.getMainLooper()).idle();

        // The speed-hack alarm throws on a thread of its own.
        final BlockingQueue<String> caught = new ArrayBlockingQueue<>(1);
        final Thread gameThread = Thread.currentThread();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The handler records whether the error came on this test's thread, so the printed line
        // shows which thread threw.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> caught.add(error.getClass().getSimpleName()
                + " on " + (thread == gameThread ? "the game's thread" : "another thread") + ": " + error.getMessage()));
        GameSpeedHackedException.outerInvoke("Game speed x4 detected");
        // poll waits up to five seconds and prints null if nothing was thrown in that time.
        print(caught.poll(5, TimeUnit.SECONDS));
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }
}
