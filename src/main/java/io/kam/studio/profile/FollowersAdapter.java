/*
 * Subclasses UserListAdapter only to build the endpoint from the user's id and the list name, and
 * to pass the generic update events on to a narrower listener. field is read after the super
 * constructor has run, so with followers true the path ends in the user's id followed by
 * /followers.json, and with false by /following.json.
 */
package io.kam.studio.profile;

import android.app.Activity;
import android.content.Context;
import android.widget.Adapter;

import io.kam.studio.authentication.LoginActivity;
import io.kam.studio.models.User;
import io.kam.studio.util.OnAdapterUpdateListener;

/**
 * The users who follow user (followers true) or whom user follows (followers false), each row with
 * a follow button, loaded by update().
 */
public class FollowersAdapter extends UserListAdapter {

    public interface OnFollowersAdapterUpdateListener {
        void onFollowersAdapterUpdated();
        void onFollowersAdapterUpdateFailed();
    }

    public OnFollowersAdapterUpdateListener onFollowersAdapterUpdateListener;

    public FollowersAdapter(Context context, int resource, User user, boolean followers, Activity activity) {
        super(context, resource, null, null, followers ? "followers" : "following", activity);

        // The endpoint replaces the null passed to super, so it is in place before any update()
        // call.
        endpoint = "https://api.collage-studio.example/api/users/" + user.getId() + "/" + field + ".json?apikey=YOUR_API_KEY";
        User currentUser = LoginActivity.session(context);
        if (currentUser != null) {
            // Lets the server tell which of these users the viewer follows.
            endpoint = endpoint + "&auth_token=" + currentUser.auth_token;
        }

        // onAdapterIsUpdating has no counterpart and is dropped; the other two events reach
        // onFollowersAdapterUpdateListener only if one is set when they fire, so it can be set
        // after construction.
        onAdapterUpdateListener = new OnAdapterUpdateListener() {
            public void onAdapterUpdated(Adapter adapter) {
                if (onFollowersAdapterUpdateListener != null) {
                    onFollowersAdapterUpdateListener.onFollowersAdapterUpdated();
                }
            }

            public void onAdapterUpdateError(Adapter adapter) {
                if (onFollowersAdapterUpdateListener != null) {
                    onFollowersAdapterUpdateListener.onFollowersAdapterUpdateFailed();
                }
            }

            public void onAdapterIsUpdating(Adapter adapter) {
            }
        };
    }
}
