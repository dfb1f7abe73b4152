package mobi.renvafen.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import mobi.renvafen.unity.gameCore.AndroidCloudConnector;
import mobi.renvafen.unity.purchase.IShopItem;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.security.PrivateKey;
import java.util.concurrent.Callable;

/**
 * The host's part, as the Unity player and the device play it: the game's activity with its
 * launcher entry, the Play Store's billing service bound, and the main looper run.
 */
public final class GameHost {
    private GameHost() {
    }

    /** A shop item as the game's scripts describe it; update() keeps what the store reported. */
    public static class ShopItem implements IShopItem {
        private final String id;
        private final int type;
        public String shown;

        public ShopItem(String id, int type) {
            this.id = id;
            this.type = type;
        }

        public String getInAppId() {
            return id;
        }

        public void update(String currencyCode, String price, String title) {
            shown = currencyCode + " " + price + " " + title;
        }

        public int getProductType() {
            return type;
        }
    }

    /**
     * Registers a launcher entry under the Unity player activity's name, so the package's launcher
     * activity can be looked up.
     */
    public static Activity startGame() {
        // setup() takes the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ComponentName launcher = new ComponentName(activity.getPackageName(), "com.unity3d.player.UnityPlayerActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        return activity;
    }

    public static PlayStoreBillingService installBillingService(Activity activity, PrivateKey signingKey) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = "com.android.vending";
        resolveInfo.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        // This resolve info makes queryIntentServices non-empty, which IabHelper.startSetup checks
        // before it binds.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, resolveInfo);
        // The service signs purchase data with signingKey; the purchase code must be given the
        // matching public key.
        PlayStoreBillingService service = new PlayStoreBillingService(activity, signingKey);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", resolveInfo.serviceInfo.name), service);
        // As on a device, unbinding does not report the service as lost:
        shadowOf(activity.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        return service;
    }

    /**
     * With no Play services on the device, silent sign-in waits on the "Play services missing"
     * dialog, shown once: the player dismisses it. When the sign-in screen was started, it answers
     * with the result code and account, which the game's activity hands to the connector.
     */
    public static void answerSignIn(Activity activity, AndroidCloudConnector connector, int resultCode,
                                    GoogleSignInAccount account) {
        // Runs the loopers before the dialog check so the dialog has been shown, and again after
        // so the cancel takes effect.
        idleAllLoopers();
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().cancel();
        }
        idleAllLoopers();
        // Null when no sign-in screen was started, as on the silent sign-in path; then no result
        // is handed over.
        ShadowActivity.IntentForResult signInScreen = shadowOf(activity).getNextStartedActivityForResult();
        if (signInScreen != null) {
            connector.onActivityResult(signInScreen.requestCode, resultCode,
                    new Intent().putExtra("googleSignInAccount", account));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Play services answers on its own GoogleApiHandler thread, which hands back to the main one. */
    private static void idleAllLoopers() {
        // Work posted from one looper to another during a round runs in the next round; three
        // rounds allow a few such hops.
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Fires every alarm that is set, as the device does when their times come. */
    public static void fireAlarms(Activity activity) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm;
        // Each call takes an alarm off the list, so the loop ends once every alarm, including any
        // set by a fired one, has been sent.
        while ((alarm = alarms.getNextScheduledAlarm()) != null) {
            alarm.operation.send();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background threads do their part. */
    public static void runUntil(Callable<Boolean> condition) throws Exception {
        // Gives up after 500 rounds of a 10 ms sleep, about 5 seconds plus the time spent idling.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Lets background threads get ahead before the main looper is run again.
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting on the main looper");
    }
}
