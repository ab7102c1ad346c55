/*
 * Checks push's return value and its batching threshold: with maxWaitCount 3, the first two rows
 * only wait, and the third push returns true and posts all three.
 */
package com.selrelia.android.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class Postbe3PushTest {
    @Test
    public void pushPostsOnlyOnceTheWaitTableReachesMaxWaitCount() throws Exception {
        ReportServer server = new ReportServer(PostbeTests.KEY);
        Postbe3.instance.init(RuntimeEnvironment.getApplication(), PostbeTests.builder(server).setMaxWaitCount(3).create());

        assertFalse(Postbe3.instance.push(new PostbeData("first")));
        assertFalse(Postbe3.instance.push(new PostbeData("second")));
        // The wait table is counted only after the background thread has run what is queued.
        PostbeTests.idleBackground();
        assertEquals(2, PostbeTests.count(PostbeDataWaitingBean.class));

        assertTrue(Postbe3.instance.push(new PostbeData("third")));
        PostbeTests.idleUntil(() -> PostbeTests.count(PostbeDataSendingBean.class) == 0 && server.stored().size() == 3);
        // One request holding three stored items shows the rows went as a single batch rather than
        // one post each.
        assertEquals(1, server.requests().size());
        assertEquals(3, server.stored().size());
        assertEquals(0, PostbeTests.count(PostbeDataWaitingBean.class));
        server.stop();
    }
}
