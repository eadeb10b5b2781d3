// Stand-in for the suite's frame listener.
package com.tallarix.gear.device;

public interface GearFrameListener {
	void deviceAdded(GearFrame frame, Device device);

	void deviceRemoved(GearFrame frame, Device device);

	void frameClosed(GearFrame frame, int closeReason);

	void statusChanged(GearFrame frame, int status, String message);
}
