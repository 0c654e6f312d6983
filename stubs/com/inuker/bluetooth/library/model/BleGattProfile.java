/*
 * Stand-in for the Bluetooth library com.inuker.bluetooth.library, which no registry here serves:
 * written from the app's own calls, working through Android's BLE API.
 */
package com.inuker.bluetooth.library.model;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

/** The services and characteristics found on a device. */
public class BleGattProfile {
    private final List<BluetoothGattService> services;

    public BleGattProfile(List<BluetoothGattService> services) {
        this.services = services;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (BluetoothGattService service : services) {
            sb.append("Service: ").append(service.getUuid()).append('\n');
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                sb.append("  Characteristic: ").append(characteristic.getUuid()).append('\n');
            }
        }
        return sb.toString();
    }
}
