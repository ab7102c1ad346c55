/*
 * Checks send, which writes the row to the wait table, posts it at once and deletes it only on an
 * accepted reply. It then covers three more cases: a row moved to the send table by a flush before
 * its own reply arrives, a refused sign, and an unreachable server. In the last two cases the row
 * is expected to stay waiting.
 */
package com.selrelia.android.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class Postbe3SendTest {
    @Test
    public void sendDeletesTheRowOnlyWhenTheServerAcceptsIt() throws Exception {
        ReportServer server = new ReportServer(PostbeTests.KEY);
        // packageCount 1 makes every flush package a single item, which the request count in the
        // second stage relies on.
        Postbe3.instance.init(RuntimeEnvironment.getApplication(), PostbeTests.builder(server).setPackageCount(1).create());

        PostbeData accepted = new PostbeData("accepted");
        assertTrue(accepted.isValid());
        Postbe3.instance.send(accepted);
        // Counted right after send, before the main looper has run the reply, so the row is still
        // waiting.
        assertEquals(1, PostbeTests.count(PostbeDataWaitingBean.class));
        PostbeTests.idleUntil(() -> PostbeTests.logged("count after send") == 1);
        assertEquals(0, PostbeTests.count(PostbeDataWaitingBean.class));
        assertEquals(1, server.requests().size());
        assertEquals(1, server.requests().get(0).getAsJsonArray("buryingInfo").size());
        assertEquals(accepted.getBuryingId(), server.stored().keySet().iterator().next());

        // A flush before the reply moves the row to the send table, behind an older row. The
        // accepted reply deletes it there, so the next package does not post it again.
        Looper background = PostbeTests.background();
        // While paused, the background looper queues the push, send and flush work, so it all runs
        // together at the next idle, in call order.
        shadowOf(background).pause();
        PostbeData older = new PostbeData("older");
        // createTime 1 is older than any real timestamp, so older sorts ahead of moved in the
        // flush.
        older.setCreateTime("1");
        Postbe3.instance.push(older);
        PostbeData moved = new PostbeData("moved");
        Postbe3.instance.send(moved);
        Postbe3.instance.flush();
        shadowOf(background).idle();
        // Waits for the log line naming moved's buryingId, and only then lets the background
        // looper run freely again.
        PostbeTests.idleUntil(() -> PostbeTests.logged("Local data<" + moved.getBuryingId()) == 1);
        shadowOf(background).unPause();
        PostbeTests.idleUntil(() -> PostbeTests.logged("count after send") == 3
                && PostbeTests.count(PostbeDataSendingBean.class) == 0);
        // Three requests: the first send, moved's own send, and the flush package holding older. A
        // fourth would mean moved had been posted twice.
        assertEquals(3, server.requests().size());

        // A listed failure code: a server that knows another appKey refuses the sign.
        ReportServer otherKey = new ReportServer("other-key");
        Postbe3.instance.setting.serverUrl = otherKey.url();
        PostbeData refused = new PostbeData("refused");
        Postbe3.instance.send(refused);
        PostbeTests.idleUntil(() -> PostbeTests.logged("count after send") == 4);
        assertEquals(1, otherKey.refused());
        // Looking the row up by buryingId shows the refused row itself was kept, not just some row
        // in the count.
        assertNotNull(PostbeTests.db().findById(PostbeDataWaitingBean.class, refused.getBuryingId()));

        // No server to reach.
        otherKey.stop();
        PostbeData unreachable = new PostbeData("unreachable");
        Postbe3.instance.send(unreachable);
        PostbeTests.idleUntil(() -> PostbeTests.logged("count after send") == 5);
        // send onError marks a transport failure, as opposed to a refusal code in a reply.
        assertEquals(1, PostbeTests.logged("send onError"));
        assertNotNull(PostbeTests.db().findById(PostbeDataWaitingBean.class, unreachable.getBuryingId()));
        server.stop();
    }
}
