/*
 * Bottom sheet for choosing how one module's feed items are laid out, using thirteen floating
 * buttons, each bound to a layout string. onCreateView resolves the current layout, from the
 * module or else the database default, and tints the matching button with the accent color. Each
 * button tap clears all buttons, highlights itself, reports through onLayoutChanged and saves the
 * layout for moduleId at once. A toggle, switchButton, shows or hides applyButton; Apply stores
 * the layout as the default, calls resetModuleLayouts, dismisses and calls onApplied. Callers must
 * assign module and moduleId, and optionally listener, before the view is created.
 */
package com.wellaren.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.wellaren.R;
import com.wellaren.data.Module;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.button.MaterialButton;

public class FeedItemSwitchLayoutFragment extends BaseBottomSheetDialogFragment {

    /**
     * Takes no arguments; module, moduleId and listener are public fields the caller sets on the
     * returned instance.
     */
    public static FeedItemSwitchLayoutFragment newInstance() {
        return new FeedItemSwitchLayoutFragment();
    }

    /**
     * onLayoutChanged fires on every button tap with the new layout string; onApplied fires only
     * from the Apply button, after dismiss().
     */
    public interface OnLayoutSelectedListener {
        void onLayoutChanged(String layout);

        void onApplied();
    }

    /**
     * May stay null; every call site checks it first.
     */
    public OnLayoutSelectedListener listener;
    /**
     * Current selection. It starts from module.getLayout() or the stored default, is replaced on
     * each tap, and is what Apply saves as the default.
     */
    public String layout;
    public MaterialButton switchButton;
    public MaterialButton applyButton;

    //region Fields

    public boolean switchChecked;
    /**
     * Must be non-null when onCreateView runs, since its layout is read there unguarded.
     */
    public Module module;
    /**
     * Key passed to updateModuleLayout on every tap; it is separate from module.
     */
    public Long moduleId;
    public FloatingActionButton listButton;
    public FloatingActionButton listRichButton;
    public FloatingActionButton cardListButton;
    public FloatingActionButton cardFlatButton;
    public FloatingActionButton cardMagazineButton;
    public FloatingActionButton cardMagazineFlatButton;
    public FloatingActionButton cardMagazineX2Button;
    public FloatingActionButton cardMagazineFlatX2Button;
    public FloatingActionButton cardMagazineX3Button;
    public FloatingActionButton cardMagazineFlatX3Button;
    public FloatingActionButton tileButton;
    public FloatingActionButton gridButton;
    public FloatingActionButton gridCompactButton;


    //endregion

    public void updateSwitchState(boolean isChecked) {
        // Icon and background tint follow the checked state: lock-remove with the selected
        // background when checked, lock-add with the unselected background otherwise. Each has a
        // dark-theme variant.
        if (isChecked) {
            switchButton.setIconResource(R.drawable.ic_lock_remove_24dp);
            if (appContext.themeManager.isDarkTheme())
                switchButton.setBackgroundTintList(getResources().getColorStateList(R.color.input_selected_background_dark));
            else
                switchButton.setBackgroundTintList(getResources().getColorStateList(R.color.input_selected_background));
        } else {
            switchButton.setIconResource(R.drawable.ic_lock_add_24dp);
            if (appContext.themeManager.isDarkTheme())
                switchButton.setBackgroundTintList(getResources().getColorStateList(R.color.input_unselected_background_dark));
            else
                switchButton.setBackgroundTintList(getResources().getColorStateList(R.color.input_unselected_background));
        }
        // Text and icon tint depend only on the theme, not on the checked state.
        if (appContext.themeManager.isDarkTheme()) {
            switchButton.setTextColor(getResources().getColor(R.color.tertiary_text_dark));
            switchButton.setIconTint(getResources().getColorStateList(R.color.tertiary_text_dark));
        } else {
            switchButton.setTextColor(getResources().getColor(R.color.tertiary_text_light));
            switchButton.setIconTint(getResources().getColorStateList(R.color.tertiary_text_light));
        }
        // Keeps the button's checked state in line with the look just applied, including the first
        // call from onCreateView with false.
        switchButton.setChecked(isChecked);
    }

