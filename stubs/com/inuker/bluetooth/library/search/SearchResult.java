/*
 * Stand-in for the Bluetooth library com.inuker.bluetooth.library, which no registry here serves:
 * written from the app's own calls, working through Android's BLE API.
 */
package com.inuker.bluetooth.library.search;

import android.bluetooth.BluetoothDevice;

public class SearchResult {
    private final BluetoothDevice device;

    public SearchResult(BluetoothDevice device) {
        this.device = device;
    }

    public String getAddress() {
        return device.getAddress();
    }
}
