// Stand-in for the suite's Swing frame embedded in an SWT composite (SWT_AWT).
package com.tallarix.common.lnf.rice.util;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;

import javax.swing.JPanel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class SWTSwingFriendlyFrame {
	private final Composite composite;
	private final JPanel contentPane = new JPanel();

	private SWTSwingFriendlyFrame(Composite parent) {
		parent.setLayout(new FillLayout());
		composite = new Composite(parent, SWT.EMBEDDED | SWT.NO_BACKGROUND);
	}

	/** Fills the composite with a Swing frame, then runs the callback on the AWT thread. */
	public static SWTSwingFriendlyFrame createWithAWTCallback(Composite parent, Runnable callback) {
		SWTSwingFriendlyFrame result = new SWTSwingFriendlyFrame(parent);
		Frame frame = SWT_AWT.new_Frame(result.composite);
		EventQueue.invokeLater(() -> {
			frame.setLayout(new BorderLayout());
			frame.add(result.contentPane, BorderLayout.CENTER);
			callback.run();
			frame.validate();
		});
		return result;
	}

	public Container getContentPane() {
		return contentPane;
	}

	public boolean isDisposed() {
		return composite.isDisposed();
	}

	public void setFocus() {
		composite.setFocus();
	}
}
