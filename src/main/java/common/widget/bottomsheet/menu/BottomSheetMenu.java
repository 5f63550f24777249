/*
 * Builds a bottom-sheet menu's views in code. The constructor makes a vertical container with an
 * optional title. inflateMenu then fills it with one view per shown item of a menu resource, each
 * built by itemView. Text and icons are white or black depending on the dark flag, and sizes go
 * through dp.
 */
package common.widget.bottomsheet.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.MenuRes;

import java.util.List;

/**
 * The content of a bottom-sheet menu: an optional title, then one row (LIST) or cell (GRID) per
 * visible item of a menu resource, each with the item's icon and title. Each row has the item's id,
 * and tapping it hands the item to the listener.
 */
public class BottomSheetMenu extends FrameLayout {
    public enum MenuStyle {
        LIST,
        GRID
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final MenuStyle style;
    private final OnMenuItemClickListener listener;
    /**
     * Used for the title, the item text and the icon tint.
     */
    private final int textColor;
    /**
     * Vertical container holding the title, then the rows or the grid.
     */
    private final LinearLayout content;

    public BottomSheetMenu(Context context, MenuStyle style, CharSequence title, OnMenuItemClickListener listener, boolean dark) {
        super(context);
        this.style = style;
        this.listener = listener;
        this.textColor = dark ? Color.WHITE : Color.BLACK;
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, dp(8), 0, dp(8));
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextColor(textColor);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            titleView.setPadding(dp(16), dp(8), dp(16), dp(8));
            content.addView(titleView);
        }
    }

    /** Shows the items of the menu resource, leaving out those whose ids are in hiddenItemIds. */
    public void inflateMenu(@MenuRes int menuRes, List<Integer> hiddenItemIds) {
        // The PopupMenu only inflates the resource into a Menu; it is not shown here.
        PopupMenu popup = new PopupMenu(getContext(), this);
        popup.inflate(menuRes);
        Menu menu = popup.getMenu();
        ViewGroup items = content;
        // Each call appends its items below what is already there, and in GRID style each call
        // adds a new three-column grid.
        if (style == MenuStyle.GRID) {
            GridLayout grid = new GridLayout(getContext());
            grid.setColumnCount(3);
            content.addView(grid);
            items = grid;
        }
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Invisible items and ids in hiddenItemIds are left out, and a null list hides
            // nothing. Example: ids A, B and C with B hidden give two rows.
            if (item.isVisible() && (hiddenItemIds == null || !hiddenItemIds.contains(item.getItemId())))
                items.addView(itemView(item));
        }
    }

    private View itemView(final MenuItem item) {
        boolean grid = style == MenuStyle.GRID;
        LinearLayout row = new LinearLayout(getContext());
        // The row takes the item's id, so findViewById can find it.
        row.setId(item.getItemId());
        row.setOrientation(grid ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        row.setGravity(grid ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(12), dp(16), dp(12));
        row.setMinimumHeight(dp(48));
        row.setEnabled(item.isEnabled());
        TypedValue background = new TypedValue();
        // Resolves the theme's selectable-item background to give the row tap feedback.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true);
        row.setBackgroundResource(background.resourceId);
        Drawable icon = item.getIcon();
        if (icon != null) {
            ImageView iconView = new ImageView(getContext());
            // mutate() gives this icon its own state, so tinting it leaves other drawables from
            // the same resource unchanged.
            icon.mutate().setTint(textColor);
            iconView.setImageDrawable(icon);
            row.addView(iconView, new LinearLayout.LayoutParams(dp(24), dp(24)));
        }
        TextView titleView = new TextView(getContext());
        titleView.setText(item.getTitle());
        titleView.setTextColor(textColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // In a grid the title sits 8dp under the icon; in a list it stands 24dp to its right.
        titleView.setPadding(grid ? 0 : dp(24), grid ? dp(8) : 0, 0, 0);
        row.addView(titleView);
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener's boolean result is not used.
                if (listener != null)
                    listener.onMenuItemClick(item);
            }
        });
        return row;
    }

    private int dp(int dp) {
        // Rounds to the nearest pixel: 16dp at density 2.625 is 42px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
