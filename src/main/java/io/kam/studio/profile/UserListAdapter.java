/*
 * Shows users fetched from a server endpoint, each row with a follow/unfollow button. update()
 * sends one Volley request, parses the JSON array named by field into userList with Gson and tells
 * onAdapterUpdateListener when loading starts, ends or fails. Button taps require login, then flip
 * the row's followed flag at once and send a follow or unfollow request whose error handler
 * restores the flag.
 */
package io.kam.studio.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.kam.app.R;
import io.kam.studio.AnalyticsHelper;
import io.kam.studio.Configuration;
import io.kam.studio.MainActivity;
import io.kam.studio.authentication.LoginActivity;
import io.kam.studio.models.User;
import io.kam.studio.util.FadeInNetworkImageView;
import io.kam.studio.util.OnAdapterUpdateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getCount and getItem read userList directly, so ArrayAdapter's own storage stays empty and add
 * or clear calls on it would not change what is shown.
 */
public class UserListAdapter extends ArrayAdapter<User> {

    /**
     * Replaced by a new list on each successful update().
     */
    public ArrayList<User> userList;
    /**
     * HTTP method used by update(); the shorter constructor passes GET.
     */
    public int method = Request.Method.GET;
    
    /**
     * Request
     */
    StringRequest request;
    /**
     * Request
     */
    String endpoint;
    /**
     * Request
     */
    String field;
    /**
     * Request
     */
    public Map<String, String> requestParams;
    
    /**
     * Optional; when null, update() runs without any progress callbacks.
     */
    public OnAdapterUpdateListener onAdapterUpdateListener;

	/**
	 * When set, login is started for a result through this activity; otherwise it is started from
	 * the adapter's context.
	 */
	private Activity mActivity;
    
    /**
     * A null objects list becomes an empty one so getCount never meets null; params may be null.
     */
    public UserListAdapter(Context context, int resource, ArrayList<User> objects, String endpoint, String field, int method, HashMap<String, String> params, Activity activity) {
        super(context, resource);
        
        userList = objects;
        if (userList == null) {
            userList = new ArrayList<User>();
        }

        this.endpoint = endpoint;
        this.field = field;
        this.method = method;
        requestParams = params;
        mActivity = activity;
    }
    
    /**
     * Convenience form for a GET request with no parameters.
     */
    public UserListAdapter(Context context, int resource, ArrayList<User> objects, String endpoint, String field, Activity activity) {
        this(context, resource, objects, endpoint, field, Request.Method.GET, null, activity);
    }
    
