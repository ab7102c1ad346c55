package com.selrelia.android.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
        Postbe3.instance.init(RuntimeEnvironment.getApplication(), PostbeTests.builder(server).create());

        PostbeData accepted = new PostbeData("accepted");
        Postbe3.instance.send(accepted);
        assertEquals(1, PostbeTests.count(PostbeDataWaitingBean.class));
        PostbeTests.idleUntil(() -> PostbeTests.logged("count after send") == 1);
        assertEquals(0, PostbeTests.count(PostbeDataWaitingBean.class));
        assertEquals(1, server.requests().size());
        assertEquals(1, server.requests().get(0).getAsJsonArray("buryingInfo").size());
        assertEquals(accepted.getBuryingId(), server.stored().keySet().iterator().next());

        // A listed failure code: a server that knows another appKey refuses the sign.
        ReportServer otherKey = new ReportServer("other-key");
        Postbe3.instance.setting.serverUrl = otherKey.url();
        PostbeData refused = new PostbeData("refused");
        Postbe3.instance.send(refused);
        PostbeTests.idleUntil(() -> PostbeTests.logged("count after send") == 2);
        assertEquals(1, otherKey.refused());
        assertNotNull(PostbeTests.db().findById(PostbeDataWaitingBean.class, refused.getBuryingId()));

        // No server to reach.
        otherKey.stop();
        PostbeData unreachable = new PostbeData("unreachable");
        Postbe3.instance.send(unreachable);
        PostbeTests.idleUntil(() -> PostbeTests.logged("count after send") == 3);
        assertEquals(1, PostbeTests.logged("send onError"));
        assertNotNull(PostbeTests.db().findById(PostbeDataWaitingBean.class, unreachable.getBuryingId()));
        server.stop();
    }
}
