// Stand-in for the suite's invisible frame that holds a service device; no tree lists it.
package com.tallarix.gear.datasafe;

import com.tallarix.gear.device.GearFrame;

public class RBACInvisibleDummyGearFrame extends GearFrame {
	public RBACInvisibleDummyGearFrame(String name, String primaryId) {
		super(name, primaryId);
	}
}
