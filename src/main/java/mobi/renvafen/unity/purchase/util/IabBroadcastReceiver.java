/*
 * Forwards each broadcast this receiver gets, whatever its intent, as one no-argument call to the
 * listener fixed at construction.
 */
package mobi.renvafen.unity.purchase.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the Play Store's PURCHASES_UPDATED broadcast and tells its listener.
 */

public class IabBroadcastReceiver extends BroadcastReceiver {

    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener listener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Needs a non-null listener: the constructor stores whatever it is given, so a null one
        // would make the first broadcast throw NullPointerException.
        listener.receivedBroadcast();
    }
}
