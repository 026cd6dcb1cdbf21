/*
 * Shows two switchable lists, trending topics and top searches, and turns a tapped trending photo
 * into a saved image. onCreate builds one adapter per list and registers the fragment as their
 * listener, and onCreateView binds the adapters to list views, starts their updates and sets up
 * two tab buttons that swap which layout is visible. refresh() sets two refreshing flags, the
 * adapters' success or failure callbacks clear them, and updateRefreshing mirrors them into the
 * refresh menu item's spinner. Selecting a photo downloads it with Volley and saves it through
 * ImagePicker. The resulting Uri goes either to onTrendingTopicImageDownloadedListener or back to
 * the calling activity as its result.
 */
package io.kam.studio.search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import io.kam.app.R;
import io.kam.studio.Configuration;
import io.kam.studio.KamioFragment;
import io.kam.studio.MainActivity;
import io.kam.studio.editor.EditorRenderer;
import io.kam.studio.editor.ImagePicker;
import io.kam.studio.models.TrendingPhoto;

public class TrendingTopicsFragment extends KamioFragment implements TrendingTopicsAdapter.OnTrendingTopicsUpdatedListener, TrendingTopicsAdapter.OnTrendingTopicPhotoSelected, KeywordsAdapter.OnKeywordsUpdatedListener {
    TrendingTopicsAdapter trendingTopicsAdapter;
    KeywordsAdapter topSearchesAdapter;
    /**
     * Pending photo download. It is non-null only from the start of a download until its response,
     * its error, a dialog dismissal or onDestroy, and it serves as the guard that allows one
     * download at a time.
     */
    ImageRequest imageRequest;

    ListView trendingTopicsListView;
    ListView topSearchesListView;
    Button trendingButton;
    Button topSearchesButton;
    MenuItem refreshMenuItem;
    View trendingProgressLayout;
    View topSearchesProgressLayout;
    View trendingLayout;
    View topSearchesLayout;
    /**
     * When set, receives the saved image's Uri. When null, the Uri is returned as the host
     * activity's result instead and the activity finishes.
     */
    public OnTrendingTopicImageDownloaded onTrendingTopicImageDownloadedListener;
    /**
     * Each flag is set by refresh() and cleared by its adapter's callback, whether the update
     * succeeded or failed.
     */
    boolean trendingRefreshing;
    boolean topSearchesRefreshing;

    public interface OnTrendingTopicImageDownloaded {
        public void onTrendingTopicImageDownloaded(Uri uri);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapters are created once per fragment instance, so their items outlive the views;
        // onCreateView relies on this when it checks getCount() before showing the progress
        // layouts.
        trendingTopicsAdapter = new TrendingTopicsAdapter(this.getActivity(), R.layout.search_directory_item_layout);
        trendingTopicsAdapter.onTopicsUpdatedListener = this;
        trendingTopicsAdapter.onPhotoSelectedListener = this;
        topSearchesAdapter = new KeywordsAdapter(this.getActivity(), R.layout.search_directory_item_layout);
        // Taps on a top search go to the sticker-selected listener inherited from KamioFragment,
        // not to this fragment.
        topSearchesAdapter.listener = onStickerSelectedListener();
        topSearchesAdapter.keywordsListener = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View returnView = inflater.inflate(R.layout.trending_topics_fragment_layout, container, false);

        // Sets both flags before the adapters start loading. refreshMenuItem may still be null
        // here, and in that case onCreateOptionsMenu applies the spinner later.
        refresh();

        trendingProgressLayout = returnView.findViewById(R.id.trending_progress_layout);
        // A progress layout appears only for a list with no items yet, so a list kept from an
        // earlier view shows at once.
        if (trendingTopicsAdapter.getCount() <= 0) {
            trendingProgressLayout.setVisibility(View.VISIBLE);
        }
        topSearchesProgressLayout = returnView.findViewById(R.id.top_searches_progress_layout);
        if (topSearchesAdapter.getCount() <= 0) {
            topSearchesProgressLayout.setVisibility(View.VISIBLE);
        }

        trendingTopicsListView = (ListView)returnView.findViewById(R.id.search_terms_list);
        trendingTopicsListView.setAdapter(trendingTopicsAdapter);
        // The progress layouts must already be looked up before the updates start, because the
        // completion callbacks hide them.
        trendingTopicsAdapter.update();

        topSearchesListView = (ListView)returnView.findViewById(R.id.top_searches_list);
        topSearchesListView.setAdapter(topSearchesAdapter);
        // Completion arrives through onKeywordsUpdated or onKeywordsUpdateFailed, mirroring the
        // trending adapter's callbacks.
        topSearchesAdapter.update(false);

        trendingLayout = returnView.findViewById(R.id.trending_layout);
        topSearchesLayout = returnView.findViewById(R.id.top_searches_layout);

