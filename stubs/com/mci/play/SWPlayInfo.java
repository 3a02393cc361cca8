// Stand-in for the streaming SDK's play settings. Not the real SDK.
package com.mci.play;

public class SWPlayInfo {

    /** One picture quality level of the stream. */
    public static class VideoLevel {
        public int gop;
        public int bitrate;
        public int encodeType;
        public int maxDescentFrame;
        public int minDescentFrame;
        public int maxFrameRate;
        public int minFrameRate;
        public int resolution;
        public int resolutionLevel;
        public int sound;
    }
}
