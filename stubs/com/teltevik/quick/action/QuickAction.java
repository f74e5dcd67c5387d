/*
 * Stand-in for QuickAction, the popup of the QuickAction library (re-packaged by the Teltevik library
 * under com.teltevik.quick.action; not on Maven Central), here holding the library's suggestions row.
 */
package com.teltevik.quick.action;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.teltevik.IconData;
import com.teltevik.Log;
import com.teltevik.R;
import com.teltevik.data.JsonParser;
import com.teltevik.data.TeltevikLockedIconHelper;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.volley.toolbox.NetworkImageView;
import com.teltevik.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The suggestions popup: a row of icons shown above (or below) a point of a text view, with the
 * credits balance when the store is enabled. Locked icons go through TeltevikLockedIconHelper
 * (unlock with credits, or the store); a chosen icon is reported to the item click listener.
 */
public class QuickAction {

	private static final String TAG = "TeltevikQuickAction";
	private static final HashSet<QuickAction> sOpened = new HashSet<QuickAction>();

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener {
		void onDismiss();
	}

	private final Context mContext;
	private final View mAnchor;
	private final PopupWindow mWindow;
	private final LinearLayout mTrack;
	private final TeltevikLockedIconHelper mLockedIconHelper;
	private final ArrayList<ActionItem> mItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener mItemClickListener;
	private OnDismissListener mDismissListener;

	/**
	 * The last argument is not used.
	 */
	public QuickAction(Context context, View anchorParent, JsonParser parser, boolean showCreditsIfStoreIsEnabled, boolean unused) {
		mContext = context;
		mAnchor = anchorParent;
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.HORIZONTAL);
		root.setGravity(Gravity.CENTER_VERTICAL);
		root.setBackgroundColor(context.getResources().getColor(R.color.teltevik_popup_background));
		TextView credits = new TextView(context);
		credits.setTextColor(Color.WHITE);
		credits.setPadding(8, 0, 8, 0);
		root.addView(credits);
		mTrack = new LinearLayout(context);
		root.addView(mTrack);

		mWindow = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setOutsideTouchable(true);
		mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				sOpened.remove(QuickAction.this);
				if (mDismissListener != null) {
					mDismissListener.onDismiss();
				}
			}
		});

		mLockedIconHelper = new TeltevikLockedIconHelper(parser, new TeltevikLockedIconHelper.OnItemContainingLockedIconClickListener() {
			@Override
			public void onItemClick(Object data) {
				int pos = (Integer) data;
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(QuickAction.this, pos, mItems.get(pos).getActionId());
				}
				dismiss();
			}
		}, null, credits, mWindow, anchorParent, showCreditsIfStoreIsEnabled, context, "Suggestions");
	}

	public static boolean dismissAllOpenedQuickActions() {
		boolean dismissed = false;
		for (QuickAction quickAction : new ArrayList<QuickAction>(sOpened)) {
			if (quickAction.isShowing()) {
				quickAction.dismiss();
				dismissed = true;
			}
		}
		sOpened.clear();
		return dismissed;
	}

	public void addActionItem(ActionItem item) {
		final int pos = mItems.size();
		mItems.add(item);
		final IconData icon = item.getIcon();
		int size = (int) (TeltevikPrivateConfig.getInstance().iconInEditTextWidth * mContext.getResources().getDisplayMetrics().density);

		FrameLayout cell = new FrameLayout(mContext);
		final NetworkImageView image = new NetworkImageView(mContext);
		image.setContentDescription(icon == null ? item.getTitle() : icon.getFileName());
		cell.addView(image, new FrameLayout.LayoutParams(size, size));
		final ImageView lock = new ImageView(mContext);
		lock.setImageResource(R.drawable.teltevik_lock);
		cell.addView(lock, new FrameLayout.LayoutParams(size / 2, size / 2, Gravity.BOTTOM | Gravity.RIGHT));
		cell.setPadding(4, 4, 4, 4);
		mTrack.addView(cell);

		if (icon != null) {
			TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
			image.setImageUrl(config.getIconUrl(icon), Volley.getImageLoader(), config.getMaxWidthForCache(icon), config.getMaxHeightForCache(icon), false);
		}
		mLockedIconHelper.setIconAndLockVisibility(image, lock, icon);
		cell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					mLockedIconHelper.onIconClicked(image, lock, icon, pos);
				} catch (Throwable t) {
					Log.e(true, TAG, "Caught Exception in onClick of item " + pos, t);
				}
			}
		});
	}

	public ActionItem getActionItem(int index) {
		return mItems.get(index);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		mDismissListener = listener;
	}

	public void setTouchInterceptor(View.OnTouchListener listener) {
		mWindow.setTouchInterceptor(listener);
	}

	/**
	 * Shows the popup centred over the point above the text (points are relative to the anchor),
	 * or under the point below the text when there is no room above.
	 */
	public void show(Point above, Point below) {
		View content = mWindow.getContentView();
		content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int width = content.getMeasuredWidth();
		int height = content.getMeasuredHeight();
		int[] location = new int[2];
		mAnchor.getLocationOnScreen(location);
		int x = location[0] + above.x - width / 2;
		int y = location[1] + above.y - height;
		if (y < 0) {
			x = location[0] + below.x - width / 2;
			y = location[1] + below.y;
		}
		mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, Math.max(0, x), y);
		sOpened.add(this);
	}

	public boolean isShowing() {
		return mWindow.isShowing();
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
