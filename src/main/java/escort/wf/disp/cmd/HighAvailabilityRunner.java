/*
 * Entry point that runs the shared AbstractRunner flow with a Dispositioner obtained from
 * HighAvailabilityDispositionerProvider for the given client code.
 */
package escort.wf.disp.cmd;

import escort.wf.config.EscortDaemonContext;
import escort.wf.disp.driver.Dispositioner;
import escort.wf.disp.rmi.client.HighAvailabilityDispositionerProvider;

public class HighAvailabilityRunner extends AbstractRunner {
	public static void main(String[] args) throws Exception {
		AbstractRunner runner = new HighAvailabilityRunner();
		runner.run(args);
	}

	@Override
	protected Dispositioner buildDispositioner(DispositionerRunnerConfig config, EscortDaemonContext daemonContext) {
		HighAvailabilityDispositionerProvider dispositionerProvider = new HighAvailabilityDispositionerProvider(daemonContext);
		// The client code is non-null here, since run exits before building when it is missing.
		return dispositionerProvider.get(config.getClientCode());
	}
}
