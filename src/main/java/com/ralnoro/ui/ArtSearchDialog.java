/*
 * Runs a modal dialog that searches artwork for an ad and copies the chosen files to it. The
 * query, a directory relative to a per-user local art folder and a search type (1, 2 or 3) are
 * packed into an ArtSearchRequest and handed to the event manager's queue. Results arrive one at a
 * time through addImageRow and are closed off by searchComplete. Selected results go out as a
 * CopyArtFilesRequest. Thumbnail size and window size are kept in user Preferences, so
 * initializeDialog should run after construction, and a destination ad must be set before any
 * search or copy.
 */
package com.ralnoro.ui;

import com.ralnoro.net.Ad;
import com.ralnoro.net.request.ArtSearchRequest;
import com.ralnoro.net.request.CopyArtFilesRequest;
import com.ralnoro.util.SCSFileUtil;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicFileChooserUI;

import net.harawata.appdirs.AppDirs;
import net.harawata.appdirs.AppDirsFactory;

/**
 * Dialog whose public methods form its whole interface to the caller: setters prime it, doSearch
 * and doChangeDirectory start work, and addImageRow, searchComplete, searchFail and rootFail take
 * the results back.
 */
public class ArtSearchDialog extends JDialog
{
    /**
     * Preference keys under this package's user node; width and height restore the window, and the
     * preview key restores the thumbnail size in pixels.
     */
    private final String ART_SEARCH_DLG_WIDTH = "artsearch_dialog_width";
    private final String ART_SEARCH_DLG_HEIGHT = "artsearch_dialog_height";
    private final String ART_SEARCH_DLG_PREV_SIZE = "artsearch_dialog_preview_size";
    
    /**
     * Resolved once in the constructor; every chooser root, directory creation and search request
     * is built from this path.
     */
    private final String localArtDir;		// Local Art Directory

    private final AdLauncherEventManager eventManager;
    private int searchType;			// Stores the type of search (1 = advertiser, 2 = general, 3 = all)
    private Ad destAd;				// Stores the ad to copy files to
    /**
     * Stays null until setRootDir is called; it is passed to the search request as is.
     */
    private String rootDir;			// Stores the root dir to search from
    private int previewSize;			// Stores the size of image thumbnails
    
    private JButton btnAddArtwork;
    private JRadioButton btnAdvertiser;
    private JRadioButton btnAll;
    private JButton btnCancel;
    private JButton btnChangeDir;
    private JButton btnClear;
    private JRadioButton btnGeneral;
    private ButtonGroup btnGrpSearchType;
    private JButton btnSearch;
    private JButton btnZoomIn;
    private JButton btnZoomOut;
    private JLabel lblDirectory;
    private JLabel lblSearch;
    private JLabel lblStatus;
    private JList listResults;
    private JPanel pnlContent;
    private JPanel pnlDirectory;
    private JPanel pnlResultsContainer;
    private JPanel pnlSearch;
    private JPanel pnlSearchButtons;
    private JPanel pnlSearchType;
    private JPanel pnlStatus;
    private JSeparator sepStatus;
    private JScrollPane spResults;
    private JToolBar tbViewOptions;
    private JTextField tfDirectory;
    private JTextField tfSearch;
    
    /**
     * initComponents must run first because every widget field is null until then; the renderer
     * built there already assumes a 100 pixel preview, which matches the previewSize set below.
     */
    public ArtSearchDialog(Frame parent, boolean modal, AdLauncherEventManager eventManager)
    {
        super(parent, modal);
        
        initComponents();

        // Set local art dir.
        AppDirs appDirs = AppDirsFactory.getInstance();
        // AppDirs gives a platform-dependent per-user cache folder, so the local art path differs
        // between operating systems and users.
        localArtDir = appDirs.getUserCacheDir("AdLauncher", "Artwork", "SCS");
        
        // Set params
        this.eventManager = eventManager;
        // Matches the Advertiser radio button that initComponents selects, so the stored type and
        // the visible selection agree from the start.
        searchType = 1;
        previewSize = 100;
    }

