// Stand-in for the suite's tree element that holds a device.
package com.tallarix.gear.rice.tree;

import com.tallarix.gear.device.Device;

public interface IDeviceWrapper {
	Device getDevice();
}
