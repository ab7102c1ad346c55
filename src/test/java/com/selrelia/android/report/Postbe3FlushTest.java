/*
 * Checks that flush drains the wait table in packages of packageCount items, ordered by
 * createTime. It also checks that a second flush while the first package is pending adds nothing.
 * The server's accepted requests are read back to compare each package's functionIds and each
 * item's customs.
 */
package com.selrelia.android.report;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class Postbe3FlushTest {
    @Test
    public void flushSendsEveryRowInPackagesOldestFirst() throws Exception {
        ReportServer server = new ReportServer(PostbeTests.KEY);
        Postbe3.instance.init(RuntimeEnvironment.getApplication(),
                PostbeTests.builder(server).setMaxWaitCount(100).setPackageCount(2).create());

        // Pushed newest first, so the oldest TIME is the last row written.
        for (int i = 5; i >= 1; i--) {
            PostbeData data = new PostbeData("f" + i);
            data.setCreateTime("100000000000" + i);
            data.addCustoms("n", "v" + i);
            // maxWaitCount 100 keeps these five pushes from posting on their own.
            Postbe3.instance.push(data);
        }
        Postbe3.instance.flush();
        // A second flush while the first package is pending posts nothing more.
        Postbe3.instance.flush();
        PostbeTests.idleUntil(() -> PostbeTests.count(PostbeDataSendingBean.class) == 0 && server.stored().size() == 5);

        List<List<String>> packages = new ArrayList<>();
        for (JsonObject request : server.requests()) {
            List<String> functionIds = new ArrayList<>();
            for (JsonElement item : request.getAsJsonArray("buryingInfo")) {
                functionIds.add(item.getAsJsonObject().get("functionId").getAsString());
            }
            packages.add(functionIds);
        }
        // Five rows with packageCount 2 give three packages: two full ones, then f5 alone.
        assertEquals(Arrays.asList(Arrays.asList("f1", "f2"), Arrays.asList("f3", "f4"), Arrays.asList("f5")), packages);
        for (JsonObject item : server.stored().values()) {
            // substring(1) drops the leading f, so f3 must carry customs {"n":"v3"}; customs
            // arrives as a JSON string, not as an object.
            String n = item.get("functionId").getAsString().substring(1);
            assertEquals("{\"n\":\"v" + n + "\"}", item.get("customs").getAsString());
        }
        assertEquals(0, PostbeTests.count(PostbeDataWaitingBean.class));
        server.stop();
    }
}
