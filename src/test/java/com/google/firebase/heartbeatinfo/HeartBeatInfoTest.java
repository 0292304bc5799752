/*
 * Checks DefaultHeartBeatInfo's once-a-day rule, which works per SDK tag and also globally, by
 * moving Robolectric's clock forward between calls. Each answer depends on when that tag last got
 * a heartbeat and when any tag last got one. The class's package is instrumented so its time reads
 * follow the shadow clock.
 */
package com.google.firebase.heartbeatinfo;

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

// instrumented, so that DefaultHeartBeatInfo's System.currentTimeMillis() follows Robolectric's clock
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.google.firebase.heartbeatinfo")
public class HeartBeatInfoTest {

    @Test
    public void heartBeatIsDueOncePerDayForEachTagAndGlobally() {
        DefaultHeartBeatInfo info = new DefaultHeartBeatInfo(RuntimeEnvironment.getApplication(), Collections.emptySet());

        // A first call is due both for the tag and globally, so it gives COMBINED. Repeating it at
        // once gives NONE.
        assertEquals(HeartBeatInfo.HeartBeat.COMBINED, info.getHeartBeatCode("fire-a"));
        assertEquals(HeartBeatInfo.HeartBeat.NONE, info.getHeartBeatCode("fire-a"));
        ShadowSystemClock.advanceBy(Duration.ofHours(12));
        // Twelve hours on, the new tag "fire-b" is due, but the global heartbeat sent twelve hours
        // ago is not, so only SDK.
        assertEquals(HeartBeatInfo.HeartBeat.SDK, info.getHeartBeatCode("fire-b"));
        ShadowSystemClock.advanceBy(Duration.ofHours(12));
        // At 24 hours the global heartbeat is due again, while "fire-b" had one twelve hours ago,
        // so only GLOBAL. "fire-a", last sent 24 hours ago, then gives SDK, because the global one
        // was just taken.
        assertEquals(HeartBeatInfo.HeartBeat.GLOBAL, info.getHeartBeatCode("fire-b"));
        assertEquals(HeartBeatInfo.HeartBeat.SDK, info.getHeartBeatCode("fire-a"));
    }
}
