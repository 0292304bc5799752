/*
 * Holds the process-wide set of library versions behind one shared instance, guarding it with the
 * set's own lock.
 */
package com.google.firebase.platforminfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The one process-wide registry of library versions, read by DefaultUserAgentPublisher.
 */
public class GlobalLibraryVersionRegistrar {
    private static final GlobalLibraryVersionRegistrar INSTANCE = new GlobalLibraryVersionRegistrar();
    private final Set<LibraryVersion> infos = new HashSet<>();

    public static GlobalLibraryVersionRegistrar getInstance() {
        return INSTANCE;
    }

    public Set<LibraryVersion> getRegisteredVersions() {
        synchronized (this.infos) {
            // Copies under the lock and returns a read-only view of the copy, so callers cannot
            // change infos and see no later changes.
            return Collections.unmodifiableSet(new HashSet<>(this.infos));
        }
    }
}
