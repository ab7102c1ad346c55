/*
 * Assembles one upload request of buried-point events. The constructor snapshots device and app
 * fields from Build and from Postbe3.instance.setting, and the add methods collect
 * PostbeDataSendingBean entries. toMap then builds the parameter map: it derives batchId from the
 * collected burying IDs and then signs the scalar fields. Events must be added before toMap is
 * called, because each call recomputes batchId and sign from the list as it stands. The event list
 * goes into the map after signing and is not part of the signed string.
 */
package com.selrelia.android.report;

import android.os.Build;
import android.text.TextUtils;

import com.selrelia.android.core.PnrLog;
import com.selrelia.android.core.PnrTools;
import com.selrelia.android.core.SecurityTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用于发送接口请求的数据包。
 */
class PostbeRequestPackage {
    private static final String TAG = "REPORT-POSTBE";

    /* self properties */
    private String batchId = null;
    private String deviceId = null;
    private String appName = null;
    private String appVersion = null;
    private String channel = null;
    private String model = null;
    private String sysVersion = null;
    private String browserVersion = null;
    private String extensions = null;
    private String appToken = null;
    /**
     * Filled only by processSign during toMap, so it stays null until the first toMap call.
     */
    private String sign = null;
    /**
     * Kept in insertion order, which fixes the batchId hash; duplicate events are not filtered
     * out.
     */
    private ArrayList<PostbeDataSendingBean> buryingInfo = null;

    /**
     * Reads Postbe3.instance and its setting directly, so both must be set before a package is
     * built. Later reassignments of the setting fields don't reach an existing package.
     */
    public PostbeRequestPackage() {
        // init
        this.deviceId = PnrTools.bufferUniqueDeviceID(Postbe3.instance.appContext);
        this.appName = Postbe3.instance.setting.appName;
        this.appVersion = Postbe3.instance.setting.appVersion;
        this.channel = Postbe3.instance.setting.channel;
        this.model = Build.MODEL;
        this.sysVersion = this.getSysVersion();
        this.browserVersion = Postbe3.instance.setting.browserVersion;
        this.extensions = Postbe3.instance.setting.extesions;
        this.appToken = Postbe3.instance.setting.appToken;
        this.buryingInfo = new ArrayList<>();
    }

    /**
     * Returns false for null data, and logs and returns false when the burying ID is null or
     * empty. Otherwise it wraps the data in a new PostbeDataSendingBean and returns the list's add
     * result, which is true for an ArrayList.
     */
    boolean addBuryingInfo(PostbeData data) {
        if (data == null) {
            return false;
        }

        if (TextUtils.isEmpty(data.getBuryingId())) {
            PnrLog.w(TAG, "Abnormal data: " + data.toString());
            return false;
        }

        return this.buryingInfo.add(new PostbeDataSendingBean(data));
    }

    /**
     * Unlike addBuryingInfo, this takes already-wrapped beans and stores the same references. A
     * null list is ignored; each null or ID-less bean is logged and skipped while the rest are
     * still added.
     */
    void addBuryingInfos(List<PostbeDataSendingBean> dataBeans) {
        if (dataBeans == null) {
            return;
        }

        for (PostbeDataSendingBean dataSendingBean : dataBeans) {
            if (dataSendingBean == null || TextUtils.isEmpty(dataSendingBean.getBuryingId())) {
                PnrLog.w(TAG, "Abnormal data: " + dataSendingBean);
                continue;
            }

            this.buryingInfo.add(dataSendingBean);
        }
    }

    HashMap<String, Object> toMap() {
        HashMap<String, Object> postParams = new HashMap<>();
        // batchId must be in the map before processSign runs so that it is part of the signed
        // string.
        postParams.put("batchId", this.processBatchId());
        postParams.put("deviceId", this.deviceId);
        postParams.put("appName", this.appName);
        postParams.put("appVersion", this.appVersion);
        postParams.put("channel", this.channel);
        postParams.put("model", this.model);
        postParams.put("sysVersion", this.sysVersion);
        postParams.put("browserVersion", this.browserVersion);
        postParams.put("extensions", this.extensions);
        postParams.put("appToken", this.appToken);
        // At this point the map holds the ten scalar fields but neither sign nor buryingInfo, so
        // the signature covers the scalars only.
        postParams.put("sign", this.processSign(postParams));
        // Put after signing; moving it above would add String.valueOf of the whole list to the
        // signed string.
        postParams.put("buryingInfo", this.buryingInfo);

        return postParams;
    }

    /**
     * Concatenates each bean's burying ID in list order without separators and hashes the result
     * with SecurityTools.md5. So IDs a and b give the same batchId as a single ID ab, and
     * reordering the list changes it. An empty list hashes the empty string.
     */
    private String processBatchId() {
        StringBuffer src = new StringBuffer();
        for (PostbeDataSendingBean dataSendingBean : this.buryingInfo) {
            src.append(dataSendingBean.toPostbeData().getBuryingId());
        }
        this.batchId = SecurityTools.md5(src.toString());
        return this.batchId;
    }

    /**
     * Sorting keys with String.compareTo gives the order appName, appToken, appVersion, batchId,
     * browserVersion, channel, deviceId, extensions, model, sysVersion. That yields a string such
     * as POSTappName=demo&appToken=t&appVersion=1.0&batchId=... .
     */
    private String processSign(HashMap<String, Object> params) {
        //根据paramsmap的key(从小到大)顺序对其中的值重新排序
        List<Map.Entry<String, Object>> entries = new ArrayList<>(params.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> o1, Map.Entry<String, Object> o2) {
                return o1.getKey().compareTo(o2.getKey());
            }
        });

        //将已经排好序的键值对放到resString中
        StringBuilder resString = new StringBuilder();
        resString.append("POST");
        for (int i = 0; i < entries.size(); i++) {
            // Null values are dropped together with their key, while empty strings stay as key= .
            // Only appName is written without a leading ampersand, which matches it sorting first.
            if (entries.get(i).getValue() != null) {
                String key = entries.get(i).getKey();
                String value = String.valueOf(entries.get(i).getValue());
                if (key.equals("appName")) {
                    resString.append(key + "=" + value);
                } else {
                    resString.append("&" + key + "=" + value);
                }
            }
        }
        PnrLog.d(TAG, "Postbe Sign resString: " + resString.toString());

        //计算返回的sign
        this.sign = Tools.HMACSHA256(resString.toString().getBytes(),
                Postbe3.instance.setting.appKey.getBytes());

        return this.sign;
    }

    /**
     * Returns "Android." plus the release string, or plus the SDK string when the release is
     * empty. If reading it throws, it returns "Android.unknow".
     */
    private String getSysVersion() {
        String ret;
        try {
            ret = "Android." + Build.VERSION.RELEASE;
            if (TextUtils.isEmpty(Build.VERSION.RELEASE)) {
                ret = "Android." + Build.VERSION.SDK;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = "Android.unknow";
        }
        return ret;
    }
}
