/*
 * Runs the collage editor screen. It sizes an EditorLayout canvas to the screen width and seeds it
 * with a bitmap handed over through EditorActivity's static fields, or else with a background from
 * the launching intent. It wires the toolbar buttons and a horizontal cached-sticker list to the
 * layout's item operations. Stickers come back from SearchActivity, and backgrounds picked through
 * PickPhotoFragment come back through onActivityResult; each path ends in addBitmap. Saving runs
 * save_action → doneEditing → saveAndShare, which renders the canvas, stores a LocalCollage record
 * and replaces this fragment with ShareFragment, while fileUri, fromSearch and parentCollageId
 * carry state between these callbacks.
 */
package io.kam.studio.editor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.walnutlabs.android.ProgressHUD;

import io.kam.app.R;
import io.kam.studio.AnalyticsHelper;
import io.kam.studio.Configuration;
import io.kam.studio.MainActivity;
import io.kam.studio.PickPhotoFragment;
import io.kam.studio.gallery.ShareFragment;
import io.kam.studio.models.LocalCollage;
import io.kam.studio.models.Sticker;
import io.kam.studio.search.CachedStickersAdapter;
import io.kam.studio.search.SearchActivity;
import io.kam.studio.search.SearchUtils;
import io.kam.studio.util.AppRater;
import io.kam.studio.util.DraggableView;
import io.kam.studio.util.EditorLayout;
import io.kam.studio.util.HelpDialogFragment;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class EditorFragment extends Fragment implements EditorLayout.OnCanvasClickedListener,
        PickPhotoFragment.OnPhotoSourcePickedListener {
    /**
     * Request code for SearchActivity; onActivityResult matches on it to treat the result as a
     * sticker rather than a background.
     */
    private static final int SEARCH_REQUEST_CODE = 0x1001;
    private static final String TAG = "EDITOR";
    /**
     * Set by onPhotoSourcePicked for the camera source and read back by onActivityResult; it is
     * written to the saved state so it survives recreation of the fragment before the result
     * arrives.
     */
    Uri fileUri;

    EditorLayout editorLayout;

    /**
     * Screen metrics filled in onCreate; widthPixels sizes the canvas and is passed to every
     * addItem call, so they must exist before onCreateView runs.
     */
    DisplayMetrics outMetrics;

    /**
     * Backs the horizontal sticker strip; update() is called when the view is built and again
     * after each successful search so new cached stickers show up.
     */
    CachedStickersAdapter adapter;

    /**
     * Created by save_action and dismissed by saveAndShare on either outcome; it stays null until
     * the first save.
     */
    ProgressHUD progressHUD;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the camera target uri so a result delivered after recreation can still find the
        // file.
        if (savedInstanceState != null) {
            fileUri = savedInstanceState.getParcelable("file_uri");
        }

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Missing extras leave fromSearch false and parentCollageId null; Bundle.getBoolean
        // defaults to false when the key is absent.
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            fromSearch = extras.getBoolean("from_search");
            parentCollageId = extras.getString("parent_collage_id");
        }

        adapter = new CachedStickersAdapter(getActivity(), R.layout.search_result_item_layout);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        state.putParcelable("file_uri", fileUri);
        super.onSaveInstanceState(state);
    }

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View returnView = inflater.inflate(R.layout.editor_layout, container, false);
        // Must run before any addBitmap call below, because addBitmap goes through editorLayout,
        // which is only assigned here.
        configureOpenGLEditor(returnView);

        // A bitmap left in EditorActivity.temporaryBitmap takes priority over the intent's stream;
        // clearing it afterwards keeps a later view recreation from adding it a second time.
        if (EditorActivity.temporaryBitmap != null) {
            addBitmap(EditorActivity.temporaryBitmap, false, EditorActivity.temporaryMetadata);
            EditorActivity.temporaryBitmap = null;
        }
        else {
            Bundle extras = getActivity().getIntent().getExtras();
            if (extras != null) {
                Uri backgroundUri = extras.getParcelable(Intent.EXTRA_STREAM);
                if (backgroundUri != null) {
                    addBackgroundFromUri(backgroundUri, extras.getBoolean("has_rotation_bug"));
                    extras.remove(Intent.EXTRA_STREAM);
                }
            }
        }



        ImageButton addButton = (ImageButton)returnView.findViewById(R.id.add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "ADD ITEM");
                Intent searchIntent = new Intent(getActivity(), SearchActivity.class);
                // Tells SearchActivity whether to use its cache, based on the intent flag or the
                // from_search value from the last search result.
                searchIntent.putExtra("use_cache", fromSearch);
                startActivityForResult(searchIntent, SEARCH_REQUEST_CODE);
                AnalyticsHelper.track(getActivity(), "Edit: Add Sticker");
            }
        });

        ImageButton deleteButton = (ImageButton)returnView.findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editorLayout.deleteSelectedItem();
            }
        });

        ImageButton flipButton = (ImageButton)returnView.findViewById(R.id.flip_button);
        flipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editorLayout.flipSelectedItem();
            }
        });

        ImageButton frontButton = (ImageButton)returnView.findViewById(R.id.front_button);
        frontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editorLayout.bringToFrontSelectedItem();
            }
        });

        ImageButton upButton = (ImageButton)returnView.findViewById(R.id.up_button);
        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editorLayout.bringUpSelectedItem();
            }
        });

        ImageButton downButton = (ImageButton)returnView.findViewById(R.id.down_button);
        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editorLayout.sendDownSelectedItem();
            }
        });

        ImageButton bottomButton = (ImageButton)returnView.findViewById(R.id.bottom_button);
        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editorLayout.sendToBottomSelectedItem();
            }
        });

        ImageButton backgroundButton = (ImageButton)returnView.findViewById(R.id.background_button);
        backgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickBackgroundSource();
            }
        });

        ImageButton cloneButton = (ImageButton)returnView.findViewById(R.id.clone_button);
        cloneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editorLayout.cloneSelectedItem();
            }
        });

        HListView sticker_list = (HListView) returnView.findViewById(R.id.sticker_list);
        sticker_list.setAdapter(adapter);
        adapter.update();
        sticker_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // load the bitmap
                Sticker sticker = adapter.getItem(position);
                // The loaded object is only checked for null; when present, a local GIF is wrapped
                // with its animated url and path and any other sticker with its still image url
                // and path. A null load still reaches addBitmap with a null bitmap and the sticker
                // as metadata.
                Object bitmap = SearchUtils.loadBitmapFromCachedSticker(getActivity(), sticker);

                CacheableBitmap cBitmap;
                if (bitmap == null) {
                    cBitmap = null;
                }
                else {
                    if (sticker.isLocalGif())
                        cBitmap = new CacheableBitmap(sticker.animated_url, sticker.local_animated_image_path, false, true);
                    else
                        cBitmap =  new CacheableBitmap(sticker.image_url, sticker.local_image_path, false, false);
                }
                addBitmap(cBitmap, false, sticker);
                Map<String, String> props = new HashMap<String, String>();
                props.put("source", "Editor Cache");
                props.put("sticker_id", "" + sticker.id);

                AnalyticsHelper.track(getActivity(), "Add Sticker to Collage", props);
            }
        });


        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called, and the save and help actions would not appear.
        setHasOptionsMenu(true);


        return returnView;
    }

    
    private void configureOpenGLEditor(View v) {
        editorLayout = (EditorLayout) v.findViewById(R.id.editorLayout);
        editorLayout.setOnCanvasClickedListener(this);

        editorLayout.setBackgroundColor(Color.WHITE);
        // Height is width divided by IMAGE_PROPORTION and truncated to int; for a 1080 px wide
        // screen and a proportion of 1.5 the canvas would be 1080 x 720, centred in its parent.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(outMetrics.widthPixels, (int) (outMetrics.widthPixels / EditorRenderer.IMAGE_PROPORTION));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        editorLayout.setLayoutParams(layoutParams);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.edit);
        // The help overlay is shown once per "editor" key; didShowHelp records it right after show
        // so later resumes skip it.
        if (!Configuration.hasShownHelp(getActivity(), "editor")) {
            HelpDialogFragment helpDialog = HelpDialogFragment.newInstance("help");
            helpDialog.help_resource = R.drawable.overlay_help_make;

            helpDialog.show(this.getFragmentManager(), "help");
            Configuration.didShowHelp(getActivity(), "editor");
        }
    }

    /**
     * A background add first removes existing background items, so the canvas holds at most the
     * new background; both branches size the item against the screen width.
     */
    public void  addBitmap(CacheableBitmap bitmap, boolean addToBackground, Object metadata) {
        if (addToBackground) {
            editorLayout.removeBackgroundItems();
            editorLayout.addItem(bitmap, true, metadata, outMetrics.widthPixels);
        }
        else
            editorLayout.addItem(bitmap, false, metadata, outMetrics.widthPixels);
    }

    boolean fromSearch;
    String parentCollageId;



    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.i(TAG, "REQUEST " + requestCode +  " RESULT " + resultCode);
        if (requestCode == SEARCH_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Log.i(TAG, "SEARCHED RETURNED WITH IMAGE");
                // The sticker and its metadata travel through SearchActivity's static fields, not
                // the result intent; the intent only carries from_search, and a null intent resets
                // fromSearch to false.
                addBitmap(SearchActivity.temporarySticker, false, SearchActivity.temporaryMetadata);
                if (data != null)
                    fromSearch = data.getBooleanExtra("from_search", false);
                else
                    fromSearch = false;
                adapter.update();
            }
        }
        else if (requestCode == 8193) {
            if (resultCode == Activity.RESULT_OK) {
                addBackgroundFromUri(data.getData(), false);
            }
        }
        else if (requestCode == 8194) {
            if (resultCode == Activity.RESULT_OK) {
                // Reads the file at fileUri, broadcasts a media scan for it, decodes it
                // downsampled to IMAGE_WIDTH x IMAGE_HEIGHT, and caches it both in the image cache
                // keyed by path and as a cached file. If cacheBitmap returns null, the item falls
                // back to the original path with the third flag set to true.
                File file = new File(fileUri.getPath());
                if (file.exists()) {
                    Log.i(TAG, "THE PHOTO EXISTS");
                    Intent mediaScanIntent = new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
                    getActivity().getBaseContext().sendBroadcast(mediaScanIntent);

                    Bitmap bitmap = ImagePicker.decodeSampledBitmapFromFile(file, EditorRenderer.IMAGE_WIDTH,
                            EditorRenderer.IMAGE_HEIGHT);
                    MainActivity.getImageCache().putImage(fileUri.getPath(), bitmap);
                    String fileName = SearchUtils.cacheBitmap(getActivity(), bitmap);

                    if (fileName != null) {
                        addBitmap(new CacheableBitmap(fileUri.getPath(), fileName, false, false), true, null);
                    }
                    else {
                        addBitmap(new CacheableBitmap(fileUri.getPath(), fileUri.getPath(), true, false), true, null);
                    }

                }
                else {
                    Log.i(TAG, "THE PHOTO DOESNT EXIST");
                }
            }
        }
        else if (requestCode == 8195) {
            if (resultCode == Activity.RESULT_OK) {
                // This branch takes the image uri from the EXTRA_OUTPUT extra rather than from
                // getData as the branch above does.
                Uri uri = data.getExtras().getParcelable(MediaStore.EXTRA_OUTPUT);
                addBackgroundFromUri(uri, false);
            }
        }

    }

    private void pickBackgroundSource() {
        PickPhotoFragment editPhotoFragment = new PickPhotoFragment();
        // The listener is assigned directly, so the user's choice comes back to
        // onPhotoSourcePicked on this fragment.
        editPhotoFragment.onPhotoSourcePickedListener = this;
        editPhotoFragment.show(getFragmentManager(), "PICK PHOTO");
    }

    /**
     * Loads, rotates and caches the image off the UI thread, then adds it as the background;
     * hasRotationBug comes from the intent's has_rotation_bug extra or is false for picker
     * results.
     */
    private void addBackgroundFromUri(final Uri imageUri, final boolean hasRotationBug) {
        new AsyncTask<Void, Void, CacheableBitmap>() {
            ProgressDialog dialog;
            @Override
            protected void onPreExecute() {
                dialog = new ProgressDialog(getActivity());
                dialog.setMessage(getString(R.string.loading));
                // A non-cancelable dialog blocks interaction until onPostExecute dismisses it on
                // both success and failure.
                dialog.setCancelable(false);
                dialog.show();
            }

            @Override
            protected CacheableBitmap doInBackground(Void... params) {
                CacheableBitmap cBitmap = null;
                // Any exception while reading, rotating or caching leaves cBitmap null, which
                // onPostExecute reports with an error toast instead of adding an item.
                try {
                    Bitmap bitmap = ImagePicker.readBitmap(getActivity(), imageUri);
                    bitmap = ImagePicker.fixBitmapOrientation(getActivity(), imageUri, bitmap, hasRotationBug);
                    // The bitmap is cached under the uri's path, which is also the first argument
                    // of the CacheableBitmap built below.
                    MainActivity.getImageCache().putImage(imageUri.getPath(), bitmap);
                    String fileName = SearchUtils.cacheBitmap(getActivity(), bitmap);
                    if (fileName != null) {
                        cBitmap = new CacheableBitmap(imageUri.getPath(), fileName, false, false);
                    }
                    else {
                        cBitmap = new CacheableBitmap(imageUri.getPath(), imageUri.getPath(), true, false);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                return cBitmap;
            }

            @Override
            protected void onPostExecute(CacheableBitmap bitmap) {
                // The toast is guarded by isAdded because getString and getActivity need the
                // fragment to still be attached; the dialog is dismissed either way.
                if (bitmap != null)
                    addBitmap(bitmap, true, null);
                else if (isAdded())
                    Toast.makeText(getActivity(), getString(R.string.error_loading_background), Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        }.execute();

    }

    public void doneEditing() {
        // The selected item, if any, is deselected before either render starts.
        DraggableView selected = editorLayout.getSelectedChild();
        if (selected != null)
            selected.select(false);

        // The animated render runs in the background, and saveAndShare then runs on the UI thread
        // from onPostExecute with its uri, unless the fragment has left its activity by then. A
        // static canvas passes null instead.
        if (editorLayout.isAnimated()) {
            new AsyncTask<Void, Void, Uri>() {
                @Override
                protected Uri doInBackground(Void... params) {
                    return editorLayout.renderAnimatedImage();
                }

                @Override
                protected void onPostExecute(Uri animatedUri) {
                    if (getActivity() != null)
                        saveAndShare(animatedUri);
                }
            }.execute();
        }
        else {
            saveAndShare(null);
        }
    }

    // this is the second "half" of done editing
    public void saveAndShare(final Uri animatedUri) {

        // The static image is always rendered and saved first. If that save returns null, the
        // save action's HUD is dismissed and only the error toast is shown.
        final Intent intent = new Intent();


        Bitmap staticImage = editorLayout.renderBitmap();

        // This local fileUri shadows the field: it is the public gallery copy of the rendered
        // canvas, not the camera file.
        final Uri fileUri = ImagePicker.savePublicBitmap(getActivity(), staticImage);

        if (fileUri != null) {
            Log.i(TAG, fileUri.toString());
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            if (animatedUri != null) {
                intent.putExtra("animated_stream", animatedUri);
            }

            ArrayList<String> customStickers = new ArrayList<String>();
            ArrayList<Long> ids = new ArrayList<Long>();
            ArrayList<String> urls = new ArrayList<String>();

            // foreach sticker, get its id or url
            for (int i=0; i<editorLayout.getChildCount(); i++) {
                DraggableView part = (DraggableView) editorLayout.getChildAt(i);
                if (part.metadata != null && part.metadata instanceof Sticker) {
                    Sticker sticker = (Sticker) part.metadata;
                    if (sticker.is_custom)
                        customStickers.add(sticker.local_image_path);
                    else
                    if (sticker.id > 0) {
                        ids.add(sticker.id);
                    } else {
                        urls.add(sticker.image_url);
                    }
                }
            }

            JSONArray stickersArray = new JSONArray();

            for (Long sticker : ids) {
                stickersArray.put(sticker);
            }

            JSONArray urlsArray = new JSONArray();

            for (String url : urls) {
                urlsArray.put(url);
            }

            final LocalCollage localCollage = new LocalCollage();
            localCollage.file_path = fileUri.getPath();
            localCollage.stickers = stickersArray.toString();
            localCollage.urls = urlsArray.toString();
            localCollage.parent_collage_id = parentCollageId;
            // custom_stickers uses the ArrayList's toString form, bracketed and comma-separated
            // like "[a, b]", not JSONArray text.
            localCollage.custom_stickers = customStickers.toString();
            if (animatedUri != null)
                localCollage.animated_file_path = animatedUri.getPath();

            localCollage.save();
            // The same id, url and path lists are attached to the done intent, which ShareFragment
            // receives below.
            intent.putExtra("local_id", localCollage.getId());
            intent.putExtra("stickers", ids);
            intent.putExtra("urls", urls);
            intent.putExtra("custom_stickers", customStickers);

            // When already on the UI thread, runOnUiThread runs the block at once; getActivity is
            // checked again inside because the block needs the activity's fragment manager.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        // The HUD exists only when the save came from save_action; the isShowing
                        // check avoids touching one that was already dismissed.
                        if (progressHUD != null && progressHUD.isShowing()) {
                            progressHUD.setMessage(getActivity().getString(R.string.saved_to_gallery));
                            progressHUD.dismiss();
                        }

                        Toast.makeText(getActivity(), R.string.saved_to_gallery, Toast.LENGTH_LONG).show();
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ShareFragment shareFragment = new ShareFragment();
                        shareFragment.fileUri = fileUri;
                        shareFragment.animatedFileUri = animatedUri;
                        shareFragment.doneIntent = intent;
                        shareFragment.localCollage = localCollage;
                        // Replacing content_frame removes this editor from view; the share screen
                        // gets the uris, done intent and saved record through its fields.
                        ft.replace(R.id.content_frame, shareFragment);
                        ft.commit();

                        AppRater.significativeEvent(getActivity());
                    }
                }
            });
        }
        else {
            // On a failed save the HUD is dismissed without the showing check, and no record is
            // created.
            if (progressHUD != null) progressHUD.dismiss();
            Toast.makeText(getActivity(), R.string.error_saving_edit, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void didClickPart(DraggableView part) {
    }

    @Override
    public void didntClickPart() {
        // Tapping empty canvas opens the same background picker as the background button.
        pickBackgroundSource();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.editor_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Help and save are consumed here; any other item falls through to the superclass result.
        boolean didConsume = true;
        switch (item.getItemId()) {

            case R.id.help_action:
                HelpDialogFragment helpDialog = HelpDialogFragment.newInstance("help");
                helpDialog.help_resource = R.drawable.overlay_help_make;

                helpDialog.show(this.getFragmentManager(), "help");
                break;
            case R.id.save_action:
                // The HUD is shown before doneEditing so it stays visible during the background
                // animated render; saveAndShare dismisses it.
                progressHUD = ProgressHUD.show(getActivity(), getString(R.string.saving_to_gallery), true, false, null);

                doneEditing();
                AnalyticsHelper.track(getActivity(), "Save Collage");

                break;
            default:
                didConsume = super.onOptionsItemSelected(item);
                break;
        }
        return didConsume;
    }

    @Override
    public void onPhotoSourcePicked(PickPhotoFragment.PHOTO_SOURCE photoSource) {
        Map<String, String> props = new HashMap<String, String>();

        switch (photoSource) {
            case CAMERA :
                // Only the camera source keeps a uri, which onActivityResult later needs to locate
                // the captured file.
                fileUri = ImagePicker.takeAPicture(this);
                props.put("source", "Camera");
                break;
            case GALLERY :
                ImagePicker.pickBackgroundFromGallery(this);
                props.put("source", "Camera Roll");
                break;
            case TWITTER_TRENDING :
                ImagePicker.pickBackgroundFromTrending(this);
                props.put("source", "Trending");
                break;
            default :
                // Blank canvas starts no activity; it just clears the current background items.
                editorLayout.removeBackgroundItems();
                props.put("source", "Blank Canvas");
                break;
        }

        // The context property is added for every source, including blank canvas.
        props.put("context", "edit");
        AnalyticsHelper.track(getActivity(), "Choose Background", props);


    }
}
