package com.syveria.ledwifiweather.customview.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import app.wheel.OnWheelChangedListener;
import app.wheel.OnWheelScrollListener;
import app.wheel.WheelAdapter;

/**
 * A vertical picker: the adapter's current item sits between two lines in the middle, with the
 * neighbouring items above and below it. Dragging and flinging move the current item; every
 * change of the current item is reported to the changing listeners, and every drag or fling is
 * framed by onScrollingStarted / onScrollingFinished of the scrolling listeners.
 */
public class WheelView extends View {

    private static final int DEFAULT_VISIBLE_ITEMS = 5;
    private static final float ITEM_HEIGHT_DP = 40;
    private static final float TEXT_SIZE_SP = 20;
    private static final float TEXT_PADDING_DP = 12;
    private static final int CURRENT_TEXT_COLOR = 0xFF333333;
    private static final int TEXT_COLOR = 0xFFAAAAAA;
    private static final int LINE_COLOR = 0xFFDDDDDD;
    private static final int SETTLE_DURATION = 300;

    private WheelAdapter adapter;
    private int visibleItems = DEFAULT_VISIBLE_ITEMS;
    private boolean cyclic;
    private boolean leftLine;
    private boolean rightLine;
    private int currentItem;
    /**
     * How far (px) the items are drawn below their resting places. A drag or fling keeps it
     * within half an item of 0, so the current item is always the one nearest the middle; an
     * animated move starts it at the old item and lets it run back to 0.
     */
    private float offset;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();

    private final float itemHeight;
    private final float textPadding;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downY;
    private float lastTouchY;
    /** A finger is moving the items. */
    private boolean dragging;
    /** Between onScrollingStarted and onScrollingFinished. */
    private boolean scrolling;
    /** The scroller runs a fling (which moves the current item), not a settle back to 0. */
    private boolean flinging;
    private int lastScrollerY;

