/*
 * Decides whether cached keyword files live in the app's internal files and cache dirs or in
 * external storage, and moves existing files when that choice changes. The choice depends on a
 * config flag and on whether the app is installed on the SD card. forceInit must run first: it
 * stores the application context and package name, deletes legacy-named storage, then builds the
 * shared instance. Each construction resolves the root dirs and their "teltevik/keywords" subdirs,
 * moves keywords if a shared preference says they sit in the other location, and then records the
 * new location or resets the keywords versions. getInstance hands out that shared instance and
 * rebuilds it when a dir failed to resolve; the config path helpers are static and always point to
 * internal storage.
 */
package com.teltevik.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.service.helper.KeywordsHelper;
import com.teltevik.service.utils.TeltevikServiceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TeltevikStorageManager {

    /**
     * Relies on forceInit having set sInstance. When any required dir was null, a fresh instance
     * re-resolves the roots and reruns the move logic; the second result only selects which log
     * line is written.
     */
    public  static TeltevikStorageManager getInstance(Context context) {
        TeltevikStorageManager instance = sInstance;
        if (instance.notAllDirsInitialized) {
            // Retry creating the storage dirs with a new instance
            instance = new TeltevikStorageManager(context);

            if (instance.notAllDirsInitialized) {
                Log.e(true, TAG, "Not all dirs initialized after creating new instance again");
            } else {
                Log.w(true, TAG, "All dirs initialized only after creating new instance again");
            }

            // Stored even when still incomplete, so every later call retries the rebuild until the
            // dirs resolve.
            setInstance(instance);
        }
        return instance;
    }

    /**
     * A second call is logged as an error but still reinitializes everything. sContext must be set
     * before anything else, because the constructor, isAppInstalledOnSdCard and the preference
     * helpers all read it.
     */
    static void forceInit(Context applicationContext) {
        if (isInit()) {
            Log.e(true,TAG, "Calling init of TeltevikStorageManager more than once");
        }

        sContext = applicationContext;
        if (sContext.getApplicationInfo() != null && sContext.getApplicationInfo().packageName != null) {
            sPackageName = sContext.getApplicationInfo().packageName;
        } else {
            Log.e(true,TAG, "Could not resolve package name. Using app ID");
            // The package name is only used to build the external path on pre-Froyo devices.
            sPackageName = TeltevikPrivateConfig.getInstance().appId;
        }
        // Runs before the first instance is built: its reset removes the location preference, so
        // the move check then reads a missing key as "stored internally".
        resetStorageIfNamesFromOldVersionExist();
        onUseExternalStorageConfigurationChange(sContext);

        setInit();
    }

    private static boolean isInit() {
        return sIsInit;
    }

    private static void setInit() {
        sIsInit = true;
    }

    /**
     * Creates the dir and its .nomedia marker lazily on every call; an IOException means mkdirs
     * failed.
     */
    public File getKeywordsDir() throws IOException {
        createNonMediaDirectoryIfDoesntExist(mKeywordsDir);
        return mKeywordsDir;
    }

    public File getKeywordsCacheDir() throws IOException {
        createNonMediaDirectoryIfDoesntExist(mKeywordsCacheDir);
        return mKeywordsCacheDir;
    }

    /**
     * The order matters: mUsingExternal must be set before generateStorageDirs reads it, and the
     * dirs must exist before the move, which targets getKeywordsDir. isAppInstalledOnSdCard reads
     * the static sContext, not the context passed here.
     */
    private TeltevikStorageManager(Context context) {
        mContext = context;
        determineUseInternalOrExternal();
        Log.i(TAG, "Is app installed on sd card:" + isAppInstalledOnSdCard() + " . Use external: " + mUsingExternal);
        generateStorageDirs();

        boolean success;
        try {
            success = moveFilesToInternalOrExternalIfNecessary();
        } catch (IOException e) {
            success = false;
            Log.e(true,TAG, "Moving file to or from external storage failed", e);
        }
        // Exactly one of the two branches runs: success saves the current location, failure wipes
        // the version info and the location key.
        if (success) {
            recordLocationOfNewKeywords();
        }

        if (!success) {
            resetKeywordsVersions();
        }
    }

    /**
     * Builds a new instance from scratch, so the current config and SD-card state are re-evaluated
     * and files are moved if the location changed.
     */
    public static void onUseExternalStorageConfigurationChange(Context context) {
        TeltevikStorageManager instance = new TeltevikStorageManager(context);
        setInstance(instance);
    }

    private static void setInstance(TeltevikStorageManager instance) {
        sInstance = instance;
    }

    /**
     * Sets the keywords version to "0.0" and the last successful update to 0, and removes the
     * location key, so the next construction treats stored files as internal.
     */
    private static void resetKeywordsVersions() {
        KeywordsHelper keywordsHelper = KeywordsHelper.getInstance();

        keywordsHelper.setKeywordsVersion(sContext,"0.0", "");
        TeltevikServiceUtils.setLastSuccessfulUpdate(sContext, 0L);
        removeAreEmoticonsStoredOnExternalStorageKey();
    }

    /**
     * A missing preference counts as internal. Returns false when moveRecursive fails, and
     * getKeywordsDir failures surface as an IOException.
     */
    private boolean moveFilesToInternalOrExternalIfNecessary() throws IOException {
        // Example: the preference is missing or false and mUsingExternal is true, so files move
        // from internal to external. If the preference is true and mUsingExternal is false, they
        // move the other way. Any other combination moves nothing and returns true.
        boolean success = true;
        Boolean areStoredOnExternalNullable = getAreEmoticonsStoredOnExternalStorage();
        boolean areStoredOnExternal = (areStoredOnExternalNullable == null ? false : areStoredOnExternalNullable.booleanValue());

        if (!areStoredOnExternal && mUsingExternal) {

            // A missing internal dir, as on a fresh install, skips the move but still counts as
            // success, so the new location gets recorded.
            if (getStorageDir(false, false).exists()) {
                Log.i(TAG, "Move files to external");
                success = moveRecursive(getStorageDir(false, false), getKeywordsDir(), true);
            }
        } else if (areStoredOnExternal && !mUsingExternal && isExternalStorageReadable()) { // going to internal only if we can read from external
            Log.i(TAG, "Move files to internal");
            // The source is the external files keywords dir. If it is missing, copyRecursive
            // throws, moveRecursive returns false, and the constructor then resets the versions.
            success = moveRecursive(getStorageDir(true, false), getKeywordsDir(), true);
        }
        return success;
    }

    /**
     * External is used only when the config flag allows it and the app itself is installed on the
     * SD card.
     */
    private void determineUseInternalOrExternal() {
        if (!TeltevikPrivateConfig.getInstance().tryUsingExternalStorageForIconCaching) {
            mUsingExternal = false;
        } else if (isAppInstalledOnSdCard()) {
            mUsingExternal = true;
        } else {
            mUsingExternal = false;
        }
    }

    /**
     * The roots must be filled before getStorageDir reads them. Both the cache dir and the files
     * dir get the same "/teltevik/keywords" suffix.
     */
    private void generateStorageDirs() {
        generateStorageDirRoots();

        mKeywordsCacheDir = getStorageDir(mUsingExternal, true);
        mKeywordsDir = getStorageDir(mUsingExternal, false);
    }

    /**
     * Only the pair of roots selected by mUsingExternal decides the flag here; a null root in the
     * other pair goes unflagged until getStorageDir is asked for it.
     */
    private void generateStorageDirRoots() {
        mExternalRootCacheDir = getExternalFilesDir(true);
        mInternalRootCacheDir = getInternalFilesDir(true);
        mExternalRootFilesDir = getExternalFilesDir(false);
        mInternalRootFilesDir = getInternalFilesDir(false);

        if (mUsingExternal) {
            if (mExternalRootCacheDir == null || mExternalRootFilesDir == null) {
                Log.e(true, TAG, "One of the root dirs is null. " +
                        "mUsingExternal:" + mUsingExternal + " . " +
                        "cache is null:" + (mExternalRootCacheDir == null) + " . " +
                        "files is null:" + (mExternalRootFilesDir == null));
                notAllDirsInitialized = true;
            } else {
                notAllDirsInitialized = false;
            }
        } else  { // use internal
            if (mInternalRootCacheDir == null || mInternalRootFilesDir == null) {
                Log.e(true, TAG, "One of the root dirs is null. " +
                        "mUsingExternal:" + mUsingExternal + " . " +
                        "cache is null:" + (mInternalRootCacheDir == null) + " . " +
                        "files is null:" + (mInternalRootFilesDir == null));
                notAllDirsInitialized = true;
            } else {
                notAllDirsInitialized = false;
            }
        }
    }

    // Returns null if the root dir is not available.
    private File getStorageDir(boolean useExternal, boolean cache) {
        File fRet = null;
        File root = getStorageDirRoot(useExternal, cache);

        if (root != null) {
            // Example: the root "/data/data/p/files" gives "/data/data/p/files/teltevik/keywords".
            fRet = new File(root.getAbsolutePath() + "/teltevik/keywords");
        } else {
            Log.e(true, TAG, "Returning null storage folder!! " +
                    "useExternal: " + useExternal + " " +
                    "isCache: " + cache);
            // Also set when the move check asks for the non-selected location, so a missing
            // external root can flag an instance that uses internal storage.
            notAllDirsInitialized = true;
        }


        return fRet;
    }

    private File getStorageDirRoot(boolean useExternal, boolean cache) {
        File fRet = null;
        if (useExternal) {
            fRet = (cache ? mExternalRootCacheDir : mExternalRootFilesDir);
        } else { // use internal
            fRet = (cache ? mInternalRootCacheDir : mInternalRootFilesDir);
        }
        return fRet;
    }

    /**
     * Walks depth-first, creating dirs with mkdirs and overwriting target files in 1024-byte
     * chunks. A missing source throws FileNotFoundException and an uncreatable dir throws
     * IOException. Stream errors are logged and rethrown, while close errors are only logged. A
     * failure partway through leaves the files already copied in place.
     */
    private void copyRecursive(File sourceLocation , File targetLocation) throws Throwable {
        if (!sourceLocation .exists()) {
            throw new FileNotFoundException(sourceLocation.getAbsolutePath());
        }

        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                if (!targetLocation.mkdirs()) {
                    throw new IOException("Cannot create dir " + targetLocation.getAbsolutePath());
                }
            }

            String[] children = sourceLocation.list();
            for (int i = 0; i < children.length; i++) {
                copyRecursive(new File(sourceLocation, children[i]),
                        new File(targetLocation, children[i]));
            }
        } else {
            // A file target may sit in a dir not yet created when copyRecursive is called on a
            // single file.
            File targetFileDir = targetLocation.getParentFile();
            if (targetFileDir != null && !targetFileDir.exists()) {
                if (!targetFileDir.mkdirs()) {
                    throw new IOException("Cannot create dir " + targetFileDir.getAbsolutePath());
                }
            }

            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(sourceLocation);
                out = new FileOutputStream(targetLocation);

                // Copy the bits from instream to outstream
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.flush();
            } catch (Throwable e) {
                Log.e(true, TAG, "Error copying file from " + sourceLocation + " to " + targetLocation, e);
                throw e;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Throwable e) {
                        Log.e(true, TAG, "Error closing input stream while copying file from " + sourceLocation + " to " + targetLocation, e);
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (Throwable e) {
                        Log.e(true, TAG, "Error closing output stream while copying file from " + sourceLocation + " to " + targetLocation, e);

                    }
                }
            }
        }
    }

    /**
     * Returns false for a missing path (logged) or for any thrown error; otherwise it returns the
     * recursive result.
     */
    private boolean deleteRecursive(File fileOrDirectory) {
        boolean success = false;

        try {
            if (!fileOrDirectory.exists()) {
                Log.e(true, TAG, "Source file for delete doesnt exist: " + fileOrDirectory.getAbsolutePath());
            } else {
                success = DeleteRecursiveInternal(fileOrDirectory);
            }
        } catch (Throwable e) {
            Log.e(true, TAG, "Failed deleting from: " + fileOrDirectory.getAbsolutePath());
        }
        return success;
    }

    /**
     * Post-order, because File.delete fails on a non-empty dir. Results are ANDed and deletion
     * continues after a failure, so one stuck child yields false while its siblings are still
     * removed.
     */
    private boolean DeleteRecursiveInternal(File fileOrDirectory) {
        boolean success = true;

        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                success &= DeleteRecursiveInternal(child);
            }
        }

        boolean currentSuccess = fileOrDirectory.delete();
        if (!currentSuccess) {
            Log.e(true, TAG, "Error deleting file or dir: " + fileOrDirectory.getAbsolutePath());
        }

        success &= currentSuccess;
        return success;
    }

    /**
     * Copies, then deletes the source. The result is true only if both steps succeed. Example: the
     * copy throws with deleteSourceIfFail true, so the result is already false and the source is
     * still deleted.
     */
    private boolean moveRecursive(File sourceLocation , File destLocation, boolean deleteSourceIfFail) {
        boolean success = true;

        boolean currentSuccess = true;
        try {
            copyRecursive(sourceLocation, destLocation);
        } catch (Throwable e) {
            currentSuccess = false;
            Log.e(true, TAG, "Failed copying from: " + sourceLocation.getAbsolutePath() + " to: " + destLocation.getAbsolutePath()
                    + (deleteSourceIfFail ? ". Deleting source" : ""));
        }
        success &= currentSuccess;

        // Without deleteSourceIfFail, a failed copy keeps the source intact.
        if (currentSuccess || deleteSourceIfFail) {
            currentSuccess = deleteRecursive(sourceLocation);
            if (!currentSuccess ) {
                Log.e(true, TAG, "Failed deleting from: " + sourceLocation.getAbsolutePath() + " after " +
                        (deleteSourceIfFail ? "failed" : "succeeded copying to: " + destLocation.getAbsolutePath()));
            }
            success &= currentSuccess ;
        }
        return success;
    }

    /**
     * From Froyo on, the answer comes from the FLAG_EXTERNAL_STORAGE bit of the installed
     * package's ApplicationInfo. NameNotFoundException falls through to the path heuristic below.
     */
    @SuppressLint({ "InlinedApi", "SdCardPath" })
    private static boolean isAppInstalledOnSdCard() {
        if (Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.FROYO)) {
            final PackageManager pm = sContext.getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(sContext.getPackageName(), 0);
                ApplicationInfo ai = pi.applicationInfo;
                return ((ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE)
                        == ApplicationInfo.FLAG_EXTERNAL_STORAGE);
            } catch (PackageManager.NameNotFoundException e) {}
        }

        // Fallback: guess from the location of the app's files dir
        try {
            final String obb = sContext.getFilesDir().getAbsolutePath();
            // Example: "/data/data/p/files" means internal, and a path containing "/mnt/" or
            // "/sdcard/" means external. Any other path is compared with the external storage
            // root, and any thrown error yields false.
            if (obb.startsWith("/data/")) {
                return false;
            } else if (obb.contains("/mnt/") || obb.contains("/sdcard/")) {
                return true;
            } else {
                return obb.contains(android.os.Environment.getExternalStorageDirectory().getPath());
            }
        } catch (Throwable e) {}

        return false;
    }

    /**
     * From Froyo on, the Context methods are used, and they return null when shared storage is
     * unavailable; that null is what sets notAllDirsInitialized. Before Froyo the path is built by
     * hand and is never null, for example "<external>/Android/data/p/files/cache" for the cache
     * with package p.
     */
    @SuppressLint("NewApi")
    private File getExternalFilesDir(boolean cache) {
        if (Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.FROYO)) {
            return cache ?
                    mContext.getExternalCacheDir()
                    :
                    mContext.getExternalFilesDir(null);
        } else {
            return new File(Environment.getExternalStorageDirectory() + "/Android/data/" + sPackageName + "/files" + (cache ? "/cache" : ""));
        }
    }

    private File getInternalFilesDir(boolean cache) {
        // Internal roots come straight from the Context, so they depend on neither mounting nor
        // API level.
        return cache ? mContext.getCacheDir() : mContext.getFilesDir();
    }

    /**
     * Mounted means readable and writable, read-only mounted means readable only, and any other
     * state means neither. The state is re-read on each call, not cached.
     */
    private void updateExternalStorageState() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageWriteable = true;
            mExternalStorageReadable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageReadable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageWriteable = false;
            mExternalStorageReadable = false;
        }

        Log.i(TAG, "External stogare readable: " + mExternalStorageReadable + ". Writable: " + mExternalStorageWriteable);
    }

    /**
     * The .nomedia file tells the Android media scanner to skip this dir. The result of
     * createNewFile is not checked.
     */
    private File createNonMediaDirectoryIfDoesntExist(File dir) throws IOException {

        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new IOException("Could not create directory: " + dir.getAbsolutePath());
            } else {
                Log.i(TAG, "Created non media directory:" + dir.getAbsolutePath());
            }
        }

        addNonMediaFileToDirIfDoesntExist(dir.getAbsolutePath());
        return dir;
    }

    private void addNonMediaFileToDirIfDoesntExist(String dir) throws IOException {
        final File nomediaFile = new File(dir, NO_MEDIA);
        if (!nomediaFile.exists()) {
            nomediaFile.createNewFile();
        }
    }

    private boolean isExternalStorageReadable() {
        updateExternalStorageState();
        return mExternalStorageReadable;
    }

    /**
     * Tri-state: null means no location was ever recorded, which the move check treats as
     * internal.
     */
    private static Boolean getAreEmoticonsStoredOnExternalStorage() {
        SharedPreferences prefs = sContext.getSharedPreferences("com.teltevik.SHARED_PREFERENCES",
                Utils.getSharedPreferencesFlags());
        if (prefs.contains("com.teltevik.ARE_EMOTICONS_STORED_ON_EXTERNAL_STORAGE")) {
            return Boolean.valueOf(prefs.getBoolean("com.teltevik.ARE_EMOTICONS_STORED_ON_EXTERNAL_STORAGE", false));
        } else {
            return null;
        }
    }

    /**
     * commit writes synchronously, so the location is on disk before the constructor returns.
     */
    private void setAreEmoticonsStoredOnExternalStorage(boolean areStoredOnExternal) {
        SharedPreferences prefs = sContext.getSharedPreferences("com.teltevik.SHARED_PREFERENCES",
                Utils.getSharedPreferencesFlags());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("com.teltevik.ARE_EMOTICONS_STORED_ON_EXTERNAL_STORAGE", areStoredOnExternal);
        edit.commit();
    }

    /**
     * Synchronized on the class object. Removal makes getAreEmoticonsStoredOnExternalStorage
     * return null afterwards.
     */
    private synchronized static void removeAreEmoticonsStoredOnExternalStorageKey() {
        SharedPreferences prefs = sContext.getSharedPreferences("com.teltevik.SHARED_PREFERENCES",
                Utils.getSharedPreferencesFlags());
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("com.teltevik.ARE_EMOTICONS_STORED_ON_EXTERNAL_STORAGE");
        edit.commit();
    }

    /**
     * Either legacy name triggers the reset. Both the assets dir and the keywords file are
     * deleted.
     */
    private static void resetStorageIfNamesFromOldVersionExist() {
        // Both legacy paths sit directly under the internal files dir, outside
        // "teltevik/keywords".
        File oldAssetsDir = new File(sContext.getFilesDir() + "/assets");
        File oldKeywordsFile = new File(sContext.getFilesDir() + "/keywords");
        if (oldAssetsDir.exists() || oldKeywordsFile.exists()) {
            if (oldAssetsDir.exists()) deleteDirectory(oldAssetsDir);
            // The legacy "keywords" path may be either a file or a directory, so both forms are
            // handled.
            if (oldKeywordsFile.isDirectory()) deleteDirectory(oldKeywordsFile); else oldKeywordsFile.delete();
            resetKeywordsVersions();
        }
    }
    /**
     * Recurses into subdirs and ignores the result of each child delete. The return value only
     * says whether the path itself was deleted, and a missing path yields false.
     */
    private static boolean deleteDirectory(File path) {
        if( path.exists() ) {
            File[] files = path.listFiles();
            for(int i=0; i<files.length; i++) {
                if(files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                }
                else {
                    files[i].delete();
                }
            }
        }
        return( path.delete() );
    }

    /**
     * The next construction reads this to decide whether files must move.
     */
    public void recordLocationOfNewKeywords() {
        setAreEmoticonsStoredOnExternalStorage(mUsingExternal);
    }

    /**
     * Always under internal storage, regardless of mUsingExternal. For example, files dir
     * "/data/data/p/files" gives "/data/data/p/files/teltevik/config/configuration".
     */
    public static String getConfigFilePath(Context context) {
        // Example: the dir path plus "/" plus "configuration".
        return getConfigDirPath(context) + "/" + getConfigFileName();
    }

    public static String getConfigDirPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + CNOFIG_DIR;
    }

    /**
     * Same "/teltevik/config" suffix, but under the internal cache dir, for example
     * "/data/data/p/cache/teltevik/config".
     */
    public static String getConfigCacheDirPath(Context context) {
        return context.getCacheDir().getAbsolutePath() + CNOFIG_DIR;
    }

    public static String getConfigFileName() {
        return CNOFIG_FILE;
    }

    private File mExternalRootCacheDir;
    private File mInternalRootCacheDir;
    private File mExternalRootFilesDir;
    private File mInternalRootFilesDir;
    private File mKeywordsCacheDir;
    private File mKeywordsDir;

    /**
     * True when a required root or keywords dir resolved to null; getInstance reads it to decide
     * whether to rebuild the instance.
     */
    private boolean notAllDirsInitialized;

    /**
     * Fixed for the instance's lifetime; a change of location needs a new instance through
     * onUseExternalStorageConfigurationChange.
     */
    private boolean mUsingExternal;

    /**
     * Refreshed only by updateExternalStorageState; the initial false holds until then.
     */
    private boolean mExternalStorageReadable = false;
    private boolean mExternalStorageWriteable = false;

    private Context mContext;

    public static final String NO_MEDIA = ".nomedia";
    private static final String TAG = "TeltevikStorageManager";

    /**
     * Replaced wholesale on every rebuild, never mutated in place.
     */
    private static TeltevikStorageManager sInstance;
    /**
     * Static because the static helpers and isAppInstalledOnSdCard need a context without an
     * instance.
     */
    private static Context sContext = null;
    private static boolean sIsInit;
    private static String sPackageName;

    private static final String CNOFIG_DIR = "/teltevik/config";
    private static final String CNOFIG_FILE = "configuration";
}
