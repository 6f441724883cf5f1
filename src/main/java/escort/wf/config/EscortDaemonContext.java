/*
 * Holds the services a daemon shares and creates each lazily on its first get. These are a client
 * data-access controller, a thread pool configured from "backend.executor." properties, and a
 * cache that runs on that pool. An identity map records whether each service was built here or
 * handed in by a setter. Replacing the executor or the cache stops or clears the old one only if
 * it was built here. dispose acts once: it drops every service and registry entry, then runs the
 * registered hooks. A per-class registry keeps one loader-backed supplier per class for the
 * context's lifetime.
 */
package escort.wf.config;

import escort.server.cache.CachingSupplier;
import escort.server.cache.CachingValueSupplier;
import escort.server.cache.EscortCache;
import escort.server.cache.EscortCacheMapImpl;
import escort.server.db.config.ClientDataAccessController;
import escort.server.properties.ConfigProvider;
import escort.server.properties.PropertyManager;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Encapsulates main services of Escort daemons: threading, db access, database
 * caching.
 *
 */
public final class EscortDaemonContext {

    private static final String EXECUTOR_PROPERTY_PREFIX = "backend.executor.";

    /**
     * Maps each service class to TRUE when a getter here built the current reference and FALSE
     * when a setter supplied it. A missing entry counts as not built here.
     */
    private final Map<Class<?>, Boolean> internallyCreatedReferences = new IdentityHashMap<>(4);

    private final ConfigProvider configProvider;
    private ThreadPoolExecutor executor;
    private ClientDataAccessController clientDataAccessController;
    private EscortCache escortCache;
    /**
     * Stays null until isRunningStandalone first probes the class loader.
     */
    private Boolean runningStandalone;
    private List<Runnable> shutdownHooks = new ArrayList<>(2);
    /**
     * Volatile, so a dispose on the JVM shutdown-hook thread sees a flag set by an earlier
     * explicit dispose.
     */
    private volatile boolean destroyed;

    /**
     * Cleared by dispose, after which getInstance registers new loaders again.
     */
    private final Map<Class<?>, CachingSupplier<?>> instanceRegistry =
            new ConcurrentHashMap<>(8);

    /**
     * With autoShutdown set, a JVM shutdown hook calls dispose when the process exits.
     */
    public EscortDaemonContext(ConfigProvider configProvider, boolean autoShutdown) {
        this.configProvider = configProvider;
        if (autoShutdown) {
            Runtime.getRuntime().addShutdownHook(new Thread(this::dispose));
        }
    }

    public ConfigProvider getConfigProvider() {
        return configProvider;
    }

    /**
     * Marks the controller as supplied from outside, so dispose just drops it without any cleanup.
     */
    public void setClientDataAccessController(ClientDataAccessController clientDataAccessController) {
        this.clientDataAccessController = clientDataAccessController;
        internallyCreatedReferences.put(ClientDataAccessController.class, Boolean.FALSE);
    }

    /**
     * Built from the config provider on the first call, reused after that, and marked as built
     * here.
     */
    public ClientDataAccessController getClientDataAccessController() {
        if (clientDataAccessController == null) {
            clientDataAccessController = new ClientDataAccessController(configProvider);
            internallyCreatedReferences.put(ClientDataAccessController.class, Boolean.TRUE);
        }
        return clientDataAccessController;
    }

