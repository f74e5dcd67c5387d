/*
 * Wraps android.util.Log so that a message prints only when the verbosity from
 * TeltevikPrivateConfig passes each method's threshold. Warnings, errors and wtf calls can also go
 * to AnalyticsReporter. That reporting needs forceInit to have stored a Context first; until then
 * reportToAnalytics only prints a local warning. The ToGaOnly variants pass a true flag through to
 * AnalyticsReporter.reportError. Print methods return android.util.Log's result, or 0 when
 * filtered out.
 */
package com.teltevik;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikPrivateConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Log {

    private static final String TAG = "TeltevikLog";
    private static final String WARNING = "Warning";
    private static final String ERROR = "Error";
    private static final String ASSERT = "Assert";

    /**
     * Set by forceInit; while null, nothing is sent to analytics.
     */
    private static Context sContext;

    public static int v(String tag, String msg) {
        // Prints only when the configured verbosity's ordinal is at most Verbose's. Each method
        // below repeats this comparison against its own level, and a filtered call returns 0.
        return TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= TeltevikConfiguration.Verbosity.Verbose.ordinal() ? android.util.Log.v(tag, msg) : 0;
    }

    public static int v(String tag, String msg, Throwable tr) {
        return TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= TeltevikConfiguration.Verbosity.Verbose.ordinal() ? android.util.Log.v(tag, msg, tr) : 0;
    }

    public static int d(String tag, String msg) {
        return TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= TeltevikConfiguration.Verbosity.Debug.ordinal() ? android.util.Log.d(tag, msg) : 0;
    }

    public static int d(String tag, String msg, Throwable tr) {
        return TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= TeltevikConfiguration.Verbosity.Debug.ordinal() ? android.util.Log.d(tag, msg, tr) : 0;
    }

    public static int i(String tag, String msg) {
        return TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= TeltevikConfiguration.Verbosity.Info.ordinal() ? android.util.Log.i(tag, msg) : 0;
    }

    public static int i(String tag, String msg, Throwable tr) {
        return TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= TeltevikConfiguration.Verbosity.Info.ordinal() ? android.util.Log.i(tag, msg, tr) : 0;
    }

    public static int w(boolean sendToAnalytics, String tag, String msg) {
        return w(sendToAnalytics, tag, msg, null);
    }

    public static int w(boolean sendToAnalytics, String tag, String msg, Throwable tr) {
	    // Reporting happens before the print filter and does not depend on it.
	    if (sendToAnalytics) {
		    reportToAnalytics(false, WARNING, tag, msg, tr);
	    }
        return TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= TeltevikConfiguration.Verbosity.Info.ordinal() ? android.util.Log.w(tag, msg, tr) : 0;
    }

    /**
     * Same as w except that true is passed on as the toGaOnly flag.
     */
    public static int wToGaOnly(boolean sendToAnalytics, String tag, String msg, Throwable tr) {
	    if (sendToAnalytics) {
		    reportToAnalytics(true, WARNING, tag, msg, tr);
	    }
        return TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= TeltevikConfiguration.Verbosity.Info.ordinal() ? android.util.Log.w(tag, msg, tr) : 0;
    }

    public static boolean isLoggable(String tag, int level) {
        return android.util.Log.isLoggable(tag, level);
    }

    public static int w(boolean sendToAnalytics, String tag, Throwable tr) {
        return w(sendToAnalytics, tag, "", tr);
    }

    public static int e(boolean sendToAnalytics, String tag, String msg) {
        return e(sendToAnalytics, tag, msg, null);
    }

    public static int e(boolean sendToAnalytics, String tag, String msg, Throwable tr) {
        // Any Throwable from reporting or printing is caught and logged under this class's tag,
        // and the method then returns 0 instead of propagating it.
        try {
            if (sendToAnalytics) {
                reportToAnalytics(false, ERROR, tag, msg, tr);
            }
            return TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= TeltevikConfiguration.Verbosity.Error.ordinal() ? android.util.Log.e(tag, msg, tr) : 0;
        } catch (Throwable ex) {
            android.util.Log.e(TAG, "Caught error while reporting an error", ex);
        }
        return 0;
    }

    /**
     * Unlike e, this path has no try/catch, so exceptions from reporting reach the caller.
     */
    public static int eToGaOnly(boolean sendToAnalytics, String tag, String msg, Throwable tr) {
        if (sendToAnalytics) {
	        reportToAnalytics(true, ERROR, tag, msg, tr);
        }
        return TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= TeltevikConfiguration.Verbosity.Error.ordinal() ? android.util.Log.e(tag, msg, tr) : 0;
    }

    public static int wtf(String tag, String msg) {
        // A fresh Exception supplies the current stack when the caller gives no throwable.
        return wtf(tag, msg, new Exception());
    }

    public static int wtf(String tag, Throwable tr) {
        return wtf(tag, "", tr);
    }

    @SuppressLint("NewApi")
    public static int wtf(String tag, String msg, Throwable tr) {
        // Reports every time, whereas w and e report only when sendToAnalytics is true.
        reportToAnalytics(false, ASSERT, tag, msg, tr);
        // Calls Log.wtf on FROYO or later and Log.e before it; both use the Error threshold.
        if (Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.FROYO)) {
            return TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= TeltevikConfiguration.Verbosity.Error.ordinal() ? android.util.Log.wtf(tag, msg, tr) : 0;
        } else {
            return TeltevikPrivateConfig.getLogsVerbosity().ordinal() <= TeltevikConfiguration.Verbosity.Error.ordinal() ? android.util.Log.e(tag, msg, tr) : 0;
        }
    }

    public static String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }

	/**
	 * Must run before warnings or errors can reach analytics; the Context is held in a static
	 * field.
	 */
	public static void forceInit(Context context) {
		sContext = context;
	}

	private static void reportToAnalytics(boolean toGaOnly, String severity, String tag, String msg, Throwable tr) {
		if (sContext == null) {
			android.util.Log.w(TAG, "Trying to send log to GA before the Log was initialized. Severity: " + severity + " tag: " + tag + " msg: " + msg, tr);
		} else {
			// With no throwable, a new Exception captures the current stack and leading frames
			// from this class are dropped, so the trace starts at the caller. Example: frames
			// [Log.reportToAnalytics, Log.e, Log.e, Caller.run] keep only Caller.run.
			if (tr == null) {
				tr = new Exception();
				StackTraceElement[] stackTrace = tr.getStackTrace();
				List<StackTraceElement> stackTraceList = new ArrayList<StackTraceElement>(Arrays.asList(stackTrace));
				for (StackTraceElement e : stackTrace) {
					if (!e.getClassName().equals(Log.class.getCanonicalName())) {
						break;
					}
					stackTraceList.remove(0);
				}
				tr.setStackTrace(stackTraceList.toArray(new StackTraceElement[stackTraceList.size()]));
			}
			// Severity is matched case-insensitively: Assert and Error map to Error, and Warning
			// maps to Warning. Any other value logs through e with ERROR and is treated as Error.
			TeltevikConfiguration.Verbosity verbosity = TeltevikConfiguration.Verbosity.Verbose;
			if (severity.equalsIgnoreCase(ASSERT)) {
				verbosity = TeltevikConfiguration.Verbosity.Error;
			} else if (severity.equalsIgnoreCase(WARNING)) {
				verbosity = TeltevikConfiguration.Verbosity.Warning;
			} else if(severity.equalsIgnoreCase(ERROR)) {
				verbosity = TeltevikConfiguration.Verbosity.Error;
			} else {
				e(true, TAG, "severity doesn't equal one of the 3 allowed one");
				verbosity = TeltevikConfiguration.Verbosity.Error;
			}
			// Skips reporting when AnalyticsReporter is not initialized, even if a Context is set.
			if (AnalyticsReporter.isInitialized()) {
				AnalyticsReporter.reportError(verbosity, tag, msg, tr, toGaOnly, false);
			}
		}
	}
}
