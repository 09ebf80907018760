package k;

import android.support.v4.view.ViewPager;

/**
 * Page-change listener that hands only the selected page to {@link #b(int)}.
 */
public class g implements ViewPager.OnPageChangeListener {
    /** Called with the position of the newly selected page. */
    public void b(int position) {
    }

    @Override
    public void onPageSelected(int position) {
        b(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
