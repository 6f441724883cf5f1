/*
 * Extends Spring's RMI service exporter only to log each incoming remote invocation at debug level
 * before the standard reflective invocation runs. The log text is built lazily: the dumper's
 * toString runs only when the logger formats the message.
 */
package escort.wf.rmi.server;

import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.remoting.rmi.RmiServiceExporter;
import org.springframework.remoting.support.RemoteInvocation;

public class EscortRmiServiceExporter extends RmiServiceExporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(EscortRmiServiceExporter.class);

    @Override
    protected Object invoke(RemoteInvocation invocation, Object targetObject) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The guard skips even creating the dumper when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Invoking: {}", new RemoteInvocationDumper(invocation));
        }
        return super.invoke(invocation, targetObject);
    }

    /**
     * Renders an invocation as name(args). Nulls print as null, numbers as their value, strings
     * quoted in full, and any other object by its class's canonical name, so its contents are not
     * printed. For example, arguments 42, "abc" and a Date give save(42,"abc",java.util.Date).
     */
    private static class RemoteInvocationDumper {

        private final RemoteInvocation invocation;

        public RemoteInvocationDumper(RemoteInvocation invocation) {
            this.invocation = invocation;
        }

        @Override
        public String toString() {
            StringBuilder argsBuilder = new StringBuilder();
            argsBuilder.append(invocation.getMethodName())
                    .append("(");
            for (int index = 0; index < invocation.getArguments().length; index++) {
                Object arg = invocation.getArguments()[index];
                if (index > 0) {
                    argsBuilder.append(",");
                }
                if (arg == null) {
                    argsBuilder.append("null");
                } else if (arg instanceof Number) {
                    argsBuilder.append(arg);
                } else if (arg instanceof String) {
                    argsBuilder.append("\"").append(arg).append("\"");
                } else {
                    // getCanonicalName returns null for anonymous and local classes, and then the
                    // text null is appended.
                    argsBuilder.append(arg.getClass().getCanonicalName());
                }
            }
            argsBuilder.append(")");
            return argsBuilder.toString();
        }

    }

}
