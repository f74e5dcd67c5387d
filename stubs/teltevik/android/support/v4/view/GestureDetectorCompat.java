/*
 * Stand-in for support-v4's GestureDetectorCompat, re-packaged by the Teltevik library under
 * teltevik.android.support.v4.view.
 */
package teltevik.android.support.v4.view;

import android.content.Context;
import android.view.GestureDetector;

/**
 * The support library's GestureDetectorCompat under the package the library names.
 */
public class GestureDetectorCompat extends android.support.v4.view.GestureDetectorCompat {

	public GestureDetectorCompat(Context context, GestureDetector.OnGestureListener listener) {
		super(context, listener);
	}
}
