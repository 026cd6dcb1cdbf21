/*
 * Shows a finished collage, using the animated GIF when one is given and the still image
 * otherwise, and offers three actions: share it, post it through UploadCollageService, or finish
 * the host activity. The caller sets doneIntent, the URIs and localCollage before the view is
 * created, because onCreateView reads the URIs at once and the click handlers and checkForBanner
 * read the rest later. Posting either starts the service directly or first goes through
 * LoginActivity, whose OK result in onActivityResult starts the same upload. willUpload, set when
 * an upload starts, blocks a second upload and stops the done button from writing remote_id. A
 * banner request keyed on the sticker list may, on reply, open the banner area and load an image
 * whose link opens on tap.
 */
package io.kam.studio.gallery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.walnutlabs.android.ProgressHUD;

import io.kam.app.R;
import io.kam.studio.AnalyticsHelper;
import io.kam.studio.Configuration;
import io.kam.studio.MainActivity;
import io.kam.studio.authentication.LoginActivity;
import io.kam.studio.editor.ImagePicker;
import io.kam.studio.models.LocalCollage;
import io.kam.studio.search.SearchUtils;
import io.kam.studio.util.FadeInNetworkImageView;
import io.kam.studio.util.GifDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ShareFragment extends Fragment {

    /**
     * Holds the extras copied into the upload or login intent. startUploadService and
     * requestAuthentication read its extras without a null check, while checkForBanner tests both
     * the intent and its extras first.
     */
    public Intent doneIntent;

    /**
     * When both are set, animatedFileUri wins for display, and its path is read from disk again
     * when a GIF is shared.
     */
    public Uri fileUri,animatedFileUri;

    public LocalCollage localCollage;

    Button bannerBtn;
    FadeInNetworkImageView bannerImg;
    /**
     * The banner picked from the last response that had at least one banner; it stays null until
     * such a response arrives.
     */
    JSONObject bannerInfo;
    FrameLayout bannerLayout;



    GifImageView photoImage;

    /**
     * Set after the first successful share so later taps reuse the same temporary file without
     * saving or converting again.
     */
    private Uri shareUri;

    /**
     * Set only by startUploadService and never cleared in this class, so once set the post button
     * only repeats its toast.
     */
    private boolean willUpload = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View returnView = inflater.inflate(R.layout.share_activity_layout,container,false);

        photoImage = (GifImageView)returnView.findViewById(R.id.photo_image);

        // If the GIF cannot be opened, the error is only printed and the view stays empty; fileUri
        // is not tried instead.
        if(animatedFileUri != null){
            try {
                GifDrawable gifDrawable = new GifDrawable(animatedFileUri.getPath());
                photoImage.setImageDrawable(gifDrawable);
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else if(fileUri != null){
            photoImage.setImageURI(fileUri);
        }

        TextView  shareText = (TextView)returnView.findViewById(R.id.share_text);
        shareText.setTypeface(Configuration.getRegularTypeface(getActivity()));

        View shareButton = returnView.findViewById(R.id.share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three paths: reuse the cached shareUri, convert a displayed GIF in the
                // background, or snapshot the view as a bitmap. Each path logs the same analytics
                // event, even when nothing ends up shared.
                if(shareUri != null){
                    ImagePicker.shareImage(getActivity(), shareUri, "", "");

                    Map<String,String> params = new HashMap<String, String>();
                    params.put("context","share screen");
                    AnalyticsHelper.track(getActivity(),"Share Collage",params);
                } else if(photoImage.getDrawable() instanceof GifDrawable){
                    // The whole GIF is read into memory and decoded before being saved, so this
                    // runs off the main thread behind a progress HUD.
                    new AsyncTask<Void,Void,Uri>(){

                        ProgressHUD progressHUD;

                        @Override
                        protected void onPreExecute() {
                            progressHUD = ProgressHUD.show(getActivity(), getString(R.string.saving_image), true, false, null);
                        }

                        @Override
                        protected Uri doInBackground(Void... params) {
                            try {
                                GifDecoder decoder = new GifDecoder();

                                FileInputStream inputStream = new FileInputStream(new File(animatedFileUri.getPath()));

                                byte[] animatedImage = SearchUtils.loadByteArrayFromInputStream(inputStream);

                                decoder.read(animatedImage);

                                // Assigned on the background thread, so a successful conversion is
                                // cached for the next tap.
                                shareUri = ImagePicker.saveTemporaryVideo(getActivity(),decoder);
                                return shareUri;
                            } catch (IOException e) {
                                // Any failure, IOException or otherwise, falls through to return
                                // null, which onPostExecute reports with a toast.
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Uri uri) {
                            // The HUD is dismissed whatever the outcome. On failure nothing is
                            // shared, the user is told, and shareUri stays null, so the next tap
                            // tries again.
                            progressHUD.dismiss();
                            if(uri != null){
                                ImagePicker.shareImage(getActivity(),uri, "", "");
                            } else {
                                Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }.execute();

                    // Tracked as soon as the task starts, before the conversion finishes and
                    // whether or not it succeeds.
                    Map<String,String> params = new HashMap<String, String>();
                    params.put("context","share screen");
                    AnalyticsHelper.track(getActivity(),"Share Collage",params);
                } else {
                    // A null bitmap means nothing is shared and shareUri stays null, but the event
                    // below is still tracked.
                    Bitmap bitmap = ImagePicker.bitmapFromRemoteImageView(getActivity(),photoImage);
                    if(bitmap != null){
                        shareUri = ImagePicker.saveTemporaryBitmap(getActivity(),bitmap);
                        ImagePicker.shareImage(getActivity(), shareUri, "", "");
                    }

                    Map<String,String> params = new HashMap<String, String>();
                    params.put("context","share screen");
                    AnalyticsHelper.track(getActivity(),"Share Collage",params);

                }
            }
        });

        Button postToKamioButton = (Button)returnView.findViewById(R.id.post_to_kamio_button);
        postToKamioButton.setTypeface(Configuration.getRegularTypeface(getActivity()));
        postToKamioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not yet uploading: a logged-in user uploads at once, anyone else is sent to log
                // in first.
                if(!willUpload){
                    if(LoginActivity.isAuthenticated(getActivity())){
                        startUploadService();
                    } else {
                        requestAuthentication();
                    }
                } else {
                    Toast.makeText(getActivity(),R.string.uploading,Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button doneButton = (Button)returnView.findViewById(R.id.done_button);
        doneButton.setTypeface(Configuration.getRegularTypeface(getActivity()));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an upload, remote_id becomes -1L; UploadCollageService uploads only
                // collages whose remote_id is 0, so a later service run for this collage only
                // reports it as posted.
                if(!willUpload){
                    localCollage.remote_id = -1L;
                    localCollage.save();
                }

                // RESULT_OK is returned whether or not an upload was started.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });

        getActivity().setTitle(R.string.share);

        bannerImg = (FadeInNetworkImageView)returnView.findViewById(R.id.banner_image);

        bannerBtn = (Button)returnView.findViewById(R.id.banner_button);
        bannerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBannerLink();
            }
        });

        bannerLayout = (FrameLayout)returnView.findViewById(R.id.banner_layout);
        // The banner area starts at zero height and only grows when a banner response arrives.
        bannerLayout.getLayoutParams().height = 0;

        checkForBanner();


        return returnView;
    }

    /**
     * willUpload is set before the service starts so both buttons see it at once. The extras come
     * from doneIntent, with custom_stickers copied only when present, and always_public is not
     * copied here.
     */
    public void startUploadService(){
        willUpload = true;

        Intent serviceIntent = new Intent(getActivity(), UploadCollageService.class);
        serviceIntent.putExtra(Intent.EXTRA_STREAM,
                (Parcelable) doneIntent.getExtras().getParcelable(Intent.EXTRA_STREAM));
        serviceIntent.putExtra("stickers",doneIntent.getExtras().getParcelableArrayList("stickers"));
        serviceIntent.putExtra("urls",doneIntent.getExtras().getParcelableArrayList("urls"));
        serviceIntent.putExtra("local_id",doneIntent.getExtras().getSerializable("local_id"));
        serviceIntent.putExtra("animated_stream",(Parcelable) doneIntent.getExtras().getParcelable("animated_stream"));

        if(doneIntent.getExtras().getParcelableArrayList("custom_stickers") != null){
            serviceIntent.putExtra("custom_stickers",doneIntent.getExtras().getParcelableArrayList("custom_stickers"));
        }

        getActivity().startService(serviceIntent);

        Toast.makeText(getActivity(),R.string.uploading,Toast.LENGTH_SHORT).show();

        AnalyticsHelper.track(getActivity(), "Post to Kamio");
    }

    /**
     * Copies the same extras plus always_public into the login intent, without custom_stickers,
     * and starts it for a result under request code 12289, the code onActivityResult checks.
     */
    public void requestAuthentication(){
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra(Intent.EXTRA_STREAM,(Parcelable)doneIntent.getExtras().getParcelable(Intent.EXTRA_STREAM));
        intent.putExtra("stickers",doneIntent.getExtras().getParcelableArrayList("stickers"));
        intent.putExtra("urls",doneIntent.getExtras().getParcelableArrayList("urls"));
        intent.putExtra("local_id",doneIntent.getExtras().getSerializable("local_id"));
        intent.putExtra("always_public",doneIntent.getExtras().getBoolean("always_public"));
        intent.putExtra("animated_stream",(Parcelable)doneIntent.getExtras().getParcelable("animated_stream"));

        startActivityForResult(intent,12289);
        Toast.makeText(getActivity()
                ,getText(R.string.needs_authentication),Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result for that request starts the upload; a cancelled login leaves
        // willUpload false, so the post button works again.
        if(requestCode == 12289 && resultCode == Activity.RESULT_OK){
            startUploadService();
        }
    }

    public void checkForBanner(){

        if(doneIntent != null && doneIntent.getExtras() != null) {
            ArrayList<?> stickers = doneIntent.getExtras().getParcelableArrayList("stickers");
            if(stickers != null && !stickers.isEmpty()){

                //Get device density
                int scale = (int) Math.ceil(getActivity().getResources().getDisplayMetrics().density);

                // This builds a bracketed list from each entry's toString, so [12, 7] gives
                // "[12,7]" and [5, 5] gives "[5,5]".
                String stickersIds = "[";

                for(int i = 0; i < stickers.size(); i++){
                    stickersIds = stickersIds + stickers.get(i);
                    if(i != stickers.size()-1){
                        stickersIds = stickersIds + ",";
                    }
                }

                stickersIds = stickersIds + "]";

                // The density and the bracketed id list are appended to the query exactly as
                // built.
                String url ="https://api.collageapp.example/api/stickers/get_banners.json?apikey=YOUR_API_KEY&density="+scale
                        +"&stickers="+stickersIds;

                JsonObjectRequest stickersRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                Log.i("SEARCHUTILS", response.toString());

                                try {
                                    JSONArray banners = response.getJSONArray("banners");



                                    // getActivity() is checked because the reply can arrive after
                                    // the fragment has detached; then nothing is shown.
                                    if (banners != null && banners.length() > 0
                                            && getActivity() != null) {
                                        Display display = getActivity().getWindowManager().getDefaultDisplay();
                                        DisplayMetrics outMetrics = new DisplayMetrics();
                                        display.getMetrics(outMetrics);
                                        // The banner height is a fifth of the screen width, so a
                                        // 1080-pixel-wide display gives 216 pixels.
                                        int height = outMetrics.widthPixels/5;

                                        bannerLayout.getLayoutParams().height = height;
                                        Random random= new Random();
                                        // One banner is picked at random from the list, so
                                        // repeated visits can show different banners.
                                        int index = random.nextInt(banners.length());
                                        bannerInfo = banners.getJSONObject(index);

                                        bannerImg.setImageUrl(bannerInfo.getString("image"), MainActivity.getImageLoader(getActivity()));

                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {

                    // Network errors are ignored, so the banner area simply stays at zero height.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });

                // Add the request to the RequestQueue.
                RequestQueue queue = MainActivity.getRequestQueue(getActivity());
                // The queue comes from MainActivity, so this request runs alongside the app's
                // other Volley traffic.
                queue.add(stickersRequest);

            }
        }
    }

    /**
     * Opens the chosen banner's link in whatever activity handles ACTION_VIEW; a missing "link"
     * key only prints the exception.
     */
    public void openBannerLink(){
        try {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(bannerInfo.getString("link")));
            startActivity(webIntent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
