package com.tallarix.gear.rice.sharecentre;

import com.tallarix.common.util.ObjectChoice;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceListener;
import com.tallarix.gear.sharecentre.AbstractGearProxyServer;
import com.tallarix.gear.sharecentre.IGearProxyServer;
import com.tallarix.gear.sharecentre.JsonShareServer;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObjectRegistryListener;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectEvent;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectRegistry;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectRegistryFactory;
import com.tallarix.rice.dashboardsuite.util.PropertyUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * This class extends {@link AbstractGearProxyServer} using a {@link JsonShareServer} instance as
 * IGearProxyServer.
 *
 */
public class SharedDeviceTracker extends AbstractGearProxyServer {

    /**
     * This is a lazily created singleton with no synchronization, so getInstance() should be
     * called from one thread, such as the UI thread.
     */
    private static SharedDeviceTracker shared;

    /**
     * Creates a single instance of this class and adds a {@link JsonShareServer} for sharing.
     * @return the instance.
     */
    public static SharedDeviceTracker getInstance() {
        // The password is set on the JSON server before the tracker wraps it, so it is already in
        // force when shared devices are first handed to the server.
        if (shared == null) {
            JsonShareServer instance = JsonShareServer.getInstance();
            instance.setPassword(PropertyUtils.getLaunchProperty("share-password", "-share-password"));

            shared = new SharedDeviceTracker(new IGearProxyServer[] { instance });
        }
        return shared;
    }

    /**
     * WaitingDeviceInfo is a data structure containing information about a virtual slot. It is an
     * {@link IIdentifiableObjectRegistryListener} and {@link DeviceListener}, which listens to an
     * {@link IdentifiableObjectRegistry} to link a {@link Device} to the virtual slot (if present)
     * and to itself to notify of a device being closed or changed.
     *
     */
    public class WaitingDeviceInfo implements IIdentifiableObjectRegistryListener, DeviceListener {
        private Integer wantedSlot;
        private Device device;
        private String name;
        private String primaryId;

        private IdentifiableObjectRegistry reg;

        /**
         * Hash and equality use only name, primaryId and wantedSlot, never the linked device, so
         * an entry stays equal while its device is linked or dropped.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            result = prime * result + ((primaryId == null) ? 0 : primaryId.hashCode());
            result = prime * result + ((wantedSlot == null) ? 0 : wantedSlot.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            WaitingDeviceInfo other = (WaitingDeviceInfo) obj;
            if (name == null) {
                if (other.name != null) {
                    return false;
                }
            } else if (!name.equals(other.name)) {
                return false;
            }
            if (primaryId == null) {
                if (other.primaryId != null) {
                    return false;
                }
            } else if (!primaryId.equals(other.primaryId)) {
                return false;
            }
            if (wantedSlot == null) {
                if (other.wantedSlot != null) {
                    return false;
                }
            } else if (!wantedSlot.equals(other.wantedSlot)) {
                return false;
            }
            return true;
        }

        /**
         * Constructor.
         *
         * @param wantedSlot a virtual slot number for finding a DashWare device.
         * @param name the device name.
         * @param primaryId a DashWare device identifier.
         */
        public WaitingDeviceInfo(Integer wantedSlot, String name, String primaryId) {
            // This form has no device yet; linkObject() has to be called to look one up and to
            // start listening to the registry.
            this(wantedSlot, name, primaryId, null);
        }

        /**
         * Constructor.
         *
         * @param wantedSlot a virtual slot number for finding a DashWare device.
         * @param name the device name.
         * @param primaryId a DashWare device identifier.
         * @param device the {@link Device} used to share.
         */
        public WaitingDeviceInfo(Integer wantedSlot, String name, String primaryId, Device device) {
            this.wantedSlot = wantedSlot;
            this.name = name;
            this.primaryId = primaryId;
            this.device = device;
            if (device != null) {
                device.addDeviceListener(this);
            }
        }

