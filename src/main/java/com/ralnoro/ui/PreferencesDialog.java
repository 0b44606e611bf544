/*
 * A modal dialog that copies values from an AdManagerPreferences object into Swing controls and,
 * on Save, checks the ad folder and writes the controls back into that same object. Callers
 * construct it, call setValues to fill the combo boxes and controls, show it, and once the modal
 * call returns read userConfirmed and getViewOptionChanged. setValues and savePrefs share the
 * view-ads encoding held in the string constants, where the hours choice is stored as a prefix, a
 * colon and a number. Cancel, a window close, or a Save whose folder check fails leaves the
 * preferences object unchanged.
 */
package com.ralnoro.ui;

import com.ralnoro.net.AdManagerPreferences;
import com.ralnoro.net.ConnectionProfile;
import com.ralnoro.net.LaunchApplication;
import com.ralnoro.util.SCSFileUtil;

import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class PreferencesDialog extends JDialog {

    /**
     * View-ads values as stored in the preferences; setValues reads them back and savePrefs writes
     * them, so both sides must use these exact strings.
     */
    private static final String VIEW_ADS_CHECKED_OUT = "checked_out";
    private static final String VIEW_ADS_WORKED_ON_TODAY = "worked_on_today";
    /**
     * Used as a prefix: the stored value is this text, a colon and the hour count, so setValues
     * matches it with startsWith rather than equals.
     */
    private static final String VIEW_ADS_WORKED_ON_HOURS = "worked_on_hours";

    /**
     * Starts false and becomes true only through closeDialog(true), which runs only after a
     * successful save; any other way of closing leaves it false.
     */
    private boolean confirmed;
    /**
     * Set only by savePrefs, so it stays false unless Save succeeded.
     */
    private boolean viewOptionChanged;
    private final AdManagerPreferences prefs;
    private final ArrayList<ConnectionProfile> connectionProfileList;
    private final ArrayList<LaunchApplication> appList;

    /**
     * The controls are built by initComponents but stay empty here; nothing from prefs or the
     * lists is shown until setValues runs.
     */
    public PreferencesDialog(Frame parent, AdManagerPreferences prefs, ArrayList<ConnectionProfile> connectionProfileList, ArrayList<LaunchApplication> appList) {

        // The true argument makes the dialog modal, so setVisible(true) blocks the caller until
        // closeDialog hides the window.
        super(parent, true);
        initComponents();

        this.confirmed = false;
        this.viewOptionChanged = false;
        this.prefs = prefs;
        this.connectionProfileList = connectionProfileList;
        this.appList = appList;
    }

    /**
     * Items are appended to the combo boxes, not replaced, so each call adds the lists again. A
     * null list disables its combo and leaves it empty, so savePrefs later leaves that preference
     * untouched.
     */
    public void setValues() {

        
        if(connectionProfileList == null) {
            
            cmbConnectionProfile.setEnabled(false);
        }
        else {
            
            // A combo box that starts empty selects the first item added, so if no profile name
            // matches, the first profile stays selected and Save will store it. If several names
            // match, the last one wins.
            for(ConnectionProfile prof : connectionProfileList) {
                
                cmbConnectionProfile.addItem(prof);
                
                if(prefs.getConnectionProfile().equals(prof.getProfileName())) 
                    cmbConnectionProfile.setSelectedItem(prof);
            }
        }
        
        tfAdLocation.setText(prefs.getAdLocation());
        
        if(appList == null) {
            
            cmbDefaultLaunchApp.setEnabled(false);
        }
        else {
            
            // Apps are matched by creator code; when no code is stored, the app flagged as default
            // is selected instead. For example, a null appId with the third app flagged default
            // selects the third app, and with no match the first app added stays selected.
            String appId = prefs.getLaunchApplication();
            
            for(LaunchApplication app : appList) {
                
                cmbDefaultLaunchApp.addItem(app);
                
                if((appId != null && appId.equals(app.getCreatorCode())) ||
                                      (appId == null && app.isDefaultApp()))
                    cmbDefaultLaunchApp.setSelectedItem(app);
            }
        }
        
        final String viewAdsOption = prefs.getViewAdsOption();
        
        // An empty option with the view-all flag set is treated the same as worked-on-today. Any
        // other text that matches neither constant falls through to checked-out.
        if(viewAdsOption.equals(VIEW_ADS_WORKED_ON_TODAY) || (viewAdsOption.isEmpty() && prefs.getViewAllAds()))
            rbWorkedOnToday.setSelected(true);
        else if(viewAdsOption.startsWith(VIEW_ADS_WORKED_ON_HOURS)) {
            
            // Stored as "worked_on_hours:<hours>"
            rbWorkedOnHours.setSelected(true);
            // For "worked_on_hours:12" the split gives ["worked_on_hours", "12"], so the spinner
            // is set to 12. A value without a colon or an integer after it throws here.
            final String hours = viewAdsOption.split(":")[1];
            spnWorkedOnHours.setValue(Integer.parseInt(hours));
        }
        else rbCheckedOut.setSelected(true);
        
        // These three checkboxes map one to one onto boolean preferences and savePrefs writes them
        // back unchanged in meaning.
        cbOpenRevisionsAfterCheckOut.setSelected(prefs.getOpenRevisionsAfterCheckOut());
        cbDeleteAdFolderAfterCheckIn.setSelected(prefs.getDeleteAdFolderAfterCheckIn());
        cbCheckInAllAdsBeforeExit.setSelected(prefs.getCheckInAllAdsBeforeExit());
    }

    /**
     * Returns the chosen folder's absolute path, or an empty string when the user cancels. An
     * empty currentLocation opens the chooser at its default directory instead of a given path.
     */
    private String chooseDirLocation(String currentLocation, String title) {

        JFileChooser fileChooser;

        if (currentLocation.equals("")) {

            fileChooser = new JFileChooser();
        } else {

            fileChooser = new JFileChooser(currentLocation);
        }

        fileChooser.setDialogTitle(title);
        // Only directories can be picked, which matches the directory check savePrefs runs before
        // saving.
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        int returnVal = fileChooser.showOpenDialog(null);

        if (returnVal == JFileChooser.APPROVE_OPTION) {

            return fileChooser.getSelectedFile().getAbsolutePath();
        }

        return "";
    }

    /**
     * An empty result from the chooser means cancel, so the text field keeps its current value
     * instead of being cleared.
     */
    private String chooseAdLocation() {

        String currentVal = tfAdLocation.getText();

        String adLoc = chooseDirLocation(currentVal, "Location To Save Ads");

        if (!adLoc.equals("")) {

            return adLoc;
        }

        return currentVal;
    }

    /**
     * Read this after the modal setVisible(true) returns; true only when Save passed validation
     * and wrote the preferences.
     */
    public boolean userConfirmed() {

        return confirmed;
    }
    
    /**
     * True when the saved view-ads string differs from the one stored before this save, letting
     * the caller decide whether to refresh what it shows.
     */
    public boolean getViewOptionChanged() {

        return viewOptionChanged;
    }

    /**
     * The folder check runs first so that a failed check returns false before any preference is
     * written; the dialog then stays open because btnSaveActionPerformed only closes on true.
     */
    private boolean savePrefs() {

        if (SCSFileUtil.dirExists(tfAdLocation.getText(), false) == false) {

            JOptionPane.showMessageDialog(this, "Error: \""
                    + tfAdLocation.getText() + "\" does not exist or is not a directory.");

            return false;
        }

        prefs.setAdLocation(tfAdLocation.getText());
        prefs.setOpenRevisionsAfterCheckOut(cbOpenRevisionsAfterCheckOut.isSelected());
        prefs.setDeleteAdFolderAfterCheckIn(cbDeleteAdFolderAfterCheckIn.isSelected());
        prefs.setCheckInAllAdsBeforeExit(cbCheckInAllAdsBeforeExit.isSelected());
        
        // getSelectedItem is null when the combo is empty (a null list in setValues), so the
        // instanceof test skips the write and keeps the stored creator code.
        Object appObj = cmbDefaultLaunchApp.getSelectedItem();

        if (appObj instanceof LaunchApplication) {

            LaunchApplication app = (LaunchApplication) appObj;
            prefs.setLaunchApplication(app.getCreatorCode());
        }
        
        Object profileObj = cmbConnectionProfile.getSelectedItem();
        
        if(profileObj instanceof ConnectionProfile) {
            
            ConnectionProfile prof = (ConnectionProfile) profileObj;
            prefs.setConnectionProfile(prof.getProfileName());
        }
        
        // Read before any setter runs so the comparison below sees the old value, not the one just
        // written.
        final String existingViewAdOption = prefs.getViewAdsOption();
        
        // Set the view ad option
        if(rbCheckedOut.isSelected()) prefs.setViewAdsOption(VIEW_ADS_CHECKED_OUT);
        else if(rbWorkedOnToday.isSelected()) prefs.setViewAdsOption(VIEW_ADS_WORKED_ON_TODAY);
        else if(rbWorkedOnHours.isSelected()) 
            prefs.setViewAdsOption(VIEW_ADS_WORKED_ON_HOURS + ":" + spnWorkedOnHours.getValue());
        
        // Check if the option changed
        viewOptionChanged = !existingViewAdOption.equals(prefs.getViewAdsOption());
        
        return true;
    }

    /**
     * The dialog is hidden, not disposed, so the caller can still read confirmed and
     * viewOptionChanged after the blocking show returns.
     */
    private void closeDialog(boolean confirmed) {

        this.confirmed = confirmed;
        this.setVisible(false);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        bgViewAllAds = new javax.swing.ButtonGroup();
        pnlContent = new javax.swing.JPanel();
        lblConnectionProfile = new javax.swing.JLabel();
        cmbConnectionProfile = new javax.swing.JComboBox<>();
        lblAdLocation = new javax.swing.JLabel();
        pnlAdLocation = new javax.swing.JPanel();
        tfAdLocation = new javax.swing.JTextField();
        btnAdLocation = new javax.swing.JButton();
        lblDefaultLaunchApp = new javax.swing.JLabel();
        cmbDefaultLaunchApp = new javax.swing.JComboBox<>();
        lblViewAds = new javax.swing.JLabel();
        rbWorkedOnToday = new javax.swing.JRadioButton();
        rbCheckedOut = new javax.swing.JRadioButton();
        pnlWorkedOnHours = new javax.swing.JPanel();
        rbWorkedOnHours = new javax.swing.JRadioButton();
        spnWorkedOnHours = new javax.swing.JSpinner();
        lblHours = new javax.swing.JLabel();
        separator = new javax.swing.JSeparator();
        cbOpenRevisionsAfterCheckOut = new javax.swing.JCheckBox();
        cbDeleteAdFolderAfterCheckIn = new javax.swing.JCheckBox();
        cbCheckInAllAdsBeforeExit = new javax.swing.JCheckBox();
        pnlButtons = new javax.swing.JPanel();
        btnCancel = new javax.swing.JButton();
        btnSave = new javax.swing.JButton();
        jSeparator1 = new javax.swing.JSeparator();

        // Closing with the window button disposes the dialog without touching confirmed, so the
        // caller sees the same result as Cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("AdLauncher Preferences");
        setModal(true);

        pnlContent.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
        pnlContent.setName("pnlContent"); // NOI18N
        java.awt.GridBagLayout preferencesDialogOuterPanelLayout = new java.awt.GridBagLayout();
        // Columns and rows at odd indices are fixed 5-pixel spacers; every control sits at an even
        // index, so columns 0 and 2 hold labels and fields.
        preferencesDialogOuterPanelLayout.columnWidths = new int[] {0, 5, 0, 5, 0};
        preferencesDialogOuterPanelLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0};
        // Only column 2 has a weight, so all extra width goes to the fields and the label column
        // keeps its natural size.
        preferencesDialogOuterPanelLayout.columnWeights = new double[] {0.0, 0.0, 1.0};
        pnlContent.setLayout(preferencesDialogOuterPanelLayout);

        lblConnectionProfile.setText("Connection Profile:");
        lblConnectionProfile.setName("lblConnectionProfile"); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        pnlContent.add(lblConnectionProfile, gridBagConstraints);

        cmbConnectionProfile.setName("cmbConnectionProfile"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        pnlContent.add(cmbConnectionProfile, gridBagConstraints);

        lblAdLocation.setText("Ad Location:");
        lblAdLocation.setName("lblAdLocation"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        pnlContent.add(lblAdLocation, gridBagConstraints);

        pnlAdLocation.setName("pnlAdLocation"); // NOI18N
        pnlAdLocation.setLayout(new javax.swing.BoxLayout(pnlAdLocation, javax.swing.BoxLayout.LINE_AXIS));

        tfAdLocation.setName("tfAdLocation"); // NOI18N
        pnlAdLocation.add(tfAdLocation);

        btnAdLocation.setText("Browse..");
        btnAdLocation.setName("btnAdLocation"); // NOI18N
        btnAdLocation.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAdLocationActionPerformed(evt);
            }
        });
        pnlAdLocation.add(btnAdLocation);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        pnlContent.add(pnlAdLocation, gridBagConstraints);

        lblDefaultLaunchApp.setText("Default Launch App:");
        lblDefaultLaunchApp.setName("lblDefaultLaunchApp"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        pnlContent.add(lblDefaultLaunchApp, gridBagConstraints);

        cmbDefaultLaunchApp.setName("cmbDefaultLaunchApp"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        pnlContent.add(cmbDefaultLaunchApp, gridBagConstraints);

        lblViewAds.setText("View Ads:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // The radio buttons are placed in rows 8, 10 and 12 in the order checked-out,
        // worked-on-today, worked-on-hours, which differs from the order they are created in.
        gridBagConstraints.gridy = 8;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        pnlContent.add(lblViewAds, gridBagConstraints);

        // All three radio buttons share this group, so selecting one deselects the others and at
        // most one view-ads option is active.
        bgViewAllAds.add(rbWorkedOnToday);
        rbWorkedOnToday.setText("Checked Out and Worked On Today");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        pnlContent.add(rbWorkedOnToday, gridBagConstraints);

        bgViewAllAds.add(rbCheckedOut);
        rbCheckedOut.setText("Checked Out");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        pnlContent.add(rbCheckedOut, gridBagConstraints);

        pnlWorkedOnHours.setLayout(new javax.swing.BoxLayout(pnlWorkedOnHours, javax.swing.BoxLayout.X_AXIS));

        bgViewAllAds.add(rbWorkedOnHours);
        rbWorkedOnHours.setText("Checked Out and Worked On In the Last");
        // Selecting or deselecting this button enables or disables the spinner through
        // rbWorkedOnHoursStateChanged, including when setValues selects it.
        rbWorkedOnHours.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                rbWorkedOnHoursStateChanged(evt);
            }
        });
        pnlWorkedOnHours.add(rbWorkedOnHours);

        // The hour count starts at 1 and steps by 1 between a minimum of 1 and a maximum of 200.
        spnWorkedOnHours.setModel(new javax.swing.SpinnerNumberModel(1, 1, 200, 1));
        // Disabled at start to match the unselected hours button; only the change listener turns
        // it on.
        spnWorkedOnHours.setEnabled(false);
        pnlWorkedOnHours.add(spnWorkedOnHours);

        lblHours.setText("Hours(s)");
        pnlWorkedOnHours.add(lblHours);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 12;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        pnlContent.add(pnlWorkedOnHours, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 14;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        pnlContent.add(separator, gridBagConstraints);

        cbOpenRevisionsAfterCheckOut.setText("Open Revisions After Check Out");
        cbOpenRevisionsAfterCheckOut.setName("cbOpenRevisionsAfterCheckOut"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 16;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        pnlContent.add(cbOpenRevisionsAfterCheckOut, gridBagConstraints);

        cbDeleteAdFolderAfterCheckIn.setText("Delete Ad Folder After Check In");
        cbDeleteAdFolderAfterCheckIn.setName("cbDeleteAdFolderAfterCheckIn"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 18;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        pnlContent.add(cbDeleteAdFolderAfterCheckIn, gridBagConstraints);

        cbCheckInAllAdsBeforeExit.setText("Check In All Ads Before Exit");
        cbCheckInAllAdsBeforeExit.setName("cbCheckInAllAdsBeforeExit"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 20;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        pnlContent.add(cbCheckInAllAdsBeforeExit, gridBagConstraints);

        pnlButtons.setName("pnlButtons"); // NOI18N

        btnCancel.setText("Cancel");
        btnCancel.setName("btnCancel"); // NOI18N
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        pnlButtons.add(btnCancel);

        btnSave.setText("Save");
        btnSave.setName("btnSave"); // NOI18N
        btnSave.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSaveActionPerformed(evt);
            }
        });
        pnlButtons.add(btnSave);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 22;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        pnlContent.add(pnlButtons, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // This separator sits in row 6, between the launch-app row and the view-ads rows, and
        // spans all three columns like the one in row 14.
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        pnlContent.add(jSeparator1, gridBagConstraints);

        getContentPane().add(pnlContent, java.awt.BorderLayout.CENTER);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Whatever chooseAdLocation returns goes into the text field; it is the old text when the
     * chooser is cancelled, so cancelling never clears the field.
     */
    private void btnAdLocationActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAdLocationActionPerformed

        tfAdLocation.setText(chooseAdLocation());
    }//GEN-LAST:event_btnAdLocationActionPerformed

    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed

        closeDialog(false);
    }//GEN-LAST:event_btnCancelActionPerformed

    private void btnSaveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSaveActionPerformed

        // A false result means the folder check failed and a message was shown, so the dialog
        // stays open for the user to correct the location.
        if (savePrefs()) {

            closeDialog(true);
        }
    }//GEN-LAST:event_btnSaveActionPerformed

    private void rbWorkedOnHoursStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_rbWorkedOnHoursStateChanged
        
        // Tracks the button's selection state, so the spinner is editable only while the hours
        // option is chosen.
        spnWorkedOnHours.setEnabled(rbWorkedOnHours.isSelected());
    }//GEN-LAST:event_rbWorkedOnHoursStateChanged

    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.ButtonGroup bgViewAllAds;
    private javax.swing.JButton btnAdLocation;
    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnSave;
    private javax.swing.JCheckBox cbCheckInAllAdsBeforeExit;
    private javax.swing.JCheckBox cbDeleteAdFolderAfterCheckIn;
    private javax.swing.JCheckBox cbOpenRevisionsAfterCheckOut;
    private javax.swing.JComboBox cmbConnectionProfile;
    private javax.swing.JComboBox cmbDefaultLaunchApp;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JLabel lblAdLocation;
    private javax.swing.JLabel lblConnectionProfile;
    private javax.swing.JLabel lblDefaultLaunchApp;
    private javax.swing.JLabel lblHours;
    private javax.swing.JLabel lblViewAds;
    private javax.swing.JPanel pnlAdLocation;
    private javax.swing.JPanel pnlButtons;
    private javax.swing.JPanel pnlContent;
    private javax.swing.JPanel pnlWorkedOnHours;
    private javax.swing.JRadioButton rbCheckedOut;
    private javax.swing.JRadioButton rbWorkedOnHours;
    private javax.swing.JRadioButton rbWorkedOnToday;
    private javax.swing.JSeparator separator;
    private javax.swing.JSpinner spnWorkedOnHours;
    private javax.swing.JTextField tfAdLocation;
    // End of variables declaration//GEN-END:variables
}
