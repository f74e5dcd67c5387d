/*
 * Lets the user pick a gallery image or take a camera photo, turns it into a bitmap sized from the
 * screen, shows it, and sends it to the friend named in the launching intent's fusername extra
 * through Init.imService.sharePhoto. The picker and camera buttons start activities whose results
 * arrive in onActivityResult, which decodes the image after a 200 ms delay and stores it in
 * currBitmap. Send reads currBitmap, and sentBitmap records the last successful send so the same
 * image is not sent twice. The send hops through a handler delay, thread pools and an AsyncTask,
 * runs on a pool thread, and reports back with a dialog on the UI thread. onResume sends the user
 * to Login when the service is missing or not authenticated, and the back key and Close menu item
 * finish the activity and may fire Init.multiPurposeTabPendingIntent.
 */
package com.talrivan.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.R;
import com.talrivan.service.IMService;
import com.talrivan.util.ImageManager;
import com.talrivan.util.NetworkUtil;
import com.talrivan.util.PhotoToLoad;
import com.talrivan.util.ValidateCall;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.Executors;

/**
 * TargetApi(11) covers the API level 11 calls used below, such as AsyncTask.executeOnExecutor and
 * the themed AlertDialog.Builder constructor.
 */
@SuppressLint("UseValueOf")
@TargetApi(11)
public class PhotoSharing extends Activity {

	private static final String TAG = "PhotoSharing";
	/**
	 * Menu.NONE is 0, so the Close item's id is 0. PHOTO_PICKED has the same value, but menu ids
	 * and request codes are matched in separate methods, so they do not clash.
	 */
	private static final int CLOSE_ID = Menu.NONE;
	/**
	 * Request code matched in onActivityResult for camera captures. It only has to differ from
	 * PHOTO_PICKED.
	 */
	private static final int CAMERA_PIC_REQUEST = 1337;

	private String fusername;
	private Button mBtn;
	private Button mCamera;
	private Button mSend;
	protected ImageView photo;
	/**
	 * Set to currBitmap after a successful send and reset to null whenever a new image is
	 * prepared. While it is non-null, Send shows the pick_new_photo toast instead of sending
	 * again.
	 */
	private Bitmap sentBitmap;
	/**
	 * The prepared image that Send shares. It is built by setBitmap or the camera result and
	 * cleared when the picker is launched.
	 */
	private Bitmap currBitmap;
	/**
	 * A new instance is created on each confirmed send. The success, failure and 20 second
	 * fallback paths all dismiss it.
	 */
	private ProgressDialog shareDialog;
	protected PhotoSharing thiz;
	
	// Upload photo
	private static final int PHOTO_PICKED = 0;
	/**
	 * Shared by the picker and camera paths. The camera click sets it to a newly inserted
	 * MediaStore row, and a picker result with data overwrites it with the picked URI.
	 */
	private Uri selectedImageUri = null;
	protected boolean scale = true;
	protected boolean faceDetection = true;
	protected boolean circleCrop = false;
	/**
	 * Filled once in onCreate and read by setBitmap to compute the target size of picked images.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Set from the media store path or the URI path in the picker result. It only gates decoding;
	 * the bitmap itself is read from the result intent's URI.
	 */
	private String filePath = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		thiz = this;
		// requestWindowFeature must run before setContentView, or the framework rejects it once
		// content has been added.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.photo_sharing);

		// The question field is declared near the end of the class. It shows loading text while an
		// image is decoded and the question text afterwards.
		question = (TextView) this.findViewById(R.id.question);

		// Installs the custom title layout, whose title, home, menu and call views are looked up
		// below.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);
		
	    // Get screen resolution
	    Display display = getWindowManager().getDefaultDisplay();
	    // Size in pixels of the default display when the activity is created. lockScreenRotation
	    // at the end of onCreate keeps the orientation fixed, so these values stay in step with
	    // the screen.
	    screenWidth = display.getWidth();
	    screenHeight = display.getHeight();

		TextView titleTxt = (TextView) findViewById(R.id.title);

