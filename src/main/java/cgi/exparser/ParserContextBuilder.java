/*
 * Collects settings into one ParserContextImplConfig through chained setters that each return this
 * builder, and build wraps that config in a new ParserContextImpl. The config object is handed
 * over, not copied, so two builds share it, and setters called after build still reach contexts
 * already built. Some of those settings only take effect if set before the context first reads
 * them.
 */
package cgi.exparser;

import cgi.exparser.context.ParserContextImpl;
import cgi.exparser.context.ParserContextImplConfig;

public class ParserContextBuilder<C> {

    /**
     * Holds both the parser settings and the registry settings, created once per builder.
     */
    private final ParserContextImplConfig contextConfig = new ParserContextImplConfig();

    public ParserContext<C> build() {
        return new ParserContextImpl<C>(contextConfig);
    }

    /**
     * Read by ParserContextImpl on the first getParser call to choose EvaluatableCacheImpl or
     * EvaluatableNoCacheImpl.
     */
    public ParserContextBuilder<C> setCacheableExpressions(boolean cacheable) {
        contextConfig.setCacheableEvaluatableExpressions(cacheable);

        return this;
    }

    public ParserContextBuilder<C> setCaseSensitiveRegistries(boolean caseSensitiveRegistries) {
        contextConfig.getLangRegistryConfig().setCaseSensitiveRegistries(caseSensitiveRegistries);

        return this;
    }

    /**
     * Group and list delimiters both default to '(' and ')', so changing one pair leaves the other
     * as it was.
     */
    public ParserContextBuilder<C> setGroupStartChar(char groupStartChar) {
        contextConfig.getParserConfig().setGroupStartChar(groupStartChar);

        return this;
    }

    public ParserContextBuilder<C> setGroupEndChar(char groupEndChar) {
        contextConfig.getParserConfig().setGroupEndChar(groupEndChar);

        return this;
    }

    /**
     * Chooses PascalStringConstantParser when true and JavaStringConstantParser when false, fixed
     * once the string parser is first requested.
     */
    public ParserContextBuilder<C> setPascalQuotes(boolean pascalQuotes) {
        contextConfig.getParserConfig().setPascalQuotes(pascalQuotes);

        return this;
    }

    public ParserContextBuilder<C> setListStartChar(char listStartChar) {
        contextConfig.getParserConfig().setListStartChar(listStartChar);

        return this;
    }

    public ParserContextBuilder<C> setListEndChar(char listEndChar) {
        contextConfig.getParserConfig().setListEndChar(listEndChar);

        return this;
    }

    public ParserContextBuilder<C> setListSeparatorChar(char listSeparatorChar) {
        contextConfig.getParserConfig().setListSeparatorChar(listSeparatorChar);

        return this;
    }

    public ParserContextBuilder<C> setUseHeavyOptimization(boolean heavyOptimization) {
        contextConfig.getParserConfig().setUseHeavyOptimization(heavyOptimization);

        return this;
    }

    /**
     * Separate from setCacheableExpressions: this one turns on ParserContextImpl.reuse, which
     * swaps equal Evaluatables for one shared instance.
     */
    public ParserContextBuilder<C> setUseEvaluatableCache(boolean useEvaluatableCache) {
        contextConfig.getParserConfig().setUseEvaluatableCache(useEvaluatableCache);

        return this;
    }

}
