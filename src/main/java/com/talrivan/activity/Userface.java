/*
 * Shows a member's large photo centred on black, with an optional title line above it and an
 * optional personal-message line below it, all built in code in onCreate from the intent extras.
 * Each missing or empty extra simply leaves its part out. Tapping the layout finishes the
 * activity, and onDestroy hands the image view to ViewUtil.stripImageView.
 */
package com.talrivan.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrivan.util.ViewUtil;

/**
 * A member's big photo, opened from a chat or an email: extras "bigimagebitmap" (the Bitmap),
 * "messagingtitle" (the title, shown above the photo) and, from a chat, "fusersign" (the member's personal
 * message, shown under the photo). A touch anywhere closes it.
 */
public class Userface extends Activity {
	private ImageView photo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		Bitmap bitmap = null;
		String title = null;
		String sign = null;
		if (extras != null) {
			bitmap = (Bitmap) extras.getParcelable("bigimagebitmap");
			title = extras.getString("messagingtitle");
			sign = extras.getString("fusersign");
		}

		// A null title keeps the activity's default window title; an empty one is still set as the
		// window title, but gets no text view below.
		if (title != null)
			setTitle(title);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setBackgroundColor(Color.BLACK);

		if (title != null && !title.equals("")) {
			TextView titleText = new TextView(this);
			titleText.setText(title);
			titleText.setTextColor(Color.WHITE);
			titleText.setGravity(Gravity.CENTER);
			titleText.setPadding(16, 16, 16, 16);
			layout.addView(titleText);
		}

		photo = new ImageView(this);
		photo.setAdjustViewBounds(true);
		photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (bitmap != null)
			photo.setImageBitmap(bitmap);
		// A height of 0 with weight 1 lets the photo take the space left between the title and
		// sign lines, and FIT_CENTER scales it to fit that space.
		layout.addView(photo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		if (sign != null && !sign.equals("")) {
			TextView signText = new TextView(this);
			signText.setText(sign);
			signText.setTextColor(Color.WHITE);
			signText.setGravity(Gravity.CENTER);
			signText.setPadding(16, 16, 16, 16);
			layout.addView(signText);
		}

		// The listener sits on the whole layout, so a tap anywhere on it closes the screen.
		layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		setContentView(layout);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs on every destroy; photo is set in onCreate even when no bitmap came in.
		ViewUtil.stripImageView(photo, false);
	}
}
