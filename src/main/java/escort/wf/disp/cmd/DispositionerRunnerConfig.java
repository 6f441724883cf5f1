/*
 * Adds the dispositioner's options to the shared command-line setup and turns the parsed line into
 * a client code, a username and an ordered list of XrefIdSet tasks. RunnerConfig.initialize finds
 * the option fields by reflection and then calls processArguments, which runs the parent's help,
 * version and configuration-file handling first. Each occurrence of -s, -A, -x, -u, -m, -b, -e or
 * --clear adds one set in command-line order, so repeating an option queues repeated work. A
 * number too large for int is collected as an error, while an empty -x list or no task at all is
 * thrown.
 */
package escort.wf.disp.cmd;

import escort.server.util.TracelessRuntimeException;
import escort.wf.config.DefaultConfig;
import escort.wf.config.RunnerConfig;
import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.XrefIdSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

public class DispositionerRunnerConfig extends RunnerConfig {
	// options
	private final Option clientOption = new Option("c", "client", true, "Client/Hospital code, e.g. XXX, YYY, XYZ");
	private final Option xrefSqlOption = new Option("s", "sql", true, "SQL returning a list of xrefId for redispositioning. " +
			"This is a free form SQL. Each returned result row must have only one field of integer type.");
	private final Option allOption = new Option("A", "all", false, "Redisposition ALL accounts");
	private final Option xrefIdsOption = new Option("x", "xref", true, "A list of xrefIds for redispositioning. " +
			"IDs can be separated by comma or any other non-digit character.");
	private final Option maintOption = new Option("m", "maintenance", false, "Perform clean-up, remove orphans, truncate logs, etc; " +
			"this option alone doesn't trigger the dispositioner.");
	private final Option batchedOption = new Option("b", "batched", false, "Pick up the unprocessed batches and process them. " +
			"This can be useful in case when there are many batches and an extra dispositioner process would help to process them faster. " +
			"This can also be helpful if the previous dispositioning failed for any reason and there are queued batches left unprocessed.");
	private final Option unbatchedOption = new Option("u", "unbatched", false, "Process already queued but not yet batched accounts");
	private final Option errorsOption = new Option("e", "errors", false, "Re-disposition accounts with errors in the log table");
	/**
	 * Has no short name, so buildXrefIds matches it by its long name.
	 */
	private final Option truncateOption = new Option(null, "clear", false, "Completely truncate/blank/empty queue tables");
	private final Option loginOption = new Option("l", "login", true,
			"Username/login. This is for logging. Default is " + DefaultConfig.ensureSystemUser(null));
	// arguments
	private String clientCode;
	private String username;
	/**
	 * Filled by buildXrefIds; AbstractRunner runs the sets in this order.
	 */
	private final List<XrefIdSet> xrefIdSetList = new ArrayList<>(4);

	public DispositionerRunnerConfig() {
		// Used by the parent when it prints help.
		helpSyntax = "dispositioner <options>";
	}

	@Override
	protected void processArguments(CommandLine commandLine) {
		super.processArguments(commandLine);

		// May be null; AbstractRunner rejects a run without it.
		clientCode = commandLine.getOptionValue(clientOption.getOpt());
		//replace the null user with the system username
		username = DefaultConfig.ensureSystemUser(commandLine.getOptionValue(loginOption.getOpt()));

		try {
			// DispException and TracelessRuntimeException are unchecked and pass through to
			// initialize, which prints help and rethrows.
			buildXrefIds(commandLine);
		}
		catch (NumberFormatException e) {
			// Integer.parseInt fails on a digit run beyond int range, e.g. 3000000000; the error
			// is collected, and initialize then exits with status 1.
			commandLineErrors.append("Error converting xrefIds.").append("\n");
		}
	}

	private void buildXrefIds(CommandLine commandLine)
			throws NumberFormatException {
		// getOptions lists each parsed occurrence in order with its own value; options not matched
		// below, such as -c, -l or -i, are ignored here.
		for (Option option : commandLine.getOptions()) {
			String optionShortId = option.getOpt();
			String optionLongId = option.getLongOpt();
			// Null for options that take no argument.
			String optionValue = option.getValue();
			// support multiple xref-id groups
			if (xrefSqlOption.getOpt().equals(optionShortId)) {
				createEmptyXrefIdSet().setSql(optionValue);
			}
			else if (allOption.getOpt().equals(optionShortId)) {
				createEmptyXrefIdSet().setAll();
			}
			else if (xrefIdsOption.getOpt().equals(optionShortId)) {
				int xrefIds[] = splitIds(optionValue);
				// Empty when the value holds no digits, e.g. -x abc.
				if (xrefIds.length == 0)
					throw new DispException("Invalid '-x' arguments.");
				createEmptyXrefIdSet().setXrefIds(xrefIds);
			}
			else if (unbatchedOption.getOpt().equals(optionShortId)) {
				createEmptyXrefIdSet().setUnbatched();
			}
			else if (maintOption.getOpt().equals(optionShortId)) {
				createEmptyXrefIdSet().setCleanup();
			}
			else if (batchedOption.getOpt().equals(optionShortId)) {
				createEmptyXrefIdSet().setBatched();
			}
			else if (errorsOption.getOpt().equals(optionShortId)) {
				createEmptyXrefIdSet().setErrored();
			}
			else if (truncateOption.getLongOpt().equals(optionLongId)) {
				createEmptyXrefIdSet().setTruncate();
			}
		}

		if (xrefIdSetList.isEmpty()) {
			// Reached when only options such as -c, -l or -i were given.
			throw new TracelessRuntimeException("Invalid dispositioning options. Nothing to do.");
		}
	}

	private XrefIdSet createEmptyXrefIdSet() {
		XrefIdSet xrefIdSet = new XrefIdSet();
		xrefIdSetList.add(xrefIdSet);
		return xrefIdSet;
	}

	private int[] splitIds(String source) {
		// "12, 7;305" splits on non-digit runs into 12, 7 and 305; a leading separator as in ",5"
		// gives an empty first token, which is skipped below.
		String numbersAsText[] = source.split("[^\\d]+");
		int ids[] = new int[numbersAsText.length];
		int count = 0;
		for (String numberAsText : numbersAsText) {
			if (numberAsText.length() > 0)
				ids[count++] = Integer.parseInt(numberAsText);
		}
		// Trims the array to the tokens actually parsed.
		return Arrays.copyOf(ids, count);
	}

	public String getClientCode() {
		return clientCode;
	}

	public List<XrefIdSet> getXrefIdSetList() {
		// Returns the live list, not a copy.
		return xrefIdSetList;
	}

	public String getUsername() {
		return username;
	}
}
