/*
 * Wraps a Purchase with a product type, exposing the SKU, original JSON and signature the Purchase
 * holds.
 */
package mobi.renvafen.unity.purchase;

import mobi.renvafen.unity.purchase.util.Purchase;

public class Product {
    private Purchase purchase;
    private int productType;

    /**
     * Package-private, so only code in this package creates Products; the type is stored as
     * passed, without checking it against the IShopItem constants.
     */
    Product(Purchase p, int productType) {
        purchase = p;
        this.productType = productType;
    }

    public String getSku() { return purchase.getSku(); }
    public String getJson() { return purchase.getOriginalJson(); }
    public String getSignature() { return purchase.getSignature(); }
    public int getProductType() { return productType; }

    public Purchase getPurchase() {
        return purchase;
    }
}
