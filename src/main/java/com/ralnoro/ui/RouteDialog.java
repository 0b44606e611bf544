/*
 * Modal dialog for choosing a route type and then one destination from that type's list,
 * remembering the last saved choice. The constructor builds the widgets and fills the destination
 * combo from routeLocations for the default type, Station. It then restores the stored type and id
 * from user preferences. Changing the type rebuilds the destination combo; Save and Cancel both go
 * through closeDialog, which records the button and, on Save, writes the choice back to
 * preferences. Callers read getRouteType, getRouteTo and userConfirmed once the dialog is hidden.
 */
package com.ralnoro.ui;

import com.ralnoro.net.RouteItem;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

@SuppressWarnings("serial")
public class RouteDialog extends JDialog 
{
	/**
	 * Preference keys: closeDialog writes them on Save, and setLastRouteTo reads them back when a
	 * dialog is built.
	 */
	private static final String LAST_ROUTE_TO_TYPE = "lastRouteToType";
	private static final String LAST_ROUTE_TO_ID = "lastRouteToId";
	
    /**
     * Starts false and becomes true only through closeDialog(true), so closing the window with its
     * title-bar control leaves it false.
     */
    private boolean confirmed; /* Whether the user pressed the Save or Cancel button */
    
    private final JSONObject routeLocations;
    
    private final Preferences prefs;
    
    public RouteDialog(java.awt.Frame parent, boolean modal, JSONObject routeLocations) 
    {
        super(parent, modal);
        initComponents();
        confirmed = false;
        // Assigned before updateRouteIdComboBox runs, since that method reads it to fill the
        // destination combo for the initially selected type.
        this.routeLocations = routeLocations;
        // The node belongs to the whole com.ralnoro.ui package rather than to this class, so these
        // keys share a namespace with anything else stored under that package.
        prefs = Preferences.userNodeForPackage(RouteDialog.class);
        updateRouteIdComboBox();
        setLastRouteTo();
    }
    
    /**
     * The type of route location selected.
     * @return The type of routing location selected ("User", "Station" or "Group").
     */
    public String getRouteType()
    {
    	// One of the model's strings Station, User or Group; those exact strings choose the JSON
    	// list in updateRouteIdComboBox.
    	return (String) cmbRouteType.getSelectedItem();
    }
    
    /**
     * The route location item that was selected.
     * @return The route location item that was selected.
     */
    public RouteItem getRouteTo()
    {
    	// Null when the destination combo is empty, for example when the chosen type has no list.
    	return (RouteItem) cmbRouteTo.getSelectedItem();
    }
    
    /**
     * 
     * @return Whether the user clicked the Save button (true) on the dialog or didn't (false).
     */
    public boolean userConfirmed()
    {
    	return confirmed;
    }
    
    private void closeDialog(boolean confirmed)
    {
        // Set before hiding so userConfirmed already reflects the button when a modal
        // setVisible(true) call returns to the caller.
        this.confirmed = confirmed;
        if (confirmed)
        {
        	// Writing only on Save means Cancel leaves the previously remembered type and id
        	// untouched.
        	prefs.put(LAST_ROUTE_TO_TYPE, getRouteType());
        	prefs.put(LAST_ROUTE_TO_ID, getRouteTo().getId());
        }
        setVisible(false);
    }
    
    private void updateRouteIdComboBox()
    {
    	final String _RT_GROUP = "Group";
    	final String _RT_USER = "User";
    	final String _RT_STATION = "Station";
    	final String selectedRoute = (String) cmbRouteType.getSelectedItem();
    	JSONArray jsonRouteList;
		final ArrayList<RouteItem> routeList = new ArrayList<RouteItem>();

    	// Clearing first keeps two lists from mixing; it also drops the selection, so the first
    	// item added below becomes selected.
    	cmbRouteTo.removeAllItems();
     
    	// User reads userList, Group reads groupList and Station reads stationList; optJSONArray
    	// yields null for an absent or non-array key, and an unrecognised type string is treated
    	// the same way.
    	if (selectedRoute.equals(_RT_USER))
    	{
    		jsonRouteList = routeLocations.optJSONArray("userList");
    	}
    	else if (selectedRoute.equals(_RT_GROUP))
    	{
    		jsonRouteList = routeLocations.optJSONArray("groupList");
    	}
    	else if (selectedRoute.equals(_RT_STATION))
    	{
    		jsonRouteList = routeLocations.optJSONArray("stationList");
    	}
    	else
    	{
    		jsonRouteList = null;
    	}
    	
    	// With no list, both the destination combo and Save are disabled, so closeDialog(true)
    	// cannot be reached for this type.
    	if (jsonRouteList == null)
    	{
    		/* No list for the selected route type. So disable Route To list. */
    		cmbRouteTo.setEnabled(false);
    		btnSave.setEnabled(false);
    		return;
    	}
    	cmbRouteTo.setEnabled(true);
    	// An empty array keeps the combo enabled but Save disabled, so Save is usable only when at
    	// least one destination exists.
    	btnSave.setEnabled(!jsonRouteList.isEmpty());
    	
    	for (int i = 0; i < jsonRouteList.size(); i++)
    	{
    		// The id and desc strings of each element become a RouteItem; the id is the value
    		// preferences store and setLastRouteTo matches.
    		JSONObject routeJSONItem = jsonRouteList.getJSONObject(i);
    		RouteItem routeItem = new RouteItem(routeJSONItem.getString("id"), routeJSONItem.getString("desc"));
    		routeList.add(routeItem);
    	}
    	
    	/* RouteItem implements Comparable, so simply calling sort will sort the list in its natural order. */
    	Collections.sort(routeList);
    	for (RouteItem r : routeList)
    	{
    		cmbRouteTo.addItem(r);
    	}
    }

