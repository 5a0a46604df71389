package com.quavovia.Roshan;

import java.util.TimerTask;

/** Signs in again after a lost connection; SettingsScreen.resetSession schedules it. */
public final class ReconnectTask extends TimerTask {

    private final ServerLink link;

    public ReconnectTask(ServerLink link) {
        this.link = link;
    }

    public void run() {
        // Skips the try if a sign-in succeeded or reconnecting was cleared in the meantime.
        if (link.reconnecting && !ServerLink.loggedIn) {
            link.reconnect();
        }
    }
}
