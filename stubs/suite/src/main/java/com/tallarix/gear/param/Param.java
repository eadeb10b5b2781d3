// Stand-in for the suite's device parameter: an OID, a name and its values; each value set tells the device.
package com.tallarix.gear.param;

import com.tallarix.gear.device.Device;

import java.util.ArrayList;
import java.util.List;

public class Param<T> {
	public enum UpdateType { SetResponse, Report }

	private final ObjectID oid;
	private final String name;
	private final List<Object> values = new ArrayList<Object>();

	public Param(ObjectID oid, String name) {
		this.oid = oid;
		this.name = name;
	}

	public ObjectID getOid() {
		return oid;
	}

	public String getName() {
		return name;
	}

	@SuppressWarnings("unchecked")
	public T getValue(int index) {
		return index < values.size() ? (T) values.get(index) : null;
	}

	public void setValue(Device device, Object value, UpdateType type) throws ParameterEncodingException {
		setValue(device, value, 0, type);
	}

	public void setValue(Device device, Object value, int index, UpdateType type) throws ParameterEncodingException {
		Object encoded = encode(value);
		while (values.size() <= index) {
			values.add(null);
		}
		values.set(index, encoded);
		device.notifyParamChanged(this);
	}

	/** Turns a value into the parameter's own type. */
	protected Object encode(Object value) throws ParameterEncodingException {
		return value;
	}
}
