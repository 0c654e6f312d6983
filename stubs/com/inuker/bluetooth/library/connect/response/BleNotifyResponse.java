/*
 * Stand-in for the Bluetooth library com.inuker.bluetooth.library, which no registry here serves:
 * written from the app's own calls, working through Android's BLE API.
 */
package com.inuker.bluetooth.library.connect.response;

import java.util.UUID;

public interface BleNotifyResponse {
    void onNotify(UUID service, UUID character, byte[] value);

    void onResponse(int code);
}
