package com.google.firebase.l;

import android.content.Context;

import com.google.firebase.components.ComponentFactory;

/**
 * One shared stateless instance. It builds d_2 from the container's Context and its set of e_2.
 */
final class b_2 implements ComponentFactory {
    private static final b_2 a = new b_2();

    private b_2() {
    }

    public static ComponentFactory b() {
        return a;
    }

    @Override // com.google.firebase.components.ComponentFactory
    public Object create(com.google.firebase.components.ComponentContainer container) {
        return new d_2((Context) container.get(Context.class), container.setOf(e_2.class));
    }
}
