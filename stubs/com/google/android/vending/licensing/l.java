/*
 * Stand-in for the licence policy of Google Play's licensing library (LVL), under the shrunk name
 * the app uses. It holds the context and obfuscator the checker is built with. The checker that uses
 * it never allows access.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class l {
    /** The reason passed to the callback when access is refused. */
    public static final int NOT_LICENSED = 1;

    final Context context;
    final AESObfuscator obfuscator;

    public l(Context context, AESObfuscator obfuscator) {
        this.context = context;
        this.obfuscator = obfuscator;
    }
}
