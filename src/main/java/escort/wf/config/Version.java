/*
 * Prints one line with the build number and compile time, each pulled by regex from the classpath
 * resource .build.number; a pattern that fails to match leaves the whole text.
 */
package escort.wf.config;

import escort.server.util.FileUtil;

public class Version {
	public static void printVersion(Object caller) {
		String buildInfo = FileUtil.loadClasspathResource(".build.number");
		String dateInfo = buildInfo.replaceFirst("(?s)^.*?#([^#\\r\\n]*?\\d\\d\\:\\d\\d\\:\\d\\d[^\\r\\n]*).*?$", "$1");
		String buildNumber = buildInfo.replaceFirst("(?s)^.*?\\bbuild\\.number\\s*=\\s*(\\d+).*$", "$1");
		System.out.print(String.format("Build: %s; compiled: %s\n", buildNumber, dateInfo));
	}
}
