package com.google.firebase.l;

import java.util.concurrent.ThreadFactory;

/**
 * One shared instance. Every thread it makes gets the same fixed name, so heartbeat work is easy
 * to spot in thread dumps.
 */
final class c_2 implements ThreadFactory {
    private static final c_2 a = new c_2();

    private c_2() {
    }

    public static ThreadFactory a() {
        return a;
    }

    @Override // java.util.concurrent.ThreadFactory
    public Thread newThread(Runnable r) {
        return new Thread(r, "heartbeat-information-executor");
    }
}
