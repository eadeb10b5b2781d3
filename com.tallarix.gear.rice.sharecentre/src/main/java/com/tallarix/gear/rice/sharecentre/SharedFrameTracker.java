/*
 * Publishes GearFrames on the network: each share ties a port to a frame's primary id, and a small
 * HTTP server describes all shares as XML so clients can find them. SharedFrameTracker keeps a
 * port-keyed map of WaitingFrameInfo entries that shareFrame and unshareFrame edit. Each entry
 * listens to the identifiable-object registry and to its frame, and calls linkObject to start,
 * swap or close a FrameShareServer as the frame appears, goes online or offline, or closes.
 * shareFrame, unshareFrame and every linkObject run fire a FrameList property event, and port or
 * enablement changes fire HttpPort. The HTTP handler on frameServerPort reads the same map and the
 * JsonShareServer singleton on each request.
 */
package com.tallarix.gear.rice.sharecentre;

import com.tallarix.common.util.XMLUtils;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.GearFrameListener;
import com.tallarix.gear.sharecentre.FrameShareServer;
import com.tallarix.gear.sharecentre.JsonShareServer;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObjectRegistryListener;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectEvent;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectRegistry;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectRegistryFactory;
import com.tallarix.rice.dashboardsuite.util.PropertyUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 
 * The SharedFrameTracker class handles all the sharing of GearFrames.
 * 
 *
 */
public class SharedFrameTracker {

	/**
	 * When this launch property is "true", one primary id may be shared on several ports, and the
	 * port becomes part of each advertised node id.
	 */
	public static final String SYSTEM_PROP_PROXY_STRESS = "proxy-stress";
	public static final String PROP_FRAME_LIST = "FrameList";
	public static final String PROP_HTTP_PORT = "HttpPort";

	public static final String PROP_PROXY_NAME = "ProxyName";
	
	/**
	 * Lazily created singleton returned by getInstance.
	 */
	private static SharedFrameTracker shared;

	/**
	 * The first call passes port 0, and setFrameServerPort only builds a server for a positive
	 * port, so nothing is served until a caller sets a real port and enables the server.
	 */
	public static SharedFrameTracker getInstance() {
		if (shared == null) {
			shared = new SharedFrameTracker();
			shared.setFrameServerPort(0);
		}
		return shared;
	}



