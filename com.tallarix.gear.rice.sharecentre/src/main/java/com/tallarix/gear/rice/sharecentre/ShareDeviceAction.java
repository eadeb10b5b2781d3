package com.tallarix.gear.rice.sharecentre;

import com.tallarix.gear.rice.tree.IDeviceWrapper;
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
 * This class is used for the UI in order to share devices.
 */
public class ShareDeviceAction implements IObjectActionDelegate, IViewActionDelegate {

    /**
     * A logger for this class.
     */
    private static Logger cat = LoggerFactory.getLogger(ShareDeviceAction.class);

    /**
     * An array of objects representing the currently selected device(s) when the user right clicks in
     * a view which works with an IStructuredSelection.
     */
    private IDeviceWrapper[] selectedObjects = null;

    private IWorkbenchWindow window;
    private IWorkbenchPart part;

    /**
     * The share password is read from the launch properties and pushed to the server on every run,
     * so a changed launch setting takes effect before anything is shared.
     */
    @Override
    public void run(final IAction action) {
        // -- "share-password" is used by clients
        String sharePass = PropertyUtils.getLaunchProperty("share-password", "-share-password");
        JsonShareServer.getInstance().setPassword(sharePass);

        if (selectedObjects != null) {
            // -- Looks for selected devices and share them
            for (IDeviceWrapper selectedObject : selectedObjects) {
                // Every selected device is requested for slot 1; the tracker's slot logic decides
                // where it actually lands, so several devices in one run do not all end up in the
                // same slot.
                SharedDeviceTracker.getInstance()
                        .shareDevice(1, selectedObject.getDevice());
            }
        }
    }

    @Override
    public void selectionChanged(final IAction action, final ISelection selection) {
        // The old selection is dropped first, so an empty or non-structured selection leaves
        // nothing to share and the action disabled.
        selectedObjects = null;
        if (selection instanceof IStructuredSelection && !selection.isEmpty()) {

            final Collection<IDeviceWrapper> objects = new LinkedList<IDeviceWrapper>();

            final Iterator<?> iter = ((IStructuredSelection) selection).iterator();
            while (iter.hasNext()) {
                boolean added = false;
                final Object element = iter.next();
                if (element instanceof IAdaptable) {
                    // The selected object may be adaptable to an
                    // IDeviceWrapper; try to adapt (although in most cases
                    // it will simply be the IDeviceWrapper itself
                    final IAdaptable adaptable = (IAdaptable) element;

                    // Adapting comes before the instanceof check, so an adapter's answer wins over
                    // the element itself.
                    final IDeviceWrapper tmpSelectedObject = adaptable.getAdapter(IDeviceWrapper.class);
                    if (tmpSelectedObject != null) {
                        added = true;
                        objects.add(tmpSelectedObject);
                    }
                }
                // This fallback only covers elements that are wrappers but not adaptable, or whose
                // adapter returned null; the flag keeps one element from being added twice.
                if (!added && element instanceof IDeviceWrapper) {
                    objects.add((IDeviceWrapper) element);
                }

            }

            // An array is kept only when at least one wrapper was found, so run() can treat null
            // as "nothing selected".
            if (!objects.isEmpty()) {
                selectedObjects = objects.toArray(new IDeviceWrapper[objects.size()]);
            }
        }
        action.setEnabled(selectedObjects != null && selectedObjects.length > 0);
    }

    public void dispose() {
    }

    @Override
    public void setActivePart(final IAction action, final IWorkbenchPart targetPart) {
        // Only the window is kept here; targetPart must not be null, because its site is
        // dereferenced without a check.
        window = targetPart.getSite().getWorkbenchWindow();
    }

    @Override
    public void init(final IViewPart view) {
        // The view may be null when this delegate is not bound to a view, so the window is looked
        // up only for a real part.
        part = view;
        if (part != null) {
            window = view.getSite().getWorkbenchWindow();
        }
    } // init

}
