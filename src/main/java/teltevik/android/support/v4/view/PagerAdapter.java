package teltevik.android.support.v4.view;

/**
 * The library's pager adapter: the support library's PagerAdapter (with its View-based
 * instantiateItem/destroyItem/setPrimaryItem), under the package the library names.
 */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {
}
