/*
 * Single-method callback that receives one Product result.
 */
package mobi.renvafen.unity.purchase;

public interface ProductBlock {
    void invoke(Product result);
}
