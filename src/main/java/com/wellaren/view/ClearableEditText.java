/*
 * Text field with a clear icon at its left or right edge, shown only while it holds text. init
 * loads the icon and adds a TextWatcher so every text change calls showClearIcon, which sets the
 * icon as the left or right compound drawable or removes it. onTouchEvent treats a finger lifted
 * over the icon's area as a tap on the icon and empties the field.
 */
package com.wellaren.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.wellaren.R;

/** A text field that shows a clear icon at one side while it holds text; tapping the icon empties it. */
public class ClearableEditText extends AppCompatEditText {
    public enum Location {
        LEFT,
        RIGHT
    }

    private Location location = Location.RIGHT;
    private Drawable clearIcon;

    public ClearableEditText(Context context) {
        super(context);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        clearIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_close_black);
        // setCompoundDrawables needs bounds, so they are set from the icon's own size.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showClearIcon();
            }
        });
        // Also called once here, for any text the field got before the watcher was added.
        showClearIcon();
    }

    public void setClearIconLocation(Location location) {
        this.location = location;
        showClearIcon();
    }

    private void showClearIcon() {
        // No icon while the field is empty.
        Drawable icon = clearIcon == null || length() == 0 ? null : clearIcon;
        setCompoundDrawables(location == Location.LEFT ? icon : null, null, location == Location.RIGHT ? icon : null, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && length() > 0) {
            // Left hit area is the icon width plus the left padding; a 48 px icon with 16 px
            // padding means x below 64.
            int iconWidth = clearIcon.getBounds().width() + getPaddingLeft();
            // On the right side, x must be past the width minus the icon width and the right
            // padding; width 600, icon 48 and padding 16 give x above 536.
            boolean onIcon = location == Location.LEFT ? event.getX() < iconWidth
                    : event.getX() > getWidth() - clearIcon.getBounds().width() - getPaddingRight();
            if (onIcon) {
                setText("");
                // Consumes the event so the field does not also handle it as a tap.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
