/*
 * Bundles the ParserConfig and LangRegistryConfig created with it, plus the switch choosing the
 * ExpressionParser cache; ParserContextBuilder fills it and ParserContextImpl reads all three.
 */
package cgi.exparser.context;

public class ParserContextImplConfig {

    private final ParserConfig parserConfig;
    private final LangRegistryConfig langConfig;

    /**
     * On by default, so getParser uses EvaluatableCacheImpl unless this is turned off first.
     */
    private boolean cacheableEvaluatableExpressions = true;

    public ParserContextImplConfig() {
        super();
        this.parserConfig = new ParserConfig();
        this.langConfig = new LangRegistryConfig();
    }

    public ParserConfig getParserConfig() {
        return parserConfig;
    }

    public LangRegistryConfig getLangRegistryConfig() {
        return langConfig;
    }

    public boolean isCacheableEvaluatableExpressions() {
        return cacheableEvaluatableExpressions;
    }

    public void setCacheableEvaluatableExpressions(boolean cacheableEvaluatableExpressions) {
        this.cacheableEvaluatableExpressions = cacheableEvaluatableExpressions;
    }
    
}
