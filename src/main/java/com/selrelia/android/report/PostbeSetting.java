/*
 * Holds the reporting configuration as package-private fields that the report package reads
 * directly, and builds them through the nested Builder. The Builder starts from defaults and
 * clamps each numeric limit into a fixed range, warning when the given value changes. It picks the
 * server endpoint from the debug flag unless setServerUrl overrides it. create validates the
 * required strings before handing out the instance, and toString dumps every field as JSON through
 * Gson.
 */
package com.selrelia.android.report;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.selrelia.android.core.PnrLog;
import com.google.gson.Gson;

/**
 * <h1>Postbe配置</h1>
 */
public class PostbeSetting {
    private static final String TAG = "REPORT-POSTBE";

    /**
     * count：待发送数据的最大等待数量。
     * <p>max：1000
     */
    int maxWaitCount = 10;
    /**
     * count：单次请求接口发送的数据数量。
     * <p>max：100
     */
    int packageCount = 10;
    /**
     * count：网络请求错误后冷却的次数
     * <p>max：10
     */
    int retryCount = 3;
    /**
     * 网络不可用或发送出错后，冷却的时间。
     * <p>max：900
     */
    int retryCoolDown = 180;
     /**
      * The Builder constructor sets this to the non-debug endpoint through setDebug(false), so it
      * holds a value before any setter runs.
      */
     String serverUrl = null;
    /**
     * Only stored here and used by setDebug to choose serverUrl.
     */
    boolean isDebug = false;
    /**
     * 必传：对应业务系统APP名称
     */
     String appName = "";
    /**
     * 必传：对应业务系统APP版本号
     */
     String appVersion = "";
    /**
     * 选传：对应业务系统APP渠道号
     */
     String channel = "";
    /**
     * 选传：对应业务系统APP系统版本号
     */
     String browserVersion = "";
    /**
     * 选传：对应业务系统APP拓展参数
     */
     String extesions = "";
    /**
     * 必传：应用令牌
     */
     String appToken = "";
    /**
     * 签名用的密钥，即SignKey
     */
     String appKey = "";

    /**
     * Gson serializes all fields, including appToken and appKey. If serialization throws,
     * Object.toString is returned instead.
     */
    @Override
    public String toString() {
        try {
            return this.getClass().getSimpleName() + ": " + new Gson().toJson(this);
        } catch (Exception e) {
            return super.toString();
        }
    }

    /**
     * create returns this builder's own settingInstance rather than a copy. Setters called on the
     * builder afterwards change the already returned setting, and a second create returns the same
     * object.
     */
    public static class Builder {
        private PostbeSetting settingInstance;

        public Builder() {
            settingInstance = new PostbeSetting();
            this.setDebug(false);
        }

        /**
         * Each call replaces serverUrl, so the last setDebug or setServerUrl call chooses the
         * endpoint.
         */
        public Builder setDebug(boolean b) {
            settingInstance.isDebug = b;

            if (b) {
                settingInstance.serverUrl = "http://203.0.113.10:10110/api/jpostbeApi/userAction/save";
            } else {
                settingInstance.serverUrl = "https://report.example/api/jpostbeApi/userAction/save";
            }

            return this;
        }

        public Builder setPackageCount(int n) {
            // Clamps into [1,100], so 0 becomes 1 and 250 becomes 100, each with a warning.
            // Comparing the clamped field with n is what detects that a change was made.
            settingInstance.packageCount = n >= 1 ? n : 1;
            settingInstance.packageCount = settingInstance.packageCount <= 100 ? settingInstance.packageCount : 100;

            if (settingInstance.packageCount != n) {
                PnrLog.w(TAG, "Params setting warning in [setPackageCount]... packageCount limited in [1-100]");
            }

            return this;
        }

        public Builder setRetryCount(int n) {
            // Clamps into [0,10], so -2 becomes 0 and 15 becomes 10, each logged as a warning.
            settingInstance.retryCount = n >= 0 ? n : 0;
            settingInstance.retryCount = settingInstance.retryCount <= 10 ? settingInstance.retryCount : 10;

            if (settingInstance.retryCount != n) {
                PnrLog.w(TAG, "Params setting warning in [setRetryCount]... retryCount limited in [0-10]");
            }

            return this;
        }

        public Builder setRetryCoolDown(int n) {
            // The lower bound is 30 rather than 0: 10 becomes 30 and 1000 becomes 900. The default
            // of 180 already lies inside this range.
            settingInstance.retryCoolDown = n >= 30 ? n : 30;
            settingInstance.retryCoolDown = settingInstance.retryCoolDown <= 900 ? settingInstance.retryCoolDown : 900;

            if (settingInstance.retryCoolDown != n) {
                PnrLog.w(TAG, "Params setting warning in [setRetryCoolDown]... retryCoolDown limited in [30-900]");
            }

            return this;
        }

        public Builder setMaxWaitCount(int n) {
            // Clamps into [0,1000]. Zero is allowed, and create then forces packageCount down to 0
            // as well, below the 1 that setPackageCount enforces.
            settingInstance.maxWaitCount = n >= 0 ? n : 0;
            settingInstance.maxWaitCount = settingInstance.maxWaitCount <= 1000 ? settingInstance.maxWaitCount : 1000;

            if (settingInstance.maxWaitCount != n) {
                PnrLog.w(TAG, "Params setting warning in [setMaxWaitCount]... maxWaitCount limited in [0-1000]");
            }

            return this;
        }

        /**
         * The NonNull annotation is not checked here, so a null is stored as given. For appName,
         * appVersion and appToken, create then rejects it through TextUtils.isEmpty.
         */
        public Builder setAppName(@NonNull String s) {
            settingInstance.appName = s;
            return this;
        }

        public Builder setAppVersion(@NonNull String s) {
            settingInstance.appVersion = s;
            return this;
        }

        public Builder setChannel(@NonNull String s) {
            settingInstance.channel = s;
            return this;
        }

        public Builder setBrowserVersion(@NonNull String s) {
            settingInstance.browserVersion = s;
            return this;
        }

        public Builder setExtesions(@NonNull String s) {
            settingInstance.extesions = s;
            return this;
        }

        public Builder setAppToken(@NonNull String s) {
            settingInstance.appToken = s;
            return this;
        }

        public Builder setAppKey(@NonNull String s) {
            settingInstance.appKey = s;
            return this;
        }

        public Builder setServerUrl(@NonNull String s) {
            settingInstance.serverUrl = s;
            return this;
        }

        /**
         * Checks appToken, then appVersion, then appName, throwing on the first null or empty one,
         * so each call reports only one missing field. appKey, channel and the other optional
         * strings are not checked. It then lowers packageCount to maxWaitCount when it is larger:
         * maxWaitCount 5 with packageCount 10 ends with both at 5.
         */
        public PostbeSetting create() throws RuntimeException {
            if (TextUtils.isEmpty(settingInstance.appToken)) {
                throw new RuntimeException("Postbe setting need [appToken] !");
            }
            if (TextUtils.isEmpty(settingInstance.appVersion)) {
                throw new RuntimeException("Postbe setting need [appVersion] !");
            }
            if (TextUtils.isEmpty(settingInstance.appName)) {
                throw new RuntimeException("Postbe setting need [appName] !");
            }
            if (settingInstance.maxWaitCount < settingInstance.packageCount) {
                settingInstance.packageCount = settingInstance.maxWaitCount;
                PnrLog.w(TAG, "Params setting warning in [setMaxWaitCount]... Make [packageCount] equrls to [maxWaitCount]");
            }

            return settingInstance;
        }
    }
}
