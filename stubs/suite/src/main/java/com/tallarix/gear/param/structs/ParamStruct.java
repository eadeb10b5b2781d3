// Stand-in for the suite's struct parameter: its value is a table of rows, and each cell is a parameter of
// its own with the OID <struct oid>.<row>.<column>, so that a device finds a row's sibling cells.
package com.tallarix.gear.param.structs;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParameterEncodingException;

import java.util.List;
import java.util.Map;

public class ParamStruct extends Param<Map<String, Object>[]> {
	public ParamStruct(ObjectID oid, String name) {
		super(oid, name);
	}

	@Override
	public void setValue(Device device, Object value, int index, UpdateType type) throws ParameterEncodingException {
		Map<String, Object>[] old = getValue(0);
		Map<String, Object>[] rows = encodeRows(value);
		// Cells of rows that are gone leave the table.
		for (int r = rows.length; old != null && r < old.length; r++) {
			for (String column : old[r].keySet()) {
				device.getParams().remove(cellOid(r, column));
			}
		}
		for (int r = 0; r < rows.length; r++) {
			for (Map.Entry<String, Object> cell : rows[r].entrySet()) {
				ObjectID oid = cellOid(r, cell.getKey());
				Param<?> p = cell.getValue() instanceof Number ? new ParamInt(oid, cell.getKey()) : new ParamString(oid, cell.getKey());
				p.setValue(device, cell.getValue(), type);
				device.putParam(p);
			}
		}
		super.setValue(device, rows, index, type);
	}

	private ObjectID cellOid(int row, String column) {
		return OIDUtils.getFrom(getOid() + "." + row + "." + column);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object>[] encodeRows(Object value) throws ParameterEncodingException {
		if (value instanceof Map[]) {
			return (Map<String, Object>[]) value;
		}
		if (value instanceof List) {
			return ((List<?>) value).toArray(new Map[0]);
		}
		throw new ParameterEncodingException("Not a table: " + value);
	}
}
