/*
 * A scheduled thread pool that serves as the daemon context's default executor. It is sized from
 * the processor count and then tuned by applying configuration properties through a bean accessor.
 */
package escort.wf.config;

import escort.server.util.BeanAccessor;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class DefaultDaemonThreadPoolExecutor extends ScheduledThreadPoolExecutor {

    /**
     * The core size is half the processors, at least 2, and the maximum is six times the
     * processors, at least 12. With 8 processors this gives core 4 and maximum 48.
     */
    private static final int DEFAULT_CORE_POOL_SIZE = Math.max(Runtime.getRuntime().availableProcessors() >> 1, 2);
    private static final int DEFAULT_MAX_POOL_SIZE = Math.max(Runtime.getRuntime().availableProcessors() * 6, 12);

    private static final BeanAccessor<DefaultDaemonThreadPoolExecutor> EXECUTOR_BEAN_ACCESSOR
            = new BeanAccessor<>(DefaultDaemonThreadPoolExecutor.class);

    DefaultDaemonThreadPoolExecutor() {
        super(DEFAULT_CORE_POOL_SIZE);
        allowCoreThreadTimeOut(false);
        setMaximumPoolSize(DEFAULT_MAX_POOL_SIZE);
        setKeepAliveTime(20, TimeUnit.SECONDS);
    }

    public void initialize(Map<?, ?> properties) {
        try {
            EXECUTOR_BEAN_ACCESSOR.updateBeanText(this, properties);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            RuntimeException exception = new RuntimeException("Failed to initialize DefaultDaemonThreadPoolExecutor:", e);
            // The wrapper's stack trace is emptied so the report shows only the cause's own trace.
            exception.setStackTrace(new StackTraceElement[0]);
            throw exception;
        }
    }

}
