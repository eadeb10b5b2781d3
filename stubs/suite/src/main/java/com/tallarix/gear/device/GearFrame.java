// Stand-in for the suite's frame of broadcast equipment: its names, ids, devices and listeners; no hardware behind it.
package com.tallarix.gear.device;

import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GearFrame implements IIdentifiableObject {
	private final String name;
	private final String primaryId;
	private boolean closed = false;
	private final List<Device> devices = new CopyOnWriteArrayList<Device>();
	private final List<GearFrameListener> listeners = new CopyOnWriteArrayList<GearFrameListener>();

	public GearFrame(String name, String primaryId) {
		this.name = name;
		this.primaryId = primaryId;
	}

	public String getName() {
		return name;
	}

	public String getLongName() {
		return name + " (" + primaryId + ")";
	}

	@Override
	public String getPrimaryIdentifier() {
		return primaryId;
	}

	public String getHardwareIdentifier(boolean refresh) {
		return primaryId;
	}

	public boolean isOnline() {
		return !closed;
	}

	public boolean isClosed() {
		return closed;
	}

	/** A closed frame closes its devices, then tells its listeners. */
	public void close() {
		closed = true;
		for (Device d : devices) {
			d.close();
		}
		for (GearFrameListener l : listeners) {
			l.frameClosed(this, 0);
		}
	}

	public List<Device> getDevices() {
		return devices;
	}

	void addDevice(Device device) {
		devices.add(device);
	}

	public void addGearFrameListener(GearFrameListener listener) {
		listeners.add(listener);
	}

	public void removeGearFrameListener(GearFrameListener listener) {
		listeners.remove(listener);
	}
}
