/*
 * Serializable record of one launch request. The id, submission time, client code and process code
 * are fixed when the object is created. Start time, command line, status, username and message are
 * filled in later through setters, and status starts as SUBMITTED. toString shows the command line
 * in a shell-like form through the inner CommandLineInfo.
 */
package escort.wf.launcher.driver;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Container for the process information. This object is also used as logging status of ProcessInfo.
 */
public class ProcessInfo implements Serializable {

  private static final long serialVersionUID = -2212982051248836316L;

  /**
   * Each instance gets a new random id, which the database reporter stores as group_uuid.
   */
  private final UUID uniqueProcessId = UUID.randomUUID();
  private final Date submittedTime = new Date();
  private final String clientCode;
  private final String processCode;

  private Date startTime;
  private List<String> commandLine;
  private Status status = Status.SUBMITTED;
  private String username;
  private String message;

  public enum Status {
    SUBMITTED,
    STARTED,
    FINISHED,
    FAILED,
  }

  public ProcessInfo(String clientCode, String processCode) {
    this.clientCode = clientCode;
    this.processCode = processCode;
  }

  public UUID getUniqueProcessId() {
    return uniqueProcessId;
  }

  public Date getSubmittedTime() {
    return submittedTime;
  }

  public String getClientCode() {
    return clientCode;
  }

  public String getProcessCode() {
    return processCode;
  }

  public Date getStartTime() {
    return startTime;
  }

  public void setStartTime(Date startTime) {
    this.startTime = startTime;
  }

  public Status getStatus() {
    return status;
  }

  public void setStatus(Status status) {
    this.status = status;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public List<String> getCommandLine() {
    return commandLine;
  }

  public void setCommandLine(List<String> commandLine) {
    this.commandLine = commandLine;
  }

  public Object getCommandLineInfo() {
    return new CommandLineInfo();
  }

  /**
   * Needs setStartTime first, or this throws NullPointerException. For example, submitted at 1000
   * ms and started at 1250 ms gives 250.
   */
  public long getStartupIntervalMs() {
    return startTime.getTime() - submittedTime.getTime();
  }

  @Override
  public String toString() {
    return getCommandLineInfo().toString();
  }

  /**
   * Command line display text, for toString
   */
  private class CommandLineInfo {
    @Override
    public String toString() {
      StringBuilder displayTextBuilder = new StringBuilder();

      // The command line must be set before toString is called; a null list throws
      // NullPointerException.
      for (String arg : commandLine) {
        if (displayTextBuilder.length() > 0) {
          displayTextBuilder.append(" ");
        }

        String cmdArg = arg;

        // Quotes are escaped as \" before the whitespace check; the escaped form is shown only for
        // an argument that is wrapped in quotes.
        if (cmdArg.indexOf("\"") > -1) {
          // In the replacement text, the four backslashes give one literal backslash, so each "
          // becomes \".
          cmdArg = cmdArg.replaceAll("\"","\\\\\"");
        }

        // For example, say "hi" contains a space and is shown as "say \"hi\"", while x"y has no
        // whitespace and is shown unchanged.
        if (whitespace.matcher(cmdArg).find()) {
          displayTextBuilder.append("\"").append(cmdArg).append("\"");
        } else {
          displayTextBuilder.append(arg);
        }
      }

      return displayTextBuilder.toString();
    }
  }

  private static final Pattern whitespace = Pattern.compile("\\s");
}
