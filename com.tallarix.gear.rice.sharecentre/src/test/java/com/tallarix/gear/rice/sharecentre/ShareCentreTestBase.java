/*
 * Gives both test classes their shared fixtures and helpers. It creates frames with ids unique
 * across the run, connects them the way the host does, and moves work onto the AWT thread (edt,
 * call, flush) or the SWT display thread (ui). It also polls conditions, finds the Share Centre
 * device and its params, writes and reads the state file, and picks ports for HTTP. cleanUp runs
 * after each test and unshares everything, turns HTTP off and closes that test's frames. Only then
 * does the next test start with empty trackers.
 */
package com.tallarix.gear.rice.sharecentre;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.rice.sharecentre.SharedDeviceTracker.WaitingDeviceInfo;
import com.tallarix.gear.rice.sharecentre.SharedFrameTracker.WaitingFrameInfo;
import com.tallarix.gear.rice.sharecentre.device.ShareBootstrap;
import com.tallarix.gear.rice.sharecentre.device.ShareDevice;
import com.tallarix.gear.rice.tree.IDeviceWrapper;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectRegistryFactory;
import com.tallarix.rice.dashboardsuite.tree.ProductTreeManager;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterEach;
import org.osgi.framework.BundleContext;

/**
 * What the tests share: frames connected as the host connects them, and the clean-up that unshares
 * everything. The trackers are changed on the AWT thread, where the view and the Share Centre device
 * read them.
 */
abstract class ShareCentreTestBase {

	/**
	 * Single instances kept for the whole run, which is why every test must leave them empty.
	 */
	static final SharedDeviceTracker DEVICES = SharedDeviceTracker.getInstance();
	static final SharedFrameTracker FRAMES = SharedFrameTracker.getInstance();

	/**
	 * Static, so the ids go on rising across tests: the first frame made is "Frame 1"/"F1" with
	 * device "D1", the next is "F2". The trackers match by id, so a frame from an earlier test can
	 * never be taken for a new one.
	 */
	private static int lastId = 0;
	/**
	 * Per instance; JUnit Jupiter makes a new instance for each test method by default, so this
	 * holds only the current test's frames.
	 */
	private final List<GearFrame> frames = new ArrayList<GearFrame>();

	interface Task {
		void run() throws Exception;
	}

	/** A frame with one device, which is not connected yet. */
	GearFrame absentFrame(boolean deviceOnline) {
		int id = ++lastId;
		GearFrame frame = new GearFrame("Frame " + id, "F" + id);
		// The device is not kept here: device(frame) later finds it as the frame's first device.
		new Device(1, frame, "Device " + id, "D" + id).setOnline(deviceOnline);
		frames.add(frame);
		return frame;
	}

	/** Connects the frame as the host does: known to the suite, then announced. */
	static void announce(GearFrame frame) throws Exception {
		edt(() -> {
			DashboardSettings.getFrameConnectionManager().addFrame(frame);
			IdentifiableObjectRegistryFactory.getIdentifiableObjectRegistry().add(frame);
		});
	}

	GearFrame connect(boolean deviceOnline) throws Exception {
		GearFrame frame = absentFrame(deviceOnline);
		announce(frame);
		return frame;
	}

	static Device device(GearFrame frame) {
		return frame.getDevices().get(0);
	}

	static void unshareAll() throws Exception {
		edt(() -> {
			for (WaitingDeviceInfo info : DEVICES.getSharedDeviceInfo()) {
				// Unshared by the slot and port they wanted, so waiting entries are removed too,
				// not just linked ones.
				DEVICES.unshareDevice(info.getWantedSlot());
			}
			for (WaitingFrameInfo info : FRAMES.getSharedFrameInfo()) {
				FRAMES.unshareFrame(info.getWantedPort());
			}
		});
	}

