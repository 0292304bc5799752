package com.google.firebase.l;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import java.time.Duration;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

// instrumented, so that d_2's System.currentTimeMillis() follows Robolectric's clock
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.google.firebase.l")
public class HeartBeatInfoTest {

    @Test
    public void heartBeatIsDueOncePerDayForEachTagAndGlobally() {
        d_2 info = new d_2(RuntimeEnvironment.getApplication(), Collections.emptySet());

        assertEquals(f_2.a.COMBINED, info.a("fire-a"));
        assertEquals(f_2.a.NONE, info.a("fire-a"));
        ShadowSystemClock.advanceBy(Duration.ofHours(12));
        assertEquals(f_2.a.SDK, info.a("fire-b"));
        ShadowSystemClock.advanceBy(Duration.ofHours(12));
        assertEquals(f_2.a.GLOBAL, info.a("fire-b"));
        assertEquals(f_2.a.SDK, info.a("fire-a"));
    }
}
