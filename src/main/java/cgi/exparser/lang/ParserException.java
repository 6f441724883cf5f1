/*
 * Unchecked parser error whose message is prefixed with the simple name of the class that created
 * it, with optional {} placeholders filled from arguments.
 */
package cgi.exparser.lang;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParserException extends RuntimeException {

	private static final long serialVersionUID = -71173873229176339L;
	/**
	 * Taken from the first stack frame, the class that created the exception, without its package.
	 */
	private String classShortName = getStackTrace ()[0]
			.getClassName()
			.replaceFirst("^.*\\.", "");

	public ParserException (String message) {
		super (message);
	}

	public ParserException (String message, Object ... args) {
		super (buildMessage(message, args));
	}

	/**
	 * Replaces each {} in turn with String.valueOf of the next argument, quoted so that $ and \
	 * stay literal. For example, "Bad {} at {}" with ("x", 3) gives "Bad x at 3". Every
	 * placeholder needs an argument, and extra arguments are ignored. With no placeholder the
	 * message is returned unchanged.
	 */
	private static String buildMessage (String message, Object [] args) {
		Pattern argTokenPattern = Pattern.compile("\\{\\}");
		Matcher argTokenMatcher = argTokenPattern.matcher(message);
		StringBuffer messageResult = new StringBuffer (message.length() << 1);
		int argIndex = 0;
		while (argTokenMatcher.find()) {
			Object arg = args [argIndex ++];
			argTokenMatcher.appendReplacement(messageResult, Matcher.quoteReplacement(String.valueOf(arg)));
		}
		if (argIndex == 0) return message;
		argTokenMatcher.appendTail(messageResult);
		return messageResult.toString();
	}


	public String getClassShortName () {
		return classShortName;
	}

	/**
	 * Every message, including one built from placeholders, reads "ShortName: message".
	 */
	@Override
	public String getMessage () {
		return classShortName + ": " + super.getMessage();
	}
}