    /**
     * Empty strings, the default when a key was never written, mean nothing was saved, so the
     * current selection is left as it is.
     */
    private void setLastRouteTo()
    {
    	String lastRouteToType = prefs.get(LAST_ROUTE_TO_TYPE, "");
    	String lastRouteToId = prefs.get(LAST_ROUTE_TO_ID, "");
    	
    	if (lastRouteToType.isEmpty() || lastRouteToId.isEmpty())
    	{
    		return;
    	}
    	// Order matters: a change here fires cmbRouteType's listener, which rebuilds cmbRouteTo
    	// for the stored type before the loop searches it. A type not in the model leaves the
    	// selection unchanged.
    	cmbRouteType.setSelectedItem(lastRouteToType);
    	
    	// If no item carries the stored id, for example because it is gone from the JSON, the
    	// first sorted item stays selected.
    	for (int i = 0; i < cmbRouteTo.getItemCount(); i++)
    	{
    		RouteItem itm = (RouteItem) cmbRouteTo.getItemAt(i);
    		if (itm.getId().equals(lastRouteToId))
    		{
    			cmbRouteTo.setSelectedIndex(i);
    		}
    	}
    }
    
    private void initComponents() 
    {
        pnlContent = new JPanel();
        lblRouteType = new JLabel();
        cmbRouteType = new JComboBox<String>();
        lblRouteTo = new JLabel();
        cmbRouteTo = new JComboBox<RouteItem>();
        pnlButtons = new JPanel();
        btnCancel = new JButton();
        btnSave = new JButton();

        setTitle("Route Ad(s)");
        // Overrides the modal constructor argument, so the dialog is modal whatever the caller
        // passes.
        setModal(true);

        pnlContent.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        pnlContent.setName("pnlContent"); // NOI18N

        GridBagLayout pnlRouteDialogContentLayout = new GridBagLayout();
        // Columns 0 and 2 hold labels and fields, and column 1 is a 5-pixel gap; rows 1 and 3 are
        // gaps too, so components sit only in rows 0, 2 and 4.
        pnlRouteDialogContentLayout.columnWidths = new int[] {0, 5, 0};
        pnlRouteDialogContentLayout.rowHeights = new int[] {0, 5, 0, 5, 0};
        pnlRouteDialogContentLayout.columnWeights = new double[] {0.0, 0.0, 1.0};
        pnlContent.setLayout(pnlRouteDialogContentLayout);

        lblRouteType.setText("Route Type:");
        lblRouteType.setName("lblRouteType"); // NOI18N
        
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        pnlContent.add(lblRouteType, gridBagConstraints);

        cmbRouteType.setModel(new DefaultComboBoxModel<String>(new String[] { 
        	"Station",
        	"User",
        	"Group"}));
        cmbRouteType.setName("cmbRouteType"); // NOI18N
        // Registered after setModel, so filling the model does not call updateRouteIdComboBox
        // before routeLocations is assigned.
        cmbRouteType.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent evt) 
            {
                cmbRouteTypeActionPerformed(evt);
            }
        });
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        pnlContent.add(cmbRouteType, gridBagConstraints);

        lblRouteTo.setText("Route To:");
        lblRouteTo.setName("lblRouteTo"); // NOI18N

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        pnlContent.add(lblRouteTo, gridBagConstraints);

        cmbRouteTo.setName("cmbRouteTo"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        pnlContent.add(cmbRouteTo, gridBagConstraints);

        pnlButtons.setName("pnlButtons"); // NOI18N

        btnCancel.setText("Cancel");
        btnCancel.setName("btnCancel"); // NOI18N
        btnCancel.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent evt) 
            {
                btnCancelActionPerformed(evt);
            }
        });
        pnlButtons.add(btnCancel);

        btnSave.setText("Save");
        btnSave.setEnabled(false);
        btnSave.setName("btnSave"); // NOI18N
        btnSave.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent evt) 
            {
                btnSaveActionPerformed(evt);
            }
        });
        pnlButtons.add(btnSave);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        pnlContent.add(pnlButtons, gridBagConstraints);

        getContentPane().add(pnlContent, BorderLayout.CENTER);

        pack();
    }                             

    private void btnCancelActionPerformed(ActionEvent evt) 
    {                                          
        closeDialog(false);
    }                                         

    private void btnSaveActionPerformed(ActionEvent evt) 
    {                                        
        closeDialog(true);
    }                                       

    private void cmbRouteTypeActionPerformed(ActionEvent evt) 
    {
    	updateRouteIdComboBox();
    }

    // Variables declaration - do not modify
    private JButton btnCancel;
    private JButton btnSave;
    private JComboBox cmbRouteTo;
    private JComboBox cmbRouteType;
    private JLabel lblRouteTo;
    private JLabel lblRouteType;
    private JPanel pnlButtons;
    private JPanel pnlContent;
    // End of variables declaration
}
