/*
 * Queues analytics events in a local SQLite database and uploads them as JSON POSTs to
 * setting.serverUrl. Each event is first saved to a wait table. flush then moves every waiting row
 * into a send table on a background HandlerThread, and flushSendingQueue posts the send table in
 * packages of setting.packageCount rows, one request at a time, starting each next package from
 * the previous request's onFinished. Rows are deleted only after an accepted reply; a failed
 * package goes back to the wait table, and repeated failures switch on a cooldown that blocks
 * flushing for setting.retryCoolDown seconds. init must run first, and after it a five-second poll
 * flushes whenever the app's process is not in the foreground.
 */
package com.selrelia.android.report;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.support.annotation.NonNull;

import com.selrelia.android.core.PnrLog;
import org.xutils.DbManager;
import org.xutils.common.Callback;
import org.xutils.db.annotation.Table;
import org.xutils.http.RequestParams;
import org.xutils.x;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

/**
 * 大数据管理类
 * <p><b>用法：</b></p>
 * <p>执行初始化方法init，要求在此之前APP环境以准备就绪，context已可获取</p>
 * <p>提交数据时调用send方法提交</p>
 */
public class Postbe3 {
    /**
     * Database file name and schema version passed to the xUtils DaoConfig in init; the upgrade
     * listener there only logs, so raising the version runs no migration.
     */
    private final static String POSTBE_DB_NAME = "POSTBE";
    private final static int POSTBE_DB_VERSION = 2;

    /**
     * The only object, since the constructor is private; PostbeData also reads its appContext to
     * build and check ids.
     */
    public final static Postbe3 instance = new Postbe3();

    // 信息存储和网络请求框架初始化
    // 用于DB的创建，SP的获取，POST网络请求
    Application appContext = null;
    /**
     * Set once at the end of a successful init; every public entry point returns early while it is
     * false, and a second init is refused.
     */
    private boolean isInited = false;
    PostbeSetting setting = null;

    // 线程同步锁
    private final byte[] lock = new byte[0];
    // 数据库管理对象 + SP处理对象 + 线程处理对象
    private DbManager dbManager;
    private SharedPreferences sp;
    /**
     * Handler on the "postbe" background thread; transfers, sends, reply handling and the
     * five-second poll are all posted here, so they run one at a time in posting order.
     */
    private Handler bgThreadHandler;

    // 线程发送计数器
    private int retryCount = 0;
    // 冷却状态量 用在发送失败时的冷却
    private boolean isCoolDownState = false;
    // Set on the background thread while a package is posted and its reply not yet handled
    private boolean isSendingState = false;

    /**
     * Private so that the static instance is the single object; callers use Postbe3.instance.
     */
    private Postbe3() {
    }

