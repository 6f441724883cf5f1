package escort.wf.disp.local;

import escort.server.db.config.ClientDataAccessController;
import escort.wf.config.EscortDaemonContext;
import escort.wf.disp.db.DispDaoProviderImpl;
import escort.wf.disp.driver.Dispositioner;
import escort.wf.disp.driver.DispositionerBuilder;
import escort.wf.disp.driver.dao.DispDaoProvider;
import escort.wf.disp.exparser.EscortExpressionParserFactory;

import java.util.function.Supplier;

/**
 * Constructs instances of the {@link escort.wf.disp.driver.Dispositioner} service.
 *
 */
public class LocalDispositionerFactory implements Supplier<Dispositioner> {

    private final EscortDaemonContext daemonContext;

    // This is a bit of a hack to load some of the super expensive classes for the parser
    // up front to avoid the first hit by the user being slow.
    private static volatile boolean preloaded;

    /**
     * Constructs an instance.
     *
     * @param daemonContext The daemon context used to build the service.
     */
    public LocalDispositionerFactory(EscortDaemonContext daemonContext) {
        this.daemonContext = daemonContext;
        preloadParserClasses();
    }

    /**
     * @return the actual instance.
     */
    @Override
    public Dispositioner get() {

        final ClientDataAccessController dataAccessController =
                daemonContext.getClientDataAccessController();

        final DispDaoProvider dispDaoProvider = new DispDaoProviderImpl(dataAccessController, daemonContext.getConfigProvider());

        EscortExpressionParserFactory expressionParserFactory = new EscortExpressionParserFactory();

        DispositionerBuilder dispositionerBuilder = new DispositionerBuilder();
        dispositionerBuilder.setDaemonContext(daemonContext);
        dispositionerBuilder.setExpressionParserFactory(expressionParserFactory);
        dispositionerBuilder.setDispDaoProvider(dispDaoProvider);

        return dispositionerBuilder.build();
    }

    /**
     * Builds a parser on the daemon executor so the class loading happens in the background rather
     * than on the first user request.
     */
    private void preloadParserClasses() {
        // The check and the set are not atomic, so two factories made at once may both submit a
        // preload; that only costs a duplicate warm-up.
        if(preloaded) {
            return;
        }
        // Set before submitting, so a failed preload is not retried.
        preloaded = true;
        daemonContext.getExecutorService().submit(() -> new EscortExpressionParserFactory().getParser());
    }
}
