/*
 * Compiles Groovy source into a script class with a new class loader, creates an instance of it,
 * gives that instance a fresh Binding filled from the supplied map, and wraps it as a
 * GroovyScript. newScript drives these steps in that order and turns any exception from them into
 * a ScriptException.
 */
package com.g1.cdq.util.script;

import com.g1.dcg.stage.script.Script;
import com.g1.dcg.stage.script.ScriptException;
import com.g1.dcg.stage.script.ScriptFactory;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;

import java.util.Iterator;
import java.util.Map;

/**
 * Groovy implementation of {@link ScriptFactory}.
 */
public class GroovyScriptFactory implements ScriptFactory {

	@Override
	@SuppressWarnings("unchecked")
	public Script newScript(String scriptString, Map<String, Object> bindings) throws ScriptException {
		try {
			// A null or empty source makes createGroovyScriptClass throw IllegalArgumentException,
			// which the catch below rewraps as ScriptException like every other failure.
			Class scriptClass = createGroovyScriptClass(scriptString);
			return createScript(scriptClass, bindings);
		} catch (Exception e) {
			throw new ScriptException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private Binding createBinding(Map<String, Object> values) {
		Binding bind = new Binding();
		if (values != null) {
			Iterator<String> iter = values.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				Object value = values.get(key); 
				bind.setVariable(key, value);
			}
		}
		return bind;
	}

	/**
	 * Each call builds its own script instance and Binding, so two scripts made from the same
	 * class share no variables.
	 */
	protected Script createScript(Class scriptClass, Map bindings) throws InstantiationException, IllegalAccessException {
		groovy.lang.Script script = (groovy.lang.Script) scriptClass.newInstance();
		script.setBinding(this.createBinding(bindings));
		return new GroovyScript(script);
	}

	public static Class createGroovyScriptClass(String script) throws Exception {
		if (script == null || script.isEmpty())
			throw new IllegalArgumentException("Groovy script cannot be null or empty");

		// The loader's parent is this class's loader, so the compiled script can resolve classes
		// that this code can see; try-with-resources closes the loader once parsing returns.
		try (GroovyClassLoader gcl = new GroovyClassLoader(
				GroovyScriptFactory.class.getClassLoader())) {
			return gcl.parseClass(script);
		}
	}

}
