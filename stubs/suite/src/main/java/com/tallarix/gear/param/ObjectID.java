// Stand-in for the suite's parameter object id: equal when the OID strings are.
package com.tallarix.gear.param;

public final class ObjectID {
	private final String oid;

	ObjectID(String oid) {
		this.oid = oid;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ObjectID && ((ObjectID) obj).oid.equals(oid);
	}

	@Override
	public int hashCode() {
		return oid.hashCode();
	}

	@Override
	public String toString() {
		return oid;
	}
}
