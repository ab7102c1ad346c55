/*
 * Maps one event to a database row with the same four columns as PostbeData, except that the
 * custom map is stored as JSON text. The wait and send beans share it, so a row moves between
 * tables through toPostbeData with its RID unchanged.
 */
package com.selrelia.android.report;

import android.text.TextUtils;

import org.xutils.db.annotation.Column;
import com.google.gson.Gson;

import java.util.HashMap;

/**
 * 数据库实体
 */
class PostbeDatabaseBean {
    @Column(isId = true, name = "RID")
    private String buryingId;
    @Column(name = "FID")
    private String functionId;
    @Column(name = "TIME")
    private String createTime;
    @Column(name = "DATA")
    private String customs;

    public PostbeDatabaseBean() {
    }

    PostbeDatabaseBean(PostbeData data) {
        // A null event leaves all four fields null.
        if (data == null) {
            return;
        }
        this.functionId = TextUtils.isEmpty(data.functionId) ? "0" : data.functionId;
        this.buryingId = data.buryingId;
        this.createTime = data.createTime;
        // The map is written as JSON text, and toPostbeData parses it back.
        this.customs = new Gson().toJson(data.customs);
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

    public String getCustoms() {
        return customs;
    }

    public void setCustoms(String customs) {
        this.customs = customs;
    }

    /**
     * 包内使用的生产方法
     */
    PostbeData toPostbeData() {
        // The no-argument constructor keeps the stored id and time rather than making new ones.
        PostbeData rt = new PostbeData();
        rt.setBuryingId(this.buryingId);
        rt.setCreateTime(this.createTime);
        rt.setFunctionId(this.functionId);
        try {
            // Gson reads null text as a null map; if parsing throws, the event keeps the empty map
            // it was built with.
            rt.setCustoms(new Gson().fromJson(this.customs, HashMap.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rt;
    }

    @Override
    public String toString() {
        return this.buryingId + ":" + super.toString();
    }
}
