/*
 * Horizontal tab strip kept in step with a ViewPager. setViewPager registers a page listener that
 * records position and offset for drawing, centres the selected tab and passes every event on to
 * the listener set with setOnPageChangeListener; it then builds one TextView tab per adapter page.
 * onDraw paints the underline, the dividers and an indicator that slides between tabs as the pager
 * is dragged. Style setters store their value and then either redraw or restyle every tab through
 * updateTabs. setViewPager must be called before notifyDataSetChanged.
 */
package com.wellaren.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The app's tab strip: one tab per page of a ViewPager, labelled with the adapter's page titles,
 * an indicator under the selected tab, an underline along the bottom and dividers between tabs.
 * Tapping a tab selects its page; the pager's page events go on to the listener set here.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    private final LinearLayout tabs;
    private final Paint paint = new Paint();
    private ViewPager pager;
    private ViewPager.OnPageChangeListener listener;
    /**
     * The page at the left of the current scroll and the fraction of the way toward the next, as
     * the pager reports them; onDraw reads both.
     */
    private int position;
    private float offset;

    private int indicatorColor = 0xFF666666;
    /**
     * These heights and this padding are raw pixels, not dp.
     */
    private int indicatorHeight = 8;
    private int underlineColor = 0x1A000000;
    private int underlineHeight = 2;
    private int dividerColor = 0x1A000000;
    private int dividerPadding = 12;
    private int textColor = 0xFF666666;
    private int textSize;
    private boolean allCaps = true;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // When the tabs fit, fill viewport stretches them to the full width and shares the spare
        // space by their weights.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // A ViewGroup skips onDraw by default; this lets the strip draw its lines.
        setWillNotDraw(false);
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        tabs = new LinearLayout(context);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                PagerSlidingTabStrip.this.position = position;
                // Halfway from page 1 to page 2, position is 1 and offset is 0.5.
                offset = positionOffset;
                invalidate();
                if (listener != null)
                    listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                PagerSlidingTabStrip.this.position = position;
                offset = 0;
                View tab = tabs.getChildAt(position);
                if (tab != null)
                    smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
                invalidate();
                if (listener != null)
                    listener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (listener != null)
                    listener.onPageScrollStateChanged(state);
            }
        });
        notifyDataSetChanged();
    }

    /** Builds the tabs again from the pager's adapter. */
    public void notifyDataSetChanged() {
        // Old tabs are cleared first, so calling this again after the adapter changes does not
        // duplicate them.
        tabs.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Copied into a final local so the click listener can use it.
            final int page = i;
            TextView tab = new TextView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title == null ? "" : title);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(page);
                }
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
        }
        // The indicator starts at the pager's current page.
        position = pager.getCurrentItem();
        offset = 0;
        updateTabs();
    }

    private void updateTabs() {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            tab.setTextColor(textColor);
            // The size is already in pixels, so it is applied as COMPLEX_UNIT_PX to avoid scaling
            // it again.
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            tab.setAllCaps(allCaps);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        paint.setColor(underlineColor);
        canvas.drawRect(0, height - underlineHeight, tabs.getWidth(), height, paint);
        paint.setColor(dividerColor);
        // One divider per gap, so count - 1, each 1 px wide at a tab's right edge.
        for (int i = 0; i < tabs.getChildCount() - 1; i++) {
            int x = tabs.getChildAt(i).getRight();
            canvas.drawRect(x, dividerPadding, x + 1, height - dividerPadding, paint);
        }
        View tab = tabs.getChildAt(position);
        // With no tab at position, as before any tabs are built, no indicator is drawn.
        if (tab == null)
            return;
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = tabs.getChildAt(position + 1);
        if (offset > 0 && next != null) {
            // Moves both edges toward the next tab; offset 0.25 from a tab at 0..100 to one at
            // 100..260 gives 25..140.
            left += (next.getLeft() - left) * offset;
            right += (next.getRight() - right) * offset;
        }
        paint.setColor(indicatorColor);
        canvas.drawRect(left, height - indicatorHeight, right, height, paint);
    }

    /**
     * Page events should be registered here, not on the pager, since the strip's own pager
     * listener passes them on.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
        invalidate();
    }

    public void setIndicatorHeight(int px) {
        indicatorHeight = px;
        invalidate();
    }

    public void setUnderlineColor(int color) {
        underlineColor = color;
        invalidate();
    }

    public void setUnderlineHeight(int px) {
        underlineHeight = px;
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerColor = color;
        invalidate();
    }

    public void setDividerPadding(int px) {
        dividerPadding = px;
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        updateTabs();
    }

    /** The tab text size in pixels. */
    public void setTextSize(int px) {
        textSize = px;
        updateTabs();
    }

    public void setAllCaps(boolean allCaps) {
        this.allCaps = allCaps;
        updateTabs();
    }
}
