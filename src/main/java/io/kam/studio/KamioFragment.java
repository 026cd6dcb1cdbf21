package io.kam.studio;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import io.kam.app.R;
import io.kam.studio.search.OnStickerSelectedListener;

/**
 * Base of the app's screens: navigation to a new screen and the sticker listener of the host.
 */
public class KamioFragment extends Fragment {

    /** Shows the fragment as a new screen; back returns to this one. */
    public void pushFragment(Fragment fragment) {
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

    /** The main screen's pager adapter, or null outside the main screen. */
    public MainFragmentPagerAdapter pagerAdapter() {
        FragmentActivity activity = getActivity();
        return activity instanceof MainActivity ? ((MainActivity) activity).pagerAdapter : null;
    }

    public OnStickerSelectedListener onStickerSelectedListener() {
        FragmentActivity activity = getActivity();
        return activity instanceof OnStickerSelectedListener ? (OnStickerSelectedListener) activity : null;
    }

    public void willDisplay() {
    }

    public void reload() {
    }
}
