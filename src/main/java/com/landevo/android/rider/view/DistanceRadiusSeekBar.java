/*
 * Draws a horizontal slider whose track, filled part and thumb drawable are all sized from styled
 * attributes, and reports drags to an OnSeekBarChangeListener. The constructor reads the
 * attributes in init, then sets up a GestureDetector that onTouchEvent feeds with every touch.
 * onDraw paints from mPosition and stores the thumb's bounds in rectF, which onDown then uses to
 * decide whether a touch starts on the thumb. onScroll moves mPosition, recomputes progress and
 * calls invalidate, so each drag step flows from touch to mPosition to the next onDraw.
 */
package com.landevo.android.rider.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.landevo.android.rider.R;

public class DistanceRadiusSeekBar extends View {

    private int backgroundColor;
    private int progressColor;
    private int wordColor;
    private float barHeight;
    private float barRadius;
    private float seekBarLength;
    private float barMarginTop;
    private float textSize;
    private float thumbMarginTop;
    private float thumbHeight;
    private float thumbWidth;
    private Drawable thumbDrawable;
    private Paint mPaint;
    private Paint backgroundPaint;
    private GestureDetector mGestureDetector;
    /**
     * Receives the start, change and stop callbacks; set through setOnSeekBarChangeListener.
     */
    OnSeekBarChangeListener onSeekBarChangeListener=null;

    /**
     * Hit-test outcomes kept in mWhereClickedState, which is set on each down event and read by
     * onSingleTapUp.
     */
    final int    WHERR_CLICKED_CIRCLE=1;
    final int    WHERR_CLICKED_VIEW=2;
    final int    WHERR_CLICKED_BAR=3;

    private int mWhereClickedState;
    /**
     * Thumb bounds from the last onDraw, used to hit-test touches.
     */
    RectF rectF;
    /**
     * Left edge of the thumb in pixels, kept within mBottomBarLeft and mBottomBarRight; the filled
     * bar ends half a thumb width to its right.
     */
    private int mPosition;
    private int mBottomBarLeft;
    private int mBottomBarRight;
    TextPaint tPaint=new TextPaint();
    /**
     * Percentage from 0 to 100, derived from mPosition over seekBarLength.
     */
    private int progress;

