package com.g1.dcg.stage.script;

import java.util.Map;

/**
 * Compiles script source into a {@link Script} with the given initial bindings.
 */
public interface ScriptFactory {

	/**
	 * Empty or unparsable source throws ScriptException. The tests pass null bindings.
	 */
	Script newScript(String scriptString, Map<String, Object> bindings) throws ScriptException;
}
