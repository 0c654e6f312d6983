/*
 * Lets the user draw a path and drives a Bluetooth car along it. DrawPathView reports each
 * movement through onRunCar, which maps it to a one-byte command and sends it through the shared
 * BLEManager. The stop command also starts a worker thread that resends it until the handler sees
 * an acknowledgement. onResume routes BLEManager's messages to MsgCallBack, which tracks the
 * connection state shown by the title-bar animation. The right title button either disconnects or
 * starts connecting.
 */
package com.garlelix.qbot1.Activitys;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.garlelix.qbot1.R;
import com.garlelix.qbot1.component.DrawPathView;
import com.garlelix.qbot1.connect.BLEManager;
import com.garlelix.qbot1.widget.PromptDialog;

public class DrawLineActivity extends TitleActivity implements DrawPathView.RunCarListener {
    private static final String TAG = DrawLineActivity.class.getSimpleName();
    /**
     * Static, so it is shared; refreshed from BLEManager in onResume and updated by MsgCallBack on
     * connect, failure and disconnect messages.
     */
    public static boolean isConnected = false;
    private Button playBtn;
    private DrawPathView drawPathView;
    /**
     * playing and pause give the play button three states: idle (both false), running (playing)
     * and paused (pause); STOP_RUN from the view returns it to idle.
     */
    private boolean playing = false;
    private boolean pause = false;
    private Handler mHandler;
    public static BLEManager bleManager;
    /**
     * Counts consecutive connection failures; reset on success, or once RETRY_TIMES retries have
     * been used.
     */
    private int connectTimes;
    private static final int RETRY_TIMES = 3;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set on the main thread by message 23 and polled by cmdRecvThread on its own thread, hence
     * volatile; the thread clears it when it finishes.
     */
    public volatile boolean recv_flag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_line);
        Log.e(TAG, "onCreate");
        playBtn = (Button) findViewById(R.id.play_btn);

        showLogo(true);
        setLeftBtn(true);
        showLeftBtn(true);
        setRightBtn(false);
        showRightBtn(true);

        drawPathView = (DrawPathView) findViewById(R.id.drawPath);
        drawPathView.setDirectionListener(this);
        // BLE events arrive here as Messages once onResume registers this handler with BLEManager.
        mHandler = new Handler(new MsgCallBack());

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    protected void onBackward(View v) {
        finish();
    }

    @Override
    protected void onRightBtn(View v) {
        // When connected: confirm, then stop the link, clear StartActivity's auto-connect flag and
        // open the device list. When not connected: report missing hardware, ask the system to
        // enable Bluetooth, or go straight to BluetoothActivity.
        if (isConnected) {
            PromptDialog.create(DrawLineActivity.this, getFragmentManager(), getString(R.string.disconnect_tips_title), getString(R.string.disconnect_tips_connect), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (DialogInterface.BUTTON_POSITIVE == which) {
                        bleManager.stop();
                        StartActivity.connectBluetoothAuto = false;
                        startActivity(new Intent(getBaseContext(), BluetoothActivity.class));
                    }
                }
            });
        } else {
            if (mBluetoothAdapter == null) {
                Toast.makeText(this, R.string.open_bluetooth_unsupported, Toast.LENGTH_LONG).show();
            } else if (!mBluetoothAdapter.isEnabled()) {
                PromptDialog.create(DrawLineActivity.this, getFragmentManager(), getString(R.string.open_bluetooth_title), getString(R.string.open_bluetooth_content), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            // Request code 0 is what onActivityResult checks for.
                            startActivityForResult(enableBtIntent, 0);

                        }
                    }
                });
            } else {
                startActivity(new Intent(this, BluetoothActivity.class));
            }

        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            switch (resultCode) {
                // Only an accepted request continues to the device list; a refusal only logs.
                case Activity.RESULT_OK:
                    Log.e(TAG, "蓝牙已开启");
                    startActivity(new Intent(this, BluetoothActivity.class));
                    break;
                case Activity.RESULT_CANCELED:
                    Log.e(TAG, "蓝牙开启请求被拒绝");
                    break;
            }
        }

    }

    public void onClickBtn(View view) {
        switch (view.getId()) {
            case R.id.clear_btn:
                drawPathView.cleanScreen();
                break;
            case R.id.play_btn:
                // Example: the first tap calls startPlay and, if it returns true, shows pause; the
                // second tap pauses and sets pause; the third tap takes the branch below and calls
                // drawPathView.pause() again, marking the path as running.
                if (true != playing) {
                    if (false == pause) {
                        // If startPlay returns false, the button text and both flags stay
                        // unchanged.
                        if (drawPathView.startPlay()) {
                            playBtn.setText(R.string.pause);
                            playing = true;
                        }
                    } else {
                        pause = false;
                        drawPathView.pause();
                        playBtn.setText(R.string.pause);
                        playing = true;
                    }
                } else {
                    drawPathView.pause();
                    playBtn.setText(R.string.play);
                    playing = false;
                    pause = true;
                }
                break;
        }
    }

    @Override
    public void onRunCar(int direction) {
        switch (direction) {
            // STOP_RUN and PAUSE_RUN both send command 8, but only STOP_RUN resets the button to
            // its idle state.
            case STOP_RUN:
                playBtn.setText(R.string.play);
                playing = false;
                pause = false;
                sendActionCmd(8);
                break;
            case GO_AHEAD:
                sendActionCmd(1);
                break;
            case GO_BACK:
                sendActionCmd(2);
                break;
            case TURN_LEFT:
                sendActionCmd(5);
                break;
            case TURN_RIGHT:
                sendActionCmd(6);
                break;
            case GO_AHEAD_SLOW:
                sendActionCmd(7);
                break;
            case PAUSE_RUN:
                sendActionCmd(8);
                break;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");
        // Re-registered on every resume, so this screen's MsgCallBack receives BLEManager's
        // messages again after it returns to the front.
        bleManager = BLEManager.getInstance();
        bleManager.setHandler(mHandler);
        isConnected = bleManager.isConnected();
        setBluetoothAnima();

    }

    private void setBluetoothAnima() {
        if (!isConnected) {
            // The animation runs while disconnected and stops once connected.
            setBluetoothAnima(true);
        } else {
            setBluetoothAnima(false);
        }
    }

    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 23:
                    // Acknowledgement: setting the flag and resetting cmdTypeSave each make a
                    // running cmdRecvThread leave its loop.
                    recv_flag = true;
                    NormalActivity.cmdTypeSave = NormalActivity.UNDEFINE_CMD;
                    break;
                case 3: // 连接成功
                    isConnected = true;
                    connectTimes = 0;
                    setBluetoothAnima();
                    break;
                case 4:// 连接失败
                    // Example with RETRY_TIMES 3: failures one to three each post message 5 after
                    // 300 ms; the fourth resets the count and shows the failure toast.
                    if (connectTimes < RETRY_TIMES) {
                        connectTimes++;
                        mHandler.sendEmptyMessageDelayed(5, 300);
                    } else {
                        connectTimes = 0;
                        Toast.makeText(getBaseContext(), R.string.bluetooth_state_connect_failure, Toast.LENGTH_SHORT).show();
                    }
                // Message 4 falls through to here, so every failure also marks the link
                // disconnected; the disconnect toast is shown only for message 6.
                case 6:// 断开连接成功
                    if (msg.what == 6) {
                        Toast.makeText(getBaseContext(), R.string.disconnect_tips_succeed, Toast.LENGTH_SHORT).show();
                    }
                    isConnected = false;
                    setBluetoothAnima();
                    break;
                case 25:
                    Toast.makeText(getBaseContext(), R.string.com_erro, Toast.LENGTH_LONG).show();
                default:
                    break;
            }
            return true;
        }
    }

    private void sendActionStop() {
        // The same five-byte frame that sendActionCmd builds for command 8.
        byte[] stopBuffer = {(byte) 0x55, (byte) 0x55, (byte) 0x03, (byte) 0x01, (byte) 0x08};
        bleManager.send(stopBuffer);
    }

    // Resends the stop command until it is acknowledged or gives up after a few tries
    public class cmdRecvThread implements Runnable {
        @Override
        public void run() {
            // i counts resends. After an initial 300 ms wait for the first acknowledgement, at
            // most 5 resends are sent, each followed by another 300 ms wait.
            int i = 0;

            try {
                Thread.sleep(300);
            } catch (Exception e) {
                e.printStackTrace();
            }
            while (false == recv_flag) {
                if (i < 5) {
                    // An acknowledgement (message 23) resets cmdTypeSave, so this branch also ends
                    // the loop.
                    if (NormalActivity.cmdTypeSave != NormalActivity.UNDEFINE_CMD) {
                        i++;
                    } else
                        break;
                } else {
                    break;
                }
                sendActionStop();
                try {

                    Thread.sleep(300);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Cleared so that the next stop command starts waiting from false.
            recv_flag = false;
        }
    }

    private void sendActionCmd(int car_cmd) {
        // Only the last byte varies. For example, car_cmd 5 (TURN_LEFT) gives 55 55 03 01 05; the
        // & 0xFF keeps the low eight bits.
        byte[] writeBytes = {(byte) 0x55, (byte) 0x55, (byte) 0x03, (byte) 0x01, (byte) 0x00};
        writeBytes[4] = (byte) (car_cmd & 0xFF);
        bleManager.send(writeBytes);
        // Only command 8 is tracked and retried; cmdTypeSave marks it as pending for
        // cmdRecvThread.
        if(car_cmd == 8){
            NormalActivity.cmdTypeSave = 8;
            new Thread(new cmdRecvThread()).start();
        }
    }
}
