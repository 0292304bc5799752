package com.google.firebase.o;

import android.content.Context;

import com.google.firebase.components.Dependency;

public class h {

    public interface a<T> {
        String a(T t);
    }

    /**
     * The version is known up front, so it is registered as a ready-made f_2 value with no
     * dependencies.
     */
    public static com.google.firebase.components.Component<?> a(String libraryName, String version) {
        return com.google.firebase.components.Component.intoSet(f_2.a(libraryName, version), f_2.class);
    }

    /**
     * The version comes from the Context when the component is built, so a Context dependency is
     * declared.
     */
    public static com.google.firebase.components.Component<?> b(String libraryName, a<Context> valueExtractor) {
        com.google.firebase.components.Component.Builder builder = com.google.firebase.components.Component.intoSetBuilder(f_2.class);
        builder.add(Dependency.required(Context.class));
        builder.factory(g_2.b(libraryName, valueExtractor));
        return builder.build();
    }
}
