/*
 * Drives a Bluetooth LE robot from one screen and shows what it reports back. Direction comes from
 * either the on-screen joystick (onDirection) or the phone's orientation sensor (onSensorChanged),
 * chosen by controlSwitch. Both paths go through sendActionCmd, which writes a short frame through
 * the shared BLEManager and starts a thread that resends it every 300 ms until message 23 sets
 * recv_flag. Light, colour and didi frames are built and sent directly. BLE events and a 50 ms
 * Timer tick reach MsgCallBack through mHandler, which updates the connection state, the
 * four-digit distance display and the didi stop timing.
 */
package com.garlelix.qbot1.Activitys;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.garlelix.qbot1.R;
import com.garlelix.qbot1.component.HandShake_new;
import com.garlelix.qbot1.connect.BLEManager;
import com.garlelix.qbot1.uitls.LogUtil;
import com.garlelix.qbot1.uitls.PreferenceUtils;
import com.garlelix.qbot1.widget.PromptDialog;
import com.larswerkman.holocolorpicker.ColorPicker;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the joystick, orientation-sensor, colour-picker and toggle-button listener,
 * so the single onCheckedChanged here belongs to toggleBtn only; the two switches use their own
 * anonymous listeners.
 */
public class NormalActivity extends TitleActivity implements HandShake_new.DirectionListener, SensorEventListener, ColorPicker.OnColorChangedListener,CompoundButton.OnCheckedChangeListener {
    private static final String TAG = NormalActivity.class.getSimpleName();
    /**
     * Degree thresholds for the orientation sensor: values[2] between FORWARD_ANGLE and
     * BACKWARD_ANGLE and values[1] between RIGHT_ANGLE and LEFT_ANGLE count as upright, and
     * anything past them counts as a tilt.
     */
    public static final int FORWARD_ANGLE=-15;
    public static final int BACKWARD_ANGLE=30;
    public static final int LEFT_ANGLE=15;
    public static final int RIGHT_ANGLE=-15;

    /**
     * Static and reassigned in every onResume from BLEManager.getInstance(), so it is null until
     * the first onResume has run.
     */
    public static BLEManager bleManager;   // 蓝牙管理
    public static boolean isConnected = false; // 标记是否连接

    private boolean openLight = false; //打开灯
    /**
     * true means joystick control and makes onSensorChanged return at once; false means sensor
     * control and makes onDirection return at once.
     */
    private boolean controlMode = true; //重力感应模式控制 或者 摇杆控制
     /**
      * Shared by both control paths; -2 means no direction has been sent yet. The sensor path
      * sends a frame only when the new direction differs from this value.
      */
     private int curOriention=-2;    //存储当前摇杆的方向值

    private HandShake_new handShakeView;
    private BluetoothAdapter mBluetoothAdapter;// 蓝牙适配器

    public static int versionNum=0;
    private Handler mHandler;
    private int connectTimes;
    private static final int RETRY_TIMES = 3;
    private SensorManager mSensorManager; // 获得SensorManager 重力传感器

    private Switch controlSwitch;  //控制模式开关：重力or摇杆
    private Switch rgbSwitch;  //灯光开关
    private ToggleButton toggleBtn;
    /**
     * Mirrored in the "rgbMode" preference; rgbRunThread re-reads that preference on every pass of
     * its loop.
     */
    public boolean rgbMode=false;//标识是否有开启灯光模式

    /**
     * Last distance actually drawn, compared with curDistance so the digits are redrawn only on a
     * change of more than 3.
     */
    private int distanceBack=0;
    public static int curDistance=65535;    //存储当前距离信息
    private ImageView[] images=new ImageView[4];


    private ImageView DiDiBtn;
    private RelativeLayout rlDidi;

    private ColorPicker colorPicker;

    public static int UNDEFINE_CMD= 0x5555;
    /**
     * Type of the last motion frame sent. Message 23 sets it back to UNDEFINE_CMD, which ends the
     * resend loop in cmdRecvThread. It is volatile because it is written on the main thread and
     * read by those threads.
     */
    public static volatile int cmdTypeSave= UNDEFINE_CMD;
    public volatile boolean recv_flag= false;



