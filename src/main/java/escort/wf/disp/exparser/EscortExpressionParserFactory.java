/*
 * Builds an expression parser for formulas evaluated against a DispContext. getParser configures a
 * ParserContextBuilder, builds a ParserContext, fills that context's language registry with
 * operators, named methods and variables, and only then returns the context's parser. Each call
 * builds a new context and new operator, method and variable instances, so parsers from separate
 * calls share no registry state.
 */
package escort.wf.disp.exparser;

import cgi.exparser.ExpressionParser;
import cgi.exparser.ParserContext;
import cgi.exparser.ParserContextBuilder;
import cgi.exparser.context.LangRegistry;
import cgi.exparser.context.MethodRegistry;
import cgi.exparser.context.OperatorRegistry;
import cgi.exparser.context.VariableRegistry;
import cgi.exparser.lang.operators.BinaryOperator;
import cgi.exparser.lang.operators.UnaryPrefixOperator;
import cgi.exparser.lang.operators.UnarySuffixOperator;
import cgi.exparser.lang.variables.NamedConstant;

import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.exparser.methods.AlphaSplit;
import escort.wf.disp.exparser.methods.Ascending;
import escort.wf.disp.exparser.methods.Date;
import escort.wf.disp.exparser.methods.DateToStr;
import escort.wf.disp.exparser.methods.Descending;
import escort.wf.disp.exparser.methods.ElapsedBusinessDays;
import escort.wf.disp.exparser.methods.ElapsedDays;
import escort.wf.disp.exparser.methods.EventCode;
import escort.wf.disp.exparser.methods.EventDate;
import escort.wf.disp.exparser.methods.EventQual;
import escort.wf.disp.exparser.methods.EventUser;
import escort.wf.disp.exparser.methods.EventWait;
import escort.wf.disp.exparser.methods.InList;
import escort.wf.disp.exparser.methods.InWorkGroup;
import escort.wf.disp.exparser.methods.Initialized;
import escort.wf.disp.exparser.methods.Length;
import escort.wf.disp.exparser.methods.Lookup;
import escort.wf.disp.exparser.methods.Missing;
import escort.wf.disp.exparser.methods.Now;
import escort.wf.disp.exparser.methods.NumToStr;
import escort.wf.disp.exparser.methods.Position;
import escort.wf.disp.exparser.methods.PrevNextDate;
import escort.wf.disp.exparser.methods.Rand;
import escort.wf.disp.exparser.methods.StrToDate;
import escort.wf.disp.exparser.methods.StrToNum;
import escort.wf.disp.exparser.methods.SubStr;
import escort.wf.disp.exparser.methods.Time;
import escort.wf.disp.exparser.methods.Today;
import escort.wf.disp.exparser.methods.TrackHasDisposition;
import escort.wf.disp.exparser.methods.TrackHasHistory;
import escort.wf.disp.exparser.methods.UserActive;
import escort.wf.disp.exparser.operators.And;
import escort.wf.disp.exparser.operators.Concat;
import escort.wf.disp.exparser.operators.Divide;
import escort.wf.disp.exparser.operators.Equal;
import escort.wf.disp.exparser.operators.Factorial;
import escort.wf.disp.exparser.operators.Ge;
import escort.wf.disp.exparser.operators.Gt;
import escort.wf.disp.exparser.operators.Le;
import escort.wf.disp.exparser.operators.Lt;
import escort.wf.disp.exparser.operators.Minus;
import escort.wf.disp.exparser.operators.Mod;
import escort.wf.disp.exparser.operators.Mult;
import escort.wf.disp.exparser.operators.Neg;
import escort.wf.disp.exparser.operators.Not;
import escort.wf.disp.exparser.operators.NotEqual;
import escort.wf.disp.exparser.operators.Or;
import escort.wf.disp.exparser.operators.Plus;
import escort.wf.disp.exparser.variables.FunctionVariable;

/**
 * Creates {@link ExpressionParser}s for parsing Escort expressions.
 */
