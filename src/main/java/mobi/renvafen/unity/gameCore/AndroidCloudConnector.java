/*
 * Connects a host Activity to Google Play Games sign-in and stores strings as UTF-8 Snapshots.
 * signIn first tries a silent sign-in. If that fails, it either launches the interactive sign-in
 * activity, whose result comes back through onActivityResult, or reports failure. A successful
 * sign-in creates snapshotsClient and fetches the player id, and save and load then depend on that
 * client. init must run before any callback is posted to handler. load resolves conflicts by
 * repeatedly keeping the newer snapshot, while save gives up on any conflict.
 */
package mobi.renvafen.unity.gameCore;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class AndroidCloudConnector {
    /**
     * Request code that marks the sign-in activity, so onActivityResult can ignore results meant
     * for other activities.
     */
    private static final int RC_SIGN_IN = 49952;
    private static final String LOG_TAG = "AndroidCloudConnector";

    private Activity activity;
    private GoogleSignInClient signInClient;
    private String playerId;
    private Handler handler;
    /**
     * Pending callbacks for the interactive sign-in, held only while that activity is open and
     * cleared once its result arrives.
     */
    private Runnable onConnectAction;
    private Runnable onConnectFailAction;
    private SnapshotsClient snapshotsClient;
    private GoogleSignInAccount account;
    /**
     * resolveLoadConflict counts from 0, so it calls resolveConflict at most 11 times (counts 0 to
     * 10) before failing the load.
     */
    private int MAX_SNAPSHOT_RESOLVE_RETRIES = 10;

    /**
     * Only configures the sign-in client, adding the app-folder Drive scope and the games scope to
     * default games sign-in; no sign-in happens here.
     */
    public AndroidCloudConnector(Activity activity) {
        this.activity = activity;

        signInClient = GoogleSignIn.getClient(
                activity,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                        // Add the APPFOLDER scope for Snapshot support.
                        .requestScopes(Drive.SCOPE_APPFOLDER, Games.SCOPE_GAMES)
                        .build());
    }

    /**
     * Must be forwarded from the host Activity's own onActivityResult; results with any other
     * request code are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != RC_SIGN_IN) {
            return;
        }

        GoogleSignInResult result = null;
        // A cancelled or non-OK result leaves result null, which takes the failure branch.
        if (resultCode == Activity.RESULT_OK) {
            result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
        }

        if (result != null && result.isSuccess()) {
            onClientConnected(result.getSignInAccount(), onConnectAction, onConnectFailAction);
        } else {
            if (onConnectFailAction != null) {
                handler.post(onConnectFailAction);
            }
        }
        // Cleared so a later, unrelated result cannot rerun these callbacks.
        onConnectAction = null;
        onConnectFailAction = null;
    }

    public void init() {
        // new Handler() binds to the calling thread's Looper, so init must run on a thread that
        // has one; success and most failure callbacks are posted there.
        handler = new Handler();
    }

    public void signIn(final Runnable onComplete, final Runnable onFail) {
        signIn(onComplete, onFail, false);
    }

    public void checkPlayerConnection(final Runnable onComplete) {
        // The same runnable serves as both callbacks, so the caller is notified either way and
        // tells the outcomes apart by whether getPlayerId is null.
        signIn(onComplete, onComplete, true);
    }

    private void signIn(final Runnable onComplete, final Runnable onFail, final boolean silently) {
        // Resetting state makes getPlayerId return null and save/load do nothing until this
        // attempt finishes. Clearing account also stops the identity check in onClientConnected
        // from skipping a re-sign-in.
        playerId = null;
        account = null;
        snapshotsClient = null;

        signInClient
                .silentSignIn()
                .addOnCompleteListener(
                        new OnCompleteListener<GoogleSignInAccount>() {
                            @Override
                            public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                                if (task.isSuccessful()) {
                                    onClientConnected(task.getResult(), onComplete, onFail);
                                } else {
                                    if (!silently) {
                                        startSignInIntent(onComplete, onFail);
                                    } else {
                                        if (onFail != null) {
                                            // Unlike the other failure paths, this runs onFail
                                            // directly on the listener's thread instead of posting
                                            // it to handler.
                                            onFail.run();
                                        }
                                    }
                                }
                            }
                        });
    }

    private void startSignInIntent(Runnable onConnectAction,
                                   Runnable onConnectFailAction) {
        Intent intent = signInClient.getSignInIntent();
        this.onConnectAction = onConnectAction;
        this.onConnectFailAction = onConnectFailAction;
        activity.startActivityForResult(intent, RC_SIGN_IN);
    }

    private void onClientConnected(GoogleSignInAccount googleSignInAccount,
                                   final Runnable onComplete,
                                   final Runnable onFail) {
        // Skips when the same account object is already connected; in that case neither callback
        // runs.
        if (account == googleSignInAccount) {
            return;
        }
        account = googleSignInAccount;

        // Set before the player id arrives, so save/load can work even if the player id request
        // later fails.
        snapshotsClient = Games.getSnapshotsClient(activity, account);

        Games.getPlayersClient(activity, account)
                .getCurrentPlayerId()
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String id) {
                        playerId = id;
                        if (onComplete != null) {
                            handler.post(onComplete);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if (onFail != null) {
                            handler.post(onFail);
                        }
                    }
                });
    }

    public String getPlayerId() {
        return playerId;
    }

    /**
     * Fire-and-forget: there are no callbacks, and a failed open, a conflict or a failed write
     * drops the data without notice.
     */
    public void save(final String id, final String data) {
        if (snapshotsClient == null) {
            return;
        }

        // 3: resolve conflicts in favour of the most recently modified snapshot
        snapshotsClient.open(id, true, 3).addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
            @Override
            public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                onSnapshotClientOpenedForSave(task, data);
            }
        });
    }

    private void onSnapshotClientOpenedForSave(Task<SnapshotsClient.DataOrConflict<Snapshot>> taskResult,
                                               String data) {
        if (snapshotsClient == null) {
            return;
        }
        if (!taskResult.isSuccessful()) {
            return;
        }

        SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict = taskResult.getResult();
        // A conflict the open policy did not resolve makes save return without writing.
        if (dataOrConflict.isConflict()) {
            return;
        }

        Snapshot snapshot = dataOrConflict.getData();
        if (snapshot == null) {
            return;
        }

        // If the bytes cannot be written, the snapshot is discarded instead of committed.
        if (!snapshot.getSnapshotContents().writeBytes(data.getBytes(StandardCharsets.UTF_8))) {
            snapshotsClient.discardAndClose(snapshot);
            return;
        }

        // An empty change leaves the snapshot's metadata as it was.
        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                .build();
        snapshotsClient.commitAndClose(snapshot, metadataChange);
    }

    /**
     * Chains open, conflict resolution and a full read, then posts the outcome to handler.
     * onSuccess receives null when reading throws an IOException. Any failure earlier in the chain
     * goes to onFail.
     */
    public void load(final String id, final StringAction onSuccess, final Runnable onFail) {
        if (snapshotsClient == null) {
            // This early failure runs synchronously on the caller's thread, not through handler.
            if (onFail != null) {
                onFail.run();
            }
            return;
        }

        snapshotsClient
                .open(id, true, 3)
                .continueWithTask(
                        new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<Snapshot>>() {
                            @Override
                            public Task<Snapshot> then(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
                                    throws Exception {
                                // Rethrowing passes the open's original exception down the chain,
                                // so it ends up failing the final task and reaching onFail.
                                if (task.getException() != null) {
                                    throw task.getException();
                                } else {
                                    return resolveLoadConflict(task.getResult(), 0);
                                }
                            }
                        })
                .continueWith(
                        new Continuation<Snapshot, byte[]>() {
                            @Override
                            public byte[] then(@NonNull Task<Snapshot> task) throws Exception {
                                if (task.getException() != null) {
                                    throw task.getException();
                                } else {
                                    try {
                                        Snapshot snapshot = task.getResult();
                                        return snapshot.getSnapshotContents().readFully();
                                    } catch (IOException exception) {
                                        // The IOException is logged and swallowed, so the chain
                                        // still succeeds with a null array.
                                        Log.e(LOG_TAG, "Error while reading Snapshot.", exception);
                                    }
                                }
                                return null;
                            }
                        })
                .addOnCompleteListener(new OnCompleteListener<byte[]>() {
                    @Override
                    public void onComplete(@NonNull final Task<byte[]> task) {
                        // Posting keeps the callbacks on the thread that called init, whatever
                        // thread the task listener runs on.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A failed task means open or conflict resolution failed, or the
                                // retry limit was reached.
                                if (task.isSuccessful()) {
                                    byte[] result = task.getResult();
                                    String resultString = null;
                                    if (result != null) {
                                        resultString = new String(result, StandardCharsets.UTF_8);
                                    }
                                    if (onSuccess != null) {
                                        onSuccess.invoke(resultString);
                                    }
                                } else {
                                    if (onFail != null) {
                                        onFail.run();
                                    }
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Returns a task holding the snapshot to read. Without a conflict, the data is wrapped in an
     * already completed task. With a conflict, one side is resolved and the result is checked
     * again, because resolving can itself return a new conflict.
     */
    private Task<Snapshot> resolveLoadConflict(SnapshotsClient.DataOrConflict<Snapshot> conflict,
                                               final int retryCount) {
        if (!conflict.isConflict()) {
            TaskCompletionSource<Snapshot> completionSource = new TaskCompletionSource<>();
            completionSource.setResult(conflict.getData());
            return completionSource.getTask();
        }

        SnapshotsClient.SnapshotConflict snapshotConflict = conflict.getConflict();
        Snapshot serverSnapshot = snapshotConflict.getSnapshot();
        Snapshot localSnapshot = snapshotConflict.getConflictingSnapshot();

        // The newer timestamp wins, and a tie keeps the server copy. For example, server 1000
        // against local 900 keeps the server snapshot, and server 900 against local 1000 keeps the
        // local one.
        Snapshot resolvedSnapshot = serverSnapshot.getMetadata().getLastModifiedTimestamp() >=
                localSnapshot.getMetadata().getLastModifiedTimestamp() ? serverSnapshot : localSnapshot;

        return snapshotsClient
                .resolveConflict(snapshotConflict.getConflictId(), resolvedSnapshot)
                .continueWithTask(
                        new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<Snapshot>>() {

                            @Override
                            public Task<Snapshot> then(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
                                    throws Exception {
                                if (retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES) {
                                    // task.getResult() throws if the resolution failed, which
                                    // fails the chain.
                                    return resolveLoadConflict(task.getResult(), retryCount + 1);
                                } else {
                                    throw new Exception("Could not resolve snapshot conflicts");
                                }
                            }
                        });
    }
}
