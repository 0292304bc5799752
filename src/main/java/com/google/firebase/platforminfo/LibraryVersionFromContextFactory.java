package com.google.firebase.platforminfo;

import android.content.Context;

/**
 * Builds a LibraryVersion whose version is read from the container's Context by the extractor when the
 * component is built.
 */
final class LibraryVersionFromContextFactory implements com.google.firebase.components.ComponentFactory {
    private final LibraryVersionComponent.VersionExtractor extractor;
    private final String name;

    private LibraryVersionFromContextFactory(String name, LibraryVersionComponent.VersionExtractor extractor) {
        this.name = name;
        this.extractor = extractor;
    }

    public static com.google.firebase.components.ComponentFactory of(String name, LibraryVersionComponent.VersionExtractor extractor) {
        return new LibraryVersionFromContextFactory(name, extractor);
    }

    @Override // com.google.firebase.components.ComponentFactory
    public Object create(com.google.firebase.components.ComponentContainer container) {
        return LibraryVersion.create(this.name, this.extractor.extract((Context) container.get(Context.class)));
    }
}
