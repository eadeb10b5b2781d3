/*
 * Binds the two share-centre command handlers when the workbench starts: earlyStartup posts work
 * to the UI thread, which looks up the application's e4 context and registers a device-sharing and
 * a frame-sharing handler under their command ids.
 */
package com.tallarix.gear.rice.sharecentre;

import com.tallarix.gear.rice.sharecentre.handlers.ShareDeviceHandler;
import com.tallarix.gear.rice.sharecentre.handlers.ShareFrameHandler;

import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;

public class GearRiceShareCentreStartup implements IStartup {

	@Override
	public void earlyStartup() {
		activateHandlers();
	}

	
	private void activateHandlers() {
		
		// Handlers are activated on the UI thread through the application's e4 context
		Display.getDefault().asyncExec(() -> {
			IEclipseContext appContext = PlatformUI.getWorkbench().getService(IEclipseContext.class);
			// If the workbench offers no e4 context, neither handler is registered and both
			// commands stay without a handler.
			if(appContext==null) return;
			EHandlerService handlerService = appContext.get(EHandlerService.class);
			// Each handler is created once here and reused for every invocation, so the selection
			// that canExecute stores in a field persists between calls.
			handlerService.activateHandler("com.tallarix.gear.rice.sharecentre.command.sharedevice", new ShareDeviceHandler()); 
			handlerService.activateHandler("com.tallarix.gear.rice.sharecentre.command.shareframe", new ShareFrameHandler()); 
		});
		
		
	}

}
