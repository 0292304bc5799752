package com.google.firebase.o;

/**
 * One shared stateless instance. It builds c_2 from the container's set of f_2 and from d_2.a().
 */
final class b_2 implements com.google.firebase.components.h {
    private static final b_2 a = new b_2();

    private b_2() {
    }

    public static com.google.firebase.components.h b() {
        return a;
    }

    @Override // com.google.firebase.components.h
    public Object a(com.google.firebase.components.e_2 container) {
        return new c_2(container.b(f_2.class), d_2.a());
    }
}
