/*
 * Shows ModuleSelectorFragment items in the shared tile grid, taking the row kind from type and
 * the label from title. A module tile shows its first image, and a check mark while isSelected. It
 * sets no subtitle, and the colours follow the theme read at construction.
 */
package com.wellaren.fragment.adapter;

import android.view.View;

import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.ModuleSelectorFragment;

import java.util.List;

/** The modules to choose from: one cell each, marked while selected, under a group title. */
public class ModuleSelectorAdapter extends TileAdapter<ModuleSelectorFragment.ModuleItem> {
    public ModuleSelectorAdapter(ApplicationContext appContext, List<ModuleSelectorFragment.ModuleItem> items, int itemLayout) {
        super(items, itemLayout, appContext.themeManager.isDarkTheme());
    }

    @Override
    String typeOf(ModuleSelectorFragment.ModuleItem item) {
        return item.type;
    }

    @Override
    String titleOf(ModuleSelectorFragment.ModuleItem item) {
        return item.title;
    }

    @Override
    void bindTile(View tile, ModuleSelectorFragment.ModuleItem item) {
        setImage(tile, item.images);
        setChecked(tile, item.isSelected);
    }
}
