/*
 * Holds one analytics event, made of an id, a function id, a creation time and a map of custom
 * values, which Postbe3 stores and posts. The id-building constructor reads
 * Postbe3.instance.appContext, so init must have run first; the no-argument constructor is used to
 * rebuild stored rows.
 */
package com.selrelia.android.report;

import android.text.TextUtils;

import com.selrelia.android.core.PnrLog;
import com.selrelia.android.core.PnrTools;
import com.selrelia.android.core.SecurityTools;
import org.xutils.db.annotation.Column;
import com.google.gson.Gson;

import java.util.Date;
import java.util.HashMap;
import java.util.Random;

/**
 * 大数据信息封装类
 */
public class PostbeData {
    @Column(isId = true, name = "RID")
    protected String buryingId;
    @Column(name = "FID")
    protected String functionId;
    @Column(name = "TIME")
    protected String createTime;
    @Column(name = "DATA")
    protected HashMap customs = new HashMap();

    /**
     * nextInt(899) + 100 gives 100 to 998, so the id suffix always has three digits.
     */
    private static final Random random = new Random(12345);

    public PostbeData() {
    }

    public PostbeData(String fid) {
        // A null or empty fid is stored as "0".
        this.functionId = TextUtils.isEmpty(fid) ? "0" : fid;
        this.createTime = new Date().getTime() + "";

        // The id is the creation time in milliseconds, then the MD5 digest of the device ID, then
        // the suffix; a time t, digest d and draw 41 give t + d + "141".
        String md5 = SecurityTools.md5(PnrTools.bufferUniqueDeviceID(Postbe3.instance.appContext));
        // 时间戳 + 设备ID摘要 + 三位随机数
        this.buryingId = this.createTime + md5 + (random.nextInt(899) + 100);
    }

    public String getBuryingId() {
        return buryingId;
    }

    public void setBuryingId(String buryingId) {
        this.buryingId = buryingId;
    }

    public String getFunctionId() {
        return functionId;
    }

    public void setFunctionId(String functionId) {
        this.functionId = TextUtils.isEmpty(functionId) ? "0" : functionId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    /**
     * Creates the map on demand, since setCustoms or a stored row may leave it null.
     */
    public HashMap getCustoms() {
        if (this.customs == null) {
            this.customs = new HashMap();
        }
        return customs;
    }

    public void setCustoms(HashMap customs) {
        this.customs = customs;
    }

    /**
     * 包内使用的判断依据方法
     */
    boolean isValid() {
        if (TextUtils.isEmpty(this.buryingId)) {
            return false;
        }

        // Rebuilds the prefix from createTime and this device's digest, so an id made on another
        // device, or one whose time was changed, fails the check.
        String md5 = SecurityTools.md5(PnrTools.bufferUniqueDeviceID(Postbe3.instance.appContext));
        String bid = this.createTime + md5;

        // The id ends with the three-digit random number that the constructor adds.
        return this.buryingId.startsWith(bid) && this.buryingId.length() == bid.length() + 3;
    }

    public void addCustoms(String key, String value) {
        if (key == null) {
            return;
        }

        if (this.customs == null) {
            this.customs = new HashMap();
        }

        // A repeated key logs a warning and then replaces the old value.
        if (this.customs.containsKey(key)) {
            PnrLog.w("REPORT-POSTBE", "Put Override [" + key + "] >> " + value);
        }

        this.customs.put(key, value);
    }

    @Override
    public String toString() {
        try {
            // Falls back to Object.toString if Gson cannot serialize the fields.
            return this.getClass().getSimpleName() + ": " + new Gson().toJson(this);
        } catch (Exception e) {
            return super.toString();
        }
    }
}