    /**
     * Restores the saved layout; call it after construction, because the constructor leaves
     * previewSize at 100 and the window at its packed size.
     */
    public void initializeDialog()
    {
        Preferences guiPrefs = Preferences.userNodeForPackage(ArtSearchDialog.class);
        
        // With no saved values the current packed width and height are the defaults, so the size
        // stays unchanged on first use.
        setSize(guiPrefs.getInt(ART_SEARCH_DLG_WIDTH, getWidth()),
                guiPrefs.getInt(ART_SEARCH_DLG_HEIGHT, getHeight()));
        
        // The saved size is turned into a change from the current one, because updatePreviewSize
        // only adds; a saved 150 against the current 100 gives +50, and with nothing saved the
        // change is 0.
        int adjustmentAmount = guiPrefs.getInt(ART_SEARCH_DLG_PREV_SIZE, previewSize) - previewSize;
        
        // Going through updatePreviewSize clamps a stored value outside 25 to 300 and rebuilds the
        // renderer and the zoom button states.
        updatePreviewSize(adjustmentAmount);
    }
    
    // Method to get current query
    public String getSearch()
    {
        return tfSearch.getText();
    }
    
    // Method to set query
    public void setSearch(String search)
    {
        tfSearch.setText(search);
    }
    
    // Method to get current directory
    public String getDirectory()
    {
        return tfDirectory.getText();
    }
    
    // Method to set directory
    public void setDirectory(String dir)
    {
        tfDirectory.setText(dir);
    }
    
    // Method to set destination ad
    public void setDestAd(Ad ad)
    {
        destAd = ad;
    }
    
    public void setRootDir(String rootDir) {
        this.rootDir = rootDir;
    }
    
    // Notifies user that getting root dir failed.
    public void rootFail()
    {
        eventManager.showErrorDialog("Failed to get Root Directory", "Error: Failed to get root dirctory. Searches may not behave properly.");
    }
    
    /**
     * Shows the given message as it stands in an error dialog; the status label is not reset here,
     * so it keeps whatever it showed before.
     */
    public void searchFail(String msg)
    {
        eventManager.showErrorDialog("Failed to Search", msg);
    }
    
    // Makes advertiser search selected.
    public void setAdvertiserSearchType()
    {
        // Selecting the model through the group does not fire the button's ActionListener, so
        // searchType has to be set by hand on the next line to stay in step.
        btnGrpSearchType.clearSelection();
        btnGrpSearchType.setSelected(btnAdvertiser.getModel(), true);
        searchType = 1;
    }
    
    // Perform a search with the current query and directory and with the current
    // search type. Also clears current results and sets status to "Searching..."
    public void doSearch()
    {
        // The cast works because initComponents installs a DefaultListModel; clearing it first
        // keeps earlier results from mixing with the new ones.
        DefaultListModel model = (DefaultListModel) listResults.getModel();
        model.removeAllElements();

        String curSearch = getSearch();
        String curDir = getDirectory();
        
        // destAd must have been set before this call, since its advertiser id is read here;
        // rootDir may still be null if setRootDir was never called.
        ArtSearchRequest artReq = new ArtSearchRequest(eventManager, curSearch, curDir, searchType, localArtDir, rootDir, destAd.getAdvertiserId());
        // The search runs as a queued request rather than here, so the list is refilled only later
        // through addImageRow.
        eventManager.getQueueManager().addToQueue(artReq);
        
        // The spinner stays until searchComplete clears the icon; the resource must be on the
        // classpath under /icons.
        lblStatus.setIcon(new ImageIcon(getClass().getResource("/icons/spinner.gif")));
        lblStatus.setText("Searching...");
    }
    
    // Method to copy selected artwork to selected ad
    public void copySelectedArtwork()
    {
        // The selection is copied into a typed list in list order, since getSelectedValues returns
        // plain Objects.
        ArrayList<ArtSearchResult> artSearchResultList = new ArrayList<>();
        
        for (Object resultObject : listResults.getSelectedValues())
        {
            artSearchResultList.add((ArtSearchResult) resultObject);
        }
        
        // The Add Artwork button is enabled only while something is selected, so this empty branch
        // mainly guards direct calls; if the user answers no to the confirmation, nothing happens
        // and the dialog stays open.
        if (artSearchResultList.isEmpty())
        {
            eventManager.showInformationDialog("No Files Selected", "Please select one or more files to copy.");
        }
        else if (eventManager.questionDialog("Copy Files", "Copy " + artSearchResultList.size() + " files to ad " + destAd.getOrderId() + "?"))
        {
            // After the copy is queued, prefs are saved and the dialog is hidden, not disposed, so
            // the caller can show it again with its state intact.
            eventManager.getQueueManager().addToQueue(new CopyArtFilesRequest(destAd, artSearchResultList, eventManager));
            savePrefs();
            setVisible(false);
        }
    }
    
