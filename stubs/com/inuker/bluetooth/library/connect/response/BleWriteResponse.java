/*
 * Stand-in for the Bluetooth library com.inuker.bluetooth.library, which no registry here serves:
 * written from the app's own calls, working through Android's BLE API.
 */
package com.inuker.bluetooth.library.connect.response;

public interface BleWriteResponse {
    void onResponse(int code);
}
