package com.teltevik;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Pair;

import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikStatics;
import com.teltevik.data.JsonParser;
import com.teltevik.data.Phrase;
import com.teltevik.data.PhraseWithPartToReplace;
import com.teltevik.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public class TeltevikIconConverter {

    private static final String TAG = "TeltevikIconConverter";
    /**
     * Same value String.indexOf uses for a miss; returned by indexOfAny when nothing matches.
     */
    private static final int INDEX_NOT_FOUND = -1;

    /**
     * Returns the outgoing string for text that may carry icon spans. With autoreplace on, the
     * text is first copied into a new Editable, so the caller's Spannable is not edited, and key
     * phrases are turned into icons on that copy when the config also asks for it. Returns null
     * when the chosen method is neither Invisible nor ViralLink.
     */
    static String encodeMessage(Spannable textWithIcons, Context context, boolean autoreplaceTextWithIcons, TeltevikPrivateConfig.IconEncodingMethod enforceIconEncodingMethod, boolean forceDoNotReplacePhraseWithEmoji) {
        long start;
        Log.d(TAG, "Start encode");

        start = System.currentTimeMillis();
        String result = null;
        if (autoreplaceTextWithIcons) {
            //Will need to edit the text to reconstruct, so making it editable.
            textWithIcons = Editable.Factory.getInstance().newEditable(textWithIcons);
            if (TeltevikPrivateConfig.getInstance().autoReplaceKeyPhrasesOnEncode) {
                Log.d(TAG, "Start autoreplace phrases on encode");
                autoreplaceTextWithIcons(textWithIcons, context, null, false);
                Log.d(TAG, "End autoreplace phrases on encode");
            }
        }
        // A non-null enforced method overrides the configured one for this call only.
        TeltevikPrivateConfig.IconEncodingMethod encodingMethod = enforceIconEncodingMethod != null ? enforceIconEncodingMethod : TeltevikPrivateConfig.getInstance().iconEncodingMethod;
        // Invisible encodes the icons alone; ViralLink may also append the viral message and URL
        // as one more icon before encoding.
        if (encodingMethod == TeltevikPrivateConfig.IconEncodingMethod.Invisible) {
            result = replaceTeltevikIconsWithTextEncodedAsInvisible(textWithIcons, forceDoNotReplacePhraseWithEmoji);
        } else if (encodingMethod == TeltevikPrivateConfig.IconEncodingMethod.ViralLink) {
            result = replaceTeltevikIconsWithTextEncodedAsInvisibleAndViralUrl(context, textWithIcons, forceDoNotReplacePhraseWithEmoji);
        } else {
            Log.e(true, TAG, "received illegal encoding method: " + TeltevikPrivateConfig.getInstance().iconEncodingMethod);
        }

        // Timing is reported only when the analytics reporter is initialized; the start time was
        // taken before autoreplace, so the figure includes that step, and the character count is
        // that of the possibly autoreplaced text.
        if (AnalyticsReporter.isInitialized()) {
            AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Statistical, start, "Performance", "Encode Message - " + TeltevikPrivateConfig.getInstance().iconEncodingMethod, String.valueOf(textWithIcons.length()), TAG, "num chars");
        }

        Log.d(TAG, "End encode");
        return result;
    }

    /**
     * Identifies phrases in the text which should be replaced with icons and auto replacing them.
     *
     * @param textWithIcons      - the text.
     * @param context            - context to be used.
     * @param iconInfoDisplayer  - displayer of icon info, or null.
     * @param useSmallIcons      - set true for small icons only to be used.
     */
    static void autoreplaceTextWithIcons(final Spannable textWithIcons, final Context context, IIconInfoDisplayer iconInfoDisplayer, boolean useSmallIcons) {
        // Without a configured pattern nothing is matched and the text is left unchanged.
        Pattern autoreplacePattern = TeltevikPrivateConfig.getInstance().autoreplacePattern;
        if (autoreplacePattern != null) {
            HashSet<String> ignorePhrases = TeltevikPrivateConfig.getInstance().autoreplaceIgnorePhrases;
            JsonParser parser = TeltevikPhraseReplacementData.getDataParser();
            // Only TeltevikSuggestionSpanForAutoreplace spans found on the text after this call
            // are acted on below; if there are none, the text stays as it is.
            TeltevikMarkerInserter.addSuggestionMarkersToText(textWithIcons, autoreplacePattern, ignorePhrases, parser);
            TeltevikSuggestionSpanForAutoreplace[] spans = textWithIcons.getSpans(0, textWithIcons.length(), TeltevikSuggestionSpanForAutoreplace.class);
            if (spans != null) {
                if (spans.length > 0) {
                    for (TeltevikSuggestionSpanForAutoreplace span : spans) {
                        // The start is read for each span as the loop reaches it, so it reflects
                        // the length changes that earlier replacements made before it.
                        int start = textWithIcons.getSpanStart(span);
                        Phrase phrase = span.phrase;
                        IconData[] potentialIcons = phrase.icons;
                        ArrayList<IconData> icons = new ArrayList<IconData>();
                        // Only icons of the configured default family qualify, and of those only
                        // the first in the phrase's order is used; a phrase with no icon of that
                        // family is logged and left as text.
                        for (IconData ic : potentialIcons) {
                            if (ic.family.equals(TeltevikPrivateConfig.getInstance().autoReplaceEmoticonsInTextViewDefaultIconsFamily)) {
                                icons.add(ic);
                            }
                        }
                        if (icons != null && !icons.isEmpty()) {
                            IconData icon = icons.get(0);

                            Log.i(TAG, "Autoreplacing phrase: " + phrase + " with icon: " + icon.getFileName());
                            // With expectUnicode false the phrase text at start is swapped for the
                            // icon's unicode, so the text must be an Editable here; a plain
                            // Spannable fails the cast in addSpans.
                            insertTeltevikIconToText(context, textWithIcons, icon, start, phrase, null, iconInfoDisplayer, null, parser, false, false, useSmallIcons, false, false);
                            // With an icon-info displayer (a text view), the autoreplace span is
                            // removed once the icon is placed; with none, it stays on the text.
                            if (iconInfoDisplayer != null) {
                                //For non EditText, the auto replace span is not needed.
                                textWithIcons.removeSpan(span);
                            }
                        } else {
                            if (parser.getKeywordsVersion().equalsIgnoreCase("0.0")) {
                                Log.w(false, TAG, "Autoreplacement: No icons for replacement of phrase: " + phrase + ". Map version: " + parser.getKeywordsVersion());
                            } else {
                                Log.w(true, TAG, "Autoreplacement: No icons for replacement of phrase: " + phrase + ". Map version: " + parser.getKeywordsVersion());
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Turns encoded markers in text into icon spans, editing the given Editable in place; null or
     * empty text is ignored. The displayer arguments pick which spans survive and which are added:
     * without a suggestion displayer EditText-only spans are cleared first, without an icon-info
     * displayer TextView-only spans are cleared first.
     */
    static void decodeMessage(final Context context, final Editable text, final ISuggestionDisplayer suggestionDisplayer, final IIconInfoDisplayer iconInfoDisplayer, final ITeltevikTextContainer textContainer, final JsonParser parser, final TeltevikPrivateConfig.IconEncodingMethod enforceIconDecodingMethod, final boolean useSmallIcons) {
        if (!TextUtils.isEmpty(text)) {
            if (suggestionDisplayer == null) {
                removeAllEditTextSpecificSpans(text);
            }
            if (iconInfoDisplayer == null) {
                removeAllTextViewSpecificSpans(text);
            }

            TeltevikDecoderResult result = null;
            // With an empty parser nothing is decoded now; a listener is registered that reruns
            // this method with the first non-empty parser, taking the container's text watchers
            // off during that run so its edits don't reach them, and putting them back afterwards.
            // The listener holds the application context, not the one passed in.
            if (parser.isEmpty()) {
                final Context appContext = context.getApplicationContext();

                TeltevikPhraseReplacementData.addOnNonEmptyParserSetListener(new TeltevikPhraseReplacementData.IOnNonEmptyParserSetListener() {
                    @Override
                    public void onNonEmptyParserSet(JsonParser newParser) {
                        // A missing container is logged and decoding still runs, only without
                        // watcher handling.
                        if (textContainer == null) {
                            Log.e(true, TAG, "Text container is null");
                        } else {
                            textContainer.removeTextWatchers();
                        }
                        decodeMessage(appContext, text, suggestionDisplayer, iconInfoDisplayer, textContainer, newParser, enforceIconDecodingMethod, useSmallIcons);
                        if (textContainer != null) {
                            textContainer.addBackTheTextWatchers();
                        }
                    }
                });
                Log.d(TAG, "Parser is empty, will decode again when there is a non empty one");
            } else {
                // Every accepted method, enforced or configured, leads to the same
                // invisible-marker decoder, because a viral-link message uses the same markers;
                // any other method is logged and leaves result null.
                if (enforceIconDecodingMethod != null) {
                    if (enforceIconDecodingMethod == TeltevikPrivateConfig.IconEncodingMethod.Invisible || enforceIconDecodingMethod == TeltevikPrivateConfig.IconEncodingMethod.ViralLink) {
                        //might have viral link encoded
                        result = insertTeltevikIconsToTextEncodedAsInvisible(context, text, suggestionDisplayer, iconInfoDisplayer, textContainer, parser, useSmallIcons);
                    } else {
                        Log.e(true, TAG, "received illegal encoding method: " + enforceIconDecodingMethod);
                    }
                } else {
                    // Without an enforced method, the configured method is checked only when the
                    // config limits decoding to it; otherwise the invisible-marker path is always
                    // taken.
                    if (TeltevikPrivateConfig.getInstance().useOnlyConfiguredEncodingMethodForDecoding) {
                        if (TeltevikPrivateConfig.getInstance().iconEncodingMethod == TeltevikPrivateConfig.IconEncodingMethod.Invisible || TeltevikPrivateConfig.getInstance().iconEncodingMethod == TeltevikPrivateConfig.IconEncodingMethod.ViralLink) {
                            result = insertTeltevikIconsToTextEncodedAsInvisible(context, text, suggestionDisplayer, iconInfoDisplayer, textContainer, parser, useSmallIcons);
                        } else {
                            Log.e(true, TAG, "received illegal encoding method: " + TeltevikPrivateConfig.getInstance().iconEncodingMethod);
                        }
                    } else {
                        result = insertTeltevikIconsToTextEncodedAsInvisible(context, text, suggestionDisplayer, iconInfoDisplayer, textContainer, parser, useSmallIcons);
                    }
                }
                // A null result or a decoder error only logs a warning; the text then keeps
                // whatever spans survived the clearing above.
                if (result == null || result.getError() != null) {
                    Log.w(false, TAG, "Could not decode message: " + text + ". Parser version: " + parser.getKeywordsVersion() + ". Because: " + (result != null ? (result.getError() != null ? result.getError().message : "result is null") : "result is null"));
                }
            }
        }
    }

    /**
     * Replaces the text under an existing suggestion span with an icon, using that span's start,
     * phrase and displayer. No new suggestion span is added and no info span is built, since
     * addSuggestionSpan is false and the icon-info displayer is null.
     */
    static void insertTeltevikIconToText(Context context, Spannable spannable, TeltevikSuggestionSpan suggestionSpan, IconData icon, ITeltevikTextContainer textContainer, JsonParser parser, boolean isFromSmiliesButton, boolean useSmallIcons) {
        int[] startEnd = {spannable.getSpanStart(suggestionSpan), spannable.getSpanEnd(suggestionSpan)};
        int startOfReplacementText = startEnd[0];
        ISuggestionDisplayer suggestionDisplayer = suggestionSpan.suggestionDisplayer;
        insertTeltevikIconToText(context, spannable, icon, startOfReplacementText, suggestionSpan.phrase, suggestionDisplayer, null, textContainer, parser, isFromSmiliesButton, false, useSmallIcons, false, false);
    }

    /**
     * Places one icon at startOfReplacementText and returns how much the text length changed,
     * which callers add to their running offsets. Overlapping word-marker and image spans are
     * cleared, then an image span sized for the target view is added together with any suggestion
     * or info span, either from a cached bitmap or as a loading span that fetches one. With
     * expectUnicode the text is not replaced and the result is 0.
     */
    static int insertTeltevikIconToText(Context context, Spannable spannable, IconData icon, int startOfReplacementText, Phrase phrase, ISuggestionDisplayer suggestionDisplayer, IIconInfoDisplayer iconInfoDisplayer, ITeltevikTextContainer textContainer, JsonParser parser, boolean isFromSmiliesButton, boolean addSuggestionSpan, boolean useSmallIcons, boolean expectUnicode, boolean isFromAppButton) {
        int end;
        String originalText;
        // With expectUnicode the text already holds the icon's unicode, so the range is measured
        // by that string and the original text can only come from the phrase.
        if (expectUnicode) {
            end = startOfReplacementText + icon.getUnicodeToReplaceText().length();
            //Unicode doesn't have the part to replace length associated with it.
            originalText = phrase.getPartToReplace();
        } else {
            // Otherwise the range is the phrase's part to replace, e.g. start 10 with a part of
            // length 4 covers 10 to 14, and the original text is what actually stands there, case
            // included.
            end = startOfReplacementText + phrase.getLengthOfPartToReplace();
            originalText = spannable.subSequence(startOfReplacementText, end).toString();
        }

        TeltevikSuggestionSpan suggestionSpan = null;
        ITeltevikIconInfoSpan infoSpan = null;

        // A suggestion span is built only when a suggestion displayer is given and the caller asks
        // for one; it keeps the original text so encodeInternal can later recover it.
        if (suggestionDisplayer != null) {
            if (addSuggestionSpan) {
                suggestionSpan = new TeltevikSuggestionSpan(phrase, suggestionDisplayer, originalText);
            }
        }

        // An info span is built only when an icon-info displayer is given; icons with external
        // data get the external kind, others the internal kind, which also keeps the original
        // text.
        if (iconInfoDisplayer != null) {
            if (icon.hasExternalData()) {
                infoSpan = new TeltevikExternalIconInfoSpan(icon, context);
            } else {
                infoSpan = new TeltevikInternalIconInfoSpan(phrase, icon, iconInfoDisplayer, originalText);
            }
        }

        // Both lists are taken before anything is removed; a span in the range is removed unless
        // the Utils.isSpanAdjacentToRange check returns true for it, so the new spans don't sit
        // over old ones on the same characters.
        TeltevikWordMarkerSpan[] bcs = spannable.getSpans(startOfReplacementText, end, TeltevikWordMarkerSpan.class);
        ITeltevikImageSpan[] iss = spannable.getSpans(startOfReplacementText, end, ITeltevikImageSpan.class);

        if (bcs != null && bcs.length > 0) {
            for (TeltevikWordMarkerSpan span : bcs) {
                if (!Utils.isSpanAdjacentToRange(spannable, startOfReplacementText, end, span)) {
                    spannable.removeSpan(span);
                }
            }
        }
        if (iss != null && iss.length > 0) {
            for (ITeltevikImageSpan span : iss) {
                if (!Utils.isSpanAdjacentToRange(spannable, startOfReplacementText, end, span)) {
                    spannable.removeSpan(span);
                }
            }
        }
        int maxWidth;
        int maxHeight;

        TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();

        // Size choice: small if the caller or the per-icon config asks for it, else the EditText
        // size with a suggestion displayer, else the TextView size with an icon-info displayer.
        if (useSmallIcons || config.useSmallIcon(icon)) {
            maxWidth = TeltevikPrivateConfig.getInstance().smallIconTextWidth;
            maxHeight = TeltevikPrivateConfig.getInstance().smallIconTextHeight;
        } else {
            if (suggestionDisplayer != null) {
                maxWidth = TeltevikPrivateConfig.getInstance().iconInEditTextWidth;
                maxHeight = TeltevikPrivateConfig.getInstance().iconInEditTextHeight;
            } else if (iconInfoDisplayer != null) {
                maxWidth = TeltevikPrivateConfig.getInstance().iconInTextViewWidth;
                maxHeight = TeltevikPrivateConfig.getInstance().iconInTextViewHeight;
            } else {
                // With neither displayer, as when the viral link icon is added before encoding,
                // nothing is drawn, so a 1 by 1 span over a bundled platform bitmap is enough to
                // mark the range and carry the icon; no cache lookup or fetch is made.
                Bitmap tmpBitmap = BitmapFactory.decodeResource(context.getResources(),
                        android.R.drawable.ic_menu_call);
                TeltevikImageSpan is = new TeltevikImageSpan(tmpBitmap, phrase, icon, isFromSmiliesButton, isFromAppButton, context, 1, 1);
                return addSpans(spannable, startOfReplacementText, end, suggestionSpan, infoSpan, is, !expectUnicode);
            }
        }
        // The cache is keyed by the icon URL and the cache size limits, not by the display size
        // chosen above, so the lookup is the same for every display size.
        String url = config.getIconUrl(icon);
        Bitmap cachedBitmap = Volley.getImageLoader().getCached(url, config.getMaxWidthForCache(icon), config.getMaxHeightForCache(icon), icon.getFileName());
        if (cachedBitmap != null) {
            Log.v(TAG, "Creating image span from cached image to: " + icon.getFileName());
            TeltevikImageSpan is;
            // The animated span is used only for icons with external data shown in an
            // TeltevikTextView, and it gets that view's text.
            if (iconInfoDisplayer instanceof TeltevikTextView && icon.hasExternalData()) {
                is = new TeltevikAnimatedImageSpan(cachedBitmap, phrase, icon, isFromSmiliesButton, isFromAppButton, context, maxWidth, maxHeight, ((TeltevikTextView) iconInfoDisplayer).getText());
            } else {
                is = new TeltevikImageSpan(cachedBitmap, phrase, icon, isFromSmiliesButton, isFromAppButton, context, maxWidth, maxHeight);
            }
            return addSpans(spannable, startOfReplacementText, end, suggestionSpan, infoSpan, is, !expectUnicode);
        } else {
            // On a cache miss a loading span takes the range at once and is given the URL and
            // loader to fetch the bitmap, so the range is marked before the image arrives.
            Log.v(TAG, "Getting image from network: " + icon.getFileName());
            final TeltevikLoadingImageSpan lis = new TeltevikLoadingImageSpan(maxWidth, maxHeight, context, phrase, icon, isFromSmiliesButton, isFromAppButton);
            lis.setImageUrl(url, Volley.getImageLoader(), config.getMaxWidthForCache(icon), config.getMaxHeightForCache(icon));
            int out = addSpans(spannable, startOfReplacementText, end, suggestionSpan, infoSpan, lis, !expectUnicode);
            //Register the loading span with the edit text's container
            if (suggestionDisplayer == null && suggestionSpan != null) {
                suggestionDisplayer = suggestionSpan.suggestionDisplayer;
            }
            // Any non-null suggestion displayer reaching here must be an TeltevikEditText, or the
            // cast throws. The loading span is registered with that EditText's container.
            if (suggestionDisplayer != null) {
                TeltevikEditText editText = (TeltevikEditText) suggestionDisplayer;
                if (editText != null) {
                    editText.getTextContainer().getLoadingImageSpansContainer().addLoadingImageSpan(lis);
                }
            }
            // The returned difference is the one addSpans computed, the same as in the cached
            // branch.
            return out;
        }
    }

    /**
     * Puts the optional suggestion and info spans and the image span over one range, all
     * exclusive-exclusive, so text typed at either edge is not taken into them. When
     * replaceTextWithUnicode is set the range is first swapped for the icon's unicode, which needs
     * an Editable, and the end moves to the new length. Returns new length minus old: a 4-char
     * phrase replaced by a 2-char unicode gives -2; no replacement gives 0.
     */
    private static int addSpans(Spannable spannable, int start, int end, TeltevikSuggestionSpan suggestionSpan, ITeltevikIconInfoSpan infoSpan, ITeltevikImageSpan is, boolean replaceTextWithUnicode) {
        int lengthDifference = 0;
        if (replaceTextWithUnicode) {
            String replacementUnicode = is.getIcon().getUnicodeToReplaceText();
            ((Editable) spannable).replace(start, end, replacementUnicode);

            int origLength = end - start;
            lengthDifference = replacementUnicode.length() - origLength;

            end = start + replacementUnicode.length();
        }
        if (suggestionSpan != null) {
            spannable.setSpan(suggestionSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (infoSpan != null) {
            spannable.setSpan(infoSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        spannable.setSpan(is, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return lengthDifference;
    }

    /**
     * encodeInternal copies the text and records its icons; the V2 encoder then builds the string
     * with markers, since justBringBackOriginalText is false.
     */
    private static String replaceTeltevikIconsWithTextEncodedAsInvisible(Spannable spannable, boolean forceDoNotReplacePhraseWithEmoji) {
        return encodeTeltevikMessageV2(encodeInternal(spannable), forceDoNotReplacePhraseWithEmoji, false);
    }

    /**
     * Image spans over the whole text, in whatever order getSpans gives them.
     */
    private static ITeltevikImageSpan[] getAllTeltevikContentInMessage(Spannable spannable) {
        return spannable.getSpans(0, spannable.length(), ITeltevikImageSpan.class);
    }

    /**
     * True when the text has at least one image span.
     */
    private static boolean doesMessageContainTeltevikContent(Spannable spannable) {
        ITeltevikImageSpan[] aiss = getAllTeltevikContentInMessage(spannable);
        return aiss != null && aiss.length > 0;
    }

    /**
     * Adds the viral message and URL as an extra icon only when the message already has at least
     * one icon; a message without icons is encoded as plain invisible text.
     */
    private static String replaceTeltevikIconsWithTextEncodedAsInvisibleAndViralUrl(Context context, Spannable spannable, boolean forceDoNotReplacePhraseWithEmoji) {
        String s;
        if (!doesMessageContainTeltevikContent(spannable)) {
            s = replaceTeltevikIconsWithTextEncodedAsInvisible(spannable, forceDoNotReplacePhraseWithEmoji);
        } else {
            // Works on a copy so the caller's text does not get the viral text appended.
            Editable editable = Editable.Factory.getInstance().newEditable(spannable);
            TeltevikPrivateConfig privateConfigInstance = TeltevikPrivateConfig.getInstance();

            //attaching viral text and url
            IconData iconData = new IconData(privateConfigInstance.viralLinkImageId, null, false, null, false, null);

            // The viral phrase's name is the message followed by the URL, the same text appended
            // next, so the icon can be laid over it.
            Phrase p = new Phrase(privateConfigInstance.viralMessage + privateConfigInstance.viralUrl, iconData);
            iconData.primaryPhrase = p;
            editable.append(privateConfigInstance.viralMessage + privateConfigInstance.viralUrl);

            // Placed at the original length, where the appended text begins, with no displayers,
            // so insertTeltevikIconToText takes its 1 by 1 placeholder path and swaps the appended
            // text for the icon's unicode.
            insertTeltevikIconToText(context, editable, iconData, spannable.length(), p, null, null, null, null, false, false, false, false, false);

            // The appended icon is then encoded like any other; encodeInternal gives it its part
            // to replace as original text, and the decoder, on seeing the viral id, removes its
            // sub-phrase text and markers and adds no icon for it.
            s = replaceTeltevikIconsWithTextEncodedAsInvisible(editable, forceDoNotReplacePhraseWithEmoji);
        }
        return s;
    }

    /**
     * IMPORTANT - the returned message is editable. It shouldn't be passed around too much.
     */
    private static TeltevikDecoderResult encodeInternal(Spannable spannable) {
        // Builds a result on a plain copy of the text, with one entry per image span in start
        // order. The offset handling in encodeTeltevikMessageV2 relies on that order.
        String origString = spannable.toString();
        TeltevikPrivateConfig cfg = TeltevikPrivateConfig.getInstance();

        // The result's message is a plain Editable copy without spans; every position recorded
        // below refers to that copy, whose text matches the spannable.
        TeltevikDecoderResult decoderResult = new TeltevikDecoderResult(Editable.Factory.getInstance().newEditable(origString));
        ITeltevikImageSpan[] imageSpans = getAllTeltevikContentInMessage(spannable);
        if (imageSpans != null && imageSpans.length != 0) {
            Arrays.sort(imageSpans, new SpanStartSorter(spannable));

            for (ITeltevikImageSpan span : imageSpans) {
                int start = spannable.getSpanStart(span);
                int end = spannable.getSpanEnd(span);
                int[] startEnd = {start, end};
                start = startEnd[0];
                end = startEnd[1];

                // Both names are lowercased with the US locale, so case in the phrase data never
                // reaches the encoded message.
                String phraseName = span.getPhrase().getName().toLowerCase(Locale.US);
                String replacedString = span.getPhrase().getPartToReplace().toLowerCase(Locale.US);

                String originalText = null;

                // Only a suggestion span covering exactly the same range as the image span
                // supplies the original text; the first such span wins.
                TeltevikSuggestionSpan[] suggestionSpans = spannable.getSpans(start, end, TeltevikSuggestionSpan.class);
                if (suggestionSpans != null && suggestionSpans.length > 0) {
                    for (TeltevikSuggestionSpan ss : suggestionSpans) {
                        int ssStart = spannable.getSpanStart(ss);
                        int ssEnd = spannable.getSpanEnd(ss);
                        if (ssStart == start && ssEnd == end) {
                            originalText = ss.originalText;
                            break;
                        }
                    }
                }

                // Original text rules: the viral icon uses its part to replace; without a
                // suggestion span, an app-button icon keeps the characters under its span and any
                // other icon falls back to the part to replace; a suggestion text that differs
                // from the part to replace, ignoring case, is also overridden by it.
                if (span.getIcon().id == cfg.viralLinkImageId) {
                    originalText = replacedString;
                } else if (originalText == null) {
                    if (span.isFromAppButton()) {
                        originalText = spannable.subSequence(start, end).toString();
                        if (cfg.makeNonTeltevikIconsSmart) {
                            Log.w(true, TAG, "No original text in app icon, although, making non Teltevik icons Smart. Phrase: " + span.getPhrase().toString());
                        }
                    } else {
                        Log.w(true, TAG, "No original text, using phrase part to replace: " + span.getPhrase().toString());
                        originalText = replacedString;
                    }
                } else {
                    if (!replacedString.equalsIgnoreCase(originalText)) {
                        Log.w(true, TAG, "Original text != part to replace. Orig: " + originalText + ". Part to replace: " + replacedString);
                        originalText = replacedString;
                    }
                }

                // Finds the sub-phrase inside the phrase to know where the whole phrase starts.
                // Example: phrase "i love you", part "love", image span at 10: index 2, phrase
                // start 8, and 4 chars follow the part.
                int indexOfreplacedPart = phraseName.indexOf(replacedString);

                int phraseStartIndex = start - indexOfreplacedPart;
                // A phrase that would start before the text is dropped, and the part to replace is
                // treated as the whole phrase.
                if (phraseStartIndex < 0) {
                    phraseName = replacedString;
                    phraseStartIndex = start;
                }

                int phraseNameLengthAfterReplacedPart = phraseName.length() - (replacedString.length() + indexOfreplacedPart);


                // Likewise when the rest of the phrase, counted from the span's end, would run
                // past the text; in both fallbacks phrase and sub-phrase start together.
                if (end + phraseNameLengthAfterReplacedPart > spannable.length()) {
                    phraseName = replacedString;
                    phraseStartIndex = start;
                }

                // Records phrase start, sub-phrase start, original text, phrase name and icon; the
                // encoder places the id sequence at the first and the delimiters around the
                // second.
                decoderResult.addIcon(phraseStartIndex, start, originalText, phraseName, span.getIcon());
            }
        }
        return decoderResult;
    }

    /**
     * Decodes a copy first; only when every marker sequence parsed without error are the deletions
     * and icons applied to the caller's editable, so one malformed sequence leaves the text
     * untouched.
     */
    private static TeltevikDecoderResult insertTeltevikIconsToTextEncodedAsInvisible(Context context, Editable editable, ISuggestionDisplayer suggestionDisplayer, IIconInfoDisplayer iconInfoDisplayer, ITeltevikTextContainer textContainer, JsonParser parser, final boolean useSmallIcons) {
        TeltevikDecoderResult result = decodeTeltevikMessageV2(editable, null);
        if (result.getError() != null) {
            Log.v(TAG, "Could not decode message as invisible because: " + result.getError().message, result.getError().exception);
        } else {
            decodeInternal(context, editable, suggestionDisplayer, iconInfoDisplayer, textContainer, parser, result, useSmallIcons);
        }
        return result;
    }

    /**
     * Applies a decode result to the live Editable: replays the marker deletions, adds a span for
     * each recorded icon, then covers plain emoji that have no span.
     */
    private static void decodeInternal(Context context, Editable editable, ISuggestionDisplayer suggestionDisplayer, final IIconInfoDisplayer iconInfoDisplayer, final ITeltevikTextContainer textContainer, JsonParser parser, TeltevikDecoderResult result, final boolean useSmallIcons) {

        // Deletions are replayed in recorded order; each pair was taken on the text left by the
        // ones before it, so another order would remove the wrong characters.
        if (result.getDeletes() != null && !result.getDeletes().isEmpty()) {
            for (Pair<Integer, Integer> delete : result.getDeletes()) {
                editable.delete(delete.first, delete.second);
            }
        }
        // offset is how far the live text has drifted from the positions in the result as earlier
        // icons replaced text. Example: if the first icon turns "love" (4 chars) into a 2-char
        // unicode, offset becomes -2 and an icon recorded at 20 is placed at 18.
        int offset = 0;
        TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
        for (TeltevikDecoderIconData icon : result.getIcons()) {

            int startIndex = icon.subphraseStartIndex + offset;
            String replacementText = icon.replacementText;
            int endIndex = startIndex + replacementText.length();

            Boolean set = true;
            //safe position to put icon

            ITeltevikImageSpan[] imageSpans = editable.getSpans(startIndex, endIndex, ITeltevikImageSpan.class);
            // An image span wholly inside the target range is removed so the new one takes its
            // place; one reaching outside the range stops this icon from being placed at all.
            for (ITeltevikImageSpan span : imageSpans) {
                if (editable.getSpanStart(span) >= startIndex && editable.getSpanEnd(span) <= endIndex) {
                    editable.removeSpan(span);
                } else {
                    set = false;
                    break;
                }
            }

            if (set && icon.icon != null) {
                // The phrase is looked up by name in the global parser from
                // TeltevikPhraseReplacementData, not in the parser argument.
                Phrase phrase = TeltevikPhraseReplacementData.getDataParser().getPhraseByName(icon.phraseName);
                if (phrase == null) {
                    // Unknown phrase: a name shorter than 5 chars for an icon with an emoji
                    // fallback is swapped for the icon's primary phrase when that phrase is a full
                    // replacement, else the icon is skipped; any other unknown name gets a one-off
                    // phrase built from the name and the replacement text.
                    if (icon.icon.hasEmojiFallback() && icon.phraseName != null && icon.phraseName.length() < 5) {
                        if (icon.icon.primaryPhrase != null && icon.icon.primaryPhrase.isFullReplacement()) {
                            //Put the icon's primary phrase in place of the unknown one.
                            phrase = icon.icon.primaryPhrase;
                            String phraseName = icon.icon.primaryPhrase.getName();
                            editable.replace(startIndex, endIndex, phraseName);
                            // The live text changed by the new name's length minus the old range,
                            // e.g. 2 chars replaced by a 4-char name add 2 to offset.
                            offset -= (endIndex - startIndex);
                            offset += phraseName.length();
                        } else {
                            Log.w(true, TAG, "Icon with emoji fallback doesn't have a full replacement phrase . Id: " + icon.icon.id);
                            continue;
                        }
                    } else {
                        Log.i(TAG, "received phrase name which is not present in the map: " + icon.phraseName + " Map version: " + parser.getKeywordsVersion());
                        phrase = new PhraseWithPartToReplace(icon.phraseName, icon.replacementText, icon.icon);
                    }
                }
                // Placed with expectUnicode false, so the recorded replacement text is swapped for
                // the icon's unicode and the length change is added to offset; a suggestion span
                // is added only when the config makes non-Teltevik icons smart.
                offset += insertTeltevikIconToText(context, editable, icon.icon, startIndex, phrase, suggestionDisplayer, iconInfoDisplayer, textContainer, parser, false, config.makeNonTeltevikIconsSmart, useSmallIcons, false, false);
            }
        }

        // The whole text is scanned afterwards for emoji that the markers did not cover.
        handleUncoveredEmoji(editable, 0, editable.length(), parser, context, suggestionDisplayer, iconInfoDisplayer, textContainer, useSmallIcons, null);

        AnalyticsReporter.isInitialized();
    }

    /**
     * Fixes uncovered emoji and emoji varients, i.e. emoji in the text which are not covered by an icon span.
     *
     * @return true if an icon was inserted
     */
    static boolean handleUncoveredEmoji(Editable editable, int startIndex, int endIndex, JsonParser parser, Context context, ISuggestionDisplayer suggestionDisplayer, IIconInfoDisplayer iconInfoDisplayer, ITeltevikTextContainer textContainer, boolean useSmallIcons, UUID uuid) {
        // Returns true once any icon was added. The scan runs from startIndex to endIndex, moved
        // outward first so it never begins or ends inside a surrogate pair.
        boolean result = false;
        // A start on the low half of a pair moves back one char to take in the high half, e.g. a
        // start of 5 on a low surrogate begins at 4.
        if (startIndex > 0 && endIndex > startIndex && Character.isLowSurrogate(editable.charAt(startIndex))) {//to cover emoji varient test
            startIndex--;
        }
        // An end just after a high surrogate moves forward one char to take in its low half.
        if (endIndex > 0 && endIndex < editable.length() && Character.isHighSurrogate(editable.charAt(endIndex - 1))) {
            endIndex++;
        }
        TeltevikPrivateConfig cfg = TeltevikPrivateConfig.getInstance();
        int inc;
        // inc is how many chars the match at i consumed: one or two for a single code point, more
        // when a second code point or a variant selector joins it.
        for (int i = startIndex; i < endIndex; i += inc) {
            IconData icon = null;
            inc = 0;
            if (0 == inc) {
                int cp = Character.codePointAt(editable, i);
                inc = Character.charCount(cp);
                //might be character, so checking for > 255
                if (cp > 255) {
                    icon = parser.getEmoji(cp);
                }
                boolean isSurrogate = false;
                int cp2 = -1;
                // When no single-code-point emoji matched, the next code point is tried with it as
                // a two-code-point emoji, and both are consumed on a match.
                if (icon == null && i + inc < endIndex) {
                    cp2 = Character.codePointAt(editable, i + inc);
                    icon = parser.getEmoji(new int[]{cp, cp2});
                    if (icon != null) {
                        isSurrogate = true;
                        inc += Character.charCount(cp2);
                    }
                }
                // A following variant selector turns the match into its selector form; a form
                // missing from the parser is built from the plain icon and added to the parser, so
                // later scans find it directly, and the selector is consumed too.
                if (icon != null && i + inc < endIndex) {
                    int cp3 = Character.codePointAt(editable, i + inc);
                    if (cp3 == EmojiWithVarientSelector.EMOJI_VARIENT_SELECTOR) {
                        IconData t = icon;
                        if (isSurrogate) {
                            icon = parser.getEmojiWithVarientSelector(new int[]{cp, cp2});
                        } else {
                            icon = parser.getEmojiWithVarientSelector(cp);
                        }
                        if (icon == null) {
                            icon = new EmojiWithVarientSelector(t);
                            parser.addEmojiWithVarientSelector(icon);
                        }
                        inc += Character.charCount(cp3);
                    }
                }
            }
            if (icon != null) {
                boolean isCovering = false;
                // Spans that only touch the match at either edge are ignored; any other image span
                // over these chars means the emoji is already drawn, and it is left alone.
                ITeltevikImageSpan[] spans = editable.getSpans(i, i + inc, ITeltevikImageSpan.class);
                if (spans != null && spans.length > 0) {
                    for (ITeltevikImageSpan span : spans) {
                        int startSpan = editable.getSpanStart(span);
                        int endSpan = editable.getSpanEnd(span);
                        if (startSpan == i + inc || endSpan == i) {
                            //do nothing
                        } else {
                            isCovering = true;
                        }
                    }
                }
                //no need for correction if an icon is already covering
                if (!isCovering && icon.primaryPhrase != null && icon.primaryPhrase.isFullReplacement()) {
                    // With expectUnicode true the emoji chars stay and only spans are added,
                    // measured by the icon's unicode; the icon is marked as from the app button,
                    // which makes encodeInternal keep the chars under the span as original text.
                    insertTeltevikIconToText(context, editable, icon, i, icon.primaryPhrase, suggestionDisplayer, iconInfoDisplayer, textContainer, parser, false, cfg.makeNonTeltevikIconsSmart, useSmallIcons, true, true);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Used only inside debug log messages. Returns the part of text at start with the length of
     * expected, or expected itself, with an error logged, when that part differs ignoring case or
     * cannot be taken because the range falls outside text or an argument is null.
     */
    private static String safeSubstring(String text, int start, String expected) {
        String s;
        try {
            s = text.substring(start, start + expected.length());
            if (!s.equalsIgnoreCase(expected)) {
                throw new Exception("Expected != substring. Expected: " + expected + ". Substring: " + s);
            }
        } catch (Throwable e) {
            Log.e(true, TAG, "Error in safe substring. Text: " + text + ". start: " + start + " . Length: " + (expected == null ? "NULL" : expected.length()) + ". Expected: " + expected);
            s = expected;
        }
        return s;
    }

    /**
     * Returns an encoded version of the message.
     */
    private static String encodeTeltevikMessageV2(TeltevikDecoderResult decoderResult, boolean forceDoNotReplacePhraseWithEmoji, boolean justBringBackOriginalText) {

        // Starts from the plain copy in the decoder result; positions in each icon record refer to
        // it, and offset maps them onto the string as it grows.
        String result = decoderResult.getMessage().toString();

        TeltevikPrivateConfig cfg = TeltevikPrivateConfig.getInstance();
        Log.d(TAG, "Encoding message: " + result);

        Log.d(TAG, "Encoding message params: cfg.encodeEmojisWithEmojiUnicode: " + cfg.encodeEmojisWithEmojiUnicode + ". cfg.encodeIconsWithEmojiReplacementWithEmojiUnicode: " + cfg.encodeIconsWithEmojiReplacementWithEmojiUnicode + ". forceDoNotReplacePhraseWithEmoji: " + forceDoNotReplacePhraseWithEmoji + ". justBringBackOriginalText: " + justBringBackOriginalText);

        if (!decoderResult.getIcons().isEmpty()) {
            // offset is the total length added to result ahead of the current icon so far: id
            // sequences, delimiters and text length changes.
            int offset = 0;
            for (TeltevikDecoderIconData icon : decoderResult.getIcons()) {
                String phraseName = icon.phraseName;
                String replacedString = icon.replacementText;

                IconData iconData = icon.icon;
                if (iconData != null) {

                    int offsetToAdd = 0;
                    Log.d(TAG, "Encoding icon: " + icon + ". Offset: " + offset + ". Message: " + result);
                    // Emoji icons stay as their unicode with no markers when the config encodes
                    // emoji as unicode, unless forced; offset is unchanged because the text was
                    // not touched.
                    if (icon.icon.isEmoji && cfg.encodeEmojisWithEmojiUnicode && !forceDoNotReplacePhraseWithEmoji) {
                        Log.d(TAG, "Leaving emoji as is: " + safeSubstring(result, icon.subphraseStartIndex + offset, icon.icon.getUnicodeRepresentation()));
                        continue;
                    } else {
                        // An icon with an emoji fallback likewise keeps its unicode in the text;
                        // only phraseName is rewritten so its sub-phrase is that unicode, keeping
                        // the phrase length in step with the text for the closing delimiter. Bad
                        // indices skip this icon and it gets no markers.
                        if (icon.icon.hasEmojiFallback() && cfg.encodeIconsWithEmojiReplacementWithEmojiUnicode && !forceDoNotReplacePhraseWithEmoji) {
                            String emojiUnicode = icon.icon.getUnicodeRepresentation();

                            // Sub-phrase position inside the phrase, e.g. a phrase at 8 and a
                            // sub-phrase at 10 give 2.
                            int subphraseInsidePhraseIndex = icon.subphraseStartIndex - icon.phraseStartIndex;

                            try {
                                phraseName = replaceAtLocation(phraseName, subphraseInsidePhraseIndex, replacedString.length(), emojiUnicode);
                                Log.d(TAG, "Converting subphrase to emoji unicode: Phrase name: " + phraseName + ". Part to replace: " + replacedString + ". Emoji unicode: " + emojiUnicode + ". Emoji unicode there: " + safeSubstring(result, icon.subphraseStartIndex + offset, emojiUnicode));
                                replacedString = emojiUnicode;
                            } catch (StringIndexOutOfBoundsException ex) {
                                Log.e(true, TAG, "Caught a StringIndexOutOfBoundsException. PN: " + phraseName + ". RS: " + replacedString + ". phrase index: " + icon.phraseStartIndex + ". Subphrase index: " + icon.subphraseStartIndex, ex);
                                continue;
                            }
                        } else {
                            // Otherwise the icon's unicode is swapped back for the original text;
                            // e.g. "love" over a 2-char unicode gives offsetToAdd +2. It joins
                            // offset only at the end, since every marker position for this icon is
                            // computed from a recorded start at or before the sub-phrase, which
                            // this replacement does not move.
                            String replacementUnicode = icon.icon.getUnicodeToReplaceText();

                            Log.d(TAG, "Replacing emoji unicode back to text. Unicode: " + replacementUnicode + ". text: " + replacedString + ". Actual string there: " + safeSubstring(result, icon.subphraseStartIndex + offset, replacementUnicode));

                            result = replaceAtLocation(result, icon.subphraseStartIndex + offset, replacementUnicode.length(), replacedString);
                            offsetToAdd -= replacementUnicode.length();
                            offsetToAdd += replacedString.length();
                        }
                    }

                    // In restore-only mode no markers are added: the loop only keeps offset in
                    // step with the restored text.
                    if (justBringBackOriginalText) {
                        offset += offsetToAdd;
                        continue;
                    }

                    // The id is written in the configured radix, led by one length digit holding
                    // the chunk count minus one, and zero-padded to fill whole chunks. Example
                    // with radix 8 and chunk size 4: id 100 is "144", needs 1 chunk and becomes
                    // "0144"; id 1000 is "1750", needs 2 chunks, is padded to "0001750" and
                    // becomes "10001750".
                    String iconIdString = Integer.toString(icon.icon.id, TeltevikPrivateConfig.getInstance().decoderRadix);
                    //The +1 is to add the length bit string.
                    int numberOfNeededChunks = (int) Math.ceil((float) (iconIdString.length() + 1) / TeltevikPrivateConfig.getInstance().decoderChunkSize);
                    int maxPossibleChunks = TeltevikPrivateConfig.getInstance().decoderRadix;
                    String lengthBit = Integer.toString(numberOfNeededChunks - 1, TeltevikPrivateConfig.getInstance().decoderRadix);
                    // One length digit holds at most radix values, so an id needing more chunks is
                    // logged as an error; encoding still goes on.
                    if (numberOfNeededChunks > maxPossibleChunks) {
                        Log.e(true, TAG, "Id is too long: " + iconIdString);
                    }

                    int sequenceLength = numberOfNeededChunks * TeltevikPrivateConfig.getInstance().decoderChunkSize;

                    //append 0 padding if needed
                    for (int i = iconIdString.length(); i < sequenceLength - 1; i++) {
                        iconIdString = '0' + iconIdString;
                    }
                    iconIdString = lengthBit + iconIdString;

                    String[] codepointStrings = TeltevikPrivateConfig.getInstance().decoderCodepointStrings;
                    // Each digit is mapped to the configured codepoint string at its value; the
                    // decoder reads the length digit as a single char and counts the sequence in
                    // chars, so a message only decodes when each codepoint string is one char
                    // long.
                    for (int i = 0; i < TeltevikPrivateConfig.getInstance().decoderRadix; i++) {
                        iconIdString = iconIdString.replace(Integer.toString(i, TeltevikPrivateConfig.getInstance().decoderRadix), codepointStrings[i]);
                    }

                    // After the four insertions the phrase reads: id sequence, text before the
                    // sub-phrase, delimiter, sub-phrase, delimiter, rest of the phrase, delimiter.
                    // The id sequence goes at the phrase start.
                    result = insertToString(result, iconIdString, icon.phraseStartIndex + offset);

                    offset += iconIdString.length();
                    String delimiter = TeltevikPrivateConfig.getInstance().delimiterString;
                    // Each later position includes the offset grown by the marks just inserted,
                    // since they now sit ahead of it in result.
                    result = insertToString(result, delimiter, icon.subphraseStartIndex + offset);
                    offset += delimiter.length();
                    // replacedString is the text now standing in the sub-phrase, restored original
                    // or kept unicode, so this delimiter lands right after it.
                    result = insertToString(result, delimiter, icon.subphraseStartIndex + offset + replacedString.length());
                    offset += delimiter.length();
                    // phraseName matches the phrase as it now stands in result, so with the id and
                    // both earlier delimiters in offset this lands right after the phrase.
                    result = insertToString(result, delimiter, icon.phraseStartIndex + offset + phraseName.length());
                    offset += delimiter.length();

                    // Only now is this icon's own length change carried into the positions of the
                    // icons after it.
                    offset += offsetToAdd;
                } else {
                    Log.e(true, TAG, "No icon id found for icon: " + icon);
                }
            }
            Log.d(TAG, "Returning encoded message: " + result);
        } else {
            Log.d(TAG, "No icons to encode. Returning");
        }


        return result;
    }

    /**
     * Returns str with charCount chars at index replaced by stringToInsert, e.g. ("abcdef", 2, 2,
     * "X") gives "abXef". Indices outside the string throw StringIndexOutOfBoundsException, which
     * the encoder catches in its emoji-fallback branch.
     */
    protected static String replaceAtLocation(String str, int index, int charCount, String stringToInsert) {
        String beforeRemove = str.substring(0, index);
        String afterRemove = str.substring(index + charCount);

        return beforeRemove + stringToInsert + afterRemove;
    }

    /**
     * Inserts without removing anything; a position outside 0 to the length throws.
     */
    private static String insertToString(String source, String insert, int position) {
        String before = source.substring(0, position);
        String after = source.substring(position);

        return before + insert + after;
    }

    /**
     * Finds and strips marker sequences one at a time, recording each deletion and each icon in
     * result. Ends when no codepoint string is left, or at the first error, which is stored in
     * result and keeps the icons found before it.
     */
    private static TeltevikDecoderResult decodeTeltevikMessageV2(Editable message, TeltevikDecoderResult result) {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);

        if (result == null) {
            result = new TeltevikDecoderResult(message);
        }
        // Each pass copies the current message, so the deletes recorded in a pass are positions in
        // that pass's progressively shortened copy; setMessage hands the shortened text to the
        // next pass.
        while (true) {
            Editable editable = Editable.Factory.getInstance().newEditable(result.getMessage());
            String messageString = editable.toString();
            // The earliest occurrence of any codepoint string is taken as the length digit.
            int iconIdSequenceLocation = indexOfAny(messageString, TeltevikPrivateConfig.getInstance().decoderCodepointStrings);

            if (iconIdSequenceLocation >= 0) {
                //The first char is the length bit, followed by the icon id chars
                String lengthBitString = messageString.substring(iconIdSequenceLocation, iconIdSequenceLocation + 1);
                // Chunk count is the length digit plus one; the sequence spans chunks times chunk
                // size chars, length digit included, as the encoder built it.
                int lengthBit = parseUnicodeCharsToInt(result, lengthBitString) + 1;
                int sequenceLength = lengthBit * TeltevikPrivateConfig.getInstance().decoderChunkSize;
                int encodeSequenceLocationEnd = iconIdSequenceLocation + sequenceLength;

                if (messageString.length() < encodeSequenceLocationEnd) {
                    result.setError("Received editable with sequence end out of the string: " + editable.toString());
                    break;
                }

                // The id chars follow the length digit; leading zero padding parses away.
                String encodingString = messageString.substring(iconIdSequenceLocation + 1, encodeSequenceLocationEnd);

                int iconId = parseUnicodeCharsToInt(result, encodingString);
                if (result.getError() != null)
                    break;

                // A negative id, such as the -1 returned for an empty id string, is an error.
                if (iconId < 0) {
                    result.setError("Length < 0:" + editable);
                    break;
                }
                int startPhraseIndex = iconIdSequenceLocation;
                // Editable.delete returns the same object, so editable1 to editable4 are one text
                // edited step by step; after the id is removed the phrase starts where the id was.
                Editable editable1 = editable.delete(iconIdSequenceLocation, encodeSequenceLocationEnd);
                result.addDelete(iconIdSequenceLocation, encodeSequenceLocationEnd);

                String delimiter = TeltevikPrivateConfig.getInstance().delimiterString;

                int startSubphraseIndex = editable1.toString().indexOf(delimiter);

                if (startSubphraseIndex == -1) {
                    result.setError("Could not find startSubphrase:" + editable1);
                    break;
                }

                // Each removed delimiter shifts the later text left by one, so the next indexOf
                // finds the following delimiter at its new position.
                Editable editable2 = editable1.delete(startSubphraseIndex, startSubphraseIndex + 1);
                result.addDelete(startSubphraseIndex, startSubphraseIndex + 1);
                int endSubphraseIndex = editable2.toString().indexOf(delimiter);
                if (endSubphraseIndex == -1) {
                    result.setError("Could not find endSubphrase:" + editable2);
                    break;
                }

                // For the viral link id the text between the sub-phrase delimiters is removed too,
                // and the end delimiter is then found again at the sub-phrase start.
                if (iconId == TeltevikPrivateConfig.getInstance().viralLinkImageId) {
                    editable2 = editable2.delete(startSubphraseIndex, endSubphraseIndex);
                    result.addDelete(startSubphraseIndex, endSubphraseIndex);
                    endSubphraseIndex = editable2.toString().indexOf(delimiter);
                    if (endSubphraseIndex == -1) {
                        result.setError("Could not find endSubphrase:" + editable2);
                        break;
                    }
                }
                Editable editable3 = editable2.delete(endSubphraseIndex, endSubphraseIndex + 1);
                result.addDelete(endSubphraseIndex, endSubphraseIndex + 1);

                int endPhraseIndex = editable3.toString().indexOf(delimiter);
                if (endPhraseIndex == -1) {
                    result.setError("Could not find endPhrase:" + editable3);
                    break;
                }
                Editable editable4 = editable3.delete(endPhraseIndex, endPhraseIndex + 1);
                result.addDelete(endPhraseIndex, endPhraseIndex + 1);

                // The viral link adds no icon; its stripped text becomes the message and the loop
                // goes on.
                if (iconId == TeltevikPrivateConfig.getInstance().viralLinkImageId) {
                    result.setMessage(editable4);
                    continue;
                }

                // Both ranges refer to the text with all of this sequence's markers removed, which
                // is also the message the next pass starts from.
                String replacementText = editable4.subSequence(startSubphraseIndex, endSubphraseIndex).toString();
                String phraseName = editable4.subSequence(startPhraseIndex, endPhraseIndex).toString();

                // An id the parser does not know still yields an icon: a placeholder of family
                // "Unknown" whose primary phrase is the decoded phrase name.
                IconData icon = TeltevikPhraseReplacementData.getDataParser().getIconById(iconId);
                if (icon == null) {
                    Log.v(TAG, "Could not find icon and phrase definitions for icon id: " + iconId + ". So, creating new ones. Message: " + editable4);
                    icon = new IconData(iconId, "Unknown", false, null, false, null);
                    Phrase primaryPhrase = new Phrase(phraseName, icon);
                    icon.primaryPhrase = primaryPhrase;
                }

                // The phrase name is lowercased as in encodeInternal; the replacement text keeps
                // its case.
                result.addIcon(startPhraseIndex, startSubphraseIndex, replacementText, phraseName.toLowerCase(Locale.US), icon);
                result.setMessage(editable4);

            } else {
                break;
            }
        }

        AnalyticsReporter.isInitialized();
        return result;
    }

    /**
     * Returns the lowest index at which any non-null search string occurs in str, or -1 when none
     * occurs or either argument is null; an empty search string matches at 0.
     */
    private static int indexOfAny(String str, String[] searchStrs) {
        if ((str == null) || (searchStrs == null)) {
            return INDEX_NOT_FOUND;
        }

        int sz = searchStrs.length;

        // String's can't have a MAX_VALUEth index.
        int ret = Integer.MAX_VALUE;

        int tmp = 0;
        for (int i = 0; i < sz; i++) {
            String search = searchStrs[i];
            if (search == null)
                continue;
            tmp = str.indexOf(search);
            if (tmp == INDEX_NOT_FOUND)
                continue;

            if (tmp < ret)
                ret = tmp;
        }

        return (ret == Integer.MAX_VALUE) ? INDEX_NOT_FOUND : ret;
    }

    /**
     * Null counts as empty, as does a zero-length sequence.
     */
    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    /**
     * Maps each codepoint string back to its digit and parses the digits in the configured radix.
     * An empty string gives -1 with no error; text that does not parse, including values beyond
     * int range, gives -1 with an error set on decoderResult.
     */
    private static int parseUnicodeCharsToInt(TeltevikDecoderResult decoderResult, String source) {
        String baseDecoderRadixString = source;
        int decoderRadix = TeltevikPrivateConfig.getInstance().decoderRadix;
        String[] codepointStrings = TeltevikPrivateConfig.getInstance().decoderCodepointStrings;

        for (int i = 0; i < decoderRadix; i++) {
            baseDecoderRadixString = baseDecoderRadixString.replace(codepointStrings[i], Integer.toString(i, decoderRadix));
        }

        Integer result = -1;
        if (baseDecoderRadixString.length() > 0) {
            try {
                result = Integer.valueOf(baseDecoderRadixString, decoderRadix);
            } catch (NumberFormatException ex) {
                decoderResult.setError("Could not parse chars to int: " + source, ex);
            }
        }

        return result;
    }

    /**
     * Gives the plain text with each icon's unicode replaced by its original text and no markers:
     * forced mode also turns emoji icons back into text, and restore-only mode skips the id
     * sequences and delimiters.
     */
    static String getOriginalString(Context context, Spannable source) {
        TeltevikStatics.makeSureTeltevikIsInitialized(false);

        TeltevikDecoderResult decoderResult = encodeInternal(source);
        return encodeTeltevikMessageV2(decoderResult, true, true);
    }

    /**
     * Removes icon-info spans only; image, suggestion and word-marker spans stay.
     */
    private static void removeAllTextViewSpecificSpans(Spannable spannable) {
        ITeltevikIconInfoSpan[] spans = spannable.getSpans(0, spannable.length(), ITeltevikIconInfoSpan.class);
        if (spans != null && spans.length != 0) {
            for (ITeltevikIconInfoSpan span : spans) {
                spannable.removeSpan(span);
            }
        }
    }

    /**
     * Removes word-marker and suggestion spans; image and icon-info spans stay.
     */
    private static void removeAllEditTextSpecificSpans(Spannable spannable) {
        TeltevikWordMarkerSpan[] bcSpans = spannable.getSpans(0, spannable.length(), TeltevikWordMarkerSpan.class);
        if (bcSpans != null && bcSpans.length != 0) {
            for (TeltevikWordMarkerSpan span : bcSpans) {
                spannable.removeSpan(span);
            }
        }

        TeltevikSuggestionSpan[] sSpans = spannable.getSpans(0, spannable.length(), TeltevikSuggestionSpan.class);
        if (sSpans != null && sSpans.length != 0) {
            for (TeltevikSuggestionSpan span : sSpans) {
                spannable.removeSpan(span);
            }
        }
    }

    /**
     * Removes word-marker, suggestion and image spans over the whole text; icon-info spans are not
     * among them and stay.
     */
    static void removeAllTeltevikSpans(Spannable spannable) {
        TeltevikWordMarkerSpan[] bcSpans = spannable.getSpans(0, spannable.length(), TeltevikWordMarkerSpan.class);
        if (bcSpans != null && bcSpans.length != 0) {
            for (TeltevikWordMarkerSpan span : bcSpans) {
                spannable.removeSpan(span);
            }
        }
        TeltevikSuggestionSpan[] sSpans = spannable.getSpans(0, spannable.length(), TeltevikSuggestionSpan.class);
        if (sSpans != null && sSpans.length != 0) {
            for (TeltevikSuggestionSpan span : sSpans) {
                spannable.removeSpan(span);
            }
        }
        ITeltevikImageSpan[] iSpans = spannable.getSpans(0, spannable.length(), ITeltevikImageSpan.class);
        if (iSpans != null && iSpans.length != 0) {
            for (ITeltevikImageSpan span : iSpans) {
                spannable.removeSpan(span);
            }
        }
    }

}