    /**
     * Appends one result; the list shows it through the current renderer at the current preview
     * size.
     */
    public void addImageRow(ArtSearchResult result)
    {
        DefaultListModel model = (DefaultListModel) listResults.getModel();
        model.addElement(result);
    }
    
    // Sets the status to [numResults] image(s) found. Also sets the icon to blank.
    public void searchComplete(int numResults)
    {
        // Removing the icon ends the spinner started by doSearch; for 4 results the label reads "4
        // image(s) found ".
        lblStatus.setIcon(null);
        lblStatus.setText(numResults + " image(s) found ");
    }
    
    /**
     * Each name is resolved under the local art folder, and mkdirs builds any missing parents, so
     * names with separators create nested folders; an empty array does nothing.
     */
    public void makeDirectories(String[] dirs)
    {
        for (String d : dirs)
        {
            File artDir = new File(localArtDir, d);
            // Folders that already exist are skipped, and a failure shows one error per failing
            // name and then moves on to the next.
            if (!artDir.exists() && !artDir.mkdirs()) eventManager.showErrorDialog("Directory Error", "Failed to make directories!");
        }
    }
    
    // Method makes sure local artwork directory exists, showing an error if it can't.
    // Opens up a file open dialog with this as the root. Set "readonly" property of UIManager
    // to avoid new folders being made. Also changes directory if the resulting directory is not
    // in the structure of the local dir.
    public void doChangeDirectory()
    {
        // If the folder cannot be made the error is shown, but the chooser still opens.
        final File localDir = new File(localArtDir);
        if (!localDir.exists() && !localDir.mkdirs())
            eventManager.showErrorDialog("Directory Error", "Failed to make local directory!");

        // The old value is kept so the global UIManager setting can be restored right after
        // construction and does not leak into other file choosers.
        boolean old = UIManager.getBoolean("FileChooser.readOnly");
        // The chooser reads this property while its UI is being built, so it only has to be set
        // for the constructor call.
        UIManager.put("FileChooser.readOnly", Boolean.TRUE);

        final JFileChooser chooser = new JFileChooser(localDir);

        // Restored at once; the chooser made above keeps the read-only behaviour it picked up at
        // construction.
        UIManager.put("FileChooser.readOnly", old);

        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // Assumes the installed look and feel's chooser UI extends BasicFileChooserUI, otherwise
        // this cast throws ClassCastException.
        BasicFileChooserUI ui=(BasicFileChooserUI) chooser.getUI();
        Action newFolder=ui.getNewFolderAction();
        // Disabling the action also greys out the New Folder button that is bound to it.
        newFolder.setEnabled(false);

        // The chooser runs every entry it lists through accept, which this filter uses to hold
        // browsing inside the local art folder rather than to hide files.
        final FileFilter artFilter = new javax.swing.filechooser.FileFilter()
        {
            @Override
            public boolean accept(File file)
            {
                // Any path whose absolute form does not contain the local art path, such as a
                // parent or another drive, sends the chooser back to the local art folder.
                if (!file.getAbsolutePath().contains(localArtDir)) chooser.setCurrentDirectory(localDir);
                else if (file.equals(localDir)) chooser.setCurrentDirectory(localDir);
                // Nothing is ever filtered out; the filter exists only for the side effect above.
                return true;
            }

            @Override
            public String getDescription()
            {
                return "Art Directories";
            }
        };

        // The default accept-all filter is removed so the art filter is the only one offered and
        // cannot be switched off.
        chooser.removeChoosableFileFilter(chooser.getFileFilter());
        chooser.setFileFilter(artFilter);

        // Only an approved choice changes anything; cancelling leaves the directory field as it
        // was.
        if (chooser.showDialog(this, "Select") == JFileChooser.APPROVE_OPTION)
        {
            // The local art directory itself leaves no directory: the search covers them all
            String dir = SCSFileUtil.getRelativePath(localDir, chooser.getSelectedFile());
            // When the relative path is "." or "..", the field keeps its previous value.
            if (!(dir.equals(".") || dir.equals("..")))
            {
                setDirectory(dir);
            }
        }
    }
    
