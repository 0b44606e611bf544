/*
 * Dialog that collects the server URL, user name, password and a remember-me choice, and records
 * which of three ways it was closed. Every close path, the window's close box included, goes
 * through closeDialog. closeDialog stores the status and hides the dialog without disposing it, so
 * the caller can read the fields and getCloseStatus after setVisible returns. The URL and user
 * name come back trimmed; the password comes back exactly as typed.
 */
package com.ralnoro.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.text.JTextComponent;

/**
 * Asks for the WeDesign server URL and the user's credentials, or for an SSO sign in.
 */
@SuppressWarnings("serial")
public class LoginDialog extends JDialog 
{
    /**
     * Starts as CANCELED, so a dialog that is never closed through a button reports a cancel.
     */
    private AdLauncherEventManager.UserCredentials.Status closeStatus;

    public LoginDialog(Frame parent, boolean modal) 
    {
        super(parent, modal);
        closeStatus = AdLauncherEventManager.UserCredentials.Status.CANCELED;
        initComponents();
    }

    public String getURL()
    {
        return tfURL.getText().trim();
    }

    public void setURL(String url)
    {
        tfURL.setText(url);
    }

    public String getUserName()
    {
        // Trimmed, so spaces typed around the name are dropped.
        return tfUserName.getText().trim();
    }

    public void setUserName(String userName)
    {
        tfUserName.setText(userName);
    }

    public String getPassword()
    {
        // Not trimmed, so leading or trailing spaces in a password are kept.
        return new String(pfPassword.getPassword());
    }

    public void setPassword(String password)
    {
        pfPassword.setText(password);
    }

    public boolean getRememberMe()
    {
        return cbRememberMe.isSelected();
    }

    public void setRememberMe(boolean rememberMe)
    {
        cbRememberMe.setSelected(rememberMe);
    }

    /**
     * @return CONFIRMED (Sign In), SSO (SSO Sign In) or CANCELED (Cancel or the window closed).
     */
    public AdLauncherEventManager.UserCredentials.Status getCloseStatus()
    {
        return closeStatus;
    }

    /**
     * Puts the caret in the first empty field.
     */
    public void setFocus()
    {
        // Checks the URL, user name and password in that order. When all three are filled, focus
        // goes to Sign In, and Enter then submits.
        for (JTextComponent field : new JTextComponent[] {tfURL, tfUserName, pfPassword})
        {
            // Uses the document length, so a field that holds only spaces counts as filled.
            if (field.getDocument().getLength() == 0)
            {
                field.requestFocusInWindow();
                return;
            }
        }
        btnSignIn.requestFocusInWindow();
    }

    private void closeDialog(AdLauncherEventManager.UserCredentials.Status status)
    {
        closeStatus = status;
        // Hiding instead of disposing keeps the field values readable after the modal show
        // returns.
        setVisible(false);
    }

    /**
     * Puts a right-aligned label in column 0 and the field in column 1, where weightx 1.0 and
     * horizontal fill let the field take any extra width.
     */
    private void addRow(JPanel panel, int row, String label, JTextComponent field)
    {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = row;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(2, 2, 2, 5);
        panel.add(new JLabel(label), gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = row;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        panel.add(field, gridBagConstraints);
    }

    private void initComponents() 
    {
        pnlContent = new JPanel(new GridBagLayout());
        tfURL = new JTextField(25);
        tfUserName = new JTextField(25);
        pfPassword = new JPasswordField(25);
        cbRememberMe = new JCheckBox("Remember Me");
        btnSignIn = new JButton("Sign In");
        btnSSOSignIn = new JButton("SSO Sign In");
        btnCancel = new JButton("Cancel");

        setTitle("AdLauncher Login");
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        // The close box only hides the dialog; this listener records CANCELED, so a status left
        // from an earlier showing is not reported again.
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent evt)
            {
                closeDialog(AdLauncherEventManager.UserCredentials.Status.CANCELED);
            }
        });

        pnlContent.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        tfURL.setName("tfURL"); // NOI18N
        tfUserName.setName("tfUserName"); // NOI18N
        pfPassword.setName("pfPassword"); // NOI18N
        cbRememberMe.setName("cbRememberMe"); // NOI18N
        btnSignIn.setName("btnSignIn"); // NOI18N
        btnSSOSignIn.setName("btnSSOSignIn"); // NOI18N
        btnCancel.setName("btnCancel"); // NOI18N

        // Rows 0 to 2 hold the text fields, and row 3 places Remember Me under them in column 1.
        addRow(pnlContent, 0, "Server URL:", tfURL);
        addRow(pnlContent, 1, "User Name:", tfUserName);
        addRow(pnlContent, 2, "Password:", pfPassword);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        pnlContent.add(cbRememberMe, gridBagConstraints);

        btnSignIn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                closeDialog(AdLauncherEventManager.UserCredentials.Status.CONFIRMED);
            }
        });
        btnSSOSignIn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                closeDialog(AdLauncherEventManager.UserCredentials.Status.SSO);
            }
        });
        btnCancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                closeDialog(AdLauncherEventManager.UserCredentials.Status.CANCELED);
            }
        });

        pnlButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnlButtons.add(btnCancel);
        // FlowLayout keeps the order in which buttons are added, so Sign In ends up rightmost.
        pnlButtons.add(btnSSOSignIn);
        pnlButtons.add(btnSignIn);

        getContentPane().add(pnlContent, BorderLayout.CENTER);
        getContentPane().add(pnlButtons, BorderLayout.SOUTH);
        // Enter in any field presses Sign In, which closes the dialog with CONFIRMED.
        getRootPane().setDefaultButton(btnSignIn);

        // pack sizes the dialog from the 25-column fields and the button row.
        pack();
    }

    // Variables declaration
    private JButton btnCancel;
    private JButton btnSSOSignIn;
    private JButton btnSignIn;
    private JCheckBox cbRememberMe;
    private JPasswordField pfPassword;
    private JPanel pnlButtons;
    private JPanel pnlContent;
    private JTextField tfURL;
    private JTextField tfUserName;
    // End of variables declaration
}
