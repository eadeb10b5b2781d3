package com.tallarix.gear.rice.sharecentre;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator; ShareBootstrap and ShareCentreShutdownManager reach the state location and
 * the workbench through it.
 */
public class Activator extends AbstractUIPlugin {

	/**
	 * Set only between super.start() and super.stop(), so getDefault() returns null before the
	 * plug-in starts and after it stops.
	 */
	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}
}
