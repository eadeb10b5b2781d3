// Stand-in for the suite's frame connection manager: the frames the suite is connected to and the devices
// registered beside them. Closed frames and devices are no longer connected, so they are not located.
package com.tallarix.gear.dashlight;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DashboardSettings {
	private static final DashboardSettings MANAGER = new DashboardSettings();

	private final List<GearFrame> frames = new CopyOnWriteArrayList<GearFrame>();
	private final List<Device> devices = new CopyOnWriteArrayList<Device>();

	public static DashboardSettings getFrameConnectionManager() {
		return MANAGER;
	}

	public void addFrame(GearFrame frame) {
		frames.add(frame);
	}

	public GearFrame locateFrame(String primaryId) {
		for (GearFrame f : frames) {
			if (!f.isClosed() && f.getPrimaryIdentifier().equals(primaryId)) {
				return f;
			}
		}
		return null;
	}

	public Device locateDevice(String primaryId) {
		List<Device> all = new ArrayList<Device>(devices);
		for (GearFrame f : frames) {
			all.addAll(f.getDevices());
		}
		for (Device d : all) {
			if (!d.isClosed() && d.getPrimaryIdentifier().equals(primaryId)) {
				return d;
			}
		}
		return null;
	}

	public void registerDevice(Device device) {
		devices.add(device);
	}

	public void unregisterDevice(Device device) {
		devices.remove(device);
	}
}
