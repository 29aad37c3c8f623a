/*
 * Supplies the pager's pages: position 0 is the battery page, 1 the usage list and 2 the charge
 * screen, each created new whenever the pager asks. The page count comes from the constructor, and
 * any position other than these three yields null.
 */
package com.melnolia.powerbooster.Fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Not checked against the three pages that getItem can build.
     */
    int mNumOfTabs;

    public ViewPagerAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);

        this.mNumOfTabs = NumOfTabs;

    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                return new BatteryFragmentWithCache();
            case 1:
                return new UsageFragment();
            case 2:
                return new ChargeFragment();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }

}
