/*
 * Keeps one scroll offset in pixels, equal to the item index times a fixed item width. Dragging
 * moves that offset within the range from the first selectable item to the last item, an
 * OverScroller carries it on after a fling, and settle() snaps it to the nearest item; clamp()
 * keeps any index inside the selectable range.
 */
package com.lantouzi.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for com.lantouzi.wheelview.WheelView (with this app's additions: mark, highlight and
 * disabled colours), which no registry serves. A horizontal picker of text items: the selected item
 * sits in the middle in the highlight colour above a marker line, the others beside it in the mark
 * colour. Dragging or flinging moves the items; when the wheel comes to rest on an item the
 * listener's onWheelItemSelected(...) is called, while moving over items its onWheelItemChanged(...).
 * Items below the minimum selectable index can't be selected, and a disabled wheel is drawn grey
 * and ignores touch.
 * selectIndex(index) selects an item from code (no listener call).
 */
public class WheelView extends View {

    /**
     * Told about the selection: onWheelItemSelected when the wheel settles on an item,
     * onWheelItemChanged while it passes items.
     */
    public interface OnWheelItemSelectedListener {
        void onWheelItemSelected(WheelView wheelView, int position);

        void onWheelItemChanged(WheelView wheelView, int position);
    }

    private static final int DISABLED_COLOR = 0xFFBDBDBD;

    private List<String> items = new ArrayList<String>();
    private int selectedIndex;
    private int minSelectableIndex;
    private int markColor = 0xFF757575;
    private int highlightColor = 0xFF2196F3;
    private OnWheelItemSelectedListener listener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float itemWidth;
    private final float textSize;
    private final float markerWidth;
    private final int minFlingVelocity;
    private final OverScroller scroller;
    private VelocityTracker velocityTracker;
    private float offset;
    private float lastX;

    public WheelView(Context context) {
        this(context, null);
    }

    /**
     * This stub reads no styled attributes from attrs, so colours and sizes come only from the
     * setters and the fixed defaults here, unlike the library's WheelView, which takes them from
     * XML attributes.
     */
    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemWidth = dp(56);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
        markerWidth = dp(2);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize);
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        scroller = new OverScroller(context);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setItems(List<String> items) {
        this.items = items == null ? new ArrayList<String>() : items;
        selectIndex(selectedIndex);
    }

    public void setOnWheelItemSelectedListener(OnWheelItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setMinSelectableIndex(int index) {
        minSelectableIndex = index;
        if (selectedIndex < index) {
            selectIndex(index);
        }
    }

    public int getSelectedPosition() {
        return selectedIndex;
    }

    /** Selects the item at index (kept within the selectable items). */
    public void selectIndex(int index) {
        scroller.forceFinished(true);
        selectedIndex = clamp(index);
        offset = selectedIndex * itemWidth;
        invalidate();
    }

    public void setMarkColor(int color) {
        markColor = color;
        invalidate();
    }

    public void setHighlightColor(int color) {
        highlightColor = color;
        invalidate();
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public int getDisabledColor() {
        return DISABLED_COLOR;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    private int clamp(int index) {
        return Math.max(Math.min(index, items.size() - 1), Math.min(minSelectableIndex, items.size() - 1));
    }

    private int nearestIndex() {
        return clamp(Math.round(offset / itemWidth));
    }

    private float minOffset() {
        return Math.max(0, Math.min(minSelectableIndex, items.size() - 1)) * itemWidth;
    }

    private float maxOffset() {
        return Math.max(0, items.size() - 1) * itemWidth;
    }

    /** Follows the items under the middle while the wheel moves. */
    private void moved() {
        int index = nearestIndex();
        if (index != selectedIndex && index >= 0) {
            selectedIndex = index;
            if (listener != null) {
                listener.onWheelItemChanged(this, index);
            }
        }
        invalidate();
    }

    /** The wheel came to rest: snap to the nearest item and report it. */
    private void settle() {
        int index = nearestIndex();
        if (index < 0) {
            return;
        }
        selectedIndex = index;
        offset = index * itemWidth;
        invalidate();
        if (listener != null) {
            listener.onWheelItemSelected(this, index);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || items.isEmpty()) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastX = event.getX();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                offset = Math.max(minOffset(), Math.min(maxOffset(), offset + lastX - event.getX()));
                lastX = event.getX();
                moved();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                int velocity = (int) velocityTracker.getXVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(velocity) > minFlingVelocity) {
                    scroller.fling((int) offset, 0, -velocity, 0, (int) minOffset(), (int) maxOffset(), 0, 0);
                    invalidate();
                } else {
                    settle();
                }
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            offset = scroller.getCurrX();
            if (scroller.isFinished()) {
                settle();
            } else {
                moved();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (textSize * 2 + dp(16));
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float baseline = getHeight() / 2f + textSize / 3;
        boolean enabled = isEnabled();
        for (int i = 0; i < items.size(); i++) {
            float x = centerX + i * itemWidth - offset;
            if (x < -itemWidth || x > getWidth() + itemWidth) {
                continue;
            }
            paint.setColor(!enabled || i < minSelectableIndex ? DISABLED_COLOR
                    : i == selectedIndex ? highlightColor : markColor);
            canvas.drawText(items.get(i), x, baseline, paint);
        }
        paint.setColor(enabled ? highlightColor : DISABLED_COLOR);
        float markerTop = getHeight() - dp(6);
        canvas.drawRect(centerX - itemWidth / 3, markerTop, centerX + itemWidth / 3, markerTop + markerWidth, paint);
    }
}
