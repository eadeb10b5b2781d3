// Stand-in for the suite's tree element of a device.
package com.tallarix.gear.rice.tree;

import com.tallarix.gear.device.Device;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

public class DefaultDeviceWrapper extends TreeObject implements IDeviceWrapper {
	private final Device device;

	public DefaultDeviceWrapper(TreeParent parent, Device device) {
		this.device = device;
	}

	@Override
	public Device getDevice() {
		return device;
	}

	@Override
	public String toString() {
		return device.getDeviceName();
	}
}
