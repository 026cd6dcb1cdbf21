/*
 * Backs a sticky-header list with two sections: users loaded from a server endpoint, followed by
 * the contacts in the public inviteList, which this class only reads. Positions below
 * userList.size() map to fetched users and show a follow/unfollow button. Later positions map to
 * inviteList entries and show an invite button that opens an SMS or email composer. update()
 * fetches the user array named by field, removes the signed-in user and reports progress through
 * onAdapterUpdateListener. A follow tap flips the row's flag at once, and the request's error
 * handler sets it back if the server call fails.
 */
package io.kam.studio.profile;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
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

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * getCount, getItem and getHeaderId all split positions at userList.size(), so all three must stay
 * in step whenever either list changes.
 */
public class UserInviteListAdapter extends ArrayAdapter<User> implements StickyListHeadersAdapter {

    /**
     * Replaced by a new list on each successful update(), so references to the old list held
     * elsewhere no longer match what is shown.
     */
    public ArrayList<User> userList;
    /**
     * Contacts shown after the users; this class never adds to it, only reads it.
     */
    public ArrayList<User> inviteList = new ArrayList<User>();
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
     * Optional; told when an update starts, succeeds or fails. When null, no callbacks are made.
     */
    public OnAdapterUpdateListener onAdapterUpdateListener;

	/**
	 * When set, login is started for a result through this activity; otherwise it is started from
	 * the adapter's context.
	 */
	private Activity mActivity;
    
