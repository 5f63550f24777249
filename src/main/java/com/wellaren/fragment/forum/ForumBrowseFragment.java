package com.wellaren.fragment.forum;

import android.os.Bundle;

import com.wellaren.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import app.core.base.BackPressHandler;
import app.core.helper.ForumApi;
import app.core.model.forum.ForumBoard;
import lib.app.forum.model.ForumTopicInfo;

/**
 * The forums of a Forum module ("ModuleId"): a tap on a forum shows its subforums and then its
 * topics, and Back goes up again.
 */
public class ForumBrowseFragment extends ForumTopicFragment implements BackPressHandler {
    /** The forums opened, from the top; the list shows the inside of the last one. */
    public final ArrayList<ForumBoard> path = new ArrayList<ForumBoard>();

    @Override
    public void readArguments(Bundle args) {
        moduleId = args.getLong("ModuleId");
    }

    @Override
    public ForumApi.Result<? extends List<?>> fetch(int page) {
        // An empty path is the top level: the module's forums only, with no topics and no paging.
        String forumId = path.isEmpty() ? null : path.get(path.size() - 1).forumId;
        // Reset on every fetch, so the top level never asks for a next page.
        more = false;
        if (forumId == null)
            return appContext.forumApi.getForums(moduleId, null);
        ForumApi.Result<List<ForumTopicInfo>> topics = appContext.forumApi.getForumTopics(moduleId, forumId, page, PAGE_SIZE);
        // Only a full page suggests more. If PAGE_SIZE were 20, 20 topics set more, and 19 clear
        // it.
        more = topics.data != null && topics.data.size() == PAGE_SIZE;
        // Subforums go only on page 0; later pages, and a failed topic load, return the topics
        // alone.
        if (page > 0 || !topics.success)
            return topics;
        // The first page starts with the forum's subforums.
        ForumApi.Result<List<ForumBoard>> forums = appContext.forumApi.getForums(moduleId, forumId);
        // If the subforums fail, the whole first page fails, even when the topics loaded.
        if (!forums.success)
            return forums;
        ForumApi.Result<List<Object>> rows = new ForumApi.Result<List<Object>>();
        rows.success = true;
        rows.data = new ArrayList<Object>();
        if (forums.data != null)
            rows.data.addAll(forums.data);
        if (topics.data != null)
            rows.data.addAll(topics.data);
        return rows;
    }

    @Override
    public void onItemClick(Object item) {
        // A forum row goes one level deeper; topic rows are handled by ForumTopicFragment.
        if (item instanceof ForumBoard) {
            path.add((ForumBoard) item);
            reload();
        } else {
            super.onItemClick(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered again on each resume, so Back walks this path after returning from another
        // screen.
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).setBackHandler(this);
    }

    @Override
    public boolean handleBackPress() {
        // At the top level Back is left to the activity.
        if (path.isEmpty())
            return false;
        path.remove(path.size() - 1);
        reload();
        return true;
    }
}
