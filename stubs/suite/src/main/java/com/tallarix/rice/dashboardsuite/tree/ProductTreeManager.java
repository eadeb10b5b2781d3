// Stand-in for the suite's product tree service: one root a name, made on first use.
package com.tallarix.rice.dashboardsuite.tree;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProductTreeManager {
	private final Map<String, TreeParent> roots = new LinkedHashMap<String, TreeParent>();

	public synchronized TreeParent getProductTreeRoot(String name) {
		return roots.computeIfAbsent(name, TreeParent::new);
	}
}