    /**
     * 初始化环境
     */
    public void init(Application appContext, PostbeSetting setting) {
        // 检查若之前已经初始化完成
        if (this.isInited) {
            PnrLog.w("REPORT-POSTBE", "Invalid processing！PostBe has inited.");
            return;
        }
        // 检查设置
        if (setting == null) {
            // Without a setting nothing is set up and isInited stays false, so every later call
            // keeps logging that init is not done.
            PnrLog.w("REPORT-POSTBE", "There is no Setting...");
            return;
        }
        this.appContext = appContext;
        this.setting = setting;

        // 设定大数据框架Log处理
        PnrLog.setVisiable(setting.isDebug);

        // 网络模块初始化
        x.Ext.init(appContext);
        x.Ext.setDebug(setting.isDebug);

        // 数据库+SP生成
        x.app();
        // The database file lives in the app's private files directory and holds both the wait and
        // the send table.
        dbManager = x.getDb(new DbManager.DaoConfig()
                .setDbName(POSTBE_DB_NAME)
                .setDbVersion(POSTBE_DB_VERSION)
                .setDbDir(appContext.getFilesDir())
                .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                    @Override
                    public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
                        PnrLog.d("REPORT-POSTBE", "DataBase onUpgrade, oldVersion<"+oldVersion+">, newVersion<"+newVersion+">");
                    }
                }));
        sp = appContext.getSharedPreferences("MODULE_POSTBE", Context.MODE_PRIVATE);

        // 标记已经初始化完成
        this.isInited = true;

        // 启动后台线程
        HandlerThread bgThread = new HandlerThread("postbe", Process.THREAD_PRIORITY_BACKGROUND);
        bgThread.start();
        bgThreadHandler = new Handler(bgThread.getLooper());
        // flush needs both isInited and the handler, so this first flush, which also sends rows
        // kept from an earlier run, comes only after both are set.
        flush();

        // 启动应用生命检测
        startAppOnBackgroundFlushThread();
    }

    /**
     * 大数据DB请求的主要入口
     */
    public void send(@NonNull final PostbeData data) {
        if (!this.isInited) {
            PnrLog.w("REPORT-POSTBE", "Init is not done...");
            return;
        }

        // 首先放入待发DB
        if (push(data)) {
            // 若现在待发队列即将满数发送，则不需要单条发往服务器
            return;
        }

        // Reached only when push did not start a batch. The row is already in the wait table and
        // is deleted, from whichever table a flush has left it in, only on an accepted response, so
        // a failed direct send leaves it for a later batch.
        RequestParams params = new RequestParams(this.setting.serverUrl);
        params.addHeader("Content-Type", "application/json");
        PostbeRequestPackage pp = new PostbeRequestPackage();
        pp.addBuryingInfo(data);
        params.setBodyContent(new Gson().toJson(pp.toMap()));
        PnrLog.d("REPORT-POSTBE", "send >>> " + params.getBodyContent());
        x.http().post(params,
                new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        PnrLog.d("REPORT-POSTBE", "send onSuccess >>> " + result);
                        Map<String, String> responseMap = new Gson().fromJson(result, new TypeToken<Map<String, String>>(){}.getType());
                        // 按状态码分
                        if (responseMap.containsKey("respCode") && responseMap.get("respCode") != null) {
                            switch (responseMap.get("respCode")) {
                                // These five codes mean the server did not take the event, so its
                                // row stays for a later batch.
                                case "90099":
                                case "90102":
                                case "90103":
                                case "90104":
                                case "90105":
                                    PnrLog.w("REPORT-POSTBE", "System response error, dont delete local data");
                                    // 得不到服务器的正常响应时，不删除本地数据
                                    break;
                                // Any other code counts as accepted. The row is deleted from both
                                // tables, under the same lock the transfers hold, because a flush
                                // may already have moved it from the wait table to the send table.
                                default:
                                    try {
                                        synchronized (lock) {
                                            dbManager.delete(new PostbeDataWaitingBean(data));
                                            dbManager.delete(new PostbeDataSendingBean(data));
                                        }
                                        // The log shows true when the wait table no longer holds
                                        // this id.
                                        PnrLog.d("REPORT-POSTBE", "Local data<" + data.getBuryingId() + "> deleted: " +
                                                (dbManager.findById(PostbeDataWaitingBean.class, data.buryingId) == null));
                                    } catch (Exception e) {
                                        PnrLog.e("REPORT-POSTBE", "Send postbe data success，error on delete saved record >>> " + e.getMessage());
                                        e.printStackTrace();
                                    }
                                    break;
                            }
                            return;
                        }
                        PnrLog.w("REPORT-POSTBE", "Failed to parse the response...");
                    }

                    // A failed connection leaves the row in the wait table for a later batch.
                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        // 网络连接失败
                        PnrLog.e("REPORT-POSTBE", "send onError >>> " + ex.getMessage());
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        PnrLog.d("REPORT-POSTBE", "send onCancelled >>> " + cex.getMessage());
                    }

                    @Override
                    public void onFinished() {
                        // The counts only feed the log, so a failing count is caught and cannot
                        // break the callback.
                        try {
                            PnrLog.d("REPORT-POSTBE", "count after send: [sending]" + getRecordCount(PostbeDataSendingBean.class) +
                                    " ; [waiting]" + getRecordCount(PostbeDataWaitingBean.class) + " ;");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 大数据数据待发队列的主要入口
     * 标注为线程同步
     */
    public synchronized boolean push(@NonNull final PostbeData data) {
        // 先检查之前是否初始化
        if (!this.isInited) {
            PnrLog.w("REPORT-POSTBE", "Init is not done...");
            return false;
        }

        // 直接将参数放入待发队列
        PnrLog.d("REPORT-POSTBE", "Push A Postbe Event: " + data.toString());
        try {
            // The row is saved under lock because the background thread moves and deletes rows of
            // this table while holding the same lock.
            PostbeDataWaitingBean waitingBean = new PostbeDataWaitingBean(data);
            synchronized (this.lock) {
                dbManager.save(waitingBean);
            }

            // 若现在处于冷却中，则不触发批量发送
            if (this.isCoolDownState) {
                // During cooldown the row only waits: no batch starts, and send posts this event
                // on its own.
                return false;
            }

            // The count is taken after the save, so the new row is included; with maxWaitCount 10
            // and nine rows already waiting, this push makes ten, 10 <= 10 holds, and the whole
            // wait table is flushed.
            if (this.setting.maxWaitCount <= getRecordCount(PostbeDataWaitingBean.class)) {
                PnrLog.d("REPORT-POSTBE", "The Waited Queue Start Sending...");
                // 转移待发队列到发送队列
                // 并提交服务器
                flush();
                // true tells send not to post the event separately, since it now belongs to the
                // batch.
                return true;
            }
        } catch(Exception e) {
            // A failed save or count returns false, so send still posts the event directly; if the
            // save itself failed, that direct post is the only upload the event gets.
            PnrLog.d("REPORT-POSTBE", "push failed >>> " + e.getMessage());
        }

        return false;
    }

    /**
     * 触发数据库写入服务器的发送操作
     */
    public synchronized void flush() {
        if (!this.isInited) {
            PnrLog.w("REPORT-POSTBE", "Init is not done...");
            return;
        }

        // Cooldown blocks every flush, including the background poll's; the delayed task in
        // onRequestUnsuccess clears it and flushes again.
        if (this.isCoolDownState) {
            return;
        }

        // The work runs on the background thread, so flush returns at once; moving the whole wait
        // table first puts every waiting row into the following packages.
        bgThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // 检查待发区
                    // 转移数据到发送区
                    transferWaitToSend();
                    // 检查发送区
                    // 发送
                    flushSendingQueue();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 触发发送数据
     * 私有方法，不开放调用接口
     */
    private synchronized void flushSendingQueue() throws Exception {
        // The pending package's rows are still in the send table. Its onFinished check sends the
        // next package.
        if (isSendingState) {
            return;
        }
        // 首先找到需要发送的数据库record列表
        // 若列表小于某个数目，那就发送小列表
        // 若列表为空，则不发送
        final List<PostbeDataSendingBean> records = dbManager.selector(PostbeDataSendingBean.class)
                .limit(setting.packageCount).orderBy("TIME").findAll();
        // findAll may give null or an empty list; with nothing to send, isSendingState stays false
        // and no request is made.
        if (records == null || records.size() == 0) {
            return;
        }

        // The oldest packageCount rows by TIME form one package; with packageCount 20, fifty moved
        // rows go out as packages of 20, 20 and 10, each next one started by checkRemainedSending
        // after the previous reply.
        RequestParams params = new RequestParams(this.setting.serverUrl);
        params.addHeader("Content-Type", "application/json");
        PostbeRequestPackage pp = new PostbeRequestPackage();
        pp.addBuryingInfos(records);
        params.setBodyContent(new Gson().toJson(pp.toMap()));
        PnrLog.d("REPORT-POSTBE", "send >>> " + params.getBodyContent());
        // records is final and captured by the callbacks, so the reply deletes or moves back
        // exactly the rows that were sent, even if more rows reach the send table meanwhile.
        x.http().post(params,
                new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(final String result) {
                        PnrLog.d("REPORT-POSTBE", "send onSuccess >>> " + result);
                        // Posting keeps the deletes ahead of the onFinished task, which is posted
                        // after this one, so checkRemainedSending counts the send table only once
                        // this package is gone from it.
                        bgThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // 将处理权放在后台线程里
                                Map<String, String> responseMap = null;
                                try {
                                    responseMap = new Gson().fromJson(result, new TypeToken<Map<String, String>>(){}.getType());
                                } catch (Exception e) {
                                    // An answer that is not flat JSON counts as not parsed below.
                                }
                                // 已知的错误码 => onRequestUnsuccess
                                if (responseMap != null && responseMap.containsKey("respCode") && responseMap.get("respCode") != null) {
                                    // The same five refusal codes as in send, but here they also
                                    // count toward the retry limit.
                                    switch (responseMap.get("respCode")) {
                                        case "90099":
                                        case "90102":
                                        case "90103":
                                        case "90104":
                                        case "90105":
                                            PnrLog.w("REPORT-POSTBE", "System response error, dont delete local data");
                                            onRequestUnsuccess();
                                            return;
                                        default:
                                            break;
                                    }

                                    // 其余状态码视为服务器成功回应
                                    retryCount = 0;
                                    // An accepted reply ends any run of failures, so the next
                                    // failure counts from zero again.
                                    isCoolDownState = false;

                                    // Each row is deleted on its own so one failed delete does not
                                    // keep the rest; a row left behind stays in the send table and
                                    // goes out with a later package.
                                    synchronized (lock) {
                                        for(PostbeDataSendingBean data : records) {
                                            try {
                                                dbManager.delete(data);
                                            } catch (Exception e) {
                                                PnrLog.e("REPORT-POSTBE", "Send postbe data success，error on delete saved record >>> " + e.getMessage());
                                            }
                                        }
                                    }
                                } else {
                                    PnrLog.w("REPORT-POSTBE", "Failed to parse the response...");
                                    // An empty or malformed reply is handled like a refused one:
                                    // the package is moved back and the failure counted.
                                    onRequestUnsuccess();
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        PnrLog.e("REPORT-POSTBE", "send onError >>> " + ex.getMessage());
                        onRequestUnsuccess();
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        PnrLog.d("REPORT-POSTBE", "send onCancelled >>> " + cex.getMessage());
                        // A cancelled request also moves the package back and counts as a failure.
                        onRequestUnsuccess();
                    }

                    @Override
                    public void onFinished() {
                        // 这个方法请注意，无论发送状态如何，都会进来
                        bgThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                isSendingState = false;
                                // 递归检查是否需要继续发送
                                checkRemainedSending();
                            }
                        });
                    }

                    // Puts the failed batch back into the wait table, ahead of the check that
                    // onFinished queues, so the retry happens on a later flush, not right away.
                    private void onRequestUnsuccess() {
                        // 第一时间转移可能没有发送完的记录
                        // 发送队列记录 => 待发队列 => 重试 => 冷却
                        bgThreadHandler.postAtFrontOfQueue(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    transferSendToWait(records);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        // retryCount counts consecutive failed packages; with setting.retryCount
                        // 3, failures one to four raise it from 0 to 4, and the fifth finds 4 > 3
                        // and starts the cooldown, without resetting the counter here.
                        if (retryCount > setting.retryCount) {
                            isCoolDownState = true;
                            // After setting.retryCoolDown seconds the counter and the flag are
                            // cleared, and one flush retries everything that waited.
                            bgThreadHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    retryCount = 0;
                                    isCoolDownState = false;
                                    flush();
                                }
                            }, setting.retryCoolDown * 1000);
                        } else {
                            ++retryCount;
                        }
                    }
                });
        // Set after the post call returns; this runs on the background thread, and the onFinished
        // task that clears the flag is queued on that same thread, so it cannot run before this
        // line.
        isSendingState = true;
    }

    /**
     * 再次检查发送队列中的剩余数，是否还需要一次发送
     */
    private void checkRemainedSending() {
        // Later packages of the same flush, still in the send table, go back to the wait table
        // too, so they wait with the rest for the flush that ends the cooldown.
        if (isCoolDownState) {
            try {
                transferSendToWait();
            } catch(Exception e) {
                e.printStackTrace();
            }
            return;
        }

        try {
            PnrLog.d("REPORT-POSTBE", "count after send: [sending]" + getRecordCount(PostbeDataSendingBean.class) +
                    " ; [waiting]" + getRecordCount(PostbeDataWaitingBean.class) + " ;");

            // Rows remain when a flush moved more than one package; a failed package has already
            // been moved back, so this goes on with the next package, not the same one.
            if (getRecordCount(PostbeDataSendingBean.class) != 0) {
                flushSendingQueue();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    // ------------------ DB操作 ---------------------------------------------------------------

    /**
     * 查看某个表的条数
     */
    private int getRecordCount(Class dbClass) throws Exception {
        // -1 only for a null class; the callers shown pass one of the two bean classes.
        if (dbClass == null) {
            return -1;
        }

        // 检查表是否存在
        if (!dbManager.getTable(dbClass).tableIsExist()) {
            // An absent table counts as empty, so counting works before the first row is ever
            // saved.
            return 0;
        }

        // The table name comes from the class's @Table annotation, so the query counts
        // T_WAIT_QUEUE_NEW or T_SEND_QUEUE_NEW.
        Table annotation = (Table)dbClass.getAnnotation(Table.class);

        // 使用cursor，获取COUNT（*）值，效率高
        // 使用findAll全表查询，内存占用高，恶性循环，致使可用空间更小
        synchronized (this.lock) {
            // Held under lock so the count does not interleave with the transfers and saves that
            // hold the same lock.
            Cursor countCursor = dbManager.execQuery("SELECT COUNT(*) FROM " + annotation.name());
            if (countCursor == null) {
                return 0;
            }

            // COUNT(*) yields one row, read from column 0, and the cursor is closed before
            // returning.
            countCursor.moveToFirst();
            int count = countCursor.getInt(0);
            countCursor.close();

            return count;
        }
    }

    /**
     * 处理待发区，将其转向发送区
     */
    private void transferWaitToSend() throws Exception {
        synchronized (lock) {
            // Runs wholly under lock, so push cannot save between the read and the deletes; rows
            // saved after the read stay waiting for the next flush.
            List<PostbeDataWaitingBean> list = dbManager.findAll(PostbeDataWaitingBean.class);
            if (list == null || list.size() == 0) {
                return;
            }

            for(PostbeDataWaitingBean bean : list) {
                try {
                    // Each row keeps its RID in the send table; save and delete are tried
                    // separately, so a row whose save fails is still deleted from the wait table.
                    dbManager.save(new PostbeDataSendingBean(bean.toPostbeData()));
                } catch(Exception e) {
                    PnrLog.w("REPORT-POSTBE", "Save DbException caused by : " + bean.toString());
                }

                try {
                    dbManager.delete(bean);
                } catch(Exception e) {
                    PnrLog.w("REPORT-POSTBE", "Delete DbException caused by : " + bean.toString());
                }
            }

            PnrLog.d("REPORT-POSTBE", "transfer records : " + list.size());
        }
    }

    /**
     * 处理发送区，将其全数转回待发区
     */
    private void transferSendToWait() throws Exception {
        synchronized (lock) {
            // Moves every send row back, not only one package; checkRemainedSending uses it once a
            // cooldown has started.
            List<PostbeDataSendingBean> list = dbManager.findAll(PostbeDataSendingBean.class);
            if (list == null || list.size() == 0) {
                return;
            }

            for(PostbeDataSendingBean bean : list) {
                try {
                    dbManager.save(new PostbeDataWaitingBean(bean.toPostbeData()));
                } catch(Exception e) {
                    PnrLog.w("REPORT-POSTBE", "Save DbException caused by : " + bean.toString());
                }

                try {
                    dbManager.delete(bean);
                } catch(Exception e) {
                    PnrLog.w("REPORT-POSTBE", "Delete DbException caused by : " + bean.toString());
                }
            }

            PnrLog.d("REPORT-POSTBE", "transfer send queue records back to wait: " + list.size());
        }
    }

    /**
     * 处理发送区，将指定列表的传输回待发区
     */
    private void transferSendToWait(List<PostbeDataSendingBean> list) throws Exception {
        synchronized (lock) {
            // Moves only the given failed package, leaving the send table's other rows for
            // checkRemainedSending to post.
            for(PostbeDataSendingBean bean : list) {
                try {
                    dbManager.save(new PostbeDataWaitingBean(bean.toPostbeData()));
                } catch(Exception e) {
                    PnrLog.w("REPORT-POSTBE", "Save DbException caused by : " + bean.toString());
                }

                try {
                    dbManager.delete(bean);
                } catch(Exception e) {
                    PnrLog.w("REPORT-POSTBE", "Delete DbException caused by : " + bean.toString());
                }
            }
        }
    }

    /**
     * 应用活跃状态检测
     */
    private void startAppOnBackgroundFlushThread() {
        // Runs every 5000 ms on the background thread, and the task schedules itself again at its
        // end, so it repeats for as long as that thread runs.
        this.bgThreadHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        ActivityManager am = (ActivityManager)appContext.getSystemService(Context.ACTIVITY_SERVICE);

                        String packageName = appContext.getPackageName();
                        // getRunningAppProcesses may return null, which skips the flush for this
                        // round.
                        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();

                        // 遍历进程名确保当前app进程，确保当前app进程处于后台
                        if (appProcesses != null) {
                            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                                // Only the process named after the package counts; while it is not
                                // IMPORTANCE_FOREGROUND a flush is requested every five seconds.
                                if (appProcess.processName.equals(packageName) &&
                                    appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                                    flush();
                                    break;
                                }
                            }
                        }

                        startAppOnBackgroundFlushThread();
                    }
                },
                5000);
    }
}
