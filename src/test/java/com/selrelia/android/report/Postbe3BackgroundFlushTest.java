/*
 * Checks the timed flush: after each five seconds of main-looper time, the waiting rows are sent
 * only when the app process is not in the foreground. With maxWaitCount 100, a single push never
 * posts by itself, so any post has to come from the timer.
 */
package com.selrelia.android.report;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class Postbe3BackgroundFlushTest {
    @Test
    public void everyFiveSecondsItFlushesOnlyWhenTheAppIsNotInTheForeground() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReportServer server = new ReportServer(PostbeTests.KEY);
        Postbe3.instance.init(app, PostbeTests.builder(server).setMaxWaitCount(100).create());
        Postbe3.instance.push(new PostbeData("waiting"));

        // Nothing has changed the process list yet, and the row is expected to stay waiting
        // through this tick.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Runs whatever database work the tick queued before the wait table is counted.
        PostbeTests.idleBackground();
        assertEquals(1, PostbeTests.count(PostbeDataWaitingBean.class));

        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        // IMPORTANCE_CACHED marks the app's own process, matched by package name, as not in the
        // foreground for the next tick.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Waits for both conditions, since the row leaves the send table only after the server's
        // reply is handled.
        PostbeTests.idleUntil(() -> PostbeTests.count(PostbeDataSendingBean.class) == 0 && server.stored().size() == 1);
        assertEquals(1, server.stored().size());
        assertEquals(0, PostbeTests.count(PostbeDataWaitingBean.class));
        server.stop();
    }
}
