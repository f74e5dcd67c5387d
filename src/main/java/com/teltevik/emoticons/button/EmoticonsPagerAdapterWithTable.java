/*
 * Pages one family's emoticons into table pages of a fixed size. The first instance inflates the
 * table layout once to learn its rows and cells, and the page count and index math depend on those
 * dimensions. Filling a page loads each icon's URL into its cell's NetworkImageView and attaches a
 * click handler that reports the icon's place to the locked-icon helper. On low-memory devices,
 * cells start blank, loads that finish off-screen are dropped and recycled, and iconsCleared tells
 * instantiateItemInternal to fill the page again. Recycling frees this page's own bitmaps instead
 * of delegating to a nested pager.
 */
package com.teltevik.emoticons.button;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.Utils;
import com.teltevik.data.TeltevikLockedIconHelper;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.volley.toolbox.IResponseListener;
import com.teltevik.volley.toolbox.NetworkImageView;
import com.teltevik.volley.toolbox.Volley;

import java.util.ArrayList;

/**
 * Purpose: holds the emoticons of the current family, one table of emoticons per page
 */
public class EmoticonsPagerAdapterWithTable extends EmoticonsOnDemandPagerAdapterBase {

	private static final String TAG = "TeltevikEmoticonsPagerAdapterWithTable";
	
	// how many rows fit in a page
	private static int NO_OF_ROWS;

	// how many emoticons fit in a row
	private static int NO_OF_CELLS_IN_ROW;
	private static int NO_OF_EMOTICONS_PER_PAGE;
	
	private IconData[] mEmoticons;
	private TeltevikLockedIconHelper mLockedIconHelper;
	private String mFamilyName;
	private int mFamilyNumber;
        private String mTabName;
	private int mTabNumber;
        private boolean mIsRecentsTab;
        private int mNumberOfGeniousIcons;
	
	
	@SuppressLint("UseSparseArrays")
	public EmoticonsPagerAdapterWithTable(IconData[] emoticons, TeltevikLockedIconHelper lockedIconHelper, String familyName, int familyNumber, String tabName, int tabNumber, boolean isRecentsTab, int numberOfGeniousIcons, EmoticonsOnDemandPagerAdapterBase parent) {
		// familyNumber doubles as the position in the parent, since the Family pager shows one
		// table adapter per family.
		super(TAG + "-" + tabNumber + "-" + familyNumber, AdapterType.Table, tabNumber, familyNumber, parent, familyNumber);

		mEmoticons = emoticons;
		mLockedIconHelper = lockedIconHelper;
		mFamilyName = familyName;
		mFamilyNumber = familyNumber;
		mTabName = tabName;
		mTabNumber = tabNumber;
                mIsRecentsTab = isRecentsTab;
                mNumberOfGeniousIcons = numberOfGeniousIcons;

		// the table dimensions are read once from the layout
		if (NO_OF_ROWS == 0) {
    		LayoutInflater inflater = (LayoutInflater) lockedIconHelper.getContext().getSystemService(
    				Context.LAYOUT_INFLATER_SERVICE);
    		
    		TableLayout table = (TableLayout) inflater.inflate(
                    TeltevikPrivateConfig.getInstance().useSmallerIconsInIconsOnDemendPopup	? 
                            R.layout.teltevik_emoticons_button_popup_emoticons_table_small_icons : 
                            R.layout.teltevik_emoticons_button_popup_emoticons_table,
    				null);
    
    		NO_OF_ROWS = table.getChildCount();
    		
    		// Cells are counted on row 0 only, so every row of the layout is expected to have the
    		// same number of cells.
    		NO_OF_CELLS_IN_ROW = ((TableRow) table.getChildAt(0)).getChildCount();
		
    		NO_OF_EMOTICONS_PER_PAGE = NO_OF_ROWS * NO_OF_CELLS_IN_ROW;
		}
	}