		Button homeBtn = (Button) findViewById(R.id.home);
		homeBtn.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(View v) {
				try {
					// onBackPressed is not overridden here, so this path finishes through the
					// default handler and does not pass through onKeyDown.
					// Init.multiPurposeTabPendingIntent is therefore not sent when leaving this
					// way.
					onBackPressed();
				} catch (Exception e) {
				}
			}
		});

		TextView menuTxt = (TextView) findViewById(R.id.menuTxt);
		// Fires on every touch event, down and up alike, and returns false so the view's own touch
		// handling still runs.
		menuTxt.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				openOptionsMenu();
				return false;
			}
		});

		Button menu = (Button) findViewById(R.id.menu);
		menu.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				openOptionsMenu();
				return false;
			}
		});

		Bundle extras = getIntent().getExtras();

		// Without extras fusername stays null, the call button stays hidden, and the title reads
		// the text null after the separator.
		if (extras != null) {
			fusername = extras.getString("fusername");
			// The call button is offered only for another user: it requires API level 4 or above
			// (parsed from the string SDK field) and IMService.isMeditation being false.
			if (!fusername.equals(IMService.username)) {
				if ((Integer.valueOf(Build.VERSION.SDK)).intValue() >= 4) {
					if (!IMService.isMeditation) {
						Button call = (Button) findViewById(R.id.call);
						call.setVisibility(View.VISIBLE);
						call.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// Without a connection only the no_active_network toast is shown;
								// otherwise ValidateCall.check takes over with this activity and
								// the friend's name.
								if (!NetworkUtil.isNetworkConnected(Init.instance, Context.CONNECTIVITY_SERVICE)) {
									LayoutInflater inflater = getLayoutInflater();
									View layout = inflater.inflate(MultiPurposeTab.toastId,(ViewGroup) findViewById(R.id.toast_layout_root));
									ImageView icon = (ImageView) layout.findViewById(R.id.image);
									icon.setImageResource(R.drawable.info);
									TextView toastTxt = (TextView) layout.findViewById(R.id.text);
									toastTxt.setText(getString(R.string.no_active_network));
									Toast toast = new Toast(Init.instance);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.setView(layout);
									toast.setDuration(Toast.LENGTH_SHORT);
									toast.show();
								} else {
									ValidateCall.check(PhotoSharing.this, fusername, false);
								}
							}
						});
					}
				}
			}
		}
		titleTxt.setText(getString(R.string.share_photo) + " | " + fusername);
			mBtn = (Button) findViewById(R.id.btnLaunch);
			mCamera = (Button) findViewById(R.id.btnCamera);
			mSend = (Button) findViewById(R.id.btnSend);

		photo = (ImageView) findViewById(R.id.imgPhoto);

		mBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cleared first, so if the picker is cancelled Send does nothing until a new image
				// has been decoded.
				currBitmap = null;
				try {
					Intent intent = new Intent("android.intent.action.GET_CONTENT", null);
					intent.setType("image/*");
					intent.putExtra("android.intent.extra.videoQuality", 1); // 0.: Lower quality, 1.: Higher quality.
					// The chosen image comes back to onActivityResult under PHOTO_PICKED.
					startActivityForResult(intent, PHOTO_PICKED);
				} catch (ActivityNotFoundException e) {
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(MultiPurposeTab.toastId,(ViewGroup) findViewById(R.id.toast_layout_root));
					ImageView icon = (ImageView) layout.findViewById(R.id.image);
					icon.setImageResource(R.drawable.info);
					TextView toastTxt = (TextView) layout.findViewById(R.id.text);
					toastTxt.setText(getString(R.string.photo_picker_not_found));
					Toast toast = new Toast(Init.instance);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.setView(layout);
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});

		mCamera.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, "New Picture");
				values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
				// An empty MediaStore row is inserted first so the camera writes its full image to
				// that URI through EXTRA_OUTPUT. If the capture is not confirmed, onActivityResult
				// deletes the row.
				selectedImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				i.putExtra(MediaStore.EXTRA_OUTPUT, selectedImageUri);
				i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1); // 0.: Lower quality, 1.: Higher quality.
				startActivityForResult(i, CAMERA_PIC_REQUEST);
			}
		});

		mSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// A non-null sentBitmap means the current image was already sent successfully.
				if (sentBitmap != null) {
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(MultiPurposeTab.toastId,(ViewGroup) findViewById(R.id.toast_layout_root));
					ImageView icon = (ImageView) layout.findViewById(R.id.image);
					icon.setImageResource(R.drawable.info);
					TextView toastTxt = (TextView) layout.findViewById(R.id.text);
					toastTxt.setText(getString(R.string.pick_new_photo));
					Toast toast = new Toast(Init.instance);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.setView(layout);
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.show();
				} else {
					// With no prepared image or no recipient the click is ignored silently.
					if (fusername != null && currBitmap != null) {

						AlertDialog.Builder builder = new AlertDialog.Builder(PhotoSharing.this, R.style.Theme_Sherlock_Dialog);
						builder.setMessage(getString(R.string.send_photo_to) + " " + fusername + "? ").setCancelable(false).setPositiveButton(getString(R.string.YES),
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int which) {
								shareDialog = new ProgressDialog(PhotoSharing.this, R.style.AppTheme);
								shareDialog.setTitle(getString(R.string.share_photo));
								shareDialog.setMessage(getString(R.string.sending));
								// Showing is posted through Init.handler and then runOnUiThread,
								// so the dialog appears after this click handler has returned.
								if (shareDialog != null && !shareDialog.isShowing()) {
									Init.handler.post(new Runnable() {
										public void run() {
											runOnUiThread(new Runnable() {
												public void run() {
													try {
														shareDialog.onStart();
														shareDialog.show();
													} catch (Exception e) {
													}
												}
											});
										}
									});
								}
								// The send is reached by way of the thread pool, a fresh cached
								// executor for the AsyncTask, an 800 ms handler delay and the pool
								// again. currBitmap is read when the final task runs, not when YES
								// was pressed.
								Init.threadPool.submit(new Runnable() {
									public void run() {
										new AsyncTask<Integer, Void, Boolean>() {
											protected Boolean doInBackground(Integer... integers) {
												Init.handler.postDelayed(new Runnable() {
													public void run() {
														Init.threadPool.submit(new Runnable() {
															public void run() {
																// This call runs on a pool thread, 800 ms after the
																// confirmation. The AsyncTask around it only
																// schedules it and always returns true, so
																// onPostExecute learns nothing about the outcome.
																boolean result = Init.imService.sharePhoto(IMService.username, fusername, currBitmap);
																Log.d(TAG, "photo sharing result is " + result);
																if (result) {
																	// Assigned on the pool thread before the success
																	// dialog is posted. From then on Send refuses this
																	// image until a new one is prepared.
																	sentBitmap = currBitmap;
																	runOnUiThread(new Runnable() {
																		public void run() {
																			try {
																				// Dismissing a dialog whose window is no longer
																				// attached throws IllegalArgumentException, which is
																				// ignored here and on the other dismiss paths.
																				shareDialog.dismiss();
																			} catch (IllegalArgumentException e) {
																			}
																			AlertDialog.Builder builder = new AlertDialog.Builder(PhotoSharing.this, R.style.Theme_Sherlock_Dialog);
																			builder.setMessage(getString(R.string.photo_sent)).setCancelable(false).setPositiveButton(
																					getString(R.string.OK), new DialogInterface.OnClickListener() {
																				public void onClick(DialogInterface d, int which) {
																				}
																			});
																			// Styling happens after show() because AlertDialog
																			// creates its message view and buttons only when
																			// shown; before that, getButton and findViewById
																			// return null.
																			AlertDialog alert = builder.create();
																			alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
																			alert.show();
																			if (!MultiPurposeTab.tabletSize) {
																				TextView textView = (TextView) alert.findViewById(android.R.id.message);
																				if (textView != null)
																					textView.setMaxWidth(250);
																			}
																			Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
																			if (b != null) {
																				b.setTextColor(Color.WHITE);
																				b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
																				b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
																			}
																			b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
																			if (b != null) {
																				b.setTextColor(Color.WHITE);
																				b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
																				b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
																			}
																		}
																	});
																} else {
																	runOnUiThread(new Runnable() {
																		public void run() {
																			try {
																				shareDialog.dismiss();
																			} catch (IllegalArgumentException e) {
																			}
																			AlertDialog.Builder builder = new AlertDialog.Builder(PhotoSharing.this, R.style.Theme_Sherlock_Dialog);
																			builder.setMessage(getString(R.string.photo_fail)).setCancelable(false).setPositiveButton(
																					getString(R.string.OK), new DialogInterface.OnClickListener() {
																				public void onClick(DialogInterface d, int which) {
																					d.dismiss();
																				}
																			});
																			AlertDialog alert = builder.create();
																			alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
																			alert.show();
																			if (!MultiPurposeTab.tabletSize) {
																				TextView textView = (TextView) alert.findViewById(android.R.id.message);
																				if (textView != null)
																					textView.setMaxWidth(250);
																			}
																			Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
																			if (b != null) {
																				b.setTextColor(Color.WHITE);
																				b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
																				b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
																			}
																			b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
																			if (b != null) {
																				b.setTextColor(Color.WHITE);
																				b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
																				b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
																			}
																		}
																	});
																}
																// A fallback dismiss 20000 ms after the result is
																// handled. It runs whatever the outcome and does
																// nothing visible if the dialog was already
																// dismissed.
																Init.handler.postDelayed(new Runnable() {
																	public void run() {
																		try {
																			shareDialog.dismiss();
																		} catch (IllegalArgumentException e) {
																		}
																	}
																}, 20000);
															}
														});
													}
												}, 800);
												// Returns as soon as the delayed task is posted,
												// before any sharing has happened.
												return true;
											}

											protected void onPostExecute(final Boolean success) {
											}
										}.executeOnExecutor(Executors.newCachedThreadPool());
									}
								});
							}
						}).setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int id) {
								d.cancel();
							}
						});
						AlertDialog alert = builder.create();
						alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
						alert.show();
						if (!MultiPurposeTab.tabletSize) {
							TextView textView = (TextView) alert.findViewById(android.R.id.message);
							if (textView != null)
								textView.setMaxWidth(250);
						}
						Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
						if (b != null) {
							b.setTextColor(Color.WHITE);
							b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
							b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
						}
						b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
						if (b != null) {
							b.setTextColor(Color.WHITE);
							b.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
							b.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background));
						}
					}
				}
			}
		});
		// Runs last so the orientation in effect at creation is kept for the rest of the activity.
		lockScreenRotation();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		// Adds a single Close item with id CLOSE_ID after the superclass has populated the menu.
		menu.add(Menu.NONE, CLOSE_ID, Menu.NONE, R.string.close).setIcon(R.drawable.ic_menu_lock_power_off);
		return result;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case CLOSE_ID:
			// Sends a synthetic back key down, which reaches onKeyDown below. The activity then
			// finishes and the pending intent is sent when the friend list flag is set.
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			result = true;
			break;
		default:
			result = super.onMenuItemSelected(featureId, item);
		}
		return result;
	}

	// Function associated with pick and camera button.
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		switch (requestCode) {
		case PHOTO_PICKED:
			// Check if response is positive
			if (data != null && (resultCode == Activity.RESULT_OK ||
					data.getData() != null)) {
				// Take the picked image's URI
				selectedImageUri = data.getData();
			}

			if (data == null) {
				// User closed the image picker without selecting anything.
				Log.w(TAG, "Null data, but RESULT_OK, from image picker!");
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(MultiPurposeTab.toastId,(ViewGroup) findViewById(R.id.toast_layout_root));
				ImageView icon = (ImageView) layout.findViewById(R.id.image);
				icon.setImageResource(R.drawable.info);
				TextView toastTxt = (TextView) layout.findViewById(R.id.text);
				toastTxt.setText(getString(R.string.no_photo_picked));
				Toast toast = new Toast(Init.instance);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setView(layout);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.show();
				return;
			}

			// Reads the field, which may hold a picked URI or a URI left from an earlier camera
			// click.
			if (selectedImageUri != null) {
				if (question != null)
					question.setText(getString(R.string.loading));
				// The decode is delayed 200 ms and then moved to the UI thread with runOnUiThread,
				// whichever thread Init.handler delivers on.
				Init.handler.postDelayed(new Runnable() {
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {
								try {
									// File manager path
									String filemanagerstring = selectedImageUri.getPath();
									// MEDIA GALLERY
									String selectedImagePath = getPath(selectedImageUri);
									if (selectedImagePath != null) {
										filePath = selectedImagePath;
									} else if (filemanagerstring != null) {
										filePath = filemanagerstring;
									} else {
										Log.e("Bitmap", "Unknown path");
										LayoutInflater inflater = getLayoutInflater();
										View layout = inflater.inflate(MultiPurposeTab.toastId,(ViewGroup) findViewById(R.id.toast_layout_root));
										ImageView icon = (ImageView) layout.findViewById(R.id.image);
										icon.setImageResource(R.drawable.info);
										TextView toastTxt = (TextView) layout.findViewById(R.id.text);
										toastTxt.setText("Unknown path");
										Toast toast = new Toast(Init.instance);
										toast.setGravity(Gravity.CENTER, 0, 0);
										toast.setView(layout);
										toast.setDuration(Toast.LENGTH_SHORT);
										toast.show();
									}
									if (filePath != null) {
										// Decodes the full image from the result intent's URI. The
										// path found above is used only to decide whether to
										// decode.
										InputStream stream = getContentResolver().openInputStream(data.getData());
										Bitmap bitmap = BitmapFactory.decodeStream(stream);
										stream.close();
										if (bitmap != null) {
											setBitmap(bitmap);
											if (question != null)
												question.setText(getString(R.string.question));
											// The file is deleted only if one exists at the URI's
											// path portion and the URI is not a file URI. The
											// decoded bitmap is already held by then.
											File f = new File(selectedImageUri.getPath());
											if (f.exists() && !"file".equals(selectedImageUri.getScheme()))
												f.delete();
										}
									}
								} catch (Exception e) {
									// Any failure in resolving, opening or decoding is logged and
									// reported with the generic internal error toast.
									Log.e(e.getClass().getName(), e.getMessage(), e);
									internalError();
								}
							}
						});
					}
				}, 200);
			}
			break;
		case CAMERA_PIC_REQUEST:
			// On RESULT_OK the camera has written to selectedImageUri, which is read back as a
			// full bitmap here.
			if (resultCode == RESULT_OK) {
				try {
					final Bitmap thumbnail = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);
					if (thumbnail != null) {
						if (question != null)
							question.setText(getString(R.string.loading));
						Init.handler.postDelayed(new Runnable() {
							public void run() {
								runOnUiThread(new Runnable() {
									public void run() {
										// Unlike setBitmap, the camera image is passed at its own
										// width and height with no screen-based scaling.
										currBitmap = ImageManager.getRoundedCornerBitmap(IMService.username + "_tempPhoto", thumbnail, thumbnail.getWidth(), thumbnail.getHeight(), 0, true, true);
										LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
										lp.setMargins(0, 0, 0, 0);
										photo.setLayoutParams(lp);                    			
										photo.setScaleType(ImageView.ScaleType.FIT_XY);
										Init.threadPool.submit(new PhotoToLoad(currBitmap, photo));
										sentBitmap = null;
										if (question != null)
											question.setText(getString(R.string.question));
										// Deletes only when a file exists at the URI's path
										// portion; the MediaStore row itself is not removed on
										// this path.
										File f = new File(selectedImageUri.getPath());
										if (f.exists()) f.delete();
									}
								});
							}
						}, 200);
					}
				} catch (Exception ie) {
					internalError();
				}
			} else if (selectedImageUri != null) {
				// Capture was cancelled or failed, so the placeholder row inserted by the camera
				// click is removed.
				getContentResolver().delete(selectedImageUri, null, null);
			}
		}
	}
	
	/**
	 * Shows the shared custom toast layout with a fixed Internal error text. It is used by both
	 * result paths when decoding throws.
	 */
	private void internalError() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(MultiPurposeTab.toastId,(ViewGroup) findViewById(R.id.toast_layout_root));
		ImageView icon = (ImageView) layout.findViewById(R.id.image);
		icon.setImageResource(R.drawable.info);
		TextView toastTxt = (TextView) layout.findViewById(R.id.text);
		toastTxt.setText("Internal error");
		Toast toast = new Toast(Init.instance);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}

	@SuppressWarnings("deprecation")
	private String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		
		// managedQuery ties the cursor to the activity's lifecycle, so the activity manages it
		// after this method returns.
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor !=null) {
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index < 0)
				return null;
			// Reads the first row only. A picker URI points at a single image.
			cursor.moveToFirst();
			return cursor.getString(column_index);
		}

		return null;
	}

	@SuppressLint("UseValueOf")
	private void setBitmap(Bitmap b) {

		// The image is scaled to the screen's width or height depending on its orientation. The
		// other dimension keeps the image's own size times the screen ratio.
		if (b != null) {
			Float width = new Float(b.getWidth());
			Float height = new Float(b.getHeight());
			Float ratio = width/height;

			int col = (int) screenWidth;
			int ln = (int) screenHeight;

			Float ratioForScaleW;
			Float ratioForScaleH;
			if(height > width) {
				// The screen ratio is computed in float. With a 720x1280 screen and a 1000x1500
				// image, 1280 / 720 gives about 1.78, so the target becomes 720 wide and 2666
				// tall.
				ratioForScaleW = (float) screenHeight / screenWidth;
				ratioForScaleH = (Float) (ratioForScaleW * height);
				ln = ratioForScaleH.intValue();
			} else {
				// With a 1600x1200 image on a 720x1280 screen, 720 / 1280 gives 0.5625, so col
				// becomes 900 and ln stays 1280. A square image also takes this branch because
				// height is not greater than width.
				ratioForScaleH = (float) screenWidth / screenHeight;
				ratioForScaleW = (Float) (ratioForScaleH * width);
				col = ratioForScaleW.intValue();
			}

	        // Builds the bitmap under a name made from the logged-in username with the computed
	        // col by ln size. PhotoToLoad then displays it on the pool.
	        currBitmap = ImageManager.getRoundedCornerBitmap(IMService.username + "_tempPhoto", b, col, ln, 0, true, true);
	                LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	                lp.setMargins(0, 0, 0, 0);
	                photo.setLayoutParams(lp);                    			
	                photo.setScaleType(ImageView.ScaleType.FIT_XY);
	                Init.threadPool.submit(new PhotoToLoad(currBitmap, photo));
	                // Cleared so that Send treats the new image as not yet sent.
	                sentBitmap = null;
			if (question != null)
				question.setText(getString(R.string.question));
		}

	}

	/**
	 * Assigned in onCreate. Every use is null-checked.
	 */
	private TextView question;

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				finish();
			} finally {
				if (Init.showFriendListLoaded) {
					try {
						// Sent only when Init.showFriendListLoaded is set. A cancelled pending
						// intent is ignored.
						Init.multiPurposeTabPendingIntent.send();
					} catch (PendingIntent.CanceledException ce) {
					}
				}
			}
			result = true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// MENU key is not consumed here.
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Starts analytics tracking for this activity. onStop ends it after a delay.
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getInstance().setContext(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// activityStop runs 100 ms later on the UI thread, and any exception from it is ignored.
		Init.handler.postDelayed(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							EasyTracker.getInstance().activityStop(PhotoSharing.this);
						} catch (Exception e) {
						}
					}
				});
			}
		}, 100);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After a 100 ms delay the checks are moved through the pool and an AsyncTask back onto
		// the UI thread, so onResume itself returns at once.
		Init.handler.postDelayed(new Runnable() {
			public void run() {
				Init.threadPool.submit(new Runnable() {
					public void run() {
						new AsyncTask<Integer, Void, Boolean>() {
							protected Boolean doInBackground(Integer... integer) {
								runOnUiThread(new Runnable() {
									public void run() {
										try {
											Init.onPaused = false;
											// A missing service or an unauthenticated user closes
											// this screen and opens Login as a launcher-style main
											// intent.
											if (Init.imService == null || 
													(Init.imService != null && 
													!Init.imService.isUserAuthenticated())) {
												try {
													finish();
												} finally {
													Intent i = new Intent(Init.instance, Login.class);
													i.setAction(Intent.ACTION_MAIN);
													i.addCategory(Intent.CATEGORY_LAUNCHER);
													startActivity(i);
												}
											}
											// Runs whether or not Login was started. Any exception
											// in this block, including from the service check, is
											// ignored.
											EasyTracker.getTracker().setStartSession(true);
											EasyTracker.getTracker().sendEvent("app_flow", "photo_gallery_list", "", null);
										} catch (Exception e) {
										}
									}
								});
								return true;
							}

							protected void onPostExecute(final Boolean success) {
							}
						}.executeOnExecutor(Executors.newCachedThreadPool());
					}
				});
			}
		}, 100);
	}
	
	/**
	 * Fixes the requested orientation to the current one. Orientations other than portrait or
	 * landscape leave the request unchanged.
	 */
	private void lockScreenRotation() {
		
		int currentOrientation = getResources().getConfiguration().orientation;
		switch (currentOrientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		}

	}
	
	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
