/*
 * Checks the connect screen and BLEManager end to end under Robolectric. Robot objects advertise,
 * accept or fail links and send frames, and the tests read back what reached them through count,
 * gattCount and linked. Most tests open the screen, act, and call Robot.idle() before asserting.
 * Timing tests use real sleeps or idle the main looper for set durations. Static state such as
 * NormalActivity.versionNum and StartActivity.connectBluetoothAuto is read and set directly.
 */
package com.garlelix.qbot1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.garlelix.qbot1.Activitys.BluetoothActivity;
import com.garlelix.qbot1.Activitys.NormalActivity;
import com.garlelix.qbot1.Activitys.StartActivity;
import com.garlelix.qbot1.connect.BLEManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The connect screen and the link under it, the robot played through the shadows. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * The frame counted to see how often the app asked for the firmware version. The robot answers
     * with 55 55 03 05 V.
     */
    static final int[] VERSION_REQUEST = {0x55, 0x55, 0x02, 0x05, 0x01};

    private Robot robot;

    @Before
    public void setUp() throws Exception {
        Robot.reset();
        // Coarse location is granted before any screen opens; Android ties this permission to
        // Bluetooth LE scanning.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The robot most tests pick. Its name is what the list row and the first failure toast
        // show.
        robot = new Robot("00:11:22:33:44:01", "Qbot-01");
    }

    private BluetoothActivity open() {
        // setup() runs create, start and resume, and Robot.idle() follows, as after every step
        // whose effects are checked.
        BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        Robot.idle();
        return activity;
    }

    private static int scans() {
        // One registered callback means a scan is running and zero means it was stopped. The tests
        // check this after picking, rescanning and leaving.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size();
    }

    private static String text(BluetoothActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Points BLEManager's messages at a list. */
    private static List<Integer> record() {
        final List<Integer> messages = new ArrayList<>();
        // A main-looper handler whose callback returns true, so each message is recorded in
        // delivery order and nothing else handles it. It replaces whatever handler the screen had
        // set, so from this call on the screen no longer hears BLEManager.
        BLEManager.getInstance().setHandler(new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                messages.add(msg.what);
                return true;
            }
        }));
        return messages;
    }

    /** Picks the listed row. */
    private void pick(BluetoothActivity activity) {
        ListView list = activity.findViewById(R.id.ble_list);
        // Clicks the first row with id 0, so the list must already hold a device.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Robot.idle();
    }

    @Test
    public void listedRobotIsLinkedAndAnswersItsVersion() {
        BluetoothActivity activity = open();
        robot.advertise();
        // An advertiser with no name is not listed, so the count below stays at 1.
        new Robot("00:11:22:33:44:02", null).advertise();
        ListView list = activity.findViewById(R.id.ble_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Qbot-01", ((TextView) row.findViewById(R.id.item_device_title)).getText().toString());
        assertEquals("00:11:22:33:44:01", ((TextView) row.findViewById(R.id.item_device_content)).getText().toString());

        // Rescanning empties the list and leaves exactly one scan running, so the robot must
        // advertise again before it can be picked.
        activity.findViewById(R.id.scan_again).performClick();
        Robot.idle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(1, scans());
        robot.advertise();

        pick(activity);
        // Picking stops the scan and shows a progress dialog while the link is made.
        assertEquals(0, scans());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        robot.linkUp();
        assertTrue(robot.linked());
        // One version request goes out once the link is up, and the screen stays open until it is
        // answered.
        assertEquals(1, robot.count(VERSION_REQUEST));
        assertFalse(activity.isFinishing());
        // Version byte 7 lands in NormalActivity.versionNum, and only then does the screen finish.
        robot.say(0x55, 0x55, 0x03, 0x05, 0x07);
        assertEquals(7, NormalActivity.versionNum);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void autoModeLinksToTheFirstQbotAndIsRestored() throws Exception {
        BluetoothActivity activity = open();
        ((Switch) activity.findViewById(R.id.scanSwitch)).setChecked(true);
        // Auto mode hides the device list.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_blelist).getVisibility());
        Robot speaker = new Robot("00:11:22:33:44:03", "Speaker");
        // An advertiser named Speaker gets no GATT attempt, while Qbot-01 gets exactly one, so
        // auto mode does not simply take the first advertiser.
        speaker.advertise();
        assertEquals(0, speaker.gattCount());
        robot.advertise();
        assertEquals(1, robot.gattCount());
        assertEquals(activity.getString(R.string.connecting_device), text(activity, R.id.connect_status));
        File saved = new File(activity.getFilesDir(), "scanmode.dat");
        // Switching auto mode on writes scanmode:1 to scanmode.dat in the app's files directory.
        assertEquals("scanmode:1", new String(Files.readAllBytes(saved.toPath())));

        // A second screen reads that file and starts switched on, with the list hidden.
        BluetoothActivity next = open();
        assertTrue(((Switch) next.findViewById(R.id.scanSwitch)).isChecked());
        assertEquals(View.GONE, next.findViewById(R.id.ll_blelist).getVisibility());
    }

    @Test
    public void savedAutoModeIsRestoredOnlyWhileAllowed() throws Exception {
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "scanmode.dat");
        FileOutputStream out = new FileOutputStream(saved);
        out.write("scanmode:1".getBytes());
        out.close();
        // With the flag false, the screen ignores the saved 1: the switch is off, the list shows,
        // the file is rewritten to scanmode:0 and an advertising Qbot is not linked.
        StartActivity.connectBluetoothAuto = false;
        BluetoothActivity activity = open();
        assertFalse(((Switch) activity.findViewById(R.id.scanSwitch)).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_blelist).getVisibility());
        assertEquals("scanmode:0", new String(Files.readAllBytes(saved.toPath())));
        robot.advertise();
        assertEquals(0, robot.gattCount());
    }

    @Test
    public void failedLinkIsRetriedThreeTimesThenToasted() {
        BluetoothActivity activity = open();
        robot.advertise();
        pick(activity);
        // Four rounds, each answering four GATT attempts with failure. After the first round the
        // progress dialog is gone and the toast names the device. The 300 ms idle between rounds
        // gives the screen time to start its next one.
        for (int attempt = 0; attempt < 4; attempt++) {
            for (int i = 0; i < 4; i++) {
                robot.fail();
            }
            if (attempt == 0) {
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
                assertEquals("Qbot-01 failed to connect", ShadowToast.getTextOfLatestToast());
            }
            ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        // 4 rounds × 4 attempts = 16. The last toast is the general failure text, and 30 more
        // seconds bring no further attempt.
        assertEquals(16, robot.gattCount());
        assertEquals(activity.getString(R.string.bluetooth_state_connect_failure), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(16, robot.gattCount());
    }

    /** The service's own reconnect fails while the connect screen is open and nothing is picked there. */
    @Test
    public void failedReconnectOfTheServiceIsNotRetriedByTheScreen() {
        // Building the manager here binds the service, so it can link before any screen exists.
        BLEManager.getInstance();
        Robot.idle();
        // Linking and then dropping with no screen open starts the service's own reconnect.
        robot.link();
        robot.drop();
        BluetoothActivity activity = open();
        for (int i = 0; i < 4; i++) {
            robot.fail();
        }
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The count stays at 6 and the screen stays open: with no device picked there, the screen
        // starts no round of its own as it did in the test above.
        assertEquals(6, robot.gattCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unansweredVersionDropsTheLinkAfterAboutFiveSecondsAndScansAgain() throws Exception {
        // Back from the Bluetooth settings: paused and resumed once.
        BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().pause().resume().get();
        Robot.idle();
        activity.findViewById(R.id.scan_again).performClick();
        robot.advertise();
        pick(activity);
        ((Switch) activity.findViewById(R.id.scanSwitch)).setChecked(true);
        robot.linkUp();
        // Real sleeps bracket the limit: the link still stands 4 s after linkUp and is gone by 7
        // s.
        Thread.sleep(4000);
        Robot.idle();
        assertTrue(robot.linked());
        Thread.sleep(3000);
        Robot.idle();
        assertFalse(robot.linked());
        // Ten or more polls went unanswered. The screen then turns auto mode off, shows the list,
        // runs one scan again and stays open.
        assertTrue(robot.count(VERSION_REQUEST) >= 10);
        assertFalse(((Switch) activity.findViewById(R.id.scanSwitch)).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_blelist).getVisibility());
        assertEquals(1, scans());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void versionArrivingAfterTheLastPollIsNoTimeout() throws Exception {
        BluetoothActivity activity = open();
        BLEManager manager = BLEManager.getInstance();
        // A main-looper handler with no callback now takes BLEManager's messages, so the screen's
        // own handler no longer gets them.
        manager.setHandler(new Handler(Looper.getMainLooper()));
        robot.link();
        // The version lands between the 9th and the 10th poll.
        Thread answer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The answer is written straight into versionNum, the field readFrame fills
                    // from a version frame, 300 ms after the ninth request is counted.
                    while (robot.count(VERSION_REQUEST) < 9) {
                        Thread.sleep(10);
                    }
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                NormalActivity.versionNum = 3;
            }
        });
        answer.start();
        // run() is called on the test thread, not start(), so it returns only when polling is
        // done. Exactly 10 requests and a standing link mean the check after the last poll saw the
        // late version.
        activity.new versionThread().run();
        Robot.idle();
        assertEquals(10, robot.count(VERSION_REQUEST));
        assertTrue(robot.linked());
    }

    @Test
    public void titleAndSettingsButtons() {
        BluetoothActivity activity = open();
        // The right title button opens a help prompt with connect_tips and no negative button.
        activity.findViewById(R.id.title_right_btn).performClick();
        Robot.idle();
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.connect_tips), shadowOf(help).getMessage().toString());
        assertEquals(View.GONE, help.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        // With the adapter on, the Bluetooth button starts nothing. With it off, it opens the
        // system Bluetooth settings.
        activity.findViewById(R.id.bluetooth_btn).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        activity.findViewById(R.id.bluetooth_btn).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        assertEquals(1, scans());
        // Leaving through the left button stops the scan and finishes the screen.
        activity.findViewById(R.id.title_left_btn).performClick();
        assertEquals(0, scans());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void droppedLinkReconnectsByItselfAndStopEndsIt() {
        BluetoothActivity activity = open();
        robot.advertise();
        pick(activity);
        robot.linkUp();
        robot.say(0x55, 0x55, 0x03, 0x05, 0x02);
        BLEManager manager = BLEManager.getInstance();
        // Recording starts after the version has been handled, so the list holds only the messages
        // of the drop, the reconnect, stop and send.
        List<Integer> messages = record();

        // The drop is followed by a second GATT attempt with no screen action: the service
        // reconnects by itself.
        robot.drop();
        assertFalse(manager.isConnected());
        assertEquals(2, robot.gattCount());
        robot.linkUp();
        assertTrue(manager.isConnected());
        manager.send(Robot.frame(0x55, 0x55, 0x03, 0x04, 0x01));
        assertEquals(1, robot.count(0x55, 0x55, 0x03, 0x04, 0x01));

        // After stop() the link is down, and send() no longer reaches the robot (the count stays
        // 1) but reports 11. The last two messages are therefore 6 and then 11.
        manager.stop();
        Robot.idle();
        assertFalse(robot.linked());
        assertFalse(manager.isConnected());
        manager.send(Robot.frame(0x55, 0x55, 0x03, 0x04, 0x01));
        Robot.idle();
        assertEquals(1, robot.count(0x55, 0x55, 0x03, 0x04, 0x01));
        assertEquals(Integer.valueOf(4), messages.get(0));
        assertTrue(messages.contains(3));
        assertEquals(Integer.valueOf(6), messages.get(messages.size() - 2));
        assertEquals(Integer.valueOf(11), messages.get(messages.size() - 1));
        // No further attempt comes in 30 s, so stop() also ends the automatic reconnect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(2, robot.gattCount());
    }

    /** The service is destroyed after a drop, while its reconnect is pending. */
    @Test
    public void destroyedServiceEndsItsPendingReconnect() throws Exception {
        open();
        record();
        robot.link();
        // Reads BLEManager's private mService by reflection so that onDestroy can be called on the
        // running service directly.
        Field service = BLEManager.class.getDeclaredField("mService");
        service.setAccessible(true);
        Service running = (Service) service.get(BLEManager.getInstance());
        robot.drop();
        assertEquals(2, robot.gattCount());
        // The service is destroyed while the reconnect started by the drop is pending. That
        // attempt's linkUp leaves the robot unlinked, and no new attempt follows in 30 s.
        running.onDestroy();
        robot.linkUp();
        assertFalse(robot.linked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(2, robot.gattCount());
    }

    @Test
    public void robotFramesBecomeMessages() {
        open();
        List<Integer> messages = record();
        robot.link();
        // A version byte of 0 gives no message and leaves versionNum at 0.
        robot.say(0x55, 0x55, 0x03, 0x05, 0x00);
        assertEquals(0, NormalActivity.versionNum);
        robot.say(0x55, 0x55, 0x03, 0x01, 0x04);
        // Distance 0x01 0x2C is 1 × 256 + 44 = 300 cm.
        robot.say(0x55, 0x55, 0x04, 0x03, 0x01, 0x2C);
        assertEquals(300, NormalActivity.curDistance);
        // The frame starts with 0x12, not 55 55, so it is unreadable and gives 25.
        robot.say(0x12, 0x55, 0x03);
        robot.say(0x55, 0x55, 0x03, 0x05, 0x09);
        assertEquals(9, NormalActivity.versionNum);
        // The link gives 3, then 23, 20, 25 and 21 in the order the frames were sent; the
        // zero-version frame adds nothing.
        List<Integer> expected = new ArrayList<>();
        expected.add(3);
        expected.add(23);
        expected.add(20);
        expected.add(25);
        expected.add(21);
        assertEquals(expected, messages);
    }
}
