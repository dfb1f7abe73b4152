/*
 * Shop item contract giving an in-app id and one of three product-type constants, updated with a
 * currency code, price and title.
 */
package mobi.renvafen.unity.purchase;

public interface IShopItem {

    // Product types:
    int PRODUCT_TYPE_CONSUMABLE = 0;
    int PRODUCT_TYPE_NONCONSUMABLE = 1;
    int PRODUCT_TYPE_SUBSCRIPTION = 2;

    String getInAppId();
    void update(String currencyCode, String price, String title);
    int getProductType();
}
