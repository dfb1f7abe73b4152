/*
 * Stand-in for Play Games' SnapshotsClient: snapshots are kept by name in memory for the whole
 * process (so across connectors), with the bytes last committed and their commit time; all calls
 * come on the main thread.
 * A caller's own call to addConflict makes the next open of that name meet a conflict.
 */
package com.google.android.gms.games;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SnapshotsClient {
    private static final Map<String, Snapshot> committed = new HashMap<>();
    private static final Map<String, Snapshot> conflicting = new HashMap<>();

    SnapshotsClient() {
    }

    /** Sets up a conflict: another device's version of the snapshot, modified at the given time. */
    public static void addConflict(String name, byte[] data, long lastModifiedTimestamp) {
        conflicting.put(name, new Snapshot(name, data, lastModifiedTimestamp));
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        Snapshot saved = committed.get(name);
        Snapshot server = saved != null
                ? new Snapshot(name, bytesOf(saved), saved.getMetadata().getLastModifiedTimestamp())
                : new Snapshot(name, null, 0);
        Snapshot other = conflicting.get(name);
        if (other != null) {
            return Tasks.forResult(new DataOrConflict<Snapshot>(null, new SnapshotConflict(name, server, other)));
        }
        return Tasks.forResult(new DataOrConflict<>(server, null));
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        String name = snapshot.getMetadata().getUniqueName();
        Snapshot saved = new Snapshot(name, bytesOf(snapshot), System.currentTimeMillis());
        committed.put(name, saved);
        return Tasks.forResult(saved.getMetadata());
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        return Tasks.forResult(null);
    }

    /** The conflict id is the snapshot's name; the chosen snapshot becomes the committed one. */
    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        conflicting.remove(conflictId);
        committed.put(conflictId, snapshot);
        return open(conflictId, true, 0);
    }

    private static byte[] bytesOf(Snapshot snapshot) {
        try {
            return snapshot.getSnapshotContents().readFully();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    public static class SnapshotConflict {
        private final String conflictId;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public String getConflictId() {
            return conflictId;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }
    }
}
