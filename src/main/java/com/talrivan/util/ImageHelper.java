/*
 * Bitmap utilities that decode images from resources, files or URLs and redraw them into new
 * ARGB_8888 bitmaps through a colored, optionally rounded mask, plus helpers for camera, external
 * storage, view search, dp conversion and remote image checks. The nested executor gates URL loads
 * and corner rounding with a per-user task count held in Init.countImgHM under Init.imgLock and
 * keyed by IMService.username. Its Params constructor raises that count, does the work at once,
 * then lowers the count again. A caller reads the stored result back through exe.
 */
package com.talrivan.util;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.service.IMService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

@TargetApi(11)
public class ImageHelper {
private static final String TAG = "ImageHelper";

/**
 * Each Params constructor does the whole job and stores its Bitmap in its own result field, and
 * exe returns the result of the Params passed to it, which may be null.
 */
public static class ImageHelperSerialExecutor extends SerialExecutor {
/**
 * Shared single-thread executor; it becomes AsyncTask's default executor whenever a task is built
 * with skipLock set.
 */
private static final Executor singleImgExecutor = Executors.newSingleThreadExecutor();

/**
 * Lowers the current user's count by one under the same lock the constructor uses, never below 0.
 * A missing or non-integer entry is left untouched.
 */
private static void releaseImgCount() {
synchronized(Init.imgLock) {
final Object x = Init.countImgHM.get(IMService.username);

if (x != null && Init.isInteger.matcher(String.valueOf(x)).matches()) {
final int c = Integer.valueOf(String.valueOf(x));
Init.countImgHM.put(IMService.username, c > 0 ? c - 1 : 0);
}
}
}

public static class Params extends SerialExecutor.TaskParams {
private Bitmap result = null;
/**
 * With a limit of 3 and two tasks already counted, this task raises the count to 3 and runs. A
 * fourth raises it to 4, is rejected, and the finally block puts it back to 3. Its result then
 * stays null.
 */
public Params(final String url, final Bitmap b, final int width, final int height, final int pixels, final boolean scale, final boolean semiwhite, final String action, final boolean skipLock) {
boolean okToProcess = true;
int cnt = Init.concurrentImgLimit;

if (skipLock) {
cnt = Init.concurrentMaxImgLimit;
}

int b_cnt = 0;

try {
boolean b_LT_cnt;

// per-user count of image tasks, checked against the limit
synchronized(Init.imgLock) {
Object x = Init.countImgHM.get(IMService.username);

// A missing or non-integer entry for the user starts the count at 1; otherwise a stored negative
// count is clamped to 0 and the count is raised by one for this task.
if (x == null || !Init.isInteger.matcher(String.valueOf(x)).matches()) {
b_cnt++;
} else {
b_cnt = Integer.valueOf(String.valueOf(x));

if (b_cnt < 0) {
b_cnt = 0;
}

b_cnt++;
}

Init.countImgHM.put(IMService.username, b_cnt);

// Work is allowed only while the count, including this task, is within the limit. skipLock switches
// that limit from concurrentImgLimit to concurrentMaxImgLimit.
if (b_cnt <= cnt) {
b_LT_cnt = true;
} else {
b_LT_cnt = false;
}
}

okToProcess = b_LT_cnt;

if (!okToProcess) {
Log.d(TAG, "[IMAGEHELPER CONCURRENT MAX!!!]");
}
} finally {
// A rejected task gives its count back here; an accepted one does so once its work is done.
if (!okToProcess) {
releaseImgCount();
}
}

result = null;

// The executor swap runs for rejected tasks too, and only when Init.threadPool is set. Without
// skipLock AsyncTask's default becomes a new cached pool; with skipLock it becomes the shared
// single-thread executor. A failed reflective call is ignored.
if (!skipLock) {
if (Init.threadPool != null) {
try {
AsyncTask.class.getMethod(
"setDefaultExecutor", Executor.class).
invoke(Init.threadPool, Executors.newCachedThreadPool());
} catch (final Exception e) { }
}

cnt = Init.concurrentMaxPostLimit;
} else {
if (Init.threadPool != null) {
try {
AsyncTask.class.getMethod(
"setDefaultExecutor", Executor.class).
invoke(Init.threadPool, singleImgExecutor);
} catch (final Exception e) { }
}
}

// An action other than the two names handled leaves result null, but the count is still released.
if (okToProcess) {
try {
if (action.equals("loadBitmap")) {
result = ImageHelper.loadBitmap(url, width, height, pixels, scale, semiwhite);
} else if (action.equals("getRoundedCornerBitmap")) {
result = ImageHelper.getRoundedCornerBitmap(b, width, height, pixels, semiwhite);
}
} finally {
releaseImgCount();
}
}
}
}

@Override
public void execute(final SerialExecutor.TaskParams params) {
}

public Bitmap exe(final SerialExecutor.TaskParams params) {
return params instanceof Params ? ((Params) params).result : null;
}
}

/**
 * Wraps a stream so that skip keeps going until n bytes are passed or the stream ends, not
 * stopping at the first short skip.
 */
public static class FlushedInputStream extends FilterInputStream {
public FlushedInputStream(final InputStream inputStream) {
super(inputStream);
}

@Override
public long skip(final long n) throws IOException {
long totalBytesSkipped = 0L;
while (totalBytesSkipped < n) {
long bytesSkipped = in.skip(n - totalBytesSkipped);
// A zero skip could mean a stall or the end, so one byte is read to tell them apart. With n = 10
// at end of data, the read returns -1 and skip returns 0.
if (bytesSkipped == 0L) {
if (read() < 0) {
break;
}

bytesSkipped = 1L;
}
totalBytesSkipped += bytesSkipped;
}
return totalBytesSkipped;
}
}

private static Camera camera;

/**
 * True only if Camera.open returns without throwing; any Exception or Error gives false. The
 * camera is released in every case so other users can open it.
 */
public static boolean isCameraPresent() {
boolean result = false;

try {
camera = Camera.open();

result = true;
} catch (final Exception e) {
} catch (final Throwable e) {
} finally {
try {
if (camera != null) {
camera.release();
}
} catch (final Throwable t) {
}
}

return result;
}

/**
 * Only MEDIA_MOUNTED counts; a read-only mount returns false.
 */
public static boolean isSdPresent() {
final String state = Environment.getExternalStorageState();

return state.equals(Environment.MEDIA_MOUNTED);
}

/**
 * Depth-first search that returns the first ImageView found, or null if the tree has none.
 */
public static ImageView findImageView(final View view) {
if (view instanceof ViewGroup) {
final ViewGroup viewGroup = (ViewGroup) view;

final int childCount = viewGroup.getChildCount();

ImageView imageView = null;

// Children are visited last to first, so with ImageViews in both the first and last child, the one
// under the last child is returned.
for(int i = childCount; i > 0; i--) {
imageView = findImageView(viewGroup.getChildAt(i - 1));

if (imageView != null) {
return imageView;
}
}

return null;
} else if (view instanceof ImageView) {
return (ImageView) view;
} else {
return null;
}
}

/**
 * Decodes a resource downsampled by sz and returns a full-size ARGB_8888 copy. With sz = 4, a
 * 400x200 resource comes back as 100x50. Any exception yields null.
 */
public static Bitmap decodeImage(final Resources res, final int resId, final int sz) {
Bitmap bmp = null;

try {
final BitmapFactory.Options options = new BitmapFactory.Options();
options.inTempStorage = new byte[1];
options.inDither = false;
options.inPreferredConfig = Bitmap.Config.ARGB_8888;
options.inSampleSize = sz;
options.inJustDecodeBounds = false;

try {
// Build.VERSION.SDK is a string; if parsing fails the purgeable flags keep their defaults.
if (Integer.valueOf(Build.VERSION.SDK) >= 4) {
options.inPurgeable = true;
options.inInputShareable = true;
}
} catch (final Exception e) {
}

bmp = BitmapFactory.decodeResource(res, resId,
options);

if (bmp != null) {
final Bitmap output = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);

if (output != null) {

final ByteArrayOutputStream baos = new ByteArrayOutputStream();
bmp.compress(Bitmap.CompressFormat.JPEG, 80, baos);

try
{
baos.flush();
baos.close();
} catch (final IOException e) {
}

final Canvas canvas = new Canvas(output);

final Paint paint = new Paint();
final Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
final RectF rectF = new RectF(rect);
final int color = 0xff424242;
final float roundPx = 0f;

// An opaque mask is drawn first and the bitmap is then drawn with SRC_IN, so pixels appear only
// where the mask is. With a 0 radius that covers the whole rectangle.
paint.setFlags(Paint.ANTI_ALIAS_FLAG);
paint.setAntiAlias(true);
canvas.drawARGB(0, 0, 0, 0);
paint.setColor(color);
canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
canvas.drawBitmap(bmp, rect, rect, paint);

paint.clearShadowLayer();
paint.reset();

return output;
}

return null;
}

return null;
} catch (final Exception e) {
return null;
} finally {
// The decoded source is recycled once copied; the returned bitmap is a separate object and stays
// valid.
if (bmp != null && !bmp.isRecycled()) {
bmp.recycle();
}
}
}

