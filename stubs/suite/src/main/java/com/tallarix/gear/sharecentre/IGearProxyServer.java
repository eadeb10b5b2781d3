// Stand-in for the suite's server that shares devices on virtual slots with remote clients.
package com.tallarix.gear.sharecentre;

import com.tallarix.gear.device.Device;

import java.beans.PropertyChangeListener;

public interface IGearProxyServer {
	Integer shareDevice(Integer requestedSlot, Device device);

	Device unshareDevice(Integer slot);

	void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);

	void close();
}
