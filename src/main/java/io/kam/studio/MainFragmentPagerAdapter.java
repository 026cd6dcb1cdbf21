package io.kam.studio;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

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
    private Object primaryPage;
    private Object shownPage;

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

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        primaryPage = object;
    }

    /** Once the shown page is attached, it is told that it displays. */
    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        if (primaryPage != shownPage) {
            shownPage = primaryPage;
            ((MainFragmentPagerInterface) shownPage).willDisplay();
        }
    }

    /** Tells the shown page again that it displays, once there is one. */
    public void displayShownPage() {
        if (shownPage != null)
            ((MainFragmentPagerInterface) shownPage).willDisplay();
    }

    public MainFragmentPagerInterface getPage(int position) {
        return (MainFragmentPagerInterface) pages[position];
    }
}
