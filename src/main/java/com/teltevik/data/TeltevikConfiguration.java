package com.teltevik.data;

/**
 * Holds the verbosity levels used by the logs, analytics and Google Analytics filters. The order
 * matters: a level is reported when the configured level's ordinal is at or below it.
 */
public class TeltevikConfiguration {

	public enum Verbosity {
		Verbose,
		Debug,
		Statistical,
		Info,
		Billing,
		Warning,
		Error
	}
}
