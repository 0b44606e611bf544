/*
 * Modal dialog that shows two centred messages and a Cancel button while sign-in happens in the
 * browser. Nothing in the class reacts to a completed sign-in. Cancel is its only way of closing
 * itself; it simply hides the dialog and records nothing the caller could query afterwards.
 */
package com.ralnoro.ui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

@SuppressWarnings("serial")
public class WaitingForSSODialog extends JDialog 
{
    public WaitingForSSODialog(java.awt.Frame parent, boolean modal) 
    {
        super(parent, modal);
        initComponents();
    }
                        
    private void initComponents() 
    {
        pnlContent = new JPanel();
        lblSignIn = new JLabel();
        lblDialogWithClose = new JLabel();
        btnCancel = new JButton();

        setTitle("Waiting For Sign In Notification");
        // Overrides the modal argument given to the constructor, so the dialog is modal whatever
        // the caller passes.
        setModal(true);

        pnlContent.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        pnlContent.setName("pnlContent"); // NOI18N

        GridBagLayout pnlContentLayout = new GridBagLayout();
        // A single column whose rows 1 and 3 are 5-pixel spacers, stacking the two labels and the
        // button in rows 0, 2 and 4.
        pnlContentLayout.columnWidths = new int[] {0};
        pnlContentLayout.rowHeights = new int[] {0, 5, 0, 5, 0};
        pnlContent.setLayout(pnlContentLayout);

        lblSignIn.setHorizontalAlignment(SwingConstants.CENTER);
        lblSignIn.setText("Please sign using SSO in your browser.");
        lblSignIn.setName("lblSignIn"); // NOI18N

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // HORIZONTAL fill stretches the label across the column, so its CENTER text alignment, not
        // the EAST anchor, decides where the message appears.
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        pnlContent.add(lblSignIn, gridBagConstraints);

        lblDialogWithClose.setHorizontalAlignment(SwingConstants.CENTER);
        lblDialogWithClose.setText("This dialog will close once you have signed in.");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        pnlContent.add(lblDialogWithClose, gridBagConstraints);

        btnCancel.setText("Cancel");
        btnCancel.setName("btnCancel"); // NOI18N
        btnCancel.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent evt) 
            {
                btnCancelActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        pnlContent.add(btnCancel, gridBagConstraints);

        getContentPane().add(pnlContent, BorderLayout.CENTER);

        pack();
    }                       

    private void btnCancelActionPerformed(ActionEvent evt) 
    {                                          
        // Hiding a modal dialog releases a caller blocked in setVisible(true); since no flag is
        // set, that caller cannot tell a cancel from any other hide.
        setVisible(false);
    }                                         

    // Variables declaration - do not modify                     
    private JButton btnCancel;
    private JLabel lblDialogWithClose;
    private JLabel lblSignIn;
    private JPanel pnlContent;
    // End of variables declaration                   
}
