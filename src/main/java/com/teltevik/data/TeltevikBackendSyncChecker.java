/*
 * Keeps the config and keyword JSON data current by choosing, for each, the newest of three
 * sources: the version already loaded in memory, a raw resource bundled with the app, and a file
 * saved in app storage. forceInit must run first, since it sets sContext, sHandler and sInstance,
 * which every other static method dereferences. It starts a background thread that repeatedly
 * calls parseConfingAndKeywordsIfNecessary and then sleeps. Each parse reads the versions, picks a
 * supplier in whichOneToTake, builds the new data on the calling thread, and installs it on the
 * main thread through sHandler unless a forced config parse installs it directly.
 */
package com.teltevik.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import com.google.gson.stream.JsonReader;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.VersionComparisonResult;
import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.service.TeltevikAlarmListener;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A runnable which should run in an infinite loop, and keep the teltevik data synced with the remote servers.
 * After every loop cycle, it sleeps for a configured interval.
 * The TeltevikBackendSyncChecker also provides a static method which requests
 * a sync of the keyword data with the server when necessary.
 *
 */
public class TeltevikBackendSyncChecker extends NonThrowingRunnable{

	private static final String THREAD_NAME = "TeltevikBackendSyncChecker";
	static final String BACKEND_SYNC_CHECKER_KEY = "TeltevikBackendSyncChecker";
	/**
	 * Millisecond timestamps, volatile so a write made on one thread is seen by the others.
	 * Starting at 0 makes the first interval check pass as long as the interval is shorter than
	 * the current epoch time.
	 */
	private static volatile long sLastBackendSyncRequest = 0;
	private static volatile long sLastBackendSyncThreadRunningCheck = 0;
	private static Context sContext;
	private static TeltevikBackendSyncChecker sInstance;
	private static Handler sHandler;

	private Thread mThread;
	
	private Thread getThread() {
		return mThread;
	}

	private void setThread(Thread pThread) {
		mThread = pThread;
	}

	/**
	 * The replacement thread is started before the old one is interrupted's effect is observed;
	 * the interrupt makes the old loop's sleep throw InterruptedException and exit. If the old
	 * thread is mid-parse, the interrupt flag stays set and its next sleep throws at once.
	 */
	public static void forceInit(Context pContext) {
		if ( sInstance != null ) {
			Log.e(true, TAG, "Calling init of Backend Sync Checker more than once");
		}
		sContext = pContext;
		// Bound to the main looper, so every runnable posted here installs parsed data on the main
		// thread.
		sHandler = new Handler(sContext.getMainLooper());
		TeltevikBackendSyncChecker backendSyncChecker = new TeltevikBackendSyncChecker(pContext);
		Thread thread = new Thread(backendSyncChecker);
		thread.setName(THREAD_NAME);
		backendSyncChecker.setThread(thread);
		if ( sInstance != null ) {
			Log.i(TAG, "There is already a backend sync thread running, so interrupting it");
			Thread oldThread = sInstance.getThread();
			oldThread.interrupt();
		}
		Log.i(TAG, "Starting the backend sync thread..");
		thread.start(); // this will call our innerRun() method
		sInstance = backendSyncChecker;
	}

	public TeltevikBackendSyncChecker(Context pContext) {
		super(THREAD_NAME, "run", "");
	}

