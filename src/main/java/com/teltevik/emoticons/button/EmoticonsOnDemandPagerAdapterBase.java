/*
 * Base adapter for nested emoticon pagers: each page is wrapped in an InstantiatedViewHolder,
 * which serves as the pager's key object. On normal devices a page is filled as soon as its holder
 * is created. On low-memory devices filling waits until setPrimaryItem picks the page, and bitmaps
 * of the other pages are recycled first. Adapters form a chain through mParent, and isVisible and
 * isChildVisible walk that chain using each level's mPrimaryPosition. Subclasses supply the page
 * view and its filling.
 */
package com.teltevik.emoticons.button;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.view.View;

import teltevik.android.support.v4.view.TeltevikDirectionalViewPager;
import teltevik.android.support.v4.view.PagerAdapter;

import com.teltevik.Log;
import com.teltevik.data.TeltevikPrivateConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

abstract class EmoticonsOnDemandPagerAdapterBase extends PagerAdapter {
    private String mName;
    private AdapterType mAdapterType;
    private int mTabNumber;
    private int mFamilyNumber;
    private EmoticonsOnDemandPagerAdapterBase mParent;
    private int mPositionInParent;
    /**
     * Filled holders keyed by page position; created lazily in finishInstantiateItemInternal, so
     * it is null until some page is filled and the recycle loops then do nothing.
     */
    private HashMap<Integer, InstantiatedViewHolder> viewHolders;
    /**
     * Stays -1 until setPrimaryItem runs, so regeneratePrimaryItem does nothing and isVisible
     * fails for every position.
     */
    private int mPrimaryPosition = -1;

    EmoticonsOnDemandPagerAdapterBase(String name, AdapterType adapterType, int tabNumber, int familyNumber,
	    EmoticonsOnDemandPagerAdapterBase parent, int positionInParent) {
	mName = name;
	mAdapterType = adapterType;
	mTabNumber = tabNumber;
	mFamilyNumber = familyNumber;
	mParent = parent;
	mPositionInParent = positionInParent;
    }

    @Override
    public Object instantiateItem(View collection, int position) {
	// Any failure yields a null holder; isViewFromObject then matches no view and destroyItem only
	// logs it.
	InstantiatedViewHolder holder = null;
	try {
	    Log.i(mName, "Instatiating item to be in position: " + position);
	    View view = instantiateItem(collection);
	    ((TeltevikDirectionalViewPager) collection).addView(view);
	    holder = new InstantiatedViewHolder(position, view);
	    onHolderCreated(holder);
	} catch (Throwable ex) {
	    Log.e(true, mName, "Caught Exception in instantiateItem", ex);
	    holder = null;
	}
	return holder;
    }

    @Override
    public void setPrimaryItem(View container, int position, Object object) {
	try {
	    Log.i(mName, "Setting primary item to be in position: " + position);
	    // Recorded before the parent check so that child adapters asking isVisible or
	    // isChildVisible see the current page even when filling is skipped here.
	    mPrimaryPosition = position;
	    // If the parent chain does not show this pager, the page is not filled now; it will be
	    // filled when setPrimaryItem runs again while the chain shows it.
	    if (mParent != null && !mParent.isChildVisible(mFamilyNumber, mTabNumber)) {
		Log.i(mName, "ignored..");
		return;
	    }

	    if (TeltevikPrivateConfig.getInstance().isLowMemoryDevice()) {
		recycleImagesInOtherPositions(position);
	    }
	    final InstantiatedViewHolder holder = (InstantiatedViewHolder) object;
	    if (holder != null) {
		// The first time a page becomes primary it is filled; after that, the current primary page
		// is refreshed instead, which lets pages that were blanked be refilled.
		if (!holder.instantiated) {
		    instantiateItemInternal(holder);
		    finishInstantiateItemInternal(holder);
		    holder.instantiated = true;
		} else {
		    regeneratePrimaryItem();
		}
	    }
	} catch (Throwable ex) {
	    Log.e(true, mName, "Caught Exception in setPrimaryItem", ex);
	}
    }

    @Override
    public void destroyItem(View collection, int position, Object object) {
	try {
	    Log.i(mName, "destroying item number: " + position);
	    final InstantiatedViewHolder holder = (InstantiatedViewHolder) object;
	    if (holder == null) {
		Log.e(true, mName, "destroying a null holder: " + object + " in position: " + position);
		return;
	    }

	    ((TeltevikDirectionalViewPager) collection).removeView(holder.view);
	    // Dropping the entry keeps the recycle loops from touching the views of destroyed pages.
	    viewHolders.remove(position);
	    if (TeltevikPrivateConfig.getInstance().isLowMemoryDevice()) {
		if (holder.instantiated) {
		    recycleBitmapsInPosition(holder);
		}
	    }
	} catch (Throwable ex) {
	    Log.e(true, mName, "Caught Exception in destroyItem", ex);
	}
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
	try {
	    return (object != null ? view == ((InstantiatedViewHolder) object).view : false);
	} catch (Throwable ex) {
	    Log.e(true, mName, "Caught Exception in setPrimaryItem", ex);
	    return false;
	}
    }

