/*
 * Drives each job of the share plug-in through the running workbench, as a user would reach it.
 * Share commands run through the handler service, the shared devices view opens on the active
 * page, the Share Centre device is used through its params, the state file is read back, the HTTP
 * discovery pages are fetched, and exit is checked for its confirmation. Each test connects frames
 * with the base class, changes the trackers on the AWT thread with edt, and calls flush before it
 * reads a view, a param or the file, since those updates are queued on that thread. Workbench and
 * SWT calls go through ui on the display thread.
 */
package com.tallarix.gear.rice.sharecentre;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.util.ObjectChoice;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.rice.sharecentre.SharedDeviceTracker.WaitingDeviceInfo;
import com.tallarix.gear.rice.sharecentre.SharedFrameTracker.WaitingFrameInfo;
import com.tallarix.gear.rice.sharecentre.device.ShareDevice;
import com.tallarix.gear.rice.tree.DefaultDeviceWrapper;
import com.tallarix.gear.rice.tree.FrameWrapper;
import com.tallarix.gear.sharecentre.JsonShareServer;

import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Properties;

import javax.swing.JList;
import javax.swing.KeyStroke;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/** One test a job of the plug-in, through the plug-in as the program joins it. */
class ShareCentreJobsTest extends ShareCentreTestBase {

	/**
	 * Command ids looked up in the workbench's command service by execute; a handler must be
	 * active for each before a test can run it.
	 */
	static final String SHARE_DEVICE = "com.tallarix.gear.rice.sharecentre.command.sharedevice";
	static final String SHARE_FRAME = "com.tallarix.gear.rice.sharecentre.command.shareframe";

	/** Runs a command on a selection, as its context menu item does, once start-up has given it a handler. */
	static void execute(String commandId, Object... selection) throws Exception {
		// The application context's handler service decides which handler is active. The
		// standalone context below carries only the selection variable, and it is the evaluation
		// context the handler sees.
		IEclipseContext app = PlatformUI.getWorkbench().getService(IEclipseContext.class);
		EHandlerService handlers = app.get(EHandlerService.class);
		IEclipseContext context = EclipseContextFactory.create();
		context.set("org.eclipse.ui.selection", new StructuredSelection(selection));
		ParameterizedCommand command = ui(() -> app.get(ECommandService.class).createCommand(commandId, null));
		// Tests start while the plug-in's own start-up is still running, so the handler may not be
		// active yet. canExecute is polled by waitFor, up to 100 checks 100 ms apart, before the
		// command runs.
		waitFor("a handler for " + commandId, () -> ui(() -> handlers.canExecute(command, context)));
		ui(() -> handlers.executeHandler(command, context));
		// Without this the assertions could run before the tracker updates that the handler queued
		// on the AWT thread.
		flush();
	}

	/**
	 * A tree node for the frame's first device with a null parent, which is what a device
	 * selection in the tree carries.
	 */
	static DefaultDeviceWrapper wrap(GearFrame frame) {
		return new DefaultDeviceWrapper(null, device(frame));
	}

	@Test
	void startUpActivatesBothShareCommands() throws Exception {
		GearFrame frame = connect(true);
		execute(SHARE_DEVICE, wrap(frame));
		execute(SHARE_FRAME, new FrameWrapper(frame));
		// Index 0 is the only entry, since the cleanup in the base class empties both trackers
		// after every test.
		assertSame(device(frame), DEVICES.getSharedDeviceInfo()[0].getDevice());
		assertSame(frame, FRAMES.getSharedFrameInfo()[0].getFrame());
	}

	@Test
	void shareDeviceSharesEachSelectedDeviceOnItsOwnSlotWithThePassword() throws Exception {
		// Set only for the command and cleared in finally, so later tests that share do so without
		// a password.
		System.setProperty("share-password", "secret");
		try {
			execute(SHARE_DEVICE, wrap(connect(true)), wrap(connect(true)));
		} finally {
			System.clearProperty("share-password");
		}
		ObjectChoice<Device>[] shared = JsonShareServer.getInstance().getSharedDevices();
		assertEquals(2, shared.length);
		// Each shared device is paired with its slot number as the choice's int value; equal
		// values would mean two devices were put on one slot.
		assertNotEquals(shared[0].getIntValue(), shared[1].getIntValue());
		assertEquals("secret", JsonShareServer.getInstance().getPassword());
	}

	@Test
	void shareFrameSharesEachSelectedFrameOnTheNextPortWithItsServer() throws Exception {
		execute(SHARE_FRAME, new FrameWrapper(connect(true)), new FrameWrapper(connect(true)));
		WaitingFrameInfo[] shared = FRAMES.getSharedFrameInfo();
		int jsonPort = JsonShareServer.getInstance().getPort();
		assertEquals(2, shared.length);
		for (int i = 0; i < shared.length; i++) {
			// Frame ports are expected to follow the JSON port in selection order. For example, a
			// JSON port of 9000 puts the first frame on 9001 and the second on 9002. Opening a
			// socket fails with an exception if nothing listens on the port.
			assertEquals(jsonPort + 1 + i, shared[i].getWantedPort());
			new Socket("localhost", shared[i].getWantedPort()).close();
		}
	}

