/*
 * Builds the local assignment engine from the default dispositioner.properties plus the test
 * database's config, then checks getUserSql for users of the DEMO client. The context is disposed
 * in finally, so it is released even when an assertion fails.
 */
package escort.wf.assignments.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import escort.TestDatabase;
import escort.server.properties.PropertyLoader;
import escort.wf.assignments.local.LocalAssignmentEngineFactory;
import escort.wf.config.DefaultConfig;
import escort.wf.config.EscortDaemonContext;

class AssignmentEngineImplTest {

    @Test
    void getUserSqlGivesThePredicatesOfTheUsersAsked() throws Exception {
        try (TestDatabase db = TestDatabase.create()) {
            EscortDaemonContext context = new EscortDaemonContext(new PropertyLoader(
                    DefaultConfig.processConfigurationFileName("dispositioner.properties"),
                    db.configFile.getAbsolutePath()), false);
            AssignmentEngine engine = new LocalAssignmentEngineFactory(context).get();
            try {
                // carol has no predicate and is left out when another asked user has one.
                assertEquals(Map.of("alice", "balance < 1000"), engine.getUserSql("DEMO", List.of("alice", "carol")));
                // When no asked user has a predicate, the map holds one entry under the empty user
                // with the never-true 1=2.
                assertEquals(Map.of("", "1=2"), engine.getUserSql("DEMO", List.of("carol")));
                // An empty user list gives an empty map.
                assertEquals(Map.of(), engine.getUserSql("DEMO", List.of()));
            } finally {
                context.dispose();
            }
        }
    }
}
