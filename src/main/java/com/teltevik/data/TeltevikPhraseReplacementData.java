package com.teltevik.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.VersionComparisonResult;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.analytics.NonThrowingRunnable;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the current phrase replacement data parser and notifies listeners when a non empty parser is set.
 */
public class TeltevikPhraseReplacementData
{
    /**
     * Default for the stored parsed version when none has been saved yet, so the first real
     * version compares as higher.
     */
    public static final String                          EMPTY_PARSER_VERSION     = "0.0";

    private static final String                         TAG                      = "TeltevikPhraseReplacementData";

    /**
     * Must be initialized
     */
    private static Context                              sContext;

    /**
     * Does the actual data parsing.
     */
    private static JsonParser                           sParser;

    /**
     * Used to signal any UI who waits for this parser to be set.
     */
    private static List<IOnNonEmptyParserSetListener>   sOnNonEmptyParserSetListeners;

    /**
     * Set only by forceInit. parseData and setNewParser only log when it is false and then carry
     * on.
     */
    private static boolean sInitCalled = false;

    /**
     * Inits object with context
     *
     * @param context
     */
    static void forceInit(Context context)
    {
        // A second call replaces the parser and the listener list, so listeners still waiting from
        // before are dropped.
        if (sParser != null)
            Log.w(true, TAG, "Calling init of TeltevikWordReplacementData more than once");

        sInitCalled = true;
        sContext = context;
        sOnNonEmptyParserSetListeners = new ArrayList<IOnNonEmptyParserSetListener>();
        sParser = new JsonParser();
    }

    /**
     * Parses the given data file into a new parser. On failure the empty parser is returned.
     * Not to be activated until TeltevikPrivateConfiguration and this class are initiated.
     *
     * @param inputStream input stream of data file to parse.
     */
    static JsonParser parseData(boolean resultOfUpdate, InputStream inputStream)
    {
        // This check only logs; parsing still runs.
        if (!sInitCalled)
            Log.e(true, TAG, "ParseData called b4 init");

        Log.i(TAG, "Parsing Keywords Json");
        JsonParser parserToReturn;
        try
        {
            // A fresh parser on every call means a failed parse never leaves a half-filled parser
            // in use.
            parserToReturn = new JsonParser();
            parserToReturn.parseDataFile(resultOfUpdate, inputStream);
        }
        catch(Throwable ex)
        {
            Log.e(true, TAG, "Error parsing json", ex);
            // All failures return the shared empty instance, which setNewParser treats as "keep
            // the old parser".
            parserToReturn = JsonParser.emptyInstance;
        }

        return parserToReturn;
    }

