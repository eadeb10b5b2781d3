// Stand-in for the suite's external object, a document or image a device serves; nothing reads it back.
package com.tallarix.gear.device;

public class ExternalObject {
	public ExternalObject(int oid, String type, byte[] data) {
	}

	public void setShowStatus(boolean showStatus) {
	}
}
