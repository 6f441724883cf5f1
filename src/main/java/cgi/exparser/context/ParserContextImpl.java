/*
 * Central wiring object for one parser setup: it holds the registries, the configs and one
 * instance of each sub-parser, each created on first request. Sub-parsers receive this object as
 * their ParserProvider through init, and only the root parser also gets it as its ParserContext.
 * getParser wraps the root parser in an ExpressionParser with a cache chosen by the context
 * config. Because config values are read when each part is created, settings changed later only
 * affect parts not yet built.
 */
package cgi.exparser.context;

import cgi.exparser.ExpressionParser;
import cgi.exparser.MethodResolver;
import cgi.exparser.ParserContext;
import cgi.exparser.VariableResolver;
import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.ParserException;
import cgi.exparser.lang.methods.Method;
import cgi.exparser.lang.methods.MethodConfigurer;
import cgi.exparser.lang.operators.BinaryOperator;
import cgi.exparser.lang.operators.BinaryOperatorConfigurer;
import cgi.exparser.lang.operators.Operator;
import cgi.exparser.lang.operators.UnaryPrefixOperator;
import cgi.exparser.lang.operators.UnarySuffixOperator;
import cgi.exparser.lang.parsers.EvaluatableParser;
import cgi.exparser.lang.parsers.impl.ConstantParser;
import cgi.exparser.lang.parsers.impl.GroupParser;
import cgi.exparser.lang.parsers.impl.JavaStringConstantParser;
import cgi.exparser.lang.parsers.impl.ListItemParser;
import cgi.exparser.lang.parsers.impl.ListParser;
import cgi.exparser.lang.parsers.impl.NamedExpressionParser;
import cgi.exparser.lang.parsers.impl.NumericConstantParser;
import cgi.exparser.lang.parsers.impl.OperandExpressionParser;
import cgi.exparser.lang.parsers.impl.PascalStringConstantParser;
import cgi.exparser.lang.parsers.impl.RootExpressionParser;
import cgi.exparser.lang.parsers.impl.StringConstantParser;
import cgi.exparser.util.EvaluatableCache;
import cgi.exparser.util.EvaluatableCacheImpl;
import cgi.exparser.util.EvaluatableNoCacheImpl;

import java.util.HashMap;
import java.util.Map;

public class ParserContextImpl<C> implements ParserContext<C>, LangRegistry<C>, ParserProvider<C> {

    /**
     * Each registry is created on first use with registryConfig, so its key case rule is fixed at
     * that moment.
     */
    private VariableRegistry<C> variableRegistry;
    private MethodRegistry<C> methodRegistry;
    private OperatorRegistry<UnaryPrefixOperator<C>> unaryPrefixOperatorRegistry;
    private OperatorRegistry<UnarySuffixOperator<C>> unarySuffixOperatorRegistry;
    private OperatorRegistry<BinaryOperator<C>> binaryOperatorRegistry;
    /**
     * Keyed by the evaluatable itself, so it relies on equals and hashCode; guarded by
     * synchronizing on the map in reuse.
     */
    private Map<Evaluatable<C>, Evaluatable<C>> evaluatableRegistry = new HashMap<>();

    /**
     * One instance per parser kind per context, created lazily by the getters below.
     */
    private RootExpressionParser<C> rootExpressionParser;
    private OperandExpressionParser<C> operandExpressionParser;
    private GroupParser<C> groupParser;
    private ListParser<C> listParser;
    private ListItemParser<C> listItemParser;
    private NamedExpressionParser<C> namedExpressionParser;
    private ConstantParser<C> constantParser;
    private StringConstantParser<C> stringConstantParser;
    private NumericConstantParser<C> numericConstantParser;

    private ExpressionParser<C> expressionParser;

    /**
     * The same objects the builder writes to, shared rather than copied.
     */
    private final ParserConfig parserConfig;
    private final LangRegistryConfig registryConfig;
    private final ParserContextImplConfig contextConfig;