    /**
     * Returns all thirteen buttons to unselected with the primary_text color. Every tap handler
     * calls this first, so at most one button shows the accent color afterwards.
     */
    public final void resetButtonSelection() {
        listButton.setSelected(false);
        listButton.setColorNormal(getResources().getColor(R.color.primary_text));
        listRichButton.setSelected(false);
        listRichButton.setColorNormal(getResources().getColor(R.color.primary_text));
        cardListButton.setSelected(false);
        cardListButton.setColorNormal(getResources().getColor(R.color.primary_text));
        cardFlatButton.setSelected(false);
        cardFlatButton.setColorNormal(getResources().getColor(R.color.primary_text));
        cardMagazineButton.setSelected(false);
        cardMagazineButton.setColorNormal(getResources().getColor(R.color.primary_text));
        cardMagazineFlatButton.setSelected(false);
        cardMagazineFlatButton.setColorNormal(getResources().getColor(R.color.primary_text));
        cardMagazineX2Button.setSelected(false);
        cardMagazineX2Button.setColorNormal(getResources().getColor(R.color.primary_text));
        cardMagazineFlatX2Button.setSelected(false);
        cardMagazineFlatX2Button.setColorNormal(getResources().getColor(R.color.primary_text));
        cardMagazineX3Button.setSelected(false);
        cardMagazineX3Button.setColorNormal(getResources().getColor(R.color.primary_text));
        cardMagazineFlatX3Button.setSelected(false);
        cardMagazineFlatX3Button.setColorNormal(getResources().getColor(R.color.primary_text));
        tileButton.setSelected(false);
        tileButton.setColorNormal(getResources().getColor(R.color.primary_text));
        gridButton.setSelected(false);
        gridButton.setColorNormal(getResources().getColor(R.color.primary_text));
        gridCompactButton.setSelected(false);
        gridCompactButton.setColorNormal(getResources().getColor(R.color.primary_text));
    }

    //region Override Methods

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Set before super.onCreateDialog so the flag is already in place when the base class
        // builds the dialog.
        this.dimBehind = false;
        return super.onCreateDialog(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Not attached to the container; the dialog framework adds the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_feed_item_switchlayout, container, false);
        if (appContext.themeManager.isDarkTheme())
            rootView.findViewById(R.id.content_layout).setBackgroundResource(R.drawable.bottom_sheet_background_dark);
        else
            rootView.findViewById(R.id.content_layout).setBackgroundResource(R.drawable.bottom_sheet_background);

        listButton = rootView.findViewById(R.id.listButton);
        listRichButton = rootView.findViewById(R.id.listRichButton);
        cardListButton = rootView.findViewById(R.id.cardListButton);
        cardFlatButton = rootView.findViewById(R.id.cardFlatButton);
        cardMagazineButton = rootView.findViewById(R.id.cardMagazineButton);
        cardMagazineFlatButton = rootView.findViewById(R.id.cardMagazineFlatButton);
        cardMagazineX2Button = rootView.findViewById(R.id.cardMagazineX2Button);
        cardMagazineFlatX2Button = rootView.findViewById(R.id.cardMagazineFlatX2Button);
        cardMagazineX3Button = rootView.findViewById(R.id.cardMagazineX3Button);
        cardMagazineFlatX3Button = rootView.findViewById(R.id.cardMagazineFlatX3Button);
        tileButton = rootView.findViewById(R.id.tileButton);
        gridButton = rootView.findViewById(R.id.gridButton);
        gridCompactButton = rootView.findViewById(R.id.gridCompactButton);

