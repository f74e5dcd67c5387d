package com.teltevik;

/**
 * Marks text that must not get phrase markers (one of the configured ignore phrases).
 */
public class TeltevikIgnorePhraseSpan {
}
