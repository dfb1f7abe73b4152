/*
 * Stand-in for Play Games' Snapshot: its metadata and its contents.
 */
package com.google.android.gms.games.snapshot;

public class Snapshot {
    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;

    /**
     * Play Games' Snapshot is an interface; this stub constructs it directly.
     */
    public Snapshot(String uniqueName, byte[] data, long lastModifiedTimestamp) {
        metadata = new SnapshotMetadata(uniqueName, lastModifiedTimestamp);
        contents = new SnapshotContents(data);
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