	/**
	 * One share slot: a port plus a name and primary id, holding a live frame when one is found
	 * and otherwise waiting on the registry for it to appear.
	 */
	public class WaitingFrameInfo implements IIdentifiableObjectRegistryListener,
	GearFrameListener, Comparable<WaitingFrameInfo>{
		/**
		 * Port the FrameShareServer binds to; the tracker also uses it as the map key, and the
		 * frame list advertises it.
		 */
		private Integer wantedPort;

		private GearFrame frame;
		private String name;
		private String primaryId;

		/**
		 * Non-null only while this entry is registered as a registry listener waiting for its
		 * frame.
		 */
		private IdentifiableObjectRegistry reg;

		/**
		 * Exists only while a frame is held and online; linkObject opens and closes it to follow
		 * that state.
		 */
		private FrameShareServer shareServer;


		public WaitingFrameInfo(Integer wantedPort, String name, String primaryId) {
			this(wantedPort, name, primaryId, null);
		}

		/**
		 * The frame listener is added before linkObject runs, so later status and close events
		 * drive relinking from the start.
		 */
		public WaitingFrameInfo(Integer wantedPort, String name, String primaryId,
				GearFrame frame) {
			this.wantedPort = wantedPort;
			this.name = name;
			this.primaryId = primaryId;
			this.frame = frame;
			if (frame != null) {
				this.frame.addGearFrameListener(this);
			}
			linkObject();
		}

		public Integer getWantedPort() {
			return wantedPort;
		}


		/**
		 * Detaches both listeners and closes the server; nulling each field makes a second call do
		 * nothing. Removing the entry from the tracker's map is left to the caller.
		 */
		public void close() {		
			if (reg != null) {
				reg.removeIdentifiableObjectRegistryListener(this);
				reg = null;
			}
			if (frame != null) {
				frame.removeGearFrameListener(this);
				frame = null;
			}
			if (shareServer != null) {
				shareServer.close();
				shareServer = null;
			}			
		}

		public GearFrame getFrame() {
			return frame;
		}


		public String getHardwareId() {		
			if (frame != null) {
				return frame.getHardwareIdentifier(false);
			} else {
				// since we no longer have a live frame, return the primary id
				return getPrimaryId();
			}
		}


		public String getName() {		
			return name;
		}


		public String getPrimaryId() {		
			return primaryId;
		}

		/**
		 * Brings this entry in line with the current frame state. If the held frame is open and
		 * still has this primary id, only the server is toggled to match its online state.
		 * Otherwise the frame is looked up by primary id. A usable frame replaces the old one and
		 * gets a fresh server on the same port; if none is found, the old frame is dropped and the
		 * entry keeps waiting on the registry.
		 */
		public void linkObject() {		
			boolean addListener = false;
			if (frame != null && !frame.isClosed() && frame.getPrimaryIdentifier().equals(primaryId)) {
				// frame is fine
				if (shareServer != null && !frame.isOnline()) {
					// offline and should not serve content
					shareServer.close();
					shareServer = null;
				} else if (shareServer == null && frame.isOnline()) {
					// not offline and no server; start it
					shareServer = new FrameShareServer(frame, getWantedPort(), 
							FrameShareServer.ShareProtocol.JSON);
					// The password comes from the share-password launch property, the same one
					// used when a frame is swapped in below.
					shareServer.setPassword(PropertyUtils.getLaunchProperty("share-password", "-share-password"));
				}
			} else {
				// frame is not quite what we need it to be; make sure it gets added to the servers
				if (reg == null) {
					// Set only when the registry is first obtained, so the listener is registered
					// once even though linkObject runs on every event.
					addListener = true;
					reg = IdentifiableObjectRegistryFactory.getIdentifiableObjectRegistry();	
				}		
				GearFrame newFrame = null;
				// A missing connection manager is treated the same as the frame not being found.
				DashboardSettings dbs = DashboardSettings.getFrameConnectionManager();
				if (dbs != null) {
					newFrame = dbs.locateFrame(getPrimaryId());
				}

				if (newFrame != null && !newFrame.isClosed()) {
					// frame has arrived; obtain it
					reg.removeIdentifiableObjectRegistryListener(this);
					// Leaving the waiting state: the listener is removed here and not re-added
					// below, and a later run that loses the frame obtains the registry again.
					reg = null;
					addListener = false;
					// The frame held before is let go, and its server frees the port first.
					if (frame != null) {
						frame.removeGearFrameListener(this);
					}
					if (shareServer != null) {
						shareServer.close();
					}
					// The new server is built on the same wanted port after the old one was closed
					// above.
					frame = newFrame;
					frame.addGearFrameListener(this);				
					shareServer = new FrameShareServer(frame, getWantedPort(),
							FrameShareServer.ShareProtocol.JSON);
					shareServer.setPassword(PropertyUtils.getLaunchProperty("share-password", "-share-password"));
				} else {
					// we have a frame and now it is closed; get rid of it
					if (frame != null) {
						// The frame is closed, missing or has a different primary id, so it and
						// its server are released while the entry waits for a replacement.
						frame.removeGearFrameListener(this);
						if (shareServer != null) {
							shareServer.close();
							shareServer = null;
						}
						frame = null;
					}
				}

				// wait for the frame to appear in the registry
				if (addListener) {
					reg.addIdentifiableObjectRegistryListener(this);
				}
			}

			// Runs on every pass, even when nothing changed; the null old value makes
			// PropertyChangeSupport deliver the event each time.
			notifyFrameListChanged();
		}


		/**
		 * A newly registered object may be the awaited frame, so the lookup is retried.
		 */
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


		/**
		 * Entries without a live frame show a "*Missing" marker with their saved name and primary
		 * id.
		 */
		public String toString() {
			if (frame == null) {
				return "*Missing " + getName() + " (" + getPrimaryId() + ")";
			} else {
				return frame.getLongName();
			}
		}

		@Override
		public void deviceAdded(GearFrame frame, Device device) {
		}

		@Override
		public void deviceRemoved(GearFrame frame, Device device) {
		}

		@Override
		public void frameClosed(GearFrame frame, int closeReason) {		
			// A closed frame fails the first check in linkObject, so it is released and the entry
			// starts waiting again.
			linkObject();
		}

		@Override
		public void statusChanged(GearFrame frame, int status, String message) {		
			// Online and offline transitions reach the first branch of linkObject, which opens or
			// closes the server.
			linkObject();
		}

		@Override
		public int compareTo(WaitingFrameInfo o) {
			// compare by port, then name, then primary id
			int result = getWantedPort().compareTo(o.getWantedPort());
			if (result != 0) {
				return result;
			}
			result = getName().compareToIgnoreCase(o.getName());
			if (result != 0) {
				return result;
			}
			return getPrimaryId().compareTo(o.getPrimaryId());
		}




	}



