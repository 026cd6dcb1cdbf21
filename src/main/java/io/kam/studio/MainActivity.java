/*
 * Hosts a five-page pager with a matching tab bar, plus a content frame where pushed screens cover
 * the pager. A tab click first pops every pushed screen, then either switches the page or reloads
 * the current one. Back stack changes hide or show the pager and tell the top screen that it
 * displays. Static getters share a request queue per application context, an image loader and one
 * image cache with the rest of the app. A picked sticker is downloaded and then handed to the
 * editor through the editor's static fields.
 */
package io.kam.studio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;
import java.util.WeakHashMap;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.crittercism.app.Crittercism;
import com.norvinex.adUnitJAR.sdk.AFAdSDK;
import com.norvinex.adUnitJAR.sdkimpl.AFSDKFactory;

import io.kam.app.R;
import io.kam.studio.editor.CacheableBitmap;
import io.kam.studio.editor.EditorActivity;
import io.kam.studio.models.Collection;
import io.kam.studio.models.Sticker;
import io.kam.studio.search.OnStickerDownloadedListener;
import io.kam.studio.search.OnStickerSelectedListener;
import io.kam.studio.search.SearchActivity;
import io.kam.studio.search.SearchUtils;
import io.kam.studio.util.BitmapLruCache;
import io.kam.studio.util.ImageLoader;

/**
 * The main screen: a pager with the feed, stickers, trending, notifications and profile pages, a
 * tab bar to switch them, and the button that opens the editor.
 */
public class MainActivity extends FragmentActivity implements OnStickerSelectedListener, OnStickerDownloadedListener {

    /**
     * Replaced on every onCreate, which runs before onStart and onStop use it.
     */
    public static AFAdSDK norvinexAdSdk;

    /**
     * Weakly keyed by application context, so the entry of an application that is dropped can be
     * collected.
     */
    private static final Map<Context, RequestQueue> requestQueues = new WeakHashMap<Context, RequestQueue>();
    private static Context loaderContext;
    private static ImageLoader imageLoader;
    private static BitmapLruCache imageCache;

    MainFragmentPagerAdapter pagerAdapter;
    private ViewPager pager;
    private View[] tabButtons;
    /**
     * Kept because onWebStickerDownloaded receives only the bitmap.
     */
    private Sticker selectedSticker;

    /**
     * The request queue of the application; each application (as each test has) keeps its own, so
     * that no request of another one holds back an equal request.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        // Keyed by the application context, so every activity of one application gets the same
        // queue.
        RequestQueue requestQueue = requestQueues.get(context.getApplicationContext());
        if (requestQueue == null) {
            // Every request URL passes through Configuration.rewriteUrl before it is sent, so the
            // kam.server property redirects all traffic on this queue.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    return Configuration.rewriteUrl(originalUrl);
                }
            }));
            requestQueues.put(context.getApplicationContext(), requestQueue);
        }
        return requestQueue;
    }

    /** The image loader of the running application; a new application (as each test has) gets a new one. */
    public static synchronized ImageLoader getImageLoader(Context context) {
        // This is an identity check. The first call, or a call from a new application, builds a
        // loader on that application's queue. The image cache is not renewed and stays shared.
        if (loaderContext != context.getApplicationContext()) {
            loaderContext = context.getApplicationContext();
            imageLoader = new ImageLoader(getRequestQueue(context), getImageCache());
        }
        return imageLoader;
    }