	@Test
	void sharedDevicesViewListsBySlotAndDeleteUnshares() throws Exception {
		GearFrame frame = connect(true);
		SharedViewList view = ui(() -> (SharedViewList) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getActivePage().showView("com.tallarix.gear.rice.sharecentre.SharedViewList"));
		// The view keeps its Swing list in a private field, read here by reflection.
		Field listField = SharedViewList.class.getDeclaredField("list");
		listField.setAccessible(true);
		flush();
		JList<?> list = (JList<?>) listField.get(view);
		edt(() -> {
			DEVICES.shareDevice(1, device(frame));
			// Shared by name and id with no device, so this slot waits for a device that never
			// connects.
			DEVICES.shareDevice(2, "Absent", "ABSENT");
		});
		flush();
		assertEquals(2, list.getModel().getSize());
		assertEquals("Virtual Slot 1: " + device(frame).getLongName(), list.getModel().getElementAt(0).toString());
		// A slot with no device is shown with a leading "*" and "Missing name (id)".
		assertEquals("*Virtual Slot 2: Missing Absent (ABSENT)", list.getModel().getElementAt(1).toString());
		edt(() -> {
			list.setSelectedIndex(0);
			// Presses Delete on the selected row by running the action the list binds to VK_DELETE
			// with no modifiers; the null event is passed straight to actionPerformed.
			Object action = list.getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
			list.getActionMap().get(action).actionPerformed(null);
		});
		flush();
		assertEquals(1, list.getModel().getSize());
		// The remaining slot has no device, so the JSON server is expected to share nothing at
		// all.
		assertEquals(0, JsonShareServer.getInstance().getSharedDevices().length);
	}

	@Test
	void shareCentreDeviceShowsTheSharesAndItsUnshareCellsUnshare() throws Exception {
		ShareDevice sd = shareDevice();
		GearFrame frame = connect(true);
		edt(() -> {
			DEVICES.shareDevice(1, device(frame));
			FRAMES.shareFrame(FRAMES.getNextPort(), "Shared", frame);
		});
		flush();
		assertEquals(device(frame).getPrimaryIdentifier(), value(sd, "params.shareddevices.0.deviceid"));
		assertEquals(frame.getPrimaryIdentifier(), value(sd, "params.sharedframes.0.frameid"));
		// value reads element 0 of each param, so these OIDs address row 0 of each shares table.
		assertEquals(JsonShareServer.getInstance().getPort(), value(sd, "params.json.port"));
		// A bare socket on the JSON port counts as one client. The count is updated
		// asynchronously, so it is polled, and it must fall back to 0 once try-with-resources
		// closes the socket.
		try (Socket client = new Socket("localhost", JsonShareServer.getInstance().getPort())) {
			waitFor("one connection shown", () -> Integer.valueOf(1).equals(value(sd, "params.connection_count")));
		}
		waitFor("no connection shown", () -> Integer.valueOf(0).equals(value(sd, "params.connection_count")));
		for (int eo : new int[] { 1, 2, 3, 35, 241, 242 }) {
			// Each listed external object id must be served by the device.
			assertNotNull(sd.getExternalObject(eo), "external object " + eo);
		}
		edt(() -> {
			// Writing 1 to an unshare cell of row 0 unshares that row. The checks follow with no
			// flush, so the unsharing is expected to happen within requestParamChange itself.
			sd.requestParamChange(param(sd, "params.shareddevices.0.unsharedevice"), 0, 1);
			sd.requestParamChange(param(sd, "params.sharedframes.0.unshareframe"), 0, 1);
		});
		assertFalse(DEVICES.isSharingDevices());
		assertFalse(FRAMES.isSharingFrames());
	}

	@Test
	void stateFileWrittenOnChangesIsReadBackAtActivation() throws Exception {
		GearFrame frame = connect(true);
		int httpPort = freePort();
		int framePort = FRAMES.getNextPort();
		edt(() -> {
			DEVICES.shareDevice(3, device(frame));
			FRAMES.shareFrame(framePort, "Saved", frame);
			FRAMES.setProxyServerName("Saved proxy");
			FRAMES.setFrameServerPort(httpPort);
			FRAMES.setHttpServerEnabled(true);
		});
		// Captured before unshareAll, because the unsharing is itself saved and would overwrite
		// the file.
		Properties saved = loadState();
		unshareAll();
		edt(() -> {
			FRAMES.setHttpServerEnabled(false);
			// Changed after the capture, so the checks below can pass only if restore brings back
			// the saved values.
			FRAMES.setProxyServerName("Other");
		});
		restore(saved);
		WaitingDeviceInfo restoredDevice = DEVICES.getSharedDeviceInfo()[0];
		assertEquals(3, restoredDevice.getWantedSlot());
		assertSame(device(frame), restoredDevice.getDevice());
		assertSame(frame, FRAMES.getSharedFrameInfo(framePort).getFrame());
		assertEquals("Saved proxy", FRAMES.getProxyServerName());
		assertEquals(httpPort, FRAMES.getFrameServerPort());
		assertTrue(FRAMES.isHttpServerEnabled());
	}