	/**
	 * Set by close; later shareFrame calls then return without adding anything.
	 */
	private boolean closed = false;
	/**
	 * Keyed by wanted port. A ConcurrentHashMap lets the HTTP handler thread iterate while shares
	 * are added or removed without a ConcurrentModificationException.
	 */
	private Map<Integer, WaitingFrameInfo> sharedFrames = new ConcurrentHashMap<Integer, WaitingFrameInfo>();

	private boolean httpServerEnabled = false;

	/**
	 * Carries FrameList, HttpPort and ProxyName events to registered listeners.
	 */
	private PropertyChangeSupport propSupport;

	private String proxyName = "DashBoard Proxy Server";

	/**
	 * Advertised in every URL the handler builds; getInstance replaces this default with 0.
	 */
	private int frameServerPort = 8080;

	public SharedFrameTracker() {
		propSupport = new PropertyChangeSupport(this);
	}

	private HttpServer httpServer;


	public int getFrameServerPort() {
		return frameServerPort;
	}

	public void setProxyServerName(String name) {
		// The event fires only when the name actually changes.
		if (!proxyName.equals(name)) {
			String oldName = proxyName;
			proxyName = name;
			propSupport.firePropertyChange(PROP_PROXY_NAME, oldName, getProxyServerName());
		}
	}

	public String getProxyServerName() {
		return proxyName;
	}

	public boolean isHttpServerEnabled() {
		return httpServerEnabled;
	}

	/**
	 * Re-applying the current port starts or stops the HTTP server to match the new flag.
	 */
	public void setHttpServerEnabled(boolean httpServerEnabled) {	
		this.httpServerEnabled = httpServerEnabled;
		setFrameServerPort(getFrameServerPort());

		propSupport.firePropertyChange(PROP_HTTP_PORT, null, getFrameServerPort());
	}

