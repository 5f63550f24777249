/*
 * Bottom sheet that picks a playback speed from 0.2x to 2.0x and turns the speed setting on or
 * off. Each wheel selection and each toggle change writes straight to appContext.preferences and
 * then asks the media manager to apply playback settings, so changes take effect without a confirm
 * step. selectCurrentSpeed copies the stored speed and enabled flag back into the wheel, label and
 * toggle; it runs once after the listeners are attached, and again on reset. Reset restores 1.0
 * with the speed setting off. Reset and cancel both dismiss the sheet and notify
 * onDismissListener.
 */
package com.wellaren.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;
import com.wellaren.R;
import com.lantouzi.wheelview.WheelView;

import java.util.ArrayList;
import java.util.List;

public class ExoMediaPlayerSpeedFragment extends BaseBottomSheetDialogFragment {

    public View cancelButton;
    public MaterialButton resetButton;
    public MaterialButton toggleButton;
    public TextView speedLabel;
    public WheelView speedWheel;
    /**
     * The wheel labels are also parsed as floats for the preference, so every entry must be a
     * valid float string. The wheel, the label and selectCurrentSpeed all share the same index
     * positions.
     */
    public List<String> speeds;

    public ExoMediaPlayerSpeedFragment() {

    }

    public static ExoMediaPlayerSpeedFragment newInstance() {
        return new ExoMediaPlayerSpeedFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_exo_mediaplayer_speed, container, false);

        // The sheet background follows the theme, and later steps pick a dark or light colour set
        // by the same check.
        if (appContext.themeManager.isDarkTheme()) {
            view.findViewById(R.id.touchInterceptor).setBackgroundResource(R.drawable.bottom_sheet_bg_dark);
        } else {
            view.findViewById(R.id.touchInterceptor).setBackgroundResource(R.drawable.bottom_sheet_bg);
        }


        //region Labels

        speeds = new ArrayList<String>();
        // Nineteen entries in steps of 0.1, with index 0 holding 0.2 and index 18 holding 2.0.
        speeds.add("0.2");
        speeds.add("0.3");
        speeds.add("0.4");
        speeds.add("0.5");
        speeds.add("0.6");
        speeds.add("0.7");
        speeds.add("0.8");
        speeds.add("0.9");
        speeds.add("1.0");
        speeds.add("1.1");
        speeds.add("1.2");
        speeds.add("1.3");
        speeds.add("1.4");
        speeds.add("1.5");
        speeds.add("1.6");
        speeds.add("1.7");
        speeds.add("1.8");
        speeds.add("1.9");
        speeds.add("2.0");

        //endregion

        //region View binding

        speedLabel = view.findViewById(R.id.valueLabel);
        speedWheel = view.findViewById(R.id.valueWheel);
        toggleButton = view.findViewById(R.id.speedToggleButton);


        if (appContext.themeManager.isDarkTheme()) {
            speedWheel.setMarkColor(getResources().getColor(R.color.text_primary_dark));
            speedWheel.setHighlightColor(getResources().getColor(R.color.colorPrimaryDark));
            speedLabel.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        } else {
            speedWheel.setMarkColor(getResources().getColor(R.color.text_primary));
            speedWheel.setHighlightColor(getResources().getColor(R.color.colorPrimary));
            speedLabel.setTextColor(getResources().getColor(R.color.colorPrimary));
        }

        //endregion

        // region Number wheel interaction

        speedWheel.setItems(speeds);
        // Selecting position 5 stores 0.7f, shows "0.7x" and applies the new speed at once;
        // nothing waits for the sheet to close.
        speedWheel.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
            @Override
            public void onWheelItemSelected(WheelView wheelView, int position) {
                setSpeedLabel(position);
                appContext.preferences.setPlaybackSpeed(Float.parseFloat(speeds.get(position)));
                appContext.mediaManager.applyPlaybackSettings();
            }

