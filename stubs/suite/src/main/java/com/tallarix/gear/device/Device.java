// Stand-in for the suite's device driver base class: a parameter table, names and listeners; no hardware behind it.
package com.tallarix.gear.device;

import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamListener;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Device implements IIdentifiableObject {
	private final int slot;
	private final GearFrame frame;
	private final String name;
	private final String primaryId;
	private boolean online = true;
	private boolean closed = false;
	private boolean initialized = false;
	private final ParamTable params = new ParamTable();
	// Listeners remove themselves while being told, so the lists are copied on write.
	private final List<ParamListener> paramListeners = new CopyOnWriteArrayList<ParamListener>();
	private final List<DeviceListener> deviceListeners = new CopyOnWriteArrayList<DeviceListener>();

	public Device(int slot, GearFrame frame) {
		this(slot, frame, frame.getName(), frame.getPrimaryIdentifier() + ":" + slot);
	}

	public Device(int slot, GearFrame frame, String name, String primaryId) {
		this.slot = slot;
		this.frame = frame;
		this.name = name;
		this.primaryId = primaryId;
		frame.addDevice(this);
	}

	public ParamTable getParams() {
		return params;
	}

	public Param<?> getParam(ObjectID oid) {
		return params.get(oid);
	}

	@SuppressWarnings("unchecked")
	public <T> T getParamValue(ObjectID oid, T defaultValue) {
		Param<?> p = getParam(oid);
		if (p == null || p.getValue(0) == null) {
			return defaultValue;
		}
		return (T) p.getValue(0);
	}

	public boolean putParam(Param<?> p) {
		params.put(p);
		return true;
	}

	public void addAllParamChangeListener(ParamListener listener) {
		paramListeners.add(listener);
	}

	/** Called by a parameter each time it takes a value. */
	public void notifyParamChanged(Param<?> param) {
		for (ParamListener l : paramListeners) {
			l.paramChanged(param);
		}
	}

	public void addDeviceListener(DeviceListener listener) {
		deviceListeners.add(listener);
	}

	public void removeDeviceListener(DeviceListener listener) {
		deviceListeners.remove(listener);
	}

	public void close() {
		closed = true;
		for (DeviceListener l : deviceListeners) {
			l.deviceClosed(this);
		}
	}

	public boolean isClosed() {
		return closed;
	}

	public void notifyStatusChanged() {
		for (DeviceListener l : deviceListeners) {
			l.statusChanged(this);
		}
	}

	/** The device has built its parameters: listeners reload them. */
	protected void doInitDevice() {
		for (DeviceListener l : deviceListeners) {
			l.deviceChanged(this);
		}
	}

	public void initDevice() {
		initialized = true;
		doInitDevice();
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void refreshAll() {
		initDevice();
	}

	public void reboot() throws IOException {
	}

	public boolean rebuildParameter(ObjectID oid) {
		return false;
	}

	/** A plain device takes every value it is asked for and reports it back. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void requestParamChange(Param<?> param, int index, Object newValue) throws ParameterEncodingException {
		((Param) param).setValue(this, newValue, index, Param.UpdateType.SetResponse);
	}

	public ExternalObject getExternalObject(int oid) throws ExternalObjectException {
		return getExternalObject(oid, false);
	}

	public ExternalObject getExternalObject(int oid, boolean storeInCache) throws ExternalObjectException {
		return null;
	}

	public String getDeviceName() {
		return name;
	}

	public String getLongName() {
		return name + " (" + getOwnerName() + ", slot " + slot + ")";
	}

	@Override
	public String getPrimaryIdentifier() {
		return primaryId;
	}

	public int getSlot() {
		return slot;
	}

	public String getOwnerName() {
		return frame.getName();
	}

	public boolean isOnline() {
		return online && !closed;
	}

	public void setOnline(boolean online) {
		this.online = online;
		notifyStatusChanged();
	}
}
