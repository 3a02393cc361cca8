/*
 * Holds one game's catalog fields together with the caller's userID and uuid, and is passed
 * between Android components as a Parcelable. The parcel constructor reads the fields in exactly
 * the order writeToParcel writes them.
 */
package com.yd.elvetia.gameboxlib;

import android.os.Parcel;
import android.os.Parcelable;

public class GameInfo implements Parcelable {
    public int gid;
    public String pkgName;  // 包名
    public String name;     // 游戏名
    public String iconUrl;  // icon
    public String downloadUrl;  // 下载链接
    public int playCount;   // 游戏次数
    public int totalTime;   // 总时长
    public int usedTime;    // 已用时长

    public long size; // 文件大小
    public String userID;
    public String uuid;

    public GameInfo() {
    }

    /**
     * The read order must match writeToParcel field for field; a new field has to be added at the
     * same position in both.
     */
    protected GameInfo(Parcel in) {
        gid = in.readInt();
        pkgName = in.readString();
        name = in.readString();
        iconUrl = in.readString();
        downloadUrl = in.readString();
        playCount = in.readInt();
        totalTime = in.readInt();
        usedTime = in.readInt();
        size = in.readLong();
        userID = in.readString();
        uuid = in.readString();
    }

    /**
     * Required by Parcelable to rebuild single instances and arrays from a parcel.
     */
    public static final Creator<GameInfo> CREATOR = new Creator<GameInfo>() {
        @Override
        public GameInfo createFromParcel(Parcel in) {
            return new GameInfo(in);
        }

        @Override
        public GameInfo[] newArray(int size) {
            return new GameInfo[size];
        }
    };

    /**
     * Remaining time: totalTime 60 and usedTime 15 give 45; the result is negative when usedTime
     * exceeds totalTime.
     */
    public int getEffectTime() {
        return totalTime - usedTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(gid);
        dest.writeString(pkgName);
        dest.writeString(name);
        dest.writeString(iconUrl);
        dest.writeString(downloadUrl);
        dest.writeInt(playCount);
        dest.writeInt(totalTime);
        dest.writeInt(usedTime);
        dest.writeLong(size);
        dest.writeString(userID);
        dest.writeString(uuid);
    }
}
