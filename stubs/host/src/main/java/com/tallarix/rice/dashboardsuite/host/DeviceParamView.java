// Stand-in of the suite's device parameter view: the parameters of the device selected in the tree, a
// struct's cells as rows of their own. Typing a value, or double-clicking an unshare cell, asks the device.
package com.tallarix.rice.dashboardsuite.host;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.gear.rice.tree.IDeviceWrapper;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import javax.swing.SwingUtilities;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.part.ViewPart;

public class DeviceParamView extends ViewPart {
	private TableViewer viewer;
	private Device device;
	private final Set<Device> listened = new HashSet<Device>();

	private final ISelectionListener selectionListener = (part, selection) -> {
		if (selection instanceof IStructuredSelection
				&& ((IStructuredSelection) selection).getFirstElement() instanceof IDeviceWrapper) {
			show(((IDeviceWrapper) ((IStructuredSelection) selection).getFirstElement()).getDevice());
		}
	};

	@Override
	public void createPartControl(Composite parent) {
		viewer = new TableViewer(parent, SWT.FULL_SELECTION | SWT.BORDER);
		viewer.getTable().setHeaderVisible(true);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		column("OID", 260, p -> p.getOid().toString());
		column("Name", 140, Param::getName);
		TableViewerColumn value = column("Value", 220, p -> p instanceof ParamStruct
				? (p.getValue(0) == null ? 0 : ((ParamStruct) p).getValue(0).length) + " rows"
				: isButton(p) ? "[double-click]" : String.valueOf(p.getValue(0)));
		value.setEditingSupport(new EditingSupport(viewer) {
			@Override
			protected boolean canEdit(Object element) {
				return !(element instanceof ParamStruct) && !isButton((Param<?>) element);
			}

			@Override
			protected org.eclipse.jface.viewers.CellEditor getCellEditor(Object element) {
				return new TextCellEditor(viewer.getTable());
			}

			@Override
			protected Object getValue(Object element) {
				return String.valueOf(((Param<?>) element).getValue(0));
			}

			@Override
			protected void setValue(Object element, Object text) {
				Object newValue = text;
				if (element instanceof ParamInt) {
					try {
						newValue = Integer.valueOf(text.toString().trim());
					} catch (NumberFormatException e) {
						// the device answers a value it cannot take
					}
				}
				request((Param<?>) element, newValue);
			}
		});
		viewer.addDoubleClickListener(e -> {
			Object element = ((IStructuredSelection) e.getSelection()).getFirstElement();
			if (element instanceof Param && isButton((Param<?>) element)) {
				request((Param<?>) element, 1);
			}
		});
		getSite().getPage().addSelectionListener(selectionListener);
	}

	private TableViewerColumn column(String title, int width, Function<Param<?>, String> text) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return text.apply((Param<?>) element);
			}
		});
		return column;
	}

	private static boolean isButton(Param<?> p) {
		return p.getName() != null && p.getName().startsWith("unshare");
	}

	// On the AWT event thread, where the Share Centre device updates its tables: a request that
	// unshares first must not race the table update that unsharing posts.
	private void request(Param<?> param, Object newValue) {
		Device target = device;
		SwingUtilities.invokeLater(() -> {
			try {
				target.requestParamChange(param, 0, newValue);
			} catch (ParameterEncodingException e) {
				e.printStackTrace();
			}
		});
	}

	private void show(Device newDevice) {
		device = newDevice;
		if (listened.add(newDevice)) {
			// Values come from any thread; the listener of a device no longer shown stays quiet.
			newDevice.addAllParamChangeListener(p -> viewer.getControl().getDisplay().asyncExec(() -> {
				if (device == newDevice && !viewer.getControl().isDisposed()) {
					viewer.setInput(newDevice.getParams().list());
				}
			}));
		}
		viewer.setInput(device.getParams().list());
	}

	@Override
	public void dispose() {
		getSite().getPage().removeSelectionListener(selectionListener);
		super.dispose();
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}
}
