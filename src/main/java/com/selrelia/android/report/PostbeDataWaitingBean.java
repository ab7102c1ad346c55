/*
 * Row type of the wait table, where events stay until a flush moves them to the send table.
 */
package com.selrelia.android.report;

import org.xutils.db.annotation.Table;

/**
 * 待发缓冲区bean
 */
@Table(name = "T_WAIT_QUEUE_NEW")
class PostbeDataWaitingBean extends PostbeDatabaseBean {
    public PostbeDataWaitingBean() {
        super();
    }

    PostbeDataWaitingBean(PostbeData data) {
        super(data);
    }
}
