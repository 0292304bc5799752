package com.google.firebase.l;

import android.content.Context;

/**
 * Holds the context and calls g_2.a with it each time get() is called, not at construction.
 */
final class a implements com.google.firebase.inject.Provider {
    private final Context a;

    private a(Context appContext) {
        this.a = appContext;
    }

    public static com.google.firebase.inject.Provider a(Context context) {
        return new a(context);
    }

    @Override // com.google.firebase.inject.Provider
    public Object get() {
        return g_2.a(this.a);
    }
}
