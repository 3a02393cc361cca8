package com.yd.elvetia.gameboxlib.impl.model;

/**
 * Place in the play queue as the server reports it; queueWaitTime is in seconds.
 */
public class QueueRankInfoInner {
    public int queueRanking;
    public int playQueueCount;
    public int queueWaitTime;
    public boolean supportPlayQueue;

    @Override
    public String toString() {
        return "QueueRankInfoInner{queueRanking=" + queueRanking + ", playQueueCount=" + playQueueCount
                + ", queueWaitTime=" + queueWaitTime + "}";
    }
}
