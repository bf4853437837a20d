package com.quatanor.tsz.view;

import android.support.v4.view.PagerAdapter;

/**
 * Base of the adapters behind an AutoScrollViewPager. Their pages are built from a list of
 * pictures that the screen replaces and then notifies, so every page is rebuilt on
 * notifyDataSetChanged instead of keeping the old pictures.
 */
public abstract class AutoScrollViewPagerAdapter extends PagerAdapter {

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
