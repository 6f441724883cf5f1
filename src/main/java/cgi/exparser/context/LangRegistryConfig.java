/*
 * Holds the case-sensitivity switch for registry keys; it is off by default, so names match
 * regardless of case.
 */
package cgi.exparser.context;

public class LangRegistryConfig {

    private boolean caseSensitiveRegistries = false;

    public boolean isCaseSensitiveRegistries() {
        return caseSensitiveRegistries;
    }

    public void setCaseSensitiveRegistries(boolean caseSensitiveRegistries) {
        this.caseSensitiveRegistries = caseSensitiveRegistries;
    }
}
