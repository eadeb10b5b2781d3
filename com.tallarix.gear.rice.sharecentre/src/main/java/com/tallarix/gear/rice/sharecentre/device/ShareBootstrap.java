/*
 * Connects the device and frame share trackers to the product tree and to a properties file in the
 * plugin state location. activate takes the tracker singletons, subscribes to their list and port
 * changes, then replays the saved file: JSON port, shared devices, shared frames and finally the
 * HTTP server port, name and on flag. From then on every subscribed change calls saveState, which
 * rewrites the whole file from the trackers' current state. setProductManager hangs a ShareDevice
 * node under "Services", and edits to its JSON port parameter are applied and saved through
 * updateJsonPort. deactivate unsubscribes and clears the tracker fields, after which saveState
 * does nothing.
 */
package com.tallarix.gear.rice.sharecentre.device;

import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamListener;
import com.tallarix.gear.rice.sharecentre.Activator;
import com.tallarix.gear.rice.sharecentre.SharedDeviceTracker;
import com.tallarix.gear.rice.sharecentre.SharedDeviceTracker.WaitingDeviceInfo;
import com.tallarix.gear.rice.sharecentre.SharedFrameTracker;
import com.tallarix.gear.rice.sharecentre.SharedFrameTracker.WaitingFrameInfo;
import com.tallarix.gear.rice.tree.DefaultDeviceWrapper;
import com.tallarix.gear.sharecentre.JsonShareServer;
import com.tallarix.rice.dashboardsuite.tree.ProductTreeManager;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;

/**
 * binder class to glue the 'share centre' to the 'rice frame'; restores and
 * persists the shared devices and frames.
 */
public class ShareBootstrap implements PropertyChangeListener{
	/**
	 * Created lazily by the first setProductManager call with a non-null manager; activate only
	 * touches it if that has already happened.
	 */
	private ShareDevice sd=null;
	private DefaultDeviceWrapper treeObj=null;
	/**
	 * Set by activate and cleared by deactivate; saveState uses null here as its signal to skip
	 * saving.
	 */
	private SharedDeviceTracker shareServer=null;
	private SharedFrameTracker frameServer=null;

