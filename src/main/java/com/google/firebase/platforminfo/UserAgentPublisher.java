package com.google.firebase.platforminfo;

/**
 * Publishes the user-agent string of the registered libraries.
 */
public interface UserAgentPublisher {
    String getUserAgent();
}