	@Override
	public void innerRun() {
		try {
			// Android thread priorities above the default of 0 run at lower priority, keeping this
			// loop off the UI's path; failure is only logged.
			android.os.Process.setThreadPriority(9);
		} catch ( Throwable ex ) {
			Log.e(true, TAG, "Could not set thead priority");
		}
		// Leaves the loop only when a sleep is interrupted; parse failures are swallowed inside
		// parseConfingAndKeywordsIfNecessary, so they never end it.
		while (true) {
			Log.i(TAG, "Backend sync calling parseConfingAndKeywordsIfNecessary..");
			parseConfingAndKeywordsIfNecessary(sContext, false, false);
			try {
				// While no keywords are loaded the short interval is used so a first data set is
				// picked up sooner.
				boolean keywordsVersionZero = TeltevikPhraseReplacementData.getDataParser().isEmpty();
				long sleepTime;
				if ( keywordsVersionZero ) {
					sleepTime = TeltevikPrivateConfig.getInstance().shortIntervalBetweenBackendSyncMillis;
				} else {
					sleepTime = TeltevikPrivateConfig.getInstance().longIntervalBetweenBackendSyncMillis;
				}
				Thread.sleep(sleepTime);
			} catch (InterruptedException ex) {
				Log.w(true, TAG, "Thread interrupted while waiting for next backend sync cycle", ex);
				break;
			}
		}
	}
	
	/**
	 * Assumes forceInit has already set sInstance. A dead thread is replaced by a new Thread
	 * around the same runnable, so the loop resumes with the same instance.
	 */
	static void makeSureRunning() {
		Log.d(TAG, "Checking if the backend sync thread is running");
		Thread thread = sInstance.getThread();
		if ( ! thread.isAlive() ) {
			Log.w(true, TAG, "Backend Sync thread was not running. Restarting it..");
			thread = new Thread(sInstance);
			thread.setName(THREAD_NAME);
			sInstance.setThread(thread);
			thread.start();
		}
	}

	/**
	 * Requests a sync with the server if enough time has passed since the last request or if there are
	 * no keywords yet, and periodically makes sure the backend sync thread is running.
	 */
	public static void requestSyncWithServerIfNecessary() {
		long now = System.currentTimeMillis();
		
		// A keywords version of "0.0" means nothing is loaded yet, and then a request is sent on
		// every call regardless of the interval.
		boolean keywordsVersionIsZero = TeltevikPhraseReplacementData.getDataParser().getKeywordsVersion().equalsIgnoreCase("0.0"); 
		// With a request interval of 60000 and a last request 30000 ms ago, no request is sent
		// unless the keywords version is "0.0".
		if ( ((now - sLastBackendSyncRequest) > TeltevikPrivateConfig.getInstance().backendSyncRequestInterval) || keywordsVersionIsZero ) {
			Context context = sContext.getApplicationContext();
			TeltevikAlarmListener alarmListener = new TeltevikAlarmListener();
			alarmListener.sendWakefulWork(context,false);
			// Set only after the work request is sent, so a throwing send leaves the timestamp
			// unchanged and the next call retries.
			sLastBackendSyncRequest = now;
		}
		// 5 * 60 * 1000 = 300000 ms between liveness checks.
		if ( (now - sLastBackendSyncThreadRunningCheck) > (5 * 60 * 1000) ) { // 5 minutes
			TeltevikStatics.makeSureBackendSyncThreadIsRunning();
			sLastBackendSyncThreadRunningCheck = now;
		}
	}

	/**
	 * Static synchronized, so it shares the class lock with parseIfNecessaryInner and calls from
	 * the loop and from other threads run one at a time. Config is always handled first; keywords
	 * only on ordinary calls where neither flag is set. All exceptions are logged and dropped.
	 */
	public static synchronized void parseConfingAndKeywordsIfNecessary(Context pContext, boolean pForceParse, boolean pShouldUpdateConfig) {
		try {
			sContext = pContext;
			Log.i(TAG, "parseConfingAndKeywordsIfNecessary called. Is config init: " + pForceParse + " . Is config refresh: " + pShouldUpdateConfig);
			// first of all parse config
			parseIfNecessaryInner(true, (pForceParse || pShouldUpdateConfig), pShouldUpdateConfig);
			// then, if not config init or refresh, parse keywords
			if ( ! pForceParse && ! pShouldUpdateConfig ) {
				parseIfNecessaryInner(false, false, false);
			}
		} catch ( Throwable ex ) {
			Log.e(true, TAG, "Caught Exception in parseConfingAndKeywordsIfNecessary", ex);
		}
	}

