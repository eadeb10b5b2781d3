// Stand-in for the suite's JSON device loader. The payload maps each OID to {"name", "type", "value"}, the
// type being "int", "string" or "struct" (a struct's value is its rows); each entry becomes a parameter.
package com.tallarix.gear.device.json;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.structs.ParamStruct;

import java.util.Map;

public class JsonDeviceLink {
	private static final JsonDeviceLink DEFAULT = new JsonDeviceLink();

	public static JsonDeviceLink getDefault() {
		return DEFAULT;
	}

	public void initDevice(Device device, Map<?, ?> payload) throws ParameterEncodingException {
		for (Map.Entry<?, ?> entry : payload.entrySet()) {
			Map<?, ?> spec = (Map<?, ?>) entry.getValue();
			ObjectID oid = OIDUtils.getFrom(entry.getKey().toString());
			String name = String.valueOf(spec.get("name"));
			String type = String.valueOf(spec.get("type"));
			Param<?> p;
			if ("int".equals(type)) {
				p = new ParamInt(oid, name);
			} else if ("string".equals(type)) {
				p = new ParamString(oid, name);
			} else if ("struct".equals(type)) {
				p = new ParamStruct(oid, name);
			} else {
				throw new ParameterEncodingException("Unknown type " + type + " of " + oid);
			}
			device.putParam(p);
			p.setValue(device, spec.get("value"), Param.UpdateType.Report);
		}
	}
}
