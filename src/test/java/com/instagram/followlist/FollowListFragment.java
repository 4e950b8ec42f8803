/*
 * Models a follow list screen in three pieces. The fragment's argument Bundle holds the session
 * token, the ListData and the username under fixed string keys. The Adapter holds the users shown
 * so far, and the Pager shares that Adapter and appends its one waiting page to it on loadMore().
 * nextMaxId is non-null only while a page is waiting, so a caller that pages until it turns null
 * stops after at most one loadMore().
 */
package com.instagram.followlist;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.instagram.user.model.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test stand-in for the host's followers/following list screen, its paginator and list adapter. */
public class FollowListFragment {

    public enum ListType { FOLLOWERS, FOLLOWING }

    /** The list data argument: which list, and whose. */
    public static class ListData implements Serializable {
        public final ListType type;
        public final String ownerId;

        public ListData(ListType type, String ownerId) {
            this.type = type;
            this.ownerId = ownerId;
        }
    }

    /** The rows loaded so far. */
    public static class Adapter extends BaseAdapter {
        public final List<User> users = new ArrayList<>();

        public Adapter(User... users) { this.users.addAll(Arrays.asList(users)); }

        @Override public int getCount() { return users.size(); }
        @Override public Object getItem(int i) { return users.get(i); }
        @Override public long getItemId(int i) { return i; }

        /**
         * Builds a new TextView on every call and ignores convert; each row shows only the user's
         * username.
         */
        @Override public View getView(int i, View convert, ViewGroup parent) {
            TextView row = new TextView(parent.getContext());
            row.setText(users.get(i).getUsername());
            return row;
        }
    }

    /** Loads the next page into the adapter; nextMaxId is null once the last page is in. */
    public static class Pager {
        public String nextMaxId;
        private final Adapter adapter;
        private final List<User> nextPage;

        public Pager(Adapter adapter, User... nextPage) {
            this.adapter = adapter;
            this.nextPage = new ArrayList<>(Arrays.asList(nextPage));
            // With no users given, the pager starts with nextMaxId null and counts as already on
            // its last page; otherwise nextMaxId is the fixed string page2.
            nextMaxId = nextPage.length > 0 ? "page2" : null;
        }

        /**
         * Always reports idle, so a caller may call loadMore() straight away.
         */
        public boolean isLoading() { return false; }

        public void loadMore() {
            // Appends to the list of the adapter passed in, then clears the page, so a second call
            // adds nothing.
            adapter.users.addAll(nextPage);
            nextPage.clear();
            nextMaxId = null;
        }
    }

    private final Bundle arguments = new Bundle();
    public final Pager pager;

    /**
     * Stores the three values under fixed string keys; anything reading them back must use exactly
     * these keys.
     */
    public FollowListFragment(String sessionToken, ListData data, String username, Pager pager) {
        arguments.putString("IgSessionManager.SESSION_TOKEN_KEY", sessionToken);
        arguments.putSerializable("FollowListFragment.FollowListData", data);
        arguments.putString("FollowListFragment.Username", username);
        this.pager = pager;
    }

    public Bundle getArguments() { return arguments; }

    public void onViewCreated(View view, Bundle savedInstanceState) { }
}
