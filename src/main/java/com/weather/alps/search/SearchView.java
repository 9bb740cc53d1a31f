/*
 * A search overlay that switches its suggestion list between idle modules (follow-me, favorites,
 * recents) and a results module, depending on what is typed in its text field. Queries go to a
 * SearchProvider, whose callbacks fill the results module and drive the progress and empty views.
 * show() and hide() chain a reveal or hide animator with the list's item animations, so modules
 * animate in after the reveal and out before the hide. The isSearching flag and the text watcher's
 * enabled flag are shared between the watcher, the search action key and these animations.
 * Searches and favorite handling do nothing until setProviders() supplies the providers.
 */
package com.weather.alps.search;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weather.alps.R;
import com.weather.alps.search.model.SearchError;
import com.weather.alps.search.model.SearchItem;
import com.weather.alps.search.modules.FavoritesModule;
import com.weather.alps.search.modules.FollowMeModule;
import com.weather.alps.search.modules.RecentsModule;
import com.weather.alps.search.modules.ResultsModule;
import com.weather.alps.search.modules.SearchModule;
import com.weather.alps.search.providers.FavoritesProvider;
import com.weather.alps.search.providers.FollowMeProvider;
import com.weather.alps.search.providers.PermissionProvider;
import com.weather.alps.search.providers.SearchProvider;
import com.weather.alps.search.providers.WeatherInfoProvider;
import com.weather.alps.ui.InsetItemDecoration;
import com.weather.alps.ui.InsettableHolder;
import com.weather.alps.util.ViewUtils;
import com.weather.util.ui.UIUtils;

import java.util.Collections;
import java.util.List;

/**
 * Abstract and generic over the item type; the view is its own listener for toolbar menu clicks
 * and for the favorite-status and selection callbacks of the modules it creates.
 */
