/*
 * Stand-in for MeditationGraphView from the Breath2Meditate app (com.breath2meditate), which is
 * not published: draws a bar chart of the given values under a title and subtitle, with the
 * vertical labels (top value first) down the left and one or two label rows under the bars.
 */
package com.breath2meditate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class MeditationGraphView extends View {

	/** The chart type GraphList asks for; bars are the only type drawn here. */
	public static final int BAR = 0;

	private final float[] values;
	private final String title;
	private final String subtitle;
	private final String[] horlabels;
	private final String[] horlabels2;
	private final String[] verlabels;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;

	public MeditationGraphView(Context context, float[] values, String title, String subtitle,
			String[] horlabels, String[] horlabels2, String[] verlabels, int type) {
		super(context);
		this.values = values;
		this.title = title;
		this.subtitle = subtitle;
		this.horlabels = horlabels;
		this.horlabels2 = horlabels2;
		this.verlabels = verlabels;
		density = getResources().getDisplayMetrics().density;
		setBackgroundColor(Color.WHITE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float text = 12 * density;
		float border = 12 * density;
		float left = 56 * density;
		float top = border + 3 * text;
		float bottom = getHeight() - border - 2.5f * text;
		float right = getWidth() - border;
		float height = bottom - top;
		float width = right - left;

		paint.setTextSize(text);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(0xFF333333);
		canvas.drawText(title, getWidth() / 2f, border + text, paint);
		paint.setColor(0xFF777777);
		canvas.drawText(subtitle, getWidth() / 2f, border + 2.2f * text, paint);

		// Grid lines with the vertical labels, from the top value down.
		paint.setTextAlign(Paint.Align.RIGHT);
		for (int i = 0; i < verlabels.length; i++) {
			float y = top + height * i / verlabels.length;
			paint.setColor(0xFFDDDDDD);
			canvas.drawLine(left, y, right, y, paint);
			paint.setColor(0xFF333333);
			canvas.drawText(verlabels[i], left - 4 * density, y + text / 3, paint);
		}
		paint.setColor(0xFF999999);
		canvas.drawLine(left, bottom, right, bottom, paint);

		float max = 0;
		for (float v : values) {
			max = Math.max(max, v);
		}
		float column = width / values.length;
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < values.length; i++) {
			float x = left + column * i;
			if (max > 0) {
				paint.setColor(0xFF3C8DBC);
				canvas.drawRect(x + column / 5, bottom - height * values[i] / max, x + column * 4 / 5, bottom, paint);
			}
			paint.setColor(0xFF333333);
			if (i < horlabels.length) {
				drawLabel(canvas, horlabels[i], x + column / 2, bottom + 1.2f * text, column, text);
			}
			if (i < horlabels2.length && horlabels2[i] != null) {
				drawLabel(canvas, horlabels2[i], x + column / 2, bottom + 2.3f * text, column, text);
			}
		}
	}

	/** Draws a label centred on x, shrunk so that it fits its column. */
	private void drawLabel(Canvas canvas, String label, float x, float y, float column, float text) {
		paint.setTextSize(text);
		float width = paint.measureText(label);
		if (width > column * 0.95f) {
			paint.setTextSize(text * column * 0.95f / width);
		}
		canvas.drawText(label, x, y, paint);
	}
}