        /**
         * Gets the virtual slot number.
         *
         * @return the virtual slot number.
         */
        public Integer getWantedSlot() {
            return wantedSlot;
        }

        /**
         * Closes the listening device and the device registry listener, then reset them in order to be
         * garbage collected.
         */
        public void close() {
            // Both listeners are removed so the registry and device no longer hold this entry and
            // cannot call back into it after it has been replaced.
            if (reg != null) {
                reg.removeIdentifiableObjectRegistryListener(this);
                reg = null;
            }
            if (device != null) {
                device.removeDeviceListener(this);
                device = null;
            }
        }

        /**
         * Gets the device.
         *
         * @return the device.
         */
        public Device getDevice() {
            return device;
        }

        /**
         * Gets the device name.
         *
         * @return the device name.
         */
        public String getName() {
            return name;
        }

        /**
         * Gets the device's primary ID.
         *
         * @return the device's primary ID.
         */
        public String getPrimaryId() {
            return primaryId;
        }

        /**
         * Binds a {@link Device} to a virtual slot if one is found in the
         * {@link IdentifiableObjectRegistry}.
         */
        public void linkObject() {
            // The registry listener is added only at the end and only when this call created the
            // reference, so it is never added twice.
            boolean addListener = false;
            if (reg == null) {
                addListener = true;
                reg = IdentifiableObjectRegistryFactory.getIdentifiableObjectRegistry();
            }

            Device newDevice = null;
            DashboardSettings dbs = DashboardSettings.getFrameConnectionManager();
            if (dbs != null) {
                newDevice = dbs.locateDevice(getPrimaryId());
            }

            // Finding the same live device again is a no-op: nothing is re-shared and no listeners
            // are notified. The same device found closed is dropped below.
            if (newDevice != null && newDevice == getDevice() && !newDevice.isClosed()) {
                return;
            }

            // When a live device is found, the entry stops waiting on the registry and listens to
            // the device instead, so a later close of that device calls linkObject() again.
            if (newDevice != null && !newDevice.isClosed()) {

                reg.removeIdentifiableObjectRegistryListener(this);
                reg = null;
                addListener = false;
                if (device != null) {
                    device.removeDeviceListener(this);
                }
                device = newDevice;
                device.addDeviceListener(this);
                reallyShareDevice(getWantedSlot(), newDevice);
            } else if (device != null) {
                device.removeDeviceListener(this);
                reallyUnshareDevice(getWantedSlot(), device);
                device = null;
            }

            if (addListener) {
                reg.addIdentifiableObjectRegistryListener(this);
            }

            // This also fires when nothing was linked, so views can show the entry as missing.
            notifyDeviceListChanged(null);
        }

        @Override
        public void identifiableObjectAdded(IIdentifiableObject object) {
            linkObject();
        }

        @Override
        public void identifiersChanged(IdentifiableObjectEvent e) {
            linkObject();
        }

        @Override
        public void identifiableObjectClosed(IdentifiableObjectEvent e) {
        }

        @Override
        public void statusChanged(Device device) {
        }

        @Override
        public void deviceChanged(Device device) {
        }

        /**
         * A closed device is handled by looking it up again: it is either replaced by a live one
         * with the same primary ID or unshared while the slot keeps waiting.
         */
        @Override
        public void deviceClosed(Device parmDevice) {
            linkObject();
        }

        @Override
        public String toString() {
            // The asterisk and "Missing" mark a slot that is still waiting for its device.
            if (device == null) {
                return "*Virtual Slot " + getWantedSlot() + ": Missing " + getName() + " ("
                        + getPrimaryId() + ")";
            } else {
                return "Virtual Slot " + getWantedSlot() + ": " + device.getLongName();
            }
        }
    }

    /** The {@link IGearProxyServer} instances devices are shared with. */
    private Collection<IGearProxyServer> shareServers = new LinkedList<IGearProxyServer>();

    /** Information about the devices shared or waited for, by virtual slot. */
    private Map<Integer, WaitingDeviceInfo> waitingDevices = new LinkedHashMap<Integer, WaitingDeviceInfo>();

