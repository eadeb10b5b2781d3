// Stand-in of the suite's perspective: the product tree, the device parameters and the Shared Devices view.
package com.tallarix.rice.dashboardsuite.host;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class HostPerspective implements IPerspectiveFactory {

	@Override
	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();
		layout.setEditorAreaVisible(false);
		layout.addView("com.tallarix.rice.dashboardsuite.host.tree", IPageLayout.LEFT, 0.3f, editorArea);
		layout.addView("com.tallarix.rice.dashboardsuite.host.params", IPageLayout.TOP, 0.65f, editorArea);
		layout.addView("com.tallarix.gear.rice.sharecentre.SharedViewList", IPageLayout.BOTTOM, 0.35f, editorArea);
	}
}
