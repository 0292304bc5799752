/*
 * Decides which heartbeat kind is due for a tag by asking HeartBeatInfoStorage about the tag's own
 * heartbeat and the global one. component() registers it with the component framework, whose
 * shared factory calls the package-private constructor with the Context and the consumer set. That
 * constructor wraps a HeartBeatInfoStorageProvider in Lazy and builds a single-thread executor,
 * then delegates to the three-argument constructor, which keeps only the storage provider and
 * executor.
 */
package com.google.firebase.heartbeatinfo;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;
import com.google.firebase.inject.Provider;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DefaultHeartBeatInfo implements HeartBeatInfo {
    private static final ThreadFactory THREAD_FACTORY = HeartBeatThreadFactory.getInstance();
    private final Executor backgroundExecutor;
    private Provider<HeartBeatInfoStorage> storageProvider;

    DefaultHeartBeatInfo(Context applicationContext, Set<HeartBeatConsumer> heartBeatInfoForServices) {
        // Pool of zero to one thread: the worker starts on demand and ends after 30 idle seconds.
        // Extra tasks wait in an unbounded queue.
        this(new Lazy(HeartBeatInfoStorageProvider.create(applicationContext)), heartBeatInfoForServices, new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue(), THREAD_FACTORY));
    }

    /**
     * Registers HeartBeatInfo with dependencies on Context and HeartBeatConsumer, built by the shared
     * DefaultHeartBeatInfoFactory.
     */
    public static Component<HeartBeatInfo> component() {
        Component.Builder builder = Component.builder(HeartBeatInfo.class);
        builder.add(Dependency.required(Context.class));
        builder.add(Dependency.setOf(HeartBeatConsumer.class));
        builder.factory(DefaultHeartBeatInfoFactory.getInstance());
        return builder.build();
    }

    @Override
    public HeartBeat getHeartBeatCode(String heartBeatTag) {
        long now = System.currentTimeMillis();
        // Each check records now as the last send when it answers true, so a second call for the
        // same tag within a day gets false.
        boolean sdkHeartBeatStored = this.storageProvider.get().shouldSendSdkHeartBeat(heartBeatTag, now);
        // Both checks run on every call, so the global time is recorded even when the tag's check
        // already said false.
        boolean globalHeartBeatStored = this.storageProvider.get().shouldSendGlobalHeartBeat(now);
        // Due both ways gives COMBINED (code 3); only global gives GLOBAL; only the tag gives SDK;
        // neither gives NONE.
        if (sdkHeartBeatStored && globalHeartBeatStored) {
            return HeartBeat.COMBINED;
        }
        if (globalHeartBeatStored) {
            return HeartBeat.GLOBAL;
        }
        if (sdkHeartBeatStored) {
            return HeartBeat.SDK;
        }
        return HeartBeat.NONE;
    }

    /**
     * The consumer set is accepted but not kept.
     */
    DefaultHeartBeatInfo(Provider<HeartBeatInfoStorage> storage, Set<HeartBeatConsumer> heartBeatInfoForServices, Executor executor) {
        this.storageProvider = storage;
        this.backgroundExecutor = executor;
    }
}
