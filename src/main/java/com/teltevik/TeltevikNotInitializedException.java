package com.teltevik;

/**
 * Thrown when the library is used before Teltevik.init.
 */
public class TeltevikNotInitializedException extends RuntimeException {

	public TeltevikNotInitializedException() {
		super("Teltevik is not initialized. Call Teltevik.init(context) first.");
	}
}
