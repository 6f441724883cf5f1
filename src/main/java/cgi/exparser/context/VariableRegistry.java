/*
 * Maps variable names to evaluatables under the registry's resource keys, fills misses from a
 * pluggable resolver and keeps what the resolver returns for later lookups.
 */
package cgi.exparser.context;

import cgi.exparser.VariableResolver;
import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.HasName;
import cgi.exparser.lang.ParserException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VariableRegistry <C> extends AbstractRegistry {
	private VariableResolver <C> variableResolver;
	private Map <String, Evaluatable<C>> variableMap = new ConcurrentHashMap <>();
	
	VariableRegistry (LangRegistryConfig registryConfig){
		setRegistryConfig(registryConfig);
	}
	
	/**
	 * An explicit registration wins. On a miss the resolver is asked through computeIfAbsent and
	 * receives the built resource key, not the raw name, so its answer is cached and later lookups
	 * skip it. A null answer is not stored, since ConcurrentHashMap keeps no null mappings, and it
	 * raises ParserException, as does a missing resolver.
	 */
	public Evaluatable <C> lookup(String name){
		String resourceKey = buildResourceMapKey(name);
		Evaluatable <C> variable = variableMap.get (resourceKey);
		if (variable == null) {
			if (variableResolver == null) throw new ParserException ("Variable resolver is not set");
			variable  = variableMap.computeIfAbsent(resourceKey, variableResolver::lookup );
			if (variable == null)
				throw new ParserException("Can't resolve variable: " + name);
		} 
		return variable;
	}
	
	public void registerVariable (String name, Evaluatable<C> variable) {
		// Named variables are told the name they were registered under; registering the same key
		// again replaces the earlier entry.
		if (variable instanceof HasName) ((HasName)variable).setName(name);
		String resourceKey = buildResourceMapKey(name);
		variableMap.put(resourceKey, variable);
	}

	public void setVariableResolver (VariableResolver <C> variableResolver) {
		this.variableResolver = variableResolver;
	}
}
