/*
 * An e4 command handler that shares the devices selected in the UI. canExecute runs first with the
 * active selection and collects every element that adapts to, or already is, an IDeviceWrapper
 * into the selectedObjects field. It enables the command only when that array is non-empty.
 * execute then sets the share server password from a launch property and hands each stored device
 * to the shared device tracker, so it acts on the selection seen by the latest canExecute call.
 */
package com.tallarix.gear.rice.sharecentre.handlers;

import com.tallarix.gear.rice.sharecentre.SharedDeviceTracker;
import com.tallarix.gear.rice.tree.IDeviceWrapper;
import com.tallarix.gear.sharecentre.JsonShareServer;
import com.tallarix.rice.dashboardsuite.util.PropertyUtils;

import jakarta.inject.Named;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShareDeviceHandler {
	
	private static Logger cat = LoggerFactory.getLogger(ShareDeviceHandler.class);

	private IDeviceWrapper[] selectedObjects = null;
	
	private IWorkbenchWindow window;

	private IWorkbenchPart part;

	public ShareDeviceHandler() {
	
	}

	@Execute // this method called if canExecute returns true
	public void execute() { 
		String sharePass = PropertyUtils.getLaunchProperty("share-password", "-share-password");
		// The password is set on every run, before any device is shared, even if no devices are
		// stored.
		JsonShareServer.getInstance().setPassword(sharePass);
		
		if(selectedObjects!=null) {
		
			for(IDeviceWrapper selectedObject : selectedObjects) {
				// Every device is shared with the same first argument, 1, however many are
				// selected.
				SharedDeviceTracker.getInstance().shareDevice(1, selectedObject.getDevice());
			}
		}
		
	}
	
	@CanExecute // determines if contextual menu item enabled
	public boolean canExecute(@Named("org.eclipse.ui.selection") Object activeSelection) {
		// Resetting first means a non-structured or empty selection leaves nothing over from an
		// earlier call.
		selectedObjects = null;
		if (activeSelection instanceof IStructuredSelection) {
			IStructuredSelection structuredSelection = (IStructuredSelection) activeSelection;
			Collection<IDeviceWrapper> objects = new LinkedList<>();
			for(Iterator<?> it = structuredSelection.iterator(); it.hasNext();) {
				boolean added = false;
				Object element = it.next();
				// The adapter is tried first, and the direct type check runs only when adapting
				// fails, so an element is never added twice.
				if(element instanceof IAdaptable) {
					IAdaptable adaptable = (IAdaptable) element;
					IDeviceWrapper tmpSelectedObject = adaptable.getAdapter (IDeviceWrapper.class);
					if(tmpSelectedObject != null) {
						added = true;
						objects.add(tmpSelectedObject);
					}
				}
				
				if(!added) {
					if(element instanceof IDeviceWrapper) {
						IDeviceWrapper deviceWrapper = (IDeviceWrapper) element;
						objects.add(deviceWrapper);
					}
				}
			}
			// Example: three selected items, where two adapt and one is unrelated, give an array
			// of two and the command is enabled; no matches leave the field null and disable it.
			if(!objects.isEmpty()) {
				selectedObjects = objects.toArray(new IDeviceWrapper[objects.size()]);
			}
		}
	
		if (selectedObjects!=null && selectedObjects.length > 0) {		
			return true;
		}
		return false;
	}



}