	public void activate() {
		/* need to track devices that are on the server */
		SharedDeviceTracker shareServer=SharedDeviceTracker.getInstance();
		SharedFrameTracker frameServer=SharedFrameTracker.getInstance();
		
		this.shareServer=shareServer;
		this.frameServer=frameServer;
		
		if(shareServer==null ||
		   frameServer==null)
			return;
		
		// Subscribing before the restore means that if a replayed share fires one of these events,
		// saveState runs while the file is still being restored.
		frameServer.addPropertyChangeListener("FrameList",this);
		frameServer.addPropertyChangeListener("HttpPort",this);
		shareServer.addPropertyChangeListener("ShardDeviceList",this);
		
		/* Check the state for previously enabled devices */
		{
			IPath p = Activator.getDefault().getStateLocation();
			if(p!=null){
				File dir = p.toFile();
				if(dir!=null){
					File propsFile = new File(dir,"shared-devices.properties");
					if(propsFile.exists()){
						FileInputStream is=null;
						try{
							is = new FileInputStream(propsFile);
							Properties props=new Properties();
							props.load(is);
							// overall:
							//   json.port=nnnn
							
							is.close();
							// Set to null so the finally block does not close the stream a second
							// time.
							is=null;
							
							// -1 marks a missing key; only values above zero are applied, so 0 or
							// a negative port leaves the server's port unchanged.
							int jsonSharePort=-1;
							{
								String jsonPortStr=props.getProperty("json.port");
								if(jsonPortStr!=null)
									jsonSharePort=Integer.parseInt(jsonPortStr);
							}
							if(jsonSharePort>0){
								JsonShareServer.getInstance().setPort(jsonSharePort);
								// Refreshes the device node's port parameter only if
								// setProductManager has already created it.
								if(this.sd!=null)
									this.sd.updatePortParam();
							}
							// share-devices:
							//   devices.count=No of devices
							//   devices.X.name=Name for device X
							//   devices.X.id=Id for device X
							//   devices.X.slot=Slot number for X

							int dCount=0;
							String deviceCountStr=props.getProperty("devices.count");
							if(deviceCountStr!=null)
								dCount=Integer.parseInt(deviceCountStr);
							
							// Indices run from 0 to count-1; with devices.count=2 the keys
							// devices.0.* and devices.1.* are read.
							for(int i=0;i<dCount;i++){
								String name=props.getProperty("devices."+i+".name");
								String id=props.getProperty("devices."+i+".id");
								int slot=Integer.parseInt(props.getProperty("devices."+i+".slot"));
								
								shareServer.shareDevice(slot, name, id);
							}
							
							//   frames.count=No of frames
							//   frames.http.port=nnnn port
							//   frames.http.name='name' name
							//   frames.http.on=true/false
							//   frames.X.name=Name for frame X
							//   frames.X.id=Id for frame X
							//   frames.X.port=port for frame X
							dCount=0;
							String frameCountStr=props.getProperty("frames.count");
							if(frameCountStr!=null)
								dCount=Integer.parseInt(frameCountStr);
							
							for(int i=0;i<dCount;i++){
								String name=props.getProperty("frames."+i+".name");
								String id=props.getProperty("frames."+i+".id");
								int port=Integer.parseInt(props.getProperty("frames."+i+".port"));
								
								frameServer.shareFrame(port,name, id);
							}
							
							{
								String httpPortStr=props.getProperty("frames.http.port");
								if(httpPortStr!=null){
									int httpPort=Integer.parseInt(httpPortStr);
									// Applied after the frames have been replayed.
									frameServer.setFrameServerPort(httpPort);
								}
							}
							
							{
								String httpName=props.getProperty("frames.http.name");
								if(httpName!=null)
									frameServer.setProxyServerName(httpName);
							}
							
							boolean httpPortOn=false;
							// Only the exact text "true" enables the server; a missing key or
							// "TRUE" yields false, because equals is case-sensitive.
							httpPortOn="true".equals(props.getProperty("frames.http.on"));
							frameServer.setHttpServerEnabled(httpPortOn);
							
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							if(is!=null){
								try {
									is.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
	}

	public void deactivate() {
		// Listeners are removed and fields cleared, but the tree node and ShareDevice are kept for
		// a later setProductManager call.
		if(shareServer!=null){
			shareServer.removePropertyChangeListener("ShardDeviceList",this);
			this.shareServer=null;
		}
		
		if(frameServer!=null){
			frameServer.removePropertyChangeListener("FrameList",this);
			frameServer.removePropertyChangeListener("HttpPort",this);
			this.frameServer=null;
		}
		
	}
	
	/**
	 * Sets the JSON server port and persists it right away along with the rest of the state.
	 */
	public void updateJsonPort(int port){
		JsonShareServer.getInstance().setPort(port);
		this.saveState();
	}
	
	public void setProductManager(ProductTreeManager manager) {
		if(manager!=null){
			TreeParent serviceParent=manager.getProductTreeRoot("Services");
			// The node is built only once; later calls with a different "Services" parent only
			// re-attach the existing node.
			if(this.sd==null){
				this.sd=new ShareDevice();
				this.sd.addAllParamChangeListener(new ParamListener() {
					public void paramChanged(final Param<?> param) {
						// Parameter changes fired before the device has finished initialising are
						// ignored, so they cannot trigger a port change or save.
						if(!sd.isInitialized())
							return;
						/* pickup change in json port information, and persist to disk */
						
						if(param!=null && param instanceof ParamInt && param.getOid().toString().equals("params.json.port")){
							// Takes the parameter's first value (index 0) as a Number and converts
							// it to an int port.
							updateJsonPort(((Number) ((ParamInt) param).getValue(0)).intValue());
						}
						
					}
				});
				this.treeObj=new DefaultDeviceWrapper(serviceParent,this.sd);
				/* tell the productTreeManager that it has arrived */
				serviceParent.addChild(this.treeObj);
			}else if(this.treeObj.getParent()!=serviceParent){
				serviceParent.addChild(this.treeObj);
			}
		}		
	}
	
	public void saveState(){
		SharedDeviceTracker shareServer=this.shareServer;
		if(shareServer==null)
			return;
		ArrayList<WaitingDeviceInfo> toSerialize=new ArrayList<WaitingDeviceInfo>();
		for(WaitingDeviceInfo info: shareServer.getSharedDeviceInfo()){
			toSerialize.add(info);
		}
		IPath p = Activator.getDefault().getStateLocation();
		if(p!=null){
			File dir = p.toFile();
			if(dir!=null){
				// The state directory is created on first save; if it still does not exist
				// afterwards, nothing is written.
				if(!dir.exists()){
					dir.mkdirs();
					if(!dir.exists())
						return;
				}
				FileOutputStream fos=null;
				try{
					// Built fresh on every save, so keys of devices or frames that are no longer
					// shared disappear from the rewritten file.
					Properties props=new Properties();
					props.put("json.port", Integer.toString(JsonShareServer.getInstance().getPort()));
					
					props.put("devices.count", Integer.toString(toSerialize.size()));
					for(int i=0;i<toSerialize.size();i++){
						props.put("devices."+i+".name", toSerialize.get(i).getName());
						props.put("devices."+i+".id", toSerialize.get(i).getPrimaryId());
						// For example, two devices in slots 3 and 7 produce devices.count=2,
						// devices.0.slot=3 and devices.1.slot=7.
						props.put("devices."+i+".slot", Integer.toString(toSerialize.get(i).getWantedSlot()));
					}
					
					SharedFrameTracker sft = this.frameServer;
					// When frames.count is left out, activate() reads it as zero frames, and
					// the missing HTTP keys leave discovery off.
					if(sft!=null){
						WaitingFrameInfo[] sharedFrames = sft.getSharedFrameInfo();
						// frames.count and the per-frame keys are written only when the tracker
						// returns an array.
						if(sharedFrames!=null){
							props.put("frames.count", Integer.toString(sharedFrames.length));
							for(int i=0;i<sharedFrames.length;i++){
								props.put("frames."+i+".name", sharedFrames[i].getName());
								props.put("frames."+i+".id", sharedFrames[i].getPrimaryId());
								props.put("frames."+i+".port", Integer.toString(sharedFrames[i].getWantedPort()));
							}
						}
					
						int httpPort=sft.getFrameServerPort();
						props.put("frames.http.port", Integer.toString(httpPort));
						props.put("frames.http.on", sft.isHttpServerEnabled()?"true":"false");
						final String proxyServerName = sft.getProxyServerName();
						props.put("frames.http.name", proxyServerName);
					}
					
					// FileOutputStream truncates the existing file, so the store fully replaces
					// the previous state.
					fos=new FileOutputStream(new File(dir,"shared-devices.properties"));
					props.store(fos,"Shared Devices");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if(fos!=null){
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Called only for the three property names subscribed in activate.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		/* save on any change to the shared devices or frames */
		saveState();
	}
	
}
