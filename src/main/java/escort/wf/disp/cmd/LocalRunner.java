/*
 * Entry point that runs the shared AbstractRunner flow with a Dispositioner from
 * LocalDispositionerFactory.
 */
package escort.wf.disp.cmd;

import escort.wf.config.EscortDaemonContext;
import escort.wf.disp.driver.Dispositioner;
import escort.wf.disp.local.LocalDispositionerFactory;

public class LocalRunner extends AbstractRunner {
	public static void main(String[] args) throws Exception {
		AbstractRunner runner = new LocalRunner();
		runner.run(args);
	}

	@Override
	protected Dispositioner buildDispositioner(DispositionerRunnerConfig config, EscortDaemonContext daemonContext) {
		LocalDispositionerFactory dispositionerFactory = new LocalDispositionerFactory(daemonContext);
		// The factory is not given the client code; run passes it to each dispositioner call
		// instead.
		return dispositionerFactory.get();
	}
}