    private final Runnable animator = new Runnable() {
        @Override
        public void run() {
            // computeScrollOffset stays true while the fling or settle still runs.
            if (scroller.computeScrollOffset()) {
                if (flinging) {
                    int y = scroller.getCurrY();
                    // Scroller positions are measured from the start of the fling, so only the
                    // change since the last frame moves the wheel. A wheel that is not cyclic
                    // stops the fling at its first or last item.
                    if (doScroll(y - lastScrollerY)) {
                        scroller.forceFinished(true);
                    }
                    lastScrollerY = y;
                } else {
                    // A settle drives the offset directly, from its old value down to 0.
                    offset = scroller.getCurrY();
                }
                invalidate();
                postOnAnimation(this);
            } else if (flinging) {
                // A finished fling still has to bring its current item to rest in the middle.
                // scrolling stays true until that settle ends.
                settle();
            } else {
                offset = 0;
                invalidate();
                // onScrollingFinished is reported once, after the final settle.
                if (scrolling) {
                    scrolling = false;
                    for (OnWheelScrollListener listener : scrollingListeners) {
                        listener.onScrollingFinished(WheelView.this);
                    }
                }
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        itemHeight = ITEM_HEIGHT_DP * density;
        textPadding = TEXT_PADDING_DP * density;
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                getResources().getDisplayMetrics()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(LINE_COLOR);
        linePaint.setStrokeWidth(density);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        requestLayout();
        invalidate();
    }

    /**
     * @param count how many items show at once (odd, so the current one is in the middle)
     */
    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
        invalidate();
    }

    /**
     * A cyclic wheel follows its last item with the first one again.
     */
    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    /** Draws a separator along the left edge. */
    public void setLeftLine(boolean leftLine) {
        this.leftLine = leftLine;
        invalidate();
    }

    /** Draws a separator along the right edge. */
    public void setRightLine(boolean rightLine) {
        this.rightLine = rightLine;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * Makes index the current item and tells the changing listeners; setting the item the wheel
     * already has does nothing. Out of range, a cyclic wheel wraps the index and any other wheel
     * ignores it. Animated, the wheel turns there the short way.
     */
    public void setCurrentItem(int index, boolean animated) {
        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        int count = adapter.getItemCount();
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            // For example, with 12 items, -1 becomes 11 and 12 becomes 0.
            index = wrap(index);
        }
        // The wrapped index is compared, so moving to 12 on a 12-item wheel already at 0 does
        // nothing.
        if (index == currentItem) {
            return;
        }
        int old = currentItem;
        if (animated) {
            int shift = index - old;
            // The shorter way round: with 12 items, going from 11 to 1 turns forward by 2 rather
            // than back by 10.
            if (cyclic && Math.abs(shift) > count / 2) {
                shift -= Integer.signum(shift) * count;
            }
            // The old item stays where it is drawn. settle() then runs the offset back to 0, which
            // turns the wheel to the new item.
            offset += shift * itemHeight;
            currentItem = index;
            notifyChanged(old, index);
            settle();
        } else {
            // A jump stops any running fling or settle so it cannot move the wheel afterwards.
            scroller.forceFinished(true);
            offset = 0;
            currentItem = index;
            notifyChanged(old, index);
            invalidate();
        }
    }

    /**
     * Same as setCurrentItem(index, animated).
     */
    public void moveToItem(int index, boolean animated) {
        setCurrentItem(index, animated);
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private void notifyChanged(int oldValue, int newValue) {
        for (OnWheelChangedListener listener : changingListeners) {
            listener.onChanged(this, oldValue, newValue);
        }
    }

    private int wrap(int index) {
        int count = adapter.getItemCount();
        // Java's % keeps the sign, so -1 % 12 is -1. Adding count and taking % again gives 11.
        return (index % count + count) % count;
    }

    /**
     * Moves the items by dy px and makes the item nearest the middle the current one.
     *
     * @return true when a wheel that is not cyclic stopped at its first or last item
     */
    private boolean doScroll(float dy) {
        // position is how far (px) the middle is from item 0. Moving the finger down (dy > 0)
        // lowers it, toward earlier items.
        float position = currentItem * itemHeight - (offset + dy);
        boolean atEnd = false;
        if (!cyclic) {
            float last = (adapter.getItemCount() - 1) * itemHeight;
            // Going past either end marks the stop and clamps the position to the end.
            atEnd = position < 0 || position > last;
            position = Math.max(0, Math.min(position, last));
        }
        // For example, with 40 px items, current 3, offset 0 and dy -25, position is 145. That
        // makes item 4 current with offset 160 - 145 = 15.
        int item = Math.round(position / itemHeight);
        offset = item * itemHeight - position;
        if (cyclic) {
            // Wrapping comes after the offset is taken, so the offset still measures from the
            // unwrapped row.
            item = wrap(item);
        }
        int old = currentItem;
        currentItem = item;
        if (item != old) {
            notifyChanged(old, item);
        }
        invalidate();
        return atEnd;
    }

    /**
     * Runs the offset back to 0, so the current item comes to rest in the middle.
     */
    private void settle() {
        flinging = false;
        // Removing the posted runnable keeps a single animation loop running.
        removeCallbacks(animator);
        // A run from the rounded offset to 0 over SETTLE_DURATION ms; any fraction of a pixel is
        // dropped.
        scroller.startScroll(0, Math.round(offset), 0, -Math.round(offset), SETTLE_DURATION);
        postOnAnimation(animator);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null || adapter.getItemCount() == 0) {
            // With no items the wheel does not handle touches itself.
            return super.onTouchEvent(event);
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch stops a running fling or settle where it is.
                scroller.forceFinished(true);
                // Removing the runnable also skips onScrollingFinished. scrolling stays true, so a
                // drag that follows reports no second start.
                removeCallbacks(animator);
                downY = event.getY();
                lastTouchY = downY;
                // Keeps parents such as scroll views from taking the vertical drag away.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                    // Starting from the point past the slop keeps the slop distance from making
                    // the items jump.
                    lastTouchY = event.getY();
                    if (!scrolling) {
                        scrolling = true;
                        for (OnWheelScrollListener listener : scrollingListeners) {
                            listener.onScrollingStarted(this);
                        }
                    }
                }
                if (dragging) {
                    doScroll(event.getY() - lastTouchY);
                    lastTouchY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The velocity is in px per second, capped at the platform's maximum fling speed.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float velocity = velocityTracker.getYVelocity();
                // Only a fast release of a drag flings. A cancel, a slow release or a tap settles
                // instead.
                if (dragging && event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(velocity) > minFlingVelocity) {
                    flinging = true;
                    lastScrollerY = 0;
                    // The fling's own bounds are so wide they never stop it. Only doScroll
                    // reaching an end of a wheel that is not cyclic does.
                    scroller.fling(0, 0, 0, (int) velocity, 0, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2);
                    postOnAnimation(animator);
                } else {
                    // A tap settles too. scrolling was never set, so no finish is reported.
                    settle();
                }
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float textWidth = 0;
        if (adapter != null) {
            if (adapter.getTextWidth() > 0) {
                // getTextWidth counts characters, each as wide as a "0".
                textWidth = adapter.getTextWidth() * textPaint.measureText("0");
            } else {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    String item = adapter.getItem(i);
                    if (item != null) {
                        textWidth = Math.max(textWidth, textPaint.measureText(item));
                    }
                }
            }
        }
        int width = (int) Math.ceil(textWidth + 2 * textPadding);
        // For example, 5 visible items of 40 dp need 200 dp.
        int height = (int) Math.ceil(visibleItems * itemHeight);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float centerY = getHeight() / 2f;
        float half = visibleItems * itemHeight / 2;
        canvas.drawLine(0, centerY - itemHeight / 2, width, centerY - itemHeight / 2, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2, width, centerY + itemHeight / 2, linePaint);
        if (leftLine) {
            canvas.drawLine(0, centerY - half, 0, centerY + half, linePaint);
        }
        if (rightLine) {
            canvas.drawLine(width - 1, centerY - half, width - 1, centerY + half, linePaint);
        }
        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        canvas.save();
        canvas.clipRect(0, centerY - half, width, centerY + half);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Ascent is negative, so this shift puts the text's vertical centre on y.
        float toBaseline = -(metrics.ascent + metrics.descent) / 2;
        // One extra row on each side covers items partly shown by the offset. With 5 items of 40
        // px and offset 0, rows -4..4 are drawn.
        int firstRow = (int) Math.floor((-half - offset) / itemHeight) - 1;
        int lastRow = (int) Math.ceil((half - offset) / itemHeight) + 1;
        for (int row = firstRow; row <= lastRow; row++) {
            int index = currentItem + row;
            if (cyclic) {
                index = wrap(index);
            } else if (index < 0 || index >= adapter.getItemCount()) {
                continue;
            }
            String text = adapter.getItem(index);
            if (text == null) {
                continue;
            }
            float y = centerY + row * itemHeight + offset;
            // Only the row within half an item of the middle gets the current item's colour.
            textPaint.setColor(Math.abs(y - centerY) < itemHeight / 2 ? CURRENT_TEXT_COLOR : TEXT_COLOR);
            canvas.drawText(text, width / 2, y + toBaseline, textPaint);
        }
        canvas.restore();
    }
}
