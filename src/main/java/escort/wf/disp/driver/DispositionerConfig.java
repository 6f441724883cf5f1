/*
 * Mutable settings holder for the dispositioner. The DAO provider and parser factory are stored
 * directly. The transaction service, config provider and cache are not stored; each call reads
 * them from the daemon context, so they always follow whichever context is currently set.
 */
package escort.wf.disp.driver;

import escort.server.cache.EscortCache;
import escort.server.db.config.TransactionServiceProvider;
import escort.server.properties.ConfigProvider;
import escort.wf.config.EscortDaemonContext;
import escort.wf.disp.driver.dao.DispDaoProvider;
import escort.wf.disp.exparser.EscortExpressionParserFactory;

class DispositionerConfig {
    private DispDaoProvider dispDaoProvider;
    private EscortExpressionParserFactory expressionParserFactory;
    private EscortDaemonContext daemonContext;

    public DispDaoProvider getDispDaoProvider() {
        return dispDaoProvider;
    }
    /**
     * Set through DispositionerBuilder's matching setter. Null is accepted and stored as is.
     */
    public void setDispDaoProvider(DispDaoProvider dispDaoProvider) {
        this.dispDaoProvider = dispDaoProvider;
    }
    /**
     * This getter, getConfigProvider and getEscortCache read through the daemon context and throw
     * NullPointerException if it was never set.
     */
    public TransactionServiceProvider getTransactionServiceProvider() {
        // The transaction service provider is the context's client data access controller, so
        // replacing the context also replaces it.
        return daemonContext.getClientDataAccessController();
    }
    public EscortExpressionParserFactory getExpressionParserFactory() {
        return expressionParserFactory;
    }
    public void setExpressionParserFactory(EscortExpressionParserFactory expressionParserFactory) {
        this.expressionParserFactory = expressionParserFactory;
    }
    public ConfigProvider getConfigProvider() {
        return daemonContext.getConfigProvider();
    }
    public EscortCache getEscortCache() {
        return daemonContext.getCache();
    }
    public EscortDaemonContext getDaemonContext() {
        return daemonContext;
    }
    /**
     * Replacing the context changes the results of all three context-backed getters at once.
     */
    public void setDaemonContext(EscortDaemonContext daemonContext) {
        this.daemonContext = daemonContext;
    }
}
