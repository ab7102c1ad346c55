/*
 * Checks PostbeSetting.Builder's limits. Each count setter clamps into a range, create throws when
 * appToken, appVersion or appName is empty or null, and create lowers packageCount to maxWaitCount
 * when it is larger. It runs as plain JUnit, with no Android runtime.
 */
package com.selrelia.android.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class PostbeSettingTest {
    private static PostbeSetting.Builder named() {
        return new PostbeSetting.Builder().setAppName("app").setAppVersion("1.0").setAppToken("token");
    }

    @Test
    public void settersClampEachCount() {
        // The ranges these checks pin down are packageCount 1 to 100, retryCount 0 to 10,
        // retryCoolDown 30 to 900, and maxWaitCount 0 to 1000.
        PostbeSetting low = named().setPackageCount(0).setRetryCount(-2).setRetryCoolDown(10).create();
        assertEquals(1, low.packageCount);
        assertEquals(0, low.retryCount);
        assertEquals(30, low.retryCoolDown);
        assertEquals(0, named().setMaxWaitCount(-1).create().maxWaitCount);

        PostbeSetting high = named().setPackageCount(250).setRetryCount(15).setRetryCoolDown(1000).setMaxWaitCount(5000).create();
        assertEquals(100, high.packageCount);
        assertEquals(10, high.retryCount);
        assertEquals(900, high.retryCoolDown);
        assertEquals(1000, high.maxWaitCount);
    }

    @Test
    public void createNeedsTokenVersionAndName() {
        // Each case breaks one field of an otherwise valid builder, so the message names exactly
        // that field.
        assertEquals("Postbe setting need [appToken] !",
                assertThrows(RuntimeException.class, () -> named().setAppToken("").create()).getMessage());
        assertEquals("Postbe setting need [appVersion] !",
                assertThrows(RuntimeException.class, () -> named().setAppVersion(null).create()).getMessage());
        assertEquals("Postbe setting need [appName] !",
                assertThrows(RuntimeException.class, () -> named().setAppName("").create()).getMessage());
    }

    @Test
    public void createBringsPackageCountDownToMaxWaitCount() {
        // packageCount 10 over maxWaitCount 5 drops to 5; under maxWaitCount 20 it is kept.
        assertEquals(5, named().setMaxWaitCount(5).setPackageCount(10).create().packageCount);
        assertEquals(10, named().setMaxWaitCount(20).setPackageCount(10).create().packageCount);
    }
}
