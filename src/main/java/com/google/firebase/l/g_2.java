package com.google.firebase.l;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps, in a preferences file, when the last heartbeat of each tag and the last global one were
 * stored. A heartbeat is due when none was stored yet or a day has passed since the last one; a
 * due heartbeat is stored with the given time.
 */
final class g_2 {
    private static final long ONE_DAY = 24 * 60 * 60 * 1000L;
    private static final String GLOBAL = "fire-global";
    private final SharedPreferences a;

    private g_2(Context context) {
        this.a = context.getSharedPreferences("FirebaseAppHeartBeat", Context.MODE_PRIVATE);
    }

    static g_2 a(Context context) {
        return new g_2(context);
    }

    boolean d(String tag, long millis) {
        return b(tag, millis);
    }

    boolean c(long millis) {
        return b(GLOBAL, millis);
    }

    private boolean b(String key, long millis) {
        synchronized (this.a) {
            if (this.a.contains(key) && millis - this.a.getLong(key, 0) < ONE_DAY) {
                return false;
            }
            this.a.edit().putLong(key, millis).apply();
            return true;
        }
    }
}
