/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui) under MicroEmulator: a computer has no
 * vibrator, so each request is reported on standard output.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    /**
     * An out-of-range frequency or duration is not rejected here, unlike Nokia's startVibra, which
     * throws.
     */
    public static void startVibra( int frequency, long duration ) {
        System.out.println( "DeviceControl: vibrate " + duration + " ms at " + frequency );
    }
}
