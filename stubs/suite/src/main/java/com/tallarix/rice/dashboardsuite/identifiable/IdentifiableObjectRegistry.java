// Stand-in for the suite's registry where frames and devices are announced as they connect.
package com.tallarix.rice.dashboardsuite.identifiable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IdentifiableObjectRegistry {
	// Listeners remove themselves while being told, so the list is copied on write.
	private final List<IIdentifiableObjectRegistryListener> listeners = new CopyOnWriteArrayList<IIdentifiableObjectRegistryListener>();

	public void addIdentifiableObjectRegistryListener(IIdentifiableObjectRegistryListener listener) {
		listeners.add(listener);
	}

	public void removeIdentifiableObjectRegistryListener(IIdentifiableObjectRegistryListener listener) {
		listeners.remove(listener);
	}

	public void add(IIdentifiableObject object) {
		for (IIdentifiableObjectRegistryListener l : listeners) {
			l.identifiableObjectAdded(object);
		}
	}
}
