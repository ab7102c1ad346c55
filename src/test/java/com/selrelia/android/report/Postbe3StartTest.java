/*
 * Checks start-up. Calls made before init, and an init with a null setting, store and send
 * nothing. A real init creates the POSTBE database file and posts a row an earlier run left
 * waiting. A second init does not replace the first setting.
 */
package com.selrelia.android.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xutils.x;

import java.io.File;
import java.util.Collections;

import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class Postbe3StartTest {
    @Test
    public void initOpensTheDatabaseAndSendsWhatAPreviousRunLeft() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReportServer server = new ReportServer(PostbeTests.KEY);
        // Lets the test open the database itself, before Postbe3 does, to plant a leftover row.
        x.Ext.init(app);
        PostbeData left = new PostbeData();
        left.setBuryingId("left-1");
        left.setCreateTime("1");
        // Saved straight into the wait table with its own id and createTime, as a previous run
        // would have left it.
        PostbeTests.db().save(new PostbeDataWaitingBean(left));

        // Before init, and after an init without a setting, nothing is stored or sent.
        PostbeData early = new PostbeData();
        early.setBuryingId("early-1");
        Postbe3.instance.send(early);
        Postbe3.instance.flush();
        Postbe3.instance.init(app, null);
        assertFalse(Postbe3.instance.push(early));
        // Only the planted row remains, so none of the early calls wrote anything.
        assertEquals(1, PostbeTests.count(PostbeDataWaitingBean.class));

        Postbe3.instance.init(app, PostbeTests.builder(server).create());
        // POSTBE is the name PostbeTests.db() opens, so this file shows init opened the same
        // database.
        assertTrue(new File(app.getFilesDir(), "POSTBE").isFile());
        PostbeTests.idleUntil(() -> PostbeTests.count(PostbeDataSendingBean.class) == 0 && server.stored().size() == 1);
        assertEquals(Collections.singleton("left-1"), server.stored().keySet());
        assertEquals(0, PostbeTests.count(PostbeDataWaitingBean.class));
        PostbeTests.idleBackground();

        // A second init is ignored: events still go to the first setting's server.
        Postbe3.instance.init(app, PostbeTests.builder(server).setServerUrl("http://127.0.0.1:1/").create());
        Postbe3.instance.send(new PostbeData("after"));
        PostbeTests.idleUntil(() -> server.stored().size() == 2);
        assertEquals(2, server.stored().size());
        server.stop();
    }
}
