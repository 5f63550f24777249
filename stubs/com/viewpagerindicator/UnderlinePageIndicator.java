package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Stand-in for viewpagerindicator's UnderlinePageIndicator in the app's form with setThumbWidth,
 * which the published library lacks (the build leaves the library's own class out). A strip under a
 * ViewPager with a thumb in the selected colour that moves with the pages, from the left edge on the
 * first page to the right edge on the last. The thumb is setThumbWidth pixels wide, or one page's
 * share of the width when none is set. Page events of the pager are passed on to the listener set
 * with setOnPageChangeListener.
 */
public class UnderlinePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int thumbWidth;
    private int scrollState;
    private int currentPage;
    private float positionOffset;

    public UnderlinePageIndicator(Context context) {
        this(context, null);
    }

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The thumb never fades, unlike the library's indicator, which by default fades it out
        // once paging stops.
        paint.setColor(0xFF33B5E5);
    }

    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager == viewPager) {
            return;
        }
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        invalidate();
    }

    public void setThumbWidth(int width) {
        thumbWidth = width;
        invalidate();
    }

    public void setSelectedColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /** Turns the pager to the page and moves the thumb there. */
    public void setCurrentItem(int item) {
        // With no pager set this fails with a NullPointerException, where the library throws
        // IllegalStateException.
        viewPager.setCurrentItem(item);
        currentPage = item;
        positionOffset = 0;
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float thumb = Math.min(thumbWidth > 0 ? thumbWidth : width / count, width);
        float progress = count > 1 ? Math.min(1f, (currentPage + positionOffset) / (count - 1)) : 0;
        float left = getPaddingLeft() + (width - thumb) * progress;
        canvas.drawRect(left, getPaddingTop(), left + thumb, getHeight() - getPaddingBottom(), paint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPage = position;
        this.positionOffset = positionOffset;
        invalidate();
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = position;
            positionOffset = 0;
            invalidate();
        }
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
