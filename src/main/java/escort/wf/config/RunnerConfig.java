/*
 * Base for command-line configuration: a subclass declares its Option objects as fields, and
 * initialize finds them and the common ones here by reflection. It then parses the arguments,
 * optionally merges in lines from an argument file, and hands the resulting CommandLine to
 * processArguments, which subclasses extend. Problems found while processing are collected in
 * commandLineErrors rather than thrown, and initialize exits with status 1 afterwards if any were
 * collected. Values such as getConfigurationFileNames are filled during processArguments, so they
 * are read only after initialize returns.
 */
package escort.wf.config;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public abstract class RunnerConfig {
	/**
	 * Filled by registerOptionFields; the parser knows only options added here, so a flag whose
	 * Option field is never registered is rejected as unrecognized.
	 */
	protected final Options options = new Options();
	private final Option configFileOption = new Option("i", "config", true,
			"Configuration file with JDBC connection info, log file, RMI settings, etc");
	private final Option argumentsFileOption = new Option("a", "arg-file", true,
			"File that contains arguments (one per line) passed to the program. "
					+ "This file can be used instead of passing all arguments via command line.");
	private final Option helpOption = new Option("h", "help", false, "Show help");
	/**
	 * Has no short name, so processArguments looks it up by its long name.
	 */
	private final Option versionOption = new Option(null, "version", false, "Show build info");

	/**
	 * Null until processArguments sees at least one -i value; the null check there sets it only
	 * once per instance.
	 */
	private String[] configurationFileNames;
	private String argumentsFileName;

	protected String helpSyntax;
	protected String helpHeader = " ";
	protected String helpFooter = " ";

	/**
	 * Any content here makes initialize print it and exit with status 1 after processing ends.
	 */
	protected final StringBuilder commandLineErrors = new StringBuilder();
	protected final StringBuilder commandLineMessages = new StringBuilder();

	/**
	 * Must run once before any getter is used; it may end the process through System.exit for
	 * help, version or collected errors.
	 */
	public void initialize(String[] args) {
		// register the options declared in the concrete class
		registerOptionFields(getClass());
		// now register the common options declared here
		registerOptionFields(RunnerConfig.class);

		CommandLineParser parser = new DefaultParser();
		CommandLine commandLine = null;
		try {
			// With stopAtNonOption false, an unrecognized option makes parse throw, so startup
			// ends here before any error is collected.
			commandLine = parser.parse(options, args, false);
		} catch (ParseException e) {
			System.err.println("Failed parsing command line\n" + e);
			throw new RuntimeException(e);
		}

		// The file's lines are taken as if they stood before the real arguments, and the merged
		// command line is processed once.
		argumentsFileName = commandLine.getOptionValue(argumentsFileOption.getOpt());
		if (argumentsFileName != null) {
			File argumentsFile = new File(argumentsFileName);
			if (!argumentsFile.exists()) {
				// A missing file does not stop processing: the original arguments are still
				// processed, and this error then causes exit 1.
				commandLineErrors.append("Invalid file with arguments.").append("\n");
			}
			else {
				commandLine = processConfigFileOptions(argumentsFile, args);
			}
		}

		try {
			processArguments(commandLine);
		}
		catch (Exception e) {
			System.err.println("Configuration failed");
			// Help is printed only for failures inside processArguments; a parse failure of the
			// merged argument-file line is thrown without it.
			new HelpFormatter().printHelp(100, helpSyntax, helpHeader, options, helpFooter);
			throw e;
		}

		if (hasCommandLineErrors()) {
			printErrors();
			System.exit(1);
		}
	}

	protected void processArguments(CommandLine commandLine) {
		// Help and version are checked before anything else, so they work without -i; with both,
		// the version prints first, then help, then the process exits with 0.
		boolean hasHelpOption = commandLine.hasOption(helpOption.getOpt());
		boolean hasVersionOption = commandLine.hasOption(versionOption.getLongOpt());
		if (hasHelpOption || hasVersionOption) {
			if (hasVersionOption) printVersion();
			if (hasHelpOption) printHelpMessage();
			System.exit(0);
		}

		//allow multiple configuration files
		if (configurationFileNames == null) {
			// Repeating -i collects every value, e.g. -i a.properties -i b.properties gives two
			// entries, placed after the two defaults below for four names in all.
			String[] configFiles = commandLine.getOptionValues(configFileOption.getOpt());
			if (configFiles == null) {
				commandLineErrors.append("Invalid configuration file.").append("\n");
			}
			else {
				// Two extra slots hold the default files added ahead of the user's names.
				List<String> validNames = new ArrayList<>(configFiles.length + 2);
				// the local and system-wide default files come first
				validNames.add(DefaultConfig.processConfigurationFileName("dispositioner.properties"));
				validNames.add(DefaultConfig.processConfigurationFileName("/etc/escort/dispositioner.properties"));
				for (String name : configFiles) {
					String fixedName = DefaultConfig.processConfigurationFileName(name);
					// A user-given name for which processConfigurationFileName returns null is
					// dropped.
					if (fixedName != null) validNames.add(fixedName);
				}
				configurationFileNames = validNames.toArray(new String[validNames.size()]);
			}
		}
	}

	/**
	 * Only fields declared directly on clazz are seen, so Option fields on an intermediate
	 * superclass are not registered.
	 */
	private void registerOptionFields(Class<?> clazz) {
		Field fields[] = clazz.getDeclaredFields();
		for (Field field : fields) {
			Class<?> fieldType = field.getType();
			// check if the field is an instance of Option
			if (fieldType.isAssignableFrom(Option.class)) {
				// Required because the option fields are private.
				field.setAccessible(true);
				// at this point, we collect options only
				Object optionObject = null;
				try {
					// Reads the field's value on this instance, which is fully constructed by the
					// time initialize runs.
					optionObject = field.get(this);
				}
				catch (IllegalArgumentException | IllegalAccessException e) {
					// On failure optionObject stays null and the field is skipped below.
					e.printStackTrace();
				}

				// add all individual options
				Option option = (Option) optionObject;
				if (option != null) {
					options.addOption(option);
				}
			}
		}
	}

	/**
	 * Lines from the file come first and real command-line arguments follow; the merged list is
	 * parsed again.
	 */
	private CommandLine processConfigFileOptions(File configurationFile, String[] args) {
		String configFileStringContent;
		try {
			// The whole file is read in the platform default charset, and after the split below
			// each line becomes one argument token.
			configFileStringContent = new String(Files.readAllBytes(configurationFile.toPath()), Charset.defaultCharset());
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
		String[] configLines = DefaultConfig.LINE_SPLIT_PATTERN.split(configFileStringContent);
		List<String> mergedArgList = new ArrayList<>(args.length + configLines.length);
		mergedArgList.addAll(Arrays.asList(configLines));
		// Because the file's tokens come first, getOptionValue returns the file's value when both
		// sources give one, and sets built from the file precede those from the command line.
		mergedArgList.addAll(Arrays.asList(args));

		CommandLineParser parser = new DefaultParser();
		try {
			return parser.parse(options, mergedArgList.toArray(new String[mergedArgList.size()]));
		}
		catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	private void printHelpMessage() {
		new HelpFormatter().printHelp(100, helpSyntax, helpHeader, options, helpFooter);
	}

	private boolean hasCommandLineErrors() {
		return commandLineErrors.length() > 0;
	}

	private void printErrors() {
		if (hasCommandLineErrors()) System.err.print(commandLineErrors.toString());
	}

	private void printVersion() {
		Version.printVersion(this);
	}

	public String[] getConfigurationFileNames() {
		// Returns the internal array; it is null only when no -i was given, in which case
		// initialize has already exited.
		return configurationFileNames;
	}
}
