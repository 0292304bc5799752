package com.google.firebase.o;

import android.content.Context;

import com.google.firebase.components.q;

public class h {

    public interface a<T> {
        String a(T t);
    }

    /**
     * The version is known up front, so it is registered as a ready-made f_2 value with no
     * dependencies.
     */
    public static com.google.firebase.components.d_2<?> a(String libraryName, String version) {
        return com.google.firebase.components.d_2.g(f_2.a(libraryName, version), f_2.class);
    }

    /**
     * The version comes from the Context when the component is built, so a Context dependency is
     * declared.
     */
    public static com.google.firebase.components.d_2<?> b(String libraryName, a<Context> valueExtractor) {
        com.google.firebase.components.d_2.b_2 builder = com.google.firebase.components.d_2.h(f_2.class);
        builder.b(q.h(Context.class));
        builder.e(g_2.b(libraryName, valueExtractor));
        return builder.c();
    }
}
