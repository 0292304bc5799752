package com.google.firebase.heartbeatinfo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps, in a preferences file, when the last heartbeat of each tag and the last global one were
 * stored. A heartbeat is due when none was stored yet or a day has passed since the last one; a
 * due heartbeat is stored with the given time.
 */
final class HeartBeatInfoStorage {
    private static final long ONE_DAY = 24 * 60 * 60 * 1000L;
    private static final String GLOBAL = "fire-global";
    private final SharedPreferences sharedPreferences;

    private HeartBeatInfoStorage(Context context) {
        this.sharedPreferences = context.getSharedPreferences("FirebaseAppHeartBeat", Context.MODE_PRIVATE);
    }

    static HeartBeatInfoStorage getInstance(Context context) {
        return new HeartBeatInfoStorage(context);
    }

    boolean shouldSendSdkHeartBeat(String tag, long millis) {
        return shouldSendHeartBeat(tag, millis);
    }

    boolean shouldSendGlobalHeartBeat(long millis) {
        return shouldSendHeartBeat(GLOBAL, millis);
    }

    private boolean shouldSendHeartBeat(String key, long millis) {
        synchronized (this.sharedPreferences) {
            if (this.sharedPreferences.contains(key) && millis - this.sharedPreferences.getLong(key, 0) < ONE_DAY) {
                return false;
            }
            this.sharedPreferences.edit().putLong(key, millis).apply();
            return true;
        }
    }
}
