/*
 * Parses the client code and username options for the assignment runner, on top of the shared
 * runner argument handling. Values from any number of -u options are merged and split on commas.
 * Empty entries are dropped and duplicates removed, giving the single list that getUserList
 * returns.
 */
package escort.wf.assignments.cmd;

import escort.wf.config.RunnerConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

/**
 * Parses and stores assignment runner command line arguments.
 */
public class AssignmentRunnerConfig extends RunnerConfig {
    /**
     * Declared with short name c; processArguments looks up its value by that short name.
     */
    private final Option clientOption = new Option("c", "client", true, "Client/Hospital code, e.g. XXX, YYY, XYZ");
    private final Option usersOption = new Option("u", "user", true,
            "Can be one username or a list separated by comma. Multiple options are accepted. If not specified the action will apply to ALL users.");

    private String clientCode;
    private final List<String> userList = new ArrayList<>();

    public AssignmentRunnerConfig() {
        helpSyntax = "assingmentmanager <options>";
    }

    @Override
    protected void processArguments(CommandLine commandLine) {
        // The super call runs first so the shared options are handled before the client and user
        // values are read; a missing -c leaves clientCode null.
        super.processArguments(commandLine);
        clientCode = commandLine.getOptionValue(clientOption.getOpt());
        try {
            buildUserList(commandLine);
        } catch (NumberFormatException e) {
            commandLineErrors.append("Error converting xrefIds.").append("\n");
        }
    }

    private void buildUserList(CommandLine commandLine) {
        // Example: "-u a,b -u b,,c" gives the values "a,b" and "b,,c". Joined with leading commas
        // they become ",a,b,b,,c", which splits into "", "a", "b", "b", "", "c"; the set then
        // keeps a, b and c.
        String[] userOptions = commandLine.getOptionValues(usersOption.getOpt());
        if (userOptions != null && userOptions.length > 0) {
            StringBuilder userOptionBuilder = new StringBuilder();
            for (String option : userOptions) {
                userOptionBuilder.append(",").append(option);
            }
            String[] usernames = userOptionBuilder.toString().split(",");

            // The HashSet removes duplicates but also loses order, so the list order need not
            // match the command-line order.
            Set<String> userNameSet = new HashSet<>();
            for (String username : usernames) {
                if (username != null && !username.isEmpty()) {
                    userNameSet.add(username);
                }
            }
            userList.addAll(userNameSet);
        }
    }


    public String getClientCode() {
        return clientCode;
    }

    /**
     * Returns the internal list itself, which is empty when no -u option was given.
     */
    public List<String> getUserList() {
        return userList;
    }
}
