/*
 * Keeps one Bluetooth LE link to a device through the shared client from MyApplication, and
 * reports its state to the rest of the app as broadcasts. Callers bind through BLEBinder and call
 * init() before connect(). When connect() succeeds, it records the device, registers the status
 * listener and subscribes to notifications. A failed attempt or a dropped link clears mConnected,
 * and connectDeviceIfNeeded() then connects again to the recorded device. Notifications are
 * rebroadcast as ACTION_DATA_AVAILABLE with the raw bytes. write() and disconnect() read the
 * recorded device, so they need a connect that has already succeeded.
 */
package com.garlelix.qbot1.connect;

import static com.inuker.bluetooth.library.Constants.REQUEST_SUCCESS;
import static com.inuker.bluetooth.library.Constants.STATUS_CONNECTED;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.utils.BluetoothLog;
import com.inuker.bluetooth.library.utils.ByteUtils;
import com.garlelix.qbot1.application.MyApplication;
import com.garlelix.qbot1.uitls.LogUtil;

import java.util.UUID;

public class BluetoothService extends Service {
	private static final String TAG = BluetoothService.class.getSimpleName();
	public final static String ACTION_GATT_CONNECTED = "com.garlelix.robot.le.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.garlelix.robot.le.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_DATA_AVAILABLE = "com.garlelix.robot.le.ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA = "com.garlelix.robot.le.EXTRA_DATA";

	private final static String BLE_NAME = "com.garlelix.robot.le";
	/**
	 * Written by the connect callback, the status listener and disconnect();
	 * connectDeviceIfNeeded() reads it to decide whether to reconnect.
	 */
	private boolean mConnected = false;
	/**
	 * Set only when a connect succeeds and never cleared here, so it keeps the last connected
	 * device as the target for reconnects, writes and disconnects.
	 */
	private BluetoothDevice bluetoothDevice;
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Assigned in onCreate(); uuidWrite and uuidNotify hold the same value, so commands go out on
	 * the same characteristic that notifications come in on.
	 */
	UUID uuidService, uuidWrite, uuidNotify;

	public boolean ismConnected() {
		return mConnected;
	}

	public void setmConnected(boolean mConnected) {
		this.mConnected = mConnected;
	}

	/** <服务连接状态的监听> */
	private final BleConnectStatusListener mConnectStatusListener = new BleConnectStatusListener() {

		@Override
		public void onConnectStatusChanged(String mac, int status) {
			// Every status other than connected is treated as a disconnect.
			if (status == STATUS_CONNECTED) {
				Log.e(TAG, "--------连接成功1");
				mConnected = true;
				sendBroadcast(ACTION_GATT_CONNECTED);
			} else {
				Log.e(TAG, "----------连接失败1");
				mConnected = false;
				sendBroadcast(ACTION_GATT_DISCONNECTED);
			}
			// After a drop, mConnected is false and the device is recorded, so this starts a new
			// connect().
			connectDeviceIfNeeded();
		}
	};

