/*
 * Runs dispositioning for one client. The public run looks up a cached client context, fills a
 * DispSession with batches in one transaction, then loops, taking, processing and persisting one
 * batch per transaction until a batch reports nothing remaining or the loop body returns null.
 * Large sessions submit queue maintenance to the daemon executor, and runs requested by the system
 * user notify the web servers at the end. BatchFetcher prefetches one batch ahead on a background
 * thread, sharing nextBatch and session under one lock. RequestorBasedLogger logs info messages at
 * INFO or DEBUG depending on who requested the run.
 */
package escort.wf.disp.driver;

import cgi.exparser.ExpressionParser;

import escort.server.cache.CompoundKey;
import escort.server.cache.EscortCache;
import escort.server.cache.EscortCacheLoader;
import escort.server.db.config.TransactionService;
import escort.wf.config.DefaultConfig;
import escort.wf.disp.driver.context.ClientContext;
import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.driver.dao.DispDao;
import escort.wf.disp.driver.models.disp.DispBatch;
import escort.wf.disp.util.StopWatch;
import escort.wf.notify.WebCaller;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class DispositionerImpl implements Dispositioner {
  private static final Logger LOGGER = LoggerFactory.getLogger(DispositionerImpl.class);
  /**
   * Expiration argument passed with every client context lookup in getClientContext.
   */
  private static final long CONTEXT_CACHE_EXPIRATION_DELAY = 480000L;
  private final DispositionerConfig dispositionerConfig;
  private final RequestorBasedLogger logger;

  DispositionerImpl(DispositionerConfig dispositionerConfig) {
    this.dispositionerConfig = dispositionerConfig;
    logger = new RequestorBasedLogger(LOGGER);
  }

  @Override
  public DispResult run(String clientCode, XrefIdSet xrefIdSet, String requester) {
    logger.adjustLogLevel(xrefIdSet, requester);
    logger.info("{}: Launching dispositioning (by {})", clientCode, requester);
    LOGGER.debug("{}: Dispositioning set: {}", clientCode, xrefIdSet);
    ClientContext clientContext = getClientContext(clientCode);
    // The third argument is true only for a non-empty xref list shorter than 20; for example, 5
    // ids gives true, 20 ids gives false, and an SQL-only set gives false.
    DispSession session =
        new DispSession(xrefIdSet, requester,
            xrefIdSet.hasXrefIds() && xrefIdSet.getXrefIds().length < 20);
    buildBatches(clientContext, session);
    if (session.isInitialized()) {
      try {
        run(clientContext, session);
      } catch( Exception e ) {
        LOGGER.error("Failed dispositioning: {}", DispException.wrapException(e));
      }
      // This sits outside the try, so the web servers are notified even when the batch loop
      // failed.
      notifyWebServers(clientCode, requester);
    }
    return session.getDispResult();
  }

  private void notifyWebServers(String clientCode, String requester) {
    // Only runs requested by the system user send the "done" message, tagged with sender, client
    // and user.
    if( DefaultConfig.isSystemUser(requester) ) {
      WebCaller webCaller = new WebCaller(dispositionerConfig.getDaemonContext());
      Map<String, String> params = new HashMap<>();
      params.put("sender", "dispositioner");
      params.put("client", clientCode);
      params.put("user", requester);
      params.put("msg", "done");
      webCaller.notifyReady(params, false);
    }
  }

  /**
   * Batches are built inside one transaction. On failure the error is logged and null returned,
   * but the public run ignores the return value and checks session.isInitialized() instead.
   */
  private DispSession buildBatches(ClientContext clientContext, DispSession session) {
    try {
      return clientContext.getTransactionService().executeInTransaction(
          () -> clientContext.getDispDao().buildBatches(session));
    } catch (Exception e) {
      LOGGER.error("{}: Failed to prepare batches: {}", clientContext, DispException.wrapException(e));
      return null;
    }
  }

  /**
   * Prefetches one batch ahead. getNextBatch joins the previous background thread, takes the
   * prefetched batch or fetches one synchronously, then starts a thread to fetch the next. Setting
   * session to null marks the end (the DAO returned null, or a wait was interrupted); after that
   * fetchNextBatch returns null and no new thread is started.
   */
  private static class BatchFetcher {
    private final DispContext dispContext;
    private final ClientContext clientContext;
    private DispSession session;
    private final Object lock = new Object();
    private DispBatch nextBatch;
    private BatcherThread thread;

    public BatchFetcher(DispContext dispContext, ClientContext clientContext,
                        DispSession session) {
      this.dispContext = dispContext;
      this.clientContext = clientContext;
      this.session = session;
    }

    /**
     * waitForThread runs before taking the lock so the background fetch is finished and its
     * exception is rethrown before nextBatch is read. Clearing nextBatch hands each prefetched
     * batch out only once.
     */
    public DispBatch getNextBatch() throws Exception {
      waitForThread();
      DispBatch batch = null;
      synchronized (lock) {
        batch = nextBatch != null ? nextBatch : fetchNextBatch();
        nextBatch = null;
      }
      if( batch != null ) {
        loadTheNextBatchInTheBackground();
      }
      return batch;
    }

    /**
     * thread is cleared only after a successful rethrow check. If the background fetch failed,
     * thread stays set, so the next call joins it again (it returns at once) and rethrows the same
     * exception. On interruption, session is cleared to stop further fetches and the interrupt
     * flag is restored before rethrowing.
     */
    private void waitForThread() throws Exception {
      if( thread != null ) {
        try {
          thread.join();
        } catch( InterruptedException e ) {
          LOGGER.error("Failed to retrieve dispositioner batch in a thread {}",
              DispException.wrapException(e));
          session = null;
          Thread.currentThread().interrupt();
          throw new RuntimeException(e);
        }
        thread.rethrowThreadException();
        thread = null;
      }
    }

    private void loadTheNextBatchInTheBackground() {
      if( session == null ) {
        return;
      }
      thread = new BatcherThread();
      thread.start();
    }

    private DispBatch fetchNextBatch() {
      if( session == null ) {
        return null;
      }
      DispBatch batch = clientContext.getDispDao().nextBatch(dispContext);
      // A null batch from the DAO is the end of the queue; clearing session stops further DAO
      // calls and background threads.
      if( batch == null ) {
        session = null;
      }
      return batch;
    }

    /**
     * Holds the lock for the whole fetch, so a getNextBatch that reaches its lock waits for the
     * result. A fetch exception is kept and rethrown on the caller's thread by waitForThread.
     */
    class BatcherThread extends Thread {
      private Exception exception;

      @Override
      public void run() {
        synchronized( lock ) {
          try {
            nextBatch = fetchNextBatch();
          } catch( Exception e ) {
            exception = e;
          }
        }
      }

      void rethrowThreadException() throws Exception {
        if( exception != null ) {
          throw exception;
        }
      }
    }
  }

  /**
   * Each loop pass is one transaction: fetch, process, persist, report. The loop ends when the
   * pass returns null (fetch failure, no batch, empty batch, persist failure) or when
   * getRemained() is 0. For example, a batch with 3 remaining loops again, while 0 ends the
   * session.
   */
  private void run(ClientContext clientContext, DispSession session) {
    DispContext dispContext = new DispContext(clientContext, session);
    logger.info("{}: Processing client session {}", dispContext, session.getSessionStartInfo());
    DispDao dispDao = clientContext.getDispDao();
    DispBatch processedBatch = null;
    do {
      processedBatch = clientContext.getTransactionService().executeInTransaction(() -> {
        StopWatch stopWatch = new StopWatch();
        LOGGER.debug("{}: Looking for the next batch ...", dispContext);
        DispBatch batch = null;
        try {
          batch = dispDao.nextBatch(dispContext);
        } catch( Exception e ) {
          LOGGER.error("Failed to obtain the next batch {}", DispException.wrapException(e));
          return null;
        }
        // An empty batch without errors is the end of the session: nothing to persist or count.
        if( batch == null || batch.getSize() == 0 && !batch.hasErrors() ) {
          dispContext.setCurrentBatch(null);
          return null;
        }
        // Because && binds tighter than ||, a zero-size batch that has errors gets past the check
        // above. It skips processing here when it is empty but is still persisted and reported.
        if( !batch.isEmpty() ) {
          LOGGER.debug("{}: Dispositioning batch {}, {}ms", dispContext, batch, stopWatch);
          try {
            batch.process(dispContext);
          } catch( Exception e ) {
            // After a processing failure, the batch is still persisted and reported below, with
            // its account list cleared and the error written to its own log.
            batch.clearAccountList();
            batch.getDispLog().error("{}: Failed to disposition batch {}, {}ms\n{}",
                dispContext, batch, stopWatch,  DispException.wrapException(e));
          }
        }
        LOGGER.debug("{}: Persisting the results {}, {}ms",
            dispContext, batch, stopWatch);
        try {
          dispDao.persistBatch(batch);
        } catch( Exception e ) {
          LOGGER.error("{}: Failed to persist the batch {}\n{}",
              dispContext, batch, DispException.wrapException(e));
          // A persist failure ends the whole loop, not just this batch.
          return null;
        }
        dispContext.setCurrentBatch(null);
        session.reportProcessedBatch(batch);
        // Mid-session maintenance is only for large sessions, and only when the context says it is
        // due for this batch size.
        if( session.isLarge() && clientContext.isDueForMaintenance(batch.getSize()) ) {
          runQueueMaintenance(clientContext, dispDao);
        }
        logger.info("{}: Finished in {}ms, {}", dispContext, stopWatch, batch);
        return batch;
      });
    } while( processedBatch != null && processedBatch.getRemained() > 0 );
    // Large sessions always get one last maintenance request at the end, whether or not it was
    // due.
    if( session.isLarge() ) {
      runQueueMaintenance(clientContext, dispDao);
    }
    logger.info("{}: Finished {}", dispContext, session);
  }

  /**
   * Runs asynchronously on the daemon executor. When startMaintenance returns false, the task does
   * nothing. finishMaintenance is in finally so the context is released even if the analyze call
   * throws.
   */
  void runQueueMaintenance(ClientContext clientContext, DispDao dispDao) {
    ThreadPoolExecutor executorService =
        dispositionerConfig.getDaemonContext().getExecutorService();
    executorService.submit(() -> {
      if (clientContext.startMaintenance()) {
        try {
          LOGGER.debug("{}: running maintenance", clientContext);
          dispDao.runQueueAnalyze();
        } finally {
          clientContext.finishMaintenance();
        }
      }
    });
  }

  private ClientContext getClientContext(String contextClientCode) {
    EscortCache cache = dispositionerConfig.getEscortCache();
    // The loader wires the parser, transaction service, config, DAO and client-properties
    // providers into a new context. It then checks that the DAO and transaction service resolve
    // before calling load(), so a context missing either is never returned to the cache.
    // DispException is logged and rethrown to the cache caller.
    EscortCacheLoader<CompoundKey, ClientContext> clientContextLoader = (key) -> {
      String clientCode = key.getValue(0).toString();
      ClientContext context = null;
      try {
        StopWatch stopWatch = new StopWatch();
        LOGGER.debug("{}: Loading client context", clientCode);

        ExpressionParser<DispContext> expressionParser =
            dispositionerConfig.getExpressionParserFactory().getParser();
        LOGGER.trace("{}: Retrieved Parser", clientCode);
        context = new ClientContext(clientCode);
        context.setExpressionParser(expressionParser);
        context.setTransactionService(dispositionerConfig.getTransactionServiceProvider());
        context.setConfigProvider(dispositionerConfig.getConfigProvider());
        context.setDispDaoProvider(dispositionerConfig.getDispDaoProvider());
        context.setClientPropertiesProvider(dispositionerConfig.getDaemonContext()
            .getClientDataAccessController());
        DispDao dispDao = context.getDispDao();
        TransactionService transactionService = context.getTransactionService();
        if (dispDao == null || transactionService == null) {
          LOGGER.error("Can't create client context for {}", clientCode);
          throw new DispException("Can't create client context for " + clientCode);
        }
        context.load();
        LOGGER.debug("{}: Client context has been successfully loaded in {}ms", clientCode,
            stopWatch);
        return context;
      } catch (DispException e) {
        LOGGER.error("Failed to initialize client ({})", clientCode);
        throw e;
      }
    };
    // The key pairs the client code with the ClientContext class, and the loader reads the code
    // back from position 0.
    CompoundKey clientContextKey = new CompoundKey(contextClientCode, ClientContext.class);
    return cache.get(clientContextKey, clientContextLoader,
        CONTEXT_CACHE_EXPIRATION_DELAY);
  }


  /**
   * Only info switches level: INFO when logMore is set, DEBUG otherwise, while the other methods
   * pass through. logMore lives on the one instance held by DispositionerImpl, so each run call
   * overwrites it.
   */
  static class RequestorBasedLogger {
    private final Logger logger;
    private boolean logMore;

    public RequestorBasedLogger(Logger logger) {
      this.logger = logger;
    }

    public void adjustLogLevel(XrefIdSet xrefIdSet, String requester) {
      // logMore is true for a system-user requester, for an xref list that DispBatch.isBigBatch
      // accepts, or whenever an SQL filter is set.
      logMore = DefaultConfig.isSystemUser(requester)
          || xrefIdSet.getXrefIds() != null && DispBatch.isBigBatch(xrefIdSet.getXrefIds().length)
          || xrefIdSet.getSql() != null;
    }

    public void error(String message, Object... args) {
      logger.error(message, args);
    }

    public void warn(String message, Object... args) {
      logger.warn(message, args);
    }

    public void info(String message, Object... args) {
      if( logMore ) {
        logger.info(message, args);
      } else {
        logger.debug(message, args);
      }
    }

    public void debug(String message, Object... args) {
      logger.debug(message, args);
    }

    public void trace(String message, Object... args) {
      logger.trace(message, args);
    }
  }
}
