/*
 * Holds a game record as the server sends it, filled by the request parsers through its setters.
 * getRemainingTime derives the play time left from the total and used times. createSimpleObject
 * copies the subset of fields a host app is given into a new public GameInfo, leaving out the
 * banner, description, demo package and snapshot list.
 */
package com.yd.elvetia.gameboxlib.impl.model;

import com.yd.elvetia.gameboxlib.GameInfo;

import java.util.List;

/**
 * A game of the catalogue with everything the server sends; times are in seconds.
 */
public class GameInfoInner {
    /**
     * Sent as "appId", in string form, by the device requests.
     */
    private int gid;
    private String pkgName;
    private String name;
    private int size;
    private String iconUrl;
    private String bannerUrl;
    private String description;
    private String downloadUrl;
    private int playCount;
    /**
     * totalTime and usedTime are both in seconds and feed getRemainingTime.
     */
    private int totalTime;
    private int usedTime;
    /**
     * bannerUrl, description, demoPkgName and snapshotUrl have setters only and are not copied
     * into GameInfo.
     */
    private String demoPkgName;
    private List<String> snapshotUrl;
    private String userID;
    private String uuid;

    public int getGid() {
        return gid;
    }

    public void setGid(int gid) {
        this.gid = gid;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public int getUsedTime() {
        return usedTime;
    }

    public void setUsedTime(int usedTime) {
        this.usedTime = usedTime;
    }

    public String getDemoPkgName() {
        return demoPkgName;
    }

    public void setDemoPkgName(String demoPkgName) {
        this.demoPkgName = demoPkgName;
    }

    public void setSnapshotUrl(List<String> snapshotUrl) {
        this.snapshotUrl = snapshotUrl;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /** Play time left, in seconds. */
    public int getRemainingTime() {
        // For example, 3600 total and 1200 used gives 2400; if usedTime is more than totalTime,
        // the result is negative.
        return totalTime - usedTime;
    }

    /** The fields a host app sees. */
    public GameInfo createSimpleObject() {
        // Builds a new GameInfo on every call and copies 11 fields; strings are shared by
        // reference, and snapshotUrl is not copied.
        GameInfo info = new GameInfo();
        info.gid = gid;
        info.pkgName = pkgName;
        info.name = name;
        info.iconUrl = iconUrl;
        info.downloadUrl = downloadUrl;
        info.playCount = playCount;
        info.totalTime = totalTime;
        info.usedTime = usedTime;
        info.size = size;
        info.userID = userID;
        info.uuid = uuid;
        return info;
    }
}
