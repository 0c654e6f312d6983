/*
 * Finds nearby BLE devices and connects to one, either when the user taps it in the list or
 * automatically when auto mode is on and a scanned name contains "Qbot". onCreate restores the
 * scan mode from scanmode.dat, registers the disconnect receiver and starts a scan.
 * mSearchResponse fills devices and may start a connection, and onDeviceSelected hands the device
 * to BLEManager. BLEManager's messages reach MsgCallBack through the handler set in onResume.
 * After a connection, a version command is resent by the 500 ms timer and by versionThread until
 * NormalActivity.versionNum is nonzero; on timeout the activity drops back to manual scanning.
 */
package com.garlelix.qbot1.Activitys;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.garlelix.qbot1.R;
import com.garlelix.qbot1.application.MyApplication;
import com.garlelix.qbot1.connect.BLEManager;
import com.garlelix.qbot1.uitls.LogUtil;
import com.garlelix.qbot1.widget.PromptDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothActivity extends TitleActivity {

    private static final String TAG = BluetoothActivity.class.getSimpleName();

    /**
     * Singleton fetched again in each onResume, so it is null until the first resume.
     */
    private BLEManager bleManager;
    private boolean isConnected = false;
    MyReceiver myReceiver = null;
    private Handler mHandler;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Devices shown in the list; BluetoothDataAdapter reads it directly, so callers must call
     * notifyDataSetChanged after changing it.
     */
    private ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
    /**
     * A single timer, started in onCreate and cancelled in onDestroy; its task runs on the timer
     * thread, not the UI thread.
     */
    private Timer timer = new Timer();
    private TextView connectText;
    private LinearLayout llBleList;
    private ListView bleList;
    BluetoothDataAdapter bleListAdapter;
    private String address;
    private Switch scanModeSwitch;
    /**
     * Written on the UI thread and read by the timer thread; while true, each 500 ms tick sends
     * the version command.
     */
    private boolean startReadingVersion = false;
    /**
     * Timer ticks spent waiting for a version; it is reset to 0 on success or timeout.
     */
    private int readCnt = 0;
    /**
     * True means auto mode (the list is hidden and the first matching "Qbot" device is connected);
     * loaded from and saved to scanmode.dat.
     */
    private boolean autoScanFlag = false;
    /**
     * Stays true until onCreate has wired the switch; only after that does a mode change also
     * empty devices.
     */
    private boolean setScanModeFlag = true;
    /**
     * Set before an automatic connect so that repeated scan results for the same device do not
     * start more connects; cleared by messages 3, 4 and 22.
     */
    private boolean isConnecting = false;
    private ProgressDialog progressDialog;
    private static final int RETRY_TIMES = 3; // 连接失败后的重试次数
    /**
     * Retries used for the current device; message 4 increments it and message 3 resets it.
     */
    private int connectTimes = 0;
    /**
     * Last device handed to BLEManager, kept so that message 5 can reconnect it and the receiver
     * can name it.
     */
    private BluetoothDevice mBluetoothDevice;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);

        // Handler on the main looper, so MsgCallBack can touch views even when messages come from
        // other threads.
        mHandler = new Handler(new MsgCallBack());
        SetTimerTask500ms();

        showLogo(true);
        setLeftBtn(true);
        showLeftBtn(true);
        setRightBtn(true);
        showRightBtn(true);

        llBleList = (LinearLayout) findViewById(R.id.ll_blelist);
        bleList = (ListView) findViewById(R.id.ble_list);
        connectText = (TextView) findViewById(R.id.connect_status);
        scanModeSwitch = (Switch) findViewById(R.id.scanSwitch);

        // Must run before the switch is initialised below, because it sets autoScanFlag from the
        // saved file.
        ReadScanMode();

        myReceiver = new MyReceiver();
        IntentFilter ftFilter = new IntentFilter();
        ftFilter.addAction("com.garlelix.robot.le.ACTION_GATT_DISCONNECTED");
        registerReceiver(myReceiver, ftFilter);

        // The listener is registered only after this block, so these setChecked calls only sync
        // the UI and do not save anything.
        if (autoScanFlag) {
            scanModeSwitch.setChecked(true);
            llBleList.setVisibility(View.GONE);
        } else {
            scanModeSwitch.setChecked(false);
            llBleList.setVisibility(View.VISIBLE);
        }

        scanModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)//匹配模式
                {
                    autoScanFlag = true;
                    StartActivity.connectBluetoothAuto = true;
                    llBleList.setVisibility(View.GONE);
                } else//扫描模式
                {
                    autoScanFlag = false;
                    StartActivity.connectBluetoothAuto = false;
                    llBleList.setVisibility(View.VISIBLE);
                }
                if (!setScanModeFlag) {
                    devices.clear();
                }


                saveScanMode();
            }

        });

        // bluetooth
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mayRequestLocation();
        setScanModeFlag = false;
        progressDialog = new ProgressDialog(this);
        // Example: the file says mode 1, so the switch is on, but
        // StartActivity.connectBluetoothAuto is false; unchecking fires the listener, which sets
        // autoScanFlag false, shows the list and rewrites the file as mode 0.
        if (!StartActivity.connectBluetoothAuto) {
            scanModeSwitch.setChecked(false);
        }

        bleListAdapter = new BluetoothDataAdapter(this);
        bleList.setAdapter(bleListAdapter);
        bleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                onDeviceSelected(devices.get(position));
            }
        });

        // The scan starts whether or not the location permission asked for above has been granted
        // yet.
        searchDevice();

    }

    /**
     * Handles clicks on views that name this method; only scan_again is handled, and it empties
     * the list before a new scan starts.
     */
    public void doClick(View v) {

        switch (v.getId()) {

            case R.id.scan_again:
                devices.clear();
                bleListAdapter.notifyDataSetChanged();
                searchDevice();
                break;
        }
    }

    /**
     * 创建一个透明度渐变动画效果
     */
    private void setAlphaAnimation(View v, float start, float end) {
        // Animates alpha from start to end over 1.5 s and keeps the end value, so the view stays
        // at that alpha afterwards.
        Animation anima = new AlphaAnimation(start, end);
        anima.setDuration(1500);// 动画时间
        anima.setFillAfter(true);// 设置保持动画最后的状态
        v.startAnimation(anima);// 开始动画
    }

    @Override
    public void onResume() {
        super.onResume();

        bleManager = BLEManager.getInstance();
        // Refreshes isConnected in case the connection changed while the activity was paused, and
        // sends BLEManager's messages to this screen's handler.
        isConnected = bleManager.isConnected();
        bleManager.setHandler(mHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "onResume");
        MyApplication.getmClient().stopSearch();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("TAG", "BluetoothActivity onDestroy");
        MyApplication.getmClient().stopSearch();
        // Without this cancel the timer thread would outlive the activity.
        timer.cancel();
        unregisterReceiver(myReceiver);
        progressDialog.dismiss();
    }

    private void mayRequestLocation() {
        // On API 23 and later, BLE scan results need location permission; the request uses code 0
        // and the method returns without waiting for the answer.
        if (Build.VERSION.SDK_INT >= 23) {
            int locationPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (locationPermission != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Toast.makeText(this, getString(R.string.open_bluetooth_title), Toast.LENGTH_LONG).show();
                }
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                        0);
                return;
            } else {
                Log.e(TAG, "***权限已开启");
            }
        } else {
            Log.e(TAG, "****系统版本小于23");
        }
    }

    /**
     * Polls every 500 ms from the start. Example: once versionNum stays 0, each tick sends the
     * command and increments readCnt; on the 11th tick readCnt becomes 11 (> 10), so after about
     * 5.5 s it resets and posts 22 to the handler.
     */
    private void SetTimerTask500ms() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (startReadingVersion) {
                    {
                        if (NormalActivity.versionNum == 0) {
                            sendVersionCmd();
                            readCnt++;
                        } else {
                            startReadingVersion = false;
                            readCnt = 0;
                        }

                        if (readCnt > 10) {
                            readCnt = 0;
                            startReadingVersion = false;
                            Message msg = new Message();
                            msg.what = 22;
                            mHandler.sendMessage(msg);
                        }
                    }
                }
            }
        }, 0, 500);
    }

    public void onClickBtn(View view) {
        // Only acts when Bluetooth is off, by opening the system Bluetooth settings; otherwise the
        // click does nothing.
        if (!mBluetoothAdapter.isEnabled()) {
            Toast.makeText(this, R.string.tips_open_bluetooth,
                    Toast.LENGTH_SHORT).show();
            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));// 直接跳到蓝牙设置界面
        }
    }

    @Override
    protected void onBackward(View view) {//返回
        // Stops both the library's scan and any system discovery before finishing, so the radio is
        // not left scanning.
        MyApplication.getmClient().stopSearch();
        mBluetoothAdapter.cancelDiscovery();
        this.finish();
    }

    @Override
    protected void onRightBtn(View view) {
        // Shows the help text with one OK button whose listener takes no action.
        PromptDialog.create(this, getFragmentManager(),
                this.getString(R.string.help),
                this.getString(R.string.connect_tips),
                null,
                this.getString(R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }

    /**
     * Views the outer devices list directly instead of holding its own copy.
     */
    public class BluetoothDataAdapter extends BaseAdapter {

        private Context context;

        public BluetoothDataAdapter(Context context) {
            this.context = context;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A fresh holder is made on each call, but for a recycled row it is replaced by the
            // one stored in the view's tag.
            ViewHolder holder = new ViewHolder();
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.item_search_device, parent, false);
                holder.titleView = (TextView) view.findViewById(R.id.item_device_title);
                holder.contentView = (TextView) view.findViewById(R.id.item_device_content);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();

            }

            BluetoothDevice device = devices.get(position);
            String title;
            // For bonded devices the name is put into a format string; all other devices show
            // their raw name.
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                title = context.getString(R.string.dialog_search_item_bonded, device.getName());
            } else {
                title = device.getName();
            }

            holder.titleView.setText(title);
            holder.contentView.setText(device.getAddress());
            return view;
        }

        @Override
        public BluetoothDevice getItem(int position) {
            return devices.get(position);
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    class ViewHolder {
        TextView titleView;
        TextView contentView;
    }

    private final SearchResponse mSearchResponse = new SearchResponse() {
        @Override
        public void onSearchStarted() {
            Log.e(TAG, "开始扫描蓝牙");
        }

        @Override
        public void onDeviceFounded(SearchResult device) {
            // Builds a system BluetoothDevice from the scanned address, so the name and bond state
            // come from the adapter rather than from the scan record.
            BluetoothDevice mDevice = mBluetoothAdapter.getRemoteDevice(device.getAddress());
            String name = mDevice.getName();
            if (name != null && name.contains("Qbot") && StartActivity.connectBluetoothAuto == true) {
                // All three guards must pass: no connection yet, auto mode on, and no automatic
                // connect already running.
                if (!isConnected && autoScanFlag && !isConnecting) {
                    isConnecting = true;
                    connectText.setText(R.string.connecting_device);
                    onDeviceSelected(mDevice);
                }
            }

            // Only unbonded, named and not yet listed devices are added; contains relies on
            // BluetoothDevice equality, which compares addresses, so a device seen again during
            // the scan is listed once.
            if (mDevice.getBondState() != BluetoothDevice.BOND_BONDED && !devices.contains(mDevice)) {
                if (name != null) {
                    devices.add(mDevice);
                    bleListAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onSearchStopped() {
            Log.e(TAG, "停止扫描");
        }

        @Override
        public void onSearchCanceled() {
            Log.e(TAG, "取消扫描");
        }
    };

    private void searchDevice() {
        SearchRequest request = new SearchRequest.Builder()
                .searchBluetoothLeDevice(30000, 2)   // 扫BLE设备2次，每次30s
                .build();

        // Results are delivered to mSearchResponse; calling this again starts a new scan.
        MyApplication.getmClient().search(request, mSearchResponse);
    }

    /**
     * Stops scanning before connecting and stores the device for the retries in message 5; a null
     * device only empties the list.
     */
    public void onDeviceSelected(final BluetoothDevice device) {

        if (device != null) {
            MyApplication.getmClient().stopSearch();
            mBluetoothDevice = device;
            bleManager.connect(device);
            address = device.getAddress();
            progressDialog.setMessage(device.getName() + "(" + device.getAddress() + ")" + MyApplication.getInstance().getString(R.string.bluetooth_is_connecting));
            // Touches outside the dialog do not close it; the timeout path, the disconnect
            // receiver and onDestroy dismiss it.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } else {
            devices.clear();
        }
    }

    /**
     * A second version poll on its own thread: up to 10 rounds of a 600 ms sleep and a send, about
     * 6 s, stopping early once versionNum is nonzero.
     */
    public class versionThread implements Runnable {
        @Override
        public void run() {
            int cnt;
            for (cnt = 0; cnt < 10 && NormalActivity.versionNum == 0; cnt++) {
                try {
                    Thread.sleep(600);
                    sendVersionCmd();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Times out only when no version came, also when it arrived after the last send.
            if (NormalActivity.versionNum == 0) {
                Message msg = new Message();
                msg.what = 22;
                mHandler.sendMessage(msg);
            }
        }
    }

    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Treated as connected: starts both version polls and clears the retry and
                // connecting state.
                case 3:
                    LogUtil.i(TAG, "connected ");
                    connectText.setText(R.string.read_version);
                    isConnected = true;
                    sendVersionCmd();
                    new Thread(new versionThread()).start();
                    startReadingVersion = true;
                    isConnecting = false;
                    connectTimes = 0;

                    break;
                // Example with RETRY_TIMES 3: failures with connectTimes 0, 1 and 2 each schedule
                // message 5 after 300 ms, giving at most four attempts; the next failure resets
                // the count and shows a toast.
                case 4:
                    isConnecting = false;
                    isConnected = false;
                    if (connectTimes < RETRY_TIMES) {
                        connectTimes++;
                        mHandler.sendEmptyMessageDelayed(5, 300);
                    } else {
                        connectTimes = 0;
                        Toast.makeText(getBaseContext(), R.string.bluetooth_state_connect_failure, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 5:
                    // Relies on mBluetoothDevice set by onDeviceSelected before the first attempt.
                    // With nothing picked here, the failure was the service's own reconnect, which
                    // goes on by itself.
                    if (mBluetoothDevice == null) {
                        break;
                    }
                    LogUtil.i(TAG, "reconnect bluetooth" + mBluetoothDevice.getName() + " " + connectTimes);
                    bleManager.connect(mBluetoothDevice);
                    break;
                case 6:
                    Toast.makeText(getBaseContext(), R.string.disconnect_tips_succeed, Toast.LENGTH_SHORT).show();
                    isConnected = false;
                    connectText.setText(R.string.disconnect_tips_succeed);
                    break;

                // Stops the timer poll and closes the screen.
                case 21:
                    startReadingVersion = false;
                    BluetoothActivity.this.finish();
                    break;

                // Posted by either version poll on timeout; it drops the link, empties the list
                // and switches to manual mode. Unchecking the switch fires its listener, which
                // saves mode 0, and then a new scan starts.
                case 22:
                    Log.e(TAG, "获取固件版本超时");
                    bleManager.stop();

                    isConnecting = false;
                    isConnected = false;

                    connectText.setText(R.string.read_version_timeout);

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        devices.clear();
                        bleListAdapter.notifyDataSetChanged();
                    }

                    scanModeSwitch.setChecked(false);
                    autoScanFlag = false;
                    llBleList.setVisibility(View.VISIBLE);
                    searchDevice();
                    break;

                case 25:
                    Toast.makeText(getBaseContext(), R.string.com_erro, Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
            return true;
        }

    }

    // ble disconnect
    class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals("com.garlelix.robot.le.ACTION_GATT_DISCONNECTED")) {
                // Acts only while the connect dialog is showing, that is, while a connection
                // attempt is still pending.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    Toast.makeText(
                            BluetoothActivity.this,
                            mBluetoothDevice.getName() + MyApplication.getInstance().getString(R.string.bluetooth_failed_to_connect),
                            Toast.LENGTH_LONG).show();
                }
            }

        }

    }

    /**
     * Builds a five-byte frame and sends it through BLEManager; it is called from the UI thread,
     * the timer thread and versionThread.
     */
    private void sendVersionCmd() {

        byte[] cmd = new byte[5];

        // Frame header
        cmd[0] = 0x55;
        cmd[1] = 0x55;

        // Length
        cmd[2] = 0x02;
        // Command
        cmd[3] = 0x05;
        // Parameter
        cmd[4] = 0x01;

        bleManager.send(cmd);
    }

    private void saveScanMode() {
        File file = new File(this.getFilesDir(), "scanmode.dat");
        try {
            // Opening without append replaces the file, so it holds only the latest mode.
            FileOutputStream fos = new FileOutputStream(file);

            if (autoScanFlag == true) {
                fos.write(("scanmode:1").getBytes());
            } else {
                fos.write(("scanmode:0").getBytes());
            }

            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads only the first line; a missing file or unmatched text leaves autoScanFlag unchanged,
     * and an empty file gives a null line whose exception is caught.
     */
    private void ReadScanMode() {
        File file = new File(this.getFilesDir(), "scanmode.dat");
        if (file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);

                InputStreamReader inputStreamReader = new InputStreamReader(fis);
                BufferedReader reader = new BufferedReader(inputStreamReader);

                String readString = reader.readLine();

                if (readString.contains("scanmode:0")) {
                    autoScanFlag = false;
                } else if (readString.contains("scanmode:1")) {
                    autoScanFlag = true;
                }

                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