    void recycleAllBitmaps() {
	if (viewHolders != null) {
	    for (Map.Entry<Integer, InstantiatedViewHolder> entry : viewHolders.entrySet()) {
		if (entry.getValue().instantiated) {
		    recycleBitmapsInPosition(entry.getValue());
		}
	    }
	}
    }

    protected void recycleBitmapsInPosition(InstantiatedViewHolder holder) {
	((EmoticonsOnDemandPagerAdapterBase) holder.pager.getAdapter()).recycleAllBitmaps();
    }

    protected void regenerateItem(InstantiatedViewHolder holder) {
	if (holder == null) {
	    Log.e(true, mName, "Trying to regenerate a null holder");
	    return;
	}

	// Cached from the nested pager in finishInstantiateItemInternal; if it is missing, nothing is
	// regenerated.
	final EmoticonsOnDemandPagerAdapterBase primaryChild = holder.adapter;
	if (primaryChild == null) {
	    Log.e(true, mName, "primary child is null");
	    return;
	}
	primaryChild.regeneratePrimaryItem();
    }

    protected void onHolderCreated(InstantiatedViewHolder holder) {
	// On low-memory devices filling is deferred to setPrimaryItem, so only pages that are actually
	// shown load images.
	if (!TeltevikPrivateConfig.getInstance().isLowMemoryDevice()) {
	    instantiateItemInternal(holder);
	    finishInstantiateItemInternal(holder);
	    holder.instantiated = true;
	}
    }

    protected abstract View instantiateItem(View container);

    protected abstract void instantiateItemInternal(InstantiatedViewHolder holder);

    private void recycleImagesInOtherPositions(int position) {
	if (viewHolders != null) {
	    for (Map.Entry<Integer, InstantiatedViewHolder> entry : viewHolders.entrySet()) {
		// Only filled pages other than the new primary are recycled, so the page about to be shown
		// keeps its images.
		if (entry.getKey() != position && entry.getValue().instantiated) {
		    recycleBitmapsInPosition(entry.getValue());
		}
	    }
	}
    }

    private void regeneratePrimaryItem() {
	if (mPrimaryPosition >= 0 && viewHolders != null) {
	    regenerateItem(viewHolders.get(mPrimaryPosition));
	}
    }

    @SuppressLint("UseSparseArrays")
    private void finishInstantiateItemInternal(InstantiatedViewHolder holder) {
	if (viewHolders == null) {
	    viewHolders = new HashMap<Integer, InstantiatedViewHolder>();
	}
	if (holder.pager != null) {
	    // When the holder carries a nested pager, its adapter is kept for regenerateItem.
	    holder.adapter = (EmoticonsOnDemandPagerAdapterBase) holder.pager.getAdapter();
	}
	viewHolders.put(holder.position, holder);
    }

    /**
     * For a Category adapter, a child is visible when its tab is the primary page. A Family
     * adapter also needs the family to be primary and asks its own parent. For example, a Family
     * adapter whose primary page is 2, asked about family 2 and tab 1, returns true only if its
     * Category parent's primary page is 1. Table adapters always answer false.
     */
    private boolean isChildVisible(int familyNumber, int tabNumber) {
	switch (mAdapterType) {
	case Category:
	    return tabNumber == mPrimaryPosition;
	case Family:
	    if (familyNumber != mPrimaryPosition) {
		return false;
	    }
	    return mParent.isChildVisible(familyNumber, tabNumber);
	}
	return false;
    }

    /**
     * True only when this adapter shows positionInParent and every ancestor in turn shows this
     * adapter's mPositionInParent. At the root (no parent), a match on the first check is enough.
     */
    public boolean isVisible(int positionInParent) {
	if (mPrimaryPosition != positionInParent) {
	    return false;
	}
	if (mParent == null) {
	    return true;
	}
	return mParent.isVisible(mPositionInParent);
    }

    enum AdapterType {
	Category, Family, Table
    }

    /**
     * Per-page state: instantiated marks a page whose content has been filled; images holds the
     * drawables to recycle; iconsCleared marks cells that were blanked and need refilling.
     */
    class InstantiatedViewHolder {
	int position;
	View view;
	EmoticonsOnDemandPagerAdapterBase adapter;
	TeltevikDirectionalViewPager pager;
	boolean instantiated = false;
	ArrayList<Drawable> images;
	boolean iconsCleared;

	public InstantiatedViewHolder(int position, View view) {
	    this.position = position;
	    this.view = view;
	}
    }

}
