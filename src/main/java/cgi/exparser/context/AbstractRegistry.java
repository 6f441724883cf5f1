/*
 * Base for name-keyed registries: turns resource names into map keys, upper-casing them unless the
 * registry config is case sensitive, so differently cased names meet in one entry.
 */
package cgi.exparser.context;

public abstract class AbstractRegistry {

    private LangRegistryConfig registryConfig;
    private boolean upperCaseKeys;

    protected LangRegistryConfig getRegistryConfig() {
        return registryConfig;
    }

    public void setRegistryConfig(LangRegistryConfig registryConfig) {
        this.registryConfig = registryConfig;
        // Read once here, so later changes to the config object do not affect a registry already
        // configured.
        this.upperCaseKeys = !registryConfig.isCaseSensitiveRegistries();
    }

    protected String buildResourceMapKey(String resourceName) {
        if (upperCaseKeys) {
            return resourceName.toUpperCase();
        } else {
            return resourceName;
        }
    }

}