    public static synchronized BitmapLruCache getImageCache() {
        if (imageCache == null)
            imageCache = new BitmapLruCache();
        return imageCache;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
        norvinexAdSdk = AFSDKFactory.getAFAdSDK();
        norvinexAdSdk.setAPIKey("YOUR_NORVINEX_API_KEY");
        norvinexAdSdk.prepare(this);
        setContentView(R.layout.activity_main);

        pagerAdapter = new MainFragmentPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager);
        // With five pages the limit is five on each side. From any position all pages therefore
        // stay created and keep their state.
        pager.setOffscreenPageLimit(pagerAdapter.getCount());
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });

        // The order matches the adapter's pages, so index i is also the page position.
        int[] tabIds = { R.id.gallery_button, R.id.stickers_button, R.id.trending_button, R.id.notifications_button, R.id.profile_button };
        tabButtons = new View[tabIds.length];
        for (int i = 0; i < tabIds.length; i++) {
            final int position = i;
            tabButtons[i] = findViewById(tabIds[i]);
            tabButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null name with the inclusive flag pops every pushed screen, so the tab
                    // always lands on a page.
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    // Tapping the tab already shown reloads that page. Any other tab switches
                    // pages, which fires onPageSelected and moves the highlight.
                    if (pager.getCurrentItem() == position)
                        pagerAdapter.getPage(position).reload();
                    else
                        pager.setCurrentItem(position);
                }
            });
        }
        findViewById(R.id.make_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, EditorActivity.class));
            }
        });

        // A pushed screen covers the pager and alone offers its menu; when the last one is popped the page shows again.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Any back stack entry means a pushed screen covers the pager. INVISIBLE keeps the
                // pager laid out underneath.
                boolean pushed = getSupportFragmentManager().getBackStackEntryCount() > 0;
                pager.setVisibility(pushed ? View.INVISIBLE : View.VISIBLE);
                // Hides the current page's menu items while it is covered and restores them once
                // it is uncovered.
                pagerAdapter.getItem(pager.getCurrentItem()).setMenuVisibility(!pushed);
                topScreenWillDisplay();
            }
        });

        // The platform's action bar title has no public id, so it is looked up by name in the
        // android package.
        int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
        TextView titleTextView = (TextView) findViewById(titleId);
        titleTextView.setTypeface(Configuration.getRegularTypeface(this));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The page change listener reports only changes, so the initial or restored page is
        // highlighted here.
        selectTab(pager.getCurrentItem());
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        topScreenWillDisplay();
    }

    /** Tells the screen on top, the pushed one or else the shown page, that it displays. */
    private void topScreenWillDisplay() {
        // Pushed screens replace into content_frame. When no KamioFragment is found there, the
        // pager's shown page is the top screen.
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (top instanceof KamioFragment)
            ((KamioFragment) top).willDisplay();
        else
            pagerAdapter.displayShownPage();
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabButtons.length; i++)
            tabButtons[i].setSelected(i == position);
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsHelper.onStart(this, this);
        norvinexAdSdk.onStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalyticsHelper.onStop(this, this);
        norvinexAdSdk.onStop();
    }

    /** A sticker made on the stickers page opens the editor with it. */
    public void onStickerCreated(Sticker sticker, Bitmap bitmap) {
        // Stored under local_image_path, the same path that is given to the CacheableBitmap below.
        getImageCache().putImage(sticker.local_image_path, bitmap);
        openEditor(new CacheableBitmap(sticker.local_image_path, sticker.local_image_path, false, false), sticker);
    }

    private void openEditor(CacheableBitmap bitmap, Sticker sticker) {
        // The editor reads these static fields, so they must be set before startActivity.
        EditorActivity.temporaryBitmap = bitmap;
        EditorActivity.temporaryMetadata = sticker;
        startActivity(new Intent(this, EditorActivity.class));
    }

    /** A sticker picked on a page is downloaded, then opens the editor with it. */
    @Override
    public void onStickerSelected(Sticker sticker, boolean isCached) {
        selectedSticker = sticker;
        // isCached is ignored and every pick is downloaded, with this activity receiving one of
        // the download callbacks below.
        SearchUtils.downloadImage(this, getRequestQueue(this), sticker, this);
    }

    @Override
    public void onWebStickerSelected(Sticker sticker) {
        onStickerSelected(sticker, true);
    }

    @Override
    public void onStickerDownloaded(Sticker sticker, Object image, boolean isCached) {
        // The editor bitmap is built from the sticker alone. The image and isCached arguments are
        // not used.
        openEditor(SearchActivity.stickerBitmap(sticker), sticker);
    }

    @Override
    public void onWebStickerDownloaded(Bitmap bitmap) {
        // Pairs the bitmap with the sticker remembered in onStickerSelected.
        openEditor(SearchActivity.webStickerBitmap(this, selectedSticker, bitmap), selectedSticker);
    }

    @Override
    public void onStickerDownloadFailed(Sticker sticker, VolleyError error, boolean isCached) {
        Toast.makeText(this, R.string.download_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStickerHeld(Sticker sticker, String searchQuery, boolean isFavoriteEditable, Collection collection) {
        SearchActivity.showCollectionPicker(this, sticker, searchQuery, isFavoriteEditable, collection);
    }

    @Override
    public void onStickerActionRequireLogin() {
        SearchActivity.requireLogin(this);
    }
}
