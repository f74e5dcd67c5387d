/*
 * Copies an existing IconData and builds its Unicode string with EMOJI_VARIENT_SELECTOR appended
 * after the stored codepoints.
 */
package com.teltevik;

public class EmojiWithVarientSelector extends IconData {
    static final int EMOJI_VARIENT_SELECTOR = Integer.parseInt("FE0F", 16);

    public EmojiWithVarientSelector(IconData icon) {
        super(icon);
    }

    @Override
    public String getUnicodeRepresentation() {
        // Gives null when no codepoint is set; otherwise one or two codepoints plus the selector,
        // so two or three codepoints.
        return firstEmojiCodepoint == EMPTY_EMOJI_CODEPOINT ? null :
            secondEmojiCodepoint == EMPTY_EMOJI_CODEPOINT ? new String(new int[] {firstEmojiCodepoint, EMOJI_VARIENT_SELECTOR}, 0, 2) :
                new String(new int[] {firstEmojiCodepoint, secondEmojiCodepoint, EMOJI_VARIENT_SELECTOR}, 0, 3);
    }

}
