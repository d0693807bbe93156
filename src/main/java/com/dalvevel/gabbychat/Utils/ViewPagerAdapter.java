package com.dalvevel.gabbychat.Utils;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter that shows its fragments in the order they were added, each with the title a
 * TabLayout linked to the pager puts on its tab.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragmentList = new ArrayList<>();
    private final List<String> titleList = new ArrayList<>();

    /**
     * Pages are added afterwards with addFrag, and getCount follows fragmentList.
     */
    public ViewPagerAdapter(FragmentManager manager) {
        // Only the page on screen is resumed, so a page's onResume runs each time it is shown.
        super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // The same instance is returned each time. FragmentPagerAdapter asks for it only when the
        // manager holds no fragment for the position.
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    /**
     * The fragment and its title go in at the same index, so position i gets both.
     */
    public void addFrag(Fragment fragment, String title) {
        fragmentList.add(fragment);
        titleList.add(title);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titleList.get(position);
    }
}
