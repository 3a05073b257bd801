/*
 * Keeps a row of text tabs in step with a ViewPager. setViewPager registers a page-change listener
 * and builds one tab per adapter page. Every page selection, whether from a swipe, from code or
 * from a tab tap, goes through selectTab, which recolours the tabs, scrolls the chosen one toward
 * the centre and records currentTab for the indicator bar drawn in onDraw. setViewPager has to
 * come before refreshTabs or setCurrentTab, since both use the pager.
 */
package com.syveria.ledwifiweather.customview.tablayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A scrolling row of tabs over a ViewPager: one tab per page title of the pager's adapter, the
 * tab of the current page marked by its colour and a bar under it; tapping a tab selects its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private static final float TAB_PADDING_DP = 15;
    private static final float TEXT_SIZE_SP = 15;
    private static final float INDICATOR_HEIGHT_DP = 2;
    private static final int TEXT_COLOR = 0xAAFFFFFF;
    private static final int SELECTED_TEXT_COLOR = 0xFFFFFFFF;
    private static final int INDICATOR_COLOR = 0xFFFFFFFF;

    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    private final float indicatorHeight;
    private ViewPager viewPager;
    private int currentTab;

    /**
     * Tab state follows the pager's selections rather than the taps themselves, so a tap is
     * reflected only once the pager changes page.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selectTab(position);
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the tab row to the full width when the tabs together are
        // narrower than the view.
        setFillViewport(true);
        // As a ViewGroup this view would otherwise skip onDraw, where the indicator bar is drawn.
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        addView(tabsContainer, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Converts the bar height to pixels, for example 2 dp at density 3 gives 6 px.
        indicatorHeight = INDICATOR_HEIGHT_DP * getResources().getDisplayMetrics().density;
        indicatorPaint.setColor(INDICATOR_COLOR);
    }

    /**
     * Shows the tabs of the pager's adapter and follows the pager from now on.
     */
    public void setViewPager(ViewPager viewPager) {
        // Unhooking the old pager stops its page changes from moving tabs that now belong to
        // another pager.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(pageChangeListener);
        refreshTabs();
    }

    /**
     * Rebuilds the tabs from the adapter's page titles.
     */
    public void refreshTabs() {
        // Old tabs are dropped first, so calling this after the adapter changes leaves no stale
        // titles; a null adapter gives no tabs.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        int padding = Math.round(TAB_PADDING_DP * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
            tab.setPadding(padding, 0, padding, 0);
            // Copied into a final local so each click listener keeps its own index.
            int position = i;
            tab.setOnClickListener(v -> viewPager.setCurrentItem(position));
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Applies the selection colours to the new tabs, which are created without them.
        selectTab(viewPager.getCurrentItem());
    }

    public void setCurrentTab(int position) {
        // Jumps without animation; the page-change listener then updates the tabs.
        viewPager.setCurrentItem(position, false);
    }

    public void setCurrentTab(int position, boolean smoothScroll) {
        viewPager.setCurrentItem(position, smoothScroll);
    }

    private void selectTab(int position) {
        currentTab = position;
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            tab.setTextColor(i == position ? SELECTED_TEXT_COLOR : TEXT_COLOR);
        }
        // An out-of-range position gives null, so nothing is scrolled, though every tab still gets
        // the plain colour.
        View tab = tabsContainer.getChildAt(position);
        // The target centres the tab: a tab at left 300 and 100 wide in a 400 wide view scrolls to
        // 150.
        if (tab != null) {
            // Brings the selected tab into view once it has been laid out.
            post(() -> smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0));
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = tabsContainer.getChildAt(currentTab);
        if (tab != null) {
            // The bar spans the selected tab's width along the bottom edge, indicatorHeight thick.
            canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight(), indicatorPaint);
        }
    }
}
