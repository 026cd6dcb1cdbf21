/*
 * Hosts the sticker maker. It places a StickerMakerFragment in the content frame, opens
 * SearchStickerMakerFragment over it as a back-stack entry, and receives the chosen sticker's
 * download. onStickerSelected shows a loading dialog and starts a download through SearchUtils.
 * The result reaches onStickerDownloaded, onWebStickerDownloaded or onStickerDownloadFailed, which
 * dismiss the dialog and clear imageRequest; on success they also pop the search and give the
 * bitmap to the editor. dialog and imageRequest are shared across these calls, so the download
 * callbacks expect onStickerSelected to have run first.
 */
package io.kam.studio.stickermaker;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.crittercism.app.Crittercism;

import io.kam.app.R;
import io.kam.studio.AnalyticsHelper;
import io.kam.studio.Configuration;
import io.kam.studio.MainActivity;
import io.kam.studio.models.Collection;
import io.kam.studio.models.Sticker;
import io.kam.studio.search.OnStickerDownloadedListener;
import io.kam.studio.search.OnStickerSelectedListener;
import io.kam.studio.search.SearchUtils;

public class StickerMakerActivity extends FragmentActivity implements OnStickerSelectedListener, OnStickerDownloadedListener {
    public static int STICKER_MAKER_CODE = 1337;
    public static String STICKER_MAKER_TAG = "STICKER_MAKER";
    /**
     * Found by tag on recreation, so it refers to the same editor fragment the fragment manager
     * restored.
     */
    StickerMakerFragment stickerMaker;
    /**
     * Created in onStickerSelected. The download callbacks dismiss it without a null check, so
     * they depend on a selection having come first.
     */
    ProgressDialog dialog = null;
    ImageRequest imageRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
        setContentView(R.layout.search_activity_layout);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            stickerMaker = new StickerMakerFragment();
            fragmentTransaction.add(R.id.content_frame, stickerMaker, STICKER_MAKER_TAG);
            fragmentTransaction.commit();
        } else {
            stickerMaker = (StickerMakerFragment) fragmentManager.findFragmentByTag(STICKER_MAKER_TAG);
        }

        // Looks up the platform action-bar title view by resource name so the app typeface can be
        // applied to it.
        int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
        TextView titleTextView = (TextView)findViewById(titleId);
        titleTextView.setTypeface(Configuration.getRegularTypeface(this));
    }

    public void onStart() {
        super.onStart();
        // Start the analytics session.
        AnalyticsHelper.onStart(this, this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends the analytics session begun in onStart.
        AnalyticsHelper.onStop(this, this);
    }

    public void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStickerActionRequireLogin() {

    }

    @Override
    public void onStickerHeld(Sticker sticker, String searchTerm, boolean showRemoveButton, Collection collection) {

    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Log.d("STICKER_MAKER", "" + fm.getBackStackEntryCount());
        // Confirmation is asked only when the editor holds a bitmap and nothing is stacked over
        // it. With the search open, back just pops the search entry.
        if (stickerMaker.editor.mBitmap != null && fm.getBackStackEntryCount() == 0) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            // Calls the superclass directly, bypassing this override, so the
                            // confirmation is not asked twice.
                            StickerMakerActivity.super.onBackPressed();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            AlertDialog.Builder ab = new AlertDialog.Builder(this);
            ab.setMessage(getString(R.string.editor_back_confirmation)).setPositiveButton(getString(R.string.yes_proceed), dialogClickListener)
                    .setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
        } else {
            super.onBackPressed();
        }
    }

    public void openSearchWithString(String searchText) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        SearchStickerMakerFragment fragment = new SearchStickerMakerFragment();
        // Set before the transaction so the new fragment searches for this text as soon as its
        // view is created.
        fragment.searchString = searchText;
        // The fragment is added over the editor rather than replacing it, which keeps the editor's
        // state. The back-stack name lets back close the search, and the download callbacks pop it
        // by that name.
        fragmentTransaction.addToBackStack(SearchStickerMakerFragment.SEARCH_TAG);
        fragmentTransaction.add(R.id.content_frame, fragment, SearchStickerMakerFragment.SEARCH_TAG);
        fragmentTransaction.commit();
    }

    @Override
    public void onWebStickerSelected(Sticker sticker) {

    }

    @Override
    public void onStickerDownloaded(Sticker sticker, Object image, boolean fromSearch) {
        // The search entry itself is removed as well.
        getSupportFragmentManager().popBackStack(SearchStickerMakerFragment.SEARCH_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        dialog.dismiss();
        imageRequest = null;
        // Only a Bitmap is given to the editor; any other image type just closes the search and
        // the dialog.
        if (image instanceof Bitmap) {
            stickerMaker.setEditorImage((Bitmap) image);
        }
    }

    @Override
    public void onWebStickerDownloaded(Bitmap image) {
        // The web path always receives a Bitmap, so it goes straight to the editor after the
        // search is popped.
        getSupportFragmentManager().popBackStack(SearchStickerMakerFragment.SEARCH_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        dialog.dismiss();
        imageRequest = null;
        stickerMaker.setEditorImage(image);
    }

    @Override
    public void onStickerDownloadFailed(Sticker sticker, VolleyError error, boolean fromSearch) {
        // A failure leaves the search on screen so the user can pick another result.
        dialog.dismiss();
        imageRequest = null;
        Toast.makeText(this, R.string.download_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStickerSelected(Sticker sticker, boolean fromSearch) {
        // A new dialog is made on every selection and replaces the one held in the field.
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.loading));
        // Any dismissal, whether by the user or by a download callback, cancels the request if the
        // field still holds one.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (imageRequest != null) {
                    imageRequest.cancel();
                }
            }
        });
        dialog.show();
        // SearchUtils queues the download on the shared request queue and reports back to this
        // activity's OnStickerDownloadedListener methods.
        imageRequest = SearchUtils.downloadImage(this, MainActivity.getRequestQueue(this), sticker, this);
    }
}
