/*
 * Stand-in for Play Games' SnapshotMetadataChange: AndroidCloudConnector commits an empty change.
 */
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {
    public static final class Builder {
        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange();
        }
    }
}
