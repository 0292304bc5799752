package com.google.firebase.l;

import android.content.Context;

import com.google.firebase.components.h;

/**
 * One shared stateless instance. It builds d_2 from the container's Context and its set of e_2.
 */
final class b_2 implements h {
    private static final b_2 a = new b_2();

    private b_2() {
    }

    public static h b() {
        return a;
    }

    @Override // com.google.firebase.components.h
    public Object a(com.google.firebase.components.e_2 container) {
        return new d_2((Context) container.a(Context.class), container.b(e_2.class));
    }
}
