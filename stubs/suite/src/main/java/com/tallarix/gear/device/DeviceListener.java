// Stand-in for the suite's device listener.
package com.tallarix.gear.device;

public interface DeviceListener {
	void deviceClosed(Device device);

	void statusChanged(Device device);

	void deviceChanged(Device device);
}
