/*
 * Draws a two-state slide switch from three styled drawables and lets the user drag its thumb. The
 * constructor turns the drawables into bitmaps and derives the thumb's resting rects. onTouch
 * records the finger x and a dragging flag, and onDraw reads them to place the background and the
 * thumb. On release the state follows which half of the track the finger ends in, and the listener
 * is told only when that state changed; setOn changes the state without a callback, and
 * setPreventSwitch makes touches show a message instead.
 */
package com.syveria.ledwifiweather.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.res.ResIds;
import res.StyleableIds;

import app.util.ToastUtil;

public class SlipSwitch extends View implements View.OnTouchListener {

    /**
     * 监听器对象
     */
    private OnSwitchListener listener;
    /**
     * 开关打开时的背景
     */
    private Bitmap onBitmap;
    /**
     * 开关关闭时的背景
     */
    private Bitmap offBitmap;
    /**
     * 滑动的图
     */
    private Bitmap thumbBitmap;
    /**
     * 当前的状态
     */
    private boolean isOn = false;
    /**
     * 设置监听器的标识位。true，有监听器；false，没有监听器
     */
    private boolean hasListener = false;
    /**
     * 是否阻碍用户手指拖动开关
     */
    private boolean preventSwitch = false;
    /**
     * 拖动的标志位
     */
    private boolean dragging = false;
    /**
     * 开关打开时滑块位于右侧
     */
    private Rect onRect;
    /**
     * 开关关闭时滑块位于左侧
     */
    private Rect offRect;
    /**
     * 点下时的x坐标
     */
    private float downX;
    /**
     * 手指当前滑动到的位置的x坐标
     */
    private float touchX;

    public SlipSwitch(Context context) {
        this(context, null);
    }

    public SlipSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlipSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // 获取自定义的属性
        TypedArray ta = context.obtainStyledAttributes(attrs, StyleableIds.slipSwitch);
        // The on and thumb drawables must be set in the layout attributes, because initRects,
        // onDraw and onMeasure read their bitmaps' dimensions.
        onBitmap = drawableToBitmap(ta.getDrawable(StyleableIds.slipSwitchOn));
        offBitmap = drawableToBitmap(ta.getDrawable(StyleableIds.slipSwitchOff));
        thumbBitmap = drawableToBitmap(ta.getDrawable(StyleableIds.slipSwitchThumb));
        ta.recycle();
        initRects();
    }

    /**
     * Rasterises a drawable at its intrinsic size, picking RGB_565 only for opaque drawables so
     * translucent ones keep their alpha; a null drawable yields null.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // 取 drawable 的长宽
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        // 取 drawable 的颜色格式
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565;
        // 建立对应 bitmap
        Bitmap bitmap = Bitmap.createBitmap(w, h, config);
        // 建立对应 bitmap 的画布
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, since the drawable paints into its current bounds.
        drawable.setBounds(0, 0, w, h);
        // 把 drawable 内容画到画布中
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The thumb rests flush right inside the on bitmap when on and at x 0 when off; for a 100 wide
     * track and a 40 wide thumb, onRect spans 60 to 100 and offRect spans 0 to 40.
     */
    private void initRects() {
        // 实例化滑块
        onRect = new Rect(onBitmap.getWidth() - thumbBitmap.getWidth(), 0, onBitmap.getWidth(), thumbBitmap.getHeight());
        offRect = new Rect(0, 0, thumbBitmap.getWidth(), thumbBitmap.getHeight());
        // The view handles its own touches through onTouch below.
        this.setOnTouchListener(this);
    }

    /**
     * Updates the state and redraws without calling the listener.
     */
    public void setOn(boolean isOn) {
        this.isOn = isOn;
        invalidate();
    }

    /**
     * 1.重绘组件 2.不执行回调函数
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Matrix matrix = new Matrix();
        Paint paint = new Paint();
        float x;
        // The background follows the finger: on a 100 wide track, a touchX below 50 (integer half)
        // shows the off image.
        if (touchX < onBitmap.getWidth() / 2) {
            canvas.drawBitmap(offBitmap, matrix, paint);
        } else {
            canvas.drawBitmap(onBitmap, matrix, paint);
        }
        // While dragging, the thumb is centred on the finger, so touchX 30 with a 40 wide thumb
        // gives x 10; past the right edge it snaps to the on position.
        if (dragging) {
            if (touchX > onBitmap.getWidth()) {
                x = onBitmap.getWidth() - thumbBitmap.getWidth();
            } else {
                x = touchX - thumbBitmap.getWidth() / 2;
            }
        } else {
            // When not dragging, the stored state picks both the thumb's rest position and the
            // background.
            if (isOn) {
                x = onRect.left;
                canvas.drawBitmap(onBitmap, matrix, paint);
            } else {
                x = offRect.left;
                canvas.drawBitmap(offBitmap, matrix, paint);
            }
        }
        // 防止滑动超出边界
        if (x < 0) {
            // Clamping keeps the thumb inside the track: touchX 10 gives x -10, which is drawn at
            // 0.
            x = 0;
        } else if (x > onBitmap.getWidth() - thumbBitmap.getWidth()) {
            x = onBitmap.getWidth() - thumbBitmap.getWidth();
        }
        canvas.drawBitmap(thumbBitmap, x, 0, paint);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Blocking is checked first; when it is set, the event is not consumed and a message is
        // shown instead.
        if (!preventSwitch) {
            // 父控件不应拦截触摸事件
            v.getParent().requestDisallowInterceptTouchEvent(true);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Presses outside the track bitmap are declined, so no drag starts.
                    if (event.getX() > onBitmap.getWidth() || event.getY() > onBitmap.getHeight()) {
                        return false;
                    }
                    dragging = true;
                    // 记录下按下时的x坐标
                    touchX = event.getX();
                    downX = touchX;
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchX = event.getX();
                    break;
                case MotionEvent.ACTION_UP:
                    dragging = false;
                    // 记录拖动之前的状态
                    boolean lastStatus = isOn;
                    // The release point decides the state: on a 100 wide track, releasing at x 50
                    // or more turns the switch on.
                    if (event.getX() >= (onBitmap.getWidth() / 2)) {
                        isOn = true;
                    } else {
                        isOn = false;
                    }
                    // The listener runs only on a real change, so dragging and releasing back on
                    // the same side stays silent.
                    if (hasListener) {
                        // 回调接口方法
                        if (lastStatus != isOn) {
                            listener.onSwitchChanged(isOn);
                        }
                    }
                    break;
            }
            // Every handled event redraws, so the thumb tracks the finger.
            invalidate();
            return true;
        }
        ToastUtil.show(null, getResources().getString(ResIds.preventSwitchMessage));
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is fixed to the on bitmap, and the parent's measure specs are ignored.
        setMeasuredDimension(onBitmap.getWidth(), onBitmap.getHeight());
    }

    /**
     * 设置监听器
     * @param listener 监听器
     */
    public void setOnSwitchListener(OnSwitchListener listener) {
        this.listener = listener;
        // A null listener removes it, so later touch releases call none.
        hasListener = listener != null;
    }

    /**
     * When true, touches no longer change the state and show the prevent message instead.
     */
    public void setPreventSwitch(boolean preventSwitch) {
        this.preventSwitch = preventSwitch;
    }

    /**
     * 滑动开关开/关 监听器
     */
    public interface OnSwitchListener {
        /**
         * 切换状态时的回调接口。
         * @param switchStatus 开：true，关：false
         */
        void onSwitchChanged(boolean switchStatus);
    }

}
