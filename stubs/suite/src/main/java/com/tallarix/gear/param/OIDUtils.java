// Stand-in for the suite's OID helper; a numeric OID is written in hex, as 0xFF01.
package com.tallarix.gear.param;

public class OIDUtils {
	public static ObjectID getFrom(int oid) {
		return new ObjectID(String.format("0x%04X", oid));
	}

	public static ObjectID getFrom(String oid) {
		return new ObjectID(oid);
	}
}
