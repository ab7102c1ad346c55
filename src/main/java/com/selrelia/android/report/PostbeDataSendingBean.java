/*
 * Row type of the send table; it has the wait bean's columns, and only the table name differs.
 */
package com.selrelia.android.report;

import org.xutils.db.annotation.Table;

/**
 * 发送队列bean
 */
@Table(name = "T_SEND_QUEUE_NEW")
class PostbeDataSendingBean extends PostbeDatabaseBean {
    public PostbeDataSendingBean() {
        super();
    }

    PostbeDataSendingBean(PostbeData data) {
        super(data);
    }
}
