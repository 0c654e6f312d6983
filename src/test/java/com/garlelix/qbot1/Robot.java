/*
 * Fakes the robot's side of a BLE link on Robolectric's Bluetooth shadows. The constructor hooks
 * the device so each connectGatt to it passes through serve, which offers one service with one
 * writable, notifiable characteristic and wraps the app's gatt callback to record every written
 * value in frames. Tests then move the link with link, linkUp, fail and drop, push notifications
 * with say, and inspect frames with count and frame. gatt, characteristic and app are set together
 * by serve, so they always belong to the latest gatt; linkUp, drop and say need serve to have run
 * at least once.
 */
package com.garlelix.qbot1;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import com.garlelix.qbot1.Activitys.DrawLineActivity;
import com.garlelix.qbot1.Activitys.NormalActivity;
import com.garlelix.qbot1.Activitys.StartActivity;
import com.garlelix.qbot1.connect.BLEManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** The robot, played through Robolectric's Bluetooth shadows; it records each frame the app writes. */
class Robot {
    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor, which an app writes to turn
     * notifications on.
     */
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final BluetoothDevice device;
    /**
     * The app's resend threads can add frames while a test reads them, so iteration must hold the
     * list's lock, as count does.
     */
    final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattCallback app;

    Robot(String mac, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // Robolectric calls serve with each new BluetoothGatt that connectGatt makes for this
        // device.
        shadowOf(device).setGattConnectionInterceptor(this::serve);
    }

    /**
     * Clears what the app keeps in static fields between tests, once the resend and poll threads
     * of earlier tests have seen that nothing is pending and ended.
     */
    static void reset() throws Exception {
        // The values set before the 700 ms wait are what the old threads see; those set after it
        // are what the next test starts with.
        NormalActivity.cmdTypeSave = NormalActivity.UNDEFINE_CMD;
        NormalActivity.versionNum = 1;
        NormalActivity.isConnected = false;
        Thread.sleep(700);
        // Nulling the private static instance by reflection drops the BLEManager the last test
        // used.
        Field instance = BLEManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        NormalActivity.versionNum = 0;
        NormalActivity.curDistance = 65535;
        DrawLineActivity.isConnected = false;
        StartActivity.connectBluetoothAuto = true;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void serve(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        ch.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(ch);
        // Registering the service lets discoverServices on this gatt find it; allowing
        // notification on ch lets the app's setCharacteristicNotification accept it.
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(ch);
        final BluetoothGattCallback appCallback = shadowOf(newGatt).getGattCallback();
        // Only connection changes, discovery and writes are passed on; other callbacks, such as
        // descriptor writes, stop at this wrapper.
        shadowOf(newGatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Cloned because the characteristic's value is overwritten by the next write;
                // recorded before the app hears that the write finished.
                frames.add(c.getValue().clone());
                appCallback.onCharacteristicWrite(g, c, status);
            }
        });
        gatt = newGatt;
        characteristic = ch;
        app = appCallback;
    }

    int gattCount() {
        return shadowOf(device).getBluetoothGatts().size();
    }

    /** Hands the robot's advertisement to every running scan. */
    void advertise() {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(new byte[] {2, 1, 6}), -40, 0L);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Iterates a copy, since a callback can stop its scan and change the list while the loop
        // runs.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        idle();
    }

    /** The app links to the robot through BLEManager, and the link comes up. */
    void link() {
        // linkUp needs gatt from serve, so connect must have reached connectGatt by the time it
        // returns.
        BLEManager.getInstance().connect(device);
        linkUp();
    }

    void linkUp() {
        // idle then runs what the connection change posted to the main thread, such as service
        // discovery and the app's responses.
        shadowOf(gatt).notifyConnection(device.getAddress());
        idle();
    }

    /** The latest connect attempt fails. */
    void fail() {
        // The status is not GATT_SUCCESS, so the change reads as a failure rather than a clean
        // disconnect.
        shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        idle();
    }

    void drop() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
        idle();
    }

    boolean linked() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    /** The robot notifies a frame. */
    void say(int... bytes) {
        byte[] value = frame(bytes);
        characteristic.setValue(value);
        // Calls the app's callback directly on this thread; the value is set on the characteristic
        // first because the default three-argument onCharacteristicChanged calls the older
        // two-argument one, which reads it from there.
        app.onCharacteristicChanged(gatt, characteristic, value);
        idle();
    }

    /**
     * Matches by content; e.g. after two writes of 0x55 0x55 0x03 0x01 0x08, count(0x55, 0x55,
     * 0x03, 0x01, 0x08) gives 2.
     */
    int count(int... bytes) {
        byte[] wanted = frame(bytes);
        int n = 0;
        synchronized (frames) {
            for (byte[] f : frames) {
                if (Arrays.equals(f, wanted)) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Keeps only the low 8 bits of each int, so 0xFF becomes byte -1 and 0x155 the same byte as
     * 0x55.
     */
    static byte[] frame(int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        return value;
    }
}
