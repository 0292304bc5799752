package com.google.firebase.platforminfo;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * Builds a LibraryVersion whose version is read from the container's Context by the extractor when the
 * component is built.
 */
final class LibraryVersionFromContextFactory implements ComponentFactory {
    private final LibraryVersionComponent.VersionExtractor extractor;
    private final String name;

    private LibraryVersionFromContextFactory(String name, LibraryVersionComponent.VersionExtractor extractor) {
        this.name = name;
        this.extractor = extractor;
    }

    public static ComponentFactory of(String name, LibraryVersionComponent.VersionExtractor extractor) {
        return new LibraryVersionFromContextFactory(name, extractor);
    }

    @Override
    public Object create(ComponentContainer container) {
        return LibraryVersion.create(this.name, this.extractor.extract(container.get(Context.class)));
    }
}
