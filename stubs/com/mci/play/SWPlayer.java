// Stand-in for the streaming SDK's player, handed to the session listener; it renders nothing.
// Not the real SDK.
package com.mci.play;

public class SWPlayer {
    public final MCISdkView view;

    public SWPlayer(MCISdkView view) {
        this.view = view;
    }
}