    /**
     * Called from Cancel, from window closing and after a confirmed copy; other ways of hiding the
     * dialog do not save.
     */
    private void savePrefs()
    {
        Preferences guiPrefs = Preferences.userNodeForPackage(ArtSearchDialog.class);
        
        guiPrefs.putInt(ART_SEARCH_DLG_WIDTH,  getWidth());
        guiPrefs.putInt(ART_SEARCH_DLG_HEIGHT,  getHeight());
        guiPrefs.putInt(ART_SEARCH_DLG_PREV_SIZE,  previewSize);
    }
    
    /**
     * One JLabel is reused to paint every cell: each call restyles it for one result and returns
     * it, so no state may carry over from one cell to the next.
     */
    public static class ArtSearchResultRenderer extends JLabel implements ListCellRenderer
    {
        private final Border border;
        private final int previewSize;
        
        public ArtSearchResultRenderer(JList list, int previewSize)
        {
            setHorizontalTextPosition(JLabel.CENTER);
            setVerticalTextPosition(JLabel.BOTTOM);
            
            // The border is built once from the list background: an outer 5 pixel ring in list
            // colour and a 5 pixel inset, so a selected cell shows its highlight set inside a gap
            // of list colour.
            border = new CompoundBorder(new LineBorder(list.getBackground(), 5), new EmptyBorder(5, 5, 5, 5));
            
            this.previewSize = previewSize;
        }
        
        @Override
        public Component getListCellRendererComponent(JList list,
                Object valueObject, int index, boolean isSelected,
                boolean cellHasFocus)
        {
            // Any list value that is not an ArtSearchResult would throw ClassCastException here.
            ArtSearchResult value = (ArtSearchResult)valueObject;
            
            setComponentOrientation(list.getComponentOrientation());
            
            // Both branches set colours, because the shared label would otherwise keep the last
            // selected cell's colours.
            if (isSelected)
            {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            }
            else
            {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            
            setBorder(border);
            // JLabel is not opaque by default, so without this the selection background would not
            // be painted.
            setOpaque(true);
            setText(value.getFilename());
            // The icon is requested at the size this renderer was built with, which is why
            // updatePreviewSize installs a new renderer instead of changing this one.
            setIcon(value.getPreviewImage(previewSize));
            setToolTipText(value.getFilename());
            
            setHorizontalTextPosition(JLabel.CENTER);
            setVerticalTextPosition(JLabel.BOTTOM);
            
            setEnabled(list.isEnabled());
            
            return this;
        }
    }
    
    /**
     * Adds a signed step to the thumbnail size, clamps it to 25 to 300, and reapplies it to the
     * list and the zoom buttons.
     */
    private void updatePreviewSize(int adjustAmount)
    {
        previewSize += adjustAmount;
        // Clamping keeps steps in range: at 275 a zoom in of 25 gives 300, and a restored 400
        // becomes 300.
        if (previewSize < 25) previewSize = 25;
        else if (previewSize > 300) previewSize = 300;
        
        // From 100, three zoom-outs reach 25 and disable Zoom Out, and eight zoom-ins reach 300
        // and disable Zoom In.
        btnZoomOut.setEnabled(previewSize > 25);
        btnZoomIn.setEnabled(previewSize < 300);
        
        // The renderer keeps its size in a final field, so a new one is needed for every size
        // change.
        listResults.setCellRenderer(new ArtSearchResultRenderer(listResults, previewSize));
        // The 20 pixel margin covers the renderer's two 5 pixel borders on each side; for 100 this
        // gives the 120 set in initComponents.
        listResults.setFixedCellWidth(previewSize + 20);
        listResults.repaint();
    }
    
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {
        btnGrpSearchType = new javax.swing.ButtonGroup();
        pnlContent = new javax.swing.JPanel();
        pnlSearch = new javax.swing.JPanel();
        tfSearch = new javax.swing.JTextField();
        lblSearch = new javax.swing.JLabel();
        lblDirectory = new javax.swing.JLabel();
        pnlDirectory = new javax.swing.JPanel();
        tfDirectory = new javax.swing.JTextField();
        btnChangeDir = new javax.swing.JButton();
        pnlSearchType = new javax.swing.JPanel();
        btnAdvertiser = new javax.swing.JRadioButton();
        btnGeneral = new javax.swing.JRadioButton();
        btnAll = new javax.swing.JRadioButton();
        pnlSearchButtons = new javax.swing.JPanel();
        btnCancel = new javax.swing.JButton();
        btnClear = new javax.swing.JButton();
        btnSearch = new javax.swing.JButton();
        pnlResultsContainer = new javax.swing.JPanel();
        spResults = new javax.swing.JScrollPane();
        // The model and renderer are installed here, right after the list is made, so doSearch and
        // addImageRow can rely on a DefaultListModel.
        listResults = new javax.swing.JList<ArtSearchResult>();
        listResults.setModel(new DefaultListModel<ArtSearchResult>());
        listResults.setCellRenderer(new ArtSearchResultRenderer(listResults, 100));
        sepStatus = new javax.swing.JSeparator();
        pnlStatus = new javax.swing.JPanel();
        lblStatus = new javax.swing.JLabel();
        tbViewOptions = new javax.swing.JToolBar();
        btnZoomOut = new javax.swing.JButton();
        btnZoomIn = new javax.swing.JButton();
        btnAddArtwork = new javax.swing.JButton();

        setTitle("Artwork Search");
        // Sets a floor on resizing; sizes restored from preferences in initializeDialog are still
        // applied through setSize.
        setMinimumSize(new java.awt.Dimension(300, 600));
        setModal(true);
        // Saves prefs when the window's close box is used, which does not go through the Cancel
        // handler.
        addWindowListener(new java.awt.event.WindowAdapter()
        {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt)
            {
                formWindowClosing(evt);
            }
        });

