package com.google.firebase.heartbeatinfo;

/**
 * Marks a component that takes heartbeats; DefaultHeartBeatInfo asks the container for the set of
 * them.
 */
public interface HeartBeatConsumer {
}
