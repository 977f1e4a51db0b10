/*
 * Reads hit and miss colors, a line size, a per-second size and a header dimension from styled
 * attributes at construction and stores them in fields; drawing only inflates a layout.
 */
package com.landevo.android.rider.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.landevo.android.rider.R;

@Deprecated
public class OrderView extends RelativeLayout {
    private int hitColor;
    private int missColor;
    private float lineSize;
    private float sizePerSecond;
    private int header;
    private Paint mPaint=new Paint();
    /**
     * Taken from the context's layout inflater service in the constructor, before init runs.
     */
    LayoutInflater inflater;

    public OrderView(Context context) {
        this(context,null);
    }

    public OrderView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public OrderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context,attrs,defStyleAttr);
        inflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        init(attrs);

    }

    /**
     * When an attribute is absent, sizes default to 0 pixels and colors to fixed ARGB values;
     * recycle comes only after every read.
     */
    private void init(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.OrderView);
        hitColor = ta.getColor(R.styleable.OrderView_hitColor, 0xFFFF4081);
        missColor = ta.getColor(R.styleable.OrderView_missColor, 0xFFFFFFFF);
        lineSize=ta.getDimension(R.styleable.OrderView_lineSize,0);
        sizePerSecond=ta.getDimension(R.styleable.OrderView_sizePerSecond,0);
        // header is read as a layout dimension, so MATCH_PARENT or WRAP_CONTENT values are
        // accepted; it defaults to MATCH_PARENT.
        header=ta.getLayoutDimension(R.styleable.OrderView_header,ViewGroup.LayoutParams.MATCH_PARENT);
        ta.recycle();


    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each draw inflates R.layout.sliding_order with no parent, so the result is neither
        // attached to this view nor kept.
        inflater.inflate(R.layout.sliding_order, null);

    }
}
