/*
 * Stand-in for the Bluetooth library com.inuker.bluetooth.library, which no registry here serves:
 * written from the app's own calls, working through Android's BLE API.
 */
package com.inuker.bluetooth.library;

public class Constants {
    public static final int REQUEST_SUCCESS = 0;
    public static final int REQUEST_FAILED = -1;

    public static final int STATUS_CONNECTED = 0x10;
    public static final int STATUS_DISCONNECTED = 0x20;
}
