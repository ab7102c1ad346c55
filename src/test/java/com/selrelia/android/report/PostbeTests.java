/*
 * Helpers for tests that share Postbe3's global state. The builder's appKey matches ReportServer's
 * KEY, and its debug flag turns on the log the tests count. There are loops that drive the main
 * and background loopers, and direct access to the POSTBE database. background() fails until
 * Postbe3.instance.init has started the postbe thread.
 */
package com.selrelia.android.report;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.xutils.DbManager;
import org.xutils.x;

import java.util.List;
import java.util.concurrent.Callable;

import reportserver.ReportServer;

/**
 * Steps shared by the tests that run Postbe3 against the report server's stand-in.
 */
final class PostbeTests {
    /**
     * Given both to each ReportServer and to setAppKey, so the signs match.
     */
    static final String KEY = "test-key";

    static PostbeSetting.Builder builder(ReportServer server) {
        return new PostbeSetting.Builder().setDebug(true).setAppName("app").setAppVersion("1.0").setAppToken("token")
                .setAppKey(KEY).setServerUrl(server.url());
    }

    /** The toolkit delivers HTTP replies on the main looper: runs it until done, 10 s at most. */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        // Returns at the deadline without failing; the test's own asserts then report what was
        // missing.
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** How many of Postbe3's log lines hold text; the builder turns its log on. */
    static int logged(String text) {
        int count = 0;
        // The same tag Tools logs its sign failures under.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("REPORT-POSTBE")) {
            count += item.msg.contains(text) ? 1 : 0;
        }
        return count;
    }

    /** Runs whatever is due on Postbe3's background thread. */
    static void idleBackground() {
        shadowOf(background()).idle();
    }

    static Looper background() {
        // Finds the thread by the name postbe and casts it to HandlerThread, so a thread of
        // another type with that name would fail the cast.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("postbe")) {
                return ((HandlerThread) thread).getLooper();
            }
        }
        throw new AssertionError("no postbe thread");
    }

    /** The POSTBE database, under the DaoConfig that Postbe3.init uses. */
    static DbManager db() {
        return x.getDb(new DbManager.DaoConfig().setDbName("POSTBE").setDbVersion(2)
                .setDbDir(RuntimeEnvironment.getApplication().getFilesDir()));
    }

    static int count(Class<?> table) throws Exception {
        List<?> rows = db().findAll(table);
        // A null result is counted as zero rows.
        return rows == null ? 0 : rows.size();
    }
}
