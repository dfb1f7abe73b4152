/*
 * Callback that receives the loaded snapshot text, which may be null.
 */
package mobi.renvafen.unity.gameCore;

public interface StringAction {
    public void invoke(String s);
}
