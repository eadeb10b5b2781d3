/*
 * Presents the share centre as a device whose parameter table mirrors two tracker singletons and
 * the JSON share server. initDevice builds the table from the bundled files/device.ogjson
 * description, attaches this object as a property-change listener on both trackers, and then
 * pushes their current state into the parameters. Later tracker events schedule the matching
 * update method on the Swing event thread. requestParamChange goes the other way: it turns edits
 * to table cells into unshare, re-share, port and name calls on the trackers. It ignores every
 * edit until initFinished is set, and an edit it does not accept is written back with its current
 * value.
 */
package com.tallarix.gear.rice.sharecentre.device;

import com.tallarix.common.util.json.JsonParserUtils;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.datasafe.RBACInvisibleDummyGearFrame;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.device.ExternalObjectException;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.OgpGearFrame;
import com.tallarix.gear.device.json.JsonDeviceLink;
import com.tallarix.gear.device.json.JsonGearFrame;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.gear.rice.sharecentre.SharedDeviceTracker;
import com.tallarix.gear.rice.sharecentre.SharedFrameTracker;
import com.tallarix.gear.sharecentre.JsonShareServer;
import com.tallarix.gear.util.ExternalObjectCreator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * The driver code to represent the FrameShare as an OpenGear device.
 * <p>
 *
 */
