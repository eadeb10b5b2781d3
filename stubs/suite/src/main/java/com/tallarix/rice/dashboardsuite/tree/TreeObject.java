// Stand-in for the suite's product tree node, which knows its parent.
package com.tallarix.rice.dashboardsuite.tree;

public class TreeObject {
	private TreeParent parent;

	public TreeParent getParent() {
		return parent;
	}

	void setParent(TreeParent parent) {
		this.parent = parent;
	}
}
