// Stand-in for the suite's external object: a document or image a device serves.
package com.tallarix.gear.device;

public class ExternalObject {
	private final int oid;
	private final String type;
	private final byte[] data;
	private boolean showStatus = false;

	public ExternalObject(int oid, String type, byte[] data) {
		this.oid = oid;
		this.type = type;
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	public void setShowStatus(boolean showStatus) {
		this.showStatus = showStatus;
	}
}
