package androidx.fragment.app;

import android.view.ViewGroup;

/**
 * A state-keeping fragment page adapter whose page count, page fragment and page removal may
 * be given under the short names c(), l(position) and a(container, position, object).
 */
public abstract class h0_2 extends FragmentStatePagerAdapter {

    public h0_2(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    /** The number of pages, for adapters that give it as c(). */
    public int c() {
        return 0;
    }

    @Override
    public int getCount() {
        return c();
    }

    /** The page fragment, for adapters that give it as l(position). */
    public Fragment l(int position) {
        return null;
    }

    @Override
    public Fragment getItem(int position) {
        return l(position);
    }

    /** Removes a page's fragment (the adapters call it as super.a). */
    public void a(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        a(container, position, object);
    }
}
