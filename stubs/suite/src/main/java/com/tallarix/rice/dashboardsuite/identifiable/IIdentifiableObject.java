// Stand-in for the suite's object known by its identifiers (frames and devices).
package com.tallarix.rice.dashboardsuite.identifiable;

public interface IIdentifiableObject {
	String getPrimaryIdentifier();
}
