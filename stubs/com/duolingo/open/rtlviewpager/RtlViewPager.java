/*
 * Maps logical positions to physical ones with reverse(), which changes nothing while no adapter
 * is set or the layout is left-to-right. The internal counter lets ViewPager's own calls during
 * size changes, margin changes and key or arrow scrolling pass physical positions through
 * untouched. Wrappers for page and adapter listeners are kept in maps keyed by the caller's
 * listener, so that removing a listener finds the wrapper that was actually registered.
 */
package com.duolingo.open.rtlviewpager;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Duolingo's rtl-viewpager (com.duolingo.open.rtlviewpager.RtlViewPager), which no
 * registry serves. A ViewPager that shows its pages in reverse order when the layout direction is
 * right-to-left, so the first page is at the right. Callers keep seeing logical positions: the
 * adapter they set, setCurrentItem/getCurrentItem and the page change listeners all count from the
 * first page.
 */
public class RtlViewPager extends ViewPager {
    // >0 while ViewPager's own code runs, which calls setCurrentItem/getCurrentItem with physical
    // positions.
    private int internal;
    private ReversingAdapter reversingAdapter;
    // a saved position waits for the next adapter
    private boolean positionRestored;
    private final Map<OnPageChangeListener, ReversingListener> listeners = new HashMap<>();
    private final Map<OnAdapterChangeListener, OnAdapterChangeListener> adapterListeners = new HashMap<>();

    public RtlViewPager(Context context) {
        super(context);
    }

    public RtlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int reverse(int position) {
        return reversingAdapter == null ? position : reversingAdapter.reverse(position);
    }

    private void wrap(PagerAdapter adapter, boolean rtl) {
        if (reversingAdapter != null) {
            reversingAdapter.inner.unregisterDataSetObserver(reversingAdapter.observer);
        }
        reversingAdapter = adapter == null ? null : new ReversingAdapter(adapter, rtl);
        super.setAdapter(reversingAdapter);
        if (rtl && !positionRestored && adapter != null && adapter.getCount() > 0) {
            // start on the first page, which is the last one from the left
            super.setCurrentItem(adapter.getCount() - 1, false);
        }
        positionRestored = false;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        positionRestored = reversingAdapter == null;
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);
        boolean rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL;
        if (reversingAdapter != null && reversingAdapter.rtl != rtl) {
            // the old order's pages go, the pages come back in their mirrored places
            int item = getCurrentItem();
            wrap(reversingAdapter.inner, rtl);
            setCurrentItem(item, false);
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        wrap(adapter, getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
    }

    @Override
    public PagerAdapter getAdapter() {
        return reversingAdapter == null ? null : reversingAdapter.inner;
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(internal > 0 ? item : reverse(item));
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(internal > 0 ? item : reverse(item), smoothScroll);
    }

    @Override
    public int getCurrentItem() {
        int item = super.getCurrentItem();
        return internal > 0 ? item : reverse(item);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        internal++;
        try {
            super.onSizeChanged(w, h, oldw, oldh);
        } finally {
            internal--;
        }
    }

    @Override
    public void setPageMargin(int marginPixels) {
        internal++;
        try {
            super.setPageMargin(marginPixels);
        } finally {
            internal--;
        }
    }

    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        internal++;
        try {
            return super.executeKeyEvent(event);
        } finally {
            internal--;
        }
    }

    @Override
    public boolean arrowScroll(int direction) {
        internal++;
        try {
            return super.arrowScroll(direction);
        } finally {
            internal--;
        }
    }

    @Override
    public void addOnPageChangeListener(OnPageChangeListener listener) {
        ReversingListener reversing = new ReversingListener(listener);
        listeners.put(listener, reversing);
        super.addOnPageChangeListener(reversing);
    }

    @Override
    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        ReversingListener reversing = listeners.remove(listener);
        if (reversing != null) {
            super.removeOnPageChangeListener(reversing);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        super.setOnPageChangeListener(listener == null ? null : new ReversingListener(listener));
    }

    @Override
    public void addOnAdapterChangeListener(final OnAdapterChangeListener listener) {
        OnAdapterChangeListener unwrapping = new OnAdapterChangeListener() {
            @Override
            public void onAdapterChanged(ViewPager viewPager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
                listener.onAdapterChanged(viewPager, unwrap(oldAdapter), unwrap(newAdapter));
            }
        };
        adapterListeners.put(listener, unwrapping);
        super.addOnAdapterChangeListener(unwrapping);
    }

    @Override
    public void removeOnAdapterChangeListener(OnAdapterChangeListener listener) {
        OnAdapterChangeListener unwrapping = adapterListeners.remove(listener);
        if (unwrapping != null) {
            super.removeOnAdapterChangeListener(unwrapping);
        }
    }

    private static PagerAdapter unwrap(PagerAdapter adapter) {
        return adapter instanceof ReversingAdapter ? ((ReversingAdapter) adapter).inner : adapter;
    }

    /** Passes page events on with logical positions. */
    private class ReversingListener implements OnPageChangeListener {
        private final OnPageChangeListener listener;

        ReversingListener(OnPageChangeListener listener) {
            this.listener = listener;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (reversingAdapter != null && reversingAdapter.rtl) {
                // between physical pages p and p+1 is between logical pages n-2-p and n-1-p
                if (positionOffset > 0) {
                    position = reverse(position) - 1;
                    positionOffset = 1 - positionOffset;
                    positionOffsetPixels = (int) (positionOffset * getWidth());
                } else {
                    position = reverse(position);
                }
            }
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            listener.onPageSelected(reverse(position));
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            listener.onPageScrollStateChanged(state);
        }
    }

    /** Shows the caller's adapter with its pages in mirrored order while the layout is RTL. */
    private static class ReversingAdapter extends PagerAdapter {
        final PagerAdapter inner;
        final boolean rtl;
        final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        };

        ReversingAdapter(PagerAdapter inner, boolean rtl) {
            this.inner = inner;
            this.rtl = rtl;
            inner.registerDataSetObserver(observer);
        }

        int reverse(int position) {
            return rtl ? inner.getCount() - 1 - position : position;
        }

        @Override
        public int getCount() {
            return inner.getCount();
        }

        @Override
        public void startUpdate(ViewGroup container) {
            inner.startUpdate(container);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return inner.instantiateItem(container, reverse(position));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            inner.destroyItem(container, reverse(position), object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            inner.setPrimaryItem(container, reverse(position), object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            inner.finishUpdate(container);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return inner.isViewFromObject(view, object);
        }

        @Override
        public int getItemPosition(Object object) {
            int position = inner.getItemPosition(object);
            return position < 0 ? position : reverse(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return inner.getPageTitle(reverse(position));
        }

        @Override
        public float getPageWidth(int position) {
            return inner.getPageWidth(reverse(position));
        }

        @Override
        public Parcelable saveState() {
            return inner.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            inner.restoreState(state, loader);
        }
    }
}
