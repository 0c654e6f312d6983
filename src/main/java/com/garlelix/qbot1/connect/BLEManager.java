/*
 * Holds one process-wide link to the robot. getInstance builds it on the Application context,
 * binds BluetoothService and registers a receiver for its connect, disconnect and data broadcasts.
 * Until the binding completes mService is null: connect does nothing, isConnected is false and
 * send reports 11. Each broadcast becomes a message to the one current handler. readFrame decodes
 * data frames and also stores the version and the distance in NormalActivity's static fields.
 */
package com.garlelix.qbot1.connect;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.garlelix.qbot1.Activitys.NormalActivity;
import com.garlelix.qbot1.application.MyApplication;

/**
 * The screens' way to the robot: binds BluetoothService, turns its broadcasts and the robot's
 * frames into messages for the handler given by setHandler: 3 linked, 4 an attempt failed or the
 * link dropped, 6 stop() ended the link, 11 send() while not linked, 20 distance, 21 version,
 * 23 acknowledged, 25 unreadable frame.
 */
public class BLEManager {

    private static BLEManager instance;

    private BluetoothService mService;
    private Handler mHandler;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // init() runs as soon as the binder arrives, before any connect can reach the service.
            mService = ((BluetoothService.BLEBinder) service).getService();
            mService.init();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothService.ACTION_GATT_CONNECTED.equals(action)) {
                sendMessage(3);
            } else if (BluetoothService.ACTION_GATT_DISCONNECTED.equals(action)) {
                sendMessage(4);
            } else if (BluetoothService.ACTION_DATA_AVAILABLE.equals(action)) {
                readFrame(intent.getByteArrayExtra(BluetoothService.EXTRA_DATA));
            }
        }
    };

    private BLEManager(Context context) {
        context.bindService(new Intent(context, BluetoothService.class), mConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothService.ACTION_GATT_CONNECTED);
        filter.addAction(BluetoothService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BluetoothService.ACTION_DATA_AVAILABLE);
        context.registerReceiver(mReceiver, filter);
    }

    /**
     * synchronized so that two threads can't both find instance null and bind the service twice.
     */
    public static synchronized BLEManager getInstance() {
        if (instance == null) {
            instance = new BLEManager(MyApplication.getInstance());
        }
        return instance;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public boolean isConnected() {
        return mService != null && mService.ismConnected();
    }

    /** Starts a link to the device; each new link reads the firmware version anew. */
    public void connect(BluetoothDevice device) {
        // Cleared even when the service is not yet bound, so a version read from an earlier device
        // never stands for the new one.
        NormalActivity.versionNum = 0;
        if (mService != null) {
            mService.connect(device.getAddress());
        }
    }

    public void send(byte[] data) {
        if (isConnected()) {
            mService.write(data);
        } else {
            sendMessage(11);
        }
    }

    public void stop() {
        if (mService != null) {
            mService.disconnect();
        }
        // 6 goes out even when no service is bound, so the screen learns that the link ended
        // either way.
        sendMessage(6);
    }

    /**
     * 55 55 03 05 V: version V; 55 55 03 01 T: action acknowledged; 55 55 04 03 HI LO: distance
     * in cm. Anything not starting with 55 55 is unreadable.
     */
    private void readFrame(byte[] data) {
        // Checks run in order: the header first, then each known code with its minimum length. A
        // 55 55 frame with an unknown code or too few bytes, such as 55 55 03, sends nothing.
        if (data == null || data.length < 2 || data[0] != 0x55 || data[1] != 0x55) {
            sendMessage(25);
        } else if (data.length >= 5 && data[2] == 0x03 && data[3] == 0x05 && data[4] != 0) {
            NormalActivity.versionNum = data[4] & 0xff;
            sendMessage(21);
        } else if (data.length >= 5 && data[2] == 0x03 && data[3] == 0x01) {
            sendMessage(23);
        } else if (data.length >= 6 && data[2] == 0x04 && data[3] == 0x03) {
            // Big-endian: 04 D2 gives 4 × 256 + 210 = 1234.
            NormalActivity.curDistance = (data[4] & 0xff) * 256 + (data[5] & 0xff);
            sendMessage(20);
        }
    }

    private void sendMessage(int what) {
        // The field is read once, so the null check and the call use the same handler even if
        // setHandler runs in between.
        Handler handler = mHandler;
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }
}
