package com.teltevik;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.widget.EditText;

import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.JsonParser;
import com.teltevik.data.Phrase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adds marker and suggestion spans for phrases known to the JsonParser. Marker and suggestion
 * spans are only added over ranges that overlap no image span.
 */
class TeltevikMarkerInserter {
	private static final String TAG = "TeltevikMarkerInserter";
	public static final Map<Pattern, String> KEYWORDS = new HashMap<Pattern, String>();
	public static boolean sMapComplete = false;
	
	/**
	 * Go through the text. Look for words and phrases. For every phrase that has an icon, add suggestion and word marker spans.
	 * @param spannable
	 * @param suggestionDisplayer
	 * @param parser
	 * @param context
	 * @return true if a new marker was added, false otherwise
	 */
	static boolean addSuggestionMarkersToText(Spannable spannable, ISuggestionDisplayer suggestionDisplayer, JsonParser parser, Context context)
	{
		// When contextual suggestions are off, the text is left untouched, including any markers
		// already there.
		if (!TeltevikPrivateConfig.getInstance().contextualIconSuggestionsEnabled)
		{
			return false;
		}
		
		// remove all suggestion and word marker spans that do not intersect an image span.
		TeltevikMarkerInserter.removeAllSpansThatDoNotIntersectImageSpan(spannable,0,spannable.length(), TeltevikSuggestionSpan.class);
		TeltevikMarkerInserter.removeAllSpansThatDoNotIntersectImageSpan(spannable,0,spannable.length(), TeltevikWordMarkerSpan.class);
		
		// Offsets found in this lower-cased copy are applied to the spannable, so both must keep
		// the same length.
		String str = spannable.toString().toLowerCase(Locale.US);        
		// The pattern splits at every word boundary and before each non-word character, so runs of
		// punctuation become one-character tokens. For "hi, you" the tokens are "hi", ",", " ",
		// "you". Their lengths add up to the text length, which is how curIndex tracks offsets.
		String [] words = str.split("\\b|\\B(?=\\W)"); // split into words and the gaps between them
		String curPhrase = null;
		
		int curIndex = 0;
	
		boolean addedSpan = false;
		boolean ignorePhraseFound = false;
		
		// Starting at every word, check the phrases made of it and the following words
		
		HashSet<String> ignorePhrases = TeltevikPrivateConfig.getInstance().autoreplaceIgnorePhrases;
		
		// A phrase of N words spans N words plus the N-1 gaps between them, so up to 2N-1 tokens
		// are joined. With maxWordsInPhrase 3 that is 5 tokens, e.g. "a", " ", "b", " ", "c".
		int buffer = TeltevikPrivateConfig.getInstance().maxWordsInPhrase + TeltevikPrivateConfig.getInstance().maxWordsInPhrase - 1;
		int counter = 0;
		// Phrases starting at each token are tried shortest first, so a longer match found later
		// removes the shorter markers it fully covers.
		for(String phraseOrig : words)
		{
			StringBuilder phrase = new StringBuilder(phraseOrig);
			
			for (int i=0; i<buffer; i++)
			{
				int start = curIndex;
				if (i>0)
				{
					// counter is the index of phraseOrig in words, so counter+i is the i-th token
					// after it.
					if (counter+i>=words.length) 
					{
						//we reached the end of the string.
						break;
					}
					
					phrase.append(words[counter+i]); // append next word
				
					curPhrase = phrase.toString();
				}
				else
				{
					curPhrase = phrase.toString();
				}
				int end = start + curPhrase.length();
			
				// An ignore phrase is never looked up in the parser. The ignore span left here
				// makes any later phrase lying inside it see a bigger span, so no marker is added
				// there.
				if (ignorePhrases.contains(curPhrase))
				{
					ignorePhraseFound = true;
					//this is the ignore phrase. Need to remove any suggestion spans and word markers spans
					//in this range
					TeltevikMarkerInserter.removeAllSpansIfCompletelyInRange(spannable, start, end, TeltevikSuggestionSpan.class);
					TeltevikMarkerInserter.removeAllSpansIfCompletelyInRange(spannable, start, end, TeltevikWordMarkerSpan.class);
					
					TeltevikIgnorePhraseSpan ignoreSpan = new TeltevikIgnorePhraseSpan();
					spannable.setSpan(ignoreSpan, start, end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}				
				else
				{
					Phrase parsedPhrase = parser.getPhraseByName(curPhrase);
	
					if  (parsedPhrase !=null)
					{ 
						// The marker covers only the replaceable part of the phrase. For a phrase
						// starting at 10 with offset 2 and length 3, the marker spans 12..15.
						int offset = parsedPhrase.getIndexOfPartToReplaceInPhrase();
						start+=offset;
						end = start+parsedPhrase.getLengthOfPartToReplace();
						
						//check if the range intersect any image spans
						if (isRangeIntersectImageSpan(spannable, start, end))
						{
							// Moves on to the next, longer phrase from the same token, not to the
							// next token.
							continue;
						}
						
						// Delete any suggestion or ignore phrase spans if they intersect with a place where we want to put this marker.
						boolean biggerSpanExists = TeltevikMarkerInserter.removeAllSpansIfCompletelyInRange(spannable, start, end, TeltevikIgnorePhraseSpan.class);
						biggerSpanExists |= TeltevikMarkerInserter.removeAllSpansIfCompletelyInRange(spannable, start, end, TeltevikSuggestionSpan.class); //sugggestion spans could be of the same size range, so they will be removed
						
						// Delete any word marker spans if they intersect with the to be replace range
						biggerSpanExists |= TeltevikMarkerInserter.removeAllSpansIfCompletelyInRange(spannable, start, end, TeltevikWordMarkerSpan.class); 
						
						if (!biggerSpanExists)
						{
							String originalText = spannable.subSequence(start, end).toString();
							
							TeltevikSuggestionSpan aSpan = new TeltevikSuggestionSpan(parsedPhrase, suggestionDisplayer, originalText);
							// pass the text size of the edit text to the marker span
							TeltevikWordMarkerSpan aWordMarkerSpan = new TeltevikWordMarkerSpan(context, originalText, ((EditText)suggestionDisplayer).getTextSize());
							// SPAN_MARK_POINT is inclusive at both ends, so the word marker grows
							// with text typed at its edges, while the suggestion span below does
							// not.
							spannable.setSpan(aWordMarkerSpan, start, end,Spanned.SPAN_MARK_POINT);
							
							spannable.setSpan(aSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							addedSpan = true;
						}
					}
				}
			}
			curIndex +=phraseOrig.length();
			counter++;
		}
		
		// Ignore phrase spans are only needed while scanning, so remove them all
		if (ignorePhraseFound)
		{
			removeAllSpansIfCompletelyInRange(spannable, 0, spannable.length(), TeltevikIgnorePhraseSpan.class);
		}
		
		return addedSpan;
	}
	
	/** Add Suggestion markers for autoreplace to the given spannable
	 * @param spannable
	 * @param mentionsP
	 * @param ignore_p
	 * @param parser
	 * @return true if a new marker was added, false otherwise
	 */
	static boolean addSuggestionMarkersToText(Spannable spannable, Pattern mentionsP, HashSet<String> ignore_p, JsonParser parser)
	{
		// Autoreplace variant: ranges come from matches of mentionsP instead of word splitting.
		// The contextual-suggestions setting is not consulted. A null mentionsP adds nothing, and
		// a null ignore_p ignores no match.
		boolean addedSpan = false;
		
		if (mentionsP!=null)
		{
			if (ignore_p==null)
			{
				ignore_p = new HashSet<String>();
			}
			
			Matcher m = mentionsP.matcher(spannable);
				
			while (m.find()) 
			{
				int start = m.start();
				int end = m.end();
				
				// Matches are lower-cased before the ignore check and lookup, so ignore_p entries
				// only match in lower case.
				String word = (m.group()).toLowerCase(Locale.US) ;
				
				if (!ignore_p.contains(word))
				{
					Phrase parsedPhrase = parser.getPhraseByName(word);
					
					if (parsedPhrase == null) {
						// Check if it's because the version isn't correct or if it is something else
						if (!parser.getKeywordsVersion().equalsIgnoreCase("0.0")) {
							Log.w(true, TAG, "The word is set to be autoreplaced, but is not in the mapping. " + word + ". parser version: " +parser.getKeywordsVersion());
						}
						
						continue;
					}
					
					int offset = word.indexOf(parsedPhrase.getPartToReplace());
					start+= offset; //adjust start and end according to the word to replace (for example, in @hihi, the word to replace is hi, so start will have + 1 and end will have -1
					end = start + parsedPhrase.getPartToReplace().length();
				
					//check if the range intersect any image spans
					if (isRangeIntersectImageSpan(spannable, start, end))
					{
						continue;
					}
					
					// Delete any suggestion spans if they intersect with a place where we want to put this marker.
					// Delete any other Ignore span maker
					boolean biggerSpanExists = removeAllSpansIfCompletelyInRange(spannable, start, end, TeltevikSuggestionSpan.class);
					biggerSpanExists |= removeAllSpansIfCompletelyInRange(spannable, start, end, TeltevikIgnorePhraseSpan.class);
					
					
					if (!biggerSpanExists)
					{
						String originalText = spannable.subSequence(start, end).toString();
						
						TeltevikSuggestionSpan aSpan = new TeltevikSuggestionSpanForAutoreplace(parsedPhrase, null, originalText);
						try
						{
							spannable.setSpan(aSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						catch (IndexOutOfBoundsException e)
						{
							Log.e(true, TAG, "Error while setting suggestion span. Orig message: " + spannable + ". to lower: " + spannable.toString().toLowerCase(Locale.US) + ". Word: " + word + ". Start: " + start + ". End: " + end+ ". Spannable length: " + spannable.length() + ". Phrase: " + parsedPhrase);
						}
						addedSpan = true;
					}
				}
			}
		}
		
		return addedSpan;
	}
	
	
	@SuppressWarnings({ "static-method" })
	private static <T> void removeAllSpansThatDoNotIntersectImageSpan(Spannable spannable, int start, int end, Class<T> classType)
	{
		// Used to reset markers before a scan: spans of classType touching the range are removed
		// unless they overlap an image span.
		T [] spans = spannable.getSpans(start, end, classType);
		
		for (T span : spans)
		{
			RemoveSpanIfNotIntersectImageSpan(spannable, span);
		}
	}
	
	@SuppressWarnings("static-method")
	private static <T> boolean removeAllSpansIfCompletelyInRange(Spannable spannable, int start, int end, Class<T> classType)
	{
		//all spans that partially intersect with the range, 
		//but that are partially outside of the range are left! 
		//It's up to you to define a bigger range if you want to 
		//delete the partially intersecting spans.
		
		T [] spans = spannable.getSpans(start, end, classType);
		boolean spanOutsideOfRangeExists = false; //spans that are outside of the range are not deleted, but we'll return true if they exist. 
		
		for (T span : spans)
		{
			int spanStart = spannable.getSpanStart(span);
			int spanEnd = spannable.getSpanEnd(span);
			
			// A span exactly equal to the range counts as inside and is removed, which is how a
			// same-sized suggestion span gets replaced.
			if ((spanStart>=start) && (spanEnd<=end))
			{
				spannable.removeSpan(span);
			}
			else
			{
				spanOutsideOfRangeExists = true;
			}
		}
		
		return spanOutsideOfRangeExists;
	}
	
	private static void RemoveSpanIfNotIntersectImageSpan(Spannable spannable, Object span)
	{
		boolean SpansIntersect = isSpanIntersectImageSpan(spannable,span);
		if (!SpansIntersect)
		{
			spannable.removeSpan(span);
		}
	}
	
	private static boolean isSpanIntersectImageSpan(Spannable spannable, Object span)
	{
		int start = spannable.getSpanStart(span);
		int end = spannable.getSpanEnd(span);
		
		return isRangeIntersectImageSpan(spannable, start, end);
	}
	
	private static boolean isRangeIntersectImageSpan(Spannable spannable, int start, int end)
	{
		boolean SpansIntersect = false;
		ITeltevikImageSpan[] ImageSpans = spannable.getSpans(start, end, ITeltevikImageSpan.class);
		
		// Check whether any image span overlaps the range
		for (ITeltevikImageSpan imageSpan : ImageSpans)
		{
			int imageSpanStart = spannable.getSpanStart(imageSpan);
			int imageSpanEnd = spannable.getSpanEnd(imageSpan);
			
			
			// Strict comparison: an image span that only touches start or end does not count as
			// intersecting.
			if ((imageSpanStart < end) && (imageSpanEnd > start))
			{
				SpansIntersect = true;
			}
		}
		
		return SpansIntersect;
	}
}