        trendingButton = (Button)returnView.findViewById(R.id.trending_button);
        trendingButton.setTypeface(Configuration.getRegularTypeface(this.getActivity()));
        // The two buttons act as tabs: each shows its own layout, hides the other and moves the
        // selected state, so only one button is selected after a tap.
        trendingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trendingLayout.setVisibility(View.VISIBLE);
                topSearchesLayout.setVisibility(View.GONE);
                trendingButton.setSelected(true);
                topSearchesButton.setSelected(false);
            }
        });

        topSearchesButton = (Button)returnView.findViewById(R.id.top_searches_button);
        topSearchesButton.setTypeface(Configuration.getRegularTypeface(this.getActivity()));
        topSearchesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trendingLayout.setVisibility(View.GONE);
                topSearchesLayout.setVisibility(View.VISIBLE);
                trendingButton.setSelected(false);
                topSearchesButton.setSelected(true);
            }
        });

        // Trending is the tab selected at start; only the button state is set here, and the
        // layouts keep their inflated visibility.
        trendingButton.setSelected(true);

        setHasOptionsMenu(true);

        return returnView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        refreshMenuItem = menu.findItem(R.id.refresh_item);
        // The menu can be created after loading has begun. isRefreshing() is true only when both
        // flags are set, so refresh() leaves them unchanged and just puts the spinner on the new
        // item.
        if (isRefreshing()) {
            refresh();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        switch (item.getItemId()) {
            // A manual refresh raises both flags and reloads both lists; the flags come down again
            // as each adapter reports back.
            case R.id.refresh_item:
                refresh();
                trendingTopicsAdapter.update();
                topSearchesAdapter.update(false);
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.trending);
    }

    @Override
    public void onTrendingTopicsUpdated() {
        // Success and failure are handled alike: the flag is cleared and the spinner and progress
        // layout are dropped, and no error is shown on failure.
        trendingRefreshing = false;
        updateRefreshing();
        trendingProgressLayout.setVisibility(View.GONE);
    }

    @Override
    public void onTrendingTopicsUpdateFailed(VolleyError error) {
        trendingRefreshing = false;
        updateRefreshing();
        trendingProgressLayout.setVisibility(View.GONE);
    }

    @Override
    public void onTrendingTopicPhotoSelected(TrendingPhoto photo) {
        // Taps while a download is pending are ignored, so only one request and one dialog exist
        // at a time.
        if (imageRequest == null) {
            final ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.loading));
            // Dismissing the dialog, for example with the back key, cancels a download still in
            // flight and clears the guard.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (imageRequest != null) {
                        imageRequest.cancel();
                        imageRequest = null;
                    }
                }
            });
            dialog.show();
            // Volley decodes the image into an ARGB_8888 bitmap scaled to fit within the editor's
            // IMAGE_WIDTH by IMAGE_HEIGHT bounds.
            imageRequest = new ImageRequest(photo.media_url, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    // A null Uri means the bitmap could not be stored; the user then sees the
                    // error toast and stays on this screen.
                    Uri uri = ImagePicker.savePublicBitmap(getActivity(), response);
                    if (uri != null) {
                        if (onTrendingTopicImageDownloadedListener != null) {
                            onTrendingTopicImageDownloadedListener.onTrendingTopicImageDownloaded(uri);
                        } else {
                            // Without a listener, the Uri is returned under
                            // MediaStore.EXTRA_OUTPUT with RESULT_OK and the host activity
                            // finishes.
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            getActivity().setResult(Activity.RESULT_OK, resultIntent);
                            getActivity().finish();
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.error_loading_background), Toast.LENGTH_SHORT).show();
                    }
                    dialog.dismiss();
                    // Clearing the field reopens the guard so another photo can be picked.
                    imageRequest = null;
                }
            }, EditorRenderer.IMAGE_WIDTH, EditorRenderer.IMAGE_HEIGHT, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a failed download the dialog closes and a toast reports the error, and
                    // the guard is cleared for a retry.
                    dialog.dismiss();
                    Toast.makeText(getActivity(), getString(R.string.error_loading_background), Toast.LENGTH_SHORT).show();
                    imageRequest = null;
                }
            });
            // The request runs only once it is added to the shared queue from MainActivity.
            MainActivity.getRequestQueue(getActivity()).add(imageRequest);
        }
    }

    @Override
    public void onDestroy() {
        // A download still pending would answer a fragment no longer attached to its activity,
        // so it is cancelled with the screen.
        if (imageRequest != null) {
            imageRequest.cancel();
            imageRequest = null;
        }
        super.onDestroy();
    }

    @Override
    public void willDisplay() {

    }

    @Override
    public void reload() {

    }

    /**
     * True only while both lists are loading, so the spinner disappears as soon as either one
     * finishes.
     */
    boolean isRefreshing() {
        return trendingRefreshing && topSearchesRefreshing;
    }

    void refresh() {
        topSearchesRefreshing = true;
        trendingRefreshing = true;
        updateRefreshing();
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the item; otherwise swaps a progress
     * action view in or out of the refresh item.
     */
    private void updateRefreshing() {
        if (refreshMenuItem != null) {
            if (isRefreshing()) {
                refreshMenuItem.setActionView(R.layout.actionbar_refresh_progress);
            } else {
                refreshMenuItem.setActionView(null);
            }
        }
    }

    @Override
    public void onKeywordsUpdated() {
        // Mirrors the trending callbacks: the flag is cleared and the progress layout hidden
        // whether the keywords arrived or failed.
        topSearchesRefreshing = false;
        updateRefreshing();
        topSearchesProgressLayout.setVisibility(View.GONE);
    }

    @Override
    public void onKeywordsUpdateFailed(VolleyError error) {
        topSearchesRefreshing = false;
        updateRefreshing();
        topSearchesProgressLayout.setVisibility(View.GONE);
    }
}
