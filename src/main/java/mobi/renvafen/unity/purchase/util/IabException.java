package mobi.renvafen.unity.purchase.util;

/**
 * Thrown when a synchronous in-app billing operation fails; carries its IabResult.
 */

public class IabException extends Exception {
    private final IabResult result;

    public IabException(IabResult result) {
        super(result.toString());
        this.result = result;
    }

    public IabResult getResult() {
        return result;
    }
}
