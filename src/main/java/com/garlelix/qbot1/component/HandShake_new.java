/*
 * Draws a joystick and turns touches into one of four directions for a DirectionListener.
 * onTouchEvent clamps the finger to reach() from the centre, keeps that offset in knobX and knobY,
 * and passes a direction to report(), which notifies only when it changes. onDraw then paints the
 * base and the knob from that stored state. While no finger is down, setOriention can place the
 * knob at one of four edge positions instead. All geometry comes from the current width and
 * height, so it follows the view's size.
 */
package com.garlelix.qbot1.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The on-screen joystick: a base circle and a knob that follows the finger inside it. Once the
 * knob leaves a small centre zone its main axis gives the direction (0 up, 1 right, 2 down,
 * 3 left); lifting the finger gives -1 and the knob goes back to the centre.
 */
public class HandShake_new extends View {

    public interface DirectionListener {
        void onDirection(int direction);
    }

    private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DirectionListener directionListener;
    private boolean touching = false;
    private float knobX;
    private float knobY;
    /**
     * The last direction reported. Its start value -2 is none of the values report() receives (-1
     * to 3), so the first report always reaches the listener.
     */
    private int direction = -2;
    private int oriention = -2;

    public HandShake_new(Context context, AttributeSet attrs) {
        super(context, attrs);
        basePaint.setColor(Color.parseColor("#CFD8DC"));
        knobPaint.setColor(Color.parseColor("#1E88E5"));
    }

    public void setDirectionListener(DirectionListener directionListener) {
        this.directionListener = directionListener;
    }

    /** Shows a direction (0 up, 1 right, 2 down, 3 left) on the view; -2 shows none. */
    public void setOriention(int oriention) {
        this.oriention = oriention;
        invalidate();
    }

    /** How far the knob's centre may move from the base's centre. */
    private float reach() {
        // A third of the shorter side: a 300 × 240 view gives 80.
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - getWidth() / 2f;
                float dy = event.getY() - getHeight() / 2f;
                float length = (float) Math.hypot(dx, dy);
                float reach = reach();
                // Scales the offset onto the reach circle and keeps its angle: with dx 300, dy 400
                // and reach 100, length is 500 and the knob lands at (60, 80).
                if (length > reach) {
                    dx = dx * reach / length;
                    dy = dy * reach / length;
                }
                touching = true;
                knobX = dx;
                knobY = dy;
                // A direction counts only past a quarter of the reach, 25 px for reach 100; nearer
                // the centre the last direction stands. The larger of |dx| and |dy| decides, and a
                // tie goes to up or down. y grows downward, so dy < 0 means up.
                if (length > reach / 4) {
                    if (Math.abs(dx) > Math.abs(dy)) {
                        report(dx > 0 ? 1 : 3);
                    } else {
                        report(dy < 0 ? 0 : 2);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                knobX = 0;
                knobY = 0;
                report(-1);
                break;
        }
        invalidate();
        // Returning true for the down event keeps that gesture's move and up events coming to this
        // view.
        return true;
    }

    private void report(int newDirection) {
        if (newDirection != direction) {
            direction = newDirection;
            if (directionListener != null) {
                directionListener.onDirection(newDirection);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float reach = reach();
        // The base radius, 1.5 × reach, equals the knob's farthest edge, reach + reach/2, so a
        // knob at full reach just touches the rim.
        canvas.drawCircle(cx, cy, reach * 1.5f, basePaint);
        float x = knobX;
        float y = knobY;
        // knobX and knobY are 0 while no finger is down, so the oriention offset, a full reach
        // toward that side, replaces them. Values outside 0 to 3 leave the knob centred.
        if (!touching) {
            int[][] offsets = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
            if (oriention >= 0 && oriention < offsets.length) {
                x = offsets[oriention][0] * reach;
                y = offsets[oriention][1] * reach;
            }
        }
        canvas.drawCircle(cx + x, cy + y, reach / 2, knobPaint);
    }
}
