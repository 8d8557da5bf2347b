/*
 * Wraps a compiled Groovy script behind the Script interface, so callers run it and read or change
 * its variables through the script's own Binding. Values written by either bind method stay in
 * that Binding across runs until clearBindings empties it.
 */
package com.g1.cdq.util.script;

import com.g1.dcg.stage.script.Script;

import groovy.lang.Binding;

import java.util.Collections;
import java.util.Map;

public class GroovyScript implements Script {

	private groovy.lang.Script script;
	
	public GroovyScript(groovy.lang.Script script) {
		this.script = script;
	}
	
	@Override
	public Object run() {
		return this.script.run();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void bind(Map bindings) {
		if (bindings != null) {
			Binding binding = script.getBinding();
			for (Object o : bindings.entrySet()) {
				Map.Entry entry = (Map.Entry)o;
				binding.setVariable((String)entry.getKey(), entry.getValue());
			}
			script.setBinding(binding);
		}
	}
	
	@Override
	public void clearBindings() {
		script.getBinding().getVariables().clear();
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map getBindings() {
		return Collections.unmodifiableMap(script.getBinding().getVariables());
	}

	@Override
	public void bind(String name, Object value) {
		Binding binding = script.getBinding();
		binding.getVariables().put(name, value);
		script.setBinding(binding);
	}
	
}