/**
 * Scales b to width by height and draws it clipped to a shape. A semi-transparent semiwhite color
 * gives a partly transparent result, since SRC_IN takes the mask's alpha. A null b or any
 * exception returns null.
 */
public static Bitmap getRoundedCornerBitmap(final Bitmap b, final int width, final int height, final int pixels, final boolean semiwhite) {
Bitmap scaled = null;

if (b != null) {
try {
final Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

if (output != null) {
scaled = Bitmap.createScaledBitmap(b, width, height, true);

if (scaled != null) {

final ByteArrayOutputStream baos = new ByteArrayOutputStream();
scaled.compress(Bitmap.CompressFormat.JPEG, 80, baos);

try
{
baos.flush();
baos.close();
} catch (final IOException e) {
}

final Canvas canvas = new Canvas(output);

final int color = semiwhite ? Color.parseColor("#70ffffff") : 0xff424242;

final Paint paint = new Paint();
final Rect rect = new Rect(0, 0, scaled.getWidth(), scaled.getHeight());
final RectF rectF = new RectF(rect);
final float roundPx = pixels;

final BitmapShader shader = new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
paint.setShader(shader);

paint.setFlags(Paint.ANTI_ALIAS_FLAG);
paint.setAntiAlias(true);
canvas.drawARGB(0, 0, 0, 0);
paint.setColor(color);

canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
canvas.drawBitmap(scaled, rect, rect, paint);

paint.clearShadowLayer();
paint.reset();

return output;
}
}
} catch (final Exception e) {
return null;
} finally {
// createScaledBitmap can hand back b itself when the size already matches, so the caller's bitmap
// is recycled only when a new one was made.
if (scaled != null && scaled != b && !scaled.isRecycled()) {
scaled.recycle();
}
}
}

return null;
}