	private static synchronized void parseIfNecessaryInner(final boolean pConfig,
																			boolean pForceSetParseOnCallingThread,
																			boolean pForceConfigUpdate) {
		try {
			// Also forms the raw resource name, giving "teltevik_config" or "teltevik_keywords".
			final String json = pConfig ? "config" : "keywords";
			Log.i(TAG, "parsing " + json + " if necessary. setNewVersionOnCallingThreadt: " + pForceSetParseOnCallingThread + ". forceConfigUpdate: " + pForceConfigUpdate);
			final String expectedKeywordsVersion;
			String preInstalledVersion = "0.0";
			String serverVersion = "0.0";
			InputStream preInstalledFileStream = null;
			InputStream serverFileStream = null;
			try {
				String packageName = sContext.getPackageName();
				if ( packageName == null ) {
					Log.e(true, TAG, "package Name is null");
				} else {
					// getIdentifier returns 0 when no such resource exists, which the check below
					// treats as absent.
					int identifier = sContext.getResources().getIdentifier("teltevik_" + json, "raw", packageName);
					if ( identifier > 0) {
						try {
							preInstalledFileStream = sContext.getResources().openRawResource(identifier);
							// A second stream is opened because getVersionFromStream closes what
							// it reads; the first stream is kept for a later full parse.
							final InputStream preInstalledFileStream2 = sContext.getResources().openRawResource(identifier);
							if (preInstalledFileStream != null) {
								preInstalledVersion = getVersionFromStream(preInstalledFileStream2);
								// An illegal bundled version is reset to "0.0" so it cannot win
								// the comparison.
								if ( ! Utils.isVersionLegal(preInstalledVersion) ) {
									Log.e(true, TAG, "Illegel pre-installed keywords version: " + preInstalledVersion);
									preInstalledVersion = "0.0";
								}
							}
						} catch ( Resources.NotFoundException ex ) {
							Log.w(true, TAG, json + " file doesn't exist in raw assets");
						}
					} else {
						Log.w(false, TAG, json + " file doesn't exist in raw assets");
					}
				}
			} catch ( Throwable ex ) {
				Log.e(true, TAG, "Caught Exception while trying to get pre-installed " + json + " version" ,ex);
				preInstalledVersion = "0.0";
			}
			Log.i(TAG, String.format("Pre-installed %s version: %s", json, preInstalledVersion));
			// now get server version
			try {
				File serverFile;
				if (pConfig) {
					serverFile = new File(TeltevikStorageManager.getConfigFilePath(sContext));
				} else {
					TeltevikStorageManager storageMgr = TeltevikStorageManager.getInstance(sContext);
					serverFile = new File(storageMgr.getKeywordsDir().getAbsolutePath() + "/" + "keywords");
				}
				if (serverFile.exists()) {
					try {
						serverFileStream = new FileInputStream(serverFile); // we use 2 different streams because the version reading function closes the stream
						// Reads the version from a separate stream for the same reason as the
						// bundled file; serverFileStream stays open for parsing.
						serverVersion = getVersionFromStream(new FileInputStream(serverFile));
					} catch ( FileNotFoundException ex ) {
						serverVersion = "0.0";
						Log.e(true, TAG, "Caught FileNotFoundException while reading " + json + " server Json", ex);
					}
				} else {
					Log.w(false, TAG, "Server " + json + " file could not be found in: " + serverFile.getAbsolutePath());
				}
			} catch ( Throwable ex ) {
				Log.e(true, TAG, "Caught Exception while trying to get server " + json + " version" ,ex);
				serverVersion = "0.0";
			}
			Log.i(TAG, String.format("Server %s version: %s", json, serverVersion));
			// now get existing version
			String existingVersion;
			if ( pConfig ) {
				existingVersion = TeltevikPrivateConfig.getInstance().version;
			} else {
				existingVersion = TeltevikPhraseReplacementData.getDataParser().getKeywordsVersion();
			}
			Log.i(TAG, String.format("Pre-existing %s version: %s", json, existingVersion));
			// now let's decide who is going to parse
			if ( pConfig && pForceConfigUpdate ) { // in config, pForceConfigUpdate behaves like requesting version: 0.0
				existingVersion = "0.0";
			}
			JsonSupplier jSupplier = whichOneToTake(existingVersion, preInstalledVersion, serverVersion, json);
			Log.i(TAG, "Going with config supplier: " + jSupplier);
			// Streams not chosen are closed here; the chosen stream stays open for parsing.
			if ( jSupplier != JsonSupplier.preInstalled ) {
				closeQuietly(preInstalledFileStream);
			}
			if ( jSupplier != JsonSupplier.server ) {
				closeQuietly(serverFileStream);
			}
			final String newJsonVersion;
			// Existing means the loaded data stays as it is, so nothing is parsed or installed.
			if ( jSupplier == JsonSupplier.existing) {
				newJsonVersion = null;
			} else {
				InputStream inputStream = null;
				if ( jSupplier == JsonSupplier.preInstalled) {
					newJsonVersion = preInstalledVersion;
					inputStream = preInstalledFileStream;
				} else if ( jSupplier == JsonSupplier.server ) {
					newJsonVersion = serverVersion;
					inputStream = serverFileStream;
				} else {
					newJsonVersion = null;
					Log.e(true, TAG, "Unknown json supplier: " + jSupplier);
				}
				if ( pConfig ) {
					final TeltevikPrivateConfig config = TeltevikPrivateConfig.createNewInstance(inputStream);
					// A forced parse installs the config synchronously so the caller sees it on
					// return; otherwise installation is posted to the main thread.
					if ( pForceSetParseOnCallingThread ) {
						TeltevikPrivateConfig.setNewInstance(config);
					} else {
						sHandler.post(new NonThrowingRunnable(TAG, "parse if necessary", json) {
							@SuppressLint("NewApi")
							@Override
							public void innerRun() {
								TeltevikPrivateConfig.setNewInstance(config);
							}
						});
					}
				} else {
					// Keywords are parsed on this thread and only the swap of the finished parser
					// is posted, keeping the main thread's work short.
					expectedKeywordsVersion = newJsonVersion;
					final JsonParser parser = TeltevikPhraseReplacementData.parseData(true, inputStream);
					closeQuietly(inputStream);
					sHandler.post(new NonThrowingRunnable(TAG, "parse if necessary", json) {
						@SuppressLint("NewApi")
						@Override
						public void innerRun() {
							TeltevikPhraseReplacementData.setNewParser(parser, expectedKeywordsVersion);
						}
					});
				}
			}
		} catch ( Throwable ex ){
			Log.e(true, TAG, "Caught an Exception in parseIfNecessaryInner", ex);
		}
	}

