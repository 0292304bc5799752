package com.google.firebase.platforminfo;

import android.content.Context;

import com.google.firebase.components.Dependency;

public class LibraryVersionComponent {

    public interface VersionExtractor<T> {
        String extract(T context);
    }

    /**
     * The version is known up front, so it is registered as a ready-made LibraryVersion value with no
     * dependencies.
     */
    public static com.google.firebase.components.Component<?> create(String libraryName, String version) {
        return com.google.firebase.components.Component.intoSet(LibraryVersion.create(libraryName, version), LibraryVersion.class);
    }

    /**
     * The version comes from the Context when the component is built, so a Context dependency is
     * declared.
     */
    public static com.google.firebase.components.Component<?> fromContext(String libraryName, VersionExtractor<Context> valueExtractor) {
        com.google.firebase.components.Component.Builder builder = com.google.firebase.components.Component.intoSetBuilder(LibraryVersion.class);
        builder.add(Dependency.required(Context.class));
        builder.factory(LibraryVersionFromContextFactory.of(libraryName, valueExtractor));
        return builder.build();
    }
}
