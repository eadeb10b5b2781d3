// Stand-in for the suite's listener to the identifiable-object registry.
package com.tallarix.rice.dashboardsuite.identifiable;

public interface IIdentifiableObjectRegistryListener {
	void identifiableObjectAdded(IIdentifiableObject object);

	void identifiersChanged(IdentifiableObjectEvent e);

	void identifiableObjectClosed(IdentifiableObjectEvent e);
}
