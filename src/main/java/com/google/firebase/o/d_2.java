package com.google.firebase.o;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The one process-wide registry of library versions, read by the user-agent publisher c_2.
 */
public class d_2 {
    private static final d_2 b = new d_2();
    private final Set<f_2> a = new HashSet<>();

    public static d_2 a() {
        return b;
    }

    public Set<f_2> b() {
        synchronized (this.a) {
            return Collections.unmodifiableSet(new HashSet<>(this.a));
        }
    }
}
