/*
 * Maps method names to Method objects and fills misses from a MethodResolver on demand.
 * Registration names the method, passes AbstractMethod instances to a MethodConfigurer and stores
 * them under the normalized key. Lookup checks the map first, then asks the resolver and keeps its
 * answer, so the map serves both registered and resolved methods.
 */
package cgi.exparser.context;

import cgi.exparser.MethodResolver;
import cgi.exparser.lang.HasName;
import cgi.exparser.lang.ParserException;
import cgi.exparser.lang.methods.AbstractMethod;
import cgi.exparser.lang.methods.Method;
import cgi.exparser.lang.methods.MethodConfigurer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MethodRegistry<C> extends AbstractRegistry {

    private MethodResolver<C> methodResolver;
    /**
     * ConcurrentHashMap so computeIfAbsent resolves and stores a key atomically.
     */
    private final Map<String, Method<C>> methodRegistryMap = new ConcurrentHashMap<>();
    private final MethodConfigurer<C> methodConfigurer;

    MethodRegistry(LangRegistryConfig registryConfig, MethodConfigurer<C> methodConfigurer) {
        super();
        setRegistryConfig(registryConfig);
        this.methodConfigurer = methodConfigurer;
    }

    public Method<C> lookup(String name) {
        String resourceKey = buildResourceMapKey(name);
        Method<C> method = methodRegistryMap.get(resourceKey);

        if (method == null) {
            // A resolver must be set before any unregistered name is looked up, even one the
            // resolver would not know.
            if (methodResolver == null) {
                throw new ParserException("Method resolver is not specified");
            }
            // A non-null result is stored, so the resolver is asked once per key; a null result is
            // not stored, so the next lookup asks again. The resolver gets the normalized key,
            // e.g. "max" arrives as "MAX" when registries are case-insensitive.
            method = methodRegistryMap.computeIfAbsent(resourceKey, methodResolver::lookup);
            if (method == null) {
                throw new ParserException("Can't find method: " + resourceKey);
            }
        }
        return method;
    }

    public void setMethodResolver(MethodResolver<C> methodResolver) {
        this.methodResolver = methodResolver;
    }

    public void registerMethod(String name, Method<C> method) {

        // The name is set before the configurer runs, so the configurer sees the registered name.
        if (method instanceof HasName) {
            ((HasName) method).setName(name);
        }
        if (method instanceof AbstractMethod) {
            methodConfigurer.configureMethod((AbstractMethod<C>) method);
        }

        String resourceKey = buildResourceMapKey(name);
        // Replaces any method under the same key, e.g. "sum" and "SUM" collide when keys are
        // upper-cased.
        methodRegistryMap.put(resourceKey, method);

    }
}
