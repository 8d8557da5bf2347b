package com.g1.dcg.stage.script;

import java.util.Map;

/**
 * A compiled script whose bindings are the variables its next run sees.
 */
public interface Script {

	/**
	 * Returns the script's value: "a * b" with a=6 and b=7 gives 42.
	 */
	Object run();

	void bind(Map bindings);

	void bind(String name, Object value);

	void clearBindings();

	Map getBindings();
}