	/**
	 * Rebuilds the HTTP server for the given port. Nothing happens only when a server is already
	 * running, enabled, on the same port. Otherwise the port is stored, any running server is
	 * stopped, and a new one is created only if serving is enabled and the port is positive.
	 */
	public void setFrameServerPort(int port) {
		if (httpServer != null && isHttpServerEnabled() && port == getFrameServerPort()) {
			// no change
			return;
		}
		frameServerPort = port;
		if (httpServer != null) {
			// stop(0) closes at once without waiting for exchanges in progress, so the port is
			// free before rebinding.
			httpServer.stop(0);
			httpServer = null;
		}
		if (!isHttpServerEnabled()) {
			return;
		}

		// Port 0 or below leaves the tracker with no server while still recording the port.
		if (httpServer == null && port > 0) {
			try {
				httpServer = HttpServer.create(new InetSocketAddress(port), 0);

				// The request URI is matched by substring in a fixed order: connection properties,
				// icon, then frame list; anything else gets the 404 "No Document" reply.
				httpServer.createContext("/connect", new HttpHandler() {								
					@Override
					public void handle(HttpExchange t) throws IOException {
						String response = null;

						if (t.getRequestURI().toString().indexOf("/connect/connection-props.xml") >= 0) {
							StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
							sb.append("<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">");

							sb.append("<properties>");

							sb.append("<comment>DashBoard Device Connection Settings</comment>");
							sb.append("<entry key=\"serviceUrl\">service:broadcast-equipment</entry>");
							sb.append("<entry key=\"equipmentType\">structure</entry>");

							// The exchange's local address is used, so advertised URLs point at
							// the interface the client actually reached.
							sb.append("<entry key=\"index-url\">http://").append(t.getLocalAddress().getHostString()).
							append(":").append(frameServerPort).append("/connect/frame-list.xml").append("</entry>");
							sb.append("<entry key=\"node-id\">proxy-frames:").append(t.getLocalAddress().getHostString()).
							append(":").append(frameServerPort).append("</entry>");

							sb.append("<entry key=\"node-image-url\">http://").append(t.getLocalAddress().getHostString()).
							append(":").append(frameServerPort).append("/connect/icon.png").append("</entry>");
							// "&" is replaced first so the ampersands inserted by the later
							// replacements are not escaped a second time.
							sb.append("<entry key=\"node-name\">").append(proxyName.replace("&", "&amp;").
									replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")).append("</entry>");
							sb.append("<entry key=\"long-name\">").append(proxyName.replace("&", "&amp;").
									replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")).
							append(" (").append(t.getLocalAddress().getHostString()).append(":").
							append(frameServerPort).append(")").append("</entry>");

							sb.append("</properties>");

							response = sb.toString();
						} else if (t.getRequestURI().toString().indexOf("/connect/icon.png") >= 0) {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							InputStream is = null;
							try {
								is = SharedFrameTracker.class.getResourceAsStream("files/ui_icon.png");
								byte[] inBytes = new byte[1024];
								// Copies the bundled icon in 1024-byte chunks until read returns
								// -1.
								for(int read = is.read(inBytes); read >= 0; 
								read = is.read(inBytes)) {
									baos.write(inBytes, 0, read);
								}
								byte[] outBytes = baos.toByteArray();

								t.getResponseHeaders().add("content-type", "image/png");
								t.sendResponseHeaders(200, outBytes.length);
								OutputStream os = t.getResponseBody();
								os.write(outBytes);
								os.close();
								is.close();
								is = null;
								// The response is already sent here, so returning skips the
								// generic text reply at the end.
								return;
							} finally {
								// Closes the stream only if an exception came before it was closed
								// and nulled above.
								if (is != null) {
									is.close();
								}
							}
						} else if (t.getRequestURI().toString().indexOf("/connect/frame-list.xml") >= 0) {

							try {
								// Builds a properties document listing node details plus one child
								// per reachable share.
								DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
								DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

								// root elements
								Document doc = docBuilder.newDocument();
								Element rootElement = doc.createElement("properties");

								// add entries
								Element entryElement = doc.createElement("entry");
								entryElement.setAttribute("key", "node-image-url");
								entryElement.setTextContent("http://" + t.getLocalAddress().getHostString() + 
										":" + frameServerPort + "/connect/icon.png");
								rootElement.appendChild(entryElement);

								entryElement = doc.createElement("entry");
								entryElement.setAttribute("key", "node-name");
								entryElement.setTextContent(proxyName);
								rootElement.appendChild(entryElement);

								entryElement = doc.createElement("entry");
								entryElement.setAttribute("key", "long-name");
								entryElement.setTextContent(proxyName + " (" + t.getLocalAddress().getHostString() + 
										":" + frameServerPort + ")");
								rootElement.appendChild(entryElement);

								Element childrenElement = doc.createElement("children");
								rootElement.appendChild(childrenElement);

								doc.appendChild(rootElement);

								JsonShareServer jss = JsonShareServer.getInstance();
								if (jss != null) {
									// The JSON shared-devices node is listed only when that server
									// actually shares devices, and it advertises that server's own
									// port.
									if (jss.getSharedDevices().length > 0) {
										Element childElement = doc.createElement("child");

										entryElement = doc.createElement("entry");
										entryElement.setAttribute("key", "node-image-url");
										entryElement.setTextContent("http://" + t.getLocalAddress().getHostString() + 
												":" + frameServerPort + "/connect/icon.png");
										childElement.appendChild(entryElement);

										Element entry = doc.createElement("entry");
										entry.setAttribute("key", "serviceUrl");
										entry.setTextContent("service:broadcast-equipment");
										childElement.appendChild(entry);

										entry = doc.createElement("entry");
										entry.setAttribute("key", "equipmentType");
										entry.setTextContent("opengear-json");
										childElement.appendChild(entry);

										entry = doc.createElement("entry");
										entry.setAttribute("key", "address");
										entry.setTextContent(t.getLocalAddress().getHostString());
										childElement.appendChild(entry);
										entry = doc.createElement("entry");
										entry.setAttribute("key", "port");
										entry.setTextContent(Integer.toString(jss.getPort()));
										childElement.appendChild(entry);
										entry = doc.createElement("entry");
										entry.setAttribute("key", "node-name");
										entry.setTextContent("DashBoard Shared Devices");
										childElement.appendChild(entry);
										entry = doc.createElement("entry");
										entry.setAttribute("key", "node-id");
										entry.setTextContent("proxy:" + t.getLocalAddress().getHostString() + ":db-shared-devices");
										childElement.appendChild(entry);

										childrenElement.appendChild(childElement);
									}
								}



								// The sorted snapshot orders children by port, then name, then
								// primary id.
								for (WaitingFrameInfo frameInfo : getSharedFrameInfo()) {
									// if all of the devices for this frame is offline do not add it
									if( allDevicesOffline( frameInfo.getFrame() ) ){
										// Entries still waiting for a frame also count as offline,
										// so only shares with a live frame and at least one online
										// device are listed.
										continue;
									}

									Element childElement = doc.createElement("child");

									Element entry = doc.createElement("entry");
									entry.setAttribute("key", "serviceUrl");
									entry.setTextContent("service:broadcast-equipment");
									childElement.appendChild(entry);

									entry = doc.createElement("entry");
									entry.setAttribute("key", "equipmentType");
									entry.setTextContent("opengear-json");
									childElement.appendChild(entry);

									entry = doc.createElement("entry");
									entry.setAttribute("key", "address");
									entry.setTextContent(t.getLocalAddress().getHostString());
									childElement.appendChild(entry);
									entry = doc.createElement("entry");
									entry.setAttribute("key", "port");
									entry.setTextContent(frameInfo.getWantedPort().toString());
									childElement.appendChild(entry);
									entry = doc.createElement("entry");
									entry.setAttribute("key", "node-name");
									entry.setTextContent(frameInfo.getName());
									childElement.appendChild(entry);

									entry = doc.createElement("entry");
									entry.setAttribute("key", "connectionType");
									entry.setTextContent("TCP");
									childElement.appendChild(entry);

									entry = doc.createElement("entry");
									entry.setAttribute("key", "hardwareID");
									entry.setTextContent(frameInfo.getHardwareId());
									childElement.appendChild(entry);

									String nodeID = null;
									// with proxy-stress set, the port is part of the node id
									if (!"true".equals(PropertyUtils.getLaunchProperty(SYSTEM_PROP_PROXY_STRESS))) {
										// Example: primary id X on port 9003 gives "proxy:host:X"
										// normally and "proxy:host:9003:X" under proxy-stress,
										// where several ports may share X.
										nodeID = "proxy:" + t.getLocalAddress().getHostString()
										+ ":" +frameInfo.getPrimaryId();
									} else {
										nodeID = "proxy:" + t.getLocalAddress().getHostString()
										+ ":" + frameInfo.getWantedPort()
										+ ":" + frameInfo.getPrimaryId();
									}

									entry = doc.createElement("entry");
									entry.setAttribute("key", "node-id");
									entry.setTextContent(nodeID);
									childElement.appendChild(entry);


									childrenElement.appendChild(childElement);
								}

								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								XMLUtils.writeXML(rootElement, baos);
								response = baos.toString();
							} catch (ParserConfigurationException e) {		
								// The response stays null, so the client receives the 404 reply.
								e.printStackTrace();
							}

						}


						// Reached for unmatched paths and for a failed frame-list build.
						if (response == null) {
							response = "No Document";
							// The header length comes from the encoded bytes, not the character
							// count, so it matches the body even for multi-byte characters.
							byte[] responseBytes = response.getBytes();
							t.getResponseHeaders().add("Cache-Control", "no-cache");
							t.sendResponseHeaders(404, responseBytes.length);
							OutputStream os = t.getResponseBody();
							os.write(responseBytes);
							os.close();
						} else {
							byte[] responseBytes = response.getBytes();
							t.getResponseHeaders().add("Cache-Control", "no-cache");
							t.sendResponseHeaders(200, responseBytes.length);
							OutputStream os = t.getResponseBody();
							os.write(responseBytes);
							os.close();
						}
					}		
				});		
				httpServer.setExecutor(null); // use the default executor
				httpServer.start();
			} catch (IOException e) {		
				e.printStackTrace();
			}		
		}
		// The old value is null, so listeners are notified even when the port did not change.
		propSupport.firePropertyChange(PROP_HTTP_PORT, null, getFrameServerPort());
	}

	/** allDevicesOffline
	 * 
	 * Check all of the devices for a frame to see if they all offline
	 * 
	 * @param frame
	 * @return true if all devices for the frame are offline otherwise false
	 */
	private boolean allDevicesOffline(GearFrame frame) {

		// A null frame counts as offline.
		if( frame == null ) {
			return true;
		}
		// A frame with no devices also yields true.
		for (Device d : frame.getDevices()) {
			if( d.isOnline() ){
				return false;
			}
		}
		return true;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {		
		propSupport.addPropertyChangeListener(listener);			
	}

	public void addPropertyChangeListener(String property,
			PropertyChangeListener listener) {
		propSupport.addPropertyChangeListener(property, listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {		
		propSupport.removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(String property,
			PropertyChangeListener listener) {		
		propSupport.removePropertyChangeListener(property, listener);		
	}

	public boolean isSharingFrames() {
		return !sharedFrames.isEmpty();
	}

	/**
	 * Returns null when nothing is shared on that port.
	 */
	public WaitingFrameInfo getSharedFrameInfo(int port) {
		return sharedFrames.get(port);
	}


	public WaitingFrameInfo[] getSharedFrameInfo() {
		// A sorted snapshot; later changes to the map do not alter the returned array.
		WaitingFrameInfo[] result = sharedFrames.values().toArray(new WaitingFrameInfo[sharedFrames.size()]);
		Arrays.sort(result);
		return result;
	}

	private void notifyFrameListChanged() {
		// The new value is a fresh sorted snapshot of all entries.
		propSupport.firePropertyChange(PROP_FRAME_LIST, null, getSharedFrameInfo());
	}

	/**
	 * Finds the first free port above the shared-device JSON port. Example: JSON port 9000 with
	 * shares on 9001 and 9002 gives 9003. Each match restarts the scan, so ports taken out of
	 * order are still skipped.
	 */
	public int getNextPort() {
		int startingPort = SharedDeviceTracker.getInstance().getJsonPort();
		startingPort++;

		boolean found = true;
		while(found) {
			found = false;
			for (Integer port : sharedFrames.keySet()) {
				if (port == startingPort) {
					found = true;
					startingPort++;
					break;
				}
			}
		}

		return startingPort;
	}

	/**
	 * Marks the tracker closed, stops the HTTP server and closes every entry before clearing the
	 * map; no FrameList event is fired.
	 */
	public void close() {
		closed = true;

		if (httpServer != null) {
			httpServer.stop(0);
		}


		for(WaitingFrameInfo fss : sharedFrames.values()) {
			fss.close();
		}

		sharedFrames.clear();
	}

	public void unshareFrame(int port) {
		// Removing before closing keeps the closed entry out of later map reads.
		WaitingFrameInfo fss = sharedFrames.remove(port);
		if (fss != null) {
			fss.close();
		}

		notifyFrameListChanged();
	}

	/**
	 * Unshares only when the port currently holds this primary id, so a stale request cannot drop
	 * a newer share on the same port.
	 */
	public void unshareFrame(int port, String frameID) {
		WaitingFrameInfo fss = sharedFrames.get(port);
		if (fss != null) {
			if (fss.getPrimaryId().equals(frameID)) {
				unshareFrame(port);
			}
		}
	}

	/**
	 * Matches by object identity, so a different frame object with the same id leaves the share in
	 * place.
	 */
	public void unshareFrame(int port, GearFrame frame) {
		WaitingFrameInfo fss = sharedFrames.get(port);
		if (fss != null) {
			if (fss.getFrame() == frame) {
				unshareFrame(port);
			}
		}
	}

	/**
	 * Shares by primary id, so the frame may not exist yet; the entry waits for it. Null ids and
	 * calls after close are ignored, and unless proxy-stress is set, an id already shared on any
	 * port is silently skipped.
	 */
	public void shareFrame(int port, String name, String frameID) {
		if (closed || frameID == null) {
			return;
		} else {
			if (!"true".equals(PropertyUtils.getLaunchProperty(SYSTEM_PROP_PROXY_STRESS))) {
				// make sure this frame is only shared on one port
				for(WaitingFrameInfo fss : sharedFrames.values()) {
					if (frameID.equals(fss.getPrimaryId())) {						
						return; // frame is already shared
					}
				}
			}
		}

		WaitingFrameInfo fss = sharedFrames.get(port);
		if (fss != null) {
			// A different id on the same port replaces the old share, whose server is closed to
			// free the port.
			if (!fss.getPrimaryId().equals(frameID)) {
				// port used by some other frame
				sharedFrames.remove(port);
				fss.close();
			} else {
				return; // frame is already being shared
			}
		}

		// The new entry's constructor calls linkObject, which either finds the frame at once or
		// starts listening for it.
		fss = new WaitingFrameInfo(port, name, frameID);
		sharedFrames.put(port, fss);

		notifyFrameListChanged();
	}

	/**
	 * Same rules as the id-based variant, but ownership of a port is judged by frame identity
	 * rather than primary id.
	 */
	public void shareFrame(int port, String name, GearFrame frame) {
		if (closed || frame == null) {
			return;
		} else {
			String frameID = frame.getPrimaryIdentifier();
			if (frameID == null) {
				return;
			}
			if (!"true".equals(PropertyUtils.getLaunchProperty(SYSTEM_PROP_PROXY_STRESS))) {
				// make sure this frame is only shared on one port
				for(WaitingFrameInfo fss : sharedFrames.values()) {
					if (frameID.equals(fss.getPrimaryId())) {						
						return; // frame is already shared
					}
				}
			}
		}

		WaitingFrameInfo fss = sharedFrames.get(port);
		if (fss != null) {
			// Without proxy-stress an entry with the same id already returned above, so this
			// comparison mainly matters when ids may repeat across ports.
			if (fss.getFrame() != frame) {
				// port used by some other frame
				sharedFrames.remove(port);
				fss.close();
			} else {
				return; // frame is already being shared
			}
		}

		// The frame is passed in, so linkObject starts its server straight away if it is open,
		// online and still has this id.
		fss = new WaitingFrameInfo(port, name, frame.getPrimaryIdentifier(), frame);
		sharedFrames.put(port, fss);

		notifyFrameListChanged();
	}

}
