// Stand-in for the suite's access to its one identifiable-object registry.
package com.tallarix.rice.dashboardsuite.identifiable;

public class IdentifiableObjectRegistryFactory {
	private static final IdentifiableObjectRegistry REGISTRY = new IdentifiableObjectRegistry();

	public static IdentifiableObjectRegistry getIdentifiableObjectRegistry() {
		return REGISTRY;
	}
}
