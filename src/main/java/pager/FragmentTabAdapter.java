/*
 * Shows framework fragments as pager pages and batches their changes into one transaction. During
 * an update, instantiateItem and destroyItem add, attach or detach page fragments on a transaction
 * that is opened on first use and kept in a field. finishUpdate commits it at once and clears the
 * field. setPrimaryItem tracks the one page that has its menu and user-visible hint on. The
 * adapter saves no state of its own, because every fragment stays in the fragment manager and is
 * found again by its tag.
 */
package pager;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter over framework fragments. Each page's fragment is created once by getItem and kept
 * in the fragment manager under the tag "android:switcher:" + pager id + ":" + position; pages that
 * leave the pager are detached, not destroyed.
 */
public abstract class FragmentTabAdapter extends PagerAdapter {
    /**
     * Holds every page fragment; the tag lookups in instantiateItem work only if the same manager
     * is used for the adapter's whole life.
     */
    private final FragmentManager fragmentManager;
    /**
     * Transaction shared by all add, attach and detach calls of one pager update; null means
     * nothing is pending, and finishUpdate sets it back to null after committing.
     */
    private FragmentTransaction currentTransaction = null;
    /**
     * Page whose menu and user-visible hint are on; compared by identity in instantiateItem and
     * setPrimaryItem.
     */
    private Fragment currentPrimaryItem = null;

    public FragmentTabAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    /**
     * Called only when no fragment with the page's tag exists yet, so it should return a fragment
     * that is not already in the manager.
     */
    public abstract Fragment getItem(int position);

    /**
     * instantiateItem passes the position as id, so a container with id 7 at position 2 gives
     * "android:switcher:7:2"; the tests use this to fetch page fragments.
     */
    public static String makeFragmentName(int viewId, long id) {
        return "android:switcher:" + viewId + ":" + id;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        // The container id is part of every tag and is the target of add, so a container without
        // an id is refused before any transaction is opened.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Opened lazily so that all pages created or removed in one update go into a single
        // commit.
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        String name = makeFragmentName(container.getId(), position);
        Fragment fragment = fragmentManager.findFragmentByTag(name);
        // A fragment found by tag was detached earlier by destroyItem; attaching it rebuilds its
        // view instead of calling getItem again.
        if (fragment != null) {
            currentTransaction.attach(fragment);
        } else {
            fragment = getItem(position);
            currentTransaction.add(container.getId(), fragment, name);
        }
        // New or reattached pages start hidden from the menu and the visible hint unless they are
        // already the primary page; setPrimaryItem turns them on later.
        if (fragment != currentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        // Detach keeps the fragment and its tag in the manager, so instantiateItem can attach it
        // again for the same position.
        currentTransaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // The identity check makes repeated calls for the same page do nothing; a null object
        // turns off the previous page and leaves no primary page.
        if (fragment != currentPrimaryItem) {
            if (currentPrimaryItem != null) {
                currentPrimaryItem.setMenuVisibility(false);
                currentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (currentTransaction != null) {
            // Runs the pending operations at once, so page views exist before the update ends, and
            // does not throw if the host's state was already saved.
            currentTransaction.commitNowAllowingStateLoss();
            currentTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches a view only if that view is its fragment's view; until the commit in
        // finishUpdate runs, getView can still be null.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        // Nothing is saved here; the fragments survive in the fragment manager under their tags.
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }
}
