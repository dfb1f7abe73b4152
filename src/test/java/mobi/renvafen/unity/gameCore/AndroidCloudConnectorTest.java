/*
 * Tests AndroidCloudConnector's sign-in, save, load and conflict handling under Robolectric;
 * GameHost starts the game's activity and answers the sign-in screen. Each callback adds a word to
 * events, so a test checks both which callbacks fired and in what order.
 * SnapshotsClient.addConflict lets a test plant a competing snapshot with its own timestamp.
 */
package mobi.renvafen.unity.gameCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.SnapshotsClient;

import mobi.renvafen.unity.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidCloudConnectorTest {
    private final GoogleSignInAccount account = GoogleSignInAccount.createDefault();
    private final List<String> events = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = GameHost.startGame();
    }

    /**
     * Creates a connector, starts the interactive sign-in and answers it with RESULT_OK and the
     * shared account; afterwards events holds "signed in".
     */
    private AndroidCloudConnector signedIn() {
        AndroidCloudConnector connector = new AndroidCloudConnector(activity);
        connector.init();
        connector.signIn(() -> events.add("signed in"), () -> events.add("sign-in failed"));
        GameHost.answerSignIn(activity, connector, Activity.RESULT_OK, account);
        return connector;
    }

    private String load(AndroidCloudConnector connector, String id) {
        // Starts as "not loaded" so a failed load, which never calls the success callback, can be
        // told apart from a loaded null.
        final String[] loaded = {"not loaded"};
        connector.load(id, text -> loaded[0] = text, () -> events.add("load failed"));
        // The loaded text arrives only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return loaded[0];
    }

    @Test
    public void signInThroughTheSignInScreenSetsThePlayerId() {
        AndroidCloudConnector connector = signedIn();

        assertEquals("[signed in]", events.toString());
        assertEquals(account.getEmail(), connector.getPlayerId());
    }

    @Test
    public void signInFailsWhenTheScreenIsCancelledAndIgnoresOtherResults() {
        AndroidCloudConnector connector = new AndroidCloudConnector(activity);
        connector.init();
        connector.signIn(() -> events.add("signed in"), () -> events.add("sign-in failed"));
        // The stray result under request code 1234 adds no event; the cancelled answer that
        // follows produces the only event, a failure, and no player id is set.
        connector.onActivityResult(1234, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        GameHost.answerSignIn(activity, connector, Activity.RESULT_CANCELED, null);

        assertEquals("[sign-in failed]", events.toString());
        assertNull(connector.getPlayerId());
    }

    @Test
    public void checkPlayerConnectionSignsInSilentlyOnly() {
        AndroidCloudConnector connector = new AndroidCloudConnector(activity);
        connector.init();
        connector.checkPlayerConnection(() -> events.add("checked"));
        // The callback fires once, but the player id stays null, so no account from the sign-in
        // screen was taken.
        GameHost.answerSignIn(activity, connector, Activity.RESULT_OK, account);

        assertEquals("[checked]", events.toString());
        assertNull(connector.getPlayerId());
    }

    @Test
    public void savedTextLoadsBackAlsoThroughANewConnector() {
        AndroidCloudConnector connector = signedIn();
        connector.save("slot-1", "level=3");
        connector.save("slot-2", "coins=120");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("level=3", load(connector, "slot-1"));
        // A second signed-in connector reads the same slots, so the saved data is not held inside
        // the first connector.
        AndroidCloudConnector another = signedIn();
        assertEquals("level=3", load(another, "slot-1"));
        assertEquals("coins=120", load(another, "slot-2"));
        // An id that was never saved loads as null through the success callback, not as a failure.
        assertNull(load(another, "never-saved"));
    }

    @Test
    public void beforeSignInLoadFailsAndSaveDoesNothing() {
        AndroidCloudConnector connector = new AndroidCloudConnector(activity);
        connector.init();
        // A save made before sign-in is dropped: after signing in, the same slot still loads as
        // null.
        connector.save("early", "lost");
        assertEquals("not loaded", load(connector, "early"));
        assertEquals("[load failed]", events.toString());

        assertNull(load(signedIn(), "early"));
    }

    @Test
    public void aConflictIsResolvedInFavourOfTheNewerSnapshot() {
        AndroidCloudConnector connector = signedIn();
        connector.save("contested", "this device");
        shadowOf(Looper.getMainLooper()).idle();

        // A conflicting snapshot with timestamp 1 loses to this device's save. One dated a minute
        // ahead wins, and loading again still gives it.
        SnapshotsClient.addConflict("contested", "older device".getBytes(StandardCharsets.UTF_8), 1);
        assertEquals("this device", load(connector, "contested"));
        SnapshotsClient.addConflict("contested", "newer device".getBytes(StandardCharsets.UTF_8),
                System.currentTimeMillis() + 60000);
        assertEquals("newer device", load(connector, "contested"));
        assertEquals("newer device", load(connector, "contested"));
    }
}