    /**
     * startCntFlag and timerCnt are written by the didi touch listener and by the 50 ms tick; both
     * run on the main thread through mHandler.
     */
    public boolean startCntFlag;
    public int timerCnt= 0;
    /**
     * One Timer thread for the life of the activity; it only posts message 24, and onDestroy
     * cancels it.
     */
    Timer timer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal);
        // Restores the light-mode state saved by the switch listeners before the switch is set
        // from it.
        rgbMode= PreferenceUtils.getPrefBoolean(this,"rgbMode",false);
        Log.e(TAG,"onCreate+rgbMode:"+rgbMode);
        showLogo(true);
        setLeftBtn(true);
        showLeftBtn(true);
        setRightBtn(false);
        showRightBtn(true);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();// 初始化蓝牙服务
        // Handler(Callback) binds to the looper of the thread that creates it, here the main
        // thread, so every MsgCallBack branch may touch views.
        mHandler = new Handler(new MsgCallBack());
        connectTimes = 0;//测试连接次数
        // 监听重力感应
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        handShakeView = (HandShake_new) findViewById(R.id.hand_shake);
        handShakeView.setDirectionListener(this);
        images[0]=(ImageView) findViewById(R.id.num1_imag);
        images[1]=(ImageView) findViewById(R.id.num2_imag);
        images[2]=(ImageView) findViewById(R.id.num3_imag);
        images[3]=(ImageView) findViewById(R.id.num4_imag);
        controlSwitch=(Switch) findViewById(R.id.controlSwitch);
        // Checked hands control to the sensor. Unchecked returns to the joystick, sends type 8 and
        // resets the direction to -2, so a tilt held at the moment of the switch stops the robot.
        controlSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked){
                controlMode=false;
            }
            else {
                controlMode=true;
                sendActionCmd(8);
                handShakeView.setOriention(-2); //是否需要重置
                curOriention=-2;
            }

            }
        });
        rgbSwitch=(Switch)findViewById(R.id.rgbLightSwitch);
        // Runs before the listener below is attached, so restoring a saved "on" state only ticks
        // the switch and does not start rgbRunThread.
        if(rgbMode)
        {
            rgbSwitch.setChecked(true);
        }
        else
        {
            rgbSwitch.setChecked(false);
        }

        rgbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked)
                {
                    Log.e(TAG,"rgbSwitch isChecked");
                    rgbMode=true;
                    PreferenceUtils.setPrefBoolean(NormalActivity.this,"rgbMode",rgbMode);
                    // Turning the toggle off runs onCheckedChanged, which clears toggleIsChecked
                    // and, when connected, sends black before the random loop starts.
                    if(toggleBtn.isChecked()) {
                        toggleBtn.setChecked(false);
                    }
                    // Starts a new loop on each check; the loop itself ends once rgbMode or
                    // isConnected is false at its check.
                    new Thread(new rgbRunThread()).start();
                }else {
                    Log.e(TAG,"rgbSwitch isUnChecked");
                    rgbMode=false;
                    PreferenceUtils.setPrefBoolean(NormalActivity.this,"rgbMode",rgbMode);
                }
            }
        });

        // Started before the didi listener exists; until a touch sets startCntFlag the ticks
        // change nothing.
        SetTimerTask50ms();
        DiDiBtn=(ImageView)findViewById(R.id.didi_btn);
        rlDidi=(RelativeLayout) findViewById(R.id.rl_didi);
        DiDiBtn.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    startCntFlag=true;
                    timerCnt=0;

                }
                else if(event.getAction()==MotionEvent.ACTION_UP)
                {
                    startCntFlag=true;
                    timerCnt=0;

                }
                // Returning false leaves the event to the view's own handling, so its click
                // handling still runs. The click, which sends the start, comes after the release,
                // so the release starts the 1 s count to the stop afresh.
                return false;
            }
        });

        colorPicker = (ColorPicker) findViewById(R.id.colorpicker);// 颜色选择器自定义View
        colorPicker.setOnColorChangedListener(this);
        colorPicker.setShowOldCenterColor(false);

        //toggleBtn开
        toggleBtn=(ToggleButton)findViewById(R.id.toggleBtn);
        // The toggle shares its handler with the colour picker's logic: on it sends currentColor,
        // off it sends black.
        toggleBtn.setOnCheckedChangeListener(this);
    }
    /**
     * Starting light colour in ARGB form; only its red, green and blue bytes are sent, so the
     * alpha byte plays no part.
     */
    private int currentColor=0xFFA020F0;
    @Override
    public void onColorChanged(int color) {
        Log.e(TAG,"**********color:"+color);
        // If the toggle was off, its listener runs first and sends the previous currentColor; the
        // new colour follows below.
        toggleBtn.setChecked(true);   //当颜色滑块变化时 打开灯光
        if(rgbSwitch.isChecked()) //若该开关处于打开状态则关闭
         {
             // setChecked(false) also fires the switch listener, which clears rgbMode and the
             // preference, so a running random loop stops at its next check.
             rgbSwitch.setChecked(false);
             rgbMode=false;
             PreferenceUtils.setPrefBoolean(NormalActivity.this,"rgbMode",rgbMode);
         }
        currentColor=color;
        if(isConnected) {
            // Masks and shifts split the ARGB int into its channels, e.g. 0xFFA020F0 gives 0xA0,
            // 0x20 and 0xF0. Casting 0xA0 to byte gives -96, but the same bits go out.
            sendRgbCmd((byte) ((color&0x00ff0000)>>16), (byte) ((color&0x0000ff00)>>8), (byte) (color&0x000000ff));
        }
    }

    /**
     * Only logs the three channels, using the same masks and shifts as the colour senders.
     */
    private void ColorIntToRgb(int color)
    {
        Log.e(TAG,"R/G/B:"+((color&0x00ff0000)>>16)+"*"+((color&0x0000ff00)>>8)+
        "*"+((color)&0x000000ff));
    }

    /**
     * Read by rgbRunThread when it ends, to decide whether to blank the light or leave the chosen
     * colour on.
     */
    private boolean toggleIsChecked=false;    //标识是否有开启颜色选择动画
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
            toggleIsChecked=true;
         if(rgbSwitch.isChecked()) //若该开关处于打开状态则关闭
         {
             rgbSwitch.setChecked(false);
             rgbMode=false;
             PreferenceUtils.setPrefBoolean(NormalActivity.this,"rgbMode",rgbMode);
         }
            if(isConnected) {
                Log.e(TAG, "开启彩灯");
                // Sends the colour last picked, so switching the toggle back on restores it
                // without touching the picker.
                sendRgbCmd((byte) ((currentColor&0x00ff0000)>>16), (byte) ((currentColor&0x0000ff00)>>8), (byte) (currentColor&0x000000ff));
            }
         }
         else {
            toggleIsChecked=false;
            if(isConnected) {
                Log.e(TAG, "关闭彩灯");
                // All three channels at 0 is the frame used to turn the light off.
                sendRgbCmd((byte) 0, (byte) 0, (byte) 0);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler is re-attached on every resume, so BLE events go to whichever activity
        // resumed last.
        bleManager = BLEManager.getInstance();
        isConnected = bleManager.isConnected();
        bleManager.setHandler(mHandler);
        LogUtil.i(TAG, "onResume isConnected= " + isConnected);
        setBluetoothAnima();
        // SENSOR_DELAY_GAME gives frequent updates; registration is repeated here because onPause
        // and onStop unregister the listener.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_GAME);//方向传感器
    }

    /**
     * 判断是否连接进行相关显示
     */
    private void setBluetoothAnima() {
        // On disconnect the display is forced to 0000 and distanceBack is reset, so the first real
        // reading later is drawn when it differs by more than 3.
        if (isConnected == false) {    //没连接上
            setBluetoothAnima(true);    //左下角图标
            rgbMode=false;     //关闭灯光模式
            curDistance=0;      //超声波显示为0
            distanceBack=0;
            setCurrentDistance(curDistance);
        } else {
             setBluetoothAnima(false);
        }
    }

    @Override
    protected void onDestroy() {
        Log.e(TAG,"onDestroy + rgbMode:"+rgbMode);
        mSensorManager.unregisterListener(this);
        // If a didi count is still running when the activity goes away, the stop frame is sent now
        // because no tick will come to send it.
        if(startCntFlag) {
            sendDiCmd(true);
        }
        // Cancelling the Timer ends the 50 ms ticks; otherwise it would keep posting to a handler
        // whose activity is gone.
        timer.cancel();
        super.onDestroy();
    }

    // 当重力感应有变化时调用此方法 OrientationSensor
    public void onSensorChanged(SensorEvent event) {//传感器改变时触发

        // In joystick mode sensor events are dropped, even though the listener stays registered.
        if(controlMode)  //摇杆模式，重力传感器失效
        {
            return;
        }

        float[] values = event.values;
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {//方向传感器
            // Every bound is strict, so a reading exactly on a threshold, such as values[2] == 30,
            // is not upright and goes on to the tilt checks.
            if(values[2]>FORWARD_ANGLE&&values[2]<BACKWARD_ANGLE&&values[1]<LEFT_ANGLE&&values[1]>RIGHT_ANGLE)//表示手机垂直放置 停止运动
            {
                //若当前状态非stop 则需要发送stop指令
                if(curOriention!=-2) {
                    // The stop frame is sent only on the change into upright, not on every sensor
                    // event while the phone stays level.
                    sendActionCmd(8);
                    handShakeView.setOriention(-2);
                    curOriention=-2;
                }
                return;
            }
            int bias2 = 0;//前后方向是否倾斜对应值
            int bias1 = 0;//左右方向是否倾斜对应值
            //判断前后方向是否倾斜
            if(values[2]>BACKWARD_ANGLE)
            {
                bias2=(int) Math.abs((values[2]-BACKWARD_ANGLE));
            }
            else if(values[2]<FORWARD_ANGLE)
            {
                bias2=(int) Math.abs((values[2]-FORWARD_ANGLE));
            }
            if(values[1]<RIGHT_ANGLE)
            {
                bias1=(int) Math.abs((values[1]-RIGHT_ANGLE));
            }
            else if(values[1]>LEFT_ANGLE)
            {
                bias1=(int) Math.abs((values[1]-LEFT_ANGLE));
            }
            //左右方向倾斜
            int newOriention=-2;
            // The test is strictly greater, so a tie goes to the left/right branch, unless values[2]
            // is past its bound: the int cast truncates a tilt under one degree past a bound to 0
            // (e.g. values[2] = 30.4 with values[1] upright gives two biases of 0).
            if(bias2>bias1||(bias2==bias1&&(values[2]>BACKWARD_ANGLE||values[2]<FORWARD_ANGLE))) {
                // The bias matches the FORWARD_ANGLE distance only when values[2] fell below
                // FORWARD_ANGLE, e.g. -25 gives 10 both ways, so that tilt sends type 1 with
                // direction 0 and a tilt past BACKWARD_ANGLE sends type 2 with direction 2.
                if(bias2==((int) Math.abs((values[2]-FORWARD_ANGLE)))) //2个变量的精度  在一定取值段可能会不准确取值
                {
                   newOriention=0;
                    if(newOriention!=curOriention)
                    {
                        sendActionCmd(1);
                        handShakeView.setOriention(0);
                        curOriention=0;
                    }
                }
                else
                {
                    newOriention=2;
                    if(newOriention!=curOriention)
                    {
                        sendActionCmd(2);
                        handShakeView.setOriention(2);
                        curOriention=2;
                    }
                }
            }
            else {
                // Likewise, a match with the LEFT_ANGLE distance means values[1] rose above
                // LEFT_ANGLE and sends type 3 with direction 3; a tilt below RIGHT_ANGLE sends
                // type 4 with direction 1, the same mapping onDirection uses.
                if(bias1==((int) Math.abs((values[1]-LEFT_ANGLE))))
               { newOriention=3;
                   if(newOriention!=curOriention)
                   {
                       sendActionCmd(3);
                       handShakeView.setOriention(3);
                       curOriention=3;
                   }
               }
               else{
                   newOriention=1;
                    if(newOriention!=curOriention)
                    {
                        sendActionCmd(4);
                        handShakeView.setOriention(1);
                        curOriention=1;
                    }
                }

        }
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) { // 当传感器精度改变时
    }

    @Override
    protected void onStop() {
        // onPause and onStop both unregister, so no sensor events arrive while the screen is not
        // in front.
        mSensorManager.unregisterListener(this);
        super.onStop();
    }

    @Override
    protected void onPause() {
        mSensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    protected void onBackward(View view) {
        finish();
    }

    @Override
    protected void onRightBtn(View view) {
        if (isConnected) {
            //提示连接，是否断开连接
            PromptDialog.create(this, getFragmentManager(), getString(R.string.disconnect_tips_title),
                    getString(R.string.disconnect_tips_connect), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button disconnects; clearing
                            // StartActivity.connectBluetoothAuto comes before BluetoothActivity
                            // opens.
                            if (DialogInterface.BUTTON_POSITIVE == which) {
                                //断开连接
                                bleManager.stop();
                                StartActivity.connectBluetoothAuto=false;
                                startActivity(new Intent(getBaseContext(), BluetoothActivity.class));
                            }
                        }
                    });
        } else {
            //提示打开蓝牙
            if (mBluetoothAdapter == null) {
                Toast.makeText(this, R.string.open_bluetooth_unsupported, Toast.LENGTH_LONG).show();
            } else {
                if (!mBluetoothAdapter.isEnabled()) {
                    // 若当前蓝牙未开启，进入开启蓝牙Activity
                    PromptDialog.create(this, getFragmentManager(), getString(R.string.open_bluetooth_title),
                            getString(R.string.open_bluetooth_content), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        // 若选择”开启“后，请求开启蓝牙
                                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                        // Request code 0 is the one onActivityResult checks to go
                                        // on to BluetoothActivity once the user agrees.
                                        startActivityForResult(enableBtIntent, 0);
                                    }
                                }
                            });
                } else {
                    // 若当前蓝牙已开启，进入蓝牙连接
                    startActivity(new Intent(this, BluetoothActivity.class));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {// 可以根据多个请求码来作相应的操作
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // On RESULT_OK the flow continues to BluetoothActivity just as if Bluetooth had
            // already been on.
            case 0: { // 蓝牙开启请求码
                if (resultCode == Activity.RESULT_OK) { // 若蓝牙界面开启蓝牙按钮开启后,自动跳入蓝牙连接(点下开启才可以进入连接)
                    Log.e(TAG, "蓝牙已开启");
                    startActivity(new Intent(this, BluetoothActivity.class));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Log.e(TAG, "蓝牙开启请求被拒绝");
                }
                break;
            }
        }

    }

    public void onClickBtn(View view) {
        switch (view.getId()) {
            case R.id.didi_btn:
                // Sends the start frame (last byte 1); the 50 ms tick sends the stop frame (last
                // byte 0) about 1.1 s after the last touch.
                sendDiCmd(false);
                break;

            default:
                break;
        }
    }

    /**
     * Frames share a 0x55 0x55 start, then a byte equal to the number of data bytes plus two (3
     * here, 5 for colour), then 0x01 for motion, 0x04 for didi or 0x06 for colour, then the data.
     */
    private void sendActionCmd(int type) {
        Log.e("BLEService","发送命令");
        cmdTypeSave=type;
        byte[] writeBytes = {(byte) 0x55, (byte) 0x55, (byte) 0x03, (byte) 0x01, (byte) 0};
        // Only the low 8 bits of type are kept, e.g. 8 gives 0x08.
        writeBytes[4]=(byte)(type&0x000000ff);
        bleManager.send(writeBytes);
        // Each call starts its own resend thread; every such thread reads the shared cmdTypeSave,
        // so a resend carries the latest type.
        new Thread(new cmdRecvThread()).start();
    }

    /**
     * Used by cmdRecvThread for its resends, so a resend does not start yet another resend thread.
     */
    private void sendActionCmdNoThread(int type) {
        cmdTypeSave=type;
        byte[] writeBytes = {(byte) 0x55, (byte) 0x55, (byte) 0x03, (byte) 0x01, (byte) 0};
        writeBytes[4]=(byte)(type&0x000000ff);
        bleManager.send(writeBytes);
    }


    /**
     * bStop false sends data byte 1 and true sends 0; it has no resend thread or connection check.
     */
    private void sendDiCmd(boolean bStop) {
        byte[] writeBytes = {(byte) 0x55, (byte) 0x55, (byte) 0x03, (byte) 0x04, (byte) 1};
        if(bStop)
            writeBytes[4]=0;
        bleManager.send(writeBytes);
    }
    private void sendRgbCmd(byte red, byte green, byte blue) {
        Log.e(TAG,"sendRGBCMD:"+red+";"+green+";"+blue);
        // Seven bytes: the header, the length byte 5, the command byte 0x06 and the red, green and
        // blue values.
        byte[] writeBytes = {(byte) 0x55, (byte) 0x55, (byte) 0x05, (byte) 0x06, (byte) 0, (byte) 0, (byte) 0};
        writeBytes[4]=red;
        writeBytes[5]=green;
        writeBytes[6]=blue;
        bleManager.send(writeBytes);
    }


    /**
     * A delay of 0 and a period of 50 make the first tick run at once and then every 50 ms until
     * timer.cancel().
     */
    private void SetTimerTask50ms()
    {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 24;
                mHandler.sendMessage(message);

            }
        }, 0, 50);// 每50毫秒触发一次
    }


    /**
     * Handles message 24 from the Timer and the BLE codes delivered once onResume has passed
     * mHandler to the manager.
     */
    class MsgCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    LogUtil.i(TAG, "connected ");
                    Toast.makeText(getBaseContext(), R.string.bluetooth_state_connected, Toast.LENGTH_SHORT).show();
                    isConnected = true;
                    connectTimes = 0;
                    setBluetoothAnima();
                    break;
                case 4:
                    // connectTimes runs 0 to 2 with a retry posted as message 5 after 300 ms each
                    // time; on the next failure it is reset and the failure toast shows.
                    if (connectTimes < RETRY_TIMES) {
                        connectTimes++;
                        mHandler.sendEmptyMessageDelayed(5, 300L);
                    } else {
                        connectTimes = 0;
                        Toast.makeText(getBaseContext(), R.string.bluetooth_state_connect_failure, Toast.LENGTH_SHORT).show();
                    }
                    isConnected = false;
                    setBluetoothAnima();
                    break;

                case 25:
                    Toast.makeText(getBaseContext(), R.string.com_erro, Toast.LENGTH_LONG).show();
                    break;

                case 11:
                    Toast.makeText(getBaseContext(), R.string.send_tips_no_connected, Toast.LENGTH_SHORT).show();
                    break;

                case 6://断开连接
                    Toast.makeText(getBaseContext(), R.string.disconnect_tips_succeed, Toast.LENGTH_SHORT).show();
                    isConnected = false;
                    setBluetoothAnima();
                    break;

                case 20:
                    // Rounds out sensor jitter, e.g. with 100 drawn, a reading of 103 is skipped
                    // and 104 is drawn.
                    if(Math.abs(distanceBack-curDistance)>3)   //超声波以3cm作为 步进
                    {
                        distanceBack=curDistance;
                        setCurrentDistance(curDistance);
                    }
                    break;

                case 24:
                    // The post-increment compares the old count. Ticks with old values 0..20 fail,
                    // so the stop goes out on the 22nd 50 ms tick, about 1.1 s after the press or
                    // the release. Counting runs only while a touch of the horn has set startCntFlag.
                    if((startCntFlag)&&(timerCnt++>20))  //1秒时长判断，是否要停止di di键
                    {
                        timerCnt=0;
                        startCntFlag=false;
                        sendDiCmd(true);
                    }
                    break;

                    case 23:
                    // Stops the resend loop in cmdRecvThread: recv_flag ends it at its next check
                    // and UNDEFINE_CMD keeps a later thread from resending.
                    recv_flag = true;
                    cmdTypeSave=UNDEFINE_CMD;
                break;

                default:
                    break;
            }
            return true;
        }
    }


    /**
     * Splits the distance into four decimal digits, e.g. 1234 gives 1, 2, 3, 4. Values of 10000
     * and up are not drawn, so the initial 65535 leaves the display as it is.
     */
    public void setCurrentDistance(int distance)    //设置当前的超声波距离显示  显示最大的距离为4位数字
        {
        // Integer division and remainder pick each digit, e.g. 507 gives 0, 5, 0, 7, so the
        // display always shows four digits with leading zeros.
        int thousands  = distance/1000;
        int hundreds=(distance%1000)/100;
        int tens=(distance%100)/10;
        int ones=(distance%10);
        if(thousands>9)
        {
            return;
        }
        setUltrasonicImag(0,thousands);
        setUltrasonicImag(1,hundreds);
        setUltrasonicImag(2,tens);
        setUltrasonicImag(3,ones);
    }


    /**
     * A digit outside 0..9, such as a negative distance gives, matches no case and leaves that
     * image unchanged; index must be 0..3 for the images array.
     */
    public void setUltrasonicImag(int index,int num)    //设置数码管的状态
    {
        switch (num) {
            case 0:
                images[index].setImageResource(R.drawable.seg_0);
                break;
            case 1:
                images[index].setImageResource(R.drawable.seg_1);
                break;
            case 2:
                images[index].setImageResource(R.drawable.seg_2);
                break;
            case 3:
                images[index].setImageResource(R.drawable.seg_3);
                break;
            case 4:
                images[index].setImageResource(R.drawable.seg_4);
                break;
            case 5:
                images[index].setImageResource(R.drawable.seg_5);
                break;
            case 6:
                images[index].setImageResource(R.drawable.seg_6);
                break;
            case 7:
                images[index].setImageResource(R.drawable.seg_7);
                break;
            case 8:
                images[index].setImageResource(R.drawable.seg_8);
                break;
            case 9:
                images[index].setImageResource(R.drawable.seg_9);
                break;
        }
    }

    /**
     * With no reply the frame goes out at 0 ms, then again at 300, 600, 900, 1200 and 1500 ms: one
     * send plus at most five resends.
     */
    public  class cmdRecvThread implements Runnable{

        //超时重传机制 一个动作的下发 只等待 300ms 如果没回复 则重发    最多5次
        @Override
        public void run() {

            try {
                // The first wait gives the reply time to arrive before any resend.
                Thread.sleep(300);
            } catch (Exception e) {
                e.printStackTrace();
            }
            int cnt2 = 0;
            // Ends early once message 23 sets recv_flag or resets cmdTypeSave to UNDEFINE_CMD.
            while (!recv_flag&&(cnt2 < 5)&& cmdTypeSave!= UNDEFINE_CMD)
            {
                cnt2++;
                sendActionCmdNoThread(cmdTypeSave);
                try {
                    Thread.sleep(300);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Cleared so the next command's resend thread starts from a false flag.
            recv_flag= false;
        }
    }

    /**
     * Sends a random colour once a second; each channel comes from nextInt(256), 0..255, e.g. 200
     * goes out as byte -56 with the same bits.
     */
    public class rgbRunThread implements Runnable
    {

        Random randomR=new Random();
        int i=1;
        @Override
        public void run() {
            // The field is checked here, but the body below overwrites it from the preference,
            // which both switch paths write.
            while(rgbMode&&isConnected)
            {
                rgbMode = PreferenceUtils.getPrefBoolean(NormalActivity.this,"rgbMode",false);
                Log.e(TAG,"run rgbMode:"+rgbMode);
                int numR=randomR.nextInt(256);//0-255的R
                int numG=randomR.nextInt(256);//0-255的G
                int numB=randomR.nextInt(256);//0-255的B
                Log.e(TAG,"随机颜色：R"+numR+";G"+numG+";B"+numB);
               sendRgbCmd((byte) numR, (byte) numG, (byte) numB);
               try{
                Thread.sleep(1000);
                   i++;
                   Log.e(TAG,"次数："+i);
                 }
              catch(Exception e)
               {
                e.printStackTrace();
               }
            }
            // Leaves the light on if the colour toggle was switched on while the loop ran;
            // otherwise it turns the light off.
            if(!toggleIsChecked) {
                sendRgbCmd((byte) 0, (byte) 0, (byte) 0);    //关闭灯光
            }
         }
    }


    /**
     * Ignored in sensor mode or when not connected. Unlike the sensor path, every callback sends a
     * frame, even for the same direction twice.
     */
    @Override
    public void onDirection( int curOriention) {
        if(!controlMode)    //摇杆失效
        {
            return;
        }
        if (!isConnected) {    //没连接上
            return;
        }
        // Stored so a later switch to sensor mode compares against the last joystick direction.
        this.curOriention=curOriention;
        switch (curOriention) {//回调对方向做不同的处理
            case 3:
                sendActionCmd(3);
                break;
            case 2:
                sendActionCmd(2);
                break;
            case 1:
                sendActionCmd(4);
                break;
            case 0:
                sendActionCmd(1);
                break;
            // -1 sends the stop frame (type 8), while -2 sends nothing.
            case -1:
                sendActionCmd(8);
                break;
            case -2:
                break;

        }
    }


}
