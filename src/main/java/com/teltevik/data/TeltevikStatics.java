package com.teltevik.data;

import android.content.Context;
import android.util.Log;

import com.teltevik.TeltevikNotInitializedException;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.blur.BlurRenderer;
import com.teltevik.emoticons.button.TeltevikRecentIconsManager;
import com.teltevik.service.manager.UpdateManager;
import com.teltevik.volley.toolbox.Volley;

/**
 * Tracks two init levels. The service level is a subset of the application level.
 */
public class TeltevikStatics {

    private static final String TAG = "TeltevikStatics";

    private static boolean sIsServiceInit = false;

    private static boolean sIsApplicationInit = false;

    /**
     * Cleared only by setInit, so it stays true if an init step throws.
     */
    private static boolean sIsInitializing = false;


    /**
     * Checks whether Teltevik is initialized. If it's not it throw a {@link com.teltevik.TeltevikNotInitializedException}.
     */
    public static void makeSureTeltevikIsInitialized(boolean isService) {
        // isService selects which flag is checked.
        if (!isInit(isService)) {
            throw new TeltevikNotInitializedException();
        }
    }

    /**
     * Makes sure the backend synchronization thread is running.
     */
    public static void makeSureBackendSyncThreadIsRunning() {
        TeltevikBackendSyncChecker.makeSureRunning();
    }

    /**
     * Initializes Teltevik. This Init can either be called from a service, of from an application. Initializing from a service means less initialization
     * to be done, because there is no user interface in a service.
     *
     * @param applicationContext
     *            The application's context.
     * @param callerContext
     *            The context passed on to the analytics reporter.
     */
    public static synchronized void init(Context applicationContext, Context callerContext, boolean fromService)
    {
        long startTime = System.currentTimeMillis();

        if (applicationContext == null)
            throw new IllegalArgumentException("context is null");

        // The flags are separate, so an application init after a service init still runs the
        // application-only part.
        if (isInit(fromService))
        {
            Log.i(TAG, "Not initializing Teltevik statics, because it is already initialized. Is service: " + fromService);
            return;
        }

        sIsInitializing = true;

        // The application context is kept so the static holders below do not keep a shorter-lived
        // context alive.
        final Context context = applicationContext.getApplicationContext();

        // Common initialization, done only once for both the application and the service
        if (!sIsApplicationInit && !sIsServiceInit)
        {
            // Set the uncaught exception handler
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            // Installed only if not already ours, so repeated init never wraps our own handler.
            if(!(handler instanceof TeltevikCustomExceptionHandler)){
                Thread.setDefaultUncaughtExceptionHandler(new TeltevikCustomExceptionHandler());
            }

            // Runs only on the first init of either kind. A later init of the other kind skips it.
            TeltevikPrivateConfig.forceInit(context);
            com.teltevik.Log.forceInit(context);
            AnalyticsReporter.forceInit(context, callerContext);

            TeltevikStorageManager.forceInit(context);
        }

        if (!sIsApplicationInit && !fromService)
        {
            // Application-only setup, skipped when called from a service.
            TeltevikPhraseReplacementData.forceInit(context);

            // Init the backend update thread
            TeltevikBackendSyncChecker.forceInit(context);

            // Initialize renderScript
            try
            {
                // A RenderScript failure is logged and swallowed, so the rest of init still runs.
                BlurRenderer.initRenderScript(context);
            }
            catch (Throwable ex)
            {
                com.teltevik.Log.e(true, TAG, "Could not init renderscript", ex);
            }

            // Init recent icons manager
            TeltevikRecentIconsManager.forceInit(context);

            // Init store manager
            TeltevikStoreManager.forceInit(context);

            // Start updates
            UpdateManager.startUpdates(context);

            // Init the class that handles information about network state
            TeltevikNetworkStateChecker.forceInit(context);

            // Init Volley
            Volley.forceInit(context);

            // Init TutorialsData
            TutorialsData.forceInit(context);
        }

        // Reached only if no step above threw.
        setInit(fromService);

        AnalyticsReporter.ReportTiming(
                TeltevikConfiguration.Verbosity.Info, startTime, "Performance", "Initialization. Service:" + fromService, "", TAG, "");
    }

    /**
     * Checks if Teltevik is initialized.
     *
     * @return whether Teltevik is initialized.
     */
    public static boolean isInit(boolean fromService)
    {
        return fromService ? sIsServiceInit : sIsApplicationInit;
    }

    /**
     * Sets the flag that Teltevik is initialized.
     */
    private static void setInit(boolean fromService)
    {
        // The service part is initialized in both cases
        sIsServiceInit = true;

        // Application init also marks the service level, so a later service init returns early.
        if (!fromService) sIsApplicationInit = true;

        sIsInitializing = false;
    }

    public static boolean isInitializing()
    {
        return sIsInitializing;
    }
}
