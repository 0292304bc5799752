package com.google.firebase.l;

import android.content.Context;

import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class d_2 implements f_2 {
    private static final ThreadFactory c = c_2.a();
    private final Executor b;
    private com.google.firebase.inject.Provider<g_2> a_4;

    d_2(Context applicationContext, Set<e_2> heartBeatInfoForServices) {
        // Pool of zero to one thread: the worker starts on demand and ends after 30 idle seconds.
        // Extra tasks wait in an unbounded queue.
        this(new Lazy(com.google.firebase.l.a.a(applicationContext)), heartBeatInfoForServices, new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue(), c));
    }

    /**
     * Registers f_2 with dependencies on Context and e_2, built by the shared b_2 factory.
     */
    public static com.google.firebase.components.Component<f_2> b() {
        com.google.firebase.components.Component.Builder builder = com.google.firebase.components.Component.builder(f_2.class);
        builder.add(Dependency.required(Context.class));
        builder.add(Dependency.setOf(e_2.class));
        builder.factory(b_2.b());
        return builder.build();
    }

    @Override // com.google.firebase.l.f_2
    public f_2.a a(String heartBeatTag) {
        long now = System.currentTimeMillis();
        boolean sdkHeartBeatStored = this.a_4.get().d(heartBeatTag, now);
        boolean globalHeartBeatStored = this.a_4.get().c(now);
        if (sdkHeartBeatStored && globalHeartBeatStored) {
            return f_2.a.COMBINED;
        }
        if (globalHeartBeatStored) {
            return f_2.a.GLOBAL;
        }
        if (sdkHeartBeatStored) {
            return f_2.a.SDK;
        }
        return f_2.a.NONE;
    }

    d_2(com.google.firebase.inject.Provider<g_2> storage, Set<e_2> heartBeatInfoForServices, Executor executor) {
        this.a_4 = storage;
        this.b = executor;
    }
}
