// Stand-in for the suite's base of device share servers: the devices by virtual slot and the slot choice.
package com.tallarix.gear.sharecentre;

import com.tallarix.common.util.ObjectChoice;
import com.tallarix.gear.device.Device;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Map;
import java.util.TreeMap;

public abstract class AbstractGearProxyServer implements IGearProxyServer {
	private final Map<Integer, Device> slots = new TreeMap<Integer, Device>();
	private final PropertyChangeSupport propSupport = new PropertyChangeSupport(this);

	@Override
	public Integer shareDevice(Integer requestedSlot, Device device) {
		int slot = getNextSlot(requestedSlot, device.getPrimaryIdentifier());
		slots.put(slot, device);
		reallyShareDevice(slot, device);
		notifyDeviceListChanged(device);
		return slot;
	}

	/** Servers unshare the slot even when this table has no device there: it may have been linked later. */
	@Override
	public Device unshareDevice(Integer slot) {
		Device removed = slots.remove(slot);
		reallyUnshareDevice(slot, removed);
		notifyDeviceListChanged(removed);
		return removed;
	}

	/** The slot that already holds a device with this id, else the first free slot from the wanted one. */
	protected int getNextSlot(Integer wantedSlot, String id) {
		for (Map.Entry<Integer, Device> e : slots.entrySet()) {
			if (e.getValue().getPrimaryIdentifier().equals(id)) {
				return e.getKey();
			}
		}
		int slot = Math.max(1, wantedSlot == null ? 1 : wantedSlot);
		while (slots.containsKey(slot)) {
			slot++;
		}
		return slot;
	}

	@SuppressWarnings("unchecked")
	public ObjectChoice<Device>[] getSharedDevices() {
		ObjectChoice<Device>[] result = new ObjectChoice[slots.size()];
		int i = 0;
		for (Map.Entry<Integer, Device> e : slots.entrySet()) {
			result[i++] = new ObjectChoice<Device>(e.getKey(), e.getValue());
		}
		return result;
	}

	protected abstract void reallyShareDevice(Integer slot, Device device);

	protected abstract void reallyUnshareDevice(Integer slot, Device device);

	public void notifyDeviceListChanged(Object source) {
		propSupport.firePropertyChange("ShardDeviceList", null, source);
	}

	public void notifyPropertyChanged(String propertyName, Object oldValue, Object newValue) {
		propSupport.firePropertyChange(propertyName, oldValue, newValue);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propSupport.addPropertyChangeListener(propertyName, listener);
	}

	@Override
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propSupport.removePropertyChangeListener(propertyName, listener);
	}
}
