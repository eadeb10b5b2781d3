// Stand-in of the suite's desktop application: it runs the workbench, registers the product tree service
// and, once the workbench runs, connects the frames named by -frames FILE, as the suite does.
package com.tallarix.rice.dashboardsuite.host;

import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.OgpGearFrame;
import com.tallarix.gear.device.json.JsonGearFrame;
import com.tallarix.gear.rice.sharecentre.ShareCentreShutdownManager;
import com.tallarix.gear.rice.tree.DefaultDeviceWrapper;
import com.tallarix.gear.rice.tree.FrameWrapper;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectRegistry;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectRegistryFactory;
import com.tallarix.rice.dashboardsuite.tree.ProductTreeManager;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.util.PropertyUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.osgi.framework.FrameworkUtil;

public class HostApplication implements IApplication {

	@Override
	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		try {
			ProductTreeManager trees = new ProductTreeManager();
			trees.getProductTreeRoot("Frames");
			trees.getProductTreeRoot("Services");
			// The plug-in's ShareBootstrap component starts as soon as this service is there.
			FrameworkUtil.getBundle(getClass()).getBundleContext().registerService(ProductTreeManager.class, trees, null);
			int code = PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				@Override
				public String getInitialWindowPerspectiveId() {
					return "com.tallarix.rice.dashboardsuite.host.perspective";
				}

				@Override
				public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
					configurer.setTitle("Suite (host stand-in)");
					return new WorkbenchWindowAdvisor(configurer) {
					};
				}

				@Override
				public void postStartup() {
					// As when the suite runs as a proxy server, exit asks while something is shared.
					ShareCentreShutdownManager.getInstance().setConfirmShutdownRequired(true);
					connectFrames(trees.getProductTreeRoot("Frames"));
				}
			});
			return code == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	/** Reads the frames file, puts its frames and devices in the tree and announces them as connected. */
	static void connectFrames(TreeParent framesRoot) {
		String file = PropertyUtils.getLaunchProperty("frames", "-frames");
		if (file == null) {
			return;
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		Map<String, FrameWrapper> frames = new HashMap<String, FrameWrapper>();
		for (int i = 1; props.getProperty("frame." + i + ".name") != null; i++) {
			String p = "frame." + i + ".";
			String name = props.getProperty(p + "name");
			String id = props.getProperty(p + "id");
			GearFrame frame = "JSON".equals(props.getProperty(p + "kind"))
					? new JsonGearFrame(name, id, props.getProperty(p + "host"), Integer.parseInt(props.getProperty(p + "port")))
					: new OgpGearFrame(name, id, props.getProperty(p + "port"));
			frames.put(Integer.toString(i), new FrameWrapper(frame));
		}
		for (int i = 1; props.getProperty("device." + i + ".name") != null; i++) {
			String p = "device." + i + ".";
			FrameWrapper wrapper = frames.get(props.getProperty(p + "frame"));
			Device device = new Device(Integer.parseInt(props.getProperty(p + "slot")), wrapper.getFrame(),
					props.getProperty(p + "name"), props.getProperty(p + "id"));
			device.setOnline(!"false".equals(props.getProperty(p + "online")));
			wrapper.addChild(new DefaultDeviceWrapper(wrapper, device));
		}
		IdentifiableObjectRegistry registry = IdentifiableObjectRegistryFactory.getIdentifiableObjectRegistry();
		for (FrameWrapper wrapper : frames.values()) {
			framesRoot.addChild(wrapper);
			DashboardSettings.getFrameConnectionManager().addFrame(wrapper.getFrame());
			registry.add(wrapper.getFrame());
			for (Device device : wrapper.getFrame().getDevices()) {
				registry.add(device);
			}
		}
	}

	@Override
	public void stop() {
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> PlatformUI.getWorkbench().close());
	}
}
