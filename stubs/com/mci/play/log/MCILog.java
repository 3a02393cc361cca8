// Stand-in for the streaming SDK's log switches. Not the real SDK.
package com.mci.play.log;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class MCILog {
    public static final Set<String> logSwitchTypes = new CopyOnWriteArraySet<>();

    public static void addLogSwitchTypes(String types) {
        logSwitchTypes.add(types);
    }
}
