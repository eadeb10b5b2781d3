// Stand-in of the suite's product tree view: the roots of the product tree service, the site's selection
// provider, with a registered context menu where plug-ins contribute commands.
package com.tallarix.rice.dashboardsuite.host;

import com.tallarix.rice.dashboardsuite.tree.ProductTreeManager;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.part.ViewPart;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class ProductTreeView extends ViewPart {
	private TreeViewer viewer;
	private final Set<TreeParent> watched = new HashSet<TreeParent>();
	private final PropertyChangeListener refresher = evt -> viewer.getControl().getDisplay().asyncExec(() -> {
		if (!viewer.getControl().isDisposed()) {
			viewer.refresh();
			viewer.expandAll();
		}
	});

	@Override
	public void createPartControl(Composite parent) {
		BundleContext bc = FrameworkUtil.getBundle(getClass()).getBundleContext();
		ProductTreeManager trees = bc.getService(bc.getServiceReference(ProductTreeManager.class));
		viewer = new TreeViewer(parent);
		viewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				return getChildren(input);
			}

			@Override
			public Object[] getChildren(Object element) {
				if (element instanceof Object[]) {
					return (Object[]) element;
				}
				if (!(element instanceof TreeParent)) {
					return new Object[0];
				}
				// Children come and go: each parent shown is watched once.
				if (watched.add((TreeParent) element)) {
					((TreeParent) element).addPropertyChangeListener(refresher);
				}
				return ((TreeParent) element).getChildren();
			}

			@Override
			public Object getParent(Object element) {
				return element instanceof TreeObject ? ((TreeObject) element).getParent() : null;
			}

			@Override
			public boolean hasChildren(Object element) {
				return getChildren(element).length > 0;
			}
		});
		viewer.setInput(new Object[] { trees.getProductTreeRoot("Frames"), trees.getProductTreeRoot("Services") });
		viewer.expandAll();
		getSite().setSelectionProvider(viewer);
		MenuManager menu = new MenuManager();
		menu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
		viewer.getControl().setMenu(menu.createContextMenu(viewer.getControl()));
		getSite().registerContextMenu(menu, viewer);
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}
}
