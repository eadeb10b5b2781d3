/*
 * Checks the rules underneath the jobs. These cover how a device slot is chosen, that a frame gets
 * one port unless the proxy stress property is set, how ports are handed over and moved, how a
 * refused param request is answered, what a refresh and a restore show, and how the discovery
 * pages escape text and answer unknown paths. Each test uses the base class's frames, thread hops
 * and AWT-queue flushes, and leaves the trackers for cleanUp to empty.
 */
package com.tallarix.gear.rice.sharecentre;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.rice.sharecentre.device.ShareDevice;
import com.tallarix.gear.sharecentre.JsonShareServer;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The rules, branches and error paths that the jobs rest on. */
class ShareCentreRulesTest extends ShareCentreTestBase {

	@Test
	void slotChoiceSkipsSlotsWaitingForOtherIdsAndKeepsAWaitedSlot() throws Exception {
		GearFrame later = absentFrame(true);
		GearFrame present = connect(true);
		edt(() -> DEVICES.shareDevice(1, "Later", device(later).getPrimaryIdentifier()));
		// Slot 1 is waiting for the other frame's device id, so a request for slot 1 from a
		// different device is expected to land on slot 2; call returns the slot chosen.
		assertEquals(2, (int) call(() -> DEVICES.shareDevice(1, device(present))));

		// Once linked, sharing the waited device again lands on the slot that waited for it.
		announce(later);
		// The waited device now gets the slot that waited for it, with no new entry, so there are
		// still 2 entries.
		assertEquals(1, (int) call(() -> DEVICES.shareDevice(1, device(later))));
		assertEquals(2, DEVICES.getSharedDeviceInfo().length);
	}

	@Test
	void aFrameIsSharedOnOnePortUnlessProxyStress() throws Exception {
		GearFrame frame = connect(true);
		int port = FRAMES.getNextPort();
		edt(() -> {
			FRAMES.shareFrame(port, "Once", frame);
			FRAMES.shareFrame(port + 1, "Twice", frame);
		});
		// The second share of the same frame on another port is ignored.
		assertEquals(1, FRAMES.getSharedFrameInfo().length);
		// Cleared in finally so the property cannot change later tests.
		System.setProperty(SharedFrameTracker.SYSTEM_PROP_PROXY_STRESS, "true");
		try {
			edt(() -> FRAMES.shareFrame(port + 1, "Twice", frame));
		} finally {
			System.clearProperty(SharedFrameTracker.SYSTEM_PROP_PROXY_STRESS);
		}
		assertEquals(2, FRAMES.getSharedFrameInfo().length);
	}

	@Test
	void aClosedFrameHandsItsPortToALiveFrameWithTheSameId() throws Exception {
		GearFrame frame = connect(true);
		// Shares the first frame's primary id but is not in the base class's list, so the test
		// closes it itself.
		GearFrame replacement = new GearFrame("Replacement", frame.getPrimaryIdentifier());
		int port = FRAMES.getNextPort();
		edt(() -> FRAMES.shareFrame(port, "Held", frame));
		announce(replacement);
		edt(frame::close);
		assertSame(replacement, FRAMES.getSharedFrameInfo(port).getFrame());
		edt(replacement::close);
		// Binding a ServerSocket throws if the port is still held, so this passes only once the
		// share has let go of it after the last frame with that id closed.
		new ServerSocket(port).close();
	}

	@Test
	void movingAFrameStepsPastTakenPortsAndToItsOwnPortChangesNothing() throws Exception {
		ShareDevice sd = shareDevice();
		GearFrame a = connect(true);
		GearFrame b = connect(true);
		int port = FRAMES.getNextPort();
		edt(() -> {
			FRAMES.shareFrame(port, "A", a);
			FRAMES.shareFrame(port + 1, "B", b);
		});
		flush();
		// Row 0 is A, the only row so far with port below B's. Asking to move A onto B's port+1 is
		// expected to step on to port+2.
		edt(() -> sd.requestParamChange(param(sd, "params.sharedframes.0.proxyport"), 0, port + 1));
		assertNull(FRAMES.getSharedFrameInfo(port));
		assertEquals(a.getPrimaryIdentifier(), FRAMES.getSharedFrameInfo(port + 2).getPrimaryId());

		flush();
		// With A now on port+2, row 0 is expected to be B. Asking for port+1 is asking for its own
		// port, so nothing may change.
		edt(() -> sd.requestParamChange(param(sd, "params.sharedframes.0.proxyport"), 0, port + 1));
		assertEquals(b.getPrimaryIdentifier(), FRAMES.getSharedFrameInfo(port + 1).getPrimaryId());
		assertEquals(2, FRAMES.getSharedFrameInfo().length);
	}

