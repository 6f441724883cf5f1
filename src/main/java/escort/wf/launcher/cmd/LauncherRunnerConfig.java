/*
 * Parses the launcher's command line. It first runs the base RunnerConfig handling, then reads the
 * client and process codes from the -c and -p options and keeps the leftover arguments for the
 * launched process. A missing or empty code does not throw here: it only appends a line to the
 * inherited commandLineErrors.
 */
package escort.wf.launcher.cmd;

import escort.wf.config.RunnerConfig;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

public class LauncherRunnerConfig extends RunnerConfig {

  private final Option clientOption = new Option("c", "client", true, "Client/Hospital code, e.g. XXX, YYY, XYZ. Required.");
  private final Option processOption = new Option("p", "process", true, "Process code to launch on the remote server. Required.");
  private String clientCode;
  private String processCode;
  private List<String> processArgs;

  public LauncherRunnerConfig() {
    this.helpSyntax = "launcher <options>";
  }

  @Override
  protected void processArguments(CommandLine commandLine) {
    super.processArguments(commandLine);
    clientCode = commandLine.getOptionValue(clientOption.getOpt());
    if (clientCode == null || clientCode.isEmpty()) {
      commandLineErrors.append("Client code must be specified.").append("\n");
    }

    processCode = commandLine.getOptionValue(processOption.getOpt());
    if (processCode == null || processCode.isEmpty()) {
      commandLineErrors.append("Process code must be specified.").append("\n");
    }

    // Arguments that are not options are kept in their given order and become the launched
    // process's own arguments; with none, the list is empty.
    processArgs = commandLine.getArgList();
  }

  public String getClientCode() {
    return clientCode;
  }

  public String getProcessCode() {
    return processCode;
  }

  public List<String> getProcessArgs() {
    return processArgs;
  }

}
