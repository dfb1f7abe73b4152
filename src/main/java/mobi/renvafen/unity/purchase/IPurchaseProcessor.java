/*
 * Callback for purchase outcomes: a completed Product, a failure with its message, or a
 * cancellation.
 */
package mobi.renvafen.unity.purchase;

public interface IPurchaseProcessor {
    void processPurchase(Product product);
    void purchaseFailed(String sku, String message);
    void purchaseCanceled(String sku);
}
