package com.wellaren.fragment;

import com.wellaren.data.Module;

import java.util.ArrayList;
import java.util.List;

/**
 * The home module's page ("DisplayType" Home): the newest items across every added feed module.
 */
public class HomeFragment extends FeedItemFragment {
    /**
     * Ignores the module passed in and collects the ids of every added module whose type is
     * "Feed"; if there are none, the list is empty.
     */
    @Override
    protected List<Long> getModuleIds(Module module) {
        List<Long> ids = new ArrayList<>();
        for (Module feedModule : appContext.databaseManager.getModules()) {
            if (feedModule.getIsAdded() && "Feed".equals(feedModule.getType()))
                ids.add(feedModule.getModuleId());
        }
        return ids;
    }
}
