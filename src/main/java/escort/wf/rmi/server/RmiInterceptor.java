/*
 * Wraps each exported remote method call to count calls in progress and log them. It writes debug
 * lines before and after the call, adds argument details only at trace level, and logs a warning
 * or info line when the call throws, then rethrows. RmiServiceExporterHelper gives one instance to
 * every service it exports, so the count covers all of them.
 */
package escort.wf.rmi.server;

import java.util.concurrent.atomic.AtomicInteger;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ClassUtils;

public class RmiInterceptor implements MethodInterceptor {

    /**
     * Logger is named after RmiServiceExporterHelper, so that class's log level controls this
     * output.
     */
    private final Logger logger = LoggerFactory.getLogger(RmiServiceExporterHelper.class);

    /**
     * Both levels are read once in the constructor, so raising the log level later does not turn
     * on call logging.
     */
    private final boolean debugEnabled;
    private final boolean traceEnabled;

    private final AtomicInteger activeRmiThreadCount = new AtomicInteger();

    public RmiInterceptor() {
        this.debugEnabled = logger.isDebugEnabled();
        this.traceEnabled = logger.isTraceEnabled();
    }

    public Object invoke(MethodInvocation invocation) throws Throwable {
        MethodInvocationDumper invocationDumper = null;
        if (debugEnabled) {
            invocationDumper = new MethodInvocationDumper(invocation, traceEnabled);
            logger.debug("Incoming remote call: {}", invocationDumper);
        }
        // Incremented just before proceed; the finally below always brings the matching decrement,
        // even when the call throws.
        activeRmiThreadCount.incrementAndGet();
        try {
            try {
                Object retVal = invocation.proceed();
                if (invocationDumper != null) {
                    logger.debug("Incoming remote call succeeded: {}", invocationDumper);
                }
                return retVal;

            } catch (Throwable ex) {
                // Unchecked exceptions and errors are logged at warn, checked ones at info; either
                // way the same exception is rethrown unchanged.
                if (ex instanceof RuntimeException || ex instanceof Error) {
                    if (logger.isWarnEnabled()) {
                        // With two placeholders and two arguments, ex fills the second {}, so the
                        // log shows its toString rather than a stack trace.
                        logger.warn("Processing of remote call resulted in fatal exception: {}, {}",
                                   ClassUtils.getQualifiedMethodName(invocation.getMethod()), ex);
                    }
                } else {
                    if (logger.isInfoEnabled()) {
                        logger.info("Processing of remote call resulted in exception: {}, {}",
                                   ClassUtils.getQualifiedMethodName(invocation.getMethod()), ex);
                    }
                }
                throw ex;
            }
        } finally {
            activeRmiThreadCount.decrementAndGet();
        }
    }

    /**
     * Current number of calls in progress, read by RmiServiceExporterHelper.getActiveRmiCount.
     */
    int getActiveCount() {
        return activeRmiThreadCount.get();
    }

    /**
     * Formats lazily for the logger; with logArguments off it prints only the qualified method
     * name.
     */
    private final static class MethodInvocationDumper {

        private final MethodInvocation invocation;

        private final boolean logArguments;

        public MethodInvocationDumper(MethodInvocation invocation, boolean logArguments) {
            this.invocation = invocation;
            this.logArguments = logArguments;
        }

        @Override
        public String toString() {
            StringBuilder argsBuilder = new StringBuilder();
            argsBuilder.append(ClassUtils.getQualifiedMethodName(invocation.getMethod()));
            if (logArguments) {
                argsBuilder.append("(");
                // At most five arguments are printed, with no marker for the rest: a call with
                // seven arguments shows only the first five.
                int argumentCount = Math.min(5, invocation.getArguments().length);
                for (int index = 0; index < argumentCount; index++) {
                    Object arg = invocation.getArguments()[index];
                    if (index > 0) {
                        argsBuilder.append(",");
                    }
                    if (arg == null) {
                        argsBuilder.append("null");
                    } else if (arg instanceof Number) {
                        argsBuilder.append(arg);
                    } else if (arg instanceof String) {
                        CharSequence stringArg = ((String) arg);
                        // Strings are cut to 20 characters, so a 30-character argument shows only
                        // its first 20 inside the quotes.
                        stringArg = stringArg.subSequence(0, Math.min(stringArg.length(), 20));
                        argsBuilder.append("\"").append(stringArg).append("\"");
                    } else {
                        argsBuilder.append(arg.getClass().getCanonicalName());
                    }
                }
                argsBuilder.append(")");
            }
            return argsBuilder.toString();
        }

    }

}