public class EscortExpressionParserFactory {
    /**
     * Builds a new parser with all Escort operators, methods and variables registered.
     *
     * @return {@link ExpressionParser} to parse expressions of type &lt;DispContext&gt;
     */
    public ExpressionParser<DispContext> getParser() {
        // A new builder per call keeps the options and registrations of one parser apart from
        // those of any other parser this factory produces.
        ParserContextBuilder<DispContext> parserContextBuilder = new ParserContextBuilder<>();

        parserContextBuilder.setCacheableExpressions(true);
        // Lookups in the operator, method and variable registries ignore case, so names registered
        // below, such as Today or EventCode, also match other casings in an expression.
        parserContextBuilder.setCaseSensitiveRegistries(false);
        parserContextBuilder.setUseHeavyOptimization(false);
        parserContextBuilder.setPascalQuotes(true);
        parserContextBuilder.setUseEvaluatableCache(true);

        // The context must be built before anything can be registered, because the registries come
        // from the built context rather than from the builder.
        ParserContext<DispContext> parserContext = parserContextBuilder.build();
        // Registration runs before getParser so the returned parser already sees the full
        // operator, method and variable set.
        populateParserContext(parserContext);
        return parserContext.getParser();
    }

    private void populateParserContext(ParserContext<DispContext> parserContext) {
        // One LangRegistry holds every sub-registry used below, so all three registration steps
        // fill the same context.
        LangRegistry<DispContext> langRegistry = parserContext.getLangRegistry();
        registerOperators(langRegistry);
        registerMethods(langRegistry);
        registerVariables(langRegistry);
    }

    private void registerOperators(LangRegistry<DispContext> langRegistry) {
        OperatorRegistry<UnaryPrefixOperator<DispContext>> unaryPrefixOperatorRegistry = langRegistry.getUnaryPrefixOperatorRegistry();
        OperatorRegistry<UnarySuffixOperator<DispContext>> unarySuffixOperatorRegistry = langRegistry.getUnarySuffixOperatorRegistry();
        OperatorRegistry<BinaryOperator<DispContext>>  binaryOperatorRegistry = langRegistry.getBinaryOperatorRegistry();

        // Register unary prefix operators.
        unaryPrefixOperatorRegistry.register("~", new Not());
        // "-" is registered here as prefix negation and again as binary subtraction; the two
        // registries are separate, so in "-3 - 2" the first minus is Neg and the second is Minus.
        unaryPrefixOperatorRegistry.register("-", new Neg());

        // Register unary suffix operators.
        unarySuffixOperatorRegistry.register("!", new Factorial());

        // Register binary operators.
        binaryOperatorRegistry.register("&", new And());
        // "|" is logical Or while "||" is string concatenation, and "~" (above) is the logical
        // not, so expressions follow these symbols rather than C-style operators.
        binaryOperatorRegistry.register("|", new Or());
        // Both "|" and "||" are binary operators, so the two-character "||" must be recognized as
        // one token, not as two "|" operators in a row.
        binaryOperatorRegistry.register("||", new Concat());
        // Equality is a single "=" and inequality is "<>"; there is no "==" or "!=" operator, and
        // "!" exists only as the factorial suffix.
        binaryOperatorRegistry.register("=", new Equal());
        binaryOperatorRegistry.register("<>", new NotEqual());
        binaryOperatorRegistry.register("+", new Plus());
        binaryOperatorRegistry.register("-", new Minus());
        binaryOperatorRegistry.register("*", new Mult());
        binaryOperatorRegistry.register("/", new Divide());
        binaryOperatorRegistry.register("%", new Mod());
        binaryOperatorRegistry.register("<", new Lt());
        // "<=" and ">=" share their first character with "<" and ">", and "<>" also starts with
        // "<", so each is registered as its own symbol.
        binaryOperatorRegistry.register("<=", new Le());
        binaryOperatorRegistry.register(">", new Gt());
        binaryOperatorRegistry.register(">=", new Ge());
    }

