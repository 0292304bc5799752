/*
 * Builds a component runtime with two library versions and the default user-agent publisher, then
 * checks that the user agent holds each one as name/version, separated by spaces.
 */
package com.google.firebase.platforminfo;

import static org.junit.Assert.assertEquals;

import com.google.firebase.components.ComponentRuntime;
import java.util.Arrays;
import java.util.HashSet;
import org.junit.Test;

public class UserAgentTest {

    @Test
    public void userAgentJoinsRegisteredLibraryVersions() {
        // Runnable::run as the executor runs the runtime's work on the calling thread, so the user
        // agent is ready as soon as build returns.
        ComponentRuntime runtime = ComponentRuntime.builder(Runnable::run)
                .addComponent(LibraryVersionComponent.create("fire-core", "19.3.0"))
                .addComponent(LibraryVersionComponent.create("fire-auth", "20.0.1"))
                .addComponent(DefaultUserAgentPublisher.component())
                .build();

        String userAgent = runtime.get(UserAgentPublisher.class).getUserAgent();

        // The entries are compared as sets, so their order in the string does not matter.
        assertEquals(new HashSet<>(Arrays.asList("fire-core/19.3.0", "fire-auth/20.0.1")),
                new HashSet<>(Arrays.asList(userAgent.split(" "))));
    }
}