    /**
     * If the new mapping is empty, this method will not re-set the sParser, so that the old one isn't empty.
     * @param newParser : the new parser to set.
     * @param expectedVersion: The version that was expected to be parsed. This can be either legal or illegal
     * This needs to be done since empty mapping files can still be parsed, since there may be no words in the language.
     * But in case of parsing empty files, this will only happen in case of failure in downloading files. And if this
     * happens, we need to know that we need to try and download the files again, because we had an absolute failure,
     * where no file was downloaded at all. In order to do this, we remember the version that was expected to be parsed
     * in case of failure.
     */
    static synchronized void setNewParser(
            final JsonParser newParser, String expectedVersion)
    {
        if (!sInitCalled)
            Log.e(true, TAG, "setNewParser called b4 init");

        Log.i(TAG, "Setting new parser");
        final JsonParser parser;
        // An empty parser never replaces the current one. Only the version bookkeeping changes.
        if (newParser.isEmpty())
        {
            // With an illegal expected version, nothing is stored and no listeners run. An empty
            // current parser is only marked "0.1".
            if (!Utils.isVersionLegal(expectedVersion))
            {
                Log.e(true, TAG, "Received illegel expected version, so not setting new parser: " + expectedVersion);
                if (sParser.isEmpty())
                {
                    sParser.setKeywordsVersion("0.1");
                }
                return;
            }
            Log.w(true, TAG, "Got an empty new parser, so sticking with the old one, with version: " +
                    sParser.getKeywordsVersion() + ". Setting its version to the expected version of the new one in order" +
                    " not to try and parse over and over again: " + expectedVersion);
            // The old parser is kept but takes the expected version, so that version is what gets
            // persisted below.
            parser = sParser;
            parser.setKeywordsVersion(expectedVersion);
        }
        else
        {
            parser = newParser;
        }
        sParser = parser;

        // Set the parsed keywords version
        String oldKeywordsVersion = getParsedKeywordsVersion();
        setParsedKeywordsVersion(parser.getKeywordsVersion());

        // Compare the new keywords version with the old one
        VersionComparisonResult keywordsResult = null;
        try
        {
            // Throws IllegalArgumentException on an unparsable version; keywordsResult then stays
            // null and nothing is compared or reported.
            keywordsResult = Utils.compareVersionStrings(parser.getKeywordsVersion(), oldKeywordsVersion);
        }
        catch(IllegalArgumentException e)
        {
            Log.e(true, TAG, "Error parsing keywords version: " + oldKeywordsVersion, e);
        }

        if (keywordsResult != null)
        {
            // 1 means the new version is higher than the stored one, 0 equal, anything else lower.
            if (keywordsResult.result == 1)
            {
                // Report the update
                if (AnalyticsReporter.isInitialized())
                {
                    GoogleAnalyticsReporter.reportEvent(
                            TeltevikConfiguration.Verbosity.Info, "Statistics", "Updated Keywords Version",
                            "from: " + oldKeywordsVersion + ", to: " + parser.getKeywordsVersion(), 0L);
                    AnalyticsReporter.reportUpdatedKeywordsVersion(oldKeywordsVersion, parser.getKeywordsVersion());
                }
            }
            else if (keywordsResult.result == 0)
            {
                Log.i(TAG, "Setting new keywords parser to version which has already been parsed when the app was running at a previous time: " +
                        parser.getKeywordsVersion());
            }
            else
            {
                Log.e(true, TAG, "Setting parser for lower version than was parsed before. Old version: " + oldKeywordsVersion +
                        " . New version:" + parser.getKeywordsVersion());
            }
        }

        // Report the new keywords version
        if (AnalyticsReporter.isInitialized())
        {
            // Reported on every call, including when the version did not change.
            GoogleAnalyticsReporter.reportCustomDimention(4, parser.getKeywordsVersion());
        }

        // Check if parser is empty
        if (!sParser.isEmpty())
        {
            Log.d(TAG, "Setting non empty parser and calling all the listeners on the UI thread: " + sOnNonEmptyParserSetListeners.size());
            // Inform all of the listeners
            Handler h = new Handler(Looper.getMainLooper());
            int i = 0;
            for (final IOnNonEmptyParserSetListener listener : sOnNonEmptyParserSetListeners)
            {
                // Copied per iteration so each posted runnable logs its own 1-based number.
                final int counter = ++i;
                h.post(new NonThrowingRunnable(TAG, "Calling on set non empty parser listener", "")
                {
                    @Override
                    public void innerRun()
                    {
                        Log.d(TAG, "Start onNonEmptyParserSet listener number: " + counter);
                        listener.onNonEmptyParserSet(sParser);
                        Log.d(TAG, "End onNonEmptyParserSet listener number: " + counter);
                    }
                });
            }

            // Remove all the listeners
            sOnNonEmptyParserSetListeners.clear();
        }
        else
            Log.w(false, TAG, "Setting an empty parser");
    }

    /**
     * Set a listener to be called, if such exists, when the parser is received from the server and set the first time. They will be called in the UI
     * thread. This useful for views that need to know if the parser has been set.
     */
    public static synchronized void addOnNonEmptyParserSetListener(IOnNonEmptyParserSetListener listener)
    {
        // Requires forceInit, since the list is null before it. A listener added after a non-empty
        // parser was set is only called on the next non-empty set.
        sOnNonEmptyParserSetListeners.add(listener);
    }

    /**
     * Gets the current data parser.
     * @return the current data parser.
     */
    public static JsonParser getDataParser()
    {
        // Not synchronized, and null before forceInit.
        return sParser;
    }

    /**
     * Get the keywords version of the parser that currently parses the data and preforms the replacements in the application
     */
    private static synchronized String getParsedKeywordsVersion()
    {
        // Uses the context stored by forceInit.
        return getParsedKeywordsVersion(sContext);
    }

    /**
     * Get the keywords version of the parser that currently parses the data and preforms the replacements in the application
     */
    public static synchronized String getParsedKeywordsVersion(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(
                "com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());

        // Returns "0.0" when nothing has been stored yet.
        String result = prefs.getString("com.teltevik.PARSED_KEYWORDS_VERSION", EMPTY_PARSER_VERSION);

        return result;
    }

    /**
     * Sets the parsed keywords version to the new version
     */
    public static synchronized void setParsedKeywordsVersion(String version)
    {
        SharedPreferences prefs = sContext.getSharedPreferences(
                "com.teltevik.SHARED_PREFERENCES", Utils.getSharedPreferencesFlags());

        SharedPreferences.Editor edit = prefs.edit();

        edit.putString("com.teltevik.PARSED_KEYWORDS_VERSION", version);

        // commit writes synchronously, so the next read sees this version.
        edit.commit();
    }


    /**
     * Checks if the phrase replacement data is initiated. In order to use
     * it, you must run the {@code forceInit(android.content.Context)}.
     *
     * @return if the phrase replacement data is initiated.
     */
    public static boolean isInit()
    {
        // Tracks sParser, not sInitCalled.
        return sParser != null;
    }

    /**
     * Listener to be called, if such exists, when the parser is received from the server and set the first time. They will be called in the UI
     * thread. This useful for views that need to know if the parser has been set.
     */
    public interface IOnNonEmptyParserSetListener
    {
        void onNonEmptyParserSet(JsonParser parser);
    }
}
