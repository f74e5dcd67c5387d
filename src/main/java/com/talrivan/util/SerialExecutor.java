package com.talrivan.util;

/**
 * Base of the app's serial executors (Init's sound and vibrate helpers, ImageHelper's image helper,
 * IMService's HTTP post executor). Each subclass defines its own Params, a TaskParams whose
 * constructor does the work on the calling thread, and an exe method that hands back the result.
 */
public abstract class SerialExecutor {

	/**
	 * Runs the task described by params.
	 */
	public abstract void execute(TaskParams params);

	/**
	 * The arguments of one task; each executor extends it with its own fields.
	 */
	public static class TaskParams {
		public TaskParams() {
		}
	}
}
