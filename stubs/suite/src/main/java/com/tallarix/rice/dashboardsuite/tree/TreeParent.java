// Stand-in for the suite's product tree node with children; the tree view listens for "children".
package com.tallarix.rice.dashboardsuite.tree;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TreeParent extends TreeObject {
	private final String name;
	private final List<TreeObject> children = new CopyOnWriteArrayList<TreeObject>();
	private final PropertyChangeSupport propSupport = new PropertyChangeSupport(this);

	public TreeParent(String name) {
		this.name = name;
	}

	public void addChild(TreeObject child) {
		if (child.getParent() != null) {
			child.getParent().children.remove(child);
		}
		child.setParent(this);
		children.add(child);
		propSupport.firePropertyChange("children", null, child);
	}

	public TreeObject[] getChildren() {
		return children.toArray(new TreeObject[0]);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propSupport.addPropertyChangeListener(listener);
	}

	@Override
	public String toString() {
		return name;
	}
}
