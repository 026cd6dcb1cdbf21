/*
 * Shows a list of users in a ListView backed by a UserListAdapter, built in onCreate from the
 * public fields endpoint and field, which a caller sets before the fragment starts or which the
 * saved Bundle restores. Tapping a row pushes a ProfileFragment for that user. The adapter is
 * refreshed on every resume and from the refresh menu item. The fragment registers itself as the
 * adapter's update listener, so the refresh item shows a progress action view while an update
 * runs, and isUpdating keeps that state for a menu built later.
 */
package io.kam.studio.profile;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import io.kam.app.R;
import io.kam.studio.KamioFragment;
import io.kam.studio.models.User;
import io.kam.studio.util.OnAdapterUpdateListener;

import java.util.ArrayList;
import java.util.HashMap;

public class UserListFragment extends KamioFragment implements OnAdapterUpdateListener {
    /**
     * These public fields are set by whoever creates the fragment; onSaveInstanceState writes them
     * and onCreate reads them back under the same keys.
     */
    public String title;
    public String endpoint;
    public HashMap<String, String> requestParams;

    public ArrayList<User> userList = new ArrayList<User>();
    public String field;

    public int method = com.android.volley.Request.Method.GET;

    UserListAdapter adapter;
    MenuItem refreshMenuItem;
    /**
     * Remembers an update in progress, so that onCreateOptionsMenu can show the spinner when the
     * menu is built after the update began.
     */
    boolean isUpdating = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The restored list replaces the field's empty default; only a fresh fragment keeps
            // that default.
            userList = (ArrayList<User>)savedInstanceState.getSerializable("user_list");
            title = savedInstanceState.getString("title");
            endpoint = savedInstanceState.getString("endpoint");
            field = savedInstanceState.getString("field");
            method = savedInstanceState.getInt("method");
            requestParams = (HashMap<String, String>)savedInstanceState.getSerializable("request_params");
        }

        // A missing saved list would leave null here, so an empty list is put back and the adapter
        // is never built on null.
        if (userList == null)
            userList = new ArrayList<User>();

        // The adapter is built in onCreate rather than onCreateView, so a recreated view reuses
        // the same adapter and its rows.
        adapter = new UserListAdapter(getActivity(), R.layout.user_list_item_layout, userList, endpoint, field, getActivity());
        adapter.onAdapterUpdateListener = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View returnView = inflater.inflate(R.layout.user_list_fragment_layout, container, false);

        ListView userListView = (ListView)returnView.findViewById(R.id.user_list);
        userListView.setAdapter(adapter);

        userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ProfileFragment fragment = new ProfileFragment();
                // The list has no header rows, so the click position indexes the adapter directly.
                fragment.user = adapter.getItem(position);
                fragment.showsLocalProfile = false;
                Log.i("USER LIST", "USER: " + fragment.user.getId());
                pushFragment(fragment);
            }
        });

        // Without this call onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
        return returnView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the adapter's list, the one actually displayed, rather than this fragment's field.
        savedInstanceState.putSerializable("user_list", adapter.userList);
        savedInstanceState.putString("endpoint", endpoint);
        savedInstanceState.putString("field", field);
        savedInstanceState.putInt("method", method);
        savedInstanceState.putSerializable("request_params", requestParams);
        // The title is written only when set; getString then returns null on restore, which
        // willDisplay already checks for.
        if (title != null)
            savedInstanceState.putString("title", title);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        refreshMenuItem = menu.findItem(R.id.refresh_item);
        // The menu can be rebuilt while an update is running, so the spinner is restored from
        // isUpdating rather than reset.
        if (isUpdating) {
            refreshMenuItem.setActionView(R.layout.actionbar_refresh_progress);
        } else {
            refreshMenuItem.setActionView(null);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean returnValue = true;
        switch (item.getItemId()) {
            case R.id.refresh_item:
                if (adapter != null)
                    adapter.update();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on each resume, including the first display, so the list is fetched without a
        // tap on refresh.
        if (adapter != null)
            adapter.update();
    }

    @Override
    public void willDisplay() {
        if (title != null)
            getActivity().setTitle(title);
    }

    @Override
    public void reload() {

    }

    @Override
    public void onAdapterIsUpdating(Adapter adapter) {
        // The menu may not exist yet, so only the flag is recorded and onCreateOptionsMenu applies
        // it later.
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(R.layout.actionbar_refresh_progress);
        isUpdating = true;
    }

    @Override
    public void onAdapterUpdated(Adapter adapter) {
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        isUpdating = false;
    }

    @Override
    public void onAdapterUpdateError(Adapter adapter) {
        // A failed update ends the spinner the same way a successful one does, so refresh can be
        // tapped again.
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        isUpdating = false;
    }
}
