// Stand-in for the suite's launch properties: a system property, else the value after an argument on the
// application's command line.
package com.tallarix.rice.dashboardsuite.util;

import org.eclipse.core.runtime.Platform;

public class PropertyUtils {
	public static String getLaunchProperty(String name) {
		return System.getProperty(name);
	}

	public static String getLaunchProperty(String name, String argument) {
		String value = getLaunchProperty(name);
		String[] args = Platform.getApplicationArgs();
		for (int i = 0; value == null && i + 1 < args.length; i++) {
			if (args[i].equals(argument)) {
				value = args[i + 1];
			}
		}
		return value;
	}
}
