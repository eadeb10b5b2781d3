package com.tallarix.gear.rice.sharecentre;

import com.tallarix.gear.rice.tree.FrameWrapper;
import com.tallarix.gear.sharecentre.JsonShareServer;
import com.tallarix.rice.dashboardsuite.util.PropertyUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used for the UI in order to share dashboard frames.
 *
 */
public class ShareFrameAction implements IObjectActionDelegate, IViewActionDelegate {

    /**
     * A logger for this class
     */
    private static Logger cat = LoggerFactory.getLogger(ShareFrameAction.class);

    /**
     * An array of objects representing the currently selected frame(s) when the user right clicks in
     * a view which works with an IStructuredSelection
     */
    private FrameWrapper[] selectedObjects = null;

    private IWorkbenchWindow window;
    private IWorkbenchPart part;

    /**
     * As with devices, the password is refreshed from the launch properties before each share.
     */
    @Override
    public void run(final IAction action) {
        // -- "share-password" is used by clients
        String sharePass = PropertyUtils.getLaunchProperty("share-password", "-share-password");
        JsonShareServer.getInstance().setPassword(sharePass);

        if (selectedObjects != null) {
            // -- Looks for selected frames and share them
            for (FrameWrapper selectedObject : selectedObjects) {
                // Each frame gets a fresh port from the tracker, so several frames shared in one
                // run do not collide; the display name travels with the frame.
                SharedFrameTracker.getInstance().shareFrame(
                        SharedFrameTracker.getInstance().getNextPort(),
                        selectedObject.getDisplayName(), selectedObject.getFrame());
            }
        }
    }

    @Override
    public void selectionChanged(final IAction action, final ISelection selection) {
        // The selection is reset first; the action ends up enabled only when the new selection
        // yields at least one frame wrapper.
        selectedObjects = null;
        if (selection instanceof IStructuredSelection && !selection.isEmpty()) {

            final Collection<FrameWrapper> objects = new LinkedList<FrameWrapper>();

            final Iterator<?> iter = ((IStructuredSelection) selection).iterator();
            while (iter.hasNext()) {
                boolean added = false;
                final Object element = iter.next();
                if (element instanceof IAdaptable) {
                    // The selected object may be adaptable to a
                    // FrameWrapper; try to adapt (although in most cases
                    // it will simply be the FrameWrapper itself
                    final IAdaptable adaptable = (IAdaptable) element;

                    // Adaptation is tried first; the instanceof fallback below runs only when
                    // adapting gave nothing, so no frame is added twice.
                    final FrameWrapper tmpSelectedObject = adaptable.getAdapter(FrameWrapper.class);
                    if (tmpSelectedObject != null) {
                        added = true;
                        objects.add(tmpSelectedObject);
                    }
                }
                if (!added && element instanceof FrameWrapper) {
                    objects.add((FrameWrapper) element);
                }

            }

            if (!objects.isEmpty()) {
                selectedObjects = objects.toArray(new FrameWrapper[objects.size()]);
            }
        }
        action.setEnabled(selectedObjects != null && selectedObjects.length > 0);
    }

    public void dispose() {
    }

    @Override
    public void setActivePart(final IAction action, final IWorkbenchPart targetPart) {
        // Unlike init(), targetPart is used without a null check.
        window = targetPart.getSite().getWorkbenchWindow();
    }

    @Override
    public void init(final IViewPart view) {
        part = view;
        if (part != null) {
            window = view.getSite().getWorkbenchWindow();
        }
    }
}
