package com.google.firebase.o;

import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class c_2 implements i {
    private final d_2 b;
    private final String a;

    c_2(Set<f_2> libraries, d_2 heartBeats) {
        // The library string is computed once here and reused by every a() call.
        this.a = d(libraries);
        this.b = heartBeats;
    }

    public static com.google.firebase.components.Component<i> b() {
        com.google.firebase.components.Component.Builder builder = com.google.firebase.components.Component.builder(i.class);
        builder.add(Dependency.setOf(f_2.class));
        builder.factory(b_2.b());
        return builder.build();
    }

    // Joins "name/version" pairs with single spaces.
    private static String d(Set<f_2> versionInfos) {
        // Order follows the set's iterator. For example, {core/1, auth/2} gives "core/1 auth/2",
        // and an empty set gives "".
        StringBuilder capture = new StringBuilder();
        Iterator<f_2> iterator = versionInfos.iterator();
        while (iterator.hasNext()) {
            f_2 versionInfo = iterator.next();
            capture.append(versionInfo.b());
            capture.append('/');
            capture.append(versionInfo.c());
            if (iterator.hasNext()) {
                capture.append(' ');
            }
        }
        return capture.toString();
    }

    @Override // com.google.firebase.o.i
    public String a() {
        if (this.b.b().isEmpty()) {
            return this.a;
        }
        return this.a + ' ' + d(this.b.b());
    }
}