	@AfterEach
	void cleanUp() throws Exception {
		// Done before the frames close; closing a shared frame would only make its shares wait
		// again, not remove them.
		unshareAll();
		edt(() -> {
			FRAMES.setHttpServerEnabled(false);
			for (GearFrame frame : frames) {
				frame.close();
			}
		});
	}

	static void edt(Task task) throws Exception {
		call(() -> {
			task.run();
			return null;
		});
	}

	/**
	 * invokeAndWait blocks until the task has run on the AWT thread. An exception the task throws
	 * is kept and rethrown on the test's thread, so the test fails with that exception.
	 * invokeAndWait throws if it is called from the AWT thread itself, so none of these helpers
	 * may be nested inside edt.
	 */
	static <T> T call(Callable<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
	}

	/** Lets the updates that the trackers' events queued on the AWT thread run. */
	static void flush() throws Exception {
		// Returns only after every event queued on the AWT thread before it has run. Events that
		// those events queue in turn are not covered.
		edt(() -> {
		});
	}

	static <T> T ui(Callable<T> task) {
		AtomicReference<T> result = new AtomicReference<T>();
		// syncExec blocks until the task has run on the display thread; a checked exception is
		// wrapped so it can leave the Runnable.
		Display.getDefault().syncExec(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		return result.get();
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// At most 100 checks 100 ms apart, about 10 seconds. The last check is asserted so a
		// failure carries the message.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean(), what);
	}

	/** The Share Centre device that ShareBootstrap put under "Services". */
	static ShareDevice shareDevice() {
		// The tree service is looked up through this plug-in's bundle context, the same registry
		// the host registered it in.
		BundleContext bc = Activator.getDefault().getBundle().getBundleContext();
		ProductTreeManager trees = bc.getService(bc.getServiceReference(ProductTreeManager.class));
		for (TreeObject child : trees.getProductTreeRoot("Services").getChildren()) {
			if (child instanceof IDeviceWrapper && ((IDeviceWrapper) child).getDevice() instanceof ShareDevice) {
				return (ShareDevice) ((IDeviceWrapper) child).getDevice();
			}
		}
		throw new AssertionError("no Share Centre device under Services");
	}

	static Param<?> param(Device device, String oid) {
		return device.getParam(OIDUtils.getFrom(oid));
	}

	static Object value(Device device, String oid) {
		// Element 0: for a table param this is row 0.
		return param(device, oid).getValue(0);
	}

	static File stateFile() {
		return new File(Activator.getDefault().getStateLocation().toFile(), "shared-devices.properties");
	}

	/** Read once the saves that the trackers' events queued on the AWT thread are written. */
	static Properties loadState() throws Exception {
		flush();
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(stateFile())) {
			props.load(in);
		}
		return props;
	}

	/** Writes the state file, then lets a new ShareBootstrap read it back as at start-up. */
	static void restore(Properties state) throws Exception {
		// Overwrites the file that the running plug-in saves to, before the new bootstrap reads
		// it.
		try (OutputStream out = new FileOutputStream(stateFile())) {
			state.store(out, null);
		}
		ShareBootstrap bootstrap = new ShareBootstrap();
		// A second ShareBootstrap beside the running one, activated on the AWT thread and then
		// deactivated, so only its reading of the file is exercised.
		edt(bootstrap::activate);
		bootstrap.deactivate();
	}

	static int freePort() throws IOException {
		// Port 0 lets the system pick a free port; the socket closes at once so the test can bind
		// that port itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static int enableHttp() throws Exception {
		int port = freePort();
		edt(() -> {
			FRAMES.setFrameServerPort(port);
			FRAMES.setHttpServerEnabled(true);
		});
		return port;
	}

	/** The status and the body of an HTTP GET on this machine. */
	static String[] get(int port, String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		int status = c.getResponseCode();
		// For a status of 400 or more, HttpURLConnection.getInputStream throws, so the body comes
		// from the error stream. An unknown path gives ["404", "No Document"].
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String[] { Integer.toString(status), new String(in.readAllBytes(), StandardCharsets.UTF_8) };
		}
	}
}