/**
 * Downloads url fully, decodes it at full size, and returns a masked copy. Any open, read or
 * decode failure returns null, as does a width or height of 0 or less.
 */
private static Bitmap loadBitmap(final String url, final int width, final int height, final int pixels, final boolean scale, final boolean semiwhite) {
Bitmap bmp = null;
Bitmap tmpBitmap = null;

InputStream in = null;
BufferedOutputStream out = null;

try {
// Bytes are copied one at a time through a one-byte buffer into memory, so the decoder gets the
// complete data in one array.
try {
in = new BufferedInputStream(new URL(url).openStream());
} catch (final Exception e) {
return null;
}

if (in == null) {
return null;
}

final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();

// copy the whole response into memory
try {
out = new BufferedOutputStream(dataStream, 1);

int byteRead;

while (true) {
byteRead = in.read();

if (byteRead == -1) {
break;
}

out.write(byteRead);
}

out.flush();
out.close();
} catch (final Exception e) {
return null;
}

final byte[] data = dataStream.toByteArray();

try
{
dataStream.flush();
dataStream.close();
} catch (final IOException e) {
}

try {
final BitmapFactory.Options options = new BitmapFactory.Options();
options.inTempStorage = new byte[1];
options.inDither = false;
options.inPreferredConfig = Bitmap.Config.ARGB_8888;
options.inSampleSize = 1;
options.inJustDecodeBounds = false;

try {
if (Integer.valueOf(Build.VERSION.SDK).intValue() >= 4) {
options.inPurgeable = true;
options.inInputShareable = true;
}
} catch (final Exception e) {
}

tmpBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

if (width > 0 && height > 0 && tmpBitmap != null) {
int tmp_width = width;
int tmp_height = height;

// With scale set, the output and mask take the requested width by height. Otherwise they take the
// decoded bitmap's own size, and width and height only need to be positive.
if (scale) {
bmp = new BitmapScaler(width, tmpBitmap).getScaled();
} else {
bmp = tmpBitmap;
tmp_width = bmp.getWidth();
tmp_height = bmp.getHeight();
}

if (bmp != null) {
final Bitmap output = Bitmap.createBitmap(tmp_width, tmp_height, Bitmap.Config.ARGB_8888);

if (output != null) {
final ByteArrayOutputStream baos = new ByteArrayOutputStream();
bmp.compress(Bitmap.CompressFormat.JPEG, 80, baos);

try
{
baos.flush();
baos.close();
} catch (final IOException e) {
}

final Canvas canvas = new Canvas(output);

final int color = semiwhite ? Color.parseColor("#70ffffff") : 0xff424242;

final Paint paint = new Paint();
final Rect rect = new Rect(0, 0, tmp_width, tmp_height);
final RectF rectF = new RectF(rect);
final float roundPx = pixels;

paint.setFlags(Paint.ANTI_ALIAS_FLAG);
paint.setAntiAlias(true);
canvas.drawARGB(0, 0, 0, 0);
paint.setColor(color);

canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
canvas.drawBitmap(bmp, rect, rect, paint);

paint.clearShadowLayer();
paint.reset();

return output;
}
}
}

return null;
} catch (final Exception e) {
return null;
}
} finally {
try {
if (in != null) {
in.close();
}
} catch (final IOException e) {
Log.d(TAG, "IOException: " + e);
}
// Both intermediate bitmaps are recycled on every path, including the early returns; only the
// separately created output survives.
if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
tmpBitmap.recycle();
}
if (bmp != null && !bmp.isRecycled()) {
bmp.recycle();
}
}
}