        pnlContent.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
        pnlContent.setMinimumSize(new java.awt.Dimension(300, 30));
        pnlContent.setPreferredSize(new java.awt.Dimension(450, 30));

        java.awt.GridBagLayout pnlContentLayout = new java.awt.GridBagLayout();
        pnlContentLayout.columnWidths = new int[] {0};
        // Odd rows are 5 pixel gaps; search panel, results and the Add Artwork button sit in rows
        // 0, 2 and 4.
        pnlContentLayout.rowHeights = new int[] {0, 5, 0, 5, 0};
        pnlContent.setLayout(pnlContentLayout);

        pnlSearch.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)), javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10)));

        java.awt.GridBagLayout pnlSearchLayout = new java.awt.GridBagLayout();
        // Odd columns are 5 pixel gaps, so labels go in column 0 and their fields in column 2.
        pnlSearchLayout.columnWidths = new int[] {0, 5, 0, 5, 0};
        // Rows 0 and 2 stay empty; search, directory, search type and buttons sit in rows 4, 6, 8
        // and 10.
        pnlSearchLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0};
        pnlSearch.setLayout(pnlSearchLayout);

        tfSearch.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                tfSearchActionPerformed(evt);
            }
        });
        // One constraints object per component, so settings from one add cannot leak into the
        // next.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.5;
        pnlSearch.add(tfSearch, gridBagConstraints);

        lblSearch.setText("Search:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        pnlSearch.add(lblSearch, gridBagConstraints);

        lblDirectory.setText("Directory:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        pnlSearch.add(lblDirectory, gridBagConstraints);

        pnlDirectory.setLayout(new javax.swing.BoxLayout(pnlDirectory, javax.swing.BoxLayout.LINE_AXIS));

        // The directory can only be changed through Change Directory or Clear, which keeps it a
        // path relative to the local art folder.
        tfDirectory.setEditable(false);
        tfDirectory.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                tfDirectoryActionPerformed(evt);
            }
        });
        pnlDirectory.add(tfDirectory);

        btnChangeDir.setText("Change Directory...");
        btnChangeDir.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnChangeDirActionPerformed(evt);
            }
        });
        pnlDirectory.add(btnChangeDir);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 0.5;
        pnlSearch.add(pnlDirectory, gridBagConstraints);

        // Adding all three radio buttons to one group makes them exclusive; each one's listener
        // stores its own searchType.
        btnGrpSearchType.add(btnAdvertiser);
        btnAdvertiser.setSelected(true);
        btnAdvertiser.setText("Advertiser");
        btnAdvertiser.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnAdvertiserActionPerformed(evt);
            }
        });
        pnlSearchType.add(btnAdvertiser);

        btnGrpSearchType.add(btnGeneral);
        btnGeneral.setText("General");
        btnGeneral.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnGeneralActionPerformed(evt);
            }
        });
        pnlSearchType.add(btnGeneral);

        btnGrpSearchType.add(btnAll);
        btnAll.setText("All");
        btnAll.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnAllActionPerformed(evt);
            }
        });
        pnlSearchType.add(btnAll);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        pnlSearch.add(pnlSearchType, gridBagConstraints);

        pnlSearchButtons.setAlignmentX(0.0F);
        pnlSearchButtons.setAlignmentY(0.0F);

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnCancelActionPerformed(evt);
            }
        });
        pnlSearchButtons.add(btnCancel);

        btnClear.setText("Clear");
        btnClear.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnClearActionPerformed(evt);
            }
        });
        pnlSearchButtons.add(btnClear);

        btnSearch.setText("Search");
        btnSearch.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnSearchActionPerformed(evt);
            }
        });
        pnlSearchButtons.add(btnSearch);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.gridwidth = 5;
        pnlSearch.add(pnlSearchButtons, gridBagConstraints);

        // fill HORIZONTAL with no weighty keeps the search panel at its preferred height while the
        // results get the extra space.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        pnlContent.add(pnlSearch, gridBagConstraints);

        pnlResultsContainer.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));

        java.awt.GridBagLayout pnlResultsContainerLayout = new java.awt.GridBagLayout();
        pnlResultsContainerLayout.columnWidths = new int[] {0};
        pnlResultsContainerLayout.rowHeights = new int[] {0, 5, 0, 5, 0};
        pnlResultsContainer.setLayout(pnlResultsContainerLayout);

        spResults.setBorder(null);

        listResults.setFixedCellWidth(120);
        // HORIZONTAL_WRAP lays thumbnails out in rows, left to right.
        listResults.setLayoutOrientation(javax.swing.JList.HORIZONTAL_WRAP);
        // A visible row count of -1 lets the list fit as many cells per row as the viewport width
        // allows, so the grid reflows when the window or preview size changes.
        listResults.setVisibleRowCount(-1);
        // The selection listener is the only place that enables Add Artwork, so it stays disabled
        // until the user selects a result.
        listResults.addListSelectionListener(new javax.swing.event.ListSelectionListener()
        {
            @Override
            public void valueChanged(javax.swing.event.ListSelectionEvent evt)
            {
                listResultsValueChanged(evt);
            }
        });
        spResults.setViewportView(listResults);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        // This weight gives the scroll pane all the spare space inside the results container; the
        // status row below keeps its natural height.
        gridBagConstraints.weightx = 0.1;
        gridBagConstraints.weighty = 0.1;
        pnlResultsContainer.add(spResults, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        pnlResultsContainer.add(sepStatus, gridBagConstraints);

        pnlStatus.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 10, 0, 10));

        java.awt.GridBagLayout pnlStatusLayout = new java.awt.GridBagLayout();
        pnlStatusLayout.columnWidths = new int[] {0, 5, 0};
        pnlStatusLayout.rowHeights = new int[] {0};
        pnlStatus.setLayout(pnlStatusLayout);

        lblStatus.setToolTipText("");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        // The status label takes the spare width, which pushes the zoom toolbar to the right end
        // of the row.
        gridBagConstraints.weightx = 0.1;
        pnlStatus.add(lblStatus, gridBagConstraints);

        tbViewOptions.setFloatable(false);
        tbViewOptions.setRollover(true);

        btnZoomOut.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icons/zoom_out.png"))); // NOI18N
        btnZoomOut.setToolTipText("Zoom Out");
        btnZoomOut.setFocusable(false);
        btnZoomOut.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnZoomOut.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        btnZoomOut.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnZoomOutActionPerformed(evt);
            }
        });
        tbViewOptions.add(btnZoomOut);

        btnZoomIn.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icons/zoom_in.png"))); // NOI18N
        btnZoomIn.setToolTipText("Zoom In");
        btnZoomIn.setFocusable(false);
        btnZoomIn.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnZoomIn.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        btnZoomIn.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnZoomInActionPerformed(evt);
            }
        });
        tbViewOptions.add(btnZoomIn);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        pnlStatus.add(tbViewOptions, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        pnlResultsContainer.add(pnlStatus, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.1;
        gridBagConstraints.weighty = 0.1;
        pnlContent.add(pnlResultsContainer, gridBagConstraints);

        btnAddArtwork.setText("Add Artwork");
        // Starts disabled because the list starts empty; listResultsValueChanged turns it on.
        btnAddArtwork.setEnabled(false);
        btnAddArtwork.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnAddArtworkActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        pnlContent.add(btnAddArtwork, gridBagConstraints);

        getContentPane().add(pnlContent, java.awt.BorderLayout.CENTER);

        // Packing sets the initial size that initializeDialog uses as its default when no size has
        // been saved.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Saves the current size and preview size before hiding, so Cancel still keeps layout changes.
     */
    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnCancelActionPerformed
    {//GEN-HEADEREND:event_btnCancelActionPerformed
        savePrefs();
        setVisible(false);
}//GEN-LAST:event_btnCancelActionPerformed

    private void btnSearchActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnSearchActionPerformed
    {//GEN-HEADEREND:event_btnSearchActionPerformed
        // Perform a search
        doSearch();
    }//GEN-LAST:event_btnSearchActionPerformed

    private void tfSearchActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_tfSearchActionPerformed
    {//GEN-HEADEREND:event_tfSearchActionPerformed
        // Perform a search when the user presses enter
        doSearch();
    }//GEN-LAST:event_tfSearchActionPerformed

    private void tfDirectoryActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_tfDirectoryActionPerformed
    {//GEN-HEADEREND:event_tfDirectoryActionPerformed
        doSearch();
    }//GEN-LAST:event_tfDirectoryActionPerformed

    private void btnClearActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnClearActionPerformed
    {//GEN-HEADEREND:event_btnClearActionPerformed
        // Clears only the two text fields; the results, status and search type stay as they are.
        setSearch("");
        setDirectory("");
    }//GEN-LAST:event_btnClearActionPerformed

    private void btnChangeDirActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnChangeDirActionPerformed
    {//GEN-HEADEREND:event_btnChangeDirActionPerformed
        doChangeDirectory();
    }//GEN-LAST:event_btnChangeDirActionPerformed

    private void btnAdvertiserActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnAdvertiserActionPerformed
    {//GEN-HEADEREND:event_btnAdvertiserActionPerformed
        // Search types are 1 for Advertiser, 2 for General and 3 for All; the value is read at the
        // next doSearch.
        searchType = 1;
    }//GEN-LAST:event_btnAdvertiserActionPerformed

    private void btnGeneralActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnGeneralActionPerformed
    {//GEN-HEADEREND:event_btnGeneralActionPerformed
        searchType = 2;
    }//GEN-LAST:event_btnGeneralActionPerformed

    private void btnAddArtworkActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnAddArtworkActionPerformed
    {//GEN-HEADEREND:event_btnAddArtworkActionPerformed
        copySelectedArtwork();
    }//GEN-LAST:event_btnAddArtworkActionPerformed

    private void listResultsValueChanged(javax.swing.event.ListSelectionEvent evt)//GEN-FIRST:event_listResultsValueChanged
    {//GEN-HEADEREND:event_listResultsValueChanged
        // Runs on every selection change, including the clear caused by removeAllElements in
        // doSearch, so the button follows the selection at all times.
        btnAddArtwork.setEnabled(!listResults.isSelectionEmpty());
    }//GEN-LAST:event_listResultsValueChanged

    private void btnZoomOutActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnZoomOutActionPerformed
    {//GEN-HEADEREND:event_btnZoomOutActionPerformed
        // Each zoom click changes the size by 25 pixels; updatePreviewSize clamps it and disables
        // a button at either limit.
        updatePreviewSize(-25);
    }//GEN-LAST:event_btnZoomOutActionPerformed

    private void btnZoomInActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnZoomInActionPerformed
    {//GEN-HEADEREND:event_btnZoomInActionPerformed
        updatePreviewSize(25);
    }//GEN-LAST:event_btnZoomInActionPerformed

    private void formWindowClosing(java.awt.event.WindowEvent evt)//GEN-FIRST:event_formWindowClosing
    {//GEN-HEADEREND:event_formWindowClosing
        // The dialog is hidden by the default close behaviour after this runs.
        savePrefs();
    }//GEN-LAST:event_formWindowClosing

    private void btnAllActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnAllActionPerformed
    {//GEN-HEADEREND:event_btnAllActionPerformed
        // The All option stores 3 for the next search.
        searchType = 3;
}//GEN-LAST:event_btnAllActionPerformed
}
