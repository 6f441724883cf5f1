/*
 * Fallback that MethodRegistry.lookup asks for names with no registered entry.
 */
package cgi.exparser;

import cgi.exparser.lang.methods.Method;

public interface MethodResolver<C> {

    public Method<C> lookup(String name);
}
