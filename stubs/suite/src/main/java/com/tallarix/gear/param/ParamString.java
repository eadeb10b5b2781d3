// Stand-in for the suite's string parameter.
package com.tallarix.gear.param;

public class ParamString extends Param<String> {
	public ParamString(ObjectID oid, String name) {
		super(oid, name);
	}

	@Override
	protected Object encode(Object value) {
		return value == null ? null : value.toString();
	}
}
