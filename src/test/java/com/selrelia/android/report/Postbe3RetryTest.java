/*
 * Walks one row through three failed flushes with retryCount 1 and retryCoolDown 30. Each failure
 * puts the row back in the wait table. The failure past retryCount starts a cooldown in which
 * neither push nor flush posts. After 30 seconds of main-looper time, it flushes on its own to a
 * server that accepts. Between stages the test changes setting.serverUrl to choose the kind of
 * failure.
 */
package com.selrelia.android.report;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.time.Duration;

import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class Postbe3RetryTest {
    @Test
    public void failedBatchesGoBackToWaitAndCoolDownStopsSending() throws Exception {
        ReportServer server = new ReportServer(PostbeTests.KEY);
        ReportServer otherKey = new ReportServer("other-key");
        // A bare server that answers 200 with no body, so the reply holds no respCode.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> exchange.sendResponseHeaders(200, -1));
        empty.start();
        // The setting is built from otherKey but first points at the empty server; otherKey's url
        // is used in the second stage, where its different key makes it refuse the sign.
        Postbe3.instance.init(RuntimeEnvironment.getApplication(), PostbeTests.builder(otherKey)
                .setServerUrl("http://127.0.0.1:" + empty.getAddress().getPort() + "/")
                .setMaxWaitCount(100).setRetryCount(1).setRetryCoolDown(30).create());

        // First failure: an empty answer. The batch goes back to wait and the background thread
        // goes on.
        Postbe3.instance.push(new PostbeData("first"));
        Postbe3.instance.flush();
        // Counting this log line tells when a reply has been handled; the line exists only because
        // PostbeTests.builder turns debug on.
        PostbeTests.idleUntil(() -> PostbeTests.logged("count after send") == 1);
        PostbeTests.idleBackground();
        assertEquals(1, PostbeTests.count(PostbeDataWaitingBean.class));
        assertEquals(0, PostbeTests.count(PostbeDataSendingBean.class));
        empty.stop(0);

        // Second failure: a listed failure code. The batch goes back to wait, not straight out again.
        Postbe3.instance.setting.serverUrl = otherKey.url();
        Postbe3.instance.flush();
        PostbeTests.idleUntil(() -> PostbeTests.logged("count after send") == 2);
        PostbeTests.idleBackground();
        assertEquals(1, PostbeTests.count(PostbeDataWaitingBean.class));
        assertEquals(0, PostbeTests.count(PostbeDataSendingBean.class));

        // Third failure, more than retryCount: no server to reach. Cooldown starts.
        otherKey.stop();
        // Two failures are already counted, so this third one is past retryCount 1.
        Postbe3.instance.flush();
        PostbeTests.idleUntil(() -> PostbeTests.logged("send onError") == 1
                && PostbeTests.count(PostbeDataWaitingBean.class) == 1);
        assertEquals(0, PostbeTests.count(PostbeDataSendingBean.class));

        // In cooldown push and flush post nothing, even with a server that would accept.
        Postbe3.instance.setting.serverUrl = server.url();
        assertFalse(Postbe3.instance.push(new PostbeData("second")));
        Postbe3.instance.flush();
        // 29 seconds is just under retryCoolDown, so nothing may post yet.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(29));
        PostbeTests.idleBackground();
        // The row from the cooldown plus second make two waiting rows.
        assertEquals(2, PostbeTests.count(PostbeDataWaitingBean.class));

        // Once retryCoolDown seconds have passed, it flushes again.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        PostbeTests.idleUntil(() -> PostbeTests.count(PostbeDataSendingBean.class) == 0 && server.stored().size() == 2);
        assertEquals(2, server.stored().size());
        assertEquals(0, PostbeTests.count(PostbeDataWaitingBean.class));
        // Only the second stage reached otherKey with a parsable request, so it refused exactly
        // one.
        assertEquals(1, otherKey.refused());
        server.stop();
    }
}