	@Override
	public int getCount() {
		try {
	    	if (mEmoticons != null) {		
	    		// Rounds up so a partial last page still counts; for example, 23 emoticons with 4
	    		// rows of 5 cells gives ceil(23 / 20) = 2 pages.
	    		return (int) Math.ceil((double) mEmoticons.length / NO_OF_EMOTICONS_PER_PAGE);
	    	}	
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught Exception in getCount", ex);
		}
	
		return 0;
	}

	@Override
	protected View instantiateItem(View collection) {
		try {
    		LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(
    				Context.LAYOUT_INFLATER_SERVICE);
    		
    		// Inflated without a parent; the base class adds the view to the pager.
    		return (TableLayout) inflater.inflate(
                    TeltevikPrivateConfig.getInstance().useSmallerIconsInIconsOnDemendPopup	? 
                            R.layout.teltevik_emoticons_button_popup_emoticons_table_small_icons : 
                            R.layout.teltevik_emoticons_button_popup_emoticons_table,
    				null);
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught Exception in instatiateItem", ex);
		}
		
		return null;
	}
	
	@Override
	protected void onHolderCreated(InstantiatedViewHolder holder) {
		// Blanking first means no stale images show while the base class defers filling on
		// low-memory devices.
		if (TeltevikPrivateConfig.getInstance().isLowMemoryDevice()) {
			putBlankImagesInAllCells(holder);
		}
		super.onHolderCreated(holder);
	}

	/**
	 * Set the emoticon images to the views
	 */
	@Override
	protected void instantiateItemInternal(final InstantiatedViewHolder holder) {
		
		// this table can seem not-blank when this method is called from 
		// regeneratePrimaryItem, so we need to put a field in the holder
		// indicating the fact that the icons have been cleared so now we need
		// to instantiate it again.
		if (holder.instantiated && !holder.iconsCleared) {
			return;
		}
		
		// The page's slice starts at position times page size; for example, page 2 with 20 per
		// page covers indexes 40 to 59, and any index past the array is left out.
		final TableLayout table = (TableLayout) holder.view;
		int initialPosition = holder.position * NO_OF_EMOTICONS_PER_PAGE;
		int i;

		final ArrayList<IconData> emoticonsInAPage = new ArrayList<IconData>();
		if (mEmoticons != null) {
			for (i = initialPosition; i < initialPosition + NO_OF_EMOTICONS_PER_PAGE; i++) {
				if (i < mEmoticons.length) {
					emoticonsInAPage.add(mEmoticons[i]);
				}
			}
		}

		//updating so the page will have ,NO_OF_EMOTICONS_PER_PAGE, emoticons
		for (i = emoticonsInAPage.size(); i < NO_OF_EMOTICONS_PER_PAGE; i++) {
			emoticonsInAPage.add(null);
		}

		// A new list on each fill, so recycleBitmapsInPosition only sees drawables from the latest
		// load.
		holder.images = new ArrayList<Drawable>();
		for (i = 0; i < NO_OF_ROWS; i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			for (int j = 0; j < NO_OF_CELLS_IN_ROW; j++) {
				final int position = i * NO_OF_CELLS_IN_ROW + j;
				// The page's first emoticon is passed along so empty cells can load it.
				setupCell(emoticonsInAPage.get(position), row.getChildAt(j), holder, position, emoticonsInAPage.get(0));
			}
		}
		
		// Clearing iconsCleared makes a later regenerate call return early until the cells are
		// blanked again.
		holder.instantiated = true;
		holder.iconsCleared = false;
	}
	
	@Override
	protected void recycleBitmapsInPosition(InstantiatedViewHolder holder) {
		// Each bitmap is recycled, the list is emptied, and the cells are then blanked, which sets
		// iconsCleared so the next regenerate call refills the page.
		for (Drawable d : holder.images) {
			if (d != null && d instanceof BitmapDrawable) {
				BitmapDrawable bd = (BitmapDrawable) d;
				Bitmap b = bd.getBitmap();
				if (b != null) {
					b.recycle();
					Log.v(TAG, "recycled bitmap");
				}
			}
		}
		holder.images.clear();
		
		putBlankImagesInAllCells(holder);
	}
	
