/*
 * Stand-in for support-v4's PagerAdapter, re-packaged by the Teltevik library under
 * teltevik.android.support.v4.view.
 */
package teltevik.android.support.v4.view;

/**
 * The library's pager adapter: the support library's PagerAdapter (with its View-based
 * instantiateItem/destroyItem/setPrimaryItem), under the package the library names.
 */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {
}
