/*
 * Keeps a process-wide flag that decides whether exiting the workbench asks the user first, and
 * hooks that check into workbench shutdown. getInstance creates the single manager lazily, and its
 * constructor registers a workbench listener (except on touch UIs). The listener's preShutdown
 * reads the flag, then asks the frame and device trackers, and shows a Yes/Cancel dialog only when
 * something is being shared. setConfirmShutdownRequired updates the flag and notifies listeners
 * registered for the ConfirmShutdown property.
 */
package com.tallarix.gear.rice.sharecentre;

import com.tallarix.common.lnf.UIUtils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;

/**
 * Manager that controls shutting down JSON framework if user confirms a warning
 * if there are active shared devices or frames
 *
 */
public class ShareCentreShutdownManager {

	public static final String PROP_KEY_CONFIRM_SHUTDOWN = "confirm_shutdown";
	public static final String PROP_NAME_CONFIRM_SHUTDOWN = "ConfirmShutdown";

	private static ShareCentreShutdownManager instance;
	
	/**
	 * False until set, so by default shutdown goes ahead with no check.
	 */
	private boolean confirmShutdown = false;
	private PropertyChangeSupport propSupport = new PropertyChangeSupport(this);


	/**
	 * Synchronized so that concurrent first calls create one manager and register one workbench
	 * listener.
	 */
	public static synchronized ShareCentreShutdownManager getInstance() {
		if (instance == null) {
			instance = new ShareCentreShutdownManager();
		}

		return instance;
	}

	/**
	 * Every construction adds another shutdown listener, so code outside the package has to go
	 * through getInstance.
	 */
	ShareCentreShutdownManager() {
		initShutdownListener();
	}

	private void initShutdownListener() {
		IWorkbench workbench = Activator.getDefault().getWorkbench();
		if (workbench != null) {
			// On a touch UI no listener is added, and exit is never confirmed whatever the flag
			// says.
			if(!UIUtils.isTouchUI()) {
				workbench.addWorkbenchListener(new IWorkbenchListener() {
					@Override
					public boolean preShutdown(IWorkbench workbench, boolean forced) {
						// Returning true from preShutdown lets shutdown continue; returning false
						// vetoes it.
						if(!getConfirmShutdownRequired()) {
							return true;
						}
						
						if (SharedFrameTracker.getInstance().isSharingFrames() || SharedDeviceTracker.getInstance().isSharingDevices()) {
							return promptShutdownConfirmation();
						}
						return true;
					}
					@Override
					public void postShutdown(IWorkbench workbench ) {}
				});
			}
		}
	}

	boolean promptShutdownConfirmation() {
		MessageDialog messageDialog = new MessageDialog(Display.getCurrent().getActiveShell(), "Confirm Exit", 
				null, 
				"The DashBoard Proxy Server is currently sharing frames and/or devices. Are you sure you want to exit?", 
				MessageDialog.QUESTION_WITH_CANCEL, 
				new String[] {IDialogConstants.YES_LABEL, IDialogConstants.CANCEL_LABEL}, 
				0 /*default to Yes */);

		int dialogReturnCode = messageDialog.open();
		// Button index 0 is Yes, so a return of 0 allows exit; any other code, such as Cancel at
		// index 1, keeps the workbench open.
		if (dialogReturnCode == MessageDialog.OK || dialogReturnCode == 0) {
			return true;
		}
		return false;	
	}
	
	public boolean getConfirmShutdownRequired() {
		return confirmShutdown;
	}

	
	public void setConfirmShutdownRequired(boolean confirmShutdown) {
		this.confirmShutdown = confirmShutdown;
		// Passing null as the old value makes PropertyChangeSupport fire on every call, even when
		// the flag is set to the value it already had.
		propSupport.firePropertyChange(PROP_NAME_CONFIRM_SHUTDOWN, null, getConfirmShutdownRequired());
	}
	
	/** 
	 * Listen for property changes.
	 * @param propertyName
	 * @param listener
	 */
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propSupport.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propSupport.removePropertyChangeListener(propertyName, listener);
	}

}
