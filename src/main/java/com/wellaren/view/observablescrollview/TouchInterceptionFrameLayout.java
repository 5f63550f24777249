package com.wellaren.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose listener may take over a touch gesture from its children, for example to move a
 * header with the finger. The distances given to the listener are measured from the point where the
 * finger went down, in this layout's own coordinates: a layout that follows the finger sees each
 * event's distance as the step since its last move.
 */
public class TouchInterceptionFrameLayout extends FrameLayout {
    public interface TouchInterceptionListener {
        /**
         * moving is false on ACTION_DOWN with distances 0, true on the moves asked before
         * interception starts.
         */
        boolean shouldInterceptTouchEvent(MotionEvent ev, boolean moving, float diffX, float diffY);

        void onDownMotionEvent(MotionEvent ev);

        void onMoveMotionEvent(MotionEvent ev, float diffX, float diffY);

        void onUpOrCancelMotionEvent(MotionEvent ev);
    }

    private TouchInterceptionListener listener;
    private float downX;
    private float downY;
    private boolean intercepting;

    public TouchInterceptionFrameLayout(Context context) {
        super(context);
    }

    public TouchInterceptionFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollInterceptionListener(TouchInterceptionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once this returns true, the rest of the gesture arrives in onTouchEvent and the child
        // receives a CANCEL.
        return handle(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return handle(ev) || super.onTouchEvent(ev);
    }

    /** True while this layout keeps the gesture for its listener. */
    private boolean handle(MotionEvent ev) {
        // Without a listener this behaves as a plain FrameLayout.
        if (listener == null)
            return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down point is the origin of every later distance in this gesture.
                downX = ev.getX();
                downY = ev.getY();
                intercepting = listener.shouldInterceptTouchEvent(ev, false, 0, 0);
                listener.onDownMotionEvent(ev);
                return intercepting;
            case MotionEvent.ACTION_MOVE:
                float diffX = ev.getX() - downX;
                float diffY = ev.getY() - downY;
                // Once intercepting, the listener is not asked again until the gesture ends.
                if (!intercepting)
                    intercepting = listener.shouldInterceptTouchEvent(ev, true, diffX, diffY);
                if (intercepting)
                    listener.onMoveMotionEvent(ev, diffX, diffY);
                return intercepting;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The end counts as handled only if the gesture was intercepted; the flag is
                // cleared so the next gesture starts undecided.
                boolean handled = intercepting;
                intercepting = false;
                listener.onUpOrCancelMotionEvent(ev);
                return handled;
            // Pointer down/up and other actions keep the current decision.
            default:
                return intercepting;
        }
    }
}
