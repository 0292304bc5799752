/*
 * Stand-in for the licence checker of Google Play's licensing library (LVL), under the shrunk names
 * the app uses: f = check access, m = release. No licence server is reachable on these machines, so
 * the stand-in server always refuses: every check ends in the callback's "don't allow" (c).
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class d_2 {
    private final Context context;
    private final l policy;
    private final String publicKey;
    private boolean released;

    public d_2(Context context, l policy, String publicKey) {
        this.context = context;
        this.policy = policy;
        this.publicKey = publicKey;
    }

    public synchronized void f(e_2 callback) {
        if (released) {
            return;
        }
        callback.c(l.NOT_LICENSED);
    }

    public synchronized void m() {
        released = true;
    }
}
