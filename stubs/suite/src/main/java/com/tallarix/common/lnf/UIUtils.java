// Stand-in for the suite's look-and-feel helper; this host has no touch UI.
package com.tallarix.common.lnf;

public class UIUtils {
	public static boolean isTouchUI() {
		return false;
	}
}
