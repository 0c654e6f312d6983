/*
 * Lets the user trace one path with a finger, then animates a car bitmap along it and reports
 * drive commands to a listener. Touch events build two Paths and a point list. On release the
 * stroke is burned into an off-screen bitmap, and touches are ignored until cleanScreen. startPlay
 * runs a position animator whose phase onDraw turns into a point on the path. onDraw alternates
 * between moving the car and turning it: for each turn the position animator is paused and a
 * separate angle animator rotates the car to the new heading, with rotateFlag and the animator
 * callbacks carrying the hand-off.
 */
package com.garlelix.qbot1.component;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.garlelix.qbot1.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to both animators, so each callback must tell them apart by comparing the animator
 * against mAnimatorPos or mAnimatorAngle.
 */
public class DrawPathView extends View implements ValueAnimator.AnimatorUpdateListener,
        Animator.AnimatorListener{
    private static final float TOUCH_TOLERANCE = 2;
    /**
     * Milliseconds of run time per pixel of drawn distance.
     */
    private static final float TIME_DISTANCE = 3f;
    /**
     * Milliseconds per unit of heading difference, so a change from 90 to 150 takes 600 ms.
     */
    private static final float TIME_ANGLE = 10f;
    private static final float UNDEFINE_ROTATE = -1000.0f;
    /**
     * Becomes 1 when the car's x last increased and -1 when it decreased, and stays 0 until two
     * distinct x values are seen; it picks the vertical offset after a turn.
     */
    int currentDirection = 0;
    private CPoint curPoint;
    private CPoint startPoint;
    /**
     * Holds only the stroke being drawn and is reset on release; pathRun keeps the whole stroke
     * for PathMeasure during the run.
     */
    private Path path;
    private Path pathRun;
    //待绘制的点的集合
    private ArrayList<CPoint> graphics = new ArrayList<CPoint>();
    private Paint paint;
    private Paint paintInner;
    private float preX;
    private float preY;
    float pressDownX;
    float pressDownY;
    /**
     * Finished strokes and start dots are drawn here once, and onDraw just blits the bitmap.
     */
    Bitmap cacheBitmap = null;
    Canvas cacheCanvas = null;
    private Bitmap car = BitmapFactory.decodeResource(getResources(),R.drawable.car_caton);
    /**
     * rotate is the target heading and rotateback the heading before the current turn, both in
     * computeDegree's units; the matrix is rotated by half of these values.
     */
    private float rotate;
    private float rotateback = 0;
    private int carWidth;
    private int carHeight;
    private Matrix matrix;
    private boolean initFlag = false;
    private boolean startRun = false; //运行标志
    private boolean cleanScreenFlag = false;//刷新屏幕标志
    /**
     * Cycles NOT_START or READY, then START while the angle animator runs, then OVER when it ends,
     * then READY after one frame of movement.
     */
    private int rotateFlag = 0;//运行状态标志
    private static final int ROTATE_NOT_START = 0;
    private static final int ROTATE_START = 1;
    private static final int ROTATE_OVER = 2;
    private static final int ROTATE_READY = 3;
    private PathMeasure pathMeasure = null;
    /**
     * Sum of straight-line lengths between touch samples; it sets the run duration and scales
     * phasePos into a distance along pathRun.
     */
    private double distance;//全程的长度
    ObjectAnimator mAnimatorPos;
    ObjectAnimator mAnimatorAngle;
    private float phaseAngle;
    private float phasePos;
    private int bgWidth;         //view 长度
    private int bgHeight;       //view 高度
    /**
     * Last command sent to the listener, so each command is reported only when it differs from the
     * previous one.
     */
    private int runType = 0;
    private RunCarListener runCarListener;
    private boolean pauseFlag = false;
    private int count = 0;
    /**
     * The value (-1,-1) means the car has no position yet in the current run.
     */
    private CPoint pointBack = new CPoint(-1,-1);
    List<Float> pointXs;
    private Context mContext;

    public RunCarListener getDirectionListener() {
        return runCarListener;
    }

    public void setDirectionListener(RunCarListener directionListener) {
        this.runCarListener = directionListener;
    }

    /**
     * Codes passed to onRunCar as the car starts, turns, moves, pauses or stops.
     */
    public interface RunCarListener {
        int STOP_RUN = 0;
        int GO_AHEAD = 1;   //前进
        int GO_BACK = 2;    //后退
        int TURN_LEFT = 3;  //左转
        int TURN_RIGHT = 4; //右转
        int GO_AHEAD_SLOW = 5;//慢慢前进
        int PAUSE_RUN = 6;

        void onRunCar(int direction);
    }

    public DrawPathView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    public DrawPathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public DrawPathView(Context context) {
        super(context);
        mContext = context;
    }


    /**
     * Requires bgWidth and bgHeight to be positive, because Bitmap.createBitmap throws for a zero
     * or negative size.
     */
    private void init() {
        pointXs = new ArrayList<>();
        initFlag = true;
        cacheBitmap = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888);
        cacheCanvas = new Canvas();
        cacheCanvas.setBitmap(cacheBitmap);
        path = new Path();
        pathRun = new Path();
        paint = new Paint(Paint.DITHER_FLAG);
        paint.setColor(Color.parseColor("#F49F4C"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(15);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paintInner = new Paint(Paint.DITHER_FLAG);
        paintInner.setColor(Color.parseColor("#F49F4C"));
        paintInner.setStyle(Paint.Style.FILL);
        paintInner.setAntiAlias(true);
        paintInner.setDither(true);

        //获取Path路径测量实例
        pathMeasure = new PathMeasure();
        carWidth = car.getWidth();
        carHeight = car.getHeight();
        Log.e("DrawPathView", "carWidth/carHeight:" + carWidth + "/" + carHeight);
        matrix = new Matrix();
        rotate = 0;
        rotateback = 0;
        distance = 0;
        curPoint = new CPoint(0,0);
        startPoint = new CPoint(0,0);
        // ObjectAnimator finds setPhasePos and setPhaseAngle by these property names through
        // reflection, so renaming the setters would stop the phases from changing.
        mAnimatorPos = ObjectAnimator.ofFloat(this, "phasePos", 0.0f, 1.0f);
        mAnimatorPos.addUpdateListener(this);
        mAnimatorPos.addListener(this);
        mAnimatorPos.setInterpolator(new LinearInterpolator());
        mAnimatorAngle = ObjectAnimator.ofFloat(this, "phaseAngle", 0.0f, 1.0f);
        mAnimatorAngle.addUpdateListener(this);
        mAnimatorAngle.addListener(this);
        mAnimatorAngle.setInterpolator(new LinearInterpolator());
    }

    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        Log.e("DrawPathView", "onLayout");
        super.onLayout(changed, left, top, right, bottom);
        bgWidth = right - left; // 布局长度
        bgHeight = bottom - top;   // 布局高度
        // Runs init only on the first layout; later size changes keep the first cache bitmap.
        if (initFlag == false) {
            init();
        }
    }

    // 监听触摸屏幕事件
    public boolean onTouchEvent(MotionEvent event) {
        Log.e("DrawPathView", "onTouchEvent");
        // After a stroke is released, touches are consumed but ignored until cleanScreen clears
        // the flag.
        if (cleanScreenFlag) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.e("DrawPathView", "Touch Down");
                preX = x;
                pressDownX = x;
                preY = y;
                pressDownY = y;
                //复位
                distance = 0;
                cacheCanvas.drawCircle(x, y, 15, paintInner);
                path.moveTo(x, y);
                pathRun.moveTo(x, y);
                graphics.clear();
                graphics.add(new CPoint(x, y));
                startPoint.x = x;
                startPoint.y = y;
                break;
            case MotionEvent.ACTION_MOVE:
                Log.e("DrawPathView", "Touch Move");
                // Smooths the stroke by using the previous sample as the control point and the
                // midpoint as the end; from (0,0) to (10,0) it curves to (5,0) and adds 10 to
                // distance.
                float cx = (x + preX) / 2;
                float cy = (y + preY) / 2;
                distance += Math.sqrt((x - preX) * (x - preX) + (y - preY) * (y - preY));
                path.quadTo(preX, preY, cx, cy);
                pathRun.quadTo(preX, preY, cx, cy);
                preX = x;
                preY = y;
                graphics.add(new CPoint(x, y));
                break;
            case MotionEvent.ACTION_UP:
                Log.e("DrawPathView", "onTouch Up");
                // Burns the finished stroke into the cache bitmap before path is emptied, so it
                // stays visible.
                cacheCanvas.drawPath(path, paint);
                path.reset();
                cleanScreenFlag = true;
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Converts the direction from point1 to point2 into a heading where up is 0 and clockwise is
     * positive. Rightward movement gives atan2 0 and returns 90; downward gives 90 and returns
     * 180; upward gives -90 and returns 0; leftward gives 180 and returns -90.
     */
    public float computeDegree(CPoint point2, CPoint point1) {
        float tran_x = point2.x - point1.x;
        float tran_y = point2.y - point1.y;
        float degree = 0;
        float angle = (float) (Math.atan2(tran_y, tran_x) * 180 / Math.PI);
        // Shifting by 90 sets screen-up to zero, and angles from 135 to 180 are moved down by 360,
        // so results lie from -135 up to just under 225.
        if (angle < 135.0f && angle >= 0)
        {
            degree = 90.0f + angle;
        } else if (angle >= 135.0f && angle <= 180.0f) {
            degree = -270 + angle;
        } else if (angle < 0.0f && angle > -180) {
            degree = 90 + angle;
        } else {
            degree = angle;
        }
        return degree;
    }

    @Override
    // 重写onDraw()方法
    public void onDraw(Canvas canvas) {
        canvas.save();
        Paint bmpPaint = new Paint();
        canvas.drawColor(Color.GRAY);
        canvas.drawBitmap(cacheBitmap, 0, 0, bmpPaint);
        canvas.restore();
        // Draws the stroke still in progress; after release path is empty and only the cached copy
        // shows.
        canvas.drawPath(path, paint);     //显示已经画的path
        if (startRun == false) {
            return;
        }
        float mCurrentPosition[] = new float[2];

        // Any state except ROTATE_START advances the car along the path; ROTATE_START only redraws
        // it turning in place.
        if(rotateFlag != ROTATE_START)
        {
            pathMeasure.setPath(pathRun, false); //设置Path
            // Maps phasePos 0..1 onto a distance along pathRun; with distance 400 and phase 0.25
            // it samples 100 px in.
            pathMeasure.getPosTan((float) (getPhasePos()*distance),mCurrentPosition,null);
            //比较方向
            curPoint.x = mCurrentPosition[0];
            curPoint.y = mCurrentPosition[1];
            // An x value is added only when it differs from the last one, so the last two entries
            // always differ.
            if(pointXs.size() == 0)
                pointXs.add(curPoint.x);
            else if( curPoint.x != pointXs.get(pointXs.size()-1) )
                pointXs.add(curPoint.x);

            if(pointXs.size() > 1)
            {
                // Because the last two entries always differ, currentDirection becomes 1 or -1
                // once two entries exist.
                if(pointXs.get(pointXs.size()-1) > pointXs.get(pointXs.size()-2) )
                    currentDirection = 1;  //前进
                else if(pointXs.get(pointXs.size()-1) < pointXs.get(pointXs.size()-2))
                    currentDirection = -1;  //后退
                else
                    currentDirection = 0;  //踏步
            }


            // First frame of a run: the car is placed at the start point without rotation, and
            // rotateFlag stays NOT_START, so the next frame computes the first heading.
            if(pointBack.x == -1 && pointBack.y == -1)
            {
                rotateback = 0;
                pointBack.x = curPoint.x;
                pointBack.y = curPoint.y;
                matrix.setTranslate(startPoint.x - carWidth/2f,startPoint.y - carHeight/1.5f);
            }
            else
            {
                // One frame after a turn, the car is drawn at the new heading and moved, and the
                // state becomes READY so the following frame looks for the next turn.
                if(rotateFlag == ROTATE_OVER) {
                    rotateFlag = ROTATE_READY;
                    matrix.setRotate(rotate/2,carWidth/2f, carHeight/2f);
                    if(currentDirection == 1)
                        matrix.postTranslate(pointBack.x - carWidth/2f, pointBack.y - carHeight /1.2f);
                    else if(currentDirection == -1)
                        matrix.postTranslate(pointBack.x - carWidth/2f, pointBack.y - carHeight /1.8f);
                    else
                        matrix.postTranslate(pointBack.x - carWidth/2f, pointBack.y - carHeight /1.5f);
                    if(runCarListener != null)
                    {
                        if(runType != RunCarListener.GO_AHEAD)
                        {
                            runType = RunCarListener.GO_AHEAD;
                            runCarListener.onRunCar(runType);
                        }
                    }

                    // The next heading is measured from this point.
                    pointBack.x = curPoint.x;
                    pointBack.y = curPoint.y;
                }
                else if((rotateFlag == ROTATE_READY) || (rotateFlag == ROTATE_NOT_START)) {
                    rotate = computeDegree(curPoint,pointBack);

                    // 45 与 -135之间的扭动  形成了180度 判断条件为差值大于180时
                    if(Math.abs(rotate - rotateback) > 180)  {
                        if(((rotate >0) && (rotateback < 0)) || ((rotate<0) && (rotateback >0))) {
                            //45==> -135:形成± 180
                            if(rotateback > 0)
                                rotate += 360;
                            else
                                rotateback += 360;
                        }
                        else if((rotate > 0) && (rotateback > 0)) {
                            //rotate在前半圈. aheader在后半圈
                            if(rotateback > rotate)
                                rotateback -= 360;
                            else
                                rotate -= 360;
                        }
                        else if((rotate < 0) && (rotateback < 0)) {
                            if(rotateback < rotate)
                                rotateback += 360;
                            else
                                rotate += 360;
                        }
                    }
                    // Holds the car in place during the turn; onAnimationEnd for the angle
                    // animator resumes it.
                    animatorPause();

                    if(runCarListener != null)  {
                        // A heading change of 4 or less is reported as slow forward rather than a
                        // turn; a decrease is counterclockwise on screen and reported as left.
                        if(Math.abs(rotate - rotateback) > 4) {
                            if((rotate < rotateback))  {
                                if(runType != RunCarListener.TURN_LEFT)  {
                                    runType = RunCarListener.TURN_LEFT;
                                    runCarListener.onRunCar(runType);
                                }
                            }
                            else  {
                                if(runType != RunCarListener.TURN_RIGHT) {
                                    runType = RunCarListener.TURN_RIGHT;
                                    runCarListener.onRunCar(runType);
                                }
                            }
                        }
                        else  {
                            if(runType !=  RunCarListener.GO_AHEAD_SLOW) {
                                runType = RunCarListener.GO_AHEAD_SLOW;
                                runCarListener.onRunCar(runType);
                            }
                        }
                    }
                    // Duration is the gap times TIME_ANGLE; the same heading gives a zero-length
                    // turn.
                    mAnimatorAngle.setDuration((long)Math.abs(((rotate - rotateback)*TIME_ANGLE)));
                    mAnimatorAngle.start();
                    rotateFlag = ROTATE_START;
                }
            }
        }
        else    {
            // Interpolates between rotateback/2 and rotate/2 in either direction; with rotateback
            // 90, rotate 150 and phase 0.5 the matrix angle is 45 + 0.5 × 30 = 60.
            if(rotateback > rotate) {
                matrix.setRotate(rotateback /2 - getPhaseAngle() * Math.abs((rotate - rotateback) /2),carWidth/2f, carHeight/2f);
            }
            else {
                matrix.setRotate(rotateback/2  + getPhaseAngle() * Math.abs((rotate - rotateback)/2),carWidth/2f, carHeight/2f);
            }
            // pointBack does not change during the turn, so the car rotates in place.
            matrix.postTranslate(pointBack.x - carWidth/2f, pointBack.y - carHeight /1.5f);
        }
        // A new car bitmap is built from the matrix on every frame the car is drawn.
        Bitmap rotatedCar = Bitmap.createBitmap(car, 0, 0, carWidth, carHeight, matrix, true);
        canvas.drawBitmap(rotatedCar,matrix,null);
    }

    //找到较小车移动到最边缘
    private CPoint findRightPoint()  {
        double []x = new double[4];
        double []y = new double[4];

        x[0] = -carWidth /2f * Math.cos(rotate/2) + (-carHeight /2f) * Math.sin(rotate/2) + pointBack.x - carWidth /2f;
        y[0] = (-carHeight /2f)* Math.cos(rotate/2) + (-carWidth /2f) * Math.sin(rotate/2) + pointBack.y - carHeight/2f;

        x[1] = carWidth /2f *  Math.cos(rotate/2) + (-carHeight /2f) * Math.sin(rotate/2) + pointBack.x - carWidth /2f;
        y[1] = -carHeight/2f* Math.cos(rotate/2) + (carWidth /2f) * Math.sin(rotate/2) + pointBack.y - carHeight/2f;

        x[2] =(-carWidth /2f)* Math.cos(rotate/2) + (carHeight/2f) * Math.sin(rotate/2) + pointBack.x - carWidth /2f;
        y[2] = carHeight/2f  * Math.cos(rotate/2) + (-carWidth /2f) * Math.sin(rotate/2) + pointBack.y - carHeight/2f;

        x[3] = carWidth /2f *  Math.cos(rotate/2) + carHeight/2f *Math.sin(rotate/2) + pointBack.x - carWidth /2f;
        y[3] = carHeight/2f * Math.cos(rotate/2)+  carWidth /2f  *Math.sin(rotate/2) + pointBack.y - carHeight/2f;

        double max_x = x[0];
        double max_y = y[0];
        for(int i=1;i<4;i++)  {
            if(max_x < x[i]) max_x = x[i];
            if(max_y < y[i]) max_y = y[i];
        }
        return new CPoint((float)max_x,(float)max_y);
    }
    /**
     * Affects only the position animator; the angle animator is paused and resumed separately.
     */
    private void animatorResume()  {
        mAnimatorPos.resume();
    }


    private void animatorPause()  {
        mAnimatorPos.pause();
    }


    public void onAnimationStart(Animator animator){
        Log.e("DrawPathView", "onAnimationStart");
    }

    public void onAnimationEnd(Animator animator){
        // End of the run: the car state is reset so the next startPlay begins with the first-frame
        // placement, and the listener is told to stop.
        if(animator == mAnimatorPos) {
            startRun = false;
            pauseFlag = false;
            rotateFlag = ROTATE_NOT_START;
            pointBack.x = -1;
            pointBack.y = -1;
            if(runCarListener != null)  {
                if(runType != RunCarListener.STOP_RUN)  {
                    runType = RunCarListener.STOP_RUN;
                    runCarListener.onRunCar(runType);
                }
            }
        }
        else if(animator == mAnimatorAngle) {
            rotateFlag = ROTATE_OVER;
            rotateback = rotate;
            pointBack.x = curPoint.x;
            pointBack.y = curPoint.y;
            animatorResume();
        }
        invalidate();
    }

    public void onAnimationRepeat(Animator animator){

    }

    public void onAnimationCancel(Animator animator){

    }



    /**
     * Both animators share this counter, and the view redraws only on every sixth update.
     */
    public void onAnimationUpdate(ValueAnimator animator){
        count++;
        if(count > 5)  {
            invalidate();
            count = 0;
        }
    }

    /**
     * Returns the live list of raw touch samples for the last stroke; it is cleared on the next
     * touch-down or cleanScreen.
     */
    public ArrayList<CPoint> getCurrentPointArray()  {
        return graphics;
    }

    public void cleanScreen() {
        // Cancel reports onAnimationEnd for a running animator. The angle animator is cancelled
        // first, so the position resume from its end handler is followed by the position cancel,
        // whose end handler resets the run state.
        mAnimatorAngle.cancel();
        mAnimatorPos.cancel();
        // Allows drawing again.
        cleanScreenFlag = false;
        startRun = false;
        pauseFlag = false;
        graphics.clear();
        path.reset();
        pathRun.reset();
        Paint paint = new Paint();
        // CLEAR mode erases the whole cache bitmap to transparent, removing finished strokes and
        // start dots.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        cacheCanvas.drawPaint(paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        invalidate();
        if(runCarListener != null)  {
            if(runType != RunCarListener.STOP_RUN)  {
                runType = RunCarListener.STOP_RUN;
                runCarListener.onRunCar(runType);
            }
        }
    }

    public float getPhaseAngle() {
        return phaseAngle;
    }

    public void setPhaseAngle(float phase) {
        this.phaseAngle = phase;
    }

    public float getPhasePos() {
        return phasePos;
    }

    public void setPhasePos(float phase) {
        this.phasePos = phase;
    }

    /**
     * Only runs after a stroke has been released and while no run is in progress; a 500 px stroke
     * gives a 1500 ms run.
     */
    public boolean startPlay(){
        if(cleanScreenFlag == false || startRun==true )      //没有运行得前提下才可以运行
            return false;
        mAnimatorPos.setDuration((long)(distance*TIME_DISTANCE));
        startRun = true;
        pauseFlag = false;
        mAnimatorPos.start();
        return true;
    }

    /**
     * Toggles between paused and running, and only the pausing side notifies the listener.
     */
    public void pause() {
        if(pauseFlag == false) {
            pauseFlag = true;
            animatorPause();
            mAnimatorAngle.pause();
            if(runCarListener != null)  {
                if(runType != RunCarListener.PAUSE_RUN)  {
                    runType = RunCarListener.PAUSE_RUN;
                    runCarListener.onRunCar(runType);
                }
            }
        } else {
            pauseFlag = false;
            // During a turn the position animator stays paused, because the angle animator's end
            // handler resumes it.
            if(rotateFlag != ROTATE_START)
                animatorResume();
            mAnimatorAngle.resume();
        }
    }

    /**
     * Mutable point used for stroke samples and car positions; onDraw and onAnimationEnd overwrite
     * x and y in place.
     */
    private class CPoint {
        public CPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public float x = 0;
        public float y = 0;
        public float dx = 0;
        public float dy = 0;
    }
}
