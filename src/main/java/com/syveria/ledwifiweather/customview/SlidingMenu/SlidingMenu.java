package com.syveria.ledwifiweather.customview.SlidingMenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A menu that lies behind the activity's content: opening slides the content aside and leaves a
 * strip of it (the behind offset) showing. attachToActivity puts the window's content on top of
 * the menu; setMenu fills the menu from a layout.
 */
public class SlidingMenu extends ViewGroup {

    private static final int ANIMATION_DURATION = 250;

    /**
     * Told when the menu has opened.
     */
    public interface OnOpenedListener {
        void onOpened();
    }

    private final FrameLayout behindView;
    private final FrameLayout aboveView;
    /** 1 when the menu is on the left (mode 0), -1 when it is on the right. */
    private int side = 1;
    private int behindOffset;
    private int shadowWidth;
    private Drawable shadowDrawable;
    private float fadeDegree;
    private float offsetFadeDegree;
    private int touchModeAbove;
    private OnOpenedListener onOpenedListener;

    /** How far (px) the content is slid aside, 0 (closed) .. menu width (open). */
    private float openOffset;
    private boolean menuShowing;
    /** The opened listener has been told about the menu being open now. */
    private boolean openedNotified;
    private ValueAnimator animator;

    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private float lastX;
    private boolean dragging;

    public SlidingMenu(Context context) {
        super(context);
        behindView = new FrameLayout(context);
        aboveView = new FrameLayout(context);
        addView(behindView);
        // Children get touches in reverse order of adding, so the content, added last, sees each
        // touch before the menu does.
        addView(aboveView);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        setWillNotDraw(false);
    }

    /**
     * @param mode 0 puts the menu on the left, any other value on the right
     */
    public void setMode(int mode) {
        // Every offset is multiplied by side, so a right-hand menu moves the content to the left.
        side = mode == 0 ? 1 : -1;
        requestLayout();
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    /** The shadow the content casts on the menu, drawn along the content's edge. */
    public void setShadowDrawable(int resId) {
        shadowDrawable = getContext().getDrawable(resId);
        invalidate();
    }

    /** How much of the content stays in view when the menu is open. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    /** How dark the menu is while the content still covers it (0..1); it clears as it opens. */
    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
        invalidate();
    }

    /** How dark the strip of content left showing is once the menu is open (0..1). */
    public void setOffsetFadeDegree(float offsetFadeDegree) {
        this.offsetFadeDegree = offsetFadeDegree;
        invalidate();
    }

