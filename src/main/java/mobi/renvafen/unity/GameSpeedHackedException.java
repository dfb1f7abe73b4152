package mobi.renvafen.unity;

/**
 * The exception that is thrown on a separate thread
 * when an attempt to speed up/cheat the game is detected.
 */

public final class GameSpeedHackedException extends RuntimeException {

    public GameSpeedHackedException(String message) {
        super(message);
    }

    public static void outerInvoke(final String message) {
        new Thread(new Runnable() {
            public void run() {
                throw new GameSpeedHackedException(message);
            }
        }).start();
    }
}
