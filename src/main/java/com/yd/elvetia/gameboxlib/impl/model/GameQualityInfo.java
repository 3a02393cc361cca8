/*
 * Holds one picture quality level of a game stream as plain fields, along with the JSON it came
 * from. game2SWPlayer copies the fields into the streaming SDK's VideoLevel, which DeviceControl's
 * level setters work with. Any field whose setter is never called stays 0.
 */
package com.yd.elvetia.gameboxlib.impl.model;

import com.mci.play.SWPlayInfo;

import org.json.JSONObject;

/**
 * One picture quality level of a game's stream.
 */
public class GameQualityInfo {
    /**
     * Kept beside the parsed fields; the conversion below does not read it.
     */
    private JSONObject raw;
    private int GOP;
    private int bitRate;
    private int compressionType;
    private int maxDescentFrame;
    private int minDescentFrame;
    private int maxFrameRate;
    private int minFrameRate;
    private int resolution;
    private int resolutionLevel;
    private int sound;

    public void setRaw(JSONObject raw) {
        this.raw = raw;
    }

    public void setGOP(int GOP) {
        this.GOP = GOP;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setCompressionType(int compressionType) {
        this.compressionType = compressionType;
    }

    public void setMaxDescentFrame(int maxDescentFrame) {
        this.maxDescentFrame = maxDescentFrame;
    }

    public void setMinDescentFrame(int minDescentFrame) {
        this.minDescentFrame = minDescentFrame;
    }

    public void setMaxFrameRate(int maxFrameRate) {
        this.maxFrameRate = maxFrameRate;
    }

    public void setMinFrameRate(int minFrameRate) {
        this.minFrameRate = minFrameRate;
    }

    /**
     * resolution is the only field with a getter besides being passed through the conversion.
     */
    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public void setResolutionLevel(int resolutionLevel) {
        this.resolutionLevel = resolutionLevel;
    }

    public void setSound(int sound) {
        this.sound = sound;
    }

    /** The level as the streaming SDK takes it. */
    public SWPlayInfo.VideoLevel game2SWPlayer() {
        // A new VideoLevel is made on each call. Some names differ between the two types: GOP maps
        // to gop, bitRate to bitrate and compressionType to encodeType.
        SWPlayInfo.VideoLevel level = new SWPlayInfo.VideoLevel();
        level.gop = GOP;
        level.bitrate = bitRate;
        level.encodeType = compressionType;
        level.maxDescentFrame = maxDescentFrame;
        level.minDescentFrame = minDescentFrame;
        level.maxFrameRate = maxFrameRate;
        level.minFrameRate = minFrameRate;
        level.resolution = resolution;
        level.resolutionLevel = resolutionLevel;
        level.sound = sound;
        return level;
    }
}
