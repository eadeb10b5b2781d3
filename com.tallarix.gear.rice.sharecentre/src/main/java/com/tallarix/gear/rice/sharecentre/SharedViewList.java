/*
 * Shows the devices the share tracker currently shares, as a Swing list sorted by slot inside an
 * Eclipse view, embedded through an SWT/Swing bridge frame. createPartControl creates the frame,
 * and the callback passed to it builds the list, subscribes to "ShardDeviceList" changes and fills
 * the list once. Each change event calls reloadList, which moves itself onto the event dispatch
 * thread and swaps in a freshly built model. Pressing Delete unshares the selected device's slot,
 * and dispose unsubscribes.
 */
package com.tallarix.gear.rice.sharecentre;

import com.tallarix.common.lnf.rice.util.SWTSwingFriendlyFrame;
import com.tallarix.gear.rice.sharecentre.SharedDeviceTracker.WaitingDeviceInfo;
import com.tallarix.gear.sharecentre.IGearProxyServer;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class SharedViewList extends ViewPart implements PropertyChangeListener {
	/**
	 * Null before createPartControl and again after dispose; reloadList and the Delete action both
	 * check for null before using it.
	 */
	private SharedDeviceTracker shareServer = null;
	private SWTSwingFriendlyFrame swtFrame;
	
	/**
	 * Stays null until the AWT callback has built the controls; reloadList returns early while it
	 * is null.
	 */
	private JList<WaitingDeviceInfo> list;

	@Override
	public void createPartControl(Composite parent) {
		this.shareServer=SharedDeviceTracker.getInstance();
		swtFrame = SWTSwingFriendlyFrame.createWithAWTCallback(parent,new Runnable(){
			public void run(){
				createPartAWTControl();
			}
		});
	}
	private void createPartAWTControl(){
		// The frame may already be disposed when the callback runs, and then no Swing controls are
		// built.
		if(swtFrame==null || swtFrame.isDisposed()){
			return;
		}
		// Captured so the anonymous Delete action below can reach this view's tracker and list.
		final SharedViewList instance=this;
		
		this.shareServer=SharedDeviceTracker.getInstance();
		// Registered before the list exists; an event arriving before then is harmless because
		// reloadList returns while list is null.
		this.shareServer.addPropertyChangeListener("ShardDeviceList",this);
		
		
		Container container=swtFrame.getContentPane();
		
		this.list=new JList<WaitingDeviceInfo>();
		
	    container.setLayout(new BorderLayout());
	  
	    JScrollPane listScrollPane = new JScrollPane(this.list,
	        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
	        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
	    container.add(listScrollPane, BorderLayout.CENTER);
	    
	    
	    // getInputMap() is the when-focused map, so Delete with no modifiers acts only while the
	    // list has keyboard focus.
	    this.list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0),"DeleteDevice");
	    this.list.getActionMap().put("DeleteDevice", new AbstractAction() {
			private static final long serialVersionUID = -1572567395844746489L;

			@Override
			public void actionPerformed(ActionEvent e) {
				if(instance.shareServer!=null){
					// getSelectedValue gives the first selected entry or null; the instanceof test
					// also filters out null.
					final Object selection = instance.list.getSelectedValue();
					if(selection instanceof WaitingDeviceInfo)
						instance.shareServer.unshareDevice(((WaitingDeviceInfo) selection).getWantedSlot());
				}
			}});
	    
	    JPanel buttonPanel = new JPanel(new GridLayout(1, 0));
	    container.add(buttonPanel, BorderLayout.SOUTH);
		// Initial fill, so shares that existed before this view opened show without waiting for a
		// change event.
		this.reloadList();
	}
	
	
	public void setFocus() {
		if(swtFrame==null || this.swtFrame.isDisposed())
			return;
		swtFrame.setFocus();
	}
	
	public void reloadList(){
		// Tracker events may arrive on any thread; off the event dispatch thread the method
		// reschedules itself there and returns, so the Swing model is only touched on that thread.
		if(!SwingUtilities.isEventDispatchThread()){
			SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					reloadList();
				}
			});
			return;
		}
		// Local copy, so a dispose clearing the field between the null check and the call cannot
		// cause a null dereference.
		SharedDeviceTracker shareServer=this.shareServer;
		if(shareServer==null || this.list==null)
			return;
		
		WaitingDeviceInfo[] devices=shareServer.getSharedDeviceInfo();
		
		// Ascending by wanted slot; for example slots 5, 2, 9 are listed as 2, 5, 9.
		Arrays.sort(devices, new Comparator<WaitingDeviceInfo>() {
			@Override
			public int compare(WaitingDeviceInfo o1, WaitingDeviceInfo o2) {
				return o1.getWantedSlot().compareTo(o2.getWantedSlot());
			}
		
		});
		
		DefaultListModel<WaitingDeviceInfo> lm=new DefaultListModel<WaitingDeviceInfo>();
		
		for(WaitingDeviceInfo dev: devices){
			lm.addElement(dev);
		}
		
		// A new model replaces the whole list content, and JList.setModel also clears the current
		// selection.
		this.list.setModel(lm);
	}
	
	@Override
	public void dispose() {
		IGearProxyServer shareServer=this.shareServer;
		// Cleared before unsubscribing, so a late Delete or reload sees null and does nothing.
		this.shareServer=null;
		if(shareServer!=null)
			shareServer.removePropertyChangeListener("ShardDeviceList",this);
		super.dispose();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only the device-list property triggers a reload; events with other names are ignored.
		if(evt.getPropertyName().equals("ShardDeviceList")){
			this.reloadList();
		}
	}
}