public abstract class SearchView<SearchItemT extends SearchItem> extends FrameLayout
                                implements Toolbar.OnMenuItemClickListener,
                                           SearchModule.FavoritedStatusChangedListener<SearchItemT>,
                                           SearchModule.ItemSelectionListener<SearchItemT> {

    /**
     * On each text change, decides whether the list shows results or the idle modules. The enabled
     * flag lets show() reset the query without running this logic.
     */
    private final class SearchViewTextWatcher implements TextWatcher {
        private boolean isEnabled = true;

        void enable() { isEnabled = true; }
        void disable() { isEnabled = false; }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            // While disabled during the reveal, text changes are ignored entirely, including the
            // clear-option visibility, so clearQuery() in show() neither searches nor swaps
            // modules.
            if (isEnabled) {
                final String searchQuery = s.toString();
                // Example: with minQueryLength 3, typing "ber" sends a search and swaps in the
                // results module; a fourth letter searches again but leaves the modules alone
                // because isSearching is already true.
                if (searchQuery.length() >= minQueryLength) {
                    doSearch(searchQuery);
                    if (!isSearching) {
                        searchModuleAdapter.clear(true);
                        searchModuleAdapter.addModule(resultsModule);
                        isSearching = true;
                    }
                } else {
                    // Dropping below the minimum cancels the provider's pending search. The idle
                    // modules come back, in follow-me, favorites, recents order, only if the list
                    // was showing results.
                    cancelSearch();
                    if (isSearching) {
                        resultsModule.clearData();
                        searchModuleAdapter.clear(true);
                        // The empty and progress views belong to the results state, so they are
                        // hidden when leaving it.
                        searchEmptyView.setVisibility(GONE);
                        searchProgressBar.setVisibility(GONE);
                        searchModuleAdapter.addModules(followMeModule, favoritesModule, recentsModule);
                        isSearching = false;
                    }
                }
                // The clear option is shown whenever the field holds any text, even text shorter
                // than the minimum.
                showClearQueryOption(!searchQuery.isEmpty());
            }
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) { }

        @Override
        public void afterTextChanged(final Editable s) { }
    }

    /**
     * Owns the ordered list of modules shown in searchModuleList; every module swap in this class
     * goes through it.
     */
    private final SearchModuleAdapter searchModuleAdapter;
    private RecyclerView searchModuleList;
    /**
     * Assigned in initStyles with the show/hide duration. hide() also uses its finish callback to
     * start the hide animator.
     */
    private SearchModuleItemAnimator moduleItemAnimator;

    private View searchLayout;
    private CardView searchCard;
    private EditText searchEditText;
    private ProgressBar searchProgressBar;
    private View searchEmptyView;
    private TextView searchEmptyViewReason;
    private Toolbar searchToolbar;

    private final SearchAnimator searchAnimator;
    private final SearchViewTextWatcher searchViewTextWatcher;

    private FollowMeModule<SearchItemT> followMeModule;
    private FavoritesModule<SearchItemT> favoritesModule;
    private RecentsModule<SearchItemT> recentsModule;
    private ResultsModule<SearchItemT> resultsModule;

    private int minQueryLength;

    /**
     * Set on the first drag event of a gesture and reset when scrolling goes idle, so the keyboard
     * is hidden once per drag.
     */
    private boolean isDragging;

    /**
     * Read from the style. A persistent view has no back arrow, ignores the back key and is not
     * hidden by endSearch().
     */
    private boolean isPersistent;
    /**
     * True while the list shows the results module instead of the idle modules; the text watcher
     * and the search action key both change it.
     */
    private boolean isSearching;

    private int showHideAnimationDuration;

    private FavoritesProvider<SearchItemT> favoritesProvider;
    private SearchProvider<SearchItemT> searchProvider;

    /**
     * Passed unchanged to Snackbar.make as the prompt's duration, taken from the style or a
     * resource default.
     */
    private int favoritePromptVisibilityLength;

    /**
     * Optional; when it is null, a selection still ends the search.
     */
    private OnSearchItemSelectedListener<SearchItemT> listener;

    public interface OnSearchItemSelectedListener<SearchItemT extends SearchItem> {
        void onSearchItemSelected(final SearchItemT searchItem, final int position, final boolean isFollowMe);
    }

    protected SearchView(final Context context) {
        this(context, null);
    }

    protected SearchView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Order matters: the modules exist before anything refers to them, and the views are inflated
     * before initStyles changes their layout params. setupViews runs last because it reads
     * isPersistent and moduleItemAnimator, which are both assigned in initStyles.
     */
    protected SearchView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        searchModuleAdapter = new SearchModuleAdapter();
        searchViewTextWatcher = new SearchViewTextWatcher();
        searchAnimator = new SearchAnimator();

        setupModules();
        inflateViews();

        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SearchView, defStyleAttr, 0);
        try {
            initStyles(a);
        } finally {
            // Recycled in finally, so the TypedArray is released even if reading a style value
            // throws.
            a.recycle();
        }

        setupViews();
    }

    private void setupModules() {
        // Each module receives this view as the target for its favorite and selection callbacks.
        followMeModule = new FollowMeModule<>(this);
        recentsModule = new RecentsModule<>(this);
        resultsModule = new ResultsModule<>(this);
        favoritesModule = new FavoritesModule<>(this);
    }

    private void inflateViews() {
        // Attaches the layout to this FrameLayout itself, so the lookups below find this view's
        // own children.
        LayoutInflater.from(getContext()).inflate(R.layout.weather_search_view_layout, this, true);

        searchLayout = findViewById(R.id.weather_search_layout);

        searchCard = (CardView) findViewById(R.id.weather_search_card);
        searchEditText = (EditText) findViewById(R.id.weather_search_edittext);
        searchToolbar = (Toolbar) findViewById(R.id.weather_search_toolbar);
        searchProgressBar = (ProgressBar) findViewById(R.id.weather_search_progress);
        searchModuleList = (RecyclerView)findViewById(R.id.weather_search_module_list);

        searchEmptyView = findViewById(R.id.weather_search_empty);
        searchEmptyViewReason = (TextView) findViewById(R.id.weather_search_no_results_reason);
    }

    private void setupViews() {
        setFocusable(true);
        setFocusableInTouchMode(true);

        // Only non-persistent views get the opaque background and a navigation arrow that hides
        // the view.
        if (!isPersistent) {
            searchLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.weatherWHITE_99));

            final DrawerArrowDrawable toggle = new DrawerArrowDrawable(getContext());
            // Progress 1.0 draws the DrawerArrowDrawable fully in its arrow state.
            toggle.setProgress(1.0f);

            ViewUtils.tintAllMenuIcons(toggle.getColor(), searchToolbar.getMenu());
            searchToolbar.setNavigationIcon(toggle);

            searchToolbar.setNavigationOnClickListener(v -> hide());
        }

        searchToolbar.inflateMenu(R.menu.weather_search_menu);
        searchToolbar.setOnMenuItemClickListener(this);
        searchEditText.addTextChangedListener(searchViewTextWatcher);

        // The keyboard's search action always searches and switches to the results module, without
        // checking minQueryLength. If results were already showing, clear(true) removes the
        // results module and adds it again.
        searchEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                doSearch(searchEditText.getText().toString());

                searchModuleAdapter.clear(true);
                searchModuleAdapter.addModule(resultsModule);
                isSearching = true;

                UIUtils.hideKeyboard(searchEditText);
                return true;
            }

            return false;
        });

        searchEditText.setOnKeyListener((v, keyCode, event) -> {
            // Only the ACTION_UP of back is consumed, so the matching down event passes through;
            // onKeyDown handles the same key for this view.
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && !isPersistent) {
                hide();
                return true;
            }

            return false;
        });

        searchModuleList.setLayoutManager(new LinearLayoutManager(getContext()));
        searchModuleList.setAdapter(searchModuleAdapter);
        // moduleItemAnimator is non-null here only because initStyles ran before setupViews.
        searchModuleList.setItemAnimator(moduleItemAnimator);

        // Hide the keyboard once when the user starts dragging the list
        searchModuleList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        if (!isDragging) {
                            isDragging = true;
                            UIUtils.hideKeyboard(searchEditText);
                        }
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        isDragging = false;
                        break;
                }
            }
        });
    }

    private void initStyles(final TypedArray a) {
        // The dimension at this styleable index becomes the card's margin on all four sides, 0
        // when unset. It is reused below as the horizontal inset of the list decoration and the
        // empty view.
        final int margin = a.getDimensionPixelSize(18, 0);

        final RelativeLayout.LayoutParams searchCardParams = (RelativeLayout.LayoutParams)searchCard.getLayoutParams();
        searchCardParams.setMargins(margin, margin, margin, margin);
        searchCard.setLayoutParams(searchCardParams);

        // Elevation also comes from the style and defaults to 0.
        ViewCompat.setElevation(this, a.getDimensionPixelSize(16, 0));

        // Falls back to the suggestion padding resource when the style leaves it unset.
        final int suggestionPadding = a.getDimensionPixelOffset(12, getContext().getResources().getDimensionPixelOffset(R.dimen.weather_search_view_suggestion_padding));

        searchModuleList.addItemDecoration(new InsetItemDecoration(suggestionPadding, margin, InsettableHolder.TopBottomInsetBehavior.TOP_ALL_BUT_FIRST));

        // Inset the empty view by the margin provided to the style so it has the same look as the list of suggestions
        final RelativeLayout.LayoutParams searchEmptyParams = (RelativeLayout.LayoutParams)searchEmptyView.getLayoutParams();
        searchEmptyParams.setMargins(margin, 0, margin, 0);
        searchEmptyView.setLayoutParams(searchEmptyParams);

        // The same duration times the reveal and hide animators and the item animator created at
        // the end of this method.
        showHideAnimationDuration = a.getInt(21, getResources().getInteger(R.integer.weather_search_animation_duration_ms));
        // Text shorter than this cancels searching in the text watcher; this length or longer
        // starts a search on each change.
        minQueryLength = a.getInteger(11, getResources().getInteger(R.integer.weather_search_min_query_length));

        final String hintText = a.getString(17);
        searchEditText.setHint(hintText);

        // Must be read here, before setupViews checks it to decide on the background and the back
        // arrow.
        isPersistent = a.getBoolean(13, false);

        favoritePromptVisibilityLength = a.getInt(7, getResources().getInteger(R.integer.weather_search_favorite_prompt_visibility_length));

        // Created last because it needs the duration read above.
        moduleItemAnimator = new SearchModuleItemAnimator(showHideAnimationDuration);
    }

    public EditText getSearchEditText() {
        return searchEditText;
    }

    public void show() {
        show(true);
    }

    /**
     * At the start of the reveal, the view becomes visible, the watcher is disabled so clearing
     * the query is ignored, and the list is emptied. At the end, the idle modules are added and
     * the watcher is re-enabled. focusSearch only decides whether the keyboard opens and the field
     * takes focus.
     */
    public void show(final boolean focusSearch) {
        searchProgressBar.setVisibility(View.GONE);
        searchEmptyView.setVisibility(View.GONE);

        final Animator revealAnimator = searchAnimator.reveal(this);

        revealAnimator
                .setDuration(showHideAnimationDuration)
                .addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(final Animator animation) {
                        setVisibility(View.VISIBLE);
                        searchViewTextWatcher.disable();
                        clearQuery();
                        searchModuleAdapter.clear(false);
                        bringToFront();
                    }

                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        // Adding the modules runs the item animations. When they finish, the
                        // listener set just below detaches the animator from the list.
                        searchModuleAdapter.addModules(followMeModule, favoritesModule, recentsModule);
                        moduleItemAnimator.setListener(new SearchModuleItemAnimator.ItemAnimatorListener() {
                            @Override
                            void onAnimationFinished() {
                                // Item animations stay off after the reveal; hide() turns them back on.
                                searchModuleList.setItemAnimator(null);
                            }
                        });
                        // Anything typed during the reveal is not handled by the watcher, because
                        // it is only re-enabled here.
                        searchViewTextWatcher.enable();

                        if (focusSearch) {
                            UIUtils.showKeyboard(searchEditText);
                            searchEditText.requestFocus();
                        }
                    }
                });
        revealAnimator.start();
    }


    /**
     * Hiding has two stages: clearing the list animates the modules out, and the item animator's
     * finish callback then starts the hide animator. If the adapter is already empty, nothing
     * animates, so the view is hidden at once, without the hide animation or its clearQuery().
     */
    public void hide() {
        // The animator is reattached because show() detached it from the list; clear(true) below
        // is animated through it, which fires the listener that starts the hide.
        searchModuleList.setItemAnimator(moduleItemAnimator);

        final Animator hideAnimator = searchAnimator.hide(this);

        hideAnimator
                .setDuration(showHideAnimationDuration)
                .addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(final Animator animation) {
                        UIUtils.hideKeyboard(searchEditText);
                    }

                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        // The watcher is still enabled, so clearing the text here runs its
                        // short-query path: it cancels any search and, if results were showing,
                        // re-adds the idle modules.
                        setVisibility(GONE);
                        clearQuery();
                    }
                });

        moduleItemAnimator.setListener(new SearchModuleItemAnimator.ItemAnimatorListener() {
            @Override
            void onAnimationFinished() {
                hideAnimator.start();
            }
        });

        if (searchModuleAdapter.getItemCount() > 0) {
            searchModuleAdapter.clear(true);
        } else {
            UIUtils.hideKeyboard(searchEditText);
            setVisibility(GONE);
        }
    }

    /**
     * Passed to the animator, which uses it for both the reveal and the hide.
     */
    public void setRevealCenter(final int x, final int y) {
        searchAnimator.setRevealCenter(x, y);
    }

    /**
     * Connects the search provider's callbacks to the results module and the status views, keeps
     * the search and favorites providers, and hands the rest to the modules. With a null search
     * provider, no listener is set and doSearch and cancelSearch do nothing.
     */
    public void setProviders(final SearchProvider<SearchItemT> searchProvider,
                             final FavoritesProvider<SearchItemT> favoritesProvider,
                             final WeatherInfoProvider<SearchItemT> weatherInfoProvider,
                             final FollowMeProvider<SearchItemT> followMeProvider,
                             final PermissionProvider permissionProvider) {
        if (searchProvider != null) {
            searchProvider.setOnSearchResultsLoadedListener(new SearchProvider.OnSearchResultsLoadedListener<SearchItemT>() {
                @Override
                public void onSearchResultsLoaded(final String query, final List<SearchItemT> results) {
                    // The results and the spinner state are updated together. The empty view
                    // appears only for an empty list, though its text is set in both cases.
                    resultsModule.setData(query, results);
                    searchProgressBar.setVisibility(View.GONE);
                    searchEmptyView.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);

                    searchEmptyViewReason.setText(R.string.weather_search_no_search_results_found);
                }

                @Override
                public void onSearchError(final String query, final int error) {
                    // An error is shown as an empty result set, with the empty view forced
                    // visible.
                    resultsModule.setData(query, Collections.<SearchItemT>emptyList());
                    searchProgressBar.setVisibility(View.GONE);
                    searchEmptyView.setVisibility(View.VISIBLE);
                    String reason;
                    // Only NO_CONNECTIVITY gets its own message; every other error shows the
                    // no-results text.
                    if (error == SearchError.NO_CONNECTIVITY) {
                        reason = getContext().getString(R.string.weather_search_no_search_results_no_connectivity);
                    } else {
                        reason = getContext().getString(R.string.weather_search_no_search_results_found);
                    }

                    searchEmptyViewReason.setText(reason);
                }

                @Override
                public void onSearchCancelled() {
                    // A cancellation only hides the spinner; the results already shown stay in
                    // place.
                    searchProgressBar.setVisibility(View.GONE);
                }
            });
        }

        this.searchProvider = searchProvider;
        this.favoritesProvider = favoritesProvider;

        followMeModule.setProviders(followMeProvider, favoritesProvider, weatherInfoProvider, permissionProvider);
        resultsModule.setFavoritesProvider(favoritesProvider);
        recentsModule.setFavoritesProvider(favoritesProvider);

        favoritesModule.setProviders(favoritesProvider, weatherInfoProvider);

        // Called only after every module has its providers, so the adapter refreshes with all of
        // them set.
        searchModuleAdapter.updateModules();
    }

    public void setOnSearchItemSelectedListener(final OnSearchItemSelectedListener<SearchItemT> listener) {
        this.listener = listener;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back is consumed only by non-persistent views; persistent ones pass it to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && !isPersistent) {
            hide();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        // With the watcher enabled and minQueryLength above zero, clearing the text cancels the
        // search and restores the idle modules if results were showing.
        if (item.getItemId() == R.id.weather_search_menu_item_remove_search) {
            clearQuery();
        }

        // Every menu click is reported as handled, including items other than the clear option.
        return true;
    }

    @Override
    public void onItemFavorited(final SearchItemT searchItem) {
        final boolean hasFavorites = favoritesModule.shouldShow();
        if (hasFavorites) {
            // Favorites go directly after follow-me. Example: follow-me at index 0 gives index 1,
            // and an indexOf result of -1 gives 0, with Math.max keeping the index at least 0.
            final int favoritesModuleIndex = Math.max(0, searchModuleAdapter.indexOf(followMeModule) + 1);
            searchModuleAdapter.addModule(favoritesModuleIndex, favoritesModule);
        }
        // Recents are removed whenever they no longer report that they should show.
        if (!recentsModule.shouldShow()) {
            searchModuleAdapter.removeModule(recentsModule);
        }
    }

    @Override
    public void onItemUnfavorited(final SearchItemT searchItem) {
        // The mirror of onItemFavorited: recents are appended at the end of the list when they
        // have something to show, and favorites are removed once they have nothing left.
        final boolean hasRecentSearches = recentsModule.shouldShow();
        if (hasRecentSearches) {
            searchModuleAdapter.addModule(recentsModule);
        }
        if (!favoritesModule.shouldShow()) {
            searchModuleAdapter.removeModule(favoritesModule);
        }
    }

    @Override
    public void onRecentRemoved() {
        if (!recentsModule.shouldShow()) {
            searchModuleAdapter.removeModule(recentsModule);
        }
    }

    @Override
    public void onItemSelected(final SearchItemT searchItem, final boolean isFavorite, final int position) {
        if (listener != null) {
            listener.onSearchItemSelected(searchItem, position, isFavorite);
        }

        endSearch();

        if (favoritesProvider != null && isFavorite) {
            getHandler().postDelayed(() -> showFavoritePrompt(searchItem), 750);
        }
    }

    @Override
    public void endSearch() {
        // A persistent view stays open after a selection.
        if (!isPersistent) {
            hide();
        }
    }

    /**
     * The spinner is shown only when a provider actually received the query; the provider's
     * callbacks hide it again.
     */
    private void doSearch(final String query) {
        if (searchProvider != null) {
            searchProvider.doSearch(query);
            searchProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void cancelSearch() {
        if (searchProvider != null) {
            searchProvider.cancelSearch();
        }
    }

    private void clearQuery() {
        // While the watcher is enabled, this runs its short-query path like any other edit.
        searchEditText.setText("");
    }

    private void showClearQueryOption(final boolean show) {
        // Toggles visibility of the toolbar's clear-query item.
        searchToolbar.getMenu().findItem(R.id.weather_search_menu_item_remove_search).setVisible(show);
    }

    /**
     * Builds a Snackbar naming the item, with an action that adds it to favorites unless the
     * provider reports favorites as full; in that case a long Toast warns instead.
     */
    public void showFavoritePrompt(SearchItemT searchItem) {
        final Snackbar snackbar = Snackbar
                .make(this, getContext()
                        .getString(R.string.weather_search_favorite_prompt_message, searchItem.getName()),
                        favoritePromptVisibilityLength)
                .setAction(R.string.weather_search_favorite_prompt_button, v -> {
                    if (!favoritesProvider.isFavoritesFull()) {
                        favoritesProvider.addFavorite(searchItem);
                    } else {
                        Toast.makeText(getContext(), R.string.weather_full_favorites_warning_toast, Toast.LENGTH_LONG).show();
                    }
                })
                .setActionTextColor(ContextCompat.getColor(getContext(), R.color.week10DaySummaryTextColor));

        // The favorite icon is tinted white and placed before the Snackbar's message text, which
        // may wrap to at most three lines.
        final Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_favorite_grey_24dp);
        DrawableCompat.setTint(drawable, Color.WHITE);

        final TextView textView = (TextView)snackbar.getView()
                                                    .findViewById(com.weather.privacy.R.id.snackbar_text);

        textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        textView.setCompoundDrawablePadding(getContext()
                                                    .getResources()
                                                    .getDimensionPixelSize(R.dimen.weather_search_view_drawable_padding));
        textView.setMaxLines(3);

        snackbar.show();
    }
}