    /**
     * This default constructor do not share anything but it will fire "ConnectionList" property
     * change events when the subscriber connection list is changed on {@link JsonShareServer}.
     */
    public SharedDeviceTracker() {
        // The listener is registered on the shared JSON server singleton, so every tracker built
        // through any constructor re-fires that server's connection-list changes.
        JsonShareServer.getInstance().addPropertyChangeListener("ConnectionList",
                new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt != null && "ConnectionList".equals(evt.getPropertyName())) {
                    notifyPropertyChanged("ConnectionList", evt.getOldValue(), evt.getNewValue());
                }
            }
        });
    }

    /**
     * Fires property change events like {@link SharedDeviceTracker#SharedDeviceTracker() default
     * constructor}. It will share {@link Device} with the {@link IGearProxyServer} passed in
     * parameters. Devices shared by these {@link IGearProxyServer} are shared if these devices are
     * shared afterward by this tracker.
     *
     * @param servers an array of {@link IGearProxyServer} to share {@link Device}
     */
    public SharedDeviceTracker(IGearProxyServer[] servers) {
        this();
        if (servers != null) {
            for (IGearProxyServer server : servers) {
                addServer(server);
            }
        }
    }

    /**
     * Adds an {@link IGearProxyServer} and makes it shares {@link Device} if any.
     *
     * @param server an {@link IGearProxyServer} to share {@link Device}.
     */
    public void addServer(IGearProxyServer server) {
        // Servers added later are first given every already-shared device, so they end up in the
        // same state as the servers that were there from the start.
        if (server == null) {
            return;
        }
        // -- In case a server is added after some devices are shared, shares previous devices
        for (ObjectChoice<Device> dev : getSharedDevices()) {
            server.shareDevice(dev.getIntValue(), dev.getObject());
        }
        shareServers.add(server);
    }

    /**
     * Removes a given {@link IGearProxyServer} from this tracker but it dows not stop sharing this
     * server. This server must be closed.
     *
     * @param server an {@link IGearProxyServer}.
     */
    public void removeServer(IGearProxyServer server) {
        // The removed server keeps its current shares; the caller has to close it.
        shareServers.remove(server);
    }

    /**
     * Binds the {@link Device} to a virtual slot.
     *
     * @param slot a virtual slot number.
     * @param dev the {@link Device} to be bound to the virtual slot.
     */
    protected void reallyShareDevice(Integer slot, Device dev) {
        // A new entry is created only when the slot is empty or bound to a different device; the
        // replaced entry is closed so its listeners are released.
        WaitingDeviceInfo wdi = waitingDevices.get(slot);
        if (wdi == null || wdi.getDevice() != dev) {
            waitingDevices.put(slot,
                    new WaitingDeviceInfo(slot, dev.getDeviceName(), dev.getPrimaryIdentifier(), dev));
            if (wdi != null) {
                wdi.close();
            }
        }

        // The share is sent to the servers even when the entry is unchanged.
        for (IGearProxyServer server : shareServers) {
            server.shareDevice(slot, dev);
        }
    }

    /**
     * Shortcut which gets the number of client connected to the json server.
     *
     * @return the number of client connected to the json server.
     */
    public int getConnectionCount() {
        return JsonShareServer.getInstance().getConnectionCount();
    }

    /**
     * Shortcut which gets the port for the Json Shared Server.
     *
     * @return the port for the Json Shared Server.
     */
    public int getJsonPort() {
        return JsonShareServer.getInstance().getPort();
    }

    /**
     * Shortcut which sets the port for the Json Shared Server.
     *
     * @param port the port for the Json Shared Server.
     */
    public void setJsonPort(int port) {
        JsonShareServer.getInstance().setPort(port);
    }

    @Override
    public Device unshareDevice(Integer slotNumber) {
        // The slot's entry is removed and closed before the base class unshares, so a device
        // closing during the unshare cannot make linkObject() re-share it.
        final WaitingDeviceInfo wdi = waitingDevices.remove(slotNumber);
        if (wdi != null) {
            wdi.close();
        }
        Device d = super.unshareDevice(slotNumber);

        notifyDeviceListChanged(null);
        return d;
    }

    /**
     * This methods unshares proxies at a given virtual slot.
     *
     * @param slot a virtual slot number.
     * @param dev the {@link Device} to be unbound from the virtual slot.
     */
    protected void reallyUnshareDevice(Integer slot, Device dev) {
        for (IGearProxyServer server : shareServers) {
            server.unshareDevice(slot);
        }
    }

    /**
     * Entries are closed before the servers, so no listener can re-share a device into a server
     * that is shutting down.
     */
    @Override
    public void close() {
        for (final WaitingDeviceInfo waiting : waitingDevices.values()) {
            waiting.close();
        }
        waitingDevices.clear();
        for (IGearProxyServer server : shareServers) {
            server.close();
        }
    }

    @Override
    protected int getNextSlot(Integer wantedSlot, String id) {
        // Slots reserved by waiting entries are skipped unless they belong to the same primary ID.
        // For example, if the base class picks 3 and slot 3 waits for another ID, the search
        // restarts at 4.
        int nextSlot = super.getNextSlot(wantedSlot, id);

        for (final WaitingDeviceInfo waiting : waitingDevices.values()) {
            if (Integer.valueOf(nextSlot).equals(waiting.getWantedSlot())) {
                // A waiting entry is assumed to have a non-null primary ID here; a null one would
                // throw.
                if (waiting.getPrimaryId().equals(id)) {
                    return nextSlot;
                } else {
                    return getNextSlot(nextSlot + 1, id);
                }
            }
        }

        return nextSlot;
    }

    /**
     * Whether any virtual slot is shared or waiting for its device.
     */
    public boolean isSharingDevices() {
        return !waitingDevices.isEmpty();
    }

    /**
     * Gets the list of shared devices.
     *
     * @return the list of shared devices.
     */
    public WaitingDeviceInfo[] getSharedDeviceInfo() {
        // When nothing is tracked, the devices the JSON server already shares are adopted, so a
        // fresh tracker reflects the server's current state.
        if (waitingDevices.isEmpty()) {
            ObjectChoice[] devices = JsonShareServer.getInstance().getSharedDevices();
            if (devices != null) {
                for (ObjectChoice<Device> device : devices) {
                    shareDevice(device.getIntValue(), device.getObject());
                }
            }
        }
        return waitingDevices.values().toArray(new WaitingDeviceInfo[waitingDevices.size()]);
    }

    /**
     * Share a device specified by its id. If it is not available, it will be waiting. This method
     * should not be left open but give you a way to list the {@link #getSharedDeviceInfo}.
     *
     * @param requestedSlot the virtual slot number.
     * @param name the device name.
     * @param primaryID the device's primary ID.
     * @return the virtual slot number.
     */
    public Integer shareDevice(Integer requestedSlot, String name, String primaryID) {
        DashboardSettings dbs = DashboardSettings.getFrameConnectionManager();
        if (dbs != null) {
            // A device that is already available is shared straight away through the base class;
            // otherwise a waiting entry reserves the slot.
            Device d = dbs.locateDevice(primaryID);
            if (d != null) {
                return shareDevice(requestedSlot, d);
            }
        }

        final WaitingDeviceInfo newWdi = new WaitingDeviceInfo(requestedSlot, name, primaryID);
        // Any earlier entry for this slot is replaced and closed, so only one entry listens for
        // each slot.
        WaitingDeviceInfo wdi = waitingDevices.put(requestedSlot, newWdi);
        if (wdi != null) {
            wdi.close();
        }
        // WaitingDeviceInfo cannot be linked in his constructor, because it's not yet on the map.
        newWdi.linkObject();
        notifyDeviceListChanged(null);

        return requestedSlot;
    }
}
