/*
 * Checks each posted request against the setting and the device: app name, version, token,
 * channel, browser version, extensions, the Build model and release, and a single deviceId shared
 * by every request. It also fixes the form of buryingId. A zero refused count shows the server
 * accepted every sign and batchId it recomputed.
 */
package com.selrelia.android.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.google.gson.JsonObject;
import com.selrelia.android.core.SecurityTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class PostbeRequestPackageTest {
    @Test
    public void eachRequestCarriesTheSettingsTheDeviceAndASignTheServerVerifies() throws Exception {
        ReportServer server = new ReportServer(PostbeTests.KEY);
        Postbe3.instance.init(RuntimeEnvironment.getApplication(), PostbeTests.builder(server)
                .setChannel("store").setBrowserVersion("b1").setExtesions("x1").create());
        Postbe3.instance.send(new PostbeData("one"));
        Postbe3.instance.send(new PostbeData("two"));
        PostbeTests.idleUntil(() -> server.requests().size() == 2);

        List<JsonObject> requests = server.requests();
        assertEquals(2, requests.size());
        // Taken from the first request and required of every other one, since the id must not
        // change between posts.
        String deviceId = requests.get(0).get("deviceId").getAsString();
        for (JsonObject request : requests) {
            assertEquals(deviceId, request.get("deviceId").getAsString());
            assertEquals("app", request.get("appName").getAsString());
            assertEquals("1.0", request.get("appVersion").getAsString());
            assertEquals("store", request.get("channel").getAsString());
            assertEquals(Build.MODEL, request.get("model").getAsString());
            assertEquals("Android." + Build.VERSION.RELEASE, request.get("sysVersion").getAsString());
            assertEquals("b1", request.get("browserVersion").getAsString());
            assertEquals("x1", request.get("extensions").getAsString());
            assertEquals("token", request.get("appToken").getAsString());
            JsonObject item = request.getAsJsonArray("buryingInfo").get(0).getAsJsonObject();
            String id = item.get("buryingId").getAsString();
            // A buryingId is createTime, then the MD5 hex of deviceId, then three digits. For
            // createTime 123, that is "123", 32 hex characters, then something like "007".
            assertTrue(id, id.matches(item.get("createTime").getAsString() + SecurityTools.md5(deviceId) + "\\d{3}"));
        }
        assertEquals(0, server.refused());
        server.stop();
    }
}
