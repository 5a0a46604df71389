package compat;

import java.util.Timer;

/** The timer the network client schedules its reconnect task on; the two int arguments are unused. */
public final class Resources extends Timer {

    public Resources(int unused, int unused2) {
    }
}
