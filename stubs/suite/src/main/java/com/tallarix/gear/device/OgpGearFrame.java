// Stand-in for the suite's frame reached over a serial or network port.
package com.tallarix.gear.device;

public class OgpGearFrame extends GearFrame {
	private final String portName;

	public OgpGearFrame(String name, String primaryId, String portName) {
		super(name, primaryId);
		this.portName = portName;
	}

	public String getPortName() {
		return portName;
	}
}