        // Set selection
        layout = module.getLayout();
        // TextUtils.isEmpty treats both null and "" as unset, so either falls back to the database
        // default. For example, a null module layout with default "GRID" highlights gridButton. A
        // value matching none of the thirteen strings highlights no button.
        if (TextUtils.isEmpty(layout)) layout = appContext.databaseManager.getDefaultLayout();
        if (layout.equals("LIST"))
            listButton.setColorNormal(getResources().getColor(R.color.accent));
        else if (layout.equals("LIST_RICH"))
            listRichButton.setColorNormal(getResources().getColor(R.color.accent));
        else if (layout.equals("CARD_LIST"))
            cardListButton.setColorNormal(getResources().getColor(R.color.accent));
        else if (layout.equals("CARD_FLAT"))
            cardFlatButton.setColorNormal(getResources().getColor(R.color.accent));
        else if (layout.equals("CARD_MAGAZINE"))
            cardMagazineButton.setColorNormal(getResources().getColor(R.color.accent));
        else if (layout.equals("CARD_MAGAZINE_FLAT"))
            cardMagazineFlatButton.setColorNormal(getResources().getColor(R.color.accent));
        else if (layout.equals("CARD_MAGAZINE_X2"))
            cardMagazineX2Button.setColorNormal(getResources().getColor(R.color.accent));
        else if (layout.equals("CARD_MAGAZINE_FLAT_X2"))
            cardMagazineFlatX2Button.setColorNormal(getResources().getColor(R.color.accent));
        else if (layout.equals("CARD_MAGAZINE_X3"))
            cardMagazineX3Button.setColorNormal(getResources().getColor(R.color.accent));
        else if (layout.equals("CARD_MAGAZINE_FLAT_X3"))
            cardMagazineFlatX3Button.setColorNormal(getResources().getColor(R.color.accent));
        else if (layout.equals("TILE"))
            tileButton.setColorNormal(getResources().getColor(R.color.accent));
        else if (layout.equals("GRID"))
            gridButton.setColorNormal(getResources().getColor(R.color.accent));
        else if (layout.equals("GRID_COMPACT"))
            gridCompactButton.setColorNormal(getResources().getColor(R.color.accent));

        // This first highlight only recolors the button and does not call setSelected(true). From
        // here on, each tap handler follows the same order: reset all, select and color this one,
        // notify, then persist.
        listButton.setOnClickListener((v) -> {
            resetButtonSelection();
            listButton.setSelected(true);
            layout = "LIST";
            listButton.setColorNormal(getResources().getColor(R.color.accent));
            // The listener hears of the change before the database write, so it sees the new
            // layout even though saving happens afterwards.
            if (listener != null) listener.onLayoutChanged(layout);
            // Saved per module on each tap, so the choice persists even if the sheet is closed
            // without Apply.
            appContext.databaseManager.updateModuleLayout(moduleId, layout);
        });
        listRichButton.setOnClickListener((v) -> {
            resetButtonSelection();
            listRichButton.setSelected(true);
            layout = "LIST_RICH";
            listRichButton.setColorNormal(getResources().getColor(R.color.accent));
            if (listener != null) listener.onLayoutChanged(layout);
            appContext.databaseManager.updateModuleLayout(moduleId, layout);
        });
        cardListButton.setOnClickListener((v) -> {
            resetButtonSelection();
            cardListButton.setSelected(true);
            layout = "CARD_LIST";
            cardListButton.setColorNormal(getResources().getColor(R.color.accent));
            if (listener != null) listener.onLayoutChanged(layout);
            appContext.databaseManager.updateModuleLayout(moduleId, layout);
        });
        cardFlatButton.setOnClickListener((v) -> {
            resetButtonSelection();
            cardFlatButton.setSelected(true);
            layout = "CARD_FLAT";
            cardFlatButton.setColorNormal(getResources().getColor(R.color.accent));
            if (listener != null) listener.onLayoutChanged(layout);
            appContext.databaseManager.updateModuleLayout(moduleId, layout);
        });
        cardMagazineButton.setOnClickListener((v) -> {
            resetButtonSelection();
            cardMagazineButton.setSelected(true);
            layout = "CARD_MAGAZINE";
            cardMagazineButton.setColorNormal(getResources().getColor(R.color.accent));
            if (listener != null) listener.onLayoutChanged(layout);
            appContext.databaseManager.updateModuleLayout(moduleId, layout);
        });
        cardMagazineFlatButton.setOnClickListener((v) -> {
            resetButtonSelection();
            cardMagazineFlatButton.setSelected(true);
            layout = "CARD_MAGAZINE_FLAT";
            cardMagazineFlatButton.setColorNormal(getResources().getColor(R.color.accent));
            if (listener != null) listener.onLayoutChanged(layout);
            appContext.databaseManager.updateModuleLayout(moduleId, layout);
        });
        cardMagazineX2Button.setOnClickListener((v) -> {
            resetButtonSelection();
            cardMagazineX2Button.setSelected(true);
            layout = "CARD_MAGAZINE_X2";
            cardMagazineX2Button.setColorNormal(getResources().getColor(R.color.accent));
            if (listener != null) listener.onLayoutChanged(layout);
            appContext.databaseManager.updateModuleLayout(moduleId, layout);
        });
        cardMagazineFlatX2Button.setOnClickListener((v) -> {
            resetButtonSelection();
            cardMagazineFlatX2Button.setSelected(true);
            layout = "CARD_MAGAZINE_FLAT_X2";
            cardMagazineFlatX2Button.setColorNormal(getResources().getColor(R.color.accent));
            if (listener != null) listener.onLayoutChanged(layout);
            appContext.databaseManager.updateModuleLayout(moduleId, layout);
        });
        cardMagazineX3Button.setOnClickListener((v) -> {
            resetButtonSelection();
            cardMagazineX3Button.setSelected(true);
            layout = "CARD_MAGAZINE_X3";
            cardMagazineX3Button.setColorNormal(getResources().getColor(R.color.accent));
            if (listener != null) listener.onLayoutChanged(layout);
            appContext.databaseManager.updateModuleLayout(moduleId, layout);
        });
        cardMagazineFlatX3Button.setOnClickListener((v) -> {
            resetButtonSelection();
            cardMagazineFlatX3Button.setSelected(true);
            layout = "CARD_MAGAZINE_FLAT_X3";
            cardMagazineFlatX3Button.setColorNormal(getResources().getColor(R.color.accent));
            if (listener != null) listener.onLayoutChanged(layout);
            appContext.databaseManager.updateModuleLayout(moduleId, layout);
        });
        tileButton.setOnClickListener((v) -> {
            resetButtonSelection();
            tileButton.setSelected(true);
            layout = "TILE";
            tileButton.setColorNormal(getResources().getColor(R.color.accent));
            if (listener != null) listener.onLayoutChanged(layout);
            appContext.databaseManager.updateModuleLayout(moduleId, layout);
        });
        gridButton.setOnClickListener((v) -> {
            resetButtonSelection();
            gridButton.setSelected(true);
            layout = "GRID";
            gridButton.setColorNormal(getResources().getColor(R.color.accent));
            if (listener != null) listener.onLayoutChanged(layout);
            appContext.databaseManager.updateModuleLayout(moduleId, layout);
        });
        // Last of the thirteen handlers; a new layout option needs its own field, lookup,
        // initial-highlight branch, reset line and handler like these.
        gridCompactButton.setOnClickListener((v) -> {
            resetButtonSelection();
            gridCompactButton.setSelected(true);
            layout = "GRID_COMPACT";
            gridCompactButton.setColorNormal(getResources().getColor(R.color.accent));
            if (listener != null) listener.onLayoutChanged(layout);
            appContext.databaseManager.updateModuleLayout(moduleId, layout);
        });

