/*
 * Singleton thread factory whose threads all carry the same fixed name,
 * "heartbeat-information-executor", so any executor built on it runs its work on threads with that
 * name.
 */
package com.google.firebase.heartbeatinfo;

import java.util.concurrent.ThreadFactory;

final class HeartBeatThreadFactory implements ThreadFactory {
    private static final HeartBeatThreadFactory INSTANCE = new HeartBeatThreadFactory();

    private HeartBeatThreadFactory() {
    }

    public static ThreadFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, "heartbeat-information-executor");
    }
}