    private void registerMethods(LangRegistry<DispContext> langRegistry) {
        MethodRegistry<DispContext> methodRegistry = langRegistry.getMethodRegistry();
        // Method names are keys in the method registry; each maps to a fresh instance of the
        // matching class in the methods package.
        methodRegistry.registerMethod("AlphaSplit", new AlphaSplit());
        methodRegistry.registerMethod("Ascending", new Ascending());
        methodRegistry.registerMethod("Date", new Date());
        methodRegistry.registerMethod("DateToStr", new DateToStr());
        methodRegistry.registerMethod("Descending", new Descending());
        methodRegistry.registerMethod("ElapsedBusinessDays", new ElapsedBusinessDays());
        methodRegistry.registerMethod("ElapsedDays", new ElapsedDays());
        methodRegistry.registerMethod("EventCode", new EventCode());
        methodRegistry.registerMethod("EventDate", new EventDate());
        methodRegistry.registerMethod("EventQual", new EventQual());
        methodRegistry.registerMethod("EventUser", new EventUser());
        methodRegistry.registerMethod("EventWait", new EventWait());
        methodRegistry.registerMethod("Initialized", new Initialized());
        methodRegistry.registerMethod("InList", new InList());
        methodRegistry.registerMethod("InWorkGroup", new InWorkGroup());
        methodRegistry.registerMethod("Length", new Length());
        methodRegistry.registerMethod("Lookup", new Lookup());
        methodRegistry.registerMethod("Missing", new Missing());
        methodRegistry.registerMethod("Now", new Now());
        methodRegistry.registerMethod("NumToStr", new NumToStr());
        methodRegistry.registerMethod("Position", new Position());
        methodRegistry.registerMethod("PrevNextDate", new PrevNextDate());
        methodRegistry.registerMethod("Rand", new Rand());
        methodRegistry.registerMethod("StrToDate", new StrToDate());
        methodRegistry.registerMethod("StrToNum", new StrToNum());
        methodRegistry.registerMethod("SubStr", new SubStr());
        methodRegistry.registerMethod("Time", new Time());
        methodRegistry.registerMethod("Today", new Today());
        methodRegistry.registerMethod("UserActive", new UserActive());

        // TrackHasHistory and TrackHasDisposition are registered like the other methods; they sit
        // apart from the alphabetical list.
        methodRegistry.registerMethod("TrackHasHistory", new TrackHasHistory());
        methodRegistry.registerMethod("TrackHasDisposition", new TrackHasDisposition());
    }

    private void registerVariables(LangRegistry<DispContext> langRegistry) {
        VariableRegistry<DispContext> variableRegistry = langRegistry.getVariableRegistry();
        // Pi, true and false are fixed values wrapped in NamedConstant, so they evaluate the same
        // regardless of the DispContext passed in.
        variableRegistry.registerVariable("Pi", new NamedConstant<>(Math.PI));
        // Because the registries ignore case, an expression may also write TRUE or False for these
        // constants.
        variableRegistry.registerVariable("true", new NamedConstant<>(Boolean.TRUE));
        variableRegistry.registerVariable("false", new NamedConstant<>(Boolean.FALSE));

        // Today and Rand are fully qualified here because the simple names already refer to the
        // imported method classes of the same names; these variable versions come from the
        // variables package instead.
        variableRegistry.registerVariable("Today", new escort.wf.disp.exparser.variables.Today());
        variableRegistry.registerVariable("Rand", new escort.wf.disp.exparser.variables.Rand());

        // These names are also registered as methods, so each resolves both in the method registry
        // and in the variable registry. Each FunctionVariable wraps its own new method instance,
        // separate from the one held by the method registry.
        variableRegistry.registerVariable("ElapsedBusinessDays", new FunctionVariable(new ElapsedBusinessDays()));
        variableRegistry.registerVariable("ElapsedDays", new FunctionVariable(new ElapsedDays()));
        variableRegistry.registerVariable("EventCode", new FunctionVariable(new EventCode()));
        variableRegistry.registerVariable("EventDate", new FunctionVariable(new EventDate()));
        variableRegistry.registerVariable("EventQual", new FunctionVariable(new EventQual()));
        variableRegistry.registerVariable("EventUser", new FunctionVariable(new EventUser()));
        variableRegistry.registerVariable("EventWait", new FunctionVariable(new EventWait()));
        // Now is the last name given both a method and a FunctionVariable entry; methods such as
        // Date, Length or SubStr have no variable form, so only their method-registry entry can
        // resolve them.
        variableRegistry.registerVariable("Now", new FunctionVariable(new Now()));
    }
}
