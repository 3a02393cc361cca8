package com.yd.elvetia.gameboxlib;

/**
 * Place in the play queue as the host app sees it; queueWaitTime is in seconds.
 */
public class QueueRankInfo {
    public GameInfo gameInfo;
    public int queueRanking;
    public int queueWaitTime;

    @Override
    public String toString() {
        return "QueueRankInfo{queueRanking=" + queueRanking + ", queueWaitTime=" + queueWaitTime + "}";
    }
}
