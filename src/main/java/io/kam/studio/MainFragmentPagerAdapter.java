package io.kam.studio;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import io.kam.studio.gallery.ActivityFeedFragment;
import io.kam.studio.notifications.NotificationsFragment;
import io.kam.studio.profile.ProfileFragment;
import io.kam.studio.search.CollectionsFragment;
import io.kam.studio.search.NewSearchFragment;

/**
 * The pages of the main screen: feed, stickers, trending, notifications and the own profile.
 */
public class MainFragmentPagerAdapter extends FragmentPagerAdapter {

    /** Called by the main screen on the page that it shows. */
    public interface MainFragmentPagerInterface {
        public void willDisplay();
        public void reload();
    }

    private final Fragment[] pages;

    public MainFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
        ProfileFragment profile = new ProfileFragment();
        profile.showsLocalProfile = true;
        pages = new Fragment[] { new ActivityFeedFragment(), new NewSearchFragment(), new CollectionsFragment(),
                new NotificationsFragment(), profile };
    }

    @Override
    public Fragment getItem(int position) {
        return pages[position];
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    public MainFragmentPagerInterface getPage(int position) {
        return (MainFragmentPagerInterface) pages[position];
    }
}
