/*
 * Feeds an Android list with rows of seven view types: notifications, follows, collages,
 * collections, pending local uploads, and two kinds of ad rows. Rows come from two lists: the
 * not-yet-uploaded collages read from the ActiveAndroid table, which come first when
 * showPendingLocalCollages is set, and the server rows in notifications, which getItem indexes
 * after them. update picks updateActivities or updateCollages by feed type. Both share the single
 * request field, so one page load runs at a time, and getView calls update(true) near the end of
 * the list to load the next page. The first page of the activity, notification and following feeds
 * is cached per feed in SharedPreferences and read back by the constructor, and insertAdsToList
 * splices Facebook ad placeholders into each page. Like and favorite change the model before their
 * Volley request and restore it on error.
 */
package io.kam.studio.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.norvinex.adUnitJAR.sdk.AFAdSDK;
import com.norvinex.adUnitJAR.sdk.AFAdSDKSashimiView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import io.kam.app.R;
import io.kam.studio.AnalyticsHelper;
import io.kam.studio.Configuration;
import io.kam.studio.MainActivity;
import io.kam.studio.authentication.LoginActivity;
import io.kam.studio.editor.ImagePicker;
import io.kam.studio.models.AdSettings;
import io.kam.studio.models.Collage;
import io.kam.studio.models.Collection;
import io.kam.studio.models.Comment;
import io.kam.studio.models.LocalCollage;
import io.kam.studio.models.Sticker;
import io.kam.studio.models.UdonActivity;
import io.kam.studio.models.User;
import io.kam.studio.search.CollectionsAdapter;
import io.kam.studio.search.OnStickerSelectedListener;
import io.kam.studio.search.StickersAdapter;
import io.kam.studio.util.FadeInNetworkImageView;
import io.kam.studio.util.OnAdapterUpdateListener;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Item storage inherited from ArrayAdapter is not used. getCount, getItem and getView are
 * overridden to read notifications and pendingLocalCollages, so rows change only through those two
 * lists followed by notifyDataSetChanged.
 */
public class ActivityFeedAdapter extends ArrayAdapter<UdonActivity> {
	/**
	 * Raised by notification rows when the avatar image or avatar button is tapped. Collection
	 * rows also raise it, through the header they share with notification rows. The whole
	 * UdonActivity is passed, so the receiver can read its user.
	 */
	public interface OnNotificationItemActionListener {
		public void onNotificationUserClicked(UdonActivity notification);
	}

	/**
	 * Raised by collage rows (type 1). Each tap handler checks for a null listener first, so
	 * leaving this unset makes those taps do nothing.
	 */
	public interface OnCollageItemActionListener {
		/**
		 * Raised by the avatar image, the avatar button and the username text of a collage row.
		 */
		public void onCollageUserClicked(Collage collage);

		/**
		 * Raised from the clickable username span in the remix credit line.
		 */
		public void onCollageRemixUserClicked(Collage collage);

		/**
		 * Raised from the clickable, lowercased edit word in the remix credit line.
		 */
		public void onCollageRemixEditClicked(Collage collage);

		/**
		 * Raised when the likes summary text under a collage is tapped.
		 */
		public void onCollageLikesClicked(Collage collage);

		/**
		 * Raised by the comment button, but not for collages flagged is_local.
		 */
		public void onCollageCommentButtonClicked(Collage collage);

		public void onCollageActionRequireLogin();
	}

	/**
	 * Server rows in display order, placed after any pending local collages; ad placeholder rows
	 * live here too. A first-page load assigns a new list object to this field and later pages
	 * append to it, so code must read the field each time rather than keep the list.
	 */
	private ArrayList<UdonActivity> notifications = new ArrayList<UdonActivity>();
	/**
	 * Static, so it is shared by every adapter instance in the process. It holds the first item of
	 * the most recent successful first-page load of the notifications feed and stays null until
	 * one happens; other feed types do not write it.
	 */
	private static UdonActivity notificationsLastNotification;

	/**
	 * The trailing 'Z' is matched as literal text rather than read as a zone. That is why the
	 * constructor sets this format's time zone to UTC. Both the collage and the notification
	 * binders parse created_at with it.
	 */
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	/**
	 * Passed to the image picker when sharing or remixing a collage.
	 */
	Activity activity;
	/**
	 * Width in pixels for collage photos, which are laid out square, for the 16:9 Facebook ad
	 * image, and for the sashimi ad view.
	 */
	int imageWidth;
	
	/**
	 * The page load in flight, shared by updateActivities and updateCollages. While it is non-null
	 * both return without doing anything, so at most one page load runs at a time. Their response
	 * and error handlers set it back to null.
	 */
	private JsonObjectRequest request;
	/**
	 * The like or unlike request in flight; like cancels it before sending a new one.
	 */
	JsonObjectRequest likeRequest;
	/**
	 * The favorite or unfavorite request in flight; favorite cancels it before sending a new one.
	 */
	JsonObjectRequest favoriteRequest;
	/**
	 * When greater than zero, the gallery feed loads this user's collages instead of the general
	 * collage list.
	 */
	private final long user_id;
	/**
	 * When greater than zero, the gallery feed adds it to the URL as a collection_id filter.
	 */
	private final long collection_id;
	
	/**
	 * True only for NOTIFICATIONS_FEED. It selects the notifications endpoint and makes
	 * insertAdsToList return pages without ad rows.
	 */
	private final boolean onlyNotifications;
	/**
	 * Set by setOnlyNotification. While it is true, getView no longer starts the next page load.
	 */
	private boolean dontPaginate;

	/**
	 * One wrapper UdonActivity per LocalCollage whose remote_id is 0. updateLocalCollages rebuilds
	 * it, and its rows are shown above the server rows.
	 */
	private final ArrayList<UdonActivity> pendingLocalCollages = new ArrayList<UdonActivity>();

	/**
	 * When false, pending local rows are neither counted nor indexed, and updateLocalCollages does
	 * nothing at all, including its jsonCreatedCollage insertion.
	 */
	public boolean showPendingLocalCollages;
	/**
	 * Told when a page load starts (activity feeds only), when it finishes, and when it fails.
	 */
	public OnAdapterUpdateListener onAdapterUpdateListener;

	/**
	 * The single sashimi ad view this adapter holds. configureSashimiAdCell releases it and makes
	 * a new one when an ad row is bound while ads are available.
	 */
	private AFAdSDKSashimiView norvinexView;
	public CollectionsAdapter.OnCollectionItemActionListener onCollectionItemActionListener;
	public OnNotificationItemActionListener onNotificationItemActionListener;
	public OnCollageItemActionListener onCollageItemActionListener;
	/**
	 * Receives sticker taps and long presses from the sticker strips. Collage rows also use it for
	 * their login prompt.
	 */
	public OnStickerSelectedListener onStickerSelectedListener;
	public enum FEED_TYPE {ACTIVITY_FEED, NOTIFICATIONS_FEED, GALLERY_FEED, FOLLOWING_FEED, TOP_EDITS_FEED};
	/**
	 * Chooses the endpoint in update, the cache key, and whether the constructor reads a cached
	 * list.
	 */
	FEED_TYPE feedType = FEED_TYPE.ACTIVITY_FEED;
	/**
	 * Sent as the context parameter of the View: Collage event on each collage bind.
	 */
	public String eventContext = "unknown";

	/**
	 * Loaded Facebook native ads, keyed by adapter position, with each entry holding the ad under
	 * "ad" and the load time under "date". callForFacebookAd reuses an entry, so binding the same
	 * position again does not ask for a new ad.
	 */
	private HashMap<Integer,HashMap<String,Object>> facebookAds = new HashMap<Integer,HashMap<String,Object>>();
	/**
	 * The most recently requested or reused native ad. configureFacebookAdCell reads the title,
	 * call to action and image from this field, and onAdLoaded accepts a callback only for the ad
	 * stored here.
	 */
	private NativeAd facebookAd;
	/**
	 * Page number for the top edits URL. It starts at 1 and is reset to 1 when updateCollages runs
	 * without paginating.
	 */
	int nextPage = 1;

	/*
	 * Constructor
	 * */
	public ActivityFeedAdapter(Context context, int textViewResourceId, FragmentActivity activity, int imageWidth, FEED_TYPE feed_type,
            long user_id, long collection_id, boolean showPendingLocalCollages) {
		// Loads pending local rows. For the activity, notification and following feeds it also
		// fills the list from the cached copy of their last first page, so rows appear before the
		// first response. Gallery and top edits start empty, because only updateActivities calls
		// cacheNotifications.
		super(context, textViewResourceId);
		// Needed because the format treats the trailing Z as literal text; without it, created_at
		// would be read in the device's time zone.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		this.activity = activity;
		this.imageWidth = imageWidth;
		this.feedType = feed_type;
		this.user_id = user_id;
		this.collection_id = collection_id;
		this.onlyNotifications = (feed_type == FEED_TYPE.NOTIFICATIONS_FEED);
		this.showPendingLocalCollages = showPendingLocalCollages;
		// Runs while notifications is still empty and with null, so nothing is prepended. It fills
		// pendingLocalCollages only when showPendingLocalCollages is true.
		updateLocalCollages(null);
		if(feed_type != FEED_TYPE.GALLERY_FEED && feed_type != FEED_TYPE.TOP_EDITS_FEED){
			String cached = loadCachedNotifications(context, feed_type);

			if( cached != null ) {
			    Gson gson = new Gson();
			    try{
			    	// The anonymous TypeToken subclass carries the element type, so Gson builds
			    	// UdonActivity objects rather than maps. The cached text is the raw activities
			    	// array, so these rows carry no ad placeholders. A parse failure is swallowed
			    	// and leaves the empty list from the field initializer.
			    	notifications = gson.fromJson(cached, new TypeToken<ArrayList<UdonActivity>>(){}.getType());
			    }catch(Exception e){
				
			    }

			    // Gson returns null for a cached JSON null; this keeps getCount from dereferencing
			    // null.
			    if( notifications == null ) {
				    notifications = new ArrayList<UdonActivity>();
			    }
			}
		}
	}
	
