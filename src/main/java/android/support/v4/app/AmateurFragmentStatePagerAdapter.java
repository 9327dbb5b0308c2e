/*
 * Lets a ViewPager page through fragments that are created on demand and removed once they leave
 * its window. Two position-indexed lists hold the live fragment and the last saved state of each
 * page. instantiateItem and destroyItem only queue adds and removes in one shared transaction,
 * which finishUpdate commits at the end of each pager update. setPrimaryItem moves the menu and
 * visibility hint to the current page, and saveState and restoreState carry both lists across a
 * re-creation.
 */
package android.support.v4.app;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager adapter whose pages are fragments added to the given FragmentManager. Each page is built with
 * {@link #getItem(int)}; a page that leaves the pager's window is removed and only its saved state is
 * kept, to be handed to the fragment built for it next time. The current page gets the menu and the
 * user-visible hint, the others lose them.
 */
public abstract class AmateurFragmentStatePagerAdapter extends PagerAdapter
{
    private final FragmentManager fragmentManager;
    /**
     * Saved state of each destroyed page by position; a null slot means there is nothing to
     * restore.
     */
    private final ArrayList<Fragment.SavedState> savedStates = new ArrayList<>();
    /**
     * Live fragment of each page by position, null for pages not instantiated now.
     */
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * Opened on first need and shared by every add and remove of one pager update until
     * finishUpdate commits it.
     */
    private FragmentTransaction transaction;
    private Fragment currentPrimaryItem;

    public AmateurFragmentStatePagerAdapter(FragmentManager fm)
    {
        fragmentManager = fm;
    }

    /** Builds a new fragment for the page at {@code position}. */
    public abstract Fragment getItem(int position);

    private FragmentTransaction transaction()
    {
        if (transaction == null)
            transaction = fragmentManager.beginTransaction();
        return transaction;
    }

    /**
     * Pads with nulls up to the position, so writing position 5 into a list of size 2 first grows
     * it to size 6.
     */
    private static <T> void set(ArrayList<T> list, int position, T value)
    {
        while (list.size() <= position)
            list.add(null);
        list.set(position, value);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        Fragment fragment = position < fragments.size() ? fragments.get(position) : null;
        if (fragment != null)
            return fragment;

        // The saved state is set before the fragment is added, so a page scrolled back into view
        // resumes its earlier state.
        fragment = getItem(position);
        if (position < savedStates.size() && savedStates.get(position) != null)
            fragment.setInitialSavedState(savedStates.get(position));
        // Hidden until setPrimaryItem picks this page.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        set(fragments, position, fragment);
        transaction().add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // State is saved only for an added fragment, and the page's slot is emptied so the next
        // instantiateItem builds a fresh fragment.
        Fragment fragment = (Fragment) object;
        set(savedStates, position, fragment.isAdded() ? fragmentManager.saveFragmentInstanceState(fragment) : null);
        set(fragments, position, null);
        transaction().remove(fragment);
        // Forgets a removed primary page so it is not touched by the next setPrimaryItem.
        if (fragment == currentPrimaryItem)
            currentPrimaryItem = null;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
        Fragment fragment = (Fragment) object;
        if (fragment == currentPrimaryItem)
            return;
        if (currentPrimaryItem != null)
        {
            currentPrimaryItem.setMenuVisibility(false);
            currentPrimaryItem.setUserVisibleHint(false);
        }
        if (fragment != null)
        {
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
        }
        currentPrimaryItem = fragment;
    }

    @Override
    public void finishUpdate(ViewGroup container)
    {
        if (transaction != null)
        {
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState()
    {
        Bundle state = new Bundle();
        // Page i's fragment is stored under "f" + i, which restoreState parses back into its
        // position.
        state.putParcelableArray("states", savedStates.toArray(new Fragment.SavedState[0]));
        for (int i = 0; i < fragments.size(); i++)
        {
            Fragment f = fragments.get(i);
            if (f != null && f.isAdded())
                fragmentManager.putFragment(state, "f" + i, f);
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader)
    {
        Bundle bundle = (Bundle) state;
        bundle.setClassLoader(loader);
        savedStates.clear();
        fragments.clear();
        for (Parcelable p : bundle.getParcelableArray("states"))
            savedStates.add((Fragment.SavedState) p);
        // The fragments that were on the pager were restored by the FragmentManager itself.
        for (String key : bundle.keySet())
            if (key.startsWith("f"))
            {
                Fragment f = fragmentManager.getFragment(bundle, key);
                // Restored fragments start with their menu hidden; only setPrimaryItem shows it
                // again.
                f.setMenuVisibility(false);
                set(fragments, Integer.parseInt(key.substring(1)), f);
            }
    }
}
