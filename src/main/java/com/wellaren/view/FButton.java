/*
 * Flat button whose background is a state list of three rounded shapes built from one colour, with
 * white text. Both constructors start from the same default colour, and setButtonColor can replace
 * it.
 */
package com.wellaren.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/** A flat button in one colour: darker while pressed, grey while disabled, with white text. */
public class FButton extends AppCompatButton {
    public FButton(Context context) {
        super(context);
        setButtonColor(0xFF3F51B5);
    }

    public FButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButtonColor(0xFF3F51B5);
    }

    public void setButtonColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Cuts brightness to 70% for the pressed shade, so V 0.8 becomes 0.56; hue and saturation
        // stay the same.
        hsv[2] *= 0.7f;
        StateListDrawable background = new StateListDrawable();
        // States are matched in the order they are added, so disabled wins over pressed and the
        // empty state set is the fallback.
        background.addState(new int[]{-android.R.attr.state_enabled}, shape(Color.GRAY));
        background.addState(new int[]{android.R.attr.state_pressed}, shape(Color.HSVToColor(Color.alpha(color), hsv)));
        background.addState(new int[0], shape(color));
        setBackground(background);
        setTextColor(Color.WHITE);
    }

    private GradientDrawable shape(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(4 * getResources().getDisplayMetrics().density);
        return shape;
    }
}
