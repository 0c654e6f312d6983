/*
 * Drives DrawLineActivity under Robolectric with native graphics, with a fake Robot linked over
 * shadowed Bluetooth, and checks the frames the app writes while it plays a path drawn by touches
 * on the drawPath view. Each test starts from setUp, which clears the app's static state, then
 * builds the activity and links the robot. The tests draw with ControlTest.touch, press play_btn
 * or clear_btn, and step the main looper through run. Frames are compared as the five bytes built
 * by action, and the play button's label shows pause while a path plays and play otherwise.
 */
package com.garlelix.qbot1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.garlelix.qbot1.Activitys.DrawLineActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;


/** A path drawn by touch is played by the car. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawPathTest {
    private Robot robot;
    private DrawLineActivity activity;
    private View path;
    private Button play;

    @Before
    public void setUp() throws Exception {
        // Runs before the Robot is made, so the app's static fields, BLEManager's singleton among
        // them, carry nothing over from an earlier test's link.
        Robot.reset();
        // The constructor hooks this device's gatt connections, so it has to come before anything
        // connects to this address.
        robot = new Robot("00:11:22:33:44:07", "Qbot-07");
        activity = Robolectric.buildActivity(DrawLineActivity.class).setup().get();
        Robot.idle();
        robot.link();
        path = activity.findViewById(R.id.drawPath);
        play = activity.findViewById(R.id.play_btn);
    }

    /** Draws an L: up the screen, then to the right. */
    private void drawL() {
        // Screen y grows downward: the stroke goes from (50,250) up to (50,50) in 10-pixel steps,
        // then right to (250,50), so a car heading up the screen turns right at the corner.
        ControlTest.touch(path, MotionEvent.ACTION_DOWN, 50, 250);
        for (int i = 1; i <= 20; i++) {
            ControlTest.touch(path, MotionEvent.ACTION_MOVE, 50, 250 - i * 10);
        }
        for (int i = 1; i <= 20; i++) {
            ControlTest.touch(path, MotionEvent.ACTION_MOVE, 50 + i * 10, 50);
        }
        ControlTest.touch(path, MotionEvent.ACTION_UP, 250, 50);
    }

    /**
     * Builds the ints of a frame of the given type; e.g. action(6) gives 0x55 0x55 0x03 0x01 0x06,
     * which Robot.frame turns into bytes.
     */
    private static int[] action(int type) {
        return new int[] {0x55, 0x55, 0x03, 0x01, type};
    }

    /** Runs the looper a task at a time, drawing the view whenever it asks to be, as the screen would. */
    private void run(int tasks) {
        // createBitmap throws if the view's width or height is zero, so the view must be laid out
        // by now; each draw clears isDirty, so the next invalidation is seen again.
        Canvas canvas = new Canvas(Bitmap.createBitmap(path.getWidth(), path.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < tasks; i++) {
            // A single task per pass keeps the draw check between posted steps; idle would run
            // them all with no draw in between.
            shadowOf(Looper.getMainLooper()).runOneTask();
            if (path.isDirty()) {
                path.draw(canvas);
            }
        }
    }

    @Test
    public void playedPathTurnsGoesAheadAndStops() throws Exception {
        drawL();
        play.performClick();
        assertEquals(activity.getString(R.string.pause), play.getText().toString());
        run(1000);
        assertEquals(activity.getString(R.string.play), play.getText().toString());
        byte[] turn = null;
        // frames is a synchronized list, so iterating it needs its lock; the loop keeps only the
        // first frame of either turn type.
        synchronized (robot.frames) {
            for (byte[] f : robot.frames) {
                if (turn == null && (Arrays.equals(Robot.frame(action(5)), f) || Arrays.equals(Robot.frame(action(6)), f))) {
                    turn = f;
                }
            }
        }
        // The corner needs a right turn, and that is the first turn sent.
        assertTrue(Arrays.equals(Robot.frame(action(6)), turn));
        assertTrue(robot.count(action(1)) > 0);
        assertTrue(Arrays.equals(Robot.frame(action(8)), robot.frames.get(robot.frames.size() - 1)));
        // Real time passes for the app's resend thread, so type 8 is written again while the robot
        // has not answered.
        Thread.sleep(700);
        assertTrue(robot.count(action(8)) >= 2);
        // The robot echoes the type 8 frame; after that the count must hold still across another
        // 700 ms.
        robot.say(0x55, 0x55, 0x03, 0x01, 0x08);
        int stops = robot.count(action(8));
        Thread.sleep(700);
        assertEquals(stops, robot.count(action(8)));
    }

    /** A "<" drawn from its bottom: the corner, over the lower left, is a left turn. */
    @Test
    public void cornerOverTheLowerLeftTurnsLeft() {
        // The path runs from (250,250) up and left to the corner at (190,50), then down and left
        // to (130,250); heading up and to the left, the car must turn left there.
        ControlTest.touch(path, MotionEvent.ACTION_DOWN, 250, 250);
        for (int i = 1; i <= 20; i++) {
            ControlTest.touch(path, MotionEvent.ACTION_MOVE, 250 - i * 3, 250 - i * 10);
        }
        for (int i = 1; i <= 20; i++) {
            ControlTest.touch(path, MotionEvent.ACTION_MOVE, 190 - i * 3, 50 + i * 10);
        }
        ControlTest.touch(path, MotionEvent.ACTION_UP, 130, 250);
        play.performClick();
        run(1000);
        assertTrue(robot.count(action(5)) > 0);
        assertEquals(0, robot.count(action(6)));
    }

    @Test
    public void playNeedsAPathPauseStopsAndClearWipes() {
        // With nothing drawn, play does nothing: the label stays and no frame is written.
        play.performClick();
        assertEquals(activity.getString(R.string.play), play.getText().toString());
        assertEquals(0, robot.frames.size());

        drawL();
        play.performClick();
        // Only 20 tasks, so the path is still playing when play is pressed again to pause, which
        // writes exactly one type 8 frame.
        run(20);
        play.performClick();
        assertEquals(activity.getString(R.string.play), play.getText().toString());
        assertEquals(1, robot.count(action(8)));
        play.performClick();
        assertEquals(activity.getString(R.string.pause), play.getText().toString());
        // Clear during playback stops it with a second type 8 frame and wipes the path, so the
        // next play does nothing.
        activity.findViewById(R.id.clear_btn).performClick();
        assertEquals(activity.getString(R.string.play), play.getText().toString());
        assertEquals(2, robot.count(action(8)));
        play.performClick();
        assertEquals(activity.getString(R.string.play), play.getText().toString());
    }
}