    public ParserContextImpl(ParserContextImplConfig contextConfig) {
        this.contextConfig = contextConfig;
        this.parserConfig = contextConfig.getParserConfig();
        this.registryConfig = contextConfig.getLangRegistryConfig();
    }

    /**
     * Goes through the getter, so the resolver can be set before anything is registered.
     */
    @Override
    public void setVariableResolver(VariableResolver<C> variableResolver) {
        getVariableRegistry().setVariableResolver(variableResolver);
    }

    @Override
    public void setMethodResolver(MethodResolver<C> methodResolver) {
        getMethodRegistry().setMethodResolver(methodResolver);
    }

    @Override
    public ExpressionParser<C> getParser() {
        // Built once; the cache choice is read only on this first call, so later changes to the
        // cacheable setting do not affect this context.
        if (expressionParser == null) {
            EvaluatableCache<C> evaluatableCache;

            if (contextConfig.isCacheableEvaluatableExpressions()) {
                evaluatableCache = new EvaluatableCacheImpl<>();
            } else {
                evaluatableCache = new EvaluatableNoCacheImpl<>();
            }
            // Creates and initializes the root parser too if no earlier call did.
            expressionParser = new ExpressionParser<>(getRootExpressionParser(), evaluatableCache, this);
        }
        return expressionParser;
    }

    @Override
    public VariableRegistry<C> getVariableRegistry() {
        if (variableRegistry == null) {
            variableRegistry = new VariableRegistry<>(registryConfig);
        }
        return variableRegistry;
    }

    @Override
    public MethodRegistry<C> getMethodRegistry() {
        if (methodRegistry == null) {
            // The registry calls this configurer for each AbstractMethod it registers.
            methodRegistry = new MethodRegistry<>(registryConfig, new MethodConfigurer<>(parserConfig));
        }
        return methodRegistry;
    }

    @Override
    public OperatorRegistry<UnaryPrefixOperator<C>> getUnaryPrefixOperatorRegistry() {
        if (unaryPrefixOperatorRegistry == null) {
            unaryPrefixOperatorRegistry = new OperatorRegistry<>(registryConfig);
        }
        return unaryPrefixOperatorRegistry;
    }

    @Override
    public OperatorRegistry<UnarySuffixOperator<C>> getUnarySuffixOperatorRegistry() {
        if (unarySuffixOperatorRegistry == null) {
            // Declared as a plain OperatorRegistry but built as the UnarySuffixOperatorRegistry
            // subclass.
            unarySuffixOperatorRegistry = new UnarySuffixOperatorRegistry<>(registryConfig);
        }
        return unarySuffixOperatorRegistry;
    }

    @Override
    public OperatorRegistry<BinaryOperator<C>> getBinaryOperatorRegistry() {
        if (binaryOperatorRegistry == null) {
            // The configurer is applied to each binary operator as it is registered.
            binaryOperatorRegistry = new BinaryOperatorRegistry<>(registryConfig,
                    new BinaryOperatorConfigurer<>(parserConfig));
        }
        return binaryOperatorRegistry;
    }

    @Override
    public void registerMethod(String name, Method<C> method) {
        getMethodRegistry().registerMethod(name, method);
    }

    @Override
    public void registerOperator(String name, Operator operator) {
        // The check order decides the registry for an object that implements more than one
        // operator type: prefix wins over suffix, and suffix over binary.
        if (operator instanceof UnaryPrefixOperator) {
            UnaryPrefixOperator<C> unaryOperator = (UnaryPrefixOperator<C>) operator;

            getUnaryPrefixOperatorRegistry().register(name, unaryOperator);
        } else if (operator instanceof UnarySuffixOperator) {
            UnarySuffixOperator<C> unaryOperator = (UnarySuffixOperator<C>) operator;

            getUnarySuffixOperatorRegistry().register(name, unaryOperator);
        } else if (operator instanceof BinaryOperator) {
            BinaryOperator<C> binaryOperator = (BinaryOperator<C>) operator;

            getBinaryOperatorRegistry().register(name, binaryOperator);
        } else {
            // Nothing is registered for a type that is none of the three.
            throw new ParserException("Unknown operator type");
        }
    }