	public enum JsonSupplier{
		existing,
		server,
		preInstalled
	}

	/**
	 * Compares bundled against existing first, then the winner against the server version.
	 * Example: existing "1.2", bundled "1.0", server "1.5": bundled is not newer, so existing is
	 * compared with server, which is newer, giving server. Ties favour existing, then bundled over
	 * server.
	 */
	private static JsonSupplier whichOneToTake(String pExisting, String pPreInstalled, String pServer, String pJsonName) {
		JsonSupplier jSupplier = null;
		VersionComparisonResult preInstalledVsExistingCompResult = null;
		try {
			if ( Utils.isVersionLegal(pPreInstalled) && Utils.isVersionLegal(pExisting) ) { // first let's see which one is newer
				preInstalledVsExistingCompResult = Utils.compareVersionStrings(pPreInstalled, pExisting);
			} else if (Utils.isVersionLegal(pPreInstalled)) { // pPreInstalled is the only one legal version
				// Only the bundled version is legal, so it is treated as newer than existing.
				preInstalledVsExistingCompResult = new VersionComparisonResult(1);
			} else if ( Utils.isVersionLegal(pExisting) ) {
				preInstalledVsExistingCompResult = new VersionComparisonResult(-1);
			}
		} catch ( IllegalArgumentException e ) {
			Log.e(true, TAG, "Error comparing versions of " + pJsonName + " version. pre-installed verison:" + pPreInstalled + ". Esisting: " + pExisting);
		}
		// Null when neither bundled nor existing is legal, or when their comparison threw.
		if ( preInstalledVsExistingCompResult == null ) { // there is no preInstalled/existing. Maybe we'll get server.
			if ( Utils.isVersionLegal(pServer) ) {
				jSupplier = JsonSupplier.server;
			} else  {
				jSupplier = JsonSupplier.existing;
			}
		} else { // preInstalled/existing search was legal
			if ( ! Utils.isVersionLegal(pServer) ) { // never mind server, we have preInstalled/existing to work with (that search was legal)
				// Only a result of 1 picks the bundled version; equal or older keeps existing.
				jSupplier = (preInstalledVsExistingCompResult.result == 1) ? JsonSupplier.preInstalled : JsonSupplier.existing;
			} else { // all are legal. Let's do server vs. (preInstalled or existing)
				VersionComparisonResult preInstalledOrExistingVsServerCompResult = null;
				if ( preInstalledVsExistingCompResult.result == 1 ) { // preInstalled is newer
					try {
						preInstalledOrExistingVsServerCompResult = Utils.compareVersionStrings(pPreInstalled, pServer);
					} catch ( IllegalArgumentException e ) {
						Log.e(true, TAG, "Error comparing versions of " + pJsonName + " version. pre-installed verison:" + pPreInstalled + ". Server: " + pServer);
						// If this comparison fails, the bundled version, already known to be newer
						// than existing, is kept.
						jSupplier = JsonSupplier.preInstalled;
					}
					if ( preInstalledOrExistingVsServerCompResult != null ) {
        					jSupplier = (preInstalledOrExistingVsServerCompResult.result >= 0) ? JsonSupplier.preInstalled : JsonSupplier.server;
        				}
				} else { // existing is newer or equal
					try {
						preInstalledOrExistingVsServerCompResult = Utils.compareVersionStrings(pExisting, pServer);
					} catch ( IllegalArgumentException e ) {
						Log.e(true, TAG, "Error comparing version of " + pJsonName + " version. existing verison:" + pExisting + ". Server: " + pServer);
						jSupplier = JsonSupplier.existing;
					}
					if ( preInstalledOrExistingVsServerCompResult != null ) {
        				jSupplier = (preInstalledOrExistingVsServerCompResult.result >= 0) ? JsonSupplier.existing : JsonSupplier.server;
        			}
				}
			}
		}
		return jSupplier;
	}

	@SuppressWarnings("finally")
	static String getVersionFromStream(InputStream pInputStream) {
		String ret = null;
		JsonReader jReader = null;
		try {
			jReader = new JsonReader(new InputStreamReader(pInputStream, "UTF-8"));
			jReader.beginObject();
			if ( jReader.hasNext() ) {
				String name = jReader.nextName();
				if ( name.equals("version"))  {
					ret = jReader.nextString();
					Log.d(TAG, "Discovered version: " + ret);
				}
			}
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught exception while trying to get version from stream", ex);
		} finally {
			closeQuietly(jReader);
			return ret;
		}
	}

	/**
	 * Null-safe, and logs an IOException on close instead of rethrowing it, so cleanup never
	 * interrupts the caller.
	 */
	private static void closeQuietly(Closeable pCloseable) {
		if ( pCloseable == null ) {
			return;
		}
		try {
			pCloseable.close();
		} catch ( IOException ex ) {
			Log.w(false, TAG, "Could not close stream");
		}
	}

	private static final String TAG = "TeltevikBackendSyncChecker";
}
