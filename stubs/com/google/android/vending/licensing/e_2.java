/*
 * Stand-in for the checker callback of Google Play's licensing library (LVL), under the shrunk names
 * the app uses: a = allow, b = application error, c = don't allow.
 */
package com.google.android.vending.licensing;

public interface e_2 {
    void a(int reason);

    void b(int reason);

    void c(int reason);
}
