/*
 * Builds the user-agent string of registered libraries as space-separated "name/version" parts.
 * The constructor turns the container's LibraryVersion set into a fixed string once. Each
 * getUserAgent() call appends whatever the process-wide GlobalLibraryVersionRegistrar holds at
 * that moment. component() declares the LibraryVersion set dependency and the shared factory that
 * supplies the registrar.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class DefaultUserAgentPublisher implements UserAgentPublisher {
    private final GlobalLibraryVersionRegistrar gamesSDKRegistrar;
    private final String javaSDKVersionUserAgent;

    DefaultUserAgentPublisher(Set<LibraryVersion> libraries, GlobalLibraryVersionRegistrar gamesSDKRegistrar) {
        // The library string is computed once here and reused by every getUserAgent() call.
        this.javaSDKVersionUserAgent = toUserAgent(libraries);
        this.gamesSDKRegistrar = gamesSDKRegistrar;
    }

    public static Component<UserAgentPublisher> component() {
        Component.Builder builder = Component.builder(UserAgentPublisher.class);
        builder.add(Dependency.setOf(LibraryVersion.class));
        builder.factory(DefaultUserAgentPublisherFactory.getInstance());
        return builder.build();
    }

    // Joins "name/version" pairs with single spaces.
    private static String toUserAgent(Set<LibraryVersion> versionInfos) {
        // Order follows the set's iterator. For example, {core/1, auth/2} gives "core/1 auth/2",
        // and an empty set gives "".
        StringBuilder capture = new StringBuilder();
        Iterator<LibraryVersion> iterator = versionInfos.iterator();
        while (iterator.hasNext()) {
            LibraryVersion versionInfo = iterator.next();
            capture.append(versionInfo.getLibraryName());
            capture.append('/');
            capture.append(versionInfo.getVersion());
            if (iterator.hasNext()) {
                capture.append(' ');
            }
        }
        return capture.toString();
    }

    @Override
    public String getUserAgent() {
        // An empty registry returns the fixed string alone, so no trailing space is added.
        if (this.gamesSDKRegistrar.getRegisteredVersions().isEmpty()) {
            return this.javaSDKVersionUserAgent;
        }
        // With fixed "core/1" and registered {games/3} the result is "core/1 games/3"; the
        // registry is read again here and may differ from the check above.
        return this.javaSDKVersionUserAgent + ' ' + toUserAgent(this.gamesSDKRegistrar.getRegisteredVersions());
    }
}
