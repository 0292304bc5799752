package com.google.firebase.platforminfo;

/**
 * One shared stateless instance. It builds DefaultUserAgentPublisher from the container's set of
 * LibraryVersion and from GlobalLibraryVersionRegistrar.getInstance().
 */
final class DefaultUserAgentPublisherFactory implements com.google.firebase.components.ComponentFactory {
    private static final DefaultUserAgentPublisherFactory INSTANCE = new DefaultUserAgentPublisherFactory();

    private DefaultUserAgentPublisherFactory() {
    }

    public static com.google.firebase.components.ComponentFactory getInstance() {
        return INSTANCE;
    }

    @Override // com.google.firebase.components.ComponentFactory
    public Object create(com.google.firebase.components.ComponentContainer container) {
        return new DefaultUserAgentPublisher(container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance());
    }
}
