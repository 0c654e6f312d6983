/*
 * Keeps the Application instance and a single BluetoothClient in static fields, both set in
 * onCreate; the getters return null until the framework has run onCreate.
 */
package com.garlelix.qbot1.application;

import android.app.Application;

import com.inuker.bluetooth.library.BluetoothClient;

public class MyApplication extends Application {

    private static MyApplication instance;
    private static BluetoothClient mClient;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mClient = new BluetoothClient(this);
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static BluetoothClient getmClient() {
        return mClient;
    }
}
