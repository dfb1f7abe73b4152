/*
 * Single-method callback that receives a list of Product results.
 */
package mobi.renvafen.unity.purchase;

import java.util.List;

public interface ProductsListBlock {
    void invoke(List<Product> result);
}