/**
 * Makes a small thumbnail from a file path in two passes, first reading only the image bounds and
 * then decoding with a computed sample size. Any exception, including a missing file, returns
 * null.
 */
public static Bitmap decodeFile(final String fileListItem) {
Bitmap bmp = null;

try {
BitmapFactory.Options options = null;

final int sz = 48;

options = new BitmapFactory.Options();
options.inDither = false;

try {
if (Integer.valueOf(Build.VERSION.SDK) >= 4) {
options.inPurgeable = true;
options.inInputShareable = true;
}
} catch (final Exception e) {
}

options.inPreferredConfig = Bitmap.Config.ARGB_8888;
// This pass only fills outWidth and outHeight.
options.inJustDecodeBounds = true;
int scale = 2;

InputStream stream = new FileInputStream(fileListItem);

if (stream != null) {
try {
bmp = BitmapFactory.decodeStream(new FlushedInputStream(stream), null, options);
} catch (final OutOfMemoryError e) {
} finally {
stream.close();
}
}

// pick a power-of-two sample size that brings the image near sz pixels
if (options.outHeight > sz || options.outWidth > sz) {
// The sample size is rounded to the nearest power of two. For a 640x480 file: 48/640 = 0.075, and
// log(0.075)/log(0.5) ≈ 3.74, which rounds to 4. So scale = 16, decoding at 40x30. Files within 48
// pixels keep scale 2, so a 40x40 file comes out 20x20.
scale=(int)Math.pow(2, (int) Math.round(Math.log(sz / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
}

options = new BitmapFactory.Options();
options.inDither = false;
options.inTempStorage = new byte[1];
options.inPreferredConfig = Bitmap.Config.ARGB_8888;
options.inSampleSize = scale;

if (bmp != null) {
options.inBitmap = bmp;
}

options.inJustDecodeBounds = false;

try {
if (Integer.valueOf(Build.VERSION.SDK) >= 4) {
options.inPurgeable = true;
options.inInputShareable = true;
}
} catch (final Exception e) {
}

// A fresh stream is opened because the bounds pass closed the first one.
stream = new FileInputStream(fileListItem);

if (stream != null) {
try {
bmp = BitmapFactory.decodeStream(new FlushedInputStream(stream), null, options);
} catch (final OutOfMemoryError e) {
} finally {
stream.close();
}
}

if (bmp != null) {
final Bitmap output = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);

if (output != null) {

final ByteArrayOutputStream baos = new ByteArrayOutputStream();
bmp.compress(Bitmap.CompressFormat.JPEG, 80, baos);

try
{
baos.flush();
baos.close();
} catch (final IOException e) {
}

final Canvas canvas = new Canvas(output);

final Paint paint = new Paint();
final Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
final RectF rectF = new RectF(rect);
final int color = 0xff424242;
final float roundPx = 0f;

paint.setFlags(Paint.ANTI_ALIAS_FLAG);
paint.setAntiAlias(true);
canvas.drawARGB(0, 0, 0, 0);
paint.setColor(color);

canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
canvas.drawBitmap(bmp, rect, rect, paint);

paint.clearShadowLayer();
paint.reset();

return output;
}
}

return null;
} catch (final Exception e) {
return null;
} finally {
if (bmp != null && !bmp.isRecycled()) {
bmp.recycle();
}
}
}

/**
 * Rounds dp times screen density. At density 1.5, 15 dp gives 22.5, which rounds to 23 px. Needs
 * Init.instance set.
 */
public static int dpToPx(final int dp) {
final DisplayMetrics displayMetrics = Init.instance.getResources().getDisplayMetrics();
final int px = Math.round(dp * (displayMetrics.density));

return px;
}

/**
 * Sends a HEAD request, so no body is downloaded.
 */
public static boolean isImageExist(final String URLName) {
boolean status = false;

try {
// This setting applies only to this connection. Because of it, a redirect answers 3xx here and
// counts as not existing.
final HttpURLConnection con =
(HttpURLConnection) new URL(URLName).openConnection();
con.setInstanceFollowRedirects(false);

con.setRequestProperty("Accept-Encoding", "");
con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-GB;     rv:1.9.2.13) Gecko/20101203 Firefox/3.6.13 (.NET CLR 3.5.30729)");
con.setRequestMethod("HEAD");

// Only exactly 200 counts, so a 204 or any 3xx is false. A connection or URL error also leaves
// false.
status = (con.getResponseCode() == HttpURLConnection.HTTP_OK);
} catch (final Exception e) {
}

return status;
}
}
