// Stand-in for the suite's parameter table of a device, in the order parameters arrive.
package com.tallarix.gear.param;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParamTable {
	private final Map<ObjectID, Param<?>> params = new LinkedHashMap<ObjectID, Param<?>>();

	public synchronized void put(Param<?> p) {
		params.put(p.getOid(), p);
	}

	public synchronized Param<?> get(ObjectID oid) {
		return params.get(oid);
	}

	public synchronized void remove(ObjectID oid) {
		params.remove(oid);
	}

	public synchronized List<Param<?>> list() {
		return new ArrayList<Param<?>>(params.values());
	}
}
