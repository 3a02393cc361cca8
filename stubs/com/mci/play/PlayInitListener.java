// Stand-in for the streaming SDK's init callback. Not the real SDK.
package com.mci.play;

public interface PlayInitListener {
    /** code 0 is success. */
    void initCallBack(int code, String message);
}
