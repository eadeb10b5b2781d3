// Stand-in for the suite's integer parameter.
package com.tallarix.gear.param;

public class ParamInt extends Param<Integer> {
	public ParamInt(ObjectID oid, String name) {
		super(oid, name);
	}

	@Override
	protected Object encode(Object value) throws ParameterEncodingException {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		try {
			return Integer.valueOf(String.valueOf(value).trim());
		} catch (NumberFormatException e) {
			throw new ParameterEncodingException("Not an integer: " + value);
		}
	}
}