    /**
     * Passes no objects to ArrayAdapter because getCount and getItem read userList and inviteList
     * directly. A null objects list becomes an empty one so the size checks never meet null;
     * params may be null.
     */
    public UserInviteListAdapter(Context context, int resource, ArrayList<User> objects, String endpoint, String field, int method, HashMap<String, String> params, Activity activity) {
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
     * Convenience form for a GET request with no parameters and no update listener.
     */
    public UserInviteListAdapter(Context context, int resource, ArrayList<User> objects, String endpoint, String field, Activity activity) {
        this(context, resource, objects, endpoint, field, Request.Method.GET, null, activity);
    }
    
    /**
     * Rows are recycled, so every text, image, button state and click listener is set again for
     * each position; skipping any of them would leave the previous row's state visible.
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
        // Contacts may have no username, so the contact's name is the fallback.
        if (currentUser.username == null) {
            text.setText(currentUser.name);    
        } else {
            text.setText(currentUser.username);
        }
        
        FadeInNetworkImageView avatar = (FadeInNetworkImageView) returnView.findViewById(R.id.avatar_image);
        // Avatar source order: remote URL first, then the contact's photo from the contacts
        // provider, else cleared so a recycled row shows no stale image.
        if (currentUser.avatar_url != null && currentUser.avatar_url.length() > 0) {
        	avatar.setImageUrl(currentUser.avatar_url, MainActivity.getImageLoader(getContext()));
        } else if(currentUser.contact_uri != null){
			InputStream photo_stream = ContactsContract.Contacts.openContactPhotoInputStream(
			        getContext().getContentResolver(), currentUser.contact_uri);
			// The contact photo is decoded on the calling thread and the stream is closed right
			// after decoding.
			BufferedInputStream buf = new BufferedInputStream(photo_stream);
			Bitmap photo = BitmapFactory.decodeStream(buf);
			try { buf.close(); } catch (IOException e) { e.printStackTrace(); }
			avatar.setImageBitmap(photo);
        } else {
            avatar.setImageBitmap(null);
        }
        
        Button button = (Button) returnView.findViewById(R.id.follow_button);
        button.setTypeface(Configuration.getRegularTypeface(getContext()));
        // Rows inside userList get the follow toggle; rows past it belong to inviteList and get
        // the invite action.
        if(position < userList.size()){
			button.setOnClickListener(new View.OnClickListener() {
	            
	            @Override
	            public void onClick(View v) {
	                
	                //Ensure that we are logged in.
	                if (! LoginActivity.isAuthenticated(getContext())) {
	                    
	                    // A tap while signed out opens login instead of changing follow state.
	                    Intent intent = new Intent(getContext(), LoginActivity.class);
	                    if (mActivity != null) {
	                    	// The hosting activity receives the login result in its
	                    	// onActivityResult under this request code.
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
	                    
	                    // Redraws the button with its new label right away; followUnfollowUser's
	                    // error handler sets the flag back if the server rejects the change.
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
		} else {
        	button.setSelected(false);
        	button.setText(R.string.invite);
        	button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Phones and emails are looked up once per contact and kept on the User, so
					// later taps on the same row skip the provider queries.
					if (currentUser.phones == null) {
						ContentResolver cr = getContext().getContentResolver();
						Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{currentUser.contact_id}, null);
						
						ArrayList<String> phones = new ArrayList<String>();
						if(pCur != null){
							while(pCur.moveToNext()){
								int phoneType     = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
				                // Only mobile numbers are kept, since the number is used for an
				                // SMS intent.
				                if(phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
				                	String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				                	phones.add(phoneNo);
				                }
							}
							pCur.close();
						}
						// Stored even when empty so the query is not run again for this contact.
						currentUser.phones = phones;
					}
					
					if (currentUser.emails == null) {
						ContentResolver cr = getContext().getContentResolver();
		                Cursor emailCur = cr.query( 
		                		ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
								ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{currentUser.contact_id}, null);
		                // Set before the query so a null cursor still leaves an empty list, which
		                // also stops the lookup from repeating.
		                currentUser.emails = new ArrayList<String>();
		                if(emailCur != null){
							while (emailCur.moveToNext()) { 
			                    String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
			                    currentUser.emails.add(email);
							}
							emailCur.close();
				        }
					}
					
					HashMap<String, String> params = new HashMap<String, String>();
					// SMS is preferred over email, and only the first mobile number is used.
					if(currentUser.phones != null && currentUser.phones.size() > 0){
						Uri uri = Uri.parse("smsto:" + currentUser.phones.get(0));
						Intent it = new Intent(Intent.ACTION_SENDTO, uri);
						it.putExtra("sms_body", getContext().getString(R.string.kamio_email_invite));
						getContext().startActivity(it);
						params.put("source", "sms");
					} else if(currentUser.emails != null && currentUser.emails.size() > 0){
						// Builds one mailto URI for every address; with two addresses it reads
						// mailto:<first>,<second>?body=<encoded invite text>, each address encoded
						// on its own so its reserved characters do not split or break the URI.
						StringBuffer buffer = new StringBuffer();
						String emails = Uri.encode(currentUser.emails.get(0));
						for(int emailIndex = 1; emailIndex < currentUser.emails.size(); ++emailIndex){
							emails += "," + Uri.encode(currentUser.emails.get(emailIndex));
						}
						buffer.append("mailto:").append(emails).append("?body=");
						buffer.append(Uri.encode(getContext().getString(R.string.kamio_email_invite)));
						Intent emailSelectorIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(buffer.toString()));
						// A chooser lets the user pick which mail app sends the invite.
						getContext().startActivity(Intent.createChooser(emailSelectorIntent, getContext().getString(R.string.invite)));
						params.put("source", "email");
					}
					// Tracked even when the contact has neither phone nor email; in that case no
					// composer opens and params has no source.
					AnalyticsHelper.track(getContext(), "Invite", params);
				}
			});
        }
        
        return returnView;
    }
    
    /**
     * Users plus invite contacts, with a null inviteList counted as zero.
     */
    public int getCount() {
    	int size = userList.size();
    	size += inviteList != null ? inviteList.size() : 0;
        return size;
    }
    
    /**
     * Example: with 3 users, position 4 returns inviteList.get(1). When inviteList is null,
     * getCount keeps positions past userList.size() out of range.
     */
    public User getItem(int position) {
        User item = null;
    	if(position < userList.size()){
    		item = userList.get(position);
    	} else {
    		item = inviteList.get(position - userList.size());
    	}
        return item;
    }

    /**
     * Request the list of users to display.
     */
    public void update() {
        
        // Runs at most one fetch at a time: request is non-null while a fetch is in flight, and
        // both listeners clear it. Without an endpoint or field nothing is sent.
        if (request == null && endpoint != null && field != null) {
            
            request = new StringRequest(method, endpoint, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    
                    try {
                        
                        JSONObject responseObject = new JSONObject(response);
                        // A missing or non-array field leaves userList unchanged.
                        JSONArray usersObject = responseObject.optJSONArray(field);
                        Log.i("USER LIST", "LIST: " + responseObject.toString());
                        if (usersObject != null) {
                            
                            Gson gson = new Gson();
                            // Gson parses the array into a new list that replaces userList.
                            userList = gson.fromJson(usersObject.toString(), new TypeToken<ArrayList<User>>(){}.getType());
                        }
                        
                        // Keeps userList non-null if Gson returns null.
                        if (userList == null) {
                            
                            userList = new ArrayList<User>();
                        }
                        
                        //Filter current user.
                        User user = LoginActivity.session(getContext());
                        // Removes at most one entry: the first whose username matches the
                        // signed-in user's, ignoring case. Entries without a username are skipped.
                        if (user != null && user.username != null) {
                        	User userToRemove = null;
                        	for (User iteratorUser : userList) {
                        		if (iteratorUser.username != null &&
                        				user.username.equalsIgnoreCase(iteratorUser.username)) {
                        			userToRemove = iteratorUser;
                        			break;
                        		}
                        	}
                        	userList.remove(userToRemove);
                        }
                        
                        // Invite rows keep their place, since only the user section was replaced.
                        notifyDataSetChanged();
                        
                        if (onAdapterUpdateListener != null) {
                            onAdapterUpdateListener.onAdapterUpdated(UserInviteListAdapter.this);
                        }
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                        
                        if (onAdapterUpdateListener != null) {
                            onAdapterUpdateListener.onAdapterUpdateError(UserInviteListAdapter.this);
                        }
                    }
                    
                    // Cleared on both the success and the parse-failure paths so a later update()
                    // can send again.
                    request = null;
                }
                
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // The server's error body is only logged, and only when one arrived; failures
                    // while decoding or parsing it are printed and otherwise ignored.
                    try {
                        
                        // No response body when the request failed before reaching the server
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            String json = new String(error.networkResponse.data, "utf-8");
                            JSONObject responseObject = new JSONObject(json);
                            Log.i("USER LIST", "ERROR: " + responseObject.toString());
                        }
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    
                    // Cleared before the listener is called, so onAdapterUpdateError may call
                    // update() again to retry.
                    request = null;
                    
                    if (onAdapterUpdateListener != null) {
                        onAdapterUpdateListener.onAdapterUpdateError(UserInviteListAdapter.this);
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
                onAdapterUpdateListener.onAdapterIsUpdating(UserInviteListAdapter.this);
            }
            
            MainActivity.getRequestQueue(getContext()).add(request);
        }
        
    }
    
    /**
     * Sends POST to follow or DELETE to unfollow user.getId(), with the session user's auth_token
     * in the query string; the click handler calls it only after its login check. Success needs no
     * work because the caller has already flipped followed. On error followed is set back to its
     * value before the tap: a failed unfollow (unfollow true) restores true and shows
     * error_unfollowing, a failed follow restores false and shows error_following.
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
            
            // Tagged with the adapter rather than the context, so these requests can be cancelled
            // apart from the list fetch.
            followUserRequest.setTag(UserInviteListAdapter.this);
            MainActivity.getRequestQueue(getContext()).add(followUserRequest);
        }
                
    }

	/**
	 * Header text follows the section id from getHeaderId: 0 for users of the app, 1 for contacts
	 * to invite.
	 */
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		
		View returnView = convertView;
        
        if (returnView == null) {
        	
        	LayoutInflater inflater = LayoutInflater.from(getContext());
        	returnView = inflater.inflate(R.layout.find_friends_from_contacts_fragment_header, parent, false);
        }
        
        TextView text = (TextView) returnView.findViewById(R.id.header_text);
        text.setTypeface(Configuration.getRegularTypeface(getContext()));
        if(getHeaderId(position) == 0){
        	text.setText(R.string.phone_contacts_using_kamio);
        } else {
        	text.setText(R.string.invite_other_contacts);
        }
        
		return returnView;
	}

	/**
	 * Only two section ids exist, and all users come before all invites, so each id forms a single
	 * run of rows under one sticky header.
	 */
	@Override
	public long getHeaderId(int position) {
		return position < userList.size() ? 0 : 1;
	}
    
}
