/*
 * Stand-in for the Bluetooth library com.inuker.bluetooth.library, which no registry here serves:
 * written from the app's own calls, working through Android's BLE API.
 */
package com.inuker.bluetooth.library;

import static com.inuker.bluetooth.library.Constants.REQUEST_FAILED;
import static com.inuker.bluetooth.library.Constants.REQUEST_SUCCESS;
import static com.inuker.bluetooth.library.Constants.STATUS_CONNECTED;
import static com.inuker.bluetooth.library.Constants.STATUS_DISCONNECTED;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * LE search, connect, notify, write and disconnect by device address. Android calls GATT
 * callbacks on its own threads; every response and status change is handed to the caller posted
 * on the main thread, never from inside the caller's own call.
 */
public class BluetoothClient {

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private final Map<String, List<BleConnectStatusListener>> statusListeners = new HashMap<>();
    private Search search;

    public BluetoothClient(Context context) {
        this.context = context;
    }

    public void search(SearchRequest request, SearchResponse response) {
        stopSearch();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            mainHandler.post(response::onSearchStopped);
            return;
        }
        search = new Search(scanner, request, response);
        search.start();
    }

    public void stopSearch() {
        if (search != null) {
            search.cancel();
            search = null;
        }
    }

    public void connect(String mac, BleConnectOptions options, BleConnectResponse response) {
        Connection old = connections.remove(mac);
        if (old != null) {
            old.close();
        }
        Connection connection = new Connection(mac, options, response);
        connections.put(mac, connection);
        connection.attempt();
    }

    public void disconnect(String mac) {
        Connection connection = connections.remove(mac);
        if (connection != null) {
            connection.close();
        }
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        synchronized (statusListeners) {
            List<BleConnectStatusListener> listeners = statusListeners.get(mac);
            if (listeners == null) {
                listeners = new ArrayList<>();
                statusListeners.put(mac, listeners);
            }
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
        synchronized (statusListeners) {
            List<BleConnectStatusListener> listeners = statusListeners.get(mac);
            if (listeners != null) {
                listeners.remove(listener);
            }
        }
    }

    /** Enables notifications on the characteristic; each changed value goes to onNotify. */
    public void notify(String mac, UUID service, UUID character, final BleNotifyResponse response) {
        Connection connection = connections.get(mac);
        boolean ok = false;
        if (connection != null) {
            synchronized (connection) {
                BluetoothGattCharacteristic characteristic = connection.characteristic(service, character);
                ok = characteristic != null && connection.gatt.setCharacteristicNotification(characteristic, true);
                if (ok) {
                    connection.notifyResponses.put(service + "/" + character, response);
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        connection.gatt.writeDescriptor(descriptor);
                    }
                }
            }
        }
        // Success is posted as soon as the descriptor write has been started, before the device
        // confirms it, whereas the library replies only after that descriptor write completes.
        final int code = ok ? REQUEST_SUCCESS : REQUEST_FAILED;
        mainHandler.post(() -> response.onResponse(code));
    }

    public void write(String mac, UUID service, UUID character, byte[] value, final BleWriteResponse response) {
        Connection connection = connections.get(mac);
        boolean ok = false;
        if (connection != null) {
            synchronized (connection) {
                BluetoothGattCharacteristic characteristic = connection.characteristic(service, character);
                if (characteristic != null) {
                    connection.writeResponses.add(response);
                    characteristic.setValue(value);
                    // Android refuses a new GATT operation while another is pending, so a write
                    // sent right after notify or another write usually fails at once here; the
                    // library queues each device's requests and runs them one at a time.
                    ok = connection.gatt.writeCharacteristic(characteristic);
                    if (!ok) {
                        connection.writeResponses.remove(response);
                    }
                }
            }
        }
        if (!ok) {
            mainHandler.post(() -> response.onResponse(REQUEST_FAILED));
        }
    }

    private List<BleConnectStatusListener> listenersOf(String mac) {
        synchronized (statusListeners) {
            List<BleConnectStatusListener> listeners = statusListeners.get(mac);
            return listeners == null ? new ArrayList<BleConnectStatusListener>() : new ArrayList<>(listeners);
        }
    }

    /** Tells the given listeners of a status change, those still registered when it arrives. */
    private void statusChanged(final String mac, final List<BleConnectStatusListener> listeners, final int status) {
        mainHandler.post(() -> {
            for (BleConnectStatusListener listener : listeners) {
                if (listenersOf(mac).contains(listener)) {
                    listener.onConnectStatusChanged(mac, status);
                }
            }
        });
    }

    /** Runs the request's scans one after another; run() ends each. */
    private class Search extends ScanCallback implements Runnable {
        private final BluetoothLeScanner scanner;
        private final SearchResponse response;
        private final int duration;
        private int remaining;

        Search(BluetoothLeScanner scanner, SearchRequest request, SearchResponse response) {
            this.scanner = scanner;
            this.response = response;
            duration = request.getDuration();
            remaining = request.getTimes();
        }

        void start() {
            mainHandler.post(response::onSearchStarted);
            scanner.startScan(this);
            mainHandler.postDelayed(this, duration);
        }

        @Override
        public void run() {
            scanner.stopScan(this);
            if (--remaining > 0) {
                scanner.startScan(this);
                mainHandler.postDelayed(this, duration);
            } else {
                search = null;
                response.onSearchStopped();
            }
        }

        void cancel() {
            mainHandler.removeCallbacks(this);
            scanner.stopScan(this);
            mainHandler.post(response::onSearchCanceled);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Only the device is kept, whereas the library's SearchResult also carries the signal
            // strength and scan record.
            final SearchResult found = new SearchResult(result.getDevice());
            mainHandler.post(() -> {
                if (search == Search.this) {
                    response.onDeviceFounded(found);
                }
            });
        }
    }

    /**
     * One link: connect attempts and service discovery within the options' retries and timeouts,
     * then notifications and writes. The callbacks of a gatt that is no longer this link's own are
     * ignored.
     */
    private class Connection extends BluetoothGattCallback {
        private final String mac;
        private final BleConnectOptions options;
        private BleConnectResponse response;
        private volatile BluetoothGatt gatt;
        private volatile boolean connected;
        private boolean discovering;
        private int connectTries;
        private int discoverTries;
        private final Map<String, BleNotifyResponse> notifyResponses = new ConcurrentHashMap<>();
        private final Queue<BleWriteResponse> writeResponses = new ConcurrentLinkedQueue<>();
        private final Runnable timeout = this::onTimeout;

        Connection(String mac, BleConnectOptions options, BleConnectResponse response) {
            this.mac = mac;
            this.options = options;
            this.response = response;
        }

        void attempt() {
            discovering = false;
            discoverTries = 0;
            gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).connectGatt(context, false, this);
            mainHandler.postDelayed(timeout, options.getConnectTimeout());
        }

        BluetoothGattCharacteristic characteristic(UUID service, UUID character) {
            BluetoothGattService gattService = connected ? gatt.getService(service) : null;
            return gattService == null ? null : gattService.getCharacteristic(character);
        }

        private void discover() {
            discovering = true;
            if (gatt.discoverServices()) {
                mainHandler.postDelayed(timeout, options.getServiceDiscoverTimeout());
            } else {
                discoverFailed();
            }
        }

        private void discoverFailed() {
            if (discoverTries++ < options.getServiceDiscoverRetry()) {
                discover();
            } else {
                attemptFailed();
            }
        }

        private void attemptFailed() {
            mainHandler.removeCallbacks(timeout);
            release();
            if (connectTries++ < options.getConnectRetry()) {
                attempt();
            } else {
                connections.remove(mac, this);
                respond(REQUEST_FAILED, null);
            }
        }

        private void onTimeout() {
            if (discovering) {
                discoverFailed();
            } else {
                attemptFailed();
            }
        }

        private void release() {
            BluetoothGatt old = gatt;
            gatt = null;
            if (old != null) {
                old.close();
            }
        }

        private void respond(int code, BleGattProfile profile) {
            BleConnectResponse pending = response;
            response = null;
            if (pending != null) {
                pending.onResponse(code, profile);
            }
        }

        /** Ends the link at the caller's request. */
        void close() {
            mainHandler.removeCallbacks(timeout);
            BluetoothGatt old = gatt;
            if (old != null) {
                old.disconnect();
            }
            synchronized (this) {
                release();
            }
            if (connected) {
                connected = false;
                statusChanged(mac, listenersOf(mac), STATUS_DISCONNECTED);
            }
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            mainHandler.post(() -> {
                if (g != gatt) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!connected && !discovering) {
                        mainHandler.removeCallbacks(timeout);
                        discover();
                    }
                } else if (connected) {
                    connected = false;
                    synchronized (Connection.this) {
                        release();
                    }
                    statusChanged(mac, listenersOf(mac), STATUS_DISCONNECTED);
                } else {
                    attemptFailed();
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            mainHandler.post(() -> {
                if (g != gatt || connected) {
                    return;
                }
                mainHandler.removeCallbacks(timeout);
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    discoverFailed();
                    return;
                }
                connected = true;
                discovering = false;
                List<BleConnectStatusListener> listeners = listenersOf(mac);
                respond(REQUEST_SUCCESS, new BleGattProfile(gatt.getServices()));
                statusChanged(mac, listeners, STATUS_CONNECTED);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            final BleWriteResponse pending = writeResponses.poll();
            final int code = status == BluetoothGatt.GATT_SUCCESS ? REQUEST_SUCCESS : REQUEST_FAILED;
            if (pending != null) {
                mainHandler.post(() -> pending.onResponse(code));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            final UUID service = characteristic.getService().getUuid();
            final UUID character = characteristic.getUuid();
            final byte[] value = characteristic.getValue().clone();
            mainHandler.post(() -> {
                BleNotifyResponse notifyResponse = notifyResponses.get(service + "/" + character);
                if (g == gatt && notifyResponse != null) {
                    notifyResponse.onNotify(service, character, value);
                }
            });
        }
    }
}
