/*
 * Collects the parser factory, DAO provider and daemon context into one DispositionerConfig, then
 * builds a DispositionerImpl from it. build passes the builder's own config object, not a copy.
 * None of the setters is required before build, and a missing value shows up only when the
 * implementation reads it.
 */
package escort.wf.disp.driver;

import escort.wf.config.EscortDaemonContext;
import escort.wf.disp.driver.dao.DispDaoProvider;
import escort.wf.disp.exparser.EscortExpressionParserFactory;

public class DispositionerBuilder {
    private final DispositionerConfig dispConfig = new DispositionerConfig();


    public Dispositioner build() {
        return new DispositionerImpl(dispConfig);
    }

    public void setExpressionParserFactory(EscortExpressionParserFactory expressionParserFactory) {
        dispConfig.setExpressionParserFactory(expressionParserFactory);
    }

    public void setDispDaoProvider(DispDaoProvider dispDaoProvider) {
        dispConfig.setDispDaoProvider(dispDaoProvider);
    }

    public void setDaemonContext(EscortDaemonContext daemonContext) {
        dispConfig.setDaemonContext(daemonContext);
    }
}
