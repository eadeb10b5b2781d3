// Stand-in for the suite's tree element of a frame; its children are the frame's devices.
package com.tallarix.gear.rice.tree;

import com.tallarix.gear.device.GearFrame;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

public class FrameWrapper extends TreeParent {
	private final GearFrame frame;

	public FrameWrapper(GearFrame frame) {
		super(frame.getName());
		this.frame = frame;
	}

	public String getDisplayName() {
		return frame.getName();
	}

	public GearFrame getFrame() {
		return frame;
	}
}