	@Override
	protected void regenerateItem(InstantiatedViewHolder holder) {
		if (holder == null) {
			Log.e(true, TAG, "Trying to regenerate a null holder");
			return;
		}
		
		instantiateItemInternal(holder);
    }

	/**
	 * Purpose: sets the emoticon image of a cell and its click handling
	 * 
	 * @param icon
	 *            the emoticon of the cell, or null for an empty cell
	 * @param cell
	 *            the cell of the emoticon that we will set the image into
	 * @param holder
	 *            the holder of the current page
	 * @param position
	 *            the current position of the emoticon inside the current page
	 * @param firstIconInTable
	 *            the first emoticon of the current page
	 */
	private void setupCell(final IconData icon, final View cell, final InstantiatedViewHolder holder, final int position, final IconData firstIconInTable) {
		final ImageView lock = (ImageView) cell.findViewById(R.id.teltevik_ebp_emoticons_item_locked_icon);
		final NetworkImageView image = (NetworkImageView) cell.findViewById(R.id.teltevik_ebp_emoticons_item_emoticon);

		String path = (icon == null ? null : icon.getFileName());
		
		// Empty cell: the lock is hidden and no click handler is set.
		if (path == null) {
			lock.setVisibility(View.GONE);
			
			String pathOfFirstIconInTable = (firstIconInTable == null ? null : firstIconInTable.getFileName());
			// With no first icon to load, the cell is left invisible; a null is added to images so
			// the list stays in step with the cells.
			if (pathOfFirstIconInTable == null) {
                            Log.e(true, TAG, "First icon in table's path is null: " + (firstIconInTable == null ? null : firstIconInTable.id));
			    image.setImageDrawable(null);
			    holder.images.add(null);
			    image.setVisibility(View.INVISIBLE);
			} else {
				// The first icon is loaded into the empty cell, hidden once it arrives, and its
				// drawable is kept in images so it can be recycled like the others.
				image.registerResponseListener(new IResponseListener() {
					@Override
					public void onSuccess() {
						try {
							holder.images.add(image.getDrawable());
							image.setVisibility(View.INVISIBLE);
						} catch (Throwable t) {
							Log.e(true, TAG, "Exception in IResponseListener onSuccess", t);
						}
					}
					
					@Override
					public void onError() {
					}
				});

				TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
				image.setImageUrl(config.getIconUrl(firstIconInTable), Volley.getImageLoader(),
				        config.getMaxWidthForCache(firstIconInTable), config.getMaxHeightForCache(firstIconInTable), false);
			}
		} else {
			// Real cell: the listener decides on success whether to show the image or drop it.
			image.registerResponseListener(new OnDemandResponseListener(holder, icon, image, lock));

			TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
			image.setImageUrl(config.getIconUrl(icon), Volley.getImageLoader(), 
			        config.getMaxWidthForCache(icon), config.getMaxHeightForCache(icon), false);
		    
		    cell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // For example, with 20 per page, page 1 and cell 7 give iconNumber
                                // 27; on the recents tab the icon counts as genious when 27 is
                                // below mNumberOfGeniousIcons.
                                int iconNumber = NO_OF_EMOTICONS_PER_PAGE * holder.position + position;
                                boolean isGeniousIcon = mIsRecentsTab ? iconNumber < mNumberOfGeniousIcons : false;
                                // Row and column are 1-based; with 5 cells per row, cell 7 is row
                                // 2, column 3.
                                int visibleRow = position / NO_OF_CELLS_IN_ROW + 1;
                                int visibleColumn = (position) % NO_OF_CELLS_IN_ROW + 1;
                                EmoticonsButtonIconClickContext clickContext = new EmoticonsButtonIconClickContext(icon, mIsRecentsTab, isGeniousIcon, 
                                                                                                                        mTabName, mTabNumber, 
                                                                                                                        mFamilyName, mFamilyNumber, 
                                                                                                                        holder.position, position + 1, 
                                                                                                                        NO_OF_EMOTICONS_PER_PAGE, 
                                                                                                                        visibleRow, visibleColumn, 
                                                                                                                        NO_OF_ROWS, NO_OF_CELLS_IN_ROW);
                                mLockedIconHelper.onIconClicked(image, lock, icon, clickContext);
                                Log.i(TAG, "Clicked on table item in position: " + position);
                            } catch (Throwable ex) {
                                Log.e(true, TAG, "Caught excedption in onItemClick. Pos is: " + position, ex);
                            }
                        }
                    });
		}
	}
	
	/**
	 * Runs when a cell's image load ends and picks what to do by the page's visibility and the
	 * memory mode.
	 */
	private final class OnDemandResponseListener implements IResponseListener {
            private final InstantiatedViewHolder holder;
            private final IconData icon;
            private NetworkImageView image;
            private final ImageView lock;

            private OnDemandResponseListener(InstantiatedViewHolder holder, IconData icon, NetworkImageView image, ImageView lock) {
                this.holder = holder;
		this.icon = icon;
		this.image = image;
                this.lock = lock;
            }

            @Override
            public void onSuccess() {
                try {
                    // When the page is on screen, the image fades in and its drawable is recorded
                    // for later recycling.
                    if (isVisible(holder.position)) {
                    	startFadeInAnimation(image);
                        holder.images.add(image.getDrawable());
                        mLockedIconHelper.setIconAndLockVisibility(image, lock, icon);
                    } else if (TeltevikPrivateConfig.getInstance().isLowMemoryDevice()) {
                    	BitmapDrawable b = (BitmapDrawable) image.getDrawable();
                    	image.setImageDrawable(null);
                    	if (b != null) {
                    		b.getBitmap().recycle();
                    	}
                    	holder.iconsCleared = true;
                    	image = null;
                    } else {
                        holder.images.add(image.getDrawable());
                        mLockedIconHelper.setIconAndLockVisibility(image, lock, icon);
                    }
                } catch (Throwable t) {
                    Log.e(true, TAG, "Exception in OnDemandResponseListener onSuccess", t);
                }
            }
            
            @SuppressLint("NewApi")
            private void startFadeInAnimation(NetworkImageView image) {
            	// Before Honeycomb, the int overload with 255 (full opacity) is used instead of
            	// the float one.
            	if (Utils.isAndroidVersionAtLeast(android.os.Build.VERSION_CODES.HONEYCOMB)) {
            		image.setAlpha(1.0f);
            	} else {
            		image.setAlpha(255);
            	}
            	
            	// Fades from transparent to opaque over 1200 ms, starting slowly.
            	AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            	fadeInAnimation.setDuration(1200);
            	fadeInAnimation.setStartOffset(0);
            	fadeInAnimation.setInterpolator(new AccelerateInterpolator());

            	image.startAnimation(fadeInAnimation);
            }
            
            @Override
            public void onError() {
                Log.e(true, TAG, "OnDemandResponseListener onError called");
            }
        }

	private void putBlankImagesInAllCells(InstantiatedViewHolder holder) {
		// Skipping when already cleared avoids walking the table twice; instantiateItemInternal
		// resets the flag when it fills the page.
		if (holder.iconsCleared) {
			// already cleared
			return;
		}
		
		final TableLayout table = (TableLayout) holder.view;
		for (int i = 0; i < NO_OF_ROWS; i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			for (int j = 0; j < NO_OF_CELLS_IN_ROW; j++) {
			    View cell = row.getChildAt(j);
                final ImageView lock = (ImageView) cell.findViewById(R.id.teltevik_ebp_emoticons_item_locked_icon);
                final ImageView image = (ImageView) cell.findViewById(R.id.teltevik_ebp_emoticons_item_emoticon);

                lock.setVisibility(View.GONE);
			    image.setImageDrawable(null);
			}
		}
		// Set so that the next instantiateItemInternal or regenerate call fills the cells again.
		holder.iconsCleared = true;
    }
}
