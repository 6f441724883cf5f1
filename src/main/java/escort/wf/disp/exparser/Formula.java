package escort.wf.disp.exparser;

import cgi.exparser.lang.Evaluatable;

import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.context.ClientContext;
import escort.wf.disp.driver.context.DispContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a parseable Escort expression.
 * The expression string is parsed lazily and dropped once parsed;
 * it ultimately becomes an {@code Evaluatable<DispContext>}.
 */
public final class Formula implements Evaluatable<DispContext> {
    private static final Logger LOGGER = LoggerFactory.getLogger(Formula.class);

    /**
     * Place holder for empty expressions.
     */
    private static final Evaluatable<DispContext> NULL_EVALUATABLE = new NullEvaluatable();

    /**
     * The actual expression string.
     */
    private String expression;

    /**
     * The parsed expression, an {@link ErrorEvaluatable} if parsing failed,
     * or {@link #NULL_EVALUATABLE} for an empty expression.
     */
    private Evaluatable<DispContext> evaluatable;

    /**
     * A null or empty expression is accepted here and becomes the empty placeholder on first
     * initialize; nothing is parsed until then.
     */
    public Formula(String expression) {
        this.expression = expression;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object evaluate(DispContext context) {
        // Lazily parse.
        if (evaluatable == null) {
            // Parsing happens on first evaluate, using the parser owned by the context's client
            // context, so the first context passed fixes the parse for every later call.
            initialize(context.getClientContext());
        }

        // Evaluate away.
        return evaluatable.evaluate(context);
    }

    /**
     * This is idempotent: once evaluatable is set, later calls do nothing, even with a different
     * client context. No synchronization is present, so concurrent first calls may each parse.
     */
    public void initialize(ClientContext clientContext) {
        if (evaluatable == null) {
            if (expression != null && !expression.isEmpty()) {
                // Attempt to parse unless this is a null expression.
                try {
                    // Any exception from the parser, checked or not, is caught below, so a bad
                    // expression never fails here; the failure is deferred to evaluate().
                    evaluatable = clientContext.getExpressionParser().parse(expression);
                }
                catch (Exception e) {
                    // If we fail to parse, we'll store the error internally
                    // and throw on evaluate().
                    evaluatable = new ErrorEvaluatable(e, expression);
                    if (LOGGER.isTraceEnabled()) {
                        // The exception is passed as a placeholder argument rather than as a
                        // trailing throwable, so its text is formatted into the message without a
                        // separate stack trace.
                        LOGGER.trace("{}: Failed to parse an expression: {}", clientContext, e);
                    }
                }
            }
            else {
                // If we're an empty expression, return null on evaluate().
                evaluatable = NULL_EVALUATABLE;
            }

            // We only need these set for parsing--set to null once we're
            // done so that we don't unnecessarily bloat our memory utilization.
            expression = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Before initialize the raw text is returned; afterwards the parsed form, the empty marker
        // or the error explanation is returned.
        return (evaluatable != null ? evaluatable.toString() : expression);
    }

    /**
     * @return Whether or not this is an empty expression.
     */
    public boolean isEmpty() {
        // Identity comparison works because the placeholder is a single shared instance. Before
        // initialize this returns false even for an empty expression.
        return (evaluatable == NULL_EVALUATABLE);
    }

    /**
     * @return Whether or not this expression could not be parsed.
     */
    public boolean isError() {
        return (evaluatable instanceof ErrorEvaluatable);
    }

    /**
     * 'Evaluatable' for empty expressions.
     */
    private static final class NullEvaluatable implements Evaluatable<DispContext> {
        NullEvaluatable() {
        }

        @Override
        public Object evaluate(DispContext executionContext) {
            return null;
        }

        @Override
        public String toString() {
            return "<EMPTY EXPRESSION>";
        }
    }

    /**
     * 'Evaluatable' for failed-to-parse expressions; throws on evaluation.
     */
    private static final class ErrorEvaluatable implements Evaluatable<DispContext> {
        private Exception exception;
        private String expression;
        private String explanation;

        public ErrorEvaluatable(Exception exception, String expression) {
            this.exception = exception;
            this.expression = expression;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object evaluate(DispContext context) {
            // Every evaluation throws, so a formula that failed to parse fails each time it is
            // used, not once.
            throw new DispException("{}: {}", context, getExplanation());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return getExplanation();
        }

        private String getExplanation() {
            if (explanation == null) {
                StringBuilder errorMessageBuilder = new StringBuilder();
                String exceptionMessage = exception.getMessage();
                if (exceptionMessage != null) {
                    errorMessageBuilder.append("Invalid expression: ").append(exceptionMessage);
                    // The expression is appended only when the parser's message does not already
                    // contain it, so the text is not shown twice.
                    if (exceptionMessage.indexOf(expression) == -1) {
                        // We haven't used the expression, so go ahead and add it.
                        errorMessageBuilder.append("\n").append(expression);
                    }
                }
                else {
                    errorMessageBuilder.append("Invalid expression: ").append(expression);
                    // With no message to show, the wrapped exception is appended so the cause is
                    // not lost.
                    errorMessageBuilder.append("\n").append(DispException.wrapException(exception));
                }

                // Release the inputs once the explanation has been built.
                this.explanation = errorMessageBuilder.toString();
                // Both fields are dropped once the explanation is cached; the null check on
                // explanation keeps this from running again on null fields.
                exception = null;
                expression = null;
            }
            return explanation;
        }
    }
}
