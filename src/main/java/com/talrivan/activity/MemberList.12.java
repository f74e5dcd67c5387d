package com.talrivan.activity;
import android.annotation.TargetApi;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.controller.FriendController;
import com.talrivan.model.FriendInfo;
import com.talrivan.model.MemberInfo;
import com.talrivan.service.IMService;
import com.talrivan.util.FormatNumber;
import com.talrivan.util.ImageHelper;
import com.talrivan.util.ImageManager;
import com.talrivan.util.NetworkUtil;
import com.talrivan.util.PhotoToLoad;
import com.talrivan.util.ValidateCall;
import com.talrivan.widget.AmazingAdapter;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MemberList extends ListActivity
		implements
		OnScrollListener {

	public static ImageView imageView;
	private ImageView imageView1;
	private MemberInfo memberInfo;
	private Button shareBtn;
	private TextView toastTxt;
	private UiLifecycleHelper uiHelper;
	/**
	 * Captured once, so all row ages below are measured from activity creation.
	 */
	private Calendar c1 = Calendar.getInstance();
	private Toast toast = null;
	private Bitmap muserfaceIcon = null;
	private Bitmap dUIcon = null;
	private Bitmap userstatusIcon = null;
	/**
	 * -1 until the first row is inflated.
	 */
	private int currContentId = -1;
	private boolean updFav = false;
	/**
	 * Usernames whose row menu has been expanded. Keys are held weakly, so an entry can disappear
	 * once its username string is no longer referenced elsewhere, and that row's menu then shows
	 * collapsed again.
	 */
	private WeakHashMap<String, Boolean> loadedHM = new WeakHashMap<>();

	// Holds the views of one list row (ViewHolder pattern), so that
	// findViewById is not called again each time a row is reused,
	// which can reduce lag when scrolling through the list.
	static class ViewHolder {
		LinearLayout menuLayout, emailBtn, socialBtn, reportBtn, mcall,
				linearLayout0;
		ImageView icon, userface, isfriend, newuser, like, favorites, menu,
				imageView1;
		RelativeLayout relativeLayout0, relativeLayout1;
		TextView username, mstatecountry, monlinestatus, mheadline,
				maboutuser, mintent, mcall_text, mdistance, mage, minterested;
	}

	public class MemberListAdapter
			extends
			AmazingAdapter {

		private LayoutInflater mInflater;
		private Bitmap isfriendIcon;


		/**
		 * Builds one member row, reusing convertView through its ViewHolder tag. Member data is
		 * read from Init.memberAdapter, so position must index that adapter.
		 */
		@Override
		public View getAmazingView(final int position, View convertView,
				ViewGroup parent) {
			final MemberList.ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				if (mInflater != null) {
					// The layout is chosen from MultiPurposeTab.tabletSize when each row is first
					// inflated.
					if (!MultiPurposeTab.tabletSize) currContentId = R.layout.member_list_screen;
					else currContentId = R.layout.member_list_screen_tablet;
					convertView = mInflater.inflate(currContentId,
							null);
				}

				if (convertView != null) {
					holder.menuLayout = (LinearLayout) convertView
							.findViewById(R.id.menuLayout);
					holder.menu = (ImageView) convertView
							.findViewById(R.id.menu);
					holder.relativeLayout0 = (RelativeLayout) convertView
							.findViewById(R.id.relativeLayout0);
					holder.userface = (ImageView) convertView
							.findViewById(R.id.userface);
					holder.favorites = (ImageView) convertView
							.findViewById(R.id.favorites);
					holder.newuser = (ImageView) convertView
							.findViewById(R.id.newuser);
					holder.username = (TextView) convertView
							.findViewById(R.id.username);
					holder.icon = (ImageView) convertView
							.findViewById(R.id.icon);
					holder.isfriend = (ImageView) convertView
							.findViewById(R.id.isfriend);
					holder.like = (ImageView) convertView
							.findViewById(R.id.like);
					holder.emailBtn = (LinearLayout) convertView
							.findViewById(R.id.emailbutton);
					holder.socialBtn = (LinearLayout) convertView
							.findViewById(R.id.socialbutton);
					holder.reportBtn = (LinearLayout) convertView
							.findViewById(R.id.reportbutton);
					holder.linearLayout0 = (LinearLayout) convertView
							.findViewById(R.id.linearLayout0);
					holder.monlinestatus = (TextView) convertView
							.findViewById(R.id.monlinestatus);
					holder.mheadline = (TextView) convertView
							.findViewById(R.id.mheadline);
					holder.maboutuser = (TextView) convertView
							.findViewById(R.id.maboutuser);
					holder.mintent = (TextView) convertView
							.findViewById(R.id.mintent);
					holder.mcall = (LinearLayout) convertView
							.findViewById(R.id.mcall);
					holder.mcall_text = (TextView) convertView
							.findViewById(R.id.mcall_text);
					holder.mdistance = (TextView) convertView
							.findViewById(R.id.mdistance);
					holder.mage = (TextView) convertView
							.findViewById(R.id.mage);
					holder.mstatecountry = (TextView) convertView
							.findViewById(R.id.mstate_country);
					holder.minterested = (TextView) convertView
							.findViewById(R.id.interested);
					holder.relativeLayout1 = (RelativeLayout) convertView
							.findViewById(R.id.relativeLayout1);
					holder.imageView1 = (ImageView) convertView
							.findViewById(R.id.imageView1);
					// imageView1 is hidden on KitKat and later.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						if (holder.imageView1 != null) {
							holder.imageView1.setVisibility(View.GONE);
						}
					}
					// The reuse branch below reads the holder back from this tag.
					convertView.setTag(holder);
				}
			} else {
				holder = (MemberList.ViewHolder) convertView.getTag();
			}

			final MemberInfo members = Init.memberAdapter.getItem(position);
			final ImageView menu = holder.menu;
			final LinearLayout menuLayout = holder.menuLayout;
			boolean isFav = false;
			if (members.mfavorites != null) {
				if (members.mfavorites.equals("true")) isFav = true;
			}
			// loadedLove is seeded from the row data only when it has no entry for this username
			// yet. A like recorded later therefore survives redraws from stale row data. The
			// unboxing reads of loadedLove further down rely on this entry being present.
			if (Init.loadedLove.get(members.musername) == null) Init.loadedLove.put(members.musername, isFav);
			// Views are recycled, so the expanded or collapsed menu state is restored per username
			// from loadedHM and not left from the row's previous member.
			if (members != null && members.musername != null && loadedHM.containsKey(members.musername)) {
				menu.setVisibility(View.INVISIBLE);
				menuLayout.setVisibility(View.VISIBLE);
			} else {
				menu.setVisibility(View.VISIBLE);
				menuLayout.setVisibility(View.INVISIBLE);
			}
			menu.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (members != null && members.musername != null) loadedHM.put(members.musername, true);
					menu.setVisibility(View.INVISIBLE);
					menuLayout.setVisibility(View.VISIBLE);
				}
			});

			// Rows missing any of these fields, or with a trimmed username under 5 characters, are
			// returned after only the menu state is set. The rest of a recycled view keeps
			// whatever it showed before.
			if (members == null || members.musername == null
					|| members.musername.trim().length() < 5
					|| members.muserstatus == null
					|| members.monlinestatus == null || members.mheadline == null
					|| members.maboutuser == null || members.mintent == null
					|| members.msex == null || members.mage == null
					|| members.mstate == null || members.mcountry == null
					|| members.mregisterdate == null) {
				return convertView;
			}
			muserfaceIcon = null;

			holder.reportBtn.setVisibility(View.VISIBLE);
			if (members.musername.equals(IMService.username)) {
				holder.reportBtn.setVisibility(View.GONE);
			} else {
				holder.reportBtn.setVisibility(View.VISIBLE);
			}
			// Uses the cached face bitmap when present. Otherwise it falls back to a rounded
			// default chosen by msex, and to the "not completed" image when msex is neither "Male"
			// nor "Female".
			if (Init.bitmapCache.isBitmapExist("loadBitmap_muserfaceicon_"
					+ members.musername + "_128_360")) {
				muserfaceIcon = Init.bitmapCache.getBitmap(
						"loadBitmap_muserfaceicon_" + members.musername
								+ "_128_360", 0, 0);
			} else {
				dUIcon = null;
				if (members != null && members.msex != null) {
					if (members.msex.equals("Male")) dUIcon = ImageManager.getRoundedCornerBitmap("headerimg_man", R.drawable.userface_man_big, 96, 96, 360, true);
					else if (members.msex.equals("Female")) dUIcon = ImageManager.getRoundedCornerBitmap("headerimg_woman", R.drawable.userface_woman_big, 96, 96, 360, true);
				}
				if (dUIcon == null) dUIcon = ImageManager.getRoundedCornerBitmap("headerimg_profile_not_completed", R.drawable.userface_not_completed_big, 96, 96, 360, true);
				muserfaceIcon = dUIcon;
			}

			if (holder.userface != null) {
				final ImageView iV = (ImageView) holder.userface;
				// The bitmap is applied through PhotoToLoad on the shared thread pool, not set on
				// the view directly.
				Init.threadPool.submit(new PhotoToLoad(muserfaceIcon, iV));
				iV.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								// Non-video rows open Profile unless showPhoto is set or the photo
								// is cached, and then they open Photo. The cache key checked here
								// has no "loadBitmap_" prefix, unlike the one used at 207.
								// Video-call rows place a call only for friends and show a toast
								// otherwise.
								if (!members.mvideocall) {
									if (!members.showPhoto
											&& !Init.bitmapCache
													.isBitmapExist("muserfaceicon_"
															+ members.musername
															+ "_128_360")) {
										// startActivity returns at once, so the view is disabled
										// only for the rest of this handler.
										iV.setEnabled(false);
										Intent i = new Intent(MemberList.this,
												Profile.class);
										i.putExtra("musername",
												members.musername);
										i.putExtra("msex", members.msex);
										i.putExtra("monlinestatus",
												members.monlinestatus);
										i.putExtra("mheadline",
												members.mheadline);
										i.putExtra("maboutuser",
												members.maboutuser);
										i.putExtra("mage", members.mage);
										i.putExtra("mstate", members.mstate);
										i.putExtra("mcity", members.mcity);
										i.putExtra("mcountry", members.mcountry);
										i.putExtra("muserstatus",
												members.muserstatus);
										i.putExtra("mphotoapproval",
												members.mphotoapproval);
										i.putExtra("mfromage", members.mfromage);
										i.putExtra("mtoage", members.mtoage);
										i.putExtra("mrelationship",
												members.mrelationship);
										i.putExtra("mbodytype",
												members.mbodytype);
										i.putExtra("methnic", members.methnic);
										i.putExtra("mreligious",
												members.mreligious);
										i.putExtra("mheight", members.mheight);
										i.putExtra("msmoke", members.msmoke);
										i.putExtra("mdrink", members.mdrink);
										i.putExtra("mexercise",
												members.mexercise);
										i.putExtra("mdiet", members.mdiet);
										i.putExtra("mintent", members.mintent);
										i.putExtra("meducation",
												members.meducation);
										i.putExtra("moccupation",
												members.moccupation);
										i.putExtra("msign", members.msign);
										i.putExtra("mbodyarts",
												members.mbodyarts);
										i.putExtra("mhavekids",
												members.mhavekids);
										i.putExtra("mwantkids",
												members.mwantkids);
										i.putExtra("minterest",
												members.minterest);
										i.putExtra("mlanguages",
												members.mlanguages);
										i.putExtra("allowshare",
												members.allowshare);
										i.putExtra("mfavorites",
												Init.loadedLove
														.get(members.musername));
										i.putExtra("activity",
												MemberList.class
														.getSimpleName());
										MemberList.this
												.startActivity(new Intent(
														i)
														.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
										iV.setEnabled(true);
									} else {
										iV.setEnabled(false);
										Intent i = new Intent(MemberList.this,
												Photo.class);
										i.putExtra("fusername",
												members.musername);
										i.putExtra("headerimg", "left");
										// Photo receives Profile's name as the calling activity,
										// not MemberList's.
										i.putExtra("activity",
												Profile.class.getSimpleName());
										i.putExtra("msex", members.msex);
										i.putExtra("monlinestatus",
												members.monlinestatus);
										i.putExtra("mheadline",
												members.mheadline);
										i.putExtra("maboutuser",
												members.maboutuser);
										i.putExtra("mage", members.mage);
										i.putExtra("mstate", members.mstate);
										i.putExtra("mcity", members.mcity);
										i.putExtra("mcountry", members.mcountry);
										i.putExtra("muserstatus",
												members.muserstatus);
										i.putExtra("mphotoapproval",
												members.mphotoapproval);
										i.putExtra("mfromage", members.mfromage);
										i.putExtra("mtoage", members.mtoage);
										i.putExtra("mrelationship",
												members.mrelationship);
										i.putExtra("mbodytype",
												members.mbodytype);
										i.putExtra("methnic", members.methnic);
										i.putExtra("mreligious",
												members.mreligious);
										i.putExtra("mheight", members.mheight);
										i.putExtra("msmoke", members.msmoke);
										i.putExtra("mdrink", members.mdrink);
										i.putExtra("mexercise",
												members.mexercise);
										i.putExtra("mdiet", members.mdiet);
										i.putExtra("mintent", members.mintent);
										i.putExtra("meducation",
												members.meducation);
										i.putExtra("moccupation",
												members.moccupation);
										i.putExtra("msign", members.msign);
										i.putExtra("mbodyarts",
												members.mbodyarts);
										i.putExtra("mhavekids",
												members.mhavekids);
										i.putExtra("mwantkids",
												members.mwantkids);
										i.putExtra("minterest",
												members.minterest);
										i.putExtra("mlanguages",
												members.mlanguages);
										i.putExtra("mfavorites",
												Init.loadedLove
														.get(members.musername));
										MemberList.this.startActivity(new Intent(i).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
										// Two seconds after Photo opens, an interstitial is shown
										// on about half of the clicks, and never when noAds is
										// set.
										Init.handler.postDelayed(new Runnable() {
											public void run() {
												// display interstitial
												if (!Init.noAds) {
													boolean result = new Random().nextBoolean();
													if (result) displayInterstitial(false);
												}
											}
										},
												2000);
										iV.setEnabled(true);
									}
								} else {
									if (FriendController.isFriend(members.musername)) {
										ValidateCall.check(MemberList.this, members.musername, true);
									} else {
										LayoutInflater inflater = getLayoutInflater();
										View layout = inflater.inflate(MultiPurposeTab.toastId,
												(ViewGroup) findViewById(R.id.toast_layout_root));
										ImageView image = (ImageView) layout
												.findViewById(R.id.image);
										image.setImageResource(R.drawable.info);
										TextView toastTxt = (TextView) layout.findViewById(R.id.text);
										toastTxt.setText(getString(R.string.call_isfriend));
										Toast toast = new Toast(Init.instance);
										toast.setGravity(Gravity.CENTER, 0, 0);
										toast.setView(layout);
										toast.setDuration(Toast.LENGTH_LONG);
										toast.show();
									}
								}
							}
						});
			}

			if (holder.favorites != null) {
				if (!members.mvideocall) {
					// loadedLove.get unboxes here, which relies on the entry seeded at 171 for
					// this username.
					if (!members.isFavorites && !Init.loadedLove.get(members.musername)) {
						Init.threadPool.submit(new PhotoToLoad(
							ImageManager.getBitmap("blank", R.drawable.blank),
							holder.favorites));
					} else {
						holder.favorites.setImageDrawable(ImageManager.getDrawable("star", R.drawable.star));
					}
				} else {
					holder.favorites.setImageDrawable(ImageManager.getDrawable("ic_jog_dial_answer", R.drawable.ic_jog_dial_answer));
				}
			}

			if (holder.newuser != null) {
				try {
					// Days since registration, truncated by integer division. One day is
					// 1000*60*60*24 = 86,400,000 ms, so 20 days 23 hours gives 20 and the badge
					// shows. c1 is fixed when the activity is created, so ages are measured
					// against that moment. A date that fails to parse leaves the badge view
					// unchanged.
					long time1 = Init.sdf.parse(members.mregisterdate).getTime();
					long time2 = c1.getTimeInMillis();
					long difference = time2 - time1;
					long days = difference / (1000 * 60 * 60 * 24);
					// 21 days
					if (days < 21) {
						holder.newuser.setImageDrawable(ImageManager.getDrawable("newuser", R.drawable.newuser));
					} else {
						Init.threadPool.submit(new PhotoToLoad(ImageManager
								.getBitmap("blank", R.drawable.blank),
								holder.newuser));
					}
				} catch (ParseException e) {
				}
			}

			if (holder.username != null)
				holder.username.setText(members.musername);
			userstatusIcon = null;
			if (members != null && members.muserstatus != null
					&& Init.isInteger.matcher(members.muserstatus).matches()) {
				// Only the admin account sees status 6 as the invisible icon. Everyone else gets
				// offline for it.
				if (IMService.username.equals("admin") && Integer.valueOf(members.muserstatus) == 6) {
					userstatusIcon = ImageManager.getBitmap("invisible", R.drawable.invisible);
				} else {
					// Status codes: 0 is online, 1 and 4 are busy, 2, 3 and 5 are away, and 6 and
					// 7 are offline. Any other number, or a non-numeric status, falls through to
					// offline at 469.
					switch (Integer.valueOf(members.muserstatus)) {
						case 0: {
							userstatusIcon = ImageManager.getBitmap("online", R.drawable.online);
							break;
						}
						case 1: {
							userstatusIcon = ImageManager.getBitmap("busy", R.drawable.busy);
							break;
						}
						case 2: {
							userstatusIcon = ImageManager.getBitmap("away", R.drawable.away);
							break;
						}
						case 3: {
							userstatusIcon = ImageManager.getBitmap("away", R.drawable.away);
							break;
						}
						case 4: {
							userstatusIcon = ImageManager.getBitmap("busy", R.drawable.busy);
							break;
						}
						case 5: {
							userstatusIcon = ImageManager.getBitmap("away", R.drawable.away);
							break;
						}
						case 6: {
							userstatusIcon = ImageManager.getBitmap("offline", R.drawable.offline);
							break;
						}
						case 7: {
							userstatusIcon = ImageManager.getBitmap("offline", R.drawable.offline);
							break;
						}
					}
				}
			}
			if (userstatusIcon == null) userstatusIcon = ImageManager.getBitmap("offline", R.drawable.offline);
			if (holder.icon != null) Init.threadPool.submit(new PhotoToLoad(userstatusIcon, holder.icon));

			boolean btnCheckOn = false;
			ImageView imgViewTmp = null;
			if (holder.isfriend != null) {
				imgViewTmp = ((ImageView) holder.isfriend);
			}
			final ImageView imageView = imgViewTmp;
			if (holder.emailBtn != null) {
				holder.emailBtn.setVisibility(View.VISIBLE);
				if (members.musername.equals(IMService.username)) {
					holder.emailBtn.setVisibility(View.GONE);
				} else {
					final LinearLayout emailButton = (LinearLayout) holder.emailBtn;
					emailButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							emailButton.setEnabled(false);
							// memberInfo is read at click time from the shared adapter, because
							// sendEmail works from memberInfo. Any exception ends the click
							// quietly, and the finally re-enables the button.
							memberInfo = Init.memberAdapter.getItem(position);
							try {
								sendEmail();
							} catch (Exception e1) {
								return;
							} finally {
								emailButton.setEnabled(true);
							}
						}
					});
				}
			}
			if (members.allowshare && !IMService.isMeditation) {
				holder.socialBtn.setVisibility(View.VISIBLE);
				final LinearLayout s = (LinearLayout) holder.socialBtn;
				s.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {

						// Each click runs on a new cached thread pool. onPreExecute opens the
						// Loading screen and onPostExecute broadcasts "Hide Animate" to close it,
						// whatever happened in between.
						new AsyncTask<Integer, Void, Boolean>() {
							protected void onPreExecute() {
								super.onPreExecute();
								s.setEnabled(false);
								Intent i = new Intent(MemberList.this, Loading.class);
								startActivity(i);
							}

							@Override
							protected Boolean doInBackground(Integer... params) {
								try {
									// Header images are probed in a fixed order: center, left and
									// right, then the approved variants of each. The first one
									// that exists is used, else the feature_graphic string. Each
									// probe is a network check, which is why this runs in
									// doInBackground.
									String url = "http://www.app-host.example/uploader/image.php?width=" + Init.threeHundredEightySixDp
											+ "&height=" + Init.threeHundredEightySixDp + "&image=/users/headerimg/"
											+ members.musername;
									String testUrl = url + "/header_center.jpg";
									String imgUrl = getString(R.string.feature_graphic);
									if (ImageHelper.isImageExist(testUrl))
										imgUrl = testUrl;
									else {
										String testUrl1 = url + "/header_left.jpg";
										if (ImageHelper.isImageExist(testUrl1)) imgUrl = testUrl1;
										else {
											testUrl1 = url + "/header_right.jpg";
											if (ImageHelper.isImageExist(testUrl1)) imgUrl = testUrl1;
											else {
												testUrl1 = url + "/header_center_approved.jpg";
												if (ImageHelper.isImageExist(testUrl1)) imgUrl = testUrl1;
												else {
													testUrl1 = url + "/header_left_approved.jpg";
													if (ImageHelper.isImageExist(testUrl1)) imgUrl = testUrl1;
													else {
														testUrl1 = url + "/header_right_approved.jpg";
														if (ImageHelper.isImageExist(testUrl1)) imgUrl = testUrl1;
													}
												}
											}
										}
									}
									// Tries the message dialog first, then the share dialog, whose
									// call uiHelper tracks so the result reaches it. On SDK 10 and
									// above the last resort stores the username in
									// Init.socialUsern and clicks shareBtn.
									FacebookDialog.MessageDialogBuilder builder = new FacebookDialog.MessageDialogBuilder(MemberList.this)
											.setLink(getString(R.string.fb_link) + members.musername)
											.setName(members.musername + " @" + getString(R.string.feature_name))
											.setPicture(imgUrl)
											.setDescription(getString(R.string.fb_link) + members.musername + "\n\n"
													+ getString(R.string.share_txt3) + "\n" + getString(R.string.share_txt4));
									if (builder.canPresent()) {
										FacebookDialog dialog = builder.build();
										dialog.present();
									} else if (FacebookDialog.canPresentShareDialog(MemberList.this,
											FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
										FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(MemberList.this)
												.setLink(getString(R.string.fb_link) + members.musername).build();
										uiHelper.trackPendingDialogCall(shareDialog.present());
									} else if (Integer.valueOf(Build.VERSION.SDK) >= 10) {
										Init.socialUsern = members.musername;
										shareBtn.performClick();
									}
								} catch (Exception e1) {
								}
								// Always returns true. Exceptions are swallowed, so onPostExecute
								// still re-enables the button.
								return true;
							}

							@Override
							protected void onPostExecute(Boolean run) {
								Intent i = new Intent("Hide Animate");
								i.putExtra("", "");
								sendBroadcast(i);
								s.setEnabled(true);
							}
						}
								.executeOnExecutor(Executors.newCachedThreadPool());
					}
				});
			} else {
				holder.socialBtn.setVisibility(View.GONE);
			}
			holder.reportBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						openReport(members.musername, members.msex);
					} catch (Exception e) {
					}
				}
			});
			// A null icon here, including the member's own row, is replaced by add_contact_icon at
			// 852. The blank image at 859 is used only if that lookup returns null.
			isfriendIcon = null;
			if (members.musername != null) {
				if (Init.imService != null && members.musername.equals(IMService.username)) isfriendIcon = null;
				else {
					// Linear scan of the friend list. A match also sets misfriend on the shared
					// row object and makes the isfriend icon show a toast when clicked, not the
					// context menu.
					FriendInfo[] frn = FriendController.getFriendsInfo();
					if (frn != null && frn.length > 0) {
						for (FriendInfo f : frn) {
							if (f != null && f.fusername != null &&
									f.fusername.equals(members.musername)) {
								isfriendIcon = ImageManager.getBitmap("btn_check_on", R.drawable.btn_check_on);
								btnCheckOn = true;
								members.misfriend = true;
								break;
							}
						}
					}
				}
			}
			if (holder.like != null) {
				final ImageView likeimg = (ImageView) holder.like;
				if (Init.loadedLove.get(members.musername))
					likeimg.setVisibility(View.GONE);
				else {
					final RelativeLayout r = (RelativeLayout) holder.relativeLayout1;
					final TextView in = (TextView) holder.minterested;
					final ImageView fav = (ImageView) holder.favorites;
					// The thread pool only starts an AsyncTask, and its doInBackground only posts
					// to Init.handler. All of the like-button setup below therefore runs on the
					// handler's thread.
					Init.threadPool.submit(new Runnable() {
						public void run() {
							new AsyncTask<Integer, Void, Boolean>() {

								@Override
								protected Boolean doInBackground(
										Integer... params) {
									Init.handler.post(new Runnable() {
										public void run() {
											// The member's own row never shows a like button.
											// Others show it until loadedLove records a like.
											if (members.musername != null && members.musername.equals(IMService.username)) {
												likeimg
														.setVisibility(View.GONE);
											} else if (!Init.loadedLove.get(members.musername))
												likeimg
														.setVisibility(View.VISIBLE);
											if (!members.isFavorites) {
												likeimg
														.setOnClickListener(new OnClickListener() {

															@Override
															public void onClick(
																	View v) {
																if (!NetworkUtil
																		.isNetworkConnected(
																				Init.instance,
																				Context.CONNECTIVITY_SERVICE)) {
																	LayoutInflater inflater = getLayoutInflater();
																	View layout = inflater
																			.inflate(
																					MultiPurposeTab.toastId,
																					(ViewGroup) findViewById(R.id.toast_layout_root));

																	ImageView image = (ImageView) layout
																			.findViewById(R.id.image);
																	image
																			.setImageResource(R.drawable.info);

																	TextView toastTxt = (TextView) layout
																			.findViewById(R.id.text);
																	toastTxt
																			.setText(getString(R.string.no_active_network));

																	Toast toast = new Toast(
																			Init.instance);
																	toast
																			.setGravity(
																					Gravity.CENTER,
																					0,
																					0);
																	toast
																			.setView(layout);
																	toast
																			.setDuration(Toast.LENGTH_SHORT);
																	toast
																			.show();
																} else {
																	Intent i = new Intent("Spinner Bar Start");
																	i.putExtra("", "");
																	sendBroadcast(i);
																	updFav = false;
																	// A result of 1 or 2 counts as a new favorite.
																	// Otherwise the current state is queried, with one
																	// retry when it returns -1. A 1 there means the
																	// member is already a favorite.
																	int result = Init.imService.addFavoritesRequest(members.musername, IMService.username);
																	if (result == 1 || result == 2) {
																		updFav = true;
																		Init.loadedLove.put(members.musername, true);
																		likeimg.setVisibility(View.GONE);
																		fav.setImageDrawable(ImageManager.getDrawable("star", R.drawable.star));
																	} else {
																		result = Init.imService.isFavorites(members.musername);
																		if (result == -1)
																			result = Init.imService.isFavorites(members.musername);
																		if (result == 1) {
																			updFav = true;
																			Init.loadedLove.put(members.musername, true);
																			likeimg.setVisibility(View.GONE);
																		}
																	}
																	Init.handler.post(new Runnable() {
																		public void run() {
																			boolean result = false;
																			try {
																				// saveInterest runs inside try/finally so the icon,
																				// counter and spinner updates below still run if it
																				// throws. In that case result stays false and the
																				// love_add background is restored.
																				likeimg.setBackgroundResource(R.drawable.blank);
																				result = Init.imService.saveInterest(
																						members.musername,
																						true);
																			} finally {
																				if (result) {
																					Init.loadedLove.put(members.musername, true);
																					likeimg.setBackgroundResource(R.drawable.blank);
																				} else {
																					likeimg.setBackgroundResource(R.drawable.love_add);
																				}
																				r.setVisibility(View.VISIBLE);
																				// Only a purely numeric count is incremented. For
																				// example, "41" puts 42 in the view and "42" in
																				// likeCountHs, while members.minterest_count gets
																				// the FormatNumber form of 42.
																				if (members.minterest_count != null
																						&& !members.minterest_count.equals("")
																						&& Init.isInteger.matcher(members.minterest_count).matches()) {
																					int count = Integer.valueOf(members.minterest_count) + 1;
																					in.setText(String.valueOf(count));
																					members.minterest_count = String.valueOf(FormatNumber.formatValue(count));
																					// save to minterest_count HashMap
																					Init.likeCountHs.put(members.musername,
																							String.valueOf(count));
																				}
																				// like icon
																				fav.setImageDrawable(ImageManager.getDrawable("star", R.drawable.star));
																				try {
																					// "Spinner Bar End" is sent here, again at 772 when
																					// updFav is set, and once more 500 ms later from the
																					// post at 807. The delayed send still ends the
																					// spinner when the other two are skipped or throw.
																					Intent i = new Intent("Spinner Bar End");
																					i.putExtra("", "");
																					sendBroadcast(i);
																				} catch (IllegalArgumentException e1) {
																				} finally {
																					Init.handler.post(new Runnable() {
																						public void run() {
																							runOnUiThread(new Runnable() {
																								@Override
																								public void run() {
																									// Redraws every row so the star and hidden like
																									// button reflect the new loadedLove value.
																									Init.memberAdapter.notifyDataSetChanged();
																								}
																							});

																						}
																					});
																					// The favorites list is reloaded only when a
																					// favorite was added or confirmed above.
																					if (updFav) {
																						Init.threadPool
																								.submit(new Runnable() {
																									public void run() {
																										new AsyncTask<Integer, Void, Boolean>() {
																											@Override
																											protected Boolean doInBackground(
																													Integer... params) {
																												Init.imService
																														.getFavoritesList(
																																IMService.username,
																																false);
																												return true;
																											}

																											@Override
																											protected void onPostExecute(
																													Boolean run) {
																											}
																										}
																												.executeOnExecutor(Executors
																														.newCachedThreadPool());
																									}
																								});
																					}
																				}
																			}
																			if (updFav) {
																				runOnUiThread(new Runnable() {
																					@Override
																					public void run() {
																						Intent i = new Intent("Spinner Bar End");
																						i.putExtra("", "");
																						sendBroadcast(i);
																					}
																				});
																				LayoutInflater inflater = getLayoutInflater();
																				View layout = inflater
																						.inflate(
																								MultiPurposeTab.toastId,
																								(ViewGroup) findViewById(R.id.toast_layout_root));

																				ImageView image = (ImageView) layout
																						.findViewById(R.id.image);
																				image
																						.setImageResource(R.drawable.info);

																				TextView toastTxt = (TextView) layout
																						.findViewById(R.id.text);
																				toastTxt
																						.setText(getString(R.string.liked));

																				Toast toast = new Toast(
																						Init.instance);
																				toast
																						.setGravity(
																								Gravity.CENTER,
																								0,
																								0);
																				toast
																						.setView(layout);
																				toast
																						.setDuration(Toast.LENGTH_SHORT);
																				toast
																						.show();
																			}
																			Init.handler.post(new Runnable() {
																				public void run() {
																					Init.handler.postDelayed(new Runnable() {
																						public void run() {
																							runOnUiThread(new Runnable() {
																								public void run() {
																									Intent i = new Intent(
																											"Spinner Bar End");
																									i
																											.putExtra(
																													"",
																													"");
																									sendBroadcast(i);
																								}
																							});
																						}
																					},
																							500);
																				}
																			});
																		}
																	});
																}
															}
														});
											} else {
												// Members already marked as favorites are recorded
												// as loved and lose the like button.
												Init.loadedLove.put(members.musername, true);
												likeimg.setVisibility(View.GONE);
											}
										}
									});
									return true;
								}

								@Override
								protected void onPostExecute(Boolean run) {
								}
							}
									.executeOnExecutor(Executors
											.newCachedThreadPool());
						}
					});
				}
			}

			if (isfriendIcon == null)
				isfriendIcon = ImageManager.getBitmap("add_contact_icon", R.drawable.add_contact_icon);

			if (holder.isfriend != null) {
				if (isfriendIcon != null) {
					Init.threadPool.submit(new PhotoToLoad(isfriendIcon, holder.isfriend));
				} else {
					Init.threadPool.submit(new PhotoToLoad(
							ImageManager.getBitmap("blank", R.drawable.blank),
							holder.isfriend));
				}
			}
			if (imageView != null) {
				if (btnCheckOn) {
					imageView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							LayoutInflater inflater = getLayoutInflater();
							View layout = inflater.inflate(
									MultiPurposeTab.toastId,
									(ViewGroup) findViewById(R.id.toast_layout_root));

							ImageView image = (ImageView) layout
									.findViewById(R.id.image);
							image.setImageResource(R.drawable.info);

							TextView toastTxt = (TextView) layout
									.findViewById(R.id.text);
							toastTxt.setText(members.musername + " "
									+ getString(R.string.new_friend_exist_end));

							Toast toast = new Toast(Init.instance);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.setView(layout);
							toast.setDuration(Toast.LENGTH_SHORT);
							toast.show();
						}
					});
				} else {
					final int lastPosition = position;
					imageView
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									// memberInfo is set before the context menu opens, so the menu
									// acts on this row's member.
									memberInfo = Init.memberAdapter.getItem(lastPosition);
									openContextMenu(imageView);
								}
							});
				}
			}

			// "Online" is relabelled "Online Now!" with its own colour and typeface. " " means
			// offline. The numeric strings are seconds-since-seen buckets, for example "1800"
			// becomes "< 30 mins ago". Buckets up to 30 minutes are highlighted, and any other
			// value is shown as it stands.
			if (holder.monlinestatus != null) {
				String onlinestatus = members.monlinestatus;
				if (onlinestatus.equals("Online")) {
					onlinestatus = "Online Now!";
					holder.monlinestatus.setTextColor(Color.parseColor("#D82028"));
					holder.monlinestatus.setTypeface(Typeface.SANS_SERIF);
				} else {
					holder.monlinestatus.setTextColor(Color.parseColor("#666666"));
					holder.monlinestatus.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
				}

				if (onlinestatus.equals(" "))
					onlinestatus = "Offline";
				else if (onlinestatus.equals("60")) {
					onlinestatus = "< 1 min ago";
					holder.monlinestatus.setTextColor(Color.parseColor("#D32E01"));
				} else if (onlinestatus.equals("120")) {
					onlinestatus = "< 2 mins ago";
					holder.monlinestatus.setTextColor(Color.parseColor("#D32E01"));
				} else if (onlinestatus.equals("180")) {
					onlinestatus = "< 3 mins ago";
					holder.monlinestatus.setTextColor(Color.parseColor("#D32E01"));
				} else if (onlinestatus.equals("240")) {
					onlinestatus = "< 4 mins ago";
					holder.monlinestatus.setTextColor(Color.parseColor("#D32E01"));
				} else if (onlinestatus.equals("300")) {
					onlinestatus = "< 5 mins ago";
					holder.monlinestatus.setTextColor(Color.parseColor("#D32E01"));
				} else if (onlinestatus.equals("360")) {
					onlinestatus = "< 6 mins ago";
					holder.monlinestatus.setTextColor(Color.parseColor("#D32E01"));
				} else if (onlinestatus.equals("420")) {
					onlinestatus = "< 7 mins ago";
					holder.monlinestatus.setTextColor(Color.parseColor("#D32E01"));
				} else if (onlinestatus.equals("480")) {
					onlinestatus = "< 8 mins ago";
					holder.monlinestatus.setTextColor(Color.parseColor("#D32E01"));
				} else if (onlinestatus.equals("540")) {
					onlinestatus = "< 9 mins ago";
					holder.monlinestatus.setTextColor(Color.parseColor("#D32E01"));
				} else if (onlinestatus.equals("600")) {
					onlinestatus = "< 10 mins ago";
					holder.monlinestatus.setTextColor(Color.parseColor("#D32E01"));
				} else if (onlinestatus.equals("1800")) {
					onlinestatus = "< 30 mins ago";
					holder.monlinestatus.setTextColor(Color.parseColor("#D32E01"));
				} else if (onlinestatus.equals("3600")) {
					onlinestatus = "< 1 hour ago";
				} else if (onlinestatus.equals("7200")) {
					onlinestatus = "< 2 hours ago";
				} else if (onlinestatus.equals("10800")) {
					onlinestatus = "< 3 hours ago";
				} else if (onlinestatus.equals("86400")) {
					onlinestatus = "< 24 hours ago";
				} else if (onlinestatus.equals("172800")) {
					onlinestatus = "< 2 days ago";
				} else if (onlinestatus.equals("259200")) {
					onlinestatus = "< 3 days ago";
				} else if (onlinestatus.equals("604800")) {
					onlinestatus = "< 1 week ago";
				} else if (onlinestatus.equals("1209600")) {
					onlinestatus = "< 2 weeks ago";
				} else if (onlinestatus.equals("1814400")) {
					onlinestatus = "< 3 weeks ago";
				}

				holder.monlinestatus.setText(onlinestatus);
				holder.linearLayout0.setVisibility(View.VISIBLE);
			}

			if (holder.mheadline != null) {
				try {
					// URL-decoded, so "+" becomes a space. If decoding fails, the view keeps its
					// previous text.
					holder.mheadline.setText(URLDecoder.decode(members.mheadline, "UTF-8"));
				} catch (Exception e) {
				}
			}
			if (holder.maboutuser != null) {
				try {
					holder.maboutuser.setText(URLDecoder.decode(members.maboutuser, "UTF-8"));
				} catch (Exception e) {
				}

			}
			// The literal string "null" counts as no intent.
			if (holder.mintent != null && members.mintent != null && !members.mintent.equals("")
					&& !members.mintent.equals("null")) {
				holder.mintent.setVisibility(View.VISIBLE);
				holder.mintent.setText(members.mintent);
			} else {
				holder.mintent.setVisibility(View.GONE);
			}
			if (holder.mcall != null) {
				holder.mcall_text.setTextColor(Color.parseColor("#ffffff"));
				holder.mcall.setEnabled(true);
				// LayoutParams sizes are in pixels, so the height is 38 px on every screen
				// density.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 38);
				layoutParams.setMargins(0, 0, 3, 0);
				holder.mcall.setLayoutParams(layoutParams);
				holder.mcall.setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_transparent_btn));
				// The profile link is attached only outside meditation mode. The SDK level is
				// parsed from the Build.VERSION.SDK string.
				if (Integer.valueOf(Build.VERSION.SDK) >= 4 && !IMService.isMeditation) {
					final LinearLayout mL = (LinearLayout) holder.mcall;
					mL.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mL.setEnabled(false);
							Intent i = new Intent(MemberList.this,
									Profile.class);
							i.putExtra("musername", members.musername);
							i.putExtra("msex", members.msex);
							i.putExtra("monlinestatus", members.monlinestatus);
							i.putExtra("mheadline", members.mheadline);
							i.putExtra("maboutuser", members.maboutuser);
							i.putExtra("mage", members.mage);
							i.putExtra("mstate", members.mstate);
							i.putExtra("mcity", members.mcity);
							i.putExtra("mcountry", members.mcountry);
							i.putExtra("muserstatus", members.muserstatus);
							i.putExtra("mphotoapproval", members.mphotoapproval);
							i.putExtra("mfromage", members.mfromage);
							i.putExtra("mtoage", members.mtoage);
							i.putExtra("mrelationship", members.mrelationship);
							i.putExtra("mbodytype", members.mbodytype);
							i.putExtra("methnic", members.methnic);
							i.putExtra("mreligious", members.mreligious);
							i.putExtra("mheight", members.mheight);
							i.putExtra("msmoke", members.msmoke);
							i.putExtra("mdrink", members.mdrink);
							i.putExtra("mexercise", members.mexercise);
							i.putExtra("mdiet", members.mdiet);
							i.putExtra("mintent", members.mintent);
							i.putExtra("meducation", members.meducation);
							i.putExtra("moccupation", members.moccupation);
							i.putExtra("msign", members.msign);
							i.putExtra("mbodyarts", members.mbodyarts);
							i.putExtra("mhavekids", members.mhavekids);
							i.putExtra("mwantkids", members.mwantkids);
							i.putExtra("minterest", members.minterest);
							i.putExtra("mlanguages", members.mlanguages);
							i.putExtra("allowshare", members.allowshare);
							i.putExtra("mfavorites", Init.loadedLove.get(members.musername));
							i.putExtra("activity", MemberList.class.getSimpleName());
							MemberList.this.startActivity(new Intent(i).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
							mL.setEnabled(true);
						}
					});
				}
			}
			// The literal strings "null" and "nul" count as no distance.
			if (holder.mdistance != null && members.mdistance != null && !members.mdistance.equals("")
					&& !members.mdistance.equals("null")
					&& !members.mdistance.equals("nul")) {
				holder.mdistance.setVisibility(View.VISIBLE);
				holder.mdistance.setText("~" + members.mdistance
						+ " miles away");
			} else {
				holder.mdistance.setVisibility(View.GONE);
			}

			if (holder.mage != null) {
				String gender = "";
				if (members != null && members.msex != null) {
					if (members.msex.equals("Male")) {
						gender = "Man";
					} else if (members.msex.equals("Female")) {
						gender = "Woman";
					}
				}

				// " " marks an unset age. When msex is neither value the text ends with "yr old "
				// and no gender word.
				if (!members.mage.equals(" ")) {
					holder.mage.setText(members.mage + " yr old " + gender);
				} else {
					holder.mage.setText("");
				}
			}
			if (holder.mstatecountry != null) {
				// With a city, the text is "(city) state". When the city is " " or "-", it is
				// "state, country". If the country is also " ", the text is not updated and keeps
				// the recycled row's value.
				if (!members.mstate.equals(" ")) {
					if (members.mcity.equals(" ") || members.mcity.equals("-")) {
						if (!members.mcountry.equals(" ")) {
							holder.mstatecountry.setText(members.mstate + ", "
									+ members.mcountry);
						}
					} else {
						holder.mstatecountry.setText("(" + members.mcity + ") "
								+ members.mstate);
					}
				} else {
					holder.mstatecountry.setText("");
				}
			}
			if (holder.minterested != null) {
				if (members.minterest_count != null
						&& !members.minterest_count.equals("")) {
					String count = members.minterest_count;
					// Only a numeric count goes through FormatNumber, and any other non-empty
					// string is shown as it is.
					if (Init.isInteger.matcher(members.minterest_count)
							.matches()) {
						count = FormatNumber.formatValue(Integer
								.valueOf(members.minterest_count));
					}
					holder.minterested.setText(count);
					holder.relativeLayout1.setVisibility(View.VISIBLE);
				} else {
					holder.minterested.setText("");
					holder.relativeLayout1.setVisibility(View.GONE);
				}
			}

			return convertView;
		}
	}

}
