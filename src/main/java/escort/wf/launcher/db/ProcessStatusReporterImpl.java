/*
 * Writes process status reports into the client's wf.activity_log table. report runs one insert
 * inside a transaction from the TransactionService. The row holds the fixed resource "LAUNCHER",
 * the status name as the action, the username, a text summary built by getProcessDetails, and the
 * process UUID as group_uuid. Each call adds a new row, so a process reported several times leaves
 * several rows with the same group_uuid.
 */
package escort.wf.launcher.db;

import escort.server.db.config.TransactionService;
import escort.server.properties.ConfigProvider;
import escort.wf.launcher.driver.ProcessInfo;
import escort.wf.launcher.driver.ProcessStatusReporter;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;

/**
 * Process status reporter/log, which logs the process into the database.
 *
 */
public class ProcessStatusReporterImpl implements ProcessStatusReporter {

  private final JdbcTemplate jdbcTemplate;
  private final TransactionService transactionService;

  private static final String ADD_ACTIVITY_LOG =
    "INSERT INTO wf.activity_log " +
      "(resource, action, details, username, group_uuid) " +
      "VALUES (?, ?, ?, ?, CAST(? AS UUID))";

  ProcessStatusReporterImpl(DataSource dataSource, TransactionService transactionService, ConfigProvider configProvider) {
    this.jdbcTemplate = new JdbcTemplate(dataSource);
    this.transactionService = transactionService;
  }

  @Override
  public void report(final ProcessInfo processInfo) {
    transactionService.executeInTransaction (new TransactionService.TransactionServiceCallback<Void> (){
      @Override
      public Void execute() {
        String action = processInfo.getStatus().toString();
        String username = processInfo.getUsername();
        // The UUID is sent as text and converted by the CAST in the SQL.
        String processId = processInfo.getUniqueProcessId().toString();
        String details = getProcessDetails(processInfo);

        jdbcTemplate.update(ADD_ACTIVITY_LOG, new Object[] { "LAUNCHER", action, details, username, processId });
        return null;
      }
    });
  }

  /**
   * The summary is built from up to three lines. For process "ABC", command line [a, b] and
   * message "x", the result is "Process: ABC\na b\nMessage: x". A null or empty command line drops
   * the second line, and a null message drops the third.
   */
  private String getProcessDetails(ProcessInfo processInfo) {
    StringBuilder details = new StringBuilder();
    details.append("Process: ").append(processInfo.getProcessCode());
    if (!CollectionUtils.isEmpty(processInfo.getCommandLine())) {
      details.append("\n");
      for (int argIndex = 0; argIndex < processInfo.getCommandLine().size(); argIndex++) {
        details.append(argIndex > 0 ? " " : "").append(processInfo.getCommandLine().get(argIndex));
      }
    }
    if (processInfo.getMessage() != null) {
      details.append("\nMessage: ").append(processInfo.getMessage());
    }

    return details.toString();
  }

}
