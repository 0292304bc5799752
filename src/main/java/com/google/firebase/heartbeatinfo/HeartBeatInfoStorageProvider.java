package com.google.firebase.heartbeatinfo;

import android.content.Context;

import com.google.firebase.inject.Provider;

/**
 * Holds the context and calls HeartBeatInfoStorage.getInstance with it each time get() is called,
 * not at construction.
 */
final class HeartBeatInfoStorageProvider implements Provider {
    private final Context context;

    private HeartBeatInfoStorageProvider(Context appContext) {
        this.context = appContext;
    }

    public static Provider create(Context context) {
        return new HeartBeatInfoStorageProvider(context);
    }

    @Override
    public Object get() {
        return HeartBeatInfoStorage.getInstance(this.context);
    }
}
