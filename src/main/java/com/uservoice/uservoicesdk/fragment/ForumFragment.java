/*
 * Shows a forum's suggestions in a paged, pull-to-refresh list and lets the user open one or post
 * a new idea. When onClientConfigLoaded receives the config, loadForum fetches the forum if
 * feedback is enabled. setupEvent2 then wires load-more, refresh and item clicks, and LoadMore
 * asks ForumService for pages of 20. Each page is added to SuggestionAdapter, and the adapter's
 * current PageInfo decides whether the next request is page 1, the next page, or none. The forum
 * and the loaded suggestions go into saved instance state so the list can be refilled after
 * recreation, and PostComplete and UserLogin events clear the list and reload it.
 */
package com.uservoice.uservoicesdk.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.adapter.SuggestionAdapter;
import com.uservoice.uservoicesdk.bean.ClientConfig;
import com.uservoice.uservoicesdk.bean.Forum;
import com.uservoice.uservoicesdk.bean.ListSuggestions;
import com.uservoice.uservoicesdk.bean.PageInfo;
import com.uservoice.uservoicesdk.bean.Suggestion;
import com.uservoice.uservoicesdk.event.PostComplete;
import com.uservoice.uservoicesdk.event.UserLogin;
import com.uservoice.uservoicesdk.service.ForumService;
import com.uservoice.uservoicesdk.ui.FloatingActionButton;
import com.uservoice.uservoicesdk.ui.UListView;
import com.uservoice.uservoicesdk.util.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ForumFragment extends ClientConfigCheckFragment implements retrofit.Callback<ListSuggestions> {

    private FloatingActionButton floatingActionButton;
    private SuggestionAdapter suggestionAdapter;
    private ForumService forumService;
    private Forum forum;
    private UListView suggestionListView;
    private ClientConfig mClientConfig;

    private SwipeRefreshLayout swipeContainer;
    private View ForumLoadingBar;
    /**
     * Holds suggestions restored from saved state or copied from the adapter after each page.
     * setupAdapter reuses them only if onRestoreInstanceState has already run.
     */
    private List<ListSuggestions> tempListSuggestions;

    /**
     * Puts a new instance in place of whatever fragment is in the target container and adds the
     * change to the back stack, so Back returns to the previous screen.
     */
    public static void startForumFragment(Forum forum, FragmentActivity context, int target) {
        context.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.activity_open_enter,
                        R.anim.activity_open_exit,
                        R.anim.activity_close_enter,
                        R.anim.activity_close_exit)
                .replace(target, getInstance(), ForumFragment.class.getName())
                .addToBackStack(ForumFragment.class.getName()).commit();
    }

    /**
     * The arguments Bundle stays empty, so all state comes from the client config and the forum
     * fetch.
     */
    public static ForumFragment getInstance() {
        ForumFragment forumFragment = new ForumFragment();
        Bundle bundle = new Bundle();
        forumFragment.setArguments(bundle);
        return forumFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Turns the spinner on at once, and it stays on until a suggestion fetch succeeds or
        // fails.
        setLoadingBarVisible(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving the forum lets loadForum skip the network fetch after recreation.
        outState.putParcelable(Forum.class.getName(), forum);
        if (suggestionAdapter != null) {
            // The list is copied into an ArrayList because putParcelableArrayList accepts only
            // that type.
            outState.putParcelableArrayList(Suggestion.class.getName(),
                    new ArrayList<>(suggestionAdapter.getListSuggestions()));
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        forum = savedInstanceState.getParcelable(Forum.class.getName());
        tempListSuggestions = savedInstanceState.getParcelableArrayList(Suggestion.class.getName());
    }

    @Override
    protected void init() {
        forumService = new ForumService(getActivity());
    }

    @Override
    protected void setupView(View rootView) {
        ForumLoadingBar = findViewById(R.id.ForumLoadingBar);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        suggestionListView = (UListView) findViewById(android.R.id.list);
        floatingActionButton = (FloatingActionButton) findViewById(R.id.button_floating_action);
        int color = UserVoice.getConfig().getActionBarColor();
        floatingActionButton.setColorNormal(UserVoice.getConfig().getActionBarColor());
        // Picks the icon variant by whether the action bar colour is close to white.
        if (Utils.isSimilarToWhite(color)) {
            floatingActionButton.setImageResource(R.drawable.uv_ic_action_content_new_light);
        } else {
            floatingActionButton.setImageResource(R.drawable.uv_ic_action_content_new);
        }
        // XOR with 0x999 flips some of the low 12 bits for the pressed colour, so 0xFF2196F3
        // becomes 0xFF219F6A.
        floatingActionButton.setColorPressed(UserVoice.getConfig().getActionBarColor() ^ 0x999);
        floatingActionButton.attachToListView(suggestionListView);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing until the forum has loaded, because the idea form is given the
                // forum.
                if (forum != null) {
                    PostIdeaFragment.startPostIdeaFragment(forum, getActivity(), R.id.container);
                }
            }
        });
    }

    @Override
    protected void setupAdapter() {
        // The adapter is seeded with restored or earlier-loaded suggestions; otherwise it starts
        // empty.
        if (tempListSuggestions == null) {
            suggestionAdapter = new SuggestionAdapter(getActivity());
        } else {
            suggestionAdapter = new SuggestionAdapter(getActivity(), tempListSuggestions);
        }
        suggestionListView.setAdapter(suggestionAdapter);
    }

    @Override
    protected boolean enableEventBus() {
        return true;
    }

    @Override
    protected void setupEvent() {

    }

    public void onEvent(PostComplete event) {
        // Unlike the UserLogin handler, this turns the spinner on immediately. LoadMore then
        // fetches according to whatever page info the adapter keeps after clear.
        swipeContainer.setRefreshing(true);
        suggestionAdapter.clear();
        LoadMore();
    }

    public void onEvent(UserLogin event) {
        suggestionAdapter.clear();
        LoadMore();
    }

    private void loadForum() {
        // A restored forum skips the fetch, and when feedback is disabled neither the fetch nor
        // any listener setup happens.
        if (forum == null) {
            if (mClientConfig.isFeedbackEnabled()) {
                int forumId = UserVoice.getConfig().getForumId();
                forumService.getForum(forumId, new Callback<Forum>() {
                    @Override
                    public void success(Forum loadedForum, Response response) {
                        // Results that arrive after the fragment stops being visible are dropped,
                        // and the forum stays null.
                        if (isVisible()) {
                            forum = loadedForum;
                            // setupEvent2 replaces any retry listener set by an earlier failure
                            // with one that reloads suggestions.
                            setupEvent2();
                            LoadMore();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        setLoadingBarVisible(false);
                        // Pulling down tries the forum fetch again.
                        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                loadForum();
                            }
                        });
                    }
                });
            }
        } else {
            // A restored forum only needs its listeners, because setupAdapter has already refilled
            // the list from tempListSuggestions.
            setupEvent2();
        }
    }

    protected void setupEvent2() {
        suggestionListView.setOnLoadMoreListener(new UListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                LoadMore();
            }
        });

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Dropping the page info makes LoadMore ask for page 1 and makes
                // setupSuggestionAdapter clear the old rows first, so a refresh replaces the list
                // instead of appending to it.
                suggestionAdapter.clearCurrentPageInfo();
                LoadMore();
            }
        });

        suggestionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 never opens a comment screen; any other position is passed to the
                // adapter as is and its item is cast to Suggestion.
                if (position != 0 && suggestionAdapter != null) {
                    CommentFragment.startCommentFragment(forum,
                            (Suggestion) suggestionAdapter.getItem(position),
                            getActivity(), R.id.container);
                }
            }
        });
    }

    @Override
    protected int setupLayout() {
        return R.layout.uv_fragment_forum;
    }

    private void setupSuggestionAdapter(ListSuggestions listSuggestions) {
        // Null page info means a first load or a refresh, so old rows are cleared before this page
        // is added.
        if (suggestionAdapter.getCurrentPageInfo() == null) {
            suggestionAdapter.clear();
        }
        suggestionAdapter.add(listSuggestions);
        // Kept in step with the adapter so that a later setupAdapter call starts with every page
        // loaded so far.
        tempListSuggestions = suggestionAdapter.getListSuggestions();
    }

    @Override
    public void failure(RetrofitError error) {
        setLoadingBarVisible(false);
        suggestionListView.onLoadMoreComplete();
    }

    @Override
    public void success(ListSuggestions listSuggestions, Response response) {
        setLoadingBarVisible(false);
        setupSuggestionAdapter(listSuggestions);
        suggestionListView.onLoadMoreComplete();
    }

    private void getSuggestions(int p) {
        // Only the first page shows the spinner; later pages use the list's load-more indicator,
        // which both callbacks end through onLoadMoreComplete.
        if (suggestionAdapter.getCurrentPageInfo() == null) {
            setLoadingBarVisible(true);
        }
        // Asks for 20 suggestions per page in the sort order from the subdomain config, so forum
        // and mClientConfig must both be set before this runs.
        forumService.getForumSuggestions(p, 20, mClientConfig.getSubdomain().getSuggestionSort(),
                forum.getId(), new Callback<ListSuggestions>() {
                    @Override
                    public void failure(RetrofitError error) {
                        setLoadingBarVisible(false);
                        suggestionListView.onLoadMoreComplete();
                    }

                    @Override
                    public void success(ListSuggestions listSuggestions, Response response) {
                        setLoadingBarVisible(false);
                        setupSuggestionAdapter(listSuggestions);
                        suggestionListView.onLoadMoreComplete();
                    }
                });
    }


    private void setLoadingBarVisible(boolean visible) {
        if (visible) {
            // Showing is posted to the view's queue so it runs after pending layout work. Hiding
            // happens at once and also makes the floating button visible.
            swipeContainer.post(new Runnable() {
                @Override
                public void run() {
                    swipeContainer.setRefreshing(true);
                }
            });
        } else {
            swipeContainer.setRefreshing(false);
            floatingActionButton.setVisibility(View.VISIBLE);
        }
    }

    private void LoadMore() {
        if (suggestionAdapter.getCurrentPageInfo() != null) {
            PageInfo pageInfo = suggestionAdapter.getCurrentPageInfo();
            // Fetches the next page only while records remain. With 45 records at page 2 of 20, 45
            // > 40 asks for page 3; at page 3, 45 > 60 fails and loading stops.
            if (pageInfo.getTotal_records() > pageInfo.getPage() * pageInfo.getPer_page()) {
                getSuggestions(pageInfo.getPage() + 1);
            }
        } else {
            // No page info means nothing has loaded yet, so loading starts at page 1.
            getSuggestions(1);
        }
    }

    @Override
    protected void onClientConfigLoaded(ClientConfig clientConfig) {
        // Stored before loadForum runs, because loadForum reads the feedback flag from it and
        // getSuggestions later reads the suggestion sort.
        mClientConfig = clientConfig;
        loadForum();
    }

}
