/*
 * Adapts ProcessLauncher calls to the high-availability base class. The anonymous launcher
 * forwards launch and getStatus with their arguments unchanged, each wrapped in a lambda that the
 * inherited execute method runs against the service instance it supplies.
 */
package escort.wf.launcher.rmi.client;

import escort.wf.launcher.driver.ProcessInfo;
import escort.wf.launcher.driver.ProcessLauncher;
import escort.wf.rmi.client.HighAvailabilityServiceBase;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HighAvailabilityProcessLauncher extends HighAvailabilityServiceBase<ProcessLauncher> {

    private static Logger LOGGER = LoggerFactory.getLogger(HighAvailabilityProcessLauncher.class);


    @Override
    protected ProcessLauncher getService() {
        // getService creates a new adapter on every call, and the adapter holds no state of its
        // own.
        return new ProcessLauncher() {
            @Override
            public ProcessInfo launch(String clientCode, String username, String processCode, List<String> args) {
                return execute(service -> service.launch(clientCode, username, processCode, args));
            }

            @Override
            public List<ProcessInfo> getStatus(String clientCode) {
                return execute(service -> service.getStatus(clientCode));
            }
        };
    }


}