    /**
     * Rows are recycled, so text, avatar, button state and click listener are all set again for
     * each position.
     */
    @Override
    public View getView(int position, View recycleView, ViewGroup parent) {
        
        View returnView = recycleView;
        
        if (returnView == null) {
            
            returnView = LayoutInflater.from(getContext()).inflate(R.layout.user_list_item_layout, parent, false);
        }
        
        final User currentUser = getItem(position);
        
        TextView text = (TextView)returnView.findViewById(R.id.username_text);
        text.setTypeface(Configuration.getRegularTypeface(getContext()));
        // A null username leaves the text empty.
        text.setText(currentUser.username);
        
        FadeInNetworkImageView avatar = (FadeInNetworkImageView) returnView.findViewById(R.id.avatar_image);
        // Cleared when there is no URL so a recycled row does not keep the previous user's avatar.
        if (currentUser.avatar_url != null && currentUser.avatar_url.length() > 0) {
        	
        	avatar.setImageUrl(currentUser.avatar_url, MainActivity.getImageLoader(getContext()));
        
        } else {
        	avatar.setImageBitmap(null);
        }
        
        Button button = (Button) returnView.findViewById(R.id.follow_button);
        button.setTypeface(Configuration.getRegularTypeface(getContext()));
        button.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                //Ensure that we are logged in.
                if (! LoginActivity.isAuthenticated(getContext())) {
                    
                    Intent intent = new Intent(getContext(), LoginActivity.class);
                    if (mActivity != null) {
                    	// The hosting activity receives the login result in its onActivityResult
                    	// under this request code.
                    	mActivity.startActivityForResult(intent, 12289);
                    } else {
                    	getContext().startActivity(intent);   
                    }
                    Toast.makeText(getContext(), getContext().getText(R.string.needs_authentication), Toast.LENGTH_SHORT).show();
                } else {
                    // followed is read before it is toggled below, so true here means this tap
                    // asks to unfollow.
                    if (currentUser.followed) {
                        
                    	followUnfollowUser(currentUser, true);
                        AnalyticsHelper.track(getContext(), "Unfollow User");
                        
                    } else {

                        followUnfollowUser(currentUser, false);
                        AnalyticsHelper.track(getContext(), "Follow User");
                        
                    }
                    
                    //Toggle followed state.
                    currentUser.followed = currentUser.followed ? false : true;
                    
                    // Redraws the button at once; followUnfollowUser's error handler sets the flag
                    // back if the server call fails.
                    notifyDataSetChanged();
                }
            }
        });
        
        // The selected state is what styles the button as already following.
        if (currentUser.followed) {

        	button.setText(R.string.unfollow);
        	button.setSelected(true);
        
        } else {

        	button.setText(R.string.follow);
        	button.setSelected(false);
        }
        
        return returnView;
    }
    
    /**
     * Counts userList only, which update() keeps non-null.
     */
    public int getCount() {
        return userList.size();
    }
    
    /**
     * No bounds check; positions come from the list view, which stays within getCount.
     */
    public User getItem(int position) {
        
        return userList.get(position);
    }

    /**
     * Request the list of users to display.
     */
    public void update() {
        
        // At most one fetch at a time: request is non-null while one is in flight and both
        // listeners clear it. Without an endpoint or field nothing is sent.
        if (request == null && endpoint != null && field != null) {
            
            request = new StringRequest(method, endpoint, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    
                    try {
                        
                        JSONObject responseObject = new JSONObject(response);
                        // A missing or non-array field leaves the current userList in place.
                        JSONArray usersObject = responseObject.optJSONArray(field);
                        Log.i("USER LIST", "LIST: " + responseObject.toString());
                        if (usersObject != null) {
                            
                            Gson gson = new Gson();
                            // Gson builds a new list that replaces userList.
                            userList = gson.fromJson(usersObject.toString(), new TypeToken<ArrayList<User>>(){}.getType());
                        }
                        
                        // Keeps userList non-null if Gson returns null.
                        if (userList == null) {
                            
                            userList = new ArrayList<User>();
                        }
                        
                        notifyDataSetChanged();
                        
                        if (onAdapterUpdateListener != null) {
                            onAdapterUpdateListener.onAdapterUpdated(UserListAdapter.this);
                        }
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                        
                        if (onAdapterUpdateListener != null) {
                            onAdapterUpdateListener.onAdapterUpdateError(UserListAdapter.this);
                        }
                    }
                    
                    // Cleared on both the success and the parse-failure paths so a later update()
                    // can send again.
                    request = null;
                }
                
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    
                    // Cleared before the listener is called, so onAdapterUpdateError may call
                    // update() again to retry.
                    request = null;
                    
                    if (onAdapterUpdateListener != null) {
                        onAdapterUpdateListener.onAdapterUpdateError(UserListAdapter.this);
                    }
                }
                
            }) {
            
                // Volley sends these as form parameters for methods that carry a body; a null map
                // sends none.
                protected Map<String,String> getParams(){
                    
                    return requestParams;
                } 
            };
            
            // Tagged with the context so the request queue can cancel it through cancelAll with
            // that context.
            request.setTag(getContext());
            
            if (onAdapterUpdateListener != null) {
                onAdapterUpdateListener.onAdapterIsUpdating(UserListAdapter.this);
            }
            
            MainActivity.getRequestQueue(getContext()).add(request);
        }
        
    }
    
    /**
     * Sends POST to follow or DELETE to unfollow, with the session user's auth_token in the query
     * string; it is only reached after the click handler's login check. On error followed is set
     * back to the value before the tap: a failed follow restores false and shows error_following.
     */
    private void followUnfollowUser(final User user, final boolean unfollow) {
        
        if (user != null) {
            
            User currentUser = LoginActivity.session(getContext());
            
            int requestMethod = Request.Method.POST;
            if (unfollow) {
                
                requestMethod = Request.Method.DELETE;
            }
            
            String endpoint = "https://api.example/api/users/" + user.getId() + "/follow.json?apikey=YOUR_API_KEY&auth_token=" + currentUser.auth_token;
            
            StringRequest followUserRequest = new StringRequest(requestMethod, endpoint, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    
                    user.followed = unfollow;
                    if (!user.followed) {
                        
                        Toast.makeText(getContext(), R.string.error_following, Toast.LENGTH_SHORT).show();
                        
                    } else {
                        
                        Toast.makeText(getContext(), R.string.error_unfollowing, Toast.LENGTH_SHORT).show();
                    }
                    
                    notifyDataSetChanged();
                }
            });
            
            // Tagged with the adapter, apart from the list fetch's context tag, so follow requests
            // can be cancelled on their own.
            followUserRequest.setTag(UserListAdapter.this);
            MainActivity.getRequestQueue(getContext()).add(followUserRequest);
        }
                
    }
    
}
