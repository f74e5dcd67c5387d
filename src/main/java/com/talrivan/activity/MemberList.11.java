package com.talrivan.activity;

import android.annotation.TargetApi;
import android.app.ListActivity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.model.MemberInfo;
import com.talrivan.service.IMService;
import com.talrivan.widget.AmazingAdapter;
import java.util.Vector;
import java.util.concurrent.Executors;

/*
 * Member list screen with its adapter and paged loading of members.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MemberList extends ListActivity implements  AbsListView.OnScrollListener{

	public static  ProgressBar progressBar;
	private static final String TAG = "MemberList";
	public class MemberListAdapter extends AmazingAdapter {
		private MemberInfo[] members = null;

		public void setMemberList(MemberInfo[] members, boolean isVideocall) {
			boolean skip = false;
			boolean more = false;

			// A search is in progress when the username field holds text
			if ((usernameEditText != null)
					&& (usernameEditText.getText() != null)
					&& !(usernameEditText.getText().toString().equals("")))
				skip = true;

			if ((this.members != null) && !skip && !IMService.isMeditation)
				more = true;

			if (members != null) {

				// Paging appends to the current list; a cleared search or a video call replaces it
				// instead. An empty array with nothing to append leaves the old list in place.
				if (more && !cleanSearch && !isVideocall) {
					addAll(members);
				} else if ((members != null) && (members.length > 0)) {
					int curr = this.members != null? this.members.length : 0;
					int newr = members != null? members.length : 0;

					// Cleared so later pages append again.
					cleanSearch = false;

					// The filtered list came from the old members and is dropped with them.
					filteredMember = null; // reset
					this.members = members;
					refreshUI();

				}

				if (more) {
					// The timer runs for 1 ms, so any tick shows "0 Sec" and onFinish follows
					// almost at once.
					cd = new CountDownTimer(1, 1) {

						@Override
						public void onTick(final long millisUntilFinished) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									footer1.setVisibility(View.INVISIBLE);
									loadingTxt
											.setText((millisUntilFinished / 1000)
													+ " Sec");
									loadingTxt.setVisibility(View.VISIBLE);
									stoploading.setVisibility(View.VISIBLE);
									progressBar.setVisibility(View.VISIBLE);
								}

							});
						}

						@Override
						public void onFinish() {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									footer1.setVisibility(View.INVISIBLE);
									loadingTxt.setText("");
									loadingTxt.setVisibility(View.INVISIBLE);
									stoploading.setVisibility(View.INVISIBLE);
									progressBar.setVisibility(View.VISIBLE);
									// When the countdown ends, it asks the adapter for page 0
									// again.
									MemberListAdapter.this

									.onNextPageRequested(0);
								}

							});

						}
					};
				}

			}

			// The user face is fetched only while no bitmap is held; downloadUserface always runs
			// on the UI thread.
			if (Init.usrCurrImageBitmap == null) {
				new AsyncTask<Integer, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Integer... params) {
						Init.handler.post(new Runnable() {
							public void run() {

								MemberList.this.runOnUiThread(new Runnable() {
									public void run() {
										downloadUserface();
									}
								});
							}
						});
						return true;
					}

					protected void onPostExecute(Boolean run) {
					}

				}.executeOnExecutor(Executors.newCachedThreadPool());
			}
		}

		@Override
		public int getCount() {
			int c = members != null ? members.length : 0;
			return c;
		}

		/**
		 * Returns 0 both for the first member and when no member matches.
		 */
		public int getPosition(String username) {
			int pos = 0;

			if ((members != null) && (username != null)) {
				for (MemberInfo m : members) {
					if ((m != null) && (m.musername != null)
							&& (username.equals(m.musername))) {
						return pos;
					}
					pos++;
				}

			}
			return 0;

		}

		@Override
		public MemberInfo getItem(int position) {
			return (((members != null) && (position < members.length)) ? members[position]
					: null);
		}

		public MemberInfo getItem(String username) {// Looks up a member by username
			if ((members != null) && (username != null)) {
				for (MemberInfo m : members) {
					if ((m != null) && (m.musername != null)
							&& (username.equals(m.musername))) {
						return m;
					}
				}

			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		protected void onNextPageRequested(int page) {
			Log.d(TAG, "Got onNextPageRequested page=" + page);

			// Only the latest page request may finish: the earlier task is cancelled, and
			// onPostExecute ignores cancelled tasks.
			if (backgroundTask != null)
				backgroundTask.cancel(true);

			Init.threadPool.submit(new Runnable() {
				@Override
				public void run() {

					backgroundTask = new AsyncTask<Integer, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Integer... params) {

									boolean ret = false;

						// Paging stops (loadMore, then no more pages) only once the period limit
						// has passed, the service exists and a search term is set; that moment is
						// recorded as the new read time. Otherwise it waits 100 ms and moves to
						// the next page.
						if(	MemberList.this.isTimerOverPeriodLimit() && Init.imService!=null && mSeekinga!=null && !mSeekinga.equals("")) {
							timerLastReadTime = System.currentTimeMillis();
							ret = false;
						}
						else {
						   SystemClock.sleep(100);
							ret = true;
						}

						return ret;
						}

						@Override
						protected void onPostExecute(Boolean run) {
							if (!isCancelled()) {
								// Tell to the adapter that is call is over.
								if(run) {
									SystemClock.sleep(100);
						    		nextPage();
								}
								else{
								  loadMore();
								notifyNoMorePages();
								}
							}
						}
					};

					backgroundTask.execute(new Integer[] { page });
				}
			});
		}

		@Override
		protected void bindSectionHeader(View view, int position,
				boolean displaySectionHeader) {
			Log.d(TAG, "Got bindSectionHeader page=" + position);
		}
	}

	/**
	 * Static and volatile because a background task writes it.
	 */
	private static volatile long timerLastReadTime = System.currentTimeMillis();
	private AsyncTask<Integer, Void, Boolean> backgroundTask;
	private CountDownTimer cd;

	private String mSeekinga = null;

	
	private EditText usernameEditText;

	
	private Vector<MemberInfo> filteredMember;

	public static  boolean cleanSearch = false;

	
	private TextView loadingTxt;
	private ImageView stoploading;
	private TextView footer1;

}
