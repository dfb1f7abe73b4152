/*
 * Stand-in for Play Games' SnapshotMetadata: the snapshot's name and last-modified time.
 */
package com.google.android.gms.games.snapshot;

/**
 * A class with a package-private constructor here. The real SnapshotMetadata is an interface.
 */
public class SnapshotMetadata {
    private final String uniqueName;
    private final long lastModifiedTimestamp;

    SnapshotMetadata(String uniqueName, long lastModifiedTimestamp) {
        this.uniqueName = uniqueName;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public long getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }
}