public class ShareDevice
    extends Device
    implements PropertyChangeListener
{
    /**
     * External object ids handled by getExternalObject; each selects its own touch layout grid
     * resource from the switch there.
     */
    private final static int EO_OGLML_2RU_4RU = 3;
    private final static int EO_OGLML_12RU = 35;

    /**
     * Cleared at the start of every initDevice and on any exception inside it, and set only after
     * every update step has run. requestParamChange ignores edits while it is false, and
     * isInitialized reports it.
     */
    private boolean initFinished = false;
    /**
     * Both trackers stay null until the first initDevice reaches them, and each is assigned only
     * once, so a later refreshAll does not add duplicate listeners.
     */
    private SharedDeviceTracker deviceShareServer = null;
    private SharedFrameTracker frameShareServer = null;

    /**
     * Construct a driver for the FrameShare device.
     * <p>
     */
    public ShareDevice()
    {
        // The constructor runs a full initDevice before registering with the connection manager,
        // so the parameter table is already built when the device is registered.
        super(0, new RBACInvisibleDummyGearFrame("Share Centre", "share-centre-frame"));
        initDevice();
        DashboardSettings.getFrameConnectionManager().registerDevice(this);
    }

    /**
     * The driver has been removed and should clean up after itself.
     * <p>
     *
     * @see com.tallarix.gear.device.Device#close()
     */
    @Override
    public void close()
    {
        // Removes exactly the listener names registered in initDevice; the names must match
        // character for character or the listener stays attached. The null checks cover a device
        // closed before init reached the trackers.
        if (deviceShareServer != null) {
            deviceShareServer.removePropertyChangeListener("ConnectionList", this);
            deviceShareServer.removePropertyChangeListener("ShardDeviceList", this);
        }

        if (frameShareServer != null) {
            frameShareServer.removePropertyChangeListener("FrameList", this);
            frameShareServer.removePropertyChangeListener("HttpPort", this);
            frameShareServer.removePropertyChangeListener("ProxyName", this);
        }

        // Mirrors the registerDevice call in the constructor.
        DashboardSettings.getFrameConnectionManager().unregisterDevice(this);

        super.close();

        // no other clean-up necessary
    }

    /**
     * 
     * @see com.tallarix.gear.device.Device#putParam(com.tallarix.gear.param.Param)
     */
    @Override
    public boolean putParam(Param<?> p) {
        // This device is special in that we don't use the Param parsing
        // code that normally loads net devices. Instead we need to instantly
        // over-write into the parameter table.
        ParamTable pTable = getParams();
        // While a table exists the parameter replaces any entry directly; the superclass path is
        // used only before the table has been created.
        if (pTable != null){
            pTable.put(p);
            return true;
        }
        return super.putParam(p);
    }

    /**
     * Copies the field into a local so that the null check and the later call use the same
     * reference. It writes the proxy server name into the string parameter at OID 0xFF01 as a
     * SetResponse, and does nothing if that parameter is missing or is not a ParamString.
     */
    public void updateProxyName() {
        SharedFrameTracker frameShareServer = this.frameShareServer;
        if (frameShareServer == null) {
            return;     // not ready yet
        }

        Param<?> p = getParam(OIDUtils.getFrom(0xFF01));
        if (p instanceof ParamString) {
            try {
                ((ParamString)p).setValue(this, frameShareServer.getProxyServerName(), 0, Param.UpdateType.SetResponse);
            } catch (ParameterEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets two parameters from the frame tracker: the HTTP server port, and the enabled flag
     * encoded as 1 or 0. A parameter that is missing or not a ParamInt is skipped.
     */
    public void updateHttpPort() {
        SharedFrameTracker frameShareServer = this.frameShareServer;
        if (frameShareServer == null) {
            return;     // not ready yet
        }

        Param<?> p = getParam(OIDUtils.getFrom("params.http.port"));
        if (p instanceof ParamInt) {
            try {
                ((ParamInt)p).setValue(this, frameShareServer.getFrameServerPort(), 0, Param.UpdateType.SetResponse);
            } catch (ParameterEncodingException e) {
                e.printStackTrace();
            }
        }

        p = getParam(OIDUtils.getFrom("params.http.on"));
        if (p instanceof ParamInt) {
            try {
                ((ParamInt)p).setValue(this, frameShareServer.isHttpServerEnabled() ? 1 : 0, 0, Param.UpdateType.SetResponse);
            } catch (ParameterEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the port from the JsonShareServer singleton rather than from a tracker, so no null
     * guard is needed. updateSharedDevices also calls it after each device list rebuild.
     */
    public void updatePortParam() {
        Param<?> p = getParam(OIDUtils.getFrom("params.json.port"));
        if (p instanceof ParamInt) {
            try {
                ((ParamInt)p).setValue(this, JsonShareServer.getInstance().getPort(), 0, Param.UpdateType.SetResponse);
            } catch (ParameterEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Force a complete re-initialization of the device.
     * <p>
     *
     * @see com.tallarix.gear.device.Device#initDevice()
     */
    @Override
    public void initDevice()
    {
        // Clearing the flag first makes requestParamChange ignore any edits that arrive while the
        // table is being rebuilt.
        initFinished = false;

        if (isClosed()) {
            return;          // we have been closed *before* init finished!
        }


        // The resource is copied in 1024-byte chunks until read returns -1. If the resource is
        // absent, getResourceAsStream returns null, and the NullPointerException is caught below,
        // which leaves the device uninitialised.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            InputStream is = ShareDevice.class.getResourceAsStream("files/device.ogjson");

            byte[] inBytes = new byte[1024];
            int read = is.read(inBytes);
            while (read >= 0) {
                baos.write(inBytes, 0, read);
                read = is.read(inBytes);
            }

            is.close();

            // Only a map under the "payload" key is handed to JsonDeviceLink to create the
            // parameters. Any other shape creates no parameters, and each update step then finds
            // nothing to set.
            String jsonString = new String(baos.toByteArray(), "UTF-8");
            Map<String, Object> retMap = JsonParserUtils.getDefault().jsonToMap(jsonString);
            Object payload = retMap.get("payload");

            if (payload instanceof Map<?,?>) {
                JsonDeviceLink.getDefault().initDevice(this, (Map)payload);
            }

            // Registration happens only when the field is still null; together with close, this
            // keeps one listener per name for the life of the device.
            if (deviceShareServer == null) {
                deviceShareServer = SharedDeviceTracker.getInstance();
                deviceShareServer.addPropertyChangeListener("ConnectionList", this);
                deviceShareServer.addPropertyChangeListener("ShardDeviceList", this);
            }

            if (frameShareServer == null) {
                frameShareServer = SharedFrameTracker.getInstance();
                frameShareServer.addPropertyChangeListener("FrameList", this);
                frameShareServer.addPropertyChangeListener("HttpPort", this);
                frameShareServer.addPropertyChangeListener("ProxyName", this);
            }

            // The trackers must be assigned first, because updateConnections, updateSharedDevices
            // and updateSharedFrames dereference them without a null check.
            updateProxyName();
            updateHttpPort();
            updateConnections();
            updatePortParam();
            updateSharedDevices();
            updateSharedFrames();

            // Set before doInitDevice. Any exception up to and including doInitDevice lands in the
            // catch, which clears the flag again.
            initFinished = true;

            doInitDevice();             // Kick off the device boot
        }
        catch (Exception e) {
            e.printStackTrace();
            initFinished = false;
        }

        // Sent on both success and failure so that listeners can read the new isInitialized value.
        notifyStatusChanged();
    }

    /**
     * A message has arrived from the frame to change a parameter.
     * <p>
     *
     * @param param    media object parameter targeted for change
     * @param index    parameter subindex
     * @param newValue requested new value
     * @throws ParameterEncodingException value did not encode properly
     *
     * @see com.tallarix.gear.device.Device#requestParamChange(Param, int, Object)
     */
    @Override
    public void requestParamChange(Param<?> param, int index, Object newValue)
        throws ParameterEncodingException
    {
        // Edits that arrive during initDevice are dropped and are not reset to their current
        // value.
        if (!initFinished) {
            return;         // do not process these changes during initialization
        }

        // Only branches that apply and echo a value clear reject. The unshare branches and the
        // re-share path leave it set, so the edited cell is written back with its current value
        // after the tracker call.
        boolean reject = true;      // assume parameter not allowably changed
        String strOid = param.getOid().toString();
        // Table cells are matched by OID suffix, and a sibling field in the same row is found by
        // swapping the suffix, so "row.unsharedevice" reads "row.virtualslot". The slot text must
        // be all digits, so the placeholder row's empty string triggers no unshare.
        if (strOid.endsWith(".unsharedevice")) {
            ObjectID oid = OIDUtils.getFrom(strOid.replace(".unsharedevice", ".virtualslot"));
            Param<?> vSlot = getParam(oid);
            if (vSlot instanceof ParamString) {
                String vSlotStr = vSlot.getValue(0).toString();
                if (vSlotStr != null && vSlotStr.matches("^\\d+$")) {
                    int vSlotNum = Integer.parseInt(vSlotStr);
                    deviceShareServer.unshareDevice(vSlotNum);
                }
            }
        } else if (strOid.endsWith(".unshareframe")) {
            // Looks up the proxyport of the same row and unshares the frame on that port.
            ObjectID oid = OIDUtils.getFrom(strOid.replace(".unshareframe", ".proxyport"));
            Param<?> portParam = getParam(oid);
            if (portParam instanceof ParamInt) {
                frameShareServer.unshareFrame(((Number)((ParamInt)portParam).getValue(0)).intValue());
            }
        } else if (strOid.endsWith(".proxyport")) {
            // Non-integer parameters and non-numeric values fall through to the reset at the end.
            if (!(param instanceof ParamInt) || !(newValue instanceof Number)) {
                reject = true;
            } else {
                int oldPort = ((Number)((ParamInt)param).getValue(0)).intValue();
                int newPort = ((Number)newValue).intValue();

                // Setting the same port again just echoes the value back and skips the reset.
                if (oldPort == newPort) {
                    // set the new value
                    ((Param)param).setValue(this, newValue, Param.UpdateType.SetResponse);
                    return;
                } else if (frameShareServer.getSharedFrameInfo(newPort) != null) {
                    if (newPort > oldPort) {
                        newPort++;
                    } else if (newPort < oldPort) {
                        newPort--;
                    }

                    requestParamChange(param, index, newPort);      // recurse
                    return;
                } else {
                    // change the shared port
                    ObjectID oid = OIDUtils.getFrom(strOid.replace(".proxyport", ".frameid"));
                    Param<?> frameIDParam = getParam(oid);
                    if (frameIDParam instanceof ParamString) {
                        String frameID = (String)((ParamString)frameIDParam).getValue(0);
                        frameShareServer.unshareFrame(oldPort, frameID);
                        oid = OIDUtils.getFrom(strOid.replace(".proxyport", ".framename"));
                        String frameName = getParamValue(oid, null);
                        frameShareServer.shareFrame(newPort, frameName, frameID);
                    }
                }
            }
        } else if (strOid.endsWith(".deviceid")) {
            ((Param)param).setValue(this, newValue, Param.UpdateType.SetResponse);
            reject = false;
        } else if (strOid.endsWith("params.json.port")) {
            ((Param)param).setValue(this, newValue, Param.UpdateType.SetResponse);
            reject = false;
        } else if (strOid.endsWith("params.http.port") && (newValue instanceof Number)) {
            // The tracker is given the requested port, and the value it then reports is what gets
            // stored, so the parameter shows the port actually in effect.
            frameShareServer.setFrameServerPort(((Number)newValue).intValue());
            newValue = frameShareServer.getFrameServerPort();
            ((Param)param).setValue(this, newValue, Param.UpdateType.SetResponse);
            reject = false;
        } else if (strOid.endsWith("params.http.on") && (newValue instanceof Number)) {
            // Only the value 1 enables the server and any other number disables it; the parameter
            // is then set from the state the tracker reports.
            frameShareServer.setHttpServerEnabled(((Number)newValue).intValue() == 1);
            newValue = frameShareServer.isHttpServerEnabled() ? 1 : 0;
            ((Param)param).setValue(this, newValue, Param.UpdateType.SetResponse);
            reject = false;
        } else { 
            // Any remaining OID is accepted only if it is the proxy name parameter at 0xFF01,
            // whose new text is passed to the tracker. All others stay rejected.
            ObjectID oidNumber = OIDUtils.getFrom(0xFF01);
            if (oidNumber.equals(param.getOid())) {
                frameShareServer.setProxyServerName(newValue.toString());
                ((Param)param).setValue(this, newValue, Param.UpdateType.SetResponse);
                reject = false;
            }
        }

        // Writing the current value back as a SetResponse tells the requester that its change was
        // not applied as sent.
        if (reject) {
            // reset the value to what it currently is.
            ((Param)param).setValue(this, param.getValue(index), index, Param.UpdateType.SetResponse);
        }
    }

    /**
     * Do nothing for this method.
     * <p>
     *
     * @see com.tallarix.gear.device.Device#rebuildParameter(com.tallarix.gear.param.ObjectID)
     */
    @Override
    public boolean rebuildParameter(ObjectID oid)
    {
        // Returning false leaves parameters unchanged when a rebuild is requested.
        return false;
    }

    /**
     * Get an external object.
     *
     * @param oid  object id of external object
     * @param storeInCache true if the object should be staged to cache
     * @param forceRefresh true if the object should be reloaded
     * @return a valid external object if success; null if the object doesn't exist or could not be read
     */
    public ExternalObject getExternalObject(int oid, boolean storeInCache, boolean forceRefresh)
        throws ExternalObjectException
    {
        // Ids 1, 2, the two layout constants, 241 and 242 each map to a bundled resource file; 241
        // and 242 serve the same icon. Any other id, or an IOException while creating the object,
        // gives null.
        try {
            switch (oid) {
                case 1: {
                    // external object as an attached file
                    ExternalObject eo = ExternalObjectCreator.getDefault().createExternalObject(
                            oid, "xml", ShareDevice.class.getResource("files/device_tree.xml"));
                    return eo;
                }

                case 2: {
                    // external object as an attached file
                    ExternalObject eo = ExternalObjectCreator.getDefault().createExternalObject(
                            oid, "xml", ShareDevice.class.getResource("files/device_ui.grid"));
                    return eo;
                }

                case EO_OGLML_2RU_4RU: {
                    ExternalObject eo = ExternalObjectCreator.getDefault().createExternalObject(
                            oid, "xml", ShareDevice.class.getResource("files/device_ui_touch.grid"));
                    return eo;
                }

                case EO_OGLML_12RU: {
                    ExternalObject eo = ExternalObjectCreator.getDefault().createExternalObject(
                            oid, "xml", ShareDevice.class.getResource("files/device_ui_touch_tall_aspect.grid"));
                    return eo;
                }

                case 241: {
                    ExternalObject eo = ExternalObjectCreator.getDefault().createExternalObject(
                            oid, "image-data", ShareDevice.class.getResource("files/ui_icon.png"));
                    ExternalObjectCreator.getDefault().setShowStatus(eo, true);
                    return eo;
                }

                case 242: {
                    ExternalObject eo = ExternalObjectCreator.getDefault().createExternalObject(
                            oid, "image-data", ShareDevice.class.getResource("files/ui_icon.png"));
                    ExternalObjectCreator.getDefault().setShowStatus(eo, true);
                    return eo;
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * @see com.tallarix.gear.device.Device#getExternalObject(int)
     */
    @Override
    public ExternalObject getExternalObject(int oid)
        throws ExternalObjectException
    {
        // Delegates with storeInCache false, which in turn passes forceRefresh false to the
        // three-argument form.
        return getExternalObject(oid, false);
    }

    /**
     * @see com.tallarix.gear.device.Device#getExternalObject(int, boolean)
     */
    @Override
    public ExternalObject getExternalObject(int oid, boolean storeInCache)
        throws ExternalObjectException
    {
        return getExternalObject(oid, storeInCache, false);
    }

    /**
     * Rebooting is not supported; does nothing.
     * <p>
     *
     * @see com.tallarix.gear.device.Device#reboot()
     */
    @Override
    public void reboot()
        throws IOException
    {

    }

    /**
     * @see com.tallarix.gear.device.Device#refreshAll()
     */
    @Override
    public void refreshAll()
    {
        // A refresh is a full initDevice; the tracker listeners are kept because the fields are
        // already set.
        initDevice();
    }

    /**
     * @see com.tallarix.gear.device.Device#isInitialized()
     */
    @Override
    public boolean isInitialized()
    {
        return initFinished;
    }

    /**
     * Builds one row per shared frame, sorted by wanted port, so ports 5002 and 5000 appear as
     * 5000 then 5002. A connected frame supplies its own name and an address: the port name for an
     * OGP frame, host:port for a JSON frame. With no frame connected, the stored name and "N/A"
     * are shown.
     */
    protected void updateSharedFrames() {
        // for each shared frame, add a line to the shared frames list
        Map<String, Object>[] values = null;
        SharedFrameTracker.WaitingFrameInfo[] frames = frameShareServer.getSharedFrameInfo();
        if (frames != null) {
            Arrays.sort(frames, new Comparator<SharedFrameTracker.WaitingFrameInfo>()
            {
                @Override
                public int compare(SharedFrameTracker.WaitingFrameInfo o1, SharedFrameTracker.WaitingFrameInfo o2) {
                    return o1.getWantedPort().compareTo(o2.getWantedPort());
                }
            });

            values = new Map[frames.length];

            for (int i = 0; i < values.length; i++) {
                SharedFrameTracker.WaitingFrameInfo frameInfo = frames[i];

                Integer port = frameInfo.getWantedPort();
                String displayName = frameInfo.getName();
                String primaryID = frameInfo.getPrimaryId();

                String ip = "N/A";

                GearFrame frame = frameInfo.getFrame();
                if (frame != null) {
                    if (frame instanceof OgpGearFrame) {
                        ip = ((OgpGearFrame)frame).getPortName();
                    } else if (frame instanceof JsonGearFrame) {
                        ip = ((JsonGearFrame)frame).getHost() + ":" + ((JsonGearFrame)frame).getPort();
                    }
                    displayName = frame.getName();
                }

                // Insertion order keeps the columns in a fixed order, and the keys are the
                // suffixes that requestParamChange matches.
                Map<String, Object> value = new LinkedHashMap<String, Object>();
                value.put("proxyport", port);
                value.put("framename", displayName);
                value.put("ip", ip);
                value.put("frameid", primaryID);
                value.put("unshareframe", 0);
                values[i] = value;
            }
        }

        // An empty list is replaced by one blank row, so the struct parameter always holds at
        // least one entry.
        if (values == null || values.length == 0) {
            // create a dummy list so that the proper length is returned.
            Map<String, Object> value = new LinkedHashMap<String, Object>();
            value.put("proxyport", 0);
            value.put("framename", "");
            value.put("ip", "");
            value.put("frameid", "");
            value.put("unshareframe", 0);
            values = new Map[] { value };
        }

        Param<?> p = getParam(OIDUtils.getFrom("params.sharedframes"));
        if (p instanceof ParamStruct) {
            try {
                // Sent as a Report rather than a SetResponse, because the row values come from the
                // tracker and were not requested through a parameter change.
                p.setValue(this, values, Param.UpdateType.Report);
            } catch (ParameterEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Publishes the tracker's connection count to any non-null parameter under that OID; encoding
     * errors are swallowed because the count is for display only.
     */
    protected void updateConnections()
    {
        int newCount = deviceShareServer.getConnectionCount();
        Param<?> p = getParam(OIDUtils.getFrom("params.connection_count"));
        if (p != null) {
            try {
                p.setValue(this, newCount, Param.UpdateType.Report);
            } catch (ParameterEncodingException e) {
                // we just display this information - errors are acceptable
            }
        }
    }

    /**
     * Builds one row per shared device, sorted by wanted virtual slot. Without a live device the
     * row shows "N/A (Missing)" and "Unknown" beside the stored name; a live device supplies its
     * real slot, name and owner frame. An empty list gets the same single blank row as the frame
     * table.
     */
    protected void updateSharedDevices()
    {
        // for each shared device, add a line to the shared device list
        Map<String, Object>[] values = null;
        SharedDeviceTracker.WaitingDeviceInfo[] devices = deviceShareServer.getSharedDeviceInfo();
        if (devices != null) {
            Arrays.sort(devices, new Comparator<SharedDeviceTracker.WaitingDeviceInfo>()
            {
                @Override
                public int compare(SharedDeviceTracker.WaitingDeviceInfo o1, SharedDeviceTracker.WaitingDeviceInfo o2) {
                    return o1.getWantedSlot().compareTo(o2.getWantedSlot());
                }
            });

            values = new Map[devices.length];

            for (int i = 0; i < values.length; i++) {
                SharedDeviceTracker.WaitingDeviceInfo deviceChoice = devices[i];

                String vSlot = Integer.toString(deviceChoice.getWantedSlot());
                Device d = deviceChoice.getDevice();
                String slot = "N/A (Missing)";
                String frame = "Unknown";
                String displayName = deviceChoice.getName();
                String primaryID = deviceChoice.getPrimaryId();

                if (d != null) {
                    slot = Integer.toString(d.getSlot());
                    displayName = d.getDeviceName();
                    frame = d.getOwnerName();
                }

                Map<String, Object> value = new LinkedHashMap<String, Object>();
                value.put("virtualslot", vSlot);
                value.put("realslot", slot);
                value.put("framename", frame);
                value.put("devicename", displayName);
                value.put("deviceid", primaryID);
                value.put("unsharedevice", 0);
                values[i] = value;
            }
        }

        if (values == null || values.length == 0) {
            // create a dummy list so that the proper length is returned.
            Map<String, Object> value = new LinkedHashMap<String, Object>();
            value.put("virtualslot", "");
            value.put("realslot", "");
            value.put("framename", "");
            value.put("devicename", "");
            value.put("deviceid", "");
            value.put("unsharedevice", 0);
            values = new Map[] { value };
        }

        Param<?> p = getParam(OIDUtils.getFrom("params.shareddevices"));
        if (p instanceof ParamStruct) {
            try {
                p.setValue(this, values, Param.UpdateType.Report);
            } catch (ParameterEncodingException e) {
                e.printStackTrace();
            }
        }

        // Also refreshes the JSON port parameter each time the device list is rebuilt.
        updatePortParam();
    }

    /**
     * A null event refreshes all five views. Otherwise the event's source picks the tracker and
     * its property name picks one update. Each update is queued with invokeLater, so it runs later
     * on the Swing event thread rather than on the thread that fired the event.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        if (evt == null || evt.getSource() == deviceShareServer) {
            if (evt == null || "ShardDeviceList".equals(evt.getPropertyName())) {
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateSharedDevices();
                    }
                });
            }

            if (evt == null || "ConnectionList".equals(evt.getPropertyName())) {
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateConnections();
                    }
                });
            }
        }

        if (evt == null || evt.getSource() == frameShareServer) {

            if (evt == null || "ProxyName".equals(evt.getPropertyName())) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        updateProxyName();
                    }
                });
            }

            if (evt == null || "HttpPort".equals(evt.getPropertyName())) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        updateHttpPort();
                    }
                });
            }

            if (evt == null || "FrameList".equals(evt.getPropertyName())) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        updateSharedFrames();
                    }
                });
            }
        }
    }
}