	/** <这个监听是实时监听数据的返回> */
	private final BleNotifyResponse mNotifyRsp = new BleNotifyResponse() {

		@Override
		public void onNotify(UUID service, UUID character, byte[] value) {
			// Notifications from any other service or characteristic are ignored.
			if (service.equals(uuidService) && character.equals(uuidNotify)) {
				Log.e(TAG, "蓝牙接收的返回值：" + ByteUtils.byteToString(value));
				// An empty array sends the intent without EXTRA_DATA.
				sendBroadcast(value, ACTION_DATA_AVAILABLE);
			}
		}

		@Override
		public void onResponse(int code) {
			// This reports whether the notify subscription itself was set up, not a received
			// value.
			if (code == REQUEST_SUCCESS) {
				Log.e(TAG, "接收返回值成功");
			} else {
				Log.e(TAG, "接收返回值失败");
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		uuidService = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
		uuidWrite = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
		uuidNotify = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	}

	/** < 初始化蓝牙设备 > */
	public boolean init() {
		// Get a reference to BluetoothAdapter through BluetoothManager.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				LogUtil.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		// The adapter is fetched again on each call, even though the manager is cached after the
		// first one.
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			LogUtil.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	public class BLEBinder extends Binder {
		public BluetoothService getService() {
			return BluetoothService.this;
		}
	}

	private final BLEBinder mBinder = new BLEBinder();

	public void connect(final String address) {
		// Without init() the adapter is null, so connect() returns here and nothing is broadcast.
		if (mBluetoothAdapter == null || address == null) {
			LogUtil.e(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return;
		}

		// These options apply to each connect() call; the library retries up to 3 times within one
		// call, and each reconnect starts a fresh call with the same limits.
		BleConnectOptions options = new BleConnectOptions.Builder().setConnectRetry(3) // 连接如果失败重试3次
				.setConnectTimeout(20000) // 连接超时20s
				.setServiceDiscoverRetry(3) // 发现服务如果失败重试3次
				.setServiceDiscoverTimeout(10000) // 发现服务超时10s
				.build();
		MyApplication.getmClient().connect(address, options, new BleConnectResponse() {
			@Override
			public void onResponse(int code, BleGattProfile profile) {
				BluetoothLog.v(String.format("profile:\n%s", profile));
				if (code == REQUEST_SUCCESS) {
					Log.e(TAG, "-------连接成功");
					mConnected = true;
					// The device is recorded before the listeners are registered, so later status
					// callbacks, reconnects and writes use this address.
					bluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
					// 注册连接状态监听
					MyApplication.getmClient().registerConnectStatusListener(address, mConnectStatusListener);
					// 注册接收服务
					MyApplication.getmClient().notify(address, uuidService, uuidNotify, mNotifyRsp);
					sendBroadcast(ACTION_GATT_CONNECTED);
				} else {
					Log.e(TAG, "-------连接失败");
					mConnected = false;
					sendBroadcast(ACTION_GATT_DISCONNECTED);
					// If an earlier connect had succeeded, bluetoothDevice is still set, so the
					// call below starts another attempt. Attempts repeat while mConnected stays
					// false.
					MyApplication.getmClient().unregisterConnectStatusListener(address, mConnectStatusListener);
				}
				connectDeviceIfNeeded();
			}
		});
	}

	private void connectDeviceIfNeeded() {
		if (!mConnected && bluetoothDevice != null) {

			connect(bluetoothDevice.getAddress());
		}
	}

	/**
	 * Once the listener is unregistered, status changes can no longer trigger
	 * connectDeviceIfNeeded(). The recorded device is kept.
	 */
	public void disconnect() {
		Log.e(TAG, "断开连接");
		MyApplication.getmClient().disconnect(bluetoothDevice.getAddress());
		mConnected = false;
		MyApplication.getmClient().unregisterConnectStatusListener(bluetoothDevice.getAddress(), mConnectStatusListener);
	}

	public void write(byte[] cmd) {
		// The result is only logged; the caller gets no success or failure.
		MyApplication.getmClient().write(bluetoothDevice.getAddress(), uuidService, uuidWrite, cmd, new BleWriteResponse() {
			@Override
			public void onResponse(int code) {
				if (code == REQUEST_SUCCESS) {
					Log.e(TAG, "数据发送成功");
				} else {
					Log.e(TAG, "数据发送失败");
				}

			}
		});
	}

	@Override
	public boolean stopService(Intent name) {
		return super.stopService(name);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The device is null if no connect ever succeeded. Its link, or a reconnect still pending,
		// ends with the service.
		if (bluetoothDevice != null) {
			// The link is closed and the listener dropped, so no status callback can start a
			// reconnect after the service is gone.
			MyApplication.getmClient().disconnect(bluetoothDevice.getAddress());
			MyApplication.getmClient().unregisterConnectStatusListener(bluetoothDevice.getAddress(), mConnectStatusListener);
		}
	}

	private void sendBroadcast(String action) {
		sendBroadcast(action, null);
	}

	private void sendBroadcast(String action, String sendValue) {
		Intent intent = new Intent(action);
		// A null or empty string adds no extra, so receivers see only the action.
		if (!TextUtils.isEmpty(sendValue)) {
			intent.putExtra(EXTRA_DATA, sendValue);
		}
		sendBroadcast(intent);
	}

	private void sendBroadcast(byte[] sendValue, String actionAvailable) {
		final Intent intent = new Intent(actionAvailable);
		// A null array would throw here; the notify path passes the library's value.
		if (sendValue.length > 0) {
			intent.putExtra(EXTRA_DATA, sendValue);
		}
		sendBroadcast(intent);

	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// The same binder is returned for every bind, so all clients reach this one instance.
		return mBinder;
	}

}