    @Override
    public void registerVariable(String name, Evaluatable<C> variable) {
        getVariableRegistry().registerVariable(name, variable);
    }

    @Override
    public EvaluatableParser<C> getRootExpressionParser() {
        if (rootExpressionParser == null) {
            // Stored in the field before init runs, so any call back into this getter during init
            // returns this instance instead of building another.
            rootExpressionParser = new RootExpressionParser<>();

            // Pass context to the top component only (cyclic reference)
            rootExpressionParser.setParserContext(this);
            rootExpressionParser.init(this);
        }

        return rootExpressionParser;
    }

    @Override
    public EvaluatableParser<C> getOperandExpressionParser() {
        if (operandExpressionParser == null) {
            // Assigned before init, so a call back into this getter during init gets the same
            // instance.
            operandExpressionParser = new OperandExpressionParser<>();

            operandExpressionParser.init(this);
        }
        return operandExpressionParser;
    }

    @Override
    public EvaluatableParser<C> getGroupParser() {
        if (groupParser == null) {
            // Assigned before init for the same reason as the other lazily built parsers.
            groupParser = new GroupParser<>();
            groupParser.init(this);
        }
        return groupParser;
    }

    @Override
    public ListParser<C> getListParser() {
        if (listParser == null) {
            // Returned with its concrete type so callers can use list-specific members.
            listParser = new ListParser<>();
            listParser.init(this);
        }
        return listParser;
    }

    @Override
    public ListItemParser<C> getListItemParser() {
        if (listItemParser == null) {
            listItemParser = new ListItemParser<>();
            listItemParser.init(this);
        }
        return listItemParser;
    }

    @Override
    public EvaluatableParser<C> getNamedExpressionParser() {
        if (namedExpressionParser == null) {
            // Same lazy pattern: assigned first, then initialized with this context.
            namedExpressionParser = new NamedExpressionParser<>();
            namedExpressionParser.init(this);
        }
        return namedExpressionParser;
    }

    @Override
    public EvaluatableParser<C> getConstantParser() {
        if (constantParser == null) {
            constantParser = new ConstantParser<>();
            constantParser.init(this);
        }
        return constantParser;
    }

    @Override
    public EvaluatableParser<C> getStringConstantParser() {
        if (stringConstantParser == null) {
            // The quote style is read on the first request only, and the chosen parser is kept for
            // the life of this context.
            if (parserConfig.isPascalQuotes()) {
                stringConstantParser = new PascalStringConstantParser<>();
            } else {
                // Unlike the parsers above, the string and numeric constant parsers get no init
                // call.
                stringConstantParser = new JavaStringConstantParser<>();
            }
        }
        return stringConstantParser;
    }

    @Override
    public EvaluatableParser<C> getNumericConstantParser() {
        if (numericConstantParser == null) {
            numericConstantParser = new NumericConstantParser<>();
        }
        return numericConstantParser;
    }

    @Override
    public LangRegistry<C> getLangRegistry() {
        // This object implements LangRegistry itself.
        return this;
    }

    @Override
    public ParserConfig getParserConfig() {
        return parserConfig;
    }

    @Override
    public Evaluatable<C> reuse(Evaluatable<C> evaluatable) {
        // With the evaluatable cache off, the argument is returned unchanged and nothing is
        // recorded.
        if (parserConfig.isUseEvaluatableCache()) {
            // Locks the map because HashMap is not thread-safe and the check-then-put must be
            // atomic.
            synchronized (evaluatableRegistry) {
                // The first instance stored wins, and later equal ones are replaced by it, so two
                // evaluatables that compare equal end up as one shared object. Entries are only
                // added, never removed here.
                Evaluatable<C> reusedEvaluatable = evaluatableRegistry
                        .get(evaluatable);
                if (reusedEvaluatable == null) {
                    evaluatableRegistry.put(evaluatable, evaluatable);
                } else {
                    evaluatable = reusedEvaluatable;
                }
            }
        }
        return evaluatable;
    }

}
