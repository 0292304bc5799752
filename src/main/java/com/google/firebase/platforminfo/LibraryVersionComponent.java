/*
 * Registers LibraryVersion entries into the container's set, either as a fixed value or as one
 * built later from the Context by a VersionExtractor; DefaultUserAgentPublisherFactory gathers
 * them all through setOf(LibraryVersion.class).
 */
package com.google.firebase.platforminfo;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class LibraryVersionComponent {

    public interface VersionExtractor<T> {
        String extract(T context);
    }

    /**
     * The version is known up front, so it is registered as a ready-made LibraryVersion value with no
     * dependencies.
     */
    public static Component<?> create(String libraryName, String version) {
        return Component.intoSet(LibraryVersion.create(libraryName, version), LibraryVersion.class);
    }

    public static Component<?> fromContext(String libraryName, VersionExtractor<Context> valueExtractor) {
        Component.Builder builder = Component.intoSetBuilder(LibraryVersion.class);
        // The required Context dependency is what lets the factory get a Context from the
        // container when it builds this entry, so the extractor runs only then.
        builder.add(Dependency.required(Context.class));
        builder.factory(LibraryVersionFromContextFactory.of(libraryName, valueExtractor));
        return builder.build();
    }
}