	@Test
	void httpDiscoveryListsSharedFramesAndTheSharedDevices() throws Exception {
		int port = enableHttp();
		GearFrame frame = connect(true);
		edt(() -> {
			DEVICES.shareDevice(1, device(frame));
			FRAMES.shareFrame(FRAMES.getNextPort(), "Listed", frame);
		});
		// Element 1 of get's result is the response body.
		String list = get(port, "/connect/frame-list.xml")[1];
		assertTrue(list.contains("<entry key=\"node-name\">Listed</entry>"), list);
		assertTrue(list.contains("DashBoard Shared Devices"), list);
	}

	@Test
	void sharesByIdWaitAreLinkedWhenTheFrameConnectsAndWaitAgainWhenItCloses() throws Exception {
		// Not announced, so the shares below can only be made by id and must wait.
		GearFrame frame = absentFrame(true);
		int port = FRAMES.getNextPort();
		edt(() -> {
			DEVICES.shareDevice(1, "Later", device(frame).getPrimaryIdentifier());
			FRAMES.shareFrame(port, "Later", frame.getPrimaryIdentifier());
		});
		WaitingDeviceInfo slot = DEVICES.getSharedDeviceInfo()[0];
		WaitingFrameInfo framePort = FRAMES.getSharedFrameInfo(port);
		assertNull(slot.getDevice());
		assertNull(framePort.getFrame());

		announce(frame);
		assertSame(device(frame), slot.getDevice());
		// Once linked, the device is also shared on the JSON server, as element 0 of its shared
		// devices.
		assertSame(device(frame), JsonShareServer.getInstance().getSharedDevices()[0].getObject());
		assertSame(frame, framePort.getFrame());
		new Socket("localhost", port).close();

		edt(frame::close);
		// Closing the frame unlinks both shares but keeps them waiting: the slot stays, with no
		// device, and is listed as missing.
		assertNull(slot.getDevice());
		assertEquals(0, JsonShareServer.getInstance().getSharedDevices().length);
		assertNull(framePort.getFrame());
		assertTrue(slot.toString().startsWith("*Virtual Slot 1: Missing"));
	}

	@Test
	void exitAsksWhileSharingAndCancelKeepsTheWorkbenchOpen() throws Exception {
		// Set here, so the test does not depend on whoever started the workbench having turned the
		// confirmation on.
		ShareCentreShutdownManager.getInstance().setConfirmShutdownRequired(true);
		GearFrame frame = connect(true);
		edt(() -> DEVICES.shareDevice(1, device(frame)));
		// A one-element array, because the anonymous Runnable can only write to an effectively
		// final local through its contents.
		String[] asked = { null };
		boolean closed = ui(() -> {
			Display display = Display.getCurrent();
			// The confirmation is modal, so close() blocks inside ui. This timer runs in the
			// dialog's event loop: it first looks after 300 ms, then every 100 ms until a shell
			// titled "Confirm Exit" exists, then cancels it.
			display.timerExec(300, new Runnable() {
				@Override
				public void run() {
					for (Shell shell : display.getShells()) {
						if ("Confirm Exit".equals(shell.getText())) {
							asked[0] = shell.getText();
							pressCancel(shell);
							return;
						}
					}
					display.timerExec(100, this);
				}
			});
			// close() returns false when the exit was vetoed, which is the value checked below.
			return PlatformUI.getWorkbench().close();
		});
		assertEquals("Confirm Exit", asked[0]);
		assertFalse(closed);
		assertFalse(PlatformUI.getWorkbench().isClosing());
	}

	/**
	 * Depth-first search from the shell for a button whose text is "Cancel". It sends that button
	 * a Selection event, the event SWT buttons report a click with, and returns true so the search
	 * stops at the first match.
	 */
	private static boolean pressCancel(Control control) {
		if (control instanceof Button && "Cancel".equals(((Button) control).getText())) {
			control.notifyListeners(SWT.Selection, new Event());
			return true;
		}
		if (control instanceof org.eclipse.swt.widgets.Composite) {
			for (Control child : ((org.eclipse.swt.widgets.Composite) control).getChildren()) {
				if (pressCancel(child)) {
					return true;
				}
			}
		}
		return false;
	}
}
