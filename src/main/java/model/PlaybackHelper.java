/*
 * Wraps one mutable boolean: the constructor sets it, setChanged overwrites it and hasChanges
 * reads it back, with no other logic.
 */
package model;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Remembers whether the song selection has changed since it was loaded.
 */
public final class PlaybackHelper {
    private boolean changed;

    public PlaybackHelper(boolean changed) {
        this.changed = changed;
    }

    // Kotlin default-argument constructor: mask bit 1 leaves changed at its default, false
    public PlaybackHelper(boolean changed, int mask, DefaultConstructorMarker marker) {
        // Example: mask 1 gives false whatever flag is passed; mask 0 keeps the flag as given.
        this((mask & 1) == 0 && changed);
    }

    public final boolean hasChanges() {
        return changed;
    }

    public final void setChanged(boolean changed) {
        this.changed = changed;
    }
}
