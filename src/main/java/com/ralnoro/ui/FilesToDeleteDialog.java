/*
 * Modal dialog that shows the deletable files of an ad folder cleanup as a table of tick boxes and
 * paths relative to the ad folder. populateTable must be called after construction; it fills the
 * table and the adFiles list, whose order matches the table rows. Unticking a row writes straight
 * back to that file's canDeleteFile flag in the caller's cleanup data, whichever button is pressed
 * afterwards. userConfirmed tells whether Delete closed the dialog.
 */
package com.ralnoro.ui;

import com.ralnoro.net.AdFile;
import com.ralnoro.util.SCSFileUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Lists the files that cleaning the ad folder would delete; the user unticks
 * the files to keep, then presses Delete, or Cancel to cancel the check in.
 */
@SuppressWarnings("serial")
public class FilesToDeleteDialog extends JDialog 
{
    private final AdDirCleanupParams adDirCleanupParams;
    /**
     * The listed files in row order. setValueAt finds a file by its row index here, so this list
     * must be rebuilt whenever the rows are.
     */
    private final ArrayList<AdFile> adFiles;
    /**
     * Stays false unless Delete closed the dialog; Cancel or the window's close box leaves it
     * false.
     */
    private boolean confirmed;

    public FilesToDeleteDialog(Frame parent, AdDirCleanupParams adDirCleanupParams) 
    {
        // true makes the dialog modal, so setVisible(true) blocks the caller until a button hides
        // it.
        super(parent, true);
        this.adDirCleanupParams = adDirCleanupParams;
        this.adFiles = new ArrayList<>();
        this.confirmed = false;
        initComponents();
    }

    /**
     * Lists the ad files that can be deleted, each ticked.
     */
    public void populateTable()
    {
        DefaultTableModel model = (DefaultTableModel) tblFiles.getModel();
        // Clearing both the rows and adFiles keeps them aligned when populateTable is called
        // again.
        model.setNumRows(0);
        adFiles.clear();
        for (AdFile adFile : adDirCleanupParams.getAdFileHash().values())
        {
            // Only files already flagged deletable are listed; the others never appear and keep
            // their flag.
            if (adFile.canDeleteFile())
            {
                adFiles.add(adFile);
            }
        }
        // Sorting by File orders the rows by path, so the list does not depend on the hash map's
        // iteration order.
        Collections.sort(adFiles, new Comparator<AdFile>()
        {
            @Override
            public int compare(AdFile o1, AdFile o2)
            {
                return o1.getFile().compareTo(o2.getFile());
            }
        });
        for (AdFile adFile : adFiles)
        {
            // Every row starts ticked, which matches the canDeleteFile flag that put the file in
            // the list.
            model.addRow(new Object[] {Boolean.TRUE, SCSFileUtil.getRelativePath(adDirCleanupParams.getAdDir(), adFile.getFile())});
        }
    }

    public boolean hasFiles()
    {
        return !adFiles.isEmpty();
    }

    /**
     * @return true only when the user pressed Delete.
     */
    public boolean userConfirmed()
    {
        return confirmed;
    }

    private void closeDialog(boolean confirmed)
    {
        this.confirmed = confirmed;
        setVisible(false);
    }

    private void initComponents() 
    {
        tblFiles = new JTable(new DefaultTableModel(new Object[][] {}, new String[] {"Delete", "File"})
        {
            @Override
            public Class<?> getColumnClass(int columnIndex)
            {
                // Returning Boolean for column 0 makes JTable render and edit that column as a
                // check box.
                return columnIndex == 0 ? Boolean.class : String.class;
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex)
            {
                // Only the tick column can be edited; the paths are read only.
                return columnIndex == 0;
            }

            @Override
            public void setValueAt(Object value, int rowIndex, int columnIndex)
            {
                super.setValueAt(value, rowIndex, columnIndex);
                // The row index maps straight into adFiles. This holds because rows are added in
                // adFiles order and the table has no sorter.
                adFiles.get(rowIndex).setCanDeleteFile((Boolean) value);
            }
        });
        tblFiles.setName("tblFiles"); // NOI18N
        tblFiles.getColumnModel().getColumn(0).setMaxWidth(60);

        JLabel lblMessage = new JLabel("These files are not used by the ad and will be deleted. Untick the files to keep.");
        lblMessage.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        btnDelete = new JButton("Delete");
        btnDelete.setName("btnDelete"); // NOI18N
        btnDelete.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                closeDialog(true);
            }
        });
        btnCancel = new JButton("Cancel");
        btnCancel.setName("btnCancel"); // NOI18N
        btnCancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                closeDialog(false);
            }
        });

        JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnlButtons.add(btnCancel);
        pnlButtons.add(btnDelete);

        setTitle("Clean Ad Folder " + adDirCleanupParams.getAdDir().getName());
        getContentPane().add(lblMessage, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(tblFiles), BorderLayout.CENTER);
        getContentPane().add(pnlButtons, BorderLayout.SOUTH);
        pack();
    }

    // Variables declaration
    private JButton btnCancel;
    private JButton btnDelete;
    private JTable tblFiles;
    // End of variables declaration
}