    public void setExecutorService(ThreadPoolExecutor executor) {
        // Only a pool built here is stopped: an orderly shutdown, a wait of at most 100 ms, then
        // shutdownNow for tasks still running. An interrupted wait restores the interrupt flag and
        // throws before the new executor is stored.
        if (isInternallyCreated(ThreadPoolExecutor.class, this.executor)) {
            this.executor.shutdown();
            try {
                this.executor.awaitTermination(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
            this.executor.shutdownNow();
        }
        this.executor = executor;
        // Null leaves the old marker in place. The next getExecutorService then builds a new pool
        // and marks it as built here.
        if (executor != null) {
            internallyCreatedReferences.put(ThreadPoolExecutor.class, Boolean.FALSE);
        }
    }

    public ThreadPoolExecutor getExecutorService() {
        if (executor == null) {
            // Only config keys under "backend.executor." reach the new pool's initialize.
            Map<String, String> executorProperties = PropertyManager.extractByPrefix(configProvider.getConfig(),
                    EXECUTOR_PROPERTY_PREFIX, true);
            executor = new DefaultDaemonThreadPoolExecutor();
            ((DefaultDaemonThreadPoolExecutor) executor).initialize(executorProperties);
            internallyCreatedReferences.put(ThreadPoolExecutor.class, Boolean.TRUE);
        }
        return executor;
    }

    /**
     * A cache built here is cleared before it is replaced; a cache supplied by a setter is left as
     * it is.
     */
    public void setCache(EscortCache escortCache) {
        if (isInternallyCreated(EscortCache.class, this.escortCache)) {
            this.escortCache.clear();
        }
        this.escortCache = escortCache;
        internallyCreatedReferences.put(EscortCache.class, Boolean.FALSE);
    }

    public EscortCache getCache() {
        if (escortCache == null) {
            EscortCacheMapImpl escortCacheImpl = new EscortCacheMapImpl();
            escortCacheImpl.setConfigProvider(configProvider);
            // The default pool is scheduled, but an executor given to setExecutorService must also
            // be a ScheduledExecutorService, or this cast throws ClassCastException.
            escortCacheImpl.setExecutorService((ScheduledExecutorService) getExecutorService());
            escortCacheImpl.init();
            escortCache = escortCacheImpl;
            internallyCreatedReferences.put(EscortCache.class, Boolean.TRUE);
        }
        return escortCache;
    }

    /**
     * The flag makes a second call return at once, for example an explicit dispose followed by the
     * JVM hook.
     */
    public void dispose() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        // Calling the setters with null reuses their ownership checks: an owned pool is stopped,
        // an owned cache is cleared, and every reference is dropped.
        setExecutorService(null);
        setClientDataAccessController(null);
        setCache(null);
        internallyCreatedReferences.clear();
        instanceRegistry.clear();
        // Hooks run in registration order from a copy. A hook registered while they run goes into
        // the cleared list and is not run by this dispose.
        List<Runnable> hooks = new ArrayList<>(shutdownHooks);
        shutdownHooks.clear();
        hooks.forEach(Runnable::run);
    }

    /**
     * A null reference never counts as built here, whatever the map says.
     */
    private boolean isInternallyCreated(Class<?> clazz, Object reference) {
        if (reference == null) {
            return false;
        }
        return Boolean.TRUE.equals(internallyCreatedReferences.get(clazz));
    }

    /**
     * Decided once and then cached: the context counts as standalone when its class loader cannot
     * load the servlet API class.
     */
    public boolean isRunningStandalone() {
        if (runningStandalone == null) {
            try {
                getClass().getClassLoader().loadClass("javax.servlet.http.HttpServlet");
                runningStandalone = Boolean.FALSE;
            } catch (ClassNotFoundException notFoundEx) {
                runningStandalone = Boolean.TRUE;
            }
        }
        return runningStandalone;
    }
    
    /**
     * Registered hooks run only from dispose, after the services have been released.
     */
    public void registerShutdownHook(Runnable hook) {
        shutdownHooks.add(hook);
    }

    /**
     * Returns or creates unique instance servicing wider purpose than 
     * {@link EscortDaemonContext}
     * but should share its lifecycle with it. Main purpose of this service is to 
     * provide a quick access to use case specific functionality to those components
     * that can not use current implementation directly.
     * 
     * @param <T> expected instance class
     * @param clazz expected instance class
     * @param loader instance loader
     * @return instance for requested class
     */
    public <T> T getInstance(Class<T> clazz, Supplier<T> loader) {
        if (clazz == null) {
            throw new  RuntimeException("Requested Class is null");
        }
        // computeIfAbsent keeps the first loader passed for a class; loaders passed later for the
        // same class are ignored.
        CachingSupplier<?> supplier =
            instanceRegistry.computeIfAbsent(clazz, 
               clz -> new CachingValueSupplier<>(loader::get));
        // The cast holds as long as every caller passes a loader that produces the class it names.
        @SuppressWarnings("unchecked")
        T singleton = (T) supplier.get();
        return singleton;
    }
}
