/*
 * Tests GroovyScriptFactory: a script's value comes from its current bindings, later bind calls
 * reach the next run, getBindings is a read-only view, cleared bindings fail at run time and bad
 * source fails in newScript.
 */
package com.g1.cdq.util.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.g1.dcg.stage.script.Script;
import com.g1.dcg.stage.script.ScriptException;

import groovy.lang.MissingPropertyException;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GroovyScriptFactoryTest {

	private final GroovyScriptFactory factory = new GroovyScriptFactory();

	@Test
	void scriptRunsToItsValueWithTheGivenBindings() throws ScriptException {
		Script script = factory.newScript("a * b", Map.of("a", 6, "b", 7));
		// Groovy multiplies the two Integers to the Integer 42, which equals the boxed 42 here.
		assertEquals(42, script.run());
	}

	@Test
	void laterBindingsReachTheNextRunAndShowInReadOnlyView() throws ScriptException {
		Script script = factory.newScript("greeting + ', ' + name", Map.of("greeting", "Hello", "name", "Ann"));
		Map<String, Object> bindings = new HashMap<>();
		bindings.put("greeting", "Hi");
		script.bind(bindings);
		script.bind("name", "Bob");
		assertEquals("Hi, Bob", script.run());
		assertEquals(Map.of("greeting", "Hi", "name", "Bob"), script.getBindings());
		assertThrows(UnsupportedOperationException.class, () -> script.getBindings().put("name", "Cy"));
	}

	@Test
	void runAfterClearBindingsMissesTheVariable() throws ScriptException {
		Script script = factory.newScript("x + 1", Map.of("x", 1));
		script.clearBindings();
		// Neither newScript nor clearBindings fails; the missing x shows up only when the script
		// runs.
		assertThrows(MissingPropertyException.class, script::run);
	}

	@Test
	void emptyOrBrokenSourceGivesScriptException() {
		// Both calls pass null bindings; the test expects ScriptException rather than a raw Groovy
		// error.
		assertThrows(ScriptException.class, () -> factory.newScript("", null));
		assertThrows(ScriptException.class, () -> factory.newScript("1 +* (", null));
	}
}
