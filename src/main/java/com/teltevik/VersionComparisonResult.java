package com.teltevik;

/**
 * Result of comparing two versions: 1 newer, 0 equal, -1 older.
 */
public class VersionComparisonResult {

	public int result;

	public VersionComparisonResult(int result) {
		this.result = result;
	}
}
