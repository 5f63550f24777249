/*
 * Hosts the app's screens: the drawer lists added modules, openModule puts a module's fragment in
 * the content frame, and savedScreens records the covered screen's module, title and bars per
 * back-stack depth so onBackStackChanged can bring them back. Screens reach the host through
 * setters for Back, resume, menu and banner callbacks and through toolbar, bar, overlay and drawer
 * methods, while menu, permission and activity results are passed on to them. initialize must run
 * before any view method because it finds the views; onCreate calls it before opening the default
 * module.
 */
package com.wellaren.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.wellaren.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.context.NavigationManager;
import com.wellaren.data.Module;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;
import com.wellaren.fragment.forum.ForumConversationFragment;
import com.wellaren.fragment.forum.ForumMessageBoxFragment;

import java.util.ArrayList;
import java.util.List;

import app.core.base.BackPressHandler;
import app.core.helper.BackgroundTask;
import app.core.helper.ForumApi;
import app.core.helper.ModuleNames;
import core.app.data.forum.ForumMessage;
import common.app.menu.FragmentMenuListener;
import core.common.callback.ResumeCallback;
import lib.app.callback.AdRefreshCallback;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The host: toolbar, tab bar, content frame, player sheet and the drawer of added modules.
 */
public class MainActivity extends AppCompatActivity implements com.wellaren.fragment.DownloadExoFragment.FragmentCallbacks,
        ForumMessageBoxFragment.OnMessageSelectedListener, ForumConversationBoxFragment.OnConversationSelectedListener {

    private Toolbar toolbar;
    private View appBar;
    private View tabBar;
    private View plusButton;
    private View bottomView;
    private TextView appbarTitle;
    private TextView toolbarTitle;
    /**
     * The player bottom sheet; only its fully expanded state counts as shown.
     */
    private BottomSheetBehavior<View> overlay;
    /**
     * Runs once, when the sheet next collapses, and is then cleared; a second hideOverlay before
     * that replaces it.
     */
    private Runnable onOverlayHidden;
    private DrawerLayout drawer;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * One-shot callback for the drawer's next close, cleared before it runs.
     */
    private Runnable onDrawerClosed;
    /**
     * Kept in step with the adapter's names: list position i is drawerModules.get(i), so
     * loadDrawer rebuilds both together.
     */
    private final List<Module> drawerModules = new ArrayList<>();

    private boolean initialized;
    private boolean toolbarVisible = true;
    private CharSequence title;
    /**
     * Display name of the module on screen; resetToolbar returns to it and ScreenState saves it.
     */
    private String moduleTitle;

    private Fragment currentListFragment;
    private Object currentSelection;
    private String currentModuleType;
    /**
     * Null for screens opened without a module, such as Explore from search or the plus button.
     */
    private Long currentModuleId;
    private String currentModuleGuid;
    private Long selectedModuleId;
    /** The module, title and bars shown at each back-stack depth before a screen was put over them. */
    private final SparseArray<ScreenState> savedScreens = new SparseArray<>();
    /**
     * Back-stack count at the last change; a smaller new count means Back popped a screen.
     */
    private int backStackDepth;

    private BackPressHandler backHandler;
    private ResumeCallback resumeCallback;
    private FragmentMenuListener menuListener;
    private AdRefreshCallback adRefreshCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Paired with unregister in onDestroy.
        NavigationManager.register(this);
        initialize();
        // On recreation the fragment manager restores the content itself, so the default module
        // opens only on a first start.
        if (savedInstanceState == null) {
            Module module = ((ApplicationContext) getApplication()).defaultModule;
            openModule(module.getType(), module.getModuleId(), module.getGuid(), false, false);
        }
        // the mini player (and through it the playlist) is there from the start
        ((ApplicationContext) getApplication()).mediaManager.initialize();
    }

    @Override
    protected void onDestroy() {
        NavigationManager.unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (resumeCallback != null)
            resumeCallback.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the background: the banner shown before is reloaded.
        if (adRefreshCallback != null)
            adRefreshCallback.onRefresh();
    }

    /** One-time set-up of the activity's views; a second call does nothing. */
    public void initialize() {
        // Both this activity's flag and the application's are set on the first call.
        if (initialized)
            return;
        initialized = true;
        ((ApplicationContext) getApplication()).initialized = true;
        toolbar = findViewById(R.id.toolbar);
        appBar = findViewById(R.id.main_appbar);
        tabBar = findViewById(R.id.hometab_bar);
        plusButton = findViewById(R.id.ActionButton);
        bottomView = findViewById(R.id.bottom_view);
        appbarTitle = findViewById(R.id.appbar_title);
        toolbarTitle = findViewById(R.id.toolbar_title);
        title = String.valueOf(getTitle());
        // Any collapse, whether dragged by the user or asked for by hideOverlay, runs the pending
        // onOverlayHidden callback.
        overlay = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet_player));
        overlay.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View sheet, int state) {
                // Only the collapsed state runs it; dragging, settling and expanding leave the
                // callback waiting.
                if (state == BottomSheetBehavior.STATE_COLLAPSED)
                    runOverlayHidden();
            }

            @Override
            public void onSlide(@NonNull View sheet, float offset) {
            }
        });
        drawer = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.drawer_list);
        drawerToggle = new ActionBarDrawerToggle(this, drawer, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerStateChanged(int state) {
                // Each non-idle state while the drawer is not yet open counts, so one opening that
                // drags and then settles may reload the list twice.
                super.onDrawerStateChanged(state);
                // the list is read again each time the drawer starts to open
                if (state != DrawerLayout.STATE_IDLE && !isDrawerOpen())
                    loadDrawer();
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // The field is cleared before the callback runs, so a callback that sets a new one
                // is neither lost nor run twice.
                Runnable r = onDrawerClosed;
                onDrawerClosed = null;
                if (r != null)
                    r.run();
            }
        };
        drawer.addDrawerListener(drawerToggle);
        // The home button must be on for the toggle to draw the drawer icon or the back arrow in
        // it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Matches the indicator to the drawer's current open or closed state.
        drawerToggle.syncState();
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes drawerModules, which loadDrawer keeps in step with the
                // adapter.
                Module module = drawerModules.get(position);
                closeDrawer(null);
                // Picking a module starts a new root: saved states and the whole back stack go,
                // and the module opens without a back-stack entry.
                savedScreens.clear();
                // A null name with POP_BACK_STACK_INCLUSIVE pops every entry at once, so
                // openModule then sees depth 0 and turns the drawer indicator on.
                getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                openModule(module.getType(), module.getModuleId(), module.getGuid(), false, true);
            }
        });
        loadDrawer();
        // Every push and pop goes through onBackStackChanged, which restores what savedScreens
        // kept for the screen Back returns to.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                MainActivity.this.onBackStackChanged();
            }
        });
    }

    /** The added modules, in their sort order, under their display names. */
    private void loadDrawer() {
        drawerModules.clear();
        List<String> names = new ArrayList<>();
        // Modules keep the order the database returns; only those marked added are listed.
        for (Module module : ((ApplicationContext) getApplication()).databaseManager.getModules()) {
            if (module.getIsAdded()) {
                drawerModules.add(module);
                names.add(ModuleNames.getDisplayName(this, module.getName()));
            }
        }
        // Each call builds a new adapter over the new names.
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    /** The content area starts with the toolbar in place. */
    public void prepareContent() {
        // A running slide is cancelled so it cannot move the bar away after the reset.
        appBar.animate().cancel();
        appBar.setTranslationY(0);
        toolbarVisible = true;
    }

    // region toolbar

    public boolean isToolbarVisible() {
        return toolbarVisible;
    }

    public void hideToolbar(Runnable onHidden) {
        moveToolbar(false, onHidden);
    }

    public void showToolbar(Runnable onShown) {
        moveToolbar(true, onShown);
    }

    private void moveToolbar(boolean visible, Runnable onDone) {
        // The flag changes at once, before the slide ends; onDone runs when the animation
        // finishes.
        toolbarVisible = visible;
        // Hiding moves the app bar up by the toolbar's height, which is 0 until the toolbar has
        // been laid out.
        appBar.animate().translationY(visible ? 0 : -toolbar.getHeight()).withEndAction(onDone);
    }

    /** A page change brings the toolbar back. */
    public void updateToolbar(Runnable onUpdated) {
        showToolbar(onUpdated);
    }

    public void setCurrentListFragment(Fragment fragment) {
        currentListFragment = fragment;
    }

    public void setCurrentSelection(Object selection) {
        currentSelection = selection;
    }

    /** The drawer button and the title of the module on screen. */
    public void resetToolbar() {
        // Brings back the drawer icon in place of the back arrow.
        drawerToggle.setDrawerIndicatorEnabled(true);
        setToolbarTitle(moduleTitle);
        showToolbar(null);
    }

    public void setToolbarTitle(CharSequence title) {
        this.title = title;
        // Sets both the action bar title and the app bar's own title view.
        restoreTitle();
    }

    /** Shows the title last set with setToolbarTitle again. */
    public void restoreTitle() {
        getSupportActionBar().setTitle(title);
        appbarTitle.setText(title);
    }

    public void showBackButton() {
        // With the indicator off the toggle no longer takes the home item, so
        // onOptionsItemSelected sends it to onBackPressed.
        drawerToggle.setDrawerIndicatorEnabled(false);
    }

    // endregion

    // region bars

    public void setTabBarVisibility(int tabBarVisibility, int plusButtonVisibility) {
        // Both take View visibility constants: VISIBLE, INVISIBLE or GONE.
        tabBar.setVisibility(tabBarVisibility);
        plusButton.setVisibility(plusButtonVisibility);
    }

    /** Shows the bars as they were before the screen now left was put over the one under it. */
    public void restoreTabBar() {
        // The state is looked up by the current back-stack count; when none is kept for that depth
        // the bars stay as they are.
        ScreenState state = savedScreens.get(getSupportFragmentManager().getBackStackEntryCount());
        if (state != null)
            setTabBarVisibility(state.tabBar, state.plusButton);
    }

    /** The 50 dp home tab bar is shown above the lists. */
    public boolean hasExtraHeader() {
        // INVISIBLE and GONE both count as no extra header.
        return tabBar.getVisibility() == View.VISIBLE;
    }

    public void setPlusButtonEnabled(boolean enabled) {
        plusButton.setEnabled(enabled);
    }

    public void setBottomViewVisibility(int visibility) {
        bottomView.setVisibility(visibility);
    }

    public void setExtraViewVisibility(int visibility) {
        toolbarTitle.setVisibility(visibility);
    }

    // endregion

    // region overlay and drawer

    /** The player sheet is open in full. */
    public boolean isOverlayShown() {
        // A sheet being dragged or collapsed does not count as shown.
        return overlay.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    /** Collapses the player sheet; without animation the callback does not wait for it to settle. */
    public void hideOverlay(Runnable onHidden, boolean animate) {
        // The callback is stored before the state change so that whichever path reaches the
        // collapsed state, the sheet callback or the check below, finds it; runOverlayHidden
        // clears it, so it runs once.
        onOverlayHidden = onHidden;
        overlay.setState(BottomSheetBehavior.STATE_COLLAPSED);
        // A sheet already collapsed reports no state change to the callback, so the check here
        // makes it run in that case too.
        if (!animate || overlay.getState() == BottomSheetBehavior.STATE_COLLAPSED)
            runOverlayHidden();
    }

    private void runOverlayHidden() {
        // Cleared before it runs, so a callback that hides the overlay again does not run itself
        // twice.
        Runnable r = onOverlayHidden;
        onOverlayHidden = null;
        if (r != null)
            r.run();
    }

    public boolean isDrawerOpen() {
        // The drawer is identified by its list view, the drawer's child.
        return drawer.isDrawerOpen(drawerList);
    }

    /** Closes the drawer; the callback runs once it is closed. */
    public void closeDrawer(Runnable onClosed) {
        // With the drawer already closed the callback runs at once, on the caller's thread.
        if (!isDrawerOpen()) {
            if (onClosed != null)
                onClosed.run();
            return;
        }
        // A newer close request replaces a callback still waiting.
        onDrawerClosed = onClosed;
        drawer.closeDrawer(drawerList);
    }

    // endregion

    // region navigation

    /** Puts the module's screen into the content frame. */
    public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean animate) {
        Fragment fragment = null;
        switch (type) {
            case "Home":
                fragment = new com.wellaren.fragment.HomeTabFragment();
                break;
            case "Feed":
            case "FeedQuery":
            case "FeedGroup":
            case "Media":
                fragment = new com.wellaren.fragment.FeedItemFragment();
                break;
            case "Explore":
                fragment = new com.wellaren.fragment.ExploreTabFragment();
                break;
            case "Downloads":
                fragment = new com.wellaren.fragment.DownloadTabFragment();
                break;
            case "Local.Video":
            case "Local.Audio":
            case "Local.Image":
                fragment = new com.wellaren.fragment.MediaLocalRootFragment();
                break;
            case "Forum":
                fragment = new com.wellaren.fragment.forum.ForumTabFragment();
                break;
            case "Twitter":
                fragment = new com.wellaren.fragment.twitter.TwitterFragment();
                break;
            case "Settings":
                fragment = new com.wellaren.fragment.SettingsFragment();
                break;
        }
        // An unknown type returns before anything is saved or changed, leaving the host as it was.
        if (fragment == null)
            return;
        Bundle args = new Bundle();
        args.putString("DisplayType", type);
        // A null module id is passed as 0 in the arguments.
        args.putLong("ModuleId", moduleId == null ? 0 : moduleId);
        args.putBoolean("HideTabStrip", true);
        fragment.setArguments(args);
        // The host is reset for the module; its screen then sets the bars and title it shows itself.
        int depth = getSupportFragmentManager().getBackStackEntryCount();
        // The covered screen's state is saved under the current depth: opening Explore over the
        // root at depth 0 saves it as key 0, the new entry makes the count 1, and popping back to
        // 0 finds key 0.
        if (addToBackStack)
            savedScreens.put(depth, new ScreenState(currentModuleType, currentModuleId, currentModuleGuid, tabBar.getVisibility(),
                    plusButton.getVisibility(), drawerToggle.isDrawerIndicatorEnabled(), getSupportActionBar().getTitle(), moduleTitle));
        // A null id, or a module missing from the database, falls back to the activity's title.
        Module module = moduleId == null ? null : ((ApplicationContext) getApplication()).databaseManager.getModule(moduleId);
        moduleTitle = module == null ? String.valueOf(getTitle()) : ModuleNames.getDisplayName(this, module.getName());
        setToolbarTitle(moduleTitle);
        setTabBarVisibility(View.GONE, View.GONE);
        // The drawer indicator shows only for a screen opened as root on an empty stack; anything
        // pushed gets the back arrow.
        drawerToggle.setDrawerIndicatorEnabled(!addToBackStack && depth == 0);
        currentModuleType = type;
        currentModuleId = moduleId;
        currentModuleGuid = guid;
        selectModule(moduleId);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animate)
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        if (addToBackStack)
            transaction.addToBackStack("ContentFrameFragment");
        // The fixed tag lets search find the current screen with findFragmentByTag.
        transaction.replace(R.id.main_content, fragment, "ContentFrameFragment");
        // Allowing state loss lets this run after onSaveInstanceState without throwing; such a
        // change can be lost if the activity is recreated.
        transaction.commitAllowingStateLoss();
    }

    public void selectModule(Long moduleId) {
        selectedModuleId = moduleId;
    }

    /**
     * A screen put over another has the back button. When Back has returned to a screen, the host
     * shows its navigation button, title and bars and names its module again; the home tabs under
     * Explore are opened afresh, as Explore may have changed them.
     */
    private void onBackStackChanged() {
        int depth = getSupportFragmentManager().getBackStackEntryCount();
        // State is restored only when the stack shrank; a push leaves it null and the indicator
        // follows depth 0, so pushing over the root (depth 1) shows the back arrow.
        ScreenState state = depth < backStackDepth ? savedScreens.get(depth) : null;
        drawerToggle.setDrawerIndicatorEnabled(state != null ? state.drawerIndicator : depth == 0);
        // States saved at or above the new depth are then removed from the end, as SparseArray
        // keeps keys in ascending order: keys 0 and 1 with new depth 1 keep only 0.
        backStackDepth = depth;
        // what was saved for the screens that are gone is dropped
        while (savedScreens.size() > 0 && savedScreens.keyAt(savedScreens.size() - 1) >= depth)
            savedScreens.removeAt(savedScreens.size() - 1);
        if (state == null)
            return;
        // Read before currentModuleType is overwritten below, since it still names the screen
        // being left.
        boolean fromExplore = "Explore".equals(currentModuleType);
        moduleTitle = state.moduleTitle;
        setToolbarTitle(state.title);
        setTabBarVisibility(state.tabBar, state.plusButton);
        currentModuleType = state.moduleType;
        currentModuleId = state.moduleId;
        currentModuleGuid = state.moduleGuid;
        // Reopening Home without a back-stack entry replaces the restored screen with a new one at
        // the same depth.
        if (fromExplore && "Home".equals(state.moduleType))
            openModule(state.moduleType, state.moduleId, state.moduleGuid, false, false);
    }

    /** A module changed: the screen showing it is opened again. */
    public void updateModule(Long moduleId, boolean refresh) {
        // Only the module on screen is reopened, and only when refresh is set.
        if (refresh && moduleId != null && moduleId.equals(currentModuleId))
            openModule(currentModuleType, currentModuleId, currentModuleGuid, false, false);
    }

    public void openSearch(String query, boolean selectQuery) {
        // globalSearch false opens this activity's own search box; selectQuery selects the initial
        // text.
        startSearch(query, selectQuery, null, false);
    }

    /** The activity declares a searchable configuration. */
    public boolean isSearchEnabled() {
        // getSearchableInfo returns null for an activity without searchable metadata.
        return ((SearchManager) getSystemService(SEARCH_SERVICE)).getSearchableInfo(getComponentName()) != null;
    }

    /** A query submitted in the search box comes to the running activity (singleTop). */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
            search(intent.getStringExtra(SearchManager.QUERY));
    }

    /** Keeps the query as a recent suggestion and opens Explore, whose channel page searches it; an empty query searches nothing. */
    private void search(String query) {
        if (query == null || query.trim().isEmpty())
            return;
        // The query is saved to the suggestion provider named after the package, in query-only
        // mode.
        new SearchRecentSuggestions(this, getPackageName() + ".suggestion.provider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES).saveRecentQuery(query, null);
        openModule("Explore", null, null, true, true);
        // Running the pending transaction now puts the new Explore fragment under the tag, so the
        // lookup below finds it rather than the screen it replaced.
        getSupportFragmentManager().executePendingTransactions();
        // The query is added to the arguments after the fragment is attached, so it sees the query
        // only when it reads its arguments later.
        getSupportFragmentManager().findFragmentByTag("ContentFrameFragment").getArguments().putString("Query", query);
    }

    /** The window is narrower than 600 dp. */
    public boolean isCompactMode() {
        // A 411 dp wide phone is compact; an 800 dp wide tablet is not.
        return getResources().getConfiguration().screenWidthDp < 600;
    }

    /** The plus button on the home tab bar opens Explore to add channels. */
    public void onActionButtonClick() {
        openModule("Explore", null, null, true, true);
    }

    /** Rebuilds the options menu, so the screens read their unread counts again. */
    public void refreshUnreadCounts() {
        // Invalidating makes onCreateOptionsMenu and onPrepareOptionsMenu run again, which pass
        // the menu to the current menuListener.
        supportInvalidateOptionsMenu();
    }

    /** Shows the message in a dialog once the forum has sent it (an inbox message is then read). */
    public void openMessage(final Long moduleId, final String boxId, final String messageId) {
        final ApplicationContext appContext = (ApplicationContext) getApplication();
        // The request runs off the main thread; onPostExecute runs back on it.
        new BackgroundTask<Void, Void, ForumApi.Result<ForumMessage>>() {
            @Override
            protected ForumApi.Result<ForumMessage> doInBackground(Void... params) {
                return appContext.forumApi.getMessage(moduleId, boxId, messageId);
            }

            @Override
            protected void onPostExecute(ForumApi.Result<ForumMessage> result) {
                // A finishing activity gets no dialog or toast; the result is dropped.
                if (isFinishing())
                    return;
                if (result.success && result.data != null)
                    new MaterialAlertDialogBuilder(MainActivity.this).setTitle(result.data.title)
                            .setMessage(result.data.content).setPositiveButton(android.R.string.ok, null).show();
                else
                    Toast.makeText(MainActivity.this, result.message, Toast.LENGTH_LONG).show();
            }
        }.execute();
    }

    /** Opens the conversation that ForumConversationBoxFragment put in forumSession.currentConversation. */
    public void onConversationSelected(Long moduleId, String conversationId) {
        Fragment fragment = new ForumConversationFragment();
        Bundle args = new Bundle();
        args.putInt("ARG_POSITION", 0);
        args.putLong("ARG_MODULE_ID", moduleId);
        args.putString("ARG_CONVERSATION_ID", conversationId);
        fragment.setArguments(args);
        // Unlike openModule with addToBackStack, this push saves nothing into savedScreens.
        setTabBarVisibility(View.GONE, View.GONE);
        // commit, unlike commitAllowingStateLoss, throws if called after the activity's state has
        // been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment, "ContentFrameFragment")
                .addToBackStack("ContentFrameFragment").commit();
    }

    // endregion

    // region callbacks

    public void setBackHandler(BackPressHandler handler) {
        // One handler at a time; a screen that sets its own replaces the one before.
        backHandler = handler;
    }

    public void setResumeCallback(ResumeCallback callback) {
        resumeCallback = callback;
    }

    public void setMenuListener(FragmentMenuListener listener) {
        menuListener = listener;
        // The menu is rebuilt at once so the new listener's items appear.
        supportInvalidateOptionsMenu();
    }

    public void setAdRefreshCallback(AdRefreshCallback callback) {
        adRefreshCallback = callback;
    }

    @Override
    public void onBackPressed() {
        // Back is offered in order to the open drawer, the expanded player sheet, the screen's
        // handler, and last the default behaviour.
        if (isDrawerOpen()) {
            closeDrawer(null);
            return;
        }
        if (isOverlayShown()) {
            hideOverlay(null, true);
            return;
        }
        // A handler that is a fragment is asked only while it is on screen.
        boolean onScreen = !(backHandler instanceof Fragment) || ((Fragment) backHandler).isResumed();
        if (backHandler != null && onScreen && backHandler.handleBackPress())
            return;
        // The default pops the back stack or, when it is empty, finishes the activity.
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true displays the menu even when no listener is set.
        super.onCreateOptionsMenu(menu);
        if (menuListener != null)
            menuListener.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menuListener != null)
            menuListener.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toggle takes the home item only while the drawer indicator is on; with the back
        // arrow it falls through to the screen's listener and then to onBackPressed.
        if (drawerToggle.onOptionsItemSelected(item))
            return true;
        if (menuListener != null && menuListener.onOptionsItemSelected(item))
            return true;
        if (super.onOptionsItemSelected(item))
            return true;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every fragment, nested ones included, is passed as a receiver for the permission result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, allFragments(getSupportFragmentManager()).toArray());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Every fragment, nested ones included, receives each result, so each must check
        // requestCode itself.
        super.onActivityResult(requestCode, resultCode, data);
        // Screens that start an activity through getActivity() get the result here.
        for (Fragment fragment : allFragments(getSupportFragmentManager()))
            fragment.onActivityResult(requestCode, resultCode, data);
    }

    private static List<Fragment> allFragments(FragmentManager manager) {
        List<Fragment> fragments = new ArrayList<>();
        // Depth-first: each fragment comes before its children, and children are read only from
        // added fragments, since getChildFragmentManager throws on a fragment that is not
        // attached.
        for (Fragment fragment : manager.getFragments()) {
            fragments.add(fragment);
            if (fragment.isAdded())
                fragments.addAll(allFragments(fragment.getChildFragmentManager()));
        }
        return fragments;
    }

    // endregion

    private static class ScreenState {
        /**
         * Snapshot of a covered screen: its module, the tab bar and plus button visibilities as
         * View constants, whether the drawer indicator showed, and both titles.
         */
        final String moduleType;
        final Long moduleId;
        final String moduleGuid;
        final int tabBar;
        final int plusButton;
        final boolean drawerIndicator;
        /**
         * The title as shown, which can differ from moduleTitle when a screen set its own.
         */
        final CharSequence title;
        final String moduleTitle;

        ScreenState(String moduleType, Long moduleId, String moduleGuid, int tabBar, int plusButton, boolean drawerIndicator,
                CharSequence title, String moduleTitle) {
            this.moduleType = moduleType;
            this.moduleId = moduleId;
            this.moduleGuid = moduleGuid;
            this.tabBar = tabBar;
            this.plusButton = plusButton;
            this.drawerIndicator = drawerIndicator;
            this.title = title;
            this.moduleTitle = moduleTitle;
        }
    }
}