	/**
	 * Replaces all server rows with this one item and sets dontPaginate, so binding the row does
	 * not load more. Pending local rows are still shown above it when enabled. A later
	 * update(false) replaces the list, but dontPaginate stays set.
	 */
	public void setOnlyNotification(UdonActivity notification){
		if(notifications == null){
			notifications = new ArrayList<UdonActivity>();
		}else{
			notifications.clear();
		}
		notifications.add(notification);
		dontPaginate = true;
		notifyDataSetChanged();
	}

    /**
     * Re-reads the collages with no server copy from the ActiveAndroid table. When
     * jsonCreatedCollage holds a Collage as JSON, it also puts that collage first among the server
     * rows as a collage.create item, so a newly created collage shows without a reload. Both steps
     * and the redraw happen only when showPendingLocalCollages is true. Malformed JSON is logged
     * and leaves the server rows as they were.
     */
    public void updateLocalCollages(String jsonCreatedCollage) {
    	if( showPendingLocalCollages ) {
			List<LocalCollage> locals = new Select()
			.from(LocalCollage.class)
			.where("remote_id = 0")
			.execute();
	
			// Cleared before refilling so repeated calls do not duplicate rows.
			pendingLocalCollages.clear();
			if( locals != null ) {
				for( LocalCollage local : locals ) {
					UdonActivity activity = new UdonActivity();
					activity.local_collage = local;
					pendingLocalCollages.add(activity);
				}
			}
	
			if(jsonCreatedCollage != null){
				try {
					Gson gson = new Gson();
					Collage collage = gson.fromJson(jsonCreatedCollage, Collage.class);
					if(collage != null){
						if(notifications == null){
							notifications = new ArrayList<UdonActivity>();
						}
						// The wrapper matches what updateCollages builds for each server collage,
						// so getItemViewType gives it type 1.
						UdonActivity activity = new UdonActivity();
						activity.collage = collage;
						activity.user = collage.user;
						activity.key = "collage.create";
						notifications.add(0, activity);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			notifyDataSetChanged();
    	}
	}

	/**
	 * Records the item only for the notifications feed; calls for other types are ignored.
	 */
	private static void setLastNotification(UdonActivity notification, FEED_TYPE type){
		if(type == FEED_TYPE.NOTIFICATIONS_FEED){
			notificationsLastNotification = notification;
		}
	}

	/**
	 * Returns the in-memory value from setLastNotification. It is null before a first page of
	 * notifications has loaded in this process, and for any other feed type.
	 */
	public static UdonActivity currentLastNotification(FEED_TYPE type){
		if(type == FEED_TYPE.NOTIFICATIONS_FEED){
			return notificationsLastNotification;
		}
		return null;
	}
	
	/**
	 * Gives the first item of a feed's last first page: the in-memory value when there is one,
	 * otherwise the first element of the cached JSON. It returns null when nothing is cached, the
	 * cache fails to parse, or the cached array is empty. For types other than NOTIFICATIONS_FEED
	 * the in-memory value is null, so the cache is read on each call.
	 */
	public static UdonActivity getLastNotification(Context context, FEED_TYPE type){
		if(currentLastNotification(type) == null){
			UdonActivity lastNotification = null;
			String cached = loadCachedNotifications(context, type);
			if( cached != null ) {
			    Gson gson = new Gson();
			    try{
				    ArrayList<UdonActivity> newNotifications = gson.fromJson(cached, new TypeToken<ArrayList<UdonActivity>>(){}.getType());
				    if(lastNotification == null){
				        if(newNotifications != null && newNotifications.size() > 0){
				        	lastNotification = newNotifications.get(0);
				    	}
				    }
			    }catch(Exception e){
			    	
			    }
			}
			
			return lastNotification;
		}else{
			return currentLastNotification(type);
		}
	}
	
	/**
	 * Pending local rows count only while showPendingLocalCollages is true. With 2 pending and 20
	 * server rows, the list has 22 rows.
	 */
	@Override
    public int getCount() {
		int count = notifications.size();
		count += showPendingLocalCollages ? pendingLocalCollages.size() : 0;
		return count; 
	}

	/**
	 * Maps a row to one of seven layouts. Pending local rows come first, so with 2 pending,
	 * positions 0 and 1 are type 4 and position 2 is the first server row. The key checks run
	 * before the trackable_type checks. Ad placeholders from insertAdsToList have an empty key, so
	 * they reach the fb check and get type 5.
	 */
	@Override
    public int getItemViewType(int position)
    {
		if( showPendingLocalCollages && position < pendingLocalCollages.size() ) {
			return 4; // local collages
		}

		UdonActivity item = getItem(position);

		if( item.key.equalsIgnoreCase("collage.create") ) {
		    return 1; //collage
		}

		if( item.key.equalsIgnoreCase("collection.create") ) {
		    return 2; //collections
		}

		if(item.key.equalsIgnoreCase("relationship.create")){
		    return 3; //following
		}
		
		// Rows whose key matched none of the three checks above fall through to here, and only
		// then does trackable_type pick an ad layout.
		if(item.trackable_type.equalsIgnoreCase("fb")){
		    return 5; //facebook
		}
		
		if(item.trackable_type.equalsIgnoreCase("norvinex")){
		    return 6; //norvinex
		}

		// Any other key, such as a like, a comment or a favorite, is drawn as a plain notification
		// row.
		return 0; //notifications
    }

    /**
     * Must be larger than the highest value getItemViewType returns, which is 6. ListView keeps a
     * recycle pool per type, so a recycled convertView already has the layout for its row's type.
     */
    @Override
    public int getViewTypeCount() {
        return 7;
    }

	/**
	 * Indexes the pending local rows first, then the server rows shifted by their count. With 3
	 * pending, position 5 returns notifications.get(2).
	 */
	@Override
    public UdonActivity getItem(int position) {
		if( showPendingLocalCollages ) {
			if( position < pendingLocalCollages.size() ) {
				return pendingLocalCollages.get(position);
			}
			return notifications.get(position - pendingLocalCollages.size());
		}
		return notifications.get(position);
	}

	/**
	 * Inflates a layout only when there is no recycled view, because a recycled view already
	 * belongs to the same view type. It then hands the row to the binder for its type.
	 */
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			// Types 0 and 3 share the notification layout; type 2 reaches the final else and gets
			// the collection layout.
			if(getItemViewType(position) == 0 || getItemViewType(position) == 3){
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.notification_item_layout, parent, false);

			}else{
				if(getItemViewType(position) == 1){
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.gallery_item_layout, parent, false);
					
				}else if(getItemViewType(position) == 4){
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.upload_item_layout, parent, false);
					
				}else if(getItemViewType(position) == 5){
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.facebook_ad_layout, parent, false);
					
				}else if(getItemViewType(position) == 6){
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.sashimi_ad_layout, parent, false);
					
				}else{
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.collection_item_layout, parent, false);

				}
			}
		}

		final UdonActivity notification = getItem(position);

		if( getItemViewType(position) == 2 ) {
			configureCollectionCell(notification, convertView);
		}
		else if( getItemViewType(position) == 1 ) {
	    	configureCollageCell(notification, notification.user, convertView);
		}
		else if( getItemViewType(position) == 4 ) {
			configureUploadCell(notification, convertView);
		}
		else if( getItemViewType(position) == 5 ) {
			// Ad rows are keyed by adapter position, which includes the offset of the pending
			// local rows.
			callForFacebookAd(convertView, position);
		}
		else if( getItemViewType(position) == 6 ) {
			configureSashimiAdCell((ViewGroup)convertView, position);
		}
		else {
			// Types 0 and 3 are bound here.
			configureNotificationCell(notification, convertView);
		}

		// Starts loading the next page when the row being bound is within 5 of the end. With 20
		// rows, binding position 15 triggers it. Repeated triggers are ignored while a request is
		// pending, and local collages are left as they are while the rows are laid out.
		if( !dontPaginate && (getCount() - position) <= 5) {
			update(true);
		}

        return convertView;
	}

	/**
	 * Shows a pending upload from its file on disk, decoding it at full size on each bind, with a
	 * delete button and an uploading or touch-to-upload caption.
	 */
	private void configureUploadCell(final UdonActivity notification, View convertView) {
		ImageView thumbnailImage = (ImageView)convertView.findViewById(R.id.thumbnail_image);
		final LocalCollage localCollage = notification.local_collage;
		Bitmap bitmap = BitmapFactory.decodeFile(localCollage.file_path);
		thumbnailImage.setImageBitmap(bitmap);

		TextView commentText = (TextView)convertView.findViewById(R.id.comment_text);
		ImageButton deleteButton = (ImageButton)convertView.findViewById(R.id.delete_button);
		// Delete sets remote_id to -1, saves, and reloads the local list. The row then disappears
		// because the query selects only remote_id 0.
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				localCollage.remote_id = -1L;
				localCollage.save();
				updateLocalCollages(null);
				AnalyticsHelper.track(getContext(), "Delete Collage");
				
			}});

		// While uploading, the delete button is hidden (INVISIBLE keeps its space), so a collage
		// in the middle of an upload cannot be withdrawn from this row.
		if( localCollage.uploading ) {
			commentText.setText(R.string.uploading);
			deleteButton.setVisibility(View.INVISIBLE);
		}
		else {
			commentText.setText(R.string.touch_to_upload);
			deleteButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Binds a collection row. configureNotificationCell first fills its sentence, avatars and
	 * time. Then come the collection name, the favorite and share buttons, and a horizontal
	 * sticker strip that loads the collection's stickers.
	 */
	private void configureCollectionCell(final UdonActivity notification, View convertView) {
    	final Collection collection = notification.collection;
    	configureNotificationCell(notification, convertView);

		TextView sticker_keywordText = (TextView)convertView.findViewById(R.id.sticker_keyword_text);
		sticker_keywordText.setTypeface(Configuration.getRegularTypeface(getContext()));
		// toUpperCase without a locale argument uses the device's default locale.
		sticker_keywordText.setText(collection.name.toUpperCase());

		TextView countText = (TextView)convertView.findViewById(R.id.sticker_count_text);
		countText.setTypeface(Configuration.getRegularTypeface(getContext()));
		countText.setText("" + collection.user.username);
		countText.setVisibility(View.GONE);

		countText.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				if(onCollectionItemActionListener != null){
					onCollectionItemActionListener.onCollectionUserClicked(collection);
				}
			}});

		Button addStickerButton = (Button)convertView.findViewById(R.id.add_sticker_collection_button);
		final ImageButton favoriteButton = (ImageButton)convertView.findViewById(R.id.favorite_button);
		
		// The selected state is set on each bind from collection.favorited, because a recycled
		// view may carry another collection's state.
		if( collection.favorited ) {
			favoriteButton.setSelected(true);
		}
		else {
			favoriteButton.setSelected(false);
		}
        // Sends the request for the opposite of the current state and flips the button and the
        // model at once. If favorited is true, favorite(collection, true) sends a DELETE, the
        // button deselects and favorited becomes false; favorite's error handler restores the flag
        // and redraws. Signed-out users are sent to onCollectionActionRequireLogin instead.
        favoriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				if(!LoginActivity.isAuthenticated(getContext())){
					if(onCollectionItemActionListener != null){
						onCollectionItemActionListener.onCollectionActionRequireLogin();
					}
				}else{			
					boolean selected = collection.favorited;
					if( selected ) {
						favorite(collection, true);
						favoriteButton.setSelected(false);
					}
					else {
						favorite(collection, false);
						favoriteButton.setSelected(true);
					}
					collection.favorited = !collection.favorited;
				}
			}});

	ImageButton shareButton = (ImageButton)convertView.findViewById(R.id.share_button);
	// Sharing is offered only when the server gave a share_url.
	if( collection.share_url != null ) {
		shareButton.setVisibility(View.VISIBLE);
	}
	else {
		shareButton.setVisibility(View.GONE);
	}
	shareButton.setOnClickListener(new View.OnClickListener() {
	@Override
	public void onClick(View v) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");

		// The shared text is the name, the word by, the owner's username and the share_url,
		// separated by spaces.
		sendIntent.putExtra(Intent.EXTRA_TEXT, 
				    collection.name + " by " + collection.user.username + " " + collection.share_url);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, 
				    collection.name);

		getContext().startActivity(Intent.createChooser(sendIntent, getContext().getString(R.string.share)));

		Map<String, String> params = new HashMap<String, String>();
		params.put("context","feed");
		params.put("collection_id", ""+collection.id);
		params.put("name", ""+collection.name);
		AnalyticsHelper.track(getContext(), "Share Collection", params);
		
		
	}});
		
		addStickerButton.setVisibility(View.GONE);
		final View stickerListLayout = convertView.findViewById(R.id.sticker_list_layout);
    	HListView stickersList = (HListView) convertView.findViewById(R.id.sticker_list);
    	// A fresh StickersAdapter on each bind, seeded with the stickers already on the model.
    	final StickersAdapter stickerAdapter = new StickersAdapter(getContext(), R.layout.search_result_item_layout, false, collection.stickers, false);
    	final ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.sticker_list_progress);
    	// Fetched stickers are stored back on the collection, so the next bind of this row starts
    	// with them. A failed fetch only hides the spinner.
    	stickerAdapter.updateListener = new StickersAdapter.OnStickersUpdateListener() {
			@Override
			public void onStickersUpdated(ArrayList<Sticker> stickers, boolean updatedLocally) {
				progress.setVisibility(View.GONE);
				collection.stickers = stickers;
			}

			@Override
			public void onStickersUpdateFailed(VolleyError error) {
				progress.setVisibility(View.GONE);
			}
    	};
    	stickersList.setAdapter(stickerAdapter);

		final ImageButton moreButton = (ImageButton)convertView.findViewById(R.id.more_button);
		// A long press hands the sticker and its collection to onStickerHeld and returns true.
		// That consumes the gesture, so the item click does not also fire.
		stickersList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if( onStickerSelectedListener != null )  {
					Sticker sticker = stickerAdapter.getItem(position);
	    			onStickerSelectedListener.onStickerHeld(sticker, null, false, collection);
	    			
	    			Map<String, String> params = new HashMap<String, String>();
	    			params.put("source", "Collection");
	    			params.put("sticker_id", "" + sticker.id);
	    			AnalyticsHelper.track(getContext(), "Add Sticker to Collection", params);
				}
				return true;
	        }
        });
    	// A tap passes the sticker to onStickerSelected; the analytics event is tracked even when
    	// no listener is set.
    	stickersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Sticker sticker = stickerAdapter.getItem(position);
				if(onStickerSelectedListener != null){
					onStickerSelectedListener.onStickerSelected(sticker, false);
				}

				Map<String, String> params = new HashMap<String, String>();
				params.put("source", "Collection");
				params.put("sticker_id", "" + sticker.id);
				AnalyticsHelper.track(getContext(), "Add Sticker to Collage", params);
				
	        }
        });
    	
    	// Toggles the expanded flag. Opening shows the strip and spinner and fetches the
    	// collection's stickers; closing hides them.
    	View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				collection.expanded = !collection.expanded;
				if( collection.expanded ) {
					stickerListLayout.setVisibility(View.VISIBLE);
					moreButton.setSelected(true);
					progress.setVisibility(View.VISIBLE);
					stickerAdapter.collectionStickers(collection.id);
				}
				else {
					stickerListLayout.setVisibility(View.GONE);
					moreButton.setSelected(false);
					progress.setVisibility(View.GONE);
				}
			}};
		moreButton.setOnClickListener(clickListener);
		
		// expanded is forced to true and the more button is hidden, so each bind takes the
		// expanded branch below: the strip shows and collectionStickers is asked for the
		// collection's stickers.
		collection.expanded = true;
		moreButton.setVisibility(View.GONE);

    	if( collection.expanded ) {
    		stickerListLayout.setVisibility(View.VISIBLE);
    		moreButton.setSelected(true);
			progress.setVisibility(View.VISIBLE);
    		stickerAdapter.collectionStickers(collection.id);
    	}
    	else {
    		stickerListLayout.setVisibility(View.GONE);
    		moreButton.setSelected(false);
			progress.setVisibility(View.GONE);
    	}
	}

	/**
	 * Binds a collage row: avatar and username, remix credit, likes, the photo with reload and
	 * double-tap like, the time, share, flag, remix, comment and delete buttons, the sticker
	 * strip, and up to five comments. The user argument is used only for the avatar; the username
	 * text reads collage.user.
	 */
	private void configureCollageCell(final UdonActivity notification, User user, View convertView) {
		final Collage collage = notification.collage;

    	FadeInNetworkImageView avatarImage = (FadeInNetworkImageView)convertView.findViewById(R.id.avatar_image);
    	avatarImage.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
            	Log.i("GALLERY", "CLICK");
            	if(onCollageItemActionListener != null){
            		onCollageItemActionListener.onCollageUserClicked(collage);
            	}
            }
    	});
    	
		Button avatarButton = (Button)convertView.findViewById(R.id.avatar_button);
		avatarButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
            	Log.i("GALLERY", "CLICK");
            	if(onCollageItemActionListener != null){
            		onCollageItemActionListener.onCollageUserClicked(collage);
            	}
            }
		});

		// A recycled row keeps its old image unless it is cleared, so a missing avatar sets the
		// drawable to null.
		if( user != null && user.avatar_url != null ) {
			avatarImage.setImageUrl(user.avatar_url, MainActivity.getImageLoader(getContext()));
		}
		else {
			avatarImage.setImageDrawable(null);
		}

		TextView remixCreditText = (TextView)convertView.findViewById(R.id.remix_credit_text);
   		// Shown only for a remix whose parent collage and parent user are known. Otherwise it is
   		// hidden and emptied, so a recycled row does not keep an old credit.
   		if(collage.parent_collage_id != 0 && collage.parent_collage_user != null){
   			remixCreditText.setVisibility(View.VISIBLE);

   			String edit = getContext().getString(R.string.edit).toLowerCase(Locale.getDefault());
   			// The text joins remix_credit, the lowercased edit word, the by string and the parent
   			// user's username, separated by spaces. The two spans below make the edit word and the
   			// username tappable.
   			String remixCredit = getContext().getString(R.string.remix_credit) + " " + edit + " " + getContext().getString(R.string.by) + " " + collage.parent_collage_user.username;
			SpannableString spanString = new SpannableString(remixCredit);

			MyClickableSpan editClick = new MyClickableSpan(getContext().getResources().getColor(R.color.white)) {
				@Override
				public void onClick(View tv) {
					if(onCollageItemActionListener != null){
						onCollageItemActionListener.onCollageRemixEditClicked(collage);
					}
				}
			};
			MyClickableSpan userClick = new MyClickableSpan(getContext().getResources().getColor(R.color.white)) {
				@Override
				public void onClick(View tv) {
					if(onCollageItemActionListener != null){
						onCollageItemActionListener.onCollageRemixUserClicked(collage);
					}
				}
			};
			// indexOf returns the first occurrence of each word in the assembled text, and the
			// span is placed there.
			int indexOfStart = remixCredit.indexOf(edit);
			spanString.setSpan(editClick, indexOfStart, indexOfStart + edit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			indexOfStart = remixCredit.indexOf(collage.parent_collage_user.username);
			spanString.setSpan(userClick, indexOfStart, indexOfStart + collage.parent_collage_user.username.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);		
			
			remixCreditText.setText(spanString);
			// LinkMovementMethod routes taps inside the TextView to its ClickableSpan objects.
			remixCreditText.setMovementMethod(LinkMovementMethod.getInstance());
			
    	}else{
    		remixCreditText.setVisibility(View.GONE);
    		remixCreditText.setText("");
    	}

		final TextView likesText = (TextView)convertView.findViewById(R.id.likes_text);
		likesText.setTypeface(Configuration.getRegularTypeface(getContext()));
		// A count of zero blanks the text rather than calling setLikesText.
		if( collage.likes_counter > 0 ) {
	        setLikesText(getContext(), collage, likesText);
		}
		else {
			likesText.setText("");
		}

		likesText.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				if(onCollageItemActionListener != null){
					onCollageItemActionListener.onCollageLikesClicked(collage);
				}
			}});

        final ImageButton likeButton = (ImageButton) convertView.findViewById(R.id.like_button);

        if( collage.liked ) {
        	likeButton.setSelected(true);
        }
        else {
        	likeButton.setSelected(false);
        }
        // Skipped for local collages. When signed in, the current liked state is passed as
        // removeLike, so a liked collage is unliked. like adjusts likes_counter before it returns;
        // liked is then flipped here and setLikesText redraws at once. With liked false and a
        // counter of 3, the text is rebuilt for 4 likes before the server answers.
        likeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!collage.is_local){
					if(!LoginActivity.isAuthenticated(getContext())){
						// The login prompt for this row goes through onStickerSelectedListener,
						// not onCollageItemActionListener.
						if(onStickerSelectedListener != null){
							onStickerSelectedListener.onStickerActionRequireLogin();
						}
					}else{
						Map<String, String> params = new HashMap<String, String>();
        				if( collage.liked ) {
        	    			like(collage, true, likesText);
        	    			likeButton.setSelected(false);

        	    			params.put("id", collage.id + "");
        	    			AnalyticsHelper.track(getContext(), "Un-Like Collage", params);
        				}else{
        	    			like(collage, false, likesText);
        	    			likeButton.setSelected(true);


        	    			params.put("id", collage.id + "");
        	    			AnalyticsHelper.track(getContext(), "Like Collage", params);
        				}
        				collage.liked = !collage.liked;
        				setLikesText(getContext(), collage, likesText);
					}
				}
			}
		});

    	final ProgressBar progressBar = (ProgressBar)convertView.findViewById(R.id.photo_progress);
    	final ImageButton photoReload = (ImageButton)convertView.findViewById(R.id.photo_reload);
    	// Each bind starts with the spinner showing and the reload button hidden; the load-failure
    	// callback swaps the two.
    	progressBar.setVisibility(View.VISIBLE);
    	photoReload.setVisibility(View.INVISIBLE);

    	final FadeInNetworkImageView photo = (FadeInNetworkImageView)convertView.findViewById(R.id.photo_image);
    	photo.listener = new FadeInNetworkImageView.FadeInNetworkImageViewListener() {
			@Override
            public void onImageViewLoadSuccess(FadeInNetworkImageView view) {
	    		photoReload.setVisibility(View.INVISIBLE);
			}
			@Override
            public void onImageViewLoadFailure(FadeInNetworkImageView view) {
	    		progressBar.setVisibility(View.INVISIBLE);
	    		photoReload.setVisibility(View.VISIBLE);
			}
		};

		// Double tap only adds a like and never removes one; an already liked collage just shows
		// the toast. The full redraw rebuilds the likes text from the new counter.
		photo.initializeDoubleTapDetector();
    	photo.onDoubleTapListener = new FadeInNetworkImageView.OnDoubleTapListener() {
			@Override
            public void onDoubleTap(View view) {
				if(!LoginActivity.isAuthenticated(getContext())){
					if(onStickerSelectedListener != null){
						onStickerSelectedListener.onStickerActionRequireLogin();
					}
				}else{
					if(!collage.liked){
						like(collage, false, likesText);
						likeButton.setSelected(true);
						collage.liked = true;
					}
					Toast.makeText(getContext(), R.string.liked, Toast.LENGTH_SHORT).show();
					ActivityFeedAdapter.this.notifyDataSetChanged();
				}
			}
		};

    	// Square: both sides are imageWidth pixels.
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageWidth, imageWidth);
    	photo.setLayoutParams(params);

		// A local collage comes from photo_path on disk: the file URL is set, then the decoded
		// bitmap. A remote collage uses animated_url, with the third argument true, only when
		// is_animated is set and the URL is non-empty; otherwise it uses photo_url.
		if( collage.is_local ) {
			Bitmap bitmap = BitmapFactory.decodeFile(collage.photo_path);
			photo.setImageUrl("file://" + collage.photo_path, MainActivity.getImageLoader(getContext()));
			photo.setImageBitmap(bitmap);
		}
		else {
			if( collage.is_animated && collage.animated_url != null && collage.animated_url.length() > 0 ) {
				photo.setImageUrl(collage.animated_url, MainActivity.getImageLoader(getContext()), true);
			}
			else {
				photo.setImageUrl(collage.photo_url, MainActivity.getImageLoader(getContext()));
			}
		}

		// Brings the spinner back, then repeats the same choice of source as the first load.
		photoReload.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				progressBar.setVisibility(View.VISIBLE);
				photoReload.setVisibility(View.INVISIBLE);

				if( collage.is_local ) {
					Bitmap bitmap = BitmapFactory.decodeFile(collage.photo_path);
					photo.setImageUrl("file://" + collage.photo_path, MainActivity.getImageLoader(getContext()));
					photo.setImageBitmap(bitmap);
				}
				else {
					if( collage.is_animated && collage.animated_url != null && collage.animated_url.length() > 0 ) {
						photo.setImageUrl(collage.animated_url, MainActivity.getImageLoader(getContext()), true);
					}
					else {
						photo.setImageUrl(collage.photo_url, MainActivity.getImageLoader(getContext()));
					}
				}
			}
		});

        TextView username = (TextView) convertView.findViewById(R.id.username_text);
        username.setTypeface(Configuration.getRegularTypeface(getContext()));
        username.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
            	if(onCollageItemActionListener != null){
            		onCollageItemActionListener.onCollageUserClicked(collage);
            	}
            }
        });
		avatarImage.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
            	if(onCollageItemActionListener != null){
            		onCollageItemActionListener.onCollageUserClicked(collage);
            	}
            }
		});

        username.setText(collage.user.username);

        TextView timeText = (TextView) convertView.findViewById(R.id.time_text);
        timeText.setTypeface(Configuration.getRegularTypeface(getContext()));
        Date now = new Date();

        // Relative to now with a minimum resolution of 0 and abbreviated units. An unparsable
        // created_at leaves the text empty, and a null one shows the now string.
        String commentDateString = "";
        if( collage.created_at != null ) {
			try {
				Date commentDate = format.parse(collage.created_at);
	            CharSequence commentDateCharSequence = DateUtils.getRelativeTimeSpanString(
	            		commentDate.getTime(),
	            		now.getTime(),
	            		0,
	            		DateUtils.FORMAT_ABBREV_RELATIVE);
	            commentDateString = commentDateCharSequence.toString();
			} catch (ParseException e) {
				e.printStackTrace();
			}
	        timeText.setText(commentDateString);
        }
        else {
        	timeText.setText(R.string.now);
        }

        // Shares whatever bitmap the photo view holds at that moment. If none can be read yet,
        // nothing is shared, but the event is still tracked.
        ImageButton shareButton = (ImageButton)convertView.findViewById(R.id.share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {

				Bitmap bitmap = ImagePicker.bitmapFromRemoteImageView(getContext(), photo);

				if (bitmap != null) {
					Uri collageUri = ImagePicker.saveTemporaryBitmap(getContext(), bitmap);
					ImagePicker.shareImage(activity, collageUri, "", "");
				}
				Map<String, String> params = new HashMap<String, String>();
				params.put("context","feed");
				AnalyticsHelper.track(getContext(), "Share Collage", params);
			}
		});

        ImageButton flagButton = (ImageButton) convertView.findViewById(R.id.flag_button);
        // Local collages cannot be flagged. For a signed-in user this opens the confirmation
        // dialog; the Flag Collage event is tracked when the dialog opens, before the user
        // confirms.
        flagButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				if(!collage.is_local){
					if(!LoginActivity.isAuthenticated(getContext())){
						if(onStickerSelectedListener != null){
							onStickerSelectedListener.onStickerActionRequireLogin();
						}
					}else{
						confirmflagCollage(collage);
						Map<String, String> params = new HashMap<String, String>();
						params.put("context","feed");
						AnalyticsHelper.track(getContext(), "Flag Collage", params);
						
					}
				}
			}});

		Button remixButton = (Button)convertView.findViewById(R.id.remix_button);
		remixButton.setTypeface(Configuration.getRegularTypeface(getContext()));
		// Takes the current frame when the photo is an animated GIF, otherwise the displayed
		// bitmap. It saves that to a temporary file and opens the picker with parent_collage_id,
		// so the new creation is linked to this collage. Nothing happens if no bitmap is
		// available.
		remixButton.setOnClickListener(new View.OnClickListener() {
                @Override
	    			public void onClick(View v) {
                                    Bitmap bitmap = null;
                                    if(photo.getDrawable()!= null && photo.getDrawable()  instanceof GifDrawable){
                                        GifDrawable gif = (GifDrawable) photo.getDrawable();

                                        bitmap = gif.getCurrentFrame();
                                    }else{
                                        bitmap = ImagePicker.bitmapFromRemoteImageView(getContext(), photo);
                                    }

                                    if (bitmap != null) {
                                        Uri imageUri = ImagePicker.saveTemporaryBitmap(getContext(), bitmap);
										Map<String, String> params = new HashMap<String, String>();
										params.put("parent_collage_id", "" + collage.id);
					    			    ImagePicker.startWithUri(activity, imageUri, params);
										Map<String, String> sourceParams = new HashMap<String, String>();
										sourceParams.put("source", "Remix");
										AnalyticsHelper.track(getContext(), "Start Creation", sourceParams);
                                    }
	    		}
           });
		
		ImageButton commentButton = (ImageButton) convertView.findViewById(R.id.comment_button);
		// Opening comments is skipped for local collages.
		commentButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				if(!collage.is_local){
					if(onCollageItemActionListener != null){
						onCollageItemActionListener.onCollageCommentButtonClicked(collage);
					}
				}
			}
		});


    	ImageButton deleteButton = (ImageButton) convertView.findViewById(R.id.delete_button);
    	User session = LoginActivity.session(getContext());
    	// The delete button appears only on the signed-in user's own server collages. With no
    	// session, no author, a local collage or another author, it is hidden.
    	if( collage.is_local || session == null || collage.user == null || session.getId() != collage.user.getId() ) {
        	deleteButton.setVisibility(View.GONE);
    	}
    	else {
        	deleteButton.setVisibility(View.VISIBLE);
	        deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
	            public void onClick(View v) {
	                deleteCollage(notification);
				}});
    	}

    	HListView stickersList = (HListView) convertView.findViewById(R.id.sticker_list);
    	// The strip is shown only when the collage has stickers.
    	if(collage.stickers != null && collage.stickers.size() > 0){
    		stickersList.setVisibility(View.VISIBLE);
	    	final StickersAdapter stickerAdapter = new StickersAdapter(
	    			getContext(),
	    			R.layout.search_result_item_layout,
	    			false,
	    			collage.stickers,
	    			false);
	    	stickersList.setAdapter(stickerAdapter);
	    	stickersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
	    			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Sticker sticker = stickerAdapter.getItem(position);
                    if(onStickerSelectedListener != null){
                    	onStickerSelectedListener.onStickerSelected(sticker, false);
                    }

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("source", "Collage");
                	params.put("sticker_id", "" + sticker.id);
                    AnalyticsHelper.track(getContext(), "Add Sticker to Collage", params);
                    
	    		}
	    	});
	    	// Unlike the collection strip, a long press here passes null as the collection.
	    	stickersList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					if(onStickerSelectedListener != null){
						Sticker sticker = stickerAdapter.getItem(position);
						onStickerSelectedListener.onStickerHeld(sticker, null, false, null);
						 Map<String, String> params = new HashMap<String, String>();
		                    params.put("source", "Collage");
		                	params.put("sticker_id", "" + sticker.id);
		                    AnalyticsHelper.track(getContext(), "Add Sticker to Collection", params);
					}
					return true;
		        }
	        });
    	}else{
    		stickersList.setVisibility(View.GONE);
    	}

		View likesLayoutGroup = convertView.findViewById(R.id.likes_layout_group);
		// Hidden when the user has not liked the collage and the likes list is missing or empty,
		// even if likes_counter is above zero.
		if( !collage.liked && (collage.likes == null || collage.likes.size() <= 0) ) {
			likesLayoutGroup.setVisibility(View.GONE);
		}
		else {
			likesLayoutGroup.setVisibility(View.VISIBLE);
		}

		View commentsLayoutGroup = convertView.findViewById(R.id.comments_layout_group);
		if( collage.comments == null || collage.comments.size() <= 0 ) {
			commentsLayoutGroup.setVisibility(View.GONE);
		}
		else {
			commentsLayoutGroup.setVisibility(View.VISIBLE);
		}

		LinearLayout commentsLayout = (LinearLayout)convertView.findViewById(R.id.comments_layout);
		// Cleared first, because a recycled row still holds the previous collage's comment views.
		commentsLayout.removeAllViews();
		
		if( collage.comments != null && collage.comments.size() > 0 ) {
			int minIndex = 0;
			
			// only the last 5 comments are shown
			if( collage.comments.size() > 5 ) {
				minIndex = collage.comments.size() - 5;
			}
			
			// With 8 comments, minIndex is 3, so indices 3 to 7 are inflated in list order.
			for( int i = minIndex; i < collage.comments.size(); i++ ) {
				Comment comment = collage.comments.get(i);
				View commentView = LayoutInflater.from(getContext()).inflate(R.layout.gallery_comment_item_layout, commentsLayout, false);
				TextView commentText = (TextView)commentView.findViewById(R.id.comment_text);
				commentText.setTextColor(getContext().getResources().getColor(R.color.white));
				commentText.setText(comment.username + ": " + comment.body);
				commentsLayout.addView(commentView);
			}
		}
		
    	// Tracked on every bind, so a row scrolled back into view is counted again.
    	Map<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("context", eventContext);
		AnalyticsHelper.track(getContext(), "View: Collage", eventParams);
	}

    /**
     * Builds the text username: body with a MyClickableSpan over the username, which draws it in
     * white and bold without an underline.
     */
    public SpannableString formatCommentForLinks(Comment comment){
		SpannableString spanString = new SpannableString(comment.username + ": " + comment.body);
		
		MyClickableSpan userClick = new MyClickableSpan(getContext().getResources().getColor(R.color.white)) {
			@Override
			public void onClick(View tv) {
			}
		};
		
		spanString.setSpan(userClick, 0, comment.username.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spanString;
	}
	
    /**
     * A ClickableSpan with a fixed text color, the app's bold typeface and no underline. Callers
     * override onClick with the tap action.
     */
    class MyClickableSpan extends ClickableSpan
    {
    	int color;
    	public MyClickableSpan(int c)
    	{
    		super();
    		color = c;
    	}
    	
		@Override
    	public void onClick(View tv) {

        }
		
		@Override 
	    public void updateDrawState(TextPaint ds) {
	        ds.setColor(color);
	        ds.setTypeface(Configuration.getBoldTypeface(getContext()));
	        ds.setUnderlineText(false); // set to false to remove underline
	    } 
	}
	
	/**
	 * Asks for confirmation, then removes the row from the list and redraws before the server call
	 * completes. If the server call fails, only a toast appears and the row is not put back.
	 */
	protected void deleteCollage(final UdonActivity notification) {
		AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
		alertDialog.setTitle(getContext().getString(R.string.delete_picture));
		alertDialog.setMessage(getContext().getString(R.string.delete_confirmation_message));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.delete), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {  
				notifications.remove(notification);
                delete(notification.collage);
                notifyDataSetChanged();
			} 
		}); 

		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {    
			} 
		}); 

		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.show();
	}
	
	/**
	 * Sends a DELETE for the collage. Nothing is sent unless there is a session with a nonzero id
	 * and a collage with a nonzero id. The success response is ignored.
	 */
	public void delete(final Collage collage) {
		final User session = LoginActivity.session(getContext());

		if( session != null && session.getId() != 0 && collage != null && collage.id != 0 ) {
			String url = "https://api.collage-app.example/api/collages/" + collage.id + ".json?apikey=YOUR_API_KEY&auth_token=" + session.auth_token;

		    StringRequest request = new StringRequest(Request.Method.DELETE, url,
		            new Response.Listener<String>() {
			            @Override
			            public void onResponse(String response) {
			            }
		            },
		            new Response.ErrorListener() {
			            @Override
			            public void onErrorResponse(VolleyError error) {
			            	Toast.makeText(getContext(), R.string.error_delete_collage, Toast.LENGTH_SHORT).show();
			            }
		            });
		    request.setTag(getContext());
		    MainActivity.getRequestQueue(getContext()).add(request);
		}
	}

	/**
	 * Callers check sign-in first, because session is dereferenced without a null check.
	 * removeFromFavorite picks DELETE, otherwise POST, against the collection's favorite endpoint.
	 * The caller has already flipped collection.favorited and the button, so success only clears
	 * favoriteRequest.
	 */
	public void favorite(final Collection collection, final boolean removeFromFavorite) {
    	final User session = LoginActivity.session(getContext());
    	
    	// Volley delivers no response to a cancelled request, so when taps come quickly only the
    	// newest request's handlers run.
    	if( favoriteRequest != null ) {
    		favoriteRequest.cancel();
    		favoriteRequest = null;
    	}

    	String apiPath = "https://api.collage-app.example/api/collections/" + collection.id + "/favorite.json";
    	String url = apiPath + "?apikey=YOUR_API_KEY&auth_token="+session.auth_token;
    	
    	favoriteRequest = new JsonObjectRequest(
    			removeFromFavorite ? Request.Method.DELETE : Request.Method.POST,
				url,
				null,
    			new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.i("FAVORITE", " " + response.toString());
						favoriteRequest = null;
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Restores the model flag to its state before the tap, and redraws
						// so the button shows it again.
						if( removeFromFavorite ) {
							Toast.makeText(getContext(), getContext().getString(R.string.error_removing_favorites), Toast.LENGTH_SHORT).show();
							collection.favorited = true;
						}
						else {
							Toast.makeText(getContext(), getContext().getString(R.string.error_adding_favorites), Toast.LENGTH_SHORT).show();
							collection.favorited = false;
						}
						ActivityFeedAdapter.this.notifyDataSetChanged();
						Log.i("FAVORITE", " ERROR ");
						favoriteRequest = null;
					}
				}
		);
    	favoriteRequest.setTag(getContext());
		MainActivity.getRequestQueue(getContext()).add(favoriteRequest);
    }

    /**
     * Shows the report confirmation only to a signed-in user; anyone else gets no dialog.
     * Confirming calls flagCollage.
     */
    public void confirmflagCollage(final Collage collage){
    	if(LoginActivity.isAuthenticated(getContext())){
    		AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
			alertDialog.setTitle(getContext().getString(R.string.confirm_flag));
			alertDialog.setMessage(getContext().getString(R.string.confirm_flag_description));
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.okay), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {  
					flagCollage(collage);
				} 
			}); 

			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {    
				} 
			}); 

			alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.show();
    	}
	}

	/**
	 * POSTs a report for the collage when there is a session, and shows a confirmation toast on
	 * success.
	 */
	private void flagCollage(final Collage collage){
		final User session = LoginActivity.session(getContext());
		if(session != null){
			String url = "https://api.collage-app.example/api/collages/" + collage.id + "/report.json?apikey=YOUR_API_KEY&auth_token=" + session.auth_token;
		
			StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
			    @Override
                    public void onResponse(String response) {
			    	Toast.makeText(getContext(), R.string.confirm_flag_confirmation, Toast.LENGTH_SHORT).show();
			    }
		    },
                    new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // An error with a body is read as JSON and its message field is shown. A
                        // body that is not JSON or has no message, or an error without a body,
                        // falls back to the generic flag error text. new String(byte[]) decodes
                        // with the platform default charset.
                        if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                            try {
                                String errorString = new String(error.networkResponse.data);
                                Log.i("LOGIN", "ERROR: " + errorString);
                                JSONObject errorObject = new JSONObject(errorString);
                                Toast.makeText(getContext(), errorObject.getString("message"), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getContext(), R.string.error_confirm_flag, Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            Toast.makeText(getContext(), R.string.error_confirm_flag, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            );
			request.setTag(getContext());
			MainActivity.getRequestQueue(getContext()).add(request);
	    }
	}

    /**
     * Changes likes_counter before sending, so the caller can redraw at once, then POSTs a like or
     * DELETEs it depending on removeLike. Like favorite, it needs a signed-in caller, because
     * session is dereferenced without a null check. On success the server's counter replaces the
     * local guess; on failure both liked and the counter are put back.
     */
    public void like(final Collage collage, final boolean removeLike, final TextView likeText) {
    	final User session = LoginActivity.session(getContext());
    	
    	if( likeRequest != null ) {
    		likeRequest.cancel();
    		likeRequest = null;
    	}

    	String apiPath = "https://api.collage-app.example/api/collages/" + collage.id + "/like.json";

		if( removeLike ) {
			// Example: removeLike true with likes_counter 5 makes it 4 now, and the error handler
			// adds 1 back to restore 5.
			collage.likes_counter--;
		}
		else {
			collage.likes_counter++;
		}

    	String url = apiPath + "?apikey=YOUR_API_KEY&auth_token="+session.auth_token;
    	likeRequest = new JsonObjectRequest(
    			removeLike ? Request.Method.DELETE : Request.Method.POST,
				url,
				null,
    			new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.i("LIKE", " " + response.toString());
						likeRequest = null;
						try{
							// If the response has no counter, the local guess stays; either way
							// the list is redrawn.
							collage.likes_counter = response.getInt("counter");
							}catch(JSONException e){
								e.printStackTrace();
							}
						notifyDataSetChanged();
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// liked goes back to its value before the tap, since the caller had
						// already flipped it.
						if( removeLike ) {
							Toast.makeText(getContext(), getContext().getString(R.string.error_unliking), Toast.LENGTH_SHORT).show();
							collage.liked = true;
						}
						else {
							Toast.makeText(getContext(), getContext().getString(R.string.error_liking), Toast.LENGTH_SHORT).show();
							collage.liked = false;
						}
						Log.i("LIKE", " ERROR ");
						likeRequest = null;

						// undo the optimistic counter change
						collage.likes_counter += removeLike ? 1 : -1;
						notifyDataSetChanged();
					}
				}
		);
    	likeRequest.setTag(getContext());
		MainActivity.getRequestQueue(getContext()).add(likeRequest);
    }

    /**
     * Picks the sentence from the activity key, fills the thumbnail and the actor's avatar, wires
     * the avatar taps, and shows the time relative to now. An unknown key is shown through the
     * please-update string with the key inserted.
     */
    private void configureNotificationCell(final UdonActivity notification, View convertView) {
        TextView text = (TextView) convertView.findViewById(R.id.notification_text);
        text.setTypeface(Configuration.getRegularTypeface(getContext()));

        if( notification.key.equalsIgnoreCase("collage.like") ){
        	text.setText(getContext().getString(R.string.notification_liked_collage, notification.user.username));
        }
        else if( notification.key.equalsIgnoreCase("collage.comment") ){
        	text.setText(getContext().getString(R.string.notification_commented_collage, notification.user.username, notification.parameters.body));
        }
        else if( notification.key.equalsIgnoreCase("collection.create") ){
        	text.setText(getContext().getString(R.string.notification_created_collection, notification.user.username));
        }
        else if( notification.key.equalsIgnoreCase("relationship.create") ){
        	text.setText(getContext().getString(R.string.notification_is_following, notification.user.username, notification.recipient_user.username));
        }
        else if( notification.key.equalsIgnoreCase("collection.favorite") ){
        	text.setText(getContext().getString(R.string.notification_starred_collection, notification.user.username, notification.collection.name));
        }
        else if( notification.key.equalsIgnoreCase("collection.comment") ){
        	text.setText(getContext().getString(R.string.notification_commented_collection, notification.user.username, notification.collection.name));
        }
        else {
		 text.setText(getContext().getString(R.string.notification_please_update, notification.key));
        }

        FadeInNetworkImageView thumbnailImage = (FadeInNetworkImageView)convertView.findViewById(R.id.thumbnail_image);

        // Follow rows show the followed user's avatar as the thumbnail; all other rows show the
        // collage thumbnail. Either is cleared when missing, so a recycled row does not keep an
        // old image.
        if(notification.key.equalsIgnoreCase("relationship.create"))
        {
          if(notification.recipient_user != null && notification.recipient_user.avatar_url != null)
            thumbnailImage.setImageUrl(notification.recipient_user.avatar_url, MainActivity.getImageLoader(getContext()));
            else
          thumbnailImage.setImageDrawable(null);

          }
        else
        {
          if(notification.collage != null && notification.collage.thumbnail_url != null)
              thumbnailImage.setImageUrl(notification.collage.thumbnail_url, MainActivity.getImageLoader(getContext()));
                else
          thumbnailImage.setImageDrawable(null);

        }

        FadeInNetworkImageView avatarImage = (FadeInNetworkImageView)convertView.findViewById(R.id.avatar_image);
        if( notification.user != null && notification.user.avatar_url != null ) {
        	avatarImage.setImageUrl(notification.user.avatar_url, MainActivity.getImageLoader(getContext()));
        }
        else {
        	avatarImage.setImageDrawable(null);
        }

        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onNotificationItemActionListener != null){
                	onNotificationItemActionListener.onNotificationUserClicked(notification);
                }
            }
        });
    	
		Button avatarButton = (Button)convertView.findViewById(R.id.avatar_button);
		avatarButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
	           if(onNotificationItemActionListener != null){
	        	   onNotificationItemActionListener.onNotificationUserClicked(notification);
	            }
	        }
		});
        
        TextView timeText = (TextView) convertView.findViewById(R.id.time_text);
        timeText.setTypeface(Configuration.getRegularTypeface(getContext()));
        Date now = new Date();

        String commentDateString = "";
        // Same rule as collage rows: an unparsable date leaves the text empty, and a null one
        // shows the now string.
        if( notification.created_at != null ) {
			try {
				Date commentDate = format.parse(notification.created_at);
	            CharSequence commentDateCharSequence = DateUtils.getRelativeTimeSpanString(
	            		commentDate.getTime(),
	            		now.getTime(),
	            		0,
	            		DateUtils.FORMAT_ABBREV_RELATIVE);
	            commentDateString = commentDateCharSequence.toString();
			} catch (ParseException e) {
				e.printStackTrace();
			}
	        timeText.setText(commentDateString);
        }
        else {
        	timeText.setText(R.string.now);
        }
    }

    /**
     * Builds the likes summary from likes_counter, liked and the likes list. With liked true, a
     * likes list holding the session user, A and B, and a counter of 5, countUsed reaches 3 and
     * the text is the by string, then You, A, B and 2 others.
     */
    public static void setLikesText(Context context, Collage collage, TextView view) {
		if( collage.likes_counter <= 0 ) {
			if( !collage.liked ) {
				view.setText("");
				return;
			}
			else {
				view.setText(context.getString(R.string.you) + " " + context.getString(R.string.liked_this_photo));
			}
		}

		// The session user is skipped in the loop because, when liked is set, they are already
		// named as You; countUsed counts the names shown.
		if( collage.likes != null ) {
			int countUsed = 0;
			String liked = "";
			User session = LoginActivity.session(context);

			if( collage.liked ) {
				liked += context.getString(R.string.you);
				countUsed++;
			}

			for( User like : collage.likes ) {
				if( session == null || session.getId() != like.getId() ) {
	    			if( countUsed > 0 ) {
	    				liked += ", ";
	    			}
					liked += like.username;
					countUsed++;
				}
			}

			// Only the likes beyond the named users go into the others count. When the names cover
			// the counter, only the names are shown.
			if( collage.likes_counter - countUsed > 0 ) {
				view.setText(context.getString(R.string.by) + " " + liked + " and " + (collage.likes_counter - countUsed) + " " + context.getString(R.string.others));
			}
			else {
				view.setText(context.getString(R.string.by) + " " + liked);
			}
		}
		else if( collage.liked ) {
			// The counter includes the session user, who is shown as "You".
			view.setText(context.getString(R.string.by) + " " + context.getString(R.string.you) + " and " + (collage.likes_counter - 1) + " " + context.getString(R.string.others));
		}
		else {
			// With no likes list and no like from the user, only the number follows the by string.
			view.setText(context.getString(R.string.by) + " " + collage.likes_counter);
		}
    }

	/**
	 * Reloads pending local collages before fetching the first page from the server.
	 */
	public void update(boolean paginate){
		if( !paginate ) updateLocalCollages(null);
		// Gallery and top edits load collages; the activity, notification and following feeds load
		// activities.
		if( feedType == FEED_TYPE.GALLERY_FEED || feedType == FEED_TYPE.TOP_EDITS_FEED ) {
			updateCollages(paginate);
		}
		else {
			updateActivities(paginate);
		}
	}

	/**
	 * Loads a page of the activity, following or notifications feed. A refresh replaces the rows,
	 * records the first item for the notifications feed and caches the raw activities JSON; a next
	 * page is appended. In both cases insertAdsToList splices ad rows in first.
	 */
	private void updateActivities(final boolean nextPage){
		final User session = LoginActivity.session(getContext());

		if( request == null ){

			String apiPath;
			// onlyNotifications is checked first. A feed that is neither notifications nor
			// activity, which here means FOLLOWING_FEED, uses the following endpoint.
			if( onlyNotifications ) {
				apiPath = "https://api.collage-app.example/api/activities/notifications.json?likes=3&comments=5" + "&stickers=10" + "&favorites=3" + "&apikey=YOUR_API_KEY";
			}
			else if( feedType == FEED_TYPE.ACTIVITY_FEED ){
				apiPath = "https://api.collage-app.example/api/activities.json?likes=3&comments=5" + "&stickers=10" + "&favorites=3" + "&apikey=YOUR_API_KEY";
			}
			else {
				apiPath = "https://api.collage-app.example/api/activities/following.json?likes=3&comments=5" + "&stickers=10" + "&favorites=3" + "&apikey=YOUR_API_KEY";
			}
			String url = apiPath;

			if( session != null ) {
				url += "&auth_token="+session.auth_token;
			}

			// The next page starts from the timestamp of the last row. insertAdsToList inserts
			// placeholders only before existing items, so pages appended here never end in an ad
			// placeholder.
			if( nextPage && notifications.size() > 0 ){
				url += "&from_time=" + notifications.get(notifications.size()-1).timestamp;
			}

	    	// test_group=a is appended to every request built here.
	    	url += "&test_group=a";

			if(onAdapterUpdateListener != null){
				onAdapterUpdateListener.onAdapterIsUpdating(ActivityFeedAdapter.this);
			}

			request =  new JsonObjectRequest(
					url,
					null,
	    			new Response.Listener<JSONObject>() {
						@Override
                        public void onResponse(JSONObject response) {
							Gson gson = new Gson();
							try{
								String jsonActivities = response.getJSONArray("activities").toString();
								String jsonSettings = response.getJSONObject("ad_settings").toString();
								Log.i("ADS", "Ad Settings: " + jsonSettings);

								// With nextPage set, the parsed page is appended after ads are
								// inserted. The list is redrawn here only when the page had items,
								// and the redraw further down is skipped for pages.
								if( nextPage && notifications != null ){
								    try {
								    	ArrayList<UdonActivity> newNotifications = gson.fromJson(jsonActivities, new TypeToken<ArrayList<UdonActivity>>(){}.getType());
								    	if(newNotifications != null){
								    		notifications.addAll(insertAdsToList(newNotifications, jsonSettings));
								    	}
	
								    	if(nextPage && newNotifications.size() > 0){
											ActivityFeedAdapter.this.notifyDataSetChanged();
								    	}
								    }catch(Exception e){
								    	// A page that fails to parse is a failed load, which the next scroll asks for again.
								    	Toast.makeText(getContext(), R.string.error_loading_notifications, Toast.LENGTH_SHORT).show();
								    	if(onAdapterUpdateListener != null){
								    		onAdapterUpdateListener.onAdapterUpdateError(ActivityFeedAdapter.this);
								    	}
								    	request = null;
								    	return;
								    }
								}else{
								    try {
								    	// A refresh replaces the whole list. The cache receives
								    	// jsonActivities as received, without ad rows, and a parse
								    	// failure here is swallowed and leaves the previous list.
								    	notifications = insertAdsToList(gson.fromJson(jsonActivities, new TypeToken<ArrayList<UdonActivity>>(){}.getType()), jsonSettings);
								    	if(notifications.size() > 0){
								    		// insertAdsToList never inserts at index 0, so this is
								    		// a server item.
								    		setLastNotification(notifications.get(0), feedType);
								    	}
										cacheNotifications(getContext(), jsonActivities, feedType);
								    }catch(Exception e){

								    }
								}
							}catch (JsonSyntaxException e) {
								e.printStackTrace();
							}catch (JSONException e) {
								e.printStackTrace();
							}

						    if( notifications == null ) {
							    notifications = new ArrayList<UdonActivity>();
						    }
						    if(!nextPage){
						    	ActivityFeedAdapter.this.notifyDataSetChanged();
						    }
						    
						    if(onAdapterUpdateListener != null){
								onAdapterUpdateListener.onAdapterUpdated(ActivityFeedAdapter.this);
							}
						    request = null;
                        }
                    },
		            new Response.ErrorListener() {
			            @Override
			            public void onErrorResponse(VolleyError error) {
		                    Toast.makeText(getContext(), R.string.error_loading_notifications, Toast.LENGTH_SHORT).show();
							if(onAdapterUpdateListener != null){
								onAdapterUpdateListener.onAdapterUpdateError(ActivityFeedAdapter.this);
							}
			            	request = null;
			            }
		            }
            );
			// Tagged with the adapter itself, while the other requests here are tagged with the
			// context.
			request.setTag(this);
	        MainActivity.getRequestQueue(getContext()).add(request);
		}
	}


	/**
	 * nextPage is advanced when the request is built and stepped back when a follow-up page fails,
	 * so that page is asked for again. Only the top-edits URL uses it; the other feeds paginate by
	 * from_time.
	 */
	private void updateCollages(final boolean paginate){
		// Loads a page of collages for the gallery or top edits feed and wraps each one as a
		// collage.create row, so it binds as a collage cell. Top edits pages by page number; the
		// gallery pages by from_time, with optional user and collection filters.
		if( request == null ) {
			if (paginate){
				nextPage += 1;
			}else {
				nextPage = 1;
			}

			String url = "";
			// Top edits ignores user_id and collection_id.
			if( feedType == FEED_TYPE.TOP_EDITS_FEED ) {
				url = "https://api.collage-app.example/api/collages/top.json?likes=3&comments=5&page="+nextPage;
			}
			else {
				if( user_id > 0 ) {
					url = "https://api.collage-app.example/api/users/" + user_id + "/collages.json?likes=3&comments=5";
				}
				else {
					url = "https://api.collage-app.example/api/collages.json?likes=3&comments=5";
				}
				if( paginate && notifications != null && notifications.size() > 0 ){
					UdonActivity lastActivity = notifications.get(notifications.size()-1);
					// Paging continues from the timestamp of the last row's collage.
					url += "&from_time=" + lastActivity.collage.timestamp;
				}
				if( collection_id > 0 ) {
					url += "&collection_id=" + collection_id;
				}
			}

			User session = LoginActivity.session(getContext());
			if( session != null ) {
				url += "&auth_token="+session.auth_token;
			}

			url = url + "&test_group=a";

			request = new JsonObjectRequest(
				url,
				null,
                new Response.Listener<JSONObject>() {
				@Override
                    public void onResponse(JSONObject response) {
					try {
						// optJSONArray returns null when collages is missing, which is reported
						// below as an update error. A missing ad_settings object throws
						// JSONException instead.
						JSONArray array = response.optJSONArray("collages");
						String jsonSettings = response.getJSONObject("ad_settings").toString();
						
						if( array != null ) {
							Gson gson = new Gson();
							String json = array.toString();
							ArrayList<Collage> collages = gson.fromJson(json, new TypeToken<ArrayList<Collage>>(){}.getType());
							ArrayList<UdonActivity> activities = new ArrayList<UdonActivity>();
					        for( Collage collage : collages ) {
					        	if( collage.comments != null ) {
					        		// Reversed in place. With 8 comments received as c0 to c7, the
					        		// list becomes c7 to c0, so the five shown by
					        		// configureCollageCell are c4, c3, c2, c1 and c0.
					        		Collections.reverse(collage.comments);
					        	}
					        	UdonActivity activity = new UdonActivity();
					           	activity.collage = collage;
					           	activity.user = collage.user;
					           	activity.key = "collage.create";
					           	activities.add(activity);
					        }

					        if(paginate){
					        	notifications.addAll(insertAdsToList(activities, jsonSettings));
					        }else{
					        	notifications = insertAdsToList(activities, jsonSettings);
					        }

						    if(onAdapterUpdateListener != null){
								onAdapterUpdateListener.onAdapterUpdated(ActivityFeedAdapter.this);
							}
					        // A refresh always redraws, even when empty; a next page redraws only
					        // when it brought collages.
					        if (!paginate || collages.size() > 0) {
								ActivityFeedAdapter.this.notifyDataSetChanged();
							}
						}
						else {
						    if(onAdapterUpdateListener != null){
								onAdapterUpdateListener.onAdapterUpdateError(ActivityFeedAdapter.this);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					request = null;
                }
            },
            new Response.ErrorListener() {
            @Override
                public void onErrorResponse(VolleyError error) {
                if(paginate){
					nextPage -= 1;
				}
                if(onAdapterUpdateListener != null){
					onAdapterUpdateListener.onAdapterUpdateError(ActivityFeedAdapter.this);
				}
				request = null;
                Toast.makeText(getContext(), getContext().getString(R.string.download_error), Toast.LENGTH_SHORT).show();
            }
        });
			request.setTag(getContext());
	        MainActivity.getRequestQueue(getContext()).add(request);
		}
	}

    /**
     * Stores one feed's raw JSON under its cache key, or removes the key when given null. commit
     * writes synchronously on the calling thread.
     */
    public static void cacheNotifications(Context context, String notificationsString, FEED_TYPE feedType) {
        SharedPreferences settings = context.getSharedPreferences("KamioSharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        if( notificationsString == null ) {
        	editor.remove(getCacheName(feedType));
        }else{
        	editor.putString(getCacheName(feedType), notificationsString);
        }

        editor.commit();
    }
    
    /**
     * Gallery and top edits share the other_feed key through the default branch.
     */
    private static String getCacheName(FEED_TYPE feedType){
    	String cacheName;
    	switch (feedType) {
		case NOTIFICATIONS_FEED:
			cacheName = "notifications_feed";
			break;
		case ACTIVITY_FEED:
			cacheName = "activity_feed";
			break;
		case FOLLOWING_FEED:
			cacheName = "following_feed";
			break;
		default:
			cacheName = "other_feed";
			break;
		}
    	
    	return cacheName;
	}

	/**
	 * Returns null when the feed has nothing cached.
	 */
	public static String loadCachedNotifications(Context context, FEED_TYPE feedType) {
		SharedPreferences settings = context.getSharedPreferences("KamioSharedPreferences", Context.MODE_PRIVATE);
		return settings.getString(getCacheName(feedType), null);
    }
    
    /**
     * Requests a new native ad for the placeholder at position key and stores it in facebookAd,
     * replacing any earlier ad. The placeholder object is looked up now and captured for the error
     * path.
     */
    private void loadFacebookAd(final View returnView, final Integer key){
    	final UdonActivity placeholder = getItem(key);
    	facebookAd = new NativeAd(getContext(), "YOUR_FACEBOOK_PLACEMENT_ID");
    	facebookAd.setAdListener(new AdListener() {
            @Override
			public void onError(Ad ad, AdError error) {
				Log.i("ADS", "Facebook Ad failed to load - " + error.getErrorCode()+" "+error.getErrorMessage());
				Handler mainHandler = new Handler(Looper.getMainLooper());
		        Runnable myRunnable = new Runnable() {
				     @Override
				     public void run() {
				         synchronized (facebookAds) {
				             // On failure the placeholder row the ad was asked for is removed,
				             // wherever pending local collages or a refresh have put it. The
				             // posted runnable does this on the main thread.
				             facebookAds.remove(key);
				             if(notifications.remove(placeholder)){
								ActivityFeedAdapter.this.notifyDataSetChanged();
				             }
				         } 
				    } 
				};
				mainHandler.post(myRunnable);
			}

			@Override
			public void onAdLoaded(Ad ad) {
				// Callbacks from an ad that facebookAd no longer holds are ignored, so if another
				// ad row was bound before an older load finished, only the newest ad is kept. A
				// loaded ad is cached under key and shown in returnView, the view passed when it
				// was requested.
				if (ad == facebookAd) {
					Log.i("ADS", "Loaded FB Ad:" + ad.toString());
					HashMap<String, Object> adMap = new HashMap<String, Object>();
					adMap.put("ad", ad);
					adMap.put("date", new Date());
					facebookAds.put(key, adMap);
					configureFacebookAdCell(ad, returnView);

					Map<String, String> params = new HashMap<String, String>();
					params.put("test_group", Configuration.getTestGroup(getContext()));
					params.put("ad_type", "facebook");
					AnalyticsHelper.track(getContext(), "Ad view", params);
				}
			}

			@Override
			public void onAdClicked(Ad ad) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("test_group", Configuration.getTestGroup(getContext()));
				params.put("ad_type", "facebook");
				AnalyticsHelper.track(getContext(), "Ad click", params);
			}
		});
    	facebookAd.loadAd();
    }
    
    /**
     * Returns a copy of the page with an ad placeholder every frequency rows; each placeholder has
     * an empty key and trackable_type fb and is drawn as type 5. The notifications feed gets its
     * page back unchanged. If the settings carry a test group and none is stored yet, it is saved.
     * A failure while reading settings returns the copy as it stands.
     */
    private ArrayList<UdonActivity> insertAdsToList(ArrayList<UdonActivity> activities, String jsonSettings){
    	if(!onlyNotifications){
    		ArrayList<UdonActivity> newActivities = new ArrayList<UdonActivity>(activities); 
    		Gson gson = new Gson();
        	try{
        		AdSettings adSettings = gson.fromJson(jsonSettings, new TypeToken<AdSettings>(){}.getType());
        		if(Configuration.getTestGroup(getContext()).equalsIgnoreCase("") && adSettings.test_group != null){
        			Configuration.saveTestGroup(adSettings.test_group, getContext());
        		}
        		
        		Log.i("ADS", "Ad Settings: " + jsonSettings);
	        	// A frequency of 0 or less adds no ads.
	        	if(adSettings.frequency > 0){
		         	for (int i = 0; i < activities.size(); i++) {
						// i counts positions in the original page but inserts into the growing
						// copy. With frequency 5 and 12 items a0 to a11, the first ad goes before
						// a5 and the second before a9, because the first insert shifted the copy
						// by one. Index 0 is skipped, and no insert goes at the end.
						if(i > 0 && i%adSettings.frequency == 0){
							UdonActivity adActivity = new UdonActivity();
			        		adActivity.key = "";
			        		adActivity.trackable_type = "fb";
							newActivities.add(i, adActivity);
						}
					}
	        	}
        	}catch(Exception e){
        		
        	}
        	return newActivities;
    	}else{
    		return activities;
    	}
    }

	/**
	 * Puts the ad row into its loading state, then shows the ad cached for this position or
	 * requests one.
	 */
	public void callForFacebookAd(final View returnView, int positionInList){
		resetAdCell(returnView);
		HashMap<String, Object> adMap = facebookAds.get(positionInList);
		Log.i("ADS", "Pos: " + positionInList + " Ad: " + adMap);
		if(adMap != null){
			facebookAd = (NativeAd) adMap.get("ad");
			configureFacebookAdCell(facebookAd, returnView);
		}else{
			loadFacebookAd(returnView, positionInList);
		}
	}
	
	/**
	 * Fills an ad row from facebookAd rather than the ad argument, sizes the cover image to 16:9
	 * of imageWidth, and registers the row for the ad's click handling.
	 */
	public void configureFacebookAdCell(Ad ad, View returnView){
		FadeInNetworkImageView imageView = (FadeInNetworkImageView)returnView.findViewById(R.id.fb_ad_image);
		final RelativeLayout imageFrame = (RelativeLayout)returnView.findViewById(R.id.ad_image_layer);
		final RelativeLayout mainFrame = (RelativeLayout)returnView.findViewById(R.id.fb_ad_main_layer);
		LinearLayout buttonsFrame = (LinearLayout)returnView.findViewById(R.id.fb_ad_buttons_layer);
		ProgressBar progressBar = (ProgressBar)returnView.findViewById(R.id.fb_ad_progress_bar);
		TextView adTitle = (TextView)returnView.findViewById(R.id.fb_ad_title_text);
		Button adButton = (Button)returnView.findViewById(R.id.fb_ad_button);
		
		progressBar.setVisibility(View.GONE);
		imageFrame.setVisibility(View.VISIBLE);
		buttonsFrame.setVisibility(View.VISIBLE);
		
		// Integer division comes first: an imageWidth of 1080 gives 67 times 9, which is 603
		// pixels rather than 607.
		int imageHeight = (imageWidth/16)*9;
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
    	imageView.setLayoutParams(params);
		
		FadeInNetworkImageView.FadeInNetworkImageViewListener imgListener = new FadeInNetworkImageView.FadeInNetworkImageViewListener() {

			@Override
			public void onImageViewLoadSuccess(FadeInNetworkImageView view) {
				//Resetting height
				ViewGroup.LayoutParams params = mainFrame.getLayoutParams();
				// Releases the 200dp placeholder height that resetAdCell set, once the image has
				// loaded.
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				mainFrame.setLayoutParams(params);
			}

			@Override
			public void onImageViewLoadFailure(FadeInNetworkImageView view) {
				
			}
			
		};

		adTitle.setText(facebookAd.getAdTitle());
		adButton.setText(facebookAd.getAdCallToAction());
		imageView.setImageUrl(facebookAd.getAdCoverImage().getUrl(), MainActivity.getImageLoader(getContext()));
		imageView.setFadeInNetworkImageViewListener(imgListener);
		facebookAd.registerViewForInteraction(returnView);
	}
	
	/**
	 * Returns a recycled ad row to its loading state: a fixed placeholder height, image and
	 * buttons hidden, spinner shown.
	 */
	private void resetAdCell(View returnView){
		final RelativeLayout imageFrame = (RelativeLayout)returnView.findViewById(R.id.ad_image_layer);
		final RelativeLayout mainFrame = (RelativeLayout)returnView.findViewById(R.id.fb_ad_main_layer);
		LinearLayout buttonsFrame = (LinearLayout)returnView.findViewById(R.id.fb_ad_buttons_layer);
		ProgressBar progressBar = (ProgressBar)returnView.findViewById(R.id.fb_ad_progress_bar);
		
		//Resetting height
		ViewGroup.LayoutParams params = mainFrame.getLayoutParams();
		// 200dp in pixels, for example 600 at a density of 3.
		params.height = (int) (200 * this.getContext().getResources().getDisplayMetrics().density);
		mainFrame.setLayoutParams(params);
		
		imageFrame.setVisibility(View.INVISIBLE);
		buttonsFrame.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Binds a sashimi ad row. The shared view is first removed from this row. When the SDK reports
	 * ads available, the old view is released and a new one made, sized imageWidth by 275dp, and
	 * added to the row. With no ads available, the row keeps its spinner and gets no ad view.
	 */
	private void configureSashimiAdCell(ViewGroup returnView, final int pos){
		final ProgressBar progress = (ProgressBar)returnView.findViewById(R.id.sashimi_ad_progress_bar);
		progress.setVisibility(View.VISIBLE);
		
		if(norvinexView != null){
			returnView.removeView(norvinexView);
		}

		int sashimiAdsCount = MainActivity.norvinexAdSdk.numberOfSashimiAdsAvailableForFormat(AFAdSDK.AFAdSDKSashimiFormat.AFAdSDKSashimiFormatExtended);
		Log.i("ADS", "Ads available: " + sashimiAdsCount);
		if(sashimiAdsCount != 0){
			// The row's item is captured now for the removal in the failure path.
			final UdonActivity adActivity = getItem(pos);
			removeSashimiView(norvinexView);
			try{
				norvinexView = MainActivity.norvinexAdSdk.sashimiViewForFormat(AFAdSDK.AFAdSDKSashimiFormat.AFAdSDKSashimiFormatExtended, new AFAdSDK.AFAdSizeProvider() {
					@Override
					public AFAdSDK.AFAdSize provideSize() {
						AFAdSDK.AFAdSize size = new AFAdSDK.AFAdSize();
						size.width = imageWidth;
						// 275dp in pixels, for example 550 at a density of 2.
						size.height = (int) (275 * ActivityFeedAdapter.this.getContext().getResources().getDisplayMetrics().density);
						return size;
					}
				}, this.getContext());
			}catch(OutOfMemoryError e){
				Log.e("ADS", "No memory to load ads");
			}

			if(norvinexView != null){
				// Index 0 makes the ad view the row's first child, drawn before the row's other
				// children.
				returnView.addView(norvinexView, 0);

				norvinexView.setOnAssetsReceivedListener(new AFAdSDKSashimiView.AFAdSDKSashimiAssetsReceivedListener() {
					@Override
					public void onAssetsReceived() {
						Log.i("ADS", "Sashimi assets received ");
						// The spinner is hidden once the SDK has the ad's assets.
						progress.setVisibility(View.INVISIBLE);
					}
				});
				norvinexView.setOnDisplayListener(new AFAdSDKSashimiView.AFAdSDKSashimiDisplayListener() {
					@Override
					public void onSashimiDisplayed() {
						Log.i("ADS", "Sashimi ad displayed");
					}
				});
			}else{
				// With no view to show, the ad row bound at pos is dropped on the main thread,
				// wherever pending local collages or a refresh have put it.
				Log.i("ADS", "Error loading ad");
				Handler mainHandler = new Handler(Looper.getMainLooper());
				Runnable myRunnable = new Runnable() {
					@Override
					public void run() {
						notifications.remove(adActivity);
						ActivityFeedAdapter.this.notifyDataSetChanged();
					} 
				};
				mainHandler.post(myRunnable);
			}
		}else{
			Log.i("ADS", "No ads available");
		}
	}
	
	/**
	 * Hands the view back to the SDK through MainActivity's shared instance.
	 */
	private void removeSashimiView(AFAdSDKSashimiView view) {
		MainActivity.norvinexAdSdk.releaseSashimiView(view);
	}
}
