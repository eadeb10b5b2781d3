// Stand-in for the suite's frame reached over the JSON protocol.
package com.tallarix.gear.device.json;

import com.tallarix.gear.device.GearFrame;

public class JsonGearFrame extends GearFrame {
	private final String host;
	private final int port;

	public JsonGearFrame(String name, String primaryId, String host, int port) {
		super(name, primaryId);
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