        switchButton = rootView.findViewById(R.id.switchButton);
        // Registered before applyButton is looked up. The field is read only when the check state
        // changes, which first happens through updateSwitchState at the end of this method, after
        // applyButton is assigned.
        switchButton.addOnCheckedChangeListener(new MaterialButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(MaterialButton button, boolean isChecked) {
                updateSwitchState(isChecked);
                // switchChecked mirrors the toggle, and applyButton shows only while it is
                // checked; unchecking hides Apply again.
                switchChecked = isChecked;
                applyButton.setVisibility(switchChecked ? View.VISIBLE : View.GONE);
            }
        });
        applyButton = rootView.findViewById(R.id.applyButton);
        if (appContext.themeManager.isDarkTheme())
            applyButton.setBackgroundTintList(getResources().getColorStateList(R.color.button_primary_selected_color_dark));
        else
            applyButton.setBackgroundTintList(getResources().getColorStateList(R.color.button_primary_selected_color_light));

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The default layout is written before resetModuleLayouts runs. The sheet
                // dismisses before onApplied, so the listener reacts with the sheet already
                // closing.
                appContext.databaseManager.setDefaultLayout(layout);
                appContext.databaseManager.resetModuleLayouts();
                dismiss();
                if (listener != null) listener.onApplied();
            }
        });

        // Runs last, after both buttons are assigned, so the toggle starts unchecked with the
        // matching icon and tints.
        updateSwitchState(false);
        return rootView;
    }

    //endregion
}
