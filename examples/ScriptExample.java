import com.g1.cdq.util.script.GroovyScriptFactory;
import com.g1.dcg.stage.script.Script;

import java.util.HashMap;
import java.util.Map;

/**
 * Args: groovy-source [name=value ...]. Compiles the source with those bindings, runs it and prints
 * the result and the bindings after the run.
 */
public class ScriptExample {

	public static void main(String[] args) throws Exception {
		Map<String, Object> bindings = new HashMap<>();
		// Bindings start at the second argument. Values stay strings, so "n=2" binds the string
		// "2", not a number.
		for (int i = 1; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			bindings.put(pair[0], pair[1]);
		}
		Script script = new GroovyScriptFactory().newScript(args[0], bindings);
		System.out.println("Result: " + script.run());
		System.out.println("Bindings: " + script.getBindings());
	}
}
