/*
 * Shows one forum conversation as swipeable pages in a ViewPager, where each page is a child
 * fragment given the page size and its own page index. onCreate reads the module id, conversation
 * id and start position from the arguments and takes the conversation from the forum session. It
 * then derives pageCount from the conversation's reply count, and the inner adapter reads that
 * count, the page size and the ids through static accessors to build each page. Menu actions open
 * a page picker, reload the pages, or start sign-in or the reply screen, and a reply result of
 * RESULT_FIRST_USER adds one reply and rebuilds the pages.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.DepthPageTransformer;
import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.wellaren.R;
import com.viewpagerindicator.UnderlinePageIndicator;

import core.common.data.forum.Conversation;
import app.core.model.forum.ForumModule;
import lib.app.config.type.ScreenType;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;
import app.core.support.MenuUtils;

import java.util.ArrayList;

/**
 * Listens for page changes, which arrive through the indicator bound in onViewCreated, and for
 * share-target choices, which it allows or refuses based on the app mode.
 */
public class ForumConversationFragment extends Fragment
        implements ViewPager.OnPageChangeListener, ShareActionProvider.OnShareTargetSelectedListener {

    public ApplicationContext appContext;
    public ConversationPagerAdapter pagerAdapter;

    public RtlViewPager viewPager;
    public UnderlinePageIndicator pageIndicator;

    public String conversationId;
    /**
     * Index of the current page, first taken from ARG_POSITION and then updated by selectPage on
     * each page change.
     */
    public int position;
    /**
     * Number of pages, equal to replyCount / pageSize + 1, and 0 when there is no conversation.
     * The adapter returns this value from getCount, so it must be updated before
     * notifyDataSetChanged.
     */
    public int pageCount;
    /**
     * The default of 10 is replaced in onCreate by the page size from preferences.
     */
    public int pageSize = 10;
    public Long moduleId;
    /**
     * Taken from the session's current conversation and may be null, which leaves pageCount at 0.
     */
    public Conversation conversation;
    public ForumModule forum;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // loadModule runs before getForum, so the user lookup happens after the module for
        // moduleId is set up.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        position = getArguments().getInt("ARG_POSITION");
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        appContext.forumApi.loadModule(moduleId);
        forum = appContext.forumApi.getForum(moduleId);
        conversationId = getArguments().getString("ARG_CONVERSATION_ID");
        conversation = appContext.forumSession.currentConversation;
        pageSize = appContext.preferences.getForumPageSize();
        if (conversation != null) {
            // Integer division, so pageSize must not be zero. With replyCount 25 and pageSize 10,
            // 25 / 10 = 2 and adding 1 gives 3 pages. The 26 posts this implies (replies plus one)
            // match the ranges shown in showPageSelectDialog.
            pageCount = conversation.replyCount / pageSize + 1;
        } else
            pageCount = 0;

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        return inflater.inflate(R.layout.forum_conversation_fragment, null);
    }

    public void showPageSelectDialog() {
        try {
            final ArrayList<String> menuItems = new ArrayList<String>();
            // The total is recomputed from the live reply count, not taken from pageCount,
            // although both use the same formula.
            int totalPage = conversation.replyCount / pageSize + 1;
            for (int i = 0; i < totalPage; i++) {
                int page = i + 1;
                // With pageSize 10 and replyCount 25, the pages read 1-10, 11-20 and 21-30. That
                // last end is capped to 26, which is replyCount + 1.
                int start = i * pageSize + 1;
                int end = pageSize * page;
                if (end > conversation.replyCount + 1)
                    end = conversation.replyCount + 1;

                menuItems.add(getResources().getString(R.string.page) + " " + page + " (" + start + "-" + end + ")");
            }
            final CharSequence[] items = menuItems.toArray(new CharSequence[menuItems.size()]);

            final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());

            // The current pager item is preselected. Tapping entry `which` moves the pager to that
            // same index and closes the dialog.
            builder.setSingleChoiceItems(items, viewPager.getCurrentItem(), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    ForumConversationFragment.getViewPager(ForumConversationFragment.this).setCurrentItem(which);
                    dialog.dismiss();
                }
            }).show();

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {

            setMenuVisibility(true);
            updateTitle();
            appContext.adManager.setScreenType(ScreenType.FeedArticleView);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        viewPager = getView().findViewById(R.id.pager);
        viewPager.setPageTransformer(true, new DepthPageTransformer());

        // The adapter field outlives the view, so a recreated view reuses the same adapter.
        if (pagerAdapter == null)
            pagerAdapter = new ConversationPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The pager listener is not attached yet at this point, so selectPage is called directly
        // to record the position and log the screen.
        viewPager.setCurrentItem(position);

        selectPage(position);

        // restore last saved page position
        if (savedInstanceState != null) {
            viewPager.setCurrentItem(savedInstanceState.getInt("pageItem", 0));
        }

        pageIndicator = getView().findViewById(R.id.indicator);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setThumbWidth(130);
        pageIndicator.setCurrentItem(position);
        // Page changes reach onPageSelected through the indicator, which was bound to the pager
        // just above.
        pageIndicator.setOnPageChangeListener(this);
        pageIndicator.setSelectedColor(getResources().getColor(androidx.appcompat.R.color.abc_primary_text_material_dark));
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int position) {
        selectPage(position);
        ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request codes 6 and 9 are handled the same way. RESULT_FIRST_USER counts one new reply,
        // recomputes pageCount and rebuilds the pages. For example, with pageSize 10, a replyCount
        // going from 19 to 20 moves pageCount from 2 to 3, which adds a page.
        if (requestCode == 6) {
            if (resultCode == Activity.RESULT_FIRST_USER) {
                // refresh
                if (conversation != null) {
                    conversation.replyCount += 1;
                    pageCount = conversation.replyCount / pageSize + 1;
                } else
                    pageCount = 0;
                // The adapter is null until onViewCreated has run.
                if (pagerAdapter != null)
                    pagerAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == 9) {
            if (resultCode == Activity.RESULT_FIRST_USER) {
                // refresh
                if (conversation != null) {
                    conversation.replyCount += 1;
                    pageCount = conversation.replyCount / pageSize + 1;
                } else
                    pageCount = 0;
                if (pagerAdapter != null)
                    pagerAdapter.notifyDataSetChanged();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.forum_conversation_menu, menu);

        try {
            final MenuItem itemSearch = menu.findItem(R.id.action_refresh_conversation);
            final MenuItem itemReply = menu.findItem(R.id.action_reply_conversation);

            // When the contrast result of the action bar colour is white, icons are tinted white.
            // Otherwise they get the disabled-foreground tint.
            if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                itemSearch.setIcon(R.drawable.ic_action_list_navigation_dark);
                MenuUtils.tint(appContext, itemSearch, R.color.white);
                itemReply.setIcon(R.drawable.wellaren_ic_edit_icon_dark);
                MenuUtils.tint(appContext, itemReply, R.color.white);
            } else {
                itemSearch.setIcon(R.drawable.ic_action_list_navigation_dark);
                MenuUtils.tint(appContext, itemSearch, R.color.bright_foreground_disabled_dark);
                itemReply.setIcon(R.drawable.wellaren_ic_edit_icon_dark);
                MenuUtils.tint(appContext, itemReply, R.color.bright_foreground_disabled_dark);
            }
            // The reply action is hidden for a locked conversation. If conversation is null, the
            // exception is caught and logged, so the reply item keeps its default visibility.
            itemReply.setVisible(!conversation.locked);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.action_select_page:
                    showPageSelectDialog();
                    break;
                case R.id.action_refresh_conversation:
                    // Because getItemPosition returns POSITION_NONE, this makes the pager drop and
                    // re-add every page.
                    if (pagerAdapter != null)
                        pagerAdapter.notifyDataSetChanged();
                    break;
                case R.id.action_reply_conversation:
                    // check if user has logged in
                    if (!forum.isSignedIn()) {
                        final Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        // Sign-in is started without a request code, so no result returns here and
                        // no refresh follows.
                        appContext.startActivity(intent);
                    } else {
                        final Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_CONVERSATION_ID", conversationId);
                        // The result arrives in onActivityResult with request code 9. Only
                        // RESULT_FIRST_USER triggers a refresh there.
                        startActivityForResult(intent, 9);
                    }
                    break;
                default:
                    break;
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        // The super result is returned even when one of the cases above handled the item.
        return super.onOptionsItemSelected(item);

    }

    @Override
    public boolean onShareTargetSelected(final ShareActionProvider source, final Intent intent) {
        // For these two app modes the share is refused. Otherwise the chosen intent is started
        // here, and returning true reports that it was handled.
        if (appContext.appMode == 3 || appContext.appMode == 4) {

            return false;
        } else {
            appContext.startActivity(intent);
            return true;
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // onViewCreated reads this key back to restore the pager's page.
        outState.putInt("pageItem", viewPager.getCurrentItem());
    }

    /**
     * These static accessors are how the inner ConversationPagerAdapter reads the fragment's
     * fields.
     */
    public static RtlViewPager getViewPager(ForumConversationFragment fragment) {
        return fragment.viewPager;
    }

    public void goToFirstPage() {
        if (viewPager.getCurrentItem() != 0)
            viewPager.setCurrentItem(0);
    }

    public void goToLastPage() {
        // With pageCount 3, the last index is 2.
        if (viewPager.getCurrentItem() != pageCount - 1)
            viewPager.setCurrentItem(pageCount - 1);
    }

    public void goToPreviousPage() {
        if (viewPager.getCurrentItem() != 0)
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
    }

    public void goToNextPage() {
        // Moves forward one page but stops at index pageCount - 1.
        if (viewPager.getCurrentItem() != pageCount - 1)
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    public static int getPageSize(ForumConversationFragment fragment) {
        return fragment.pageSize;
    }

    public static Long getModuleId(ForumConversationFragment fragment) {
        return fragment.moduleId;
    }

    public static int getPageCount(ForumConversationFragment fragment) {
        return fragment.pageCount;
    }

    public static String getConversationId(ForumConversationFragment fragment) {
        return fragment.conversationId;
    }

    public final void updateTitle() {
        try {
            // The title comes from the session's current conversation, not from the conversation
            // field. Any failure, including a null conversation or an unparsable colour string, is
            // logged and leaves the title unchanged.
            final String currentTitle = appContext.forumSession.currentConversation.title;
            final SpannableString title = new SpannableString(currentTitle);
            // The title is tinted with the contrast colour of the parsed action-bar background, so
            // it stays readable on that background.
            title.setSpan(
                    new ForegroundColorSpan(ColorUtils.getContrastColor(Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor))),
                    0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void selectPage(final int page) {
        try {
            // Stores the page index and records a screen view for every page selected.
            position = page;
            appContext.analytics.trackScreen("ForumThread");
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Builds one ForumConversationItemFragment per page from the enclosing fragment's current page
     * size, module id and conversation id.
     */
    public class ConversationPagerAdapter extends FragmentPagerAdapter {
        public ConversationPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Read live on each call, so changes to pageCount appear after notifyDataSetChanged.
            return ForumConversationFragment.getPageCount(ForumConversationFragment.this);
        }

        @Override
        public Fragment getItem(final int position) {
            ForumConversationItemFragment fragment = new ForumConversationItemFragment();
            fragment.setPageSize(ForumConversationFragment.getPageSize(ForumConversationFragment.this));
            // The page index lets the item fragment know which slice of replies it belongs to,
            // together with the page size.
            fragment.setPageIndex(position);
            fragment.setModuleId(ForumConversationFragment.getModuleId(ForumConversationFragment.this));
            fragment.setConversationId(ForumConversationFragment.getConversationId(ForumConversationFragment.this));
            return fragment;
        }

        @Override
        public int getItemPosition(final Object object) {
            // Every existing page is reported as gone, so each notifyDataSetChanged re-adds all
            // pages instead of keeping them.
            return PagerAdapter.POSITION_NONE;
        }

    }

}
