// Stand-in for the streaming SDK's video view: a plain View, nothing is rendered. Not the real SDK.
package com.mci.play;

import android.app.Activity;
import android.view.View;

public class MCISdkView extends View {
    public MCISdkView(Activity activity) {
        super(activity);
    }
}