	@Test
	void aRefusedRequestIsAnsweredWithTheCurrentValue() throws Exception {
		ShareDevice sd = shareDevice();
		Param<?> count = param(sd, "params.connection_count");
		Object current = count.getValue(0);
		List<Object> answers = new ArrayList<Object>();
		// Added before the request so the answer cannot be missed; the list is checked with no
		// wait, so the answer is expected within requestParamChange.
		sd.addAllParamChangeListener(p -> {
			if (p == count) {
				answers.add(p.getValue(0));
			}
		});
		edt(() -> sd.requestParamChange(count, 0, 99));
		// Exactly one notification, carrying the unchanged value, is expected for a value the
		// device will not take.
		assertEquals(List.of(current), answers);
	}

	@Test
	void aRefreshedShareCentreDeviceShowsTheHttpDiscoveryAndTheConnections() throws Exception {
		ShareDevice sd = shareDevice();
		int port = enableHttp();
		try (Socket client = new Socket("localhost", JsonShareServer.getInstance().getPort())) {
			waitFor("one connection", () -> DEVICES.getConnectionCount() == 1);
			flush();
			edt(sd::refreshAll);
			assertEquals(port, value(sd, "params.http.port"));
			assertEquals(1, value(sd, "params.http.on"));
			assertEquals(1, value(sd, "params.connection_count"));
		}
	}

	@Test
	void restoreKeepsTheJsonPortWhenMissingOrNotPositiveAndTurnsHttpOffWithoutItsSwitch() throws Exception {
		int jsonPort = JsonShareServer.getInstance().getPort();
		// Two cases: a saved port of "0", and no json.port key at all; both must leave the running
		// port as it is.
		for (String savedPort : new String[] { "0", null }) {
			// Turned on before each restore; the state written here has no HTTP switch, so restore
			// is expected to turn it off.
			edt(() -> FRAMES.setHttpServerEnabled(true));
			Properties state = new Properties();
			if (savedPort != null) {
				state.setProperty("json.port", savedPort);
			}
			restore(state);
			assertEquals(jsonPort, JsonShareServer.getInstance().getPort());
			assertFalse(FRAMES.isHttpServerEnabled());
		}
	}

	@Test
	void discoveryEscapesTheProxyNameLeavesOutOfflineFramesAndAnswersUnknownPaths() throws Exception {
		int port = enableHttp();
		GearFrame offline = connect(false);
		edt(() -> {
			FRAMES.setProxyServerName("A&B <\"x\">");
			FRAMES.shareFrame(FRAMES.getNextPort(), "Offline", offline);
		});
		String props = get(port, "/connect/connection-props.xml")[1];
		// The proxy name must appear with &, <, > and " written as XML entities.
		assertTrue(props.contains("<entry key=\"node-name\">A&amp;B &lt;&quot;x&quot;&gt;</entry>"), props);
		String list = get(port, "/connect/frame-list.xml")[1];
		// The frame's only device was created offline, and such a frame is expected to be left out
		// of the list.
		assertFalse(list.contains("Offline"), list);
		assertArrayEquals(new String[] { "404", "No Document" }, get(port, "/connect/nothing"));
	}

	@Test
	void aJsonPortChangeIsPersisted() throws Exception {
		ShareDevice sd = shareDevice();
		int oldPort = JsonShareServer.getInstance().getPort();
		int newPort = freePort();
		try {
			edt(() -> sd.requestParamChange(param(sd, "params.json.port"), 0, newPort));
			assertEquals(newPort, JsonShareServer.getInstance().getPort());
			assertEquals(Integer.toString(newPort), loadState().getProperty("json.port"));
		} finally {
			// Restored in finally because JsonShareServer is a single instance kept for the whole
			// run, and its port is saved to the state file.
			edt(() -> sd.requestParamChange(param(sd, "params.json.port"), 0, oldPort));
		}
	}
}
