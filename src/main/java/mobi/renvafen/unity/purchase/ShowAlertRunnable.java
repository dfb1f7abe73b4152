/*
 * Runnable that builds and shows an AlertDialog from the given builder; the resolver runs it on
 * the UI thread.
 */
package mobi.renvafen.unity.purchase;

import android.app.AlertDialog;

class ShowAlertRunnable implements Runnable {
    final AndroidPurchaseResolver outer;
    final AlertDialog.Builder builder;

    @Override
    public void run() {
        builder.create().show();
    }

    ShowAlertRunnable(AndroidPurchaseResolver outer, AlertDialog.Builder builder) {
        this.outer = outer;
        this.builder = builder;
    }
}
