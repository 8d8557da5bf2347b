package com.g1.dcg.stage.script;

/**
 * Raised when script source cannot be turned into a runnable script.
 */
public class ScriptException extends Exception {

	/**
	 * The message is the cause's toString(), or null for a null cause.
	 */
	public ScriptException(Throwable cause) {
		super(cause);
	}
}
