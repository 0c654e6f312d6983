/*
 * Exercises NormalActivity and DrawLineActivity under Robolectric with a Robot whose frames list
 * records every frame the app writes, and which can link, drop and answer. Driving frames are 55
 * 55 03 01 C: the joystick's up, down, left and right send C = 1, 2, 3 and 4, release sends 8, and
 * the robot acknowledges by echoing the same frame. Light frames are 55 55 05 06 R G B, and the
 * horn sends 55 55 03 04 01 and later 00. Tests that time resends, colour cycles or the horn sleep
 * in real time.
 */
package com.garlelix.qbot1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.garlelix.qbot1.Activitys.BluetoothActivity;
import com.garlelix.qbot1.Activitys.DrawLineActivity;
import com.garlelix.qbot1.Activitys.NormalActivity;
import com.garlelix.qbot1.Activitys.StartActivity;
import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The remote-control screen, and the title button of both control screens. */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {
    private Robot robot;
    private Sensor tilt;

    @Before
    public void setUp() throws Exception {
        Robot.reset();
        robot = new Robot("00:11:22:33:44:05", "Qbot-05");
        // An orientation sensor is registered with the shadow sensor manager before any screen
        // opens, so the screen has a sensor of that type to listen to.
        tilt = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(tilt);
    }

    private <T extends Activity> T open(Class<T> screen, boolean linked) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        Robot.idle();
        if (linked) {
            robot.link();
        }
        return activity;
    }

    private byte[] last() {
        // The newest frame the robot received; the tests compare it after each action.
        return robot.frames.get(robot.frames.size() - 1);
    }

    static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now and meta state is 0, and dispatchTouchEvent
        // delivers the event as a real touch would.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private void titleButtonLinksAndUnlinks(Class<? extends Activity> screen) {
        Activity activity = open(screen, false);
        ShadowActivity shadow = shadowOf(activity);
        View button = activity.findViewById(R.id.title_right_btn);
        // While unlinked, the title's Bluetooth button blinks.
        assertNotNull(button.getAnimation());

        // Adapter off: the prompt's positive button asks the system to enable Bluetooth, and an OK
        // result opens the connect screen.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        button.performClick();
        Robot.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Robot.idle();
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadow.receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(BluetoothActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // Adapter on: the button opens the connect screen directly.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        button.performClick();
        assertEquals(BluetoothActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // Once linked, the blinking stops. Confirming the prompt then ends the link, clears
        // StartActivity.connectBluetoothAuto, opens the connect screen and starts the blinking
        // again.
        robot.link();
        assertNull(button.getAnimation());
        button.performClick();
        Robot.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Robot.idle();
        assertFalse(robot.linked());
        assertFalse(StartActivity.connectBluetoothAuto);
        assertEquals(BluetoothActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertNotNull(button.getAnimation());
    }

    @Test
    public void remoteControlTitleButtonLinksAndUnlinks() {
        titleButtonLinksAndUnlinks(NormalActivity.class);
    }

    @Test
    public void drawPathTitleButtonLinksAndUnlinks() {
        titleButtonLinksAndUnlinks(DrawLineActivity.class);
    }

    @Test
    public void joystickSendsDirectionsAndResendsUntilAcknowledged() throws Exception {
        NormalActivity activity = open(NormalActivity.class, true);
        View stick = activity.findViewById(R.id.hand_shake);
        float cx = stick.getWidth() / 2f;
        float cy = stick.getHeight() / 2f;
        // 100 px above centre is read as up, so frame 01 goes out once at once.
        touch(stick, MotionEvent.ACTION_DOWN, cx, cy - 100);
        assertEquals(1, robot.count(0x55, 0x55, 0x03, 0x01, 0x01));
        // While unacknowledged it is sent again, six times in all after 2.2 s.
        Thread.sleep(2200);
        assertEquals(6, robot.count(0x55, 0x55, 0x03, 0x01, 0x01));

        touch(stick, MotionEvent.ACTION_MOVE, cx + 100, cy);
        // The robot echoes 04, the frame for right, and no second 04 follows within 700 ms: an
        // acknowledgement stops the resends.
        robot.say(0x55, 0x55, 0x03, 0x01, 0x04);
        Thread.sleep(700);
        assertEquals(1, robot.count(0x55, 0x55, 0x03, 0x01, 0x04));

        touch(stick, MotionEvent.ACTION_MOVE, cx, cy + 100);
        touch(stick, MotionEvent.ACTION_MOVE, cx - 100, cy);
        // Down and left send 02 and 03, release sends 08, and after its acknowledgement 08 is
        // still the last frame.
        touch(stick, MotionEvent.ACTION_UP, cx - 100, cy);
        robot.say(0x55, 0x55, 0x03, 0x01, 0x08);
        assertTrue(robot.count(0x55, 0x55, 0x03, 0x01, 0x02) > 0);
        assertTrue(robot.count(0x55, 0x55, 0x03, 0x01, 0x03) > 0);
        assertTrue(Arrays.equals(Robot.frame(0x55, 0x55, 0x03, 0x01, 0x08), last()));
    }

    @Test
    public void tiltDrivesOnBothSidesOfEachBound() {
        NormalActivity activity = open(NormalActivity.class, true);
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        ((CompoundButton) activity.findViewById(R.id.controlSwitch)).setChecked(true);
        // Readings in pairs just past and just inside each bound. On values[2], below a bound
        // between -15.5 and -14.9 gives 1 and above one between 29.9 and 30.4 gives 2. On
        // values[1], above 14.9 to 15.5 gives 3 and below -14.9 to -15.5 gives 4. Inside every
        // bound gives 8. {0, 25, 50} passes two bounds and gives 2.
        float[][] tilts = {{0, 0, -15.5f}, {0, 0, -14.9f}, {0, 0, 30.4f}, {0, 0, 29.9f}, {0, 15.5f, 0},
            {0, 14.9f, 0}, {0, -15.5f, 0}, {0, -14.9f, 0}, {0, 0, -40}, {0, 25, 50}};
        int[] sent = {1, 8, 2, 8, 3, 8, 4, 8, 1, 2};
        for (int i = 0; i < tilts.length; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(tilt, tilts[i]).build());
            assertTrue(i + ": " + Arrays.toString(tilts[i]), Arrays.equals(Robot.frame(0x55, 0x55, 0x03, 0x01, sent[i]), last()));
            robot.say(0x55, 0x55, 0x03, 0x01, sent[i]);
        }
        ((CompoundButton) activity.findViewById(R.id.controlSwitch)).setChecked(false);
        // Turning tilt control off sends a stop.
        assertTrue(Arrays.equals(Robot.frame(0x55, 0x55, 0x03, 0x01, 8), last()));
    }

    @Test
    public void lightsFollowTheWheelTheToggleAndTheRgbCycle() throws Exception {
        NormalActivity activity = open(NormalActivity.class, true);
        CompoundButton toggle = activity.findViewById(R.id.toggleBtn);
        ColorPicker wheel = activity.findViewById(R.id.colorpicker);
        wheel.setColor(Color.GREEN);
        // The expected frame uses the colour the picker reports back, since that is what the
        // screen sends.
        int c = wheel.getColor();
        assertTrue(Arrays.equals(Robot.frame(0x55, 0x55, 0x05, 0x06, Color.red(c), Color.green(c), Color.blue(c)), last()));
        // Picking a colour switches the light toggle on, and switching the toggle off sends black.
        assertTrue(toggle.isChecked());
        toggle.setChecked(false);
        assertTrue(Arrays.equals(Robot.frame(0x55, 0x55, 0x05, 0x06, 0, 0, 0), last()));

        // Cycle mode is saved as rgbMode and sends at least three colour frames in 2.5 s. Turned
        // off, it is saved as false, sends black within 1.2 s and nothing more in the next 1.2 s.
        int before = robot.frames.size();
        ((CompoundButton) activity.findViewById(R.id.rgbLightSwitch)).setChecked(true);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("rgbMode", false));
        Thread.sleep(2500);
        assertTrue(robot.frames.size() - before >= 3);
        ((CompoundButton) activity.findViewById(R.id.rgbLightSwitch)).setChecked(false);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("rgbMode", false));
        Thread.sleep(1200);
        assertTrue(Arrays.equals(Robot.frame(0x55, 0x55, 0x05, 0x06, 0, 0, 0), last()));
        int after = robot.frames.size();
        Thread.sleep(1200);
        assertEquals(after, robot.frames.size());
    }

    @Test
    public void hornSoundsAndStopsAfterAboutASecond() throws Exception {
        ActivityController<NormalActivity> screen = Robolectric.buildActivity(NormalActivity.class).setup();
        Robot.idle();
        robot.link();
        View horn = screen.get().findViewById(R.id.didi_btn);
        touch(horn, MotionEvent.ACTION_DOWN, 10, 10);
        touch(horn, MotionEvent.ACTION_UP, 10, 10);
        Robot.idle();
        assertEquals(1, robot.count(0x55, 0x55, 0x03, 0x04, 0x01));
        Thread.sleep(500);
        Robot.idle();
        assertEquals(0, robot.count(0x55, 0x55, 0x03, 0x04, 0x00));
        Thread.sleep(1200);
        Robot.idle();
        assertEquals(1, robot.count(0x55, 0x55, 0x03, 0x04, 0x00));

        // Tapped again and closed within the second: the stop goes out at once, and the screen's timer ends.
        touch(horn, MotionEvent.ACTION_DOWN, 10, 10);
        touch(horn, MotionEvent.ACTION_UP, 10, 10);
        Robot.idle();
        screen.pause().stop().destroy();
        assertEquals(2, robot.count(0x55, 0x55, 0x03, 0x04, 0x00));
        Thread.sleep(1700);
        Robot.idle();
        assertEquals(2, robot.count(0x55, 0x55, 0x03, 0x04, 0x00));
    }

    @Test
    public void hornWhileNotLinkedTellsSo() {
        NormalActivity activity = open(NormalActivity.class, false);
        activity.findViewById(R.id.didi_btn).performClick();
        Robot.idle();
        assertEquals(activity.getString(R.string.send_tips_no_connected), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Takes each digit image's drawable resource name and drops the seg_ prefix, so the four
     * images read as a four-character string such as 1234.
     */
    private static String digits(Activity activity) {
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.num1_imag, R.id.num2_imag, R.id.num3_imag, R.id.num4_imag}) {
            int res = shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
            shown.append(activity.getResources().getResourceEntryName(res).replace("seg_", ""));
        }
        return shown.toString();
    }

    @Test
    public void distanceDigitsFollowTheRobot() {
        NormalActivity activity = open(NormalActivity.class, false);
        assertEquals("0000", digits(activity));
        robot.link();
        // 0x04D2 = 1234 cm is drawn.
        robot.say(0x55, 0x55, 0x04, 0x03, 0x04, 0xD2);
        assertEquals("1234", digits(activity));
        // 0x04D5 = 1237 is 3 from the shown value and leaves the digits as they were, while 0x04D6
        // = 1238, 4 away, is drawn.
        robot.say(0x55, 0x55, 0x04, 0x03, 0x04, 0xD5);
        assertEquals("1234", digits(activity));
        robot.say(0x55, 0x55, 0x04, 0x03, 0x04, 0xD6);
        assertEquals("1238", digits(activity));
        // A drop resets the display to 0000, and after relinking 0x04D4 = 1236 is drawn.
        robot.drop();
        assertEquals("0000", digits(activity));
        robot.linkUp();
        robot.say(0x55, 0x55, 0x04, 0x03, 0x04, 0xD4);
        assertEquals("1236", digits(activity));
        // 10500 has five digits: not drawn.
        robot.say(0x55, 0x55, 0x04, 0x03, 0x29, 0x04);
        // 0x29 0x04 is 41 × 256 + 4 = 10500.
        assertEquals("1236", digits(activity));
    }
}
