package com.google.firebase.o;

import static org.junit.Assert.assertEquals;

import com.google.firebase.components.ComponentRuntime;
import java.util.Arrays;
import java.util.HashSet;
import org.junit.Test;

public class UserAgentTest {

    @Test
    public void userAgentJoinsRegisteredLibraryVersions() {
        ComponentRuntime runtime = ComponentRuntime.builder(Runnable::run)
                .addComponent(h.a("fire-core", "19.3.0"))
                .addComponent(h.a("fire-auth", "20.0.1"))
                .addComponent(c_2.b())
                .build();

        String userAgent = runtime.get(i.class).a();

        assertEquals(new HashSet<>(Arrays.asList("fire-core/19.3.0", "fire-auth/20.0.1")),
                new HashSet<>(Arrays.asList(userAgent.split(" "))));
    }
}