    /**
     * @param touchMode 1: a sideways swipe anywhere on the content opens the menu; any other
     *                  value: only toggle() opens it
     */
    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void setMenu(int layoutId) {
        behindView.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutId, behindView, true);
    }

    /**
     * Puts this menu into the activity's window, with everything the window showed so far (title
     * bar included) as the content above the menu.
     *
     * @param slideStyle 0: the whole window content slides (the only style the app uses)
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The decor's first child holds everything the window shows, title bar included.
        View content = decor.getChildAt(0);
        decor.removeView(content);
        // The content was transparent over the window background; it now needs that background
        // itself, or the menu would show through it.
        TypedArray attributes = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        // If the theme has no window background, 0 leaves the content without a background.
        content.setBackgroundResource(attributes.getResourceId(0, 0));
        // The TypedArray must be recycled once read.
        attributes.recycle();
        aboveView.addView(content);
        // The menu takes the content's place in the decor, with the content now inside aboveView.
        decor.addView(this);
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        onOpenedListener = listener;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void toggle() {
        if (menuShowing) {
            hideMenu();
        } else {
            slideTo(true, true);
        }
    }

    public void hideMenu() {
        hideMenu(true);
    }

    public void hideMenu(boolean animate) {
        slideTo(false, animate);
    }

    private int menuWidth() {
        // For example, 1080 px wide with a 120 px behind offset gives a 960 px menu. It is never
        // negative.
        return Math.max(0, getWidth() - behindOffset);
    }

    /**
     * Opens or closes the menu; the opened listener is told once the menu is fully open after
     * having been closed.
     */
    private void slideTo(boolean open, boolean animate) {
        // menuShowing takes the target at once, so isMenuShowing reports where the menu is heading
        // even while it still slides.
        menuShowing = open;
        if (!open) {
            // Clearing this on close lets the next full open tell the listener again.
            openedNotified = false;
        }
        if (animator != null) {
            // Cancelling marks the old animation's listener as cancelled, so a superseded slide
            // never reports opened.
            animator.cancel();
        }
        float target = open ? menuWidth() : 0;
        // When nothing needs to move, the offset is set directly. notifyOpened does nothing when
        // closing.
        if (!animate || openOffset == target) {
            setOpenOffset(target);
            notifyOpened();
            return;
        }
        animator = ValueAnimator.ofFloat(openOffset, target);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(animation -> setOpenOffset((float) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // onAnimationEnd also follows a cancel, so the flag is what keeps a cancelled
                // slide from reporting opened.
                if (!cancelled) {
                    notifyOpened();
                }
            }
        });
        animator.start();
    }

    private void notifyOpened() {
        if (menuShowing && !openedNotified) {
            openedNotified = true;
            if (onOpenedListener != null) {
                onOpenedListener.onOpened();
            }
        }
    }

    private void setOpenOffset(float offset) {
        openOffset = offset;
        // Only the content moves; the menu stays in place behind it.
        aboveView.setTranslationX(side * offset);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int exactHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        aboveView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), exactHeight);
        // The menu is narrower than the view by the behind offset, matching menuWidth().
        behindView.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - behindOffset), MeasureSpec.EXACTLY), exactHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        aboveView.layout(0, 0, width, height);
        int menuWidth = behindView.getMeasuredWidth();
        if (side > 0) {
            behindView.layout(0, 0, menuWidth, height);
        } else {
            // A right-hand menu sits against the right edge.
            behindView.layout(width - menuWidth, 0, width, height);
        }
        // An open menu keeps its width when the size changes.
        if (menuShowing && !dragging && (animator == null || !animator.isRunning())) {
            setOpenOffset(menuWidth);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The menu is drawn first, then its fade over the part the content has uncovered, then
        // the content with its shadow and its own fade.
        drawChild(canvas, behindView, getDrawingTime());
        int width = getWidth();
        int height = getHeight();
        // fraction runs 0 (closed) to 1 (open). A zero-width menu counts as closed, which avoids
        // dividing by 0.
        float fraction = menuWidth() == 0 ? 0 : openOffset / menuWidth();
        // edge is where the content's inner edge now is. For a right-hand menu 960 px wide, fully
        // open on a 1080 px view, it is at 120.
        int edge = Math.round(side > 0 ? openOffset : width - openOffset);
        int menuLeft = side > 0 ? 0 : edge;
        int menuRight = side > 0 ? edge : width;
        if (fadeDegree > 0 && openOffset > 0) {
            canvas.save();
            canvas.clipRect(menuLeft, 0, menuRight, height);
            // For example, fadeDegree 0.5 at half open gives alpha round(255 * 0.5 * 0.5) = 64.
            canvas.drawColor(Color.argb(Math.round(255 * fadeDegree * (1 - fraction)), 0, 0, 0));
            canvas.restore();
        }
        drawChild(canvas, aboveView, getDrawingTime());
        if (shadowDrawable != null && openOffset > 0) {
            if (side > 0) {
                // The shadow lies just outside the content's edge, over the uncovered menu.
                shadowDrawable.setBounds(edge - shadowWidth, 0, edge, height);
            } else {
                shadowDrawable.setBounds(edge, 0, edge + shadowWidth, height);
            }
            shadowDrawable.draw(canvas);
        }
        if (offsetFadeDegree > 0 && openOffset > 0) {
            canvas.save();
            // This fade covers only the content, which is the strip still showing when fully open.
            canvas.clipRect(side > 0 ? edge : 0, 0, side > 0 ? width : edge, height);
            canvas.drawColor(Color.argb(Math.round(255 * offsetFadeDegree * fraction), 0, 0, 0));
            canvas.restore();
        }
    }

    /** True when the point lies on the content (for an open menu: the strip left showing). */
    private boolean onContent(float x) {
        return side > 0 ? x >= openOffset : x <= getWidth() - openOffset;
    }

    /**
     * Starts a drag on a sideways move past the touch slop: with an open menu from the content,
     * with a closed one anywhere when the touch mode allows swiping.
     */
    private boolean startsDrag(MotionEvent event) {
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        boolean allowed = menuShowing ? onContent(downX) : touchModeAbove == 1;
        // The move must pass the slop and be more sideways than vertical, so vertical scrolling in
        // the content is left alone.
        return allowed && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                lastX = downX;
                dragging = false;
                // With the menu open, the content strip belongs to the menu: a tap there closes it.
                return menuShowing && onContent(downX);
            case MotionEvent.ACTION_MOVE:
                if (startsDrag(event)) {
                    dragging = true;
                    lastX = event.getX();
                }
                // Once this returns true, the children get a cancel and the rest of the gesture
                // comes to onTouchEvent.
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tracker may start at the move that was intercepted rather than at the down.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                lastX = downX;
                if (animator != null) {
                    // A touch stops a running slide where it is. menuShowing keeps the slide's
                    // target.
                    animator.cancel();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && startsDrag(event)) {
                    dragging = true;
                    lastX = event.getX();
                }
                if (dragging) {
                    // The finger's movement toward the menu side opens it; side flips this for a
                    // right-hand menu.
                    float offset = openOffset + side * (event.getX() - lastX);
                    // Clamped to 0..menuWidth(), so the content never slides past either end.
                    setOpenOffset(Math.max(0, Math.min(offset, menuWidth())));
                    lastX = event.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // 1000 gives the velocity in px per second.
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = side * velocityTracker.getXVelocity();
                    // A fast fling opens or closes by its direction. A slow release goes by
                    // position: in a 960 px menu, released past 480 it opens.
                    boolean open = Math.abs(velocity) > minFlingVelocity ? velocity > 0 : openOffset > menuWidth() / 2f;
                    slideTo(open, true);
                } else if (menuShowing && onContent(event.getX())) {
                    hideMenu();
                } else {
                    // A release without a drag brings a slide stopped by the touch on to its
                    // target.
                    slideTo(menuShowing, true);
                }
                dragging = false;
                // The tracker is recycled after each gesture and obtained anew with the next one.
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        // Consuming every event keeps the rest of the gesture coming here.
        return true;
    }
}
