package com.google.firebase.heartbeatinfo;

import android.content.Context;

/**
 * Holds the context and calls HeartBeatInfoStorage.getInstance with it each time get() is called,
 * not at construction.
 */
final class HeartBeatInfoStorageProvider implements com.google.firebase.inject.Provider {
    private final Context context;

    private HeartBeatInfoStorageProvider(Context appContext) {
        this.context = appContext;
    }

    public static com.google.firebase.inject.Provider create(Context context) {
        return new HeartBeatInfoStorageProvider(context);
    }

    @Override // com.google.firebase.inject.Provider
    public Object get() {
        return HeartBeatInfoStorage.getInstance(this.context);
    }
}
