/*
 * An e4 command handler that shares the frames selected in the UI. canExecute runs first with the
 * active selection and gathers every element that adapts to, or already is, a FrameWrapper into
 * the selectedObjects field. It enables the command only when at least one frame was found.
 * execute sets the share server password from a launch property, then shares each stored frame
 * under its display name, using a port taken from the shared frame tracker. Because the frames are
 * kept in a field, execute relies on the preceding canExecute call.
 */
package com.tallarix.gear.rice.sharecentre.handlers;

import com.tallarix.gear.rice.sharecentre.SharedFrameTracker;
import com.tallarix.gear.rice.tree.FrameWrapper;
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

public class ShareFrameHandler {
	
	private static Logger cat = LoggerFactory.getLogger(ShareFrameHandler.class);

	private FrameWrapper[] selectedObjects = null;
	
	private IWorkbenchWindow window;

	private IWorkbenchPart part;

	public ShareFrameHandler() {
	
	}

	@Execute // this method called if canExecute returns true
	public void execute() { 
		String sharePass = PropertyUtils.getLaunchProperty("share-password", "-share-password");
		// The password is set before any frame is shared, on every run, even if no frames are
		// stored.
		JsonShareServer.getInstance().setPassword(sharePass);
		
		if(selectedObjects!=null) {
		
			for(FrameWrapper selectedObject : selectedObjects) {
				// getNextPort is called once per frame, so each frame in a multi-selection
				// requests its own port from the tracker.
				SharedFrameTracker.getInstance().shareFrame(SharedFrameTracker.getInstance().getNextPort(), selectedObject.getDisplayName(), selectedObject.getFrame());
			}
		}
		
	}

	@CanExecute // determines if contextual menu item enabled
	public boolean canExecute(@Named("org.eclipse.ui.selection") Object activeSelection) {
		// Clearing first makes a non-structured or empty selection disable the command instead of
		// reusing frames from an earlier call.
		selectedObjects = null;
		if (activeSelection instanceof IStructuredSelection) {
			IStructuredSelection structuredSelection = (IStructuredSelection) activeSelection;
			Collection<FrameWrapper> objects = new LinkedList<>();
			for(Iterator<?> it = structuredSelection.iterator(); it.hasNext();) {
				boolean added = false;
				Object element = it.next();
				// Adaptation is tried first, and the plain type check runs only when it yields
				// nothing, so each element is counted at most once.
				if(element instanceof IAdaptable) {
					IAdaptable adaptable = (IAdaptable) element;
					FrameWrapper tmpSelectedObject = adaptable.getAdapter (FrameWrapper.class);
					if(tmpSelectedObject != null) {
						added = true;
						objects.add(tmpSelectedObject);
					}
				}
				
				if(!added) {
					if(element instanceof FrameWrapper) {
						FrameWrapper frameWrapper = (FrameWrapper) element;
						objects.add(frameWrapper);
					}
				}
			}
			// Example: a selection of a frame, a device and a folder that adapts to nothing gives
			// an array of one frame; no matches keep the field null, so the check below returns
			// false.
			if(!objects.isEmpty()) {
				selectedObjects = objects.toArray(new FrameWrapper[objects.size()]);
			}
		}
	
		if (selectedObjects!=null && selectedObjects.length > 0) {		
			return true;
		}
		return false;
	}



}
