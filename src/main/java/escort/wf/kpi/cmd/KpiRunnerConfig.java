/*
 * Holds the command-line settings for the KPI manager, adding a client code, a single KPI name and
 * a comma-separated KPI list to the base runner options. The base class parses the arguments and
 * calls processArguments, which stores the raw values; the getters then hand them to the runner.
 */
package escort.wf.kpi.cmd;

import escort.wf.config.RunnerConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

public class KpiRunnerConfig extends RunnerConfig {
  private final Option clientOption = new Option("c", "client", true, "Client/Hospital code, e.g. XXX, YYY, XYZ");
  private final Option kpiOption = new Option("k", "kpi", true, "KPI Name");
  private final Option listOption = new Option("l", "kpilist", true, "KPI Name List");
  private String clientCode;
  private String kpiName;
  private List<String> kpiList;
  
  public KpiRunnerConfig() {
    this.helpSyntax = "kpimanager <options>";
  }
  
  @Override
  protected void processArguments(CommandLine commandLine) {
    super.processArguments(commandLine);
    // Values stay null when the option is absent.
    clientCode = commandLine.getOptionValue(clientOption.getOpt());
    kpiName = commandLine.getOptionValue(kpiOption.getOpt());
    
    String kpiListString = commandLine.getOptionValue(listOption.getOpt());
    // When the list option is missing or blank, kpiList stays null rather than empty, so callers
    // must null-check it.
    if(kpiListString == null || kpiListString.trim().length() == 0) return;
    // Entries are trimmed but not dropped when empty: "a, b,,c" gives [a, b, "", c], while
    // trailing commas vanish because split discards trailing empty strings, so "a,b," gives [a,
    // b].
    String[] kpiArray = kpiListString.split(",");
    kpiList = new ArrayList<>();
    for(int i=0; i<kpiArray.length; i++) {
      if(kpiArray[i] == null) continue;
      kpiList.add(kpiArray[i].trim());
    }
  }

  public String getClientCode() {
    return clientCode;
  }
  
  public String getKpiName() {
    return kpiName;
  }

  public List<String> getKpiList() {
    return kpiList;
  }
  
}
