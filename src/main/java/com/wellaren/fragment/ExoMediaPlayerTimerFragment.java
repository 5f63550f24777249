/*
 * Bottom sheet for the sleep timer held by the player fragment found under the
 * "bottom_sheet_frame" tag. When no timer is running it shows a minutes wheel and a toggle, and
 * confirm starts a timer with the chosen minutes and the toggle state. When a timer is running it
 * shows the remaining time, refreshed once a second by tickRunnable, along with pause, resume and
 * stop. All timer state lives in playerFragment; this sheet only reads it through
 * isSleepTimerRunning, isSleepTimerEndOfEpisode and getSleepTimerRemaining, and calls it to change
 * that state. Ticking starts only in onCreateView when a timer is already running, and it is
 * stopped by reset, stop and onDestroyView.
 */
package com.wellaren.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;
import com.wellaren.R;
import com.lantouzi.wheelview.WheelView;

import app.core.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

public class ExoMediaPlayerTimerFragment extends BaseBottomSheetDialogFragment {

    /**
     * activeLayout shows the running-timer controls and inactiveLayout the setup controls; the
     * code always shows exactly one of the two.
     */
    public RelativeLayout activeLayout;
    public LinearLayout inactiveLayout;
    public TextView remainingLabel;
    public TextView cancelLabel;
    public ImageButton playButton;
    public ImageButton pauseButton;
    public TextView timerLabel;
    public WheelView timerWheel;
    public View stopButton;
    public View confirmButton;
    public MaterialButton resetButton;
    /**
     * When checked, the wheel is disabled and the label greyed. Confirm passes this flag as the
     * second argument of startSleepTimer.
     */
    public MaterialButton toggleButton;
    /**
     * Thirty-seven strings from "0" to "180" in steps of 5, so index i means i × 5 minutes.
     */
    public List<String> minutes;
    /**
     * Looked up in the activity's fragment manager. Every method here dereferences it, so the
     * sheet requires that fragment to exist and be an ExoMediaPlayerFragment.
     */
    public ExoMediaPlayerFragment playerFragment;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * ticks run on that thread.
     */
    public Handler handler = new Handler();
    /**
     * Re-posts itself every second until stopTicking removes it (at the latest when the view goes).
     * A failed refresh is logged without breaking the loop.
     */
    public Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                refreshDisplay();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            // The delay counts from the end of each refresh, so ticks fall slightly later than
            // exact one-second marks.
            handler.postDelayed(this, 1000);
        }
    };

    public ExoMediaPlayerTimerFragment() {

    }

    public static ExoMediaPlayerTimerFragment newInstance() {
        return new ExoMediaPlayerTimerFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_exo_mediaplayer_timer, container, false);

        //region View binding

        cancelLabel = view.findViewById(R.id.cancelLabel);
        remainingLabel = view.findViewById(R.id.remainingLabel);
        pauseButton = view.findViewById(R.id.pauseButton);
        playButton = view.findViewById(R.id.playButton);
        activeLayout = view.findViewById(R.id.activeLayout);
        inactiveLayout = view.findViewById(R.id.inactiveLayout);
        timerLabel = view.findViewById(R.id.valueLabel);
        timerWheel = view.findViewById(R.id.valueWheel);
        toggleButton = view.findViewById(R.id.timerToggleButton);
        // The view with id cancelButton is used as the reset button.
        resetButton = view.findViewById(R.id.cancelButton);
        confirmButton = view.findViewById(R.id.confirmButton);
        stopButton = view.findViewById(R.id.stopButton);
        playerFragment = (ExoMediaPlayerFragment) getActivity().getSupportFragmentManager().findFragmentByTag("bottom_sheet_frame");

        if (appContext.themeManager.isDarkTheme()) {
            view.findViewById(R.id.touchInterceptor).setBackgroundResource(R.drawable.bottom_sheet_bg_dark);
        } else {
            view.findViewById(R.id.touchInterceptor).setBackgroundResource(R.drawable.bottom_sheet_bg);
        }

        // Refreshing once before ticking shows the remaining time at once instead of after the
        // first one-second delay.
        if (playerFragment.isSleepTimerRunning()) {
            activeLayout.setVisibility(View.VISIBLE);
            inactiveLayout.setVisibility(View.GONE);
            refreshDisplay();
            startTicking();

            // End-of-episode timers hide pause and resume. INVISIBLE keeps their space, so the
            // layout does not shift.
            if (playerFragment.isSleepTimerEndOfEpisode()) {
                pauseButton.setVisibility(View.INVISIBLE);
                playButton.setVisibility(View.INVISIBLE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
            }
        } else {
            activeLayout.setVisibility(View.GONE);
            inactiveLayout.setVisibility(View.VISIBLE);
        }

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After pausing or resuming, the display is refreshed at once rather than waiting
                // for the next tick.
                playerFragment.pauseSleepTimer();
                refreshDisplay();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerFragment.resumeSleepTimer();
                refreshDisplay();
            }
        });

        //endregion

        //region Labels

        minutes = new ArrayList<String>();
        // i runs from 0 to 36, so the last entry is 36 × 5 = 180.
        for (int i = 0; i < 37; i++) {
            minutes.add(String.valueOf(i * 5));
        }

        //endregion

        //region View styling

        if (appContext.themeManager.isDarkTheme()) {
            timerWheel.setMarkColor(getResources().getColor(R.color.text_primary_dark));
            timerWheel.setHighlightColor(getResources().getColor(R.color.colorPrimaryDark));
            timerLabel.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            remainingLabel.setTextColor(getResources().getColor(R.color.exo_mediaplayer_cancel_text_color_dark));
            cancelLabel.setTextColor(getResources().getColor(R.color.exo_mediaplayer_cancel_text_color_dark));
        } else {
            timerWheel.setMarkColor(getResources().getColor(R.color.text_primary));
            timerWheel.setHighlightColor(getResources().getColor(R.color.colorPrimary));
            timerLabel.setTextColor(getResources().getColor(R.color.colorPrimary));
            remainingLabel.setTextColor(getResources().getColor(R.color.exo_mediaplayer_cancel_text_color_light));
            cancelLabel.setTextColor(getResources().getColor(R.color.exo_mediaplayer_cancel_text_color_light));
        }

        cancelLabel.setText(getString(R.string.cancel).toLowerCase());

        // The lowercase cancel text appears only for end-of-episode timers.
        if (playerFragment.isSleepTimerEndOfEpisode()) {
            cancelLabel.setVisibility(View.VISIBLE);
        } else {
            cancelLabel.setVisibility(View.INVISIBLE);
        }

        //endregion

        // region Number wheel interaction

        timerWheel.setMinSelectableIndex(1);
        timerWheel.setItems(minutes);
        timerWheel.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
            @Override
            public void onWheelItemSelected(WheelView wheelView, int position) {
                // Only the label follows the wheel. Nothing is stored until confirm reads
                // getSelectedPosition.
                updateTimerLabel(position);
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
                // The toggle changes only the UI here; the player sees its state only when confirm
                // is pressed.
                updateToggleState(checked);
            }
        });

        //endregion

        selectDefaultMinutes();

        //region Reset button

        if (appContext.themeManager.isDarkTheme()) {
            // The reset, confirm and stop buttons share the same default colour lists, picked by
            // theme.
            resetButton.setBackgroundTintList(getResources().getColorStateList(R.color.exo_mediaplayer_default_colors_dark));
        } else {
            resetButton.setBackgroundTintList(getResources().getColorStateList(R.color.exo_mediaplayer_default_colors_light));
        }

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops the refresh loop, puts the wheel back to 30 minutes with the toggle off,
                // then resets the player's timer and closes the sheet.
                stopTicking();
                selectDefaultMinutes();
                playerFragment.resetSleepTimer();
                dismiss();
                if (onDismissListener != null) onDismissListener.onDismiss(null);
            }
        });

        //endregion

        //region Confirm button

        if (appContext.themeManager.isDarkTheme()) {
            confirmButton.setBackgroundTintList(getResources().getColorStateList(R.color.exo_mediaplayer_default_colors_dark));
        } else {
            confirmButton.setBackgroundTintList(getResources().getColorStateList(R.color.exo_mediaplayer_default_colors_light));
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For example, a wheel at index 6 starts a 30-minute timer, since
                // Integer.parseInt("30") gives 30.
                playerFragment.startSleepTimer(Integer.parseInt(minutes.get(timerWheel.getSelectedPosition())), toggleButton.isChecked());
                dismiss();
                if (onDismissListener != null) onDismissListener.onDismiss(null);
            }
        });

        //endregion

        //region Stop button

        if (appContext.themeManager.isDarkTheme()) {
            stopButton.setBackgroundTintList(getResources().getColorStateList(R.color.exo_mediaplayer_default_colors_dark));
        } else {
            stopButton.setBackgroundTintList(getResources().getColorStateList(R.color.exo_mediaplayer_default_colors_light));
        }

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ticking stops before the timer does, so no queued tick refreshes the sheet while
                // it is being dismissed.
                stopTicking();
                playerFragment.stopSleepTimer();
                dismiss();
                if (onDismissListener != null) onDismissListener.onDismiss(null);
            }
        });

        //endregion

        updateControlVisibility();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the pending tick so it cannot refresh views after they are destroyed.
        stopTicking();
    }

    /**
     * For example, index 6 shows "30" followed by a space and the min string.
     */
    public final void updateTimerLabel(int index) {
        final String time = minutes.get(index);
        timerLabel.setText(time + " " + getString(R.string.min));
    }

    /**
     * Looks for the entry equal to 30, which is at index 6 (6 × 5). The starting value 8 is used
     * only if no entry equals 30. The toggle is also reset to off.
     */
    public final void selectDefaultMinutes() {
        int selectedIndex = 8;

        for (int i = 0; i < minutes.size(); i++) {
            if (Float.parseFloat(minutes.get(i)) == 30) {
                selectedIndex = i;
                break;
            }
        }

        updateTimerLabel(selectedIndex);
        timerWheel.selectIndex(selectedIndex);
        updateToggleState(false);
    }

    /**
     * The label takes the wheel's own disabled or highlight colour, so it matches the wheel in
     * both states. The icon is the same either way; only the background tint lists change.
     */
    public void updateToggleState(boolean checked) {
        timerWheel.setEnabled(!checked);

        if (checked) {
            timerLabel.setTextColor(timerWheel.getDisabledColor());
            toggleButton.setIconResource(R.drawable.sleep_timer_forever_white);

            if (appContext.themeManager.isDarkTheme()) {
                toggleButton.setBackgroundTintList(getResources().getColorStateList(R.color.exo_mediaplayer_default_toggle_button_colors_dark));
            } else {
                toggleButton.setBackgroundTintList(getResources().getColorStateList(R.color.exo_mediaplayer_default_toggle_button_colors_light));
            }
        } else {
            timerLabel.setTextColor(timerWheel.getHighlightColor());
            toggleButton.setIconResource(R.drawable.sleep_timer_forever_white);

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

        // Setting the checked state last keeps the button consistent when this runs from
        // selectDefaultMinutes rather than from a click.
        toggleButton.setChecked(checked);
    }

    /**
     * While a timer is running, stop is shown and confirm hidden; otherwise the reverse. INVISIBLE
     * keeps both in the layout so the row does not shift.
     */
    public final void updateControlVisibility() {
        if (playerFragment.isSleepTimerRunning()) {
            stopButton.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.INVISIBLE);
        } else {
            stopButton.setVisibility(View.INVISIBLE);
            confirmButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on every tick, so the sheet switches to the inactive layout by itself if the timer ends
     * while the sheet is open. A null remaining time is shown as "00:00".
     */
    public final void refreshDisplay() {
        updateControlVisibility();

        if (playerFragment.isSleepTimerRunning()) {
            String remainingTime = playerFragment.getSleepTimerRemaining();
            remainingLabel.setText(remainingTime == null ? "00:00" : remainingTime);
            activeLayout.setVisibility(View.VISIBLE);
            inactiveLayout.setVisibility(View.GONE);
        } else {
            activeLayout.setVisibility(View.GONE);
            inactiveLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removing any pending tick first keeps at most one in the queue, so a second call does not
     * double the refresh rate.
     */
    public final void startTicking() {
        try {
            stopTicking();
            handler.postDelayed(tickRunnable, 1000);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void stopTicking() {
        try {
            if (handler != null) {
                handler.removeCallbacks(tickRunnable);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
