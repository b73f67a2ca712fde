package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI device control. The vibra is a device and is not rebuilt: each call
 * prints one line on standard output that says what the vibra was asked to do.
 */
public class DeviceControl {

    private DeviceControl() {
    }

    /**
     * Level and duration go unchecked here, unlike Nokia UI, which throws IllegalArgumentException
     * out of range.
     */
    public static void startVibra(int level, long duration) {
        System.out.println("Vibra: pulse of " + duration + " ms at level " + level);
    }

    public static void stopVibra() {
        System.out.println("Vibra: stop");
    }
}
