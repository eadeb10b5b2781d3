// Stand-in for the suite's per-frame proxy server: it listens on its port until closed, but the frame's
// protocol is the suite's and is not served.
package com.tallarix.gear.sharecentre;

import com.tallarix.gear.device.GearFrame;

import java.io.IOException;
import java.net.ServerSocket;

public class FrameShareServer {
	public enum ShareProtocol { JSON }

	private ServerSocket socket;

	public FrameShareServer(GearFrame frame, Integer port, ShareProtocol protocol) {
		try {
			socket = new ServerSocket(port);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Nothing here serves the protocol that would check it.
	public void setPassword(String password) {
	}

	public void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