            @Override
            public void onWheelItemChanged(WheelView wheelView, int position) {

            }
        });

        //endregion

        //region Toggle button

        toggleButton.addOnCheckedChangeListener(new MaterialButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(MaterialButton button, boolean checked) {
                // The toggle stores only whether the chosen speed is in use; the speed value stays
                // as the wheel last set it.
                updateToggleState(checked);
                appContext.preferences.setSpeedEnabled(checked);
                appContext.mediaManager.applyPlaybackSettings();
            }
        });

        //endregion

        selectCurrentSpeed();

        // region Reset button

        resetButton = view.findViewById(R.id.resetButton);

        if (appContext.themeManager.isDarkTheme()) {
            // The reset and cancel buttons share the same default colour lists, picked by theme.
            resetButton.setBackgroundTintList(getResources().getColorStateList(R.color.exo_mediaplayer_default_colors_dark));
        } else {
            resetButton.setBackgroundTintList(getResources().getColorStateList(R.color.exo_mediaplayer_default_colors_light));
        }

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The defaults are written first, so selectCurrentSpeed reads them back and shows
                // 1.0x with the toggle off. Only then are the settings applied and the sheet
                // closed.
                appContext.preferences.setPlaybackSpeed(1);
                appContext.preferences.setSpeedEnabled(false);
                selectCurrentSpeed();
                appContext.mediaManager.applyPlaybackSettings();
                dismiss();
                // Listeners get null as the dialog argument.
                if (onDismissListener != null) onDismissListener.onDismiss(null);
            }
        });

        // endregion

        // region Cancel button

        cancelButton = view.findViewById(R.id.cancelButton);

        if (appContext.themeManager.isDarkTheme()) {
            cancelButton.setBackgroundTintList(getResources().getColorStateList(R.color.exo_mediaplayer_default_colors_dark));
        } else {
            cancelButton.setBackgroundTintList(getResources().getColorStateList(R.color.exo_mediaplayer_default_colors_light));
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (onDismissListener != null) onDismissListener.onDismiss(null);
            }
        });

        // endregion

        return view;
    }

    /**
     * Matching uses exact float equality. This works for values written by this sheet, because
     * they come from the same strings via Float.parseFloat, or as 1 on reset; for example, a
     * stored 1.5f matches index 13. A value such as 1.25 matches no entry, and the wheel falls
     * back to 1.0.
     */
    public final void selectCurrentSpeed() {
        float currentSpeed = appContext.preferences.getPlaybackSpeed();
        // Index 8 is "1.0", used when the current speed is not in the list
        int selectedIndex = 8;

        for (int i = 0; i < speeds.size(); i++) {
            if (Float.parseFloat(speeds.get(i)) == currentSpeed) {
                selectedIndex = i;
                break;
            }
        }

        setSpeedLabel(selectedIndex);
        speedWheel.selectIndex(selectedIndex);
        // The toggle reflects the stored enabled flag, which is independent of the matched speed.
        updateToggleState(appContext.preferences.isSpeedEnabled());
    }

    /**
     * Chooses the fast-forward icon and background tint from checked and the theme. Text colour
     * and icon tint depend only on the theme.
     */
    public void updateToggleState(boolean checked) {
        if (checked) {
            toggleButton.setIconResource(R.drawable.ic_fast_forward_white_24dp);

            if (appContext.themeManager.isDarkTheme()) {
                toggleButton.setBackgroundTintList(getResources().getColorStateList(R.color.exo_mediaplayer_default_toggle_button_colors_dark));
            } else {
                toggleButton.setBackgroundTintList(getResources().getColorStateList(R.color.exo_mediaplayer_default_toggle_button_colors_light));
            }
        } else {
            toggleButton.setIconResource(R.drawable.ic_fast_forward_grey_400_24dp);

            if (appContext.themeManager.isDarkTheme()) {
                toggleButton.setBackgroundTintList(getResources().getColorStateList(R.color.exo_mediaplayer_default_toggle_button_colors_disabled_dark));
            } else {
                toggleButton.setBackgroundTintList(getResources().getColorStateList(R.color.exo_mediaplayer_default_toggle_button_colors_disabled_light));
            }
        }

        if (appContext.themeManager.isDarkTheme()) {
            toggleButton.setTextColor(getResources().getColor(R.color.exo_mediaplayer_default_text_color_dark));
            toggleButton.setIconTint(getResources().getColorStateList(R.color.exo_mediaplayer_default_text_color_dark));
        } else {
            toggleButton.setTextColor(getResources().getColor(R.color.exo_mediaplayer_default_text_color_light));
            toggleButton.setIconTint(getResources().getColorStateList(R.color.exo_mediaplayer_default_text_color_light));
        }

        // Setting the checked state last keeps the button in step when this runs from
        // selectCurrentSpeed rather than from a click.
        toggleButton.setChecked(checked);
    }

    public final void setSpeedLabel(int index) {
        // Throws when index is outside 0..18. For example, index 12 shows "1.4x".
        final String speed = speeds.get(index);
        speedLabel.setText(speed + "x");
    }

}