    public DistanceRadiusSeekBar(Context context) {
        this(context,null);
    }
    public DistanceRadiusSeekBar(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }
    public DistanceRadiusSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context,attrs,defStyleAttr);
       mPaint=new Paint();
        backgroundPaint=new Paint();
        mBottomBarLeft=0;
        progress=0;
        init(attrs);
        mGestureDetector=new GestureDetector(context, new GestureDetector.OnGestureListener() {
           @Override
           public boolean onSingleTapUp(MotionEvent motionEvent) {
               if(mWhereClickedState==WHERR_CLICKED_CIRCLE)
               {

               }else if(mWhereClickedState==WHERR_CLICKED_BAR)
               {
                   // Adding 0.5 before rounding pushes x upward: x 149.7 gives round(150.2), which
                   // is 150.
                   mPosition = (int) Math.round(motionEvent.getX()+0.5);
                   if(mPosition>=mBottomBarRight)
                   {
                       mPosition=mBottomBarRight;
                   }else
                   if(mPosition<=mBottomBarLeft)
                   {
                       mPosition=mBottomBarLeft;
                   }
                   invalidate();
               }
               return false;
           }

           @Override
           public void onShowPress(MotionEvent motionEvent) {

           }

           @Override
           public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v2) {
               // Uses the drag's current event rather than its first down, so the thumb follows
               // the finger, clamped to the bar's pixel range.
               mPosition = (int) Math.round(motionEvent1.getX()+0.5);
               if(mPosition>=mBottomBarRight)
               {
                   mPosition=mBottomBarRight;
               }else
               if(mPosition<=mBottomBarLeft)
               {
                   mPosition=mBottomBarLeft;
               }
               // Float division, because seekBarLength is a float: with length 300 and position
               // 150 this gives 50, and at the right clamp it gives 100.
               progress=(int)((mPosition/seekBarLength)*100);
               // This reports the progress of this move. The listener is called without a null
               // check, so it must be set before touches arrive.
               onSeekBarChangeListener.onProgressChanged(progress);
               invalidate();
               return false;
           }
           @Override
           public void onLongPress(MotionEvent motionEvent) {
              }

           @Override
           public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {

               return false;
           }

           @Override
           public boolean onDown(MotionEvent motionEvent) {
               // onTouchEvent ignores the detector's result for down events, so later moves still
               // reach onScroll even when this returns false.
               boolean start=true;
               float event_x = motionEvent.getX();
               float event_y = motionEvent.getY();
               mWhereClickedState=judgeWhereClicked(event_x,event_y);
               if(mWhereClickedState==WHERR_CLICKED_VIEW){
                   start =false;
               }else{
                // Tracking starts only for touches inside the thumb rectangle recorded by the last
                // draw.
                onSeekBarChangeListener.onStartTrackingTouch();
                    start=true;
               }
           return start;
           }
       });
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener onSeekBarChangeListener) {
        this.onSeekBarChangeListener = onSeekBarChangeListener;
    }
    /**
     * Tests against the thumb rectangle from the last onDraw, so a draw must have happened before
     * a touch is classified.
     */
    public int judgeWhereClicked(float x,float y){
        if(rectF.contains(x,y))
        {
            return WHERR_CLICKED_CIRCLE;
        }else{
            return WHERR_CLICKED_VIEW;
        }

    }
    /**
     * Reads every size in pixels with a default of 0 and each color with a fixed ARGB default,
     * then sets the drag range to 0 through seekBarLength and starts the thumb at 10 percent: a
     * length of 300 gives mPosition 30 and progress 10.
     */
    private void init(AttributeSet attrs){
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.DistanceRadiusSeekBar);
        backgroundColor = ta.getColor(R.styleable.DistanceRadiusSeekBar_backgroundColor, 0xFFFF4081);
        progressColor = ta.getColor(R.styleable.DistanceRadiusSeekBar_progressColor, 0xFFFFFFFF);
        wordColor = ta.getColor(R.styleable.DistanceRadiusSeekBar_wordColor, 0xFFFFFFFF);
        barHeight=ta.getDimension(R.styleable.DistanceRadiusSeekBar_barHeight,0);
        barRadius=ta.getDimension(R.styleable.DistanceRadiusSeekBar_barRadius,0);
        seekBarLength=ta.getDimension(R.styleable.DistanceRadiusSeekBar_seekBarLength,0);
        thumbDrawable=ta.getDrawable(R.styleable.DistanceRadiusSeekBar_thumbDrawable);
        barMarginTop=ta.getDimension(R.styleable.DistanceRadiusSeekBar_barMarginTop,0);
        thumbMarginTop=ta.getDimension(R.styleable.DistanceRadiusSeekBar_thumbMarginTop,0);
        thumbHeight=ta.getDimension(R.styleable.DistanceRadiusSeekBar_thumbHeight,0);
        thumbWidth=ta.getDimension(R.styleable.DistanceRadiusSeekBar_thumbWidth,0);
        // Read as a whole-pixel size and stored as a float.
        textSize=ta.getDimensionPixelSize(R.styleable.DistanceRadiusSeekBar_textSize,0);
        ta.recycle();
        mBottomBarRight=(int)seekBarLength;
        mPosition=(int)(seekBarLength*0.1);
        progress=(int)((mPosition/seekBarLength)*100);
        tPaint.setAntiAlias(true);
        tPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        tPaint.setColor(backgroundColor);
        // Track and fill start at thumbWidth/2 so the fill ends at mPosition+thumbWidth/2, under
        // the thumb's center: with thumbWidth 40 and mPosition 100, the thumb spans 100 to 140 and
        // the fill ends at 120.
        canvas.drawRoundRect(thumbWidth/2,barMarginTop,seekBarLength+thumbWidth/2,barMarginTop+barHeight, barRadius, barRadius, tPaint);
        tPaint.setColor(progressColor);
        canvas.drawRoundRect(thumbWidth/2,barMarginTop,mPosition+thumbWidth/2,barMarginTop+barHeight, barRadius, barRadius, tPaint);
        // Rebuilt on every draw so hit-testing matches where the thumb was last drawn.
        rectF=new RectF(mPosition,(int)thumbMarginTop,(int)thumbWidth+mPosition,(int)(thumbMarginTop+thumbHeight));

        // thumbDrawable comes from the thumbDrawable attribute, so the layout must supply it.
        thumbDrawable.setBounds(mPosition,(int)thumbMarginTop,(int)thumbWidth+mPosition,(int)(thumbMarginTop+thumbHeight));
        thumbDrawable.draw(canvas);
        canvas.restore();

    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean actionUp=event.getAction()==MotionEvent.ACTION_UP;
        // onSingleTapUp and onFling both return false, so an up event passed to them still ends
        // tracking; returning true keeps the rest of the gesture coming to this view.
        if(!mGestureDetector.onTouchEvent(event)&&actionUp){
            onSeekBarChangeListener.onStopTrackingTouch();
        }
        return true;
    }
    /**
     * Drag lifecycle callbacks: start on a down over the thumb, change on each scroll step with
     * progress from 0 to 100, and stop on up.
     */
    public static abstract class OnSeekBarChangeListener {
        public abstract void onProgressChanged(int progress);

        public abstract void onStartTrackingTouch();

        public abstract void onStopTrackingTouch();
    }
}
