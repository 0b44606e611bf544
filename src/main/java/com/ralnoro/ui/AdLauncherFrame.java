/*
 * Builds and drives the main Swing window: a table of ads, a log tab, a toolbar, a panel of
 * transfers in progress and a login button. Nearly every user action turns the selected table rows
 * into ad objects through the event manager and hands one or more request objects to its queue
 * manager, rather than doing the work here. Check-in requests can carry a follow-up request, so
 * proof, route, final or preflight runs after the check-in. The event manager is the shared source
 * of session permissions, preferences, the ad and application lists and track parameters. After
 * construction, initializeFrame must be called to set up close handling, date sorting and saved
 * window state before the frame is shown.
 */
package com.ralnoro.ui;

import com.apple.eawt.AppEvent;
import com.apple.eawt.AppReOpenedListener;
import com.apple.eawt.Application;
import com.apple.eawt.PreferencesHandler;
import com.apple.eawt.QuitHandler;
import com.apple.eawt.QuitResponse;
import com.ralnoro.net.Ad;
import com.ralnoro.net.LaunchApplication;
import com.ralnoro.net.RouteItem;
import com.ralnoro.net.SessionManager;
import com.ralnoro.net.TrackParams;
import com.ralnoro.net.exception.AdLauncherFrameException;
import com.ralnoro.net.request.AccountInfoRequest;
import com.ralnoro.net.request.AdInfoRequest;
import com.ralnoro.net.request.AdRevisionsRequest;
import com.ralnoro.net.request.BaseRequest;
import com.ralnoro.net.request.CheckInRequest;
import com.ralnoro.net.request.CheckOutRequest;
import com.ralnoro.net.request.CleanupAdFoldersRequest;
import com.ralnoro.net.request.CopyRequest;
import com.ralnoro.net.request.CreateAdRequest;
import com.ralnoro.net.request.ExitRequest;
import com.ralnoro.net.request.LaunchRequest;
import com.ralnoro.net.request.LogOutRequest;
import com.ralnoro.net.request.LoginRequest;
import com.ralnoro.net.request.OpenAdFolderRequest;
import com.ralnoro.net.request.PreflightRequest;
import com.ralnoro.net.request.ProofRequest;
import com.ralnoro.net.request.RefreshRequest;
import com.ralnoro.net.request.ReleaseRequest;
import com.ralnoro.net.request.RouteRequest;
import com.ralnoro.net.request.SyncAdRequest;
import com.ralnoro.util.SCSUtil;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.apache.commons.exec.OS;

/**
 * Also acts as the macOS reopen, preferences and quit handler; initializeFrame registers those
 * callbacks only on Mac.
 */
public class AdLauncherFrame extends javax.swing.JFrame implements AppReOpenedListener, PreferencesHandler, QuitHandler {

  /**
   * Supplies the session, preferences, ad and application lists, track parameters and the request
   * queue; it is assigned after initComponents, which does not use it, and every action reads it.
   */
  private final AdLauncherFrameEventManager eventManager;
  /**
   * Transfer panels currently shown. createAdInTransit and removeAdInTransit keep it in step with
   * the children of adsInTransitPanel, and getAdInTransit searches it by ad id; the constructor
   * wraps it as a synchronized list.
   */
  private final List<AdInTransitPanel> adsInTransit;

  /**
   * Context-menu actions; most delegate to the same handlers as the toolbar buttons, so a menu
   * item and its button act alike on the current table selection.
   */
  private final Action checkInAction = new AbstractAction("Check In") {
    @Override
    public void actionPerformed(ActionEvent e) {
      checkInButtonActionPerformed(e);
    }
  };
  private final Action releaseAction = new AbstractAction("Release") {
    @Override
    public void actionPerformed(ActionEvent e) {
      releaseButtonActionPerformed(e);
    }
  };
  /**
   * Uses only the single selected row, which showAdsTablePopupMenu has just forced to the clicked
   * row; unlike the toolbar check-out, it does not ask for an order id.
   */
  private final Action checkOutAction = new AbstractAction("Check Out") {
    @Override
    public void actionPerformed(ActionEvent e) {
      addToQueue(new CheckOutRequest(getOrderIdOfSelectedRow(), eventManager));
    }
  };
  private final Action openAdFolderAction = new AbstractAction("Open Ad Folder") {
    @Override
    public void actionPerformed(ActionEvent e) {
      openAdFolderButtonActionPerformed(e);
    }
  };
  private final Action launchAction = new AbstractAction("Launch") {
    @Override
    public void actionPerformed(ActionEvent e) {
      launchButtonActionPerformed(e);
    }
  };
  private final Action adInfoAction = new AbstractAction("Ad Info") {
    @Override
    public void actionPerformed(ActionEvent e) {
      adInfoButtonActionPerformed(e);
    }
  };
  private final Action adNotesAction = new AbstractAction("Ad Revisions") {
    @Override
    public void actionPerformed(ActionEvent e) {
      adNotesButtonActionPerformed(e);
    }
  };
  private final Action proofAction = new AbstractAction("Proof Ad") {
    @Override
    public void actionPerformed(ActionEvent e) {
      proofButtonActionPerformed(e);
    }
  };
  private final Action routeAction = new AbstractAction("Route Ad") {
    @Override
    public void actionPerformed(ActionEvent e) {
      routeButtonActionPerformed(e);
    }
  };
  private final Action finalAction = new AbstractAction("Final Ad") {
    @Override
    public void actionPerformed(ActionEvent e) {
      finalButtonActionPerformed(e);
    }
  };
  private final Action syncAction = new AbstractAction("Sync Ad") {
    @Override
    public void actionPerformed(ActionEvent e) {
      syncButtonActionPerformed(e);
    }
  };
  /**
   * Searches art only for the first checked-out ad in the selection; the break stops after one,
   * and nothing happens if none is checked out.
   */
  private final Action searchArtAction = new AbstractAction("Search Art") {
    @Override
    public void actionPerformed(ActionEvent e) {
      for (Ad a : getSelectedAds()) {
        if (a.isCheckedOut()) {
          eventManager.searchArtForAd(a);
          break;
        }
      }
    }
  };
  /**
   * Queues the same request as the File menu Log Out item.
   */
  private final Action logOutAction = new AbstractAction("Log Out") {
    @Override
    public void actionPerformed(ActionEvent e) {
      addToQueue(new LogOutRequest(eventManager));
    }
  };

  /**
   * initComponents runs first so that every widget exists; eventManager is set afterwards, and the
   * actions above read it only when they fire.
   */
  public AdLauncherFrame(AdLauncherFrameEventManager eventManager) {
    super();
    initComponents();
    adsInTransit = Collections.synchronizedList(new ArrayList<AdInTransitPanel>());
    this.eventManager = eventManager;
  }

  /**
   * Matches header text without regard to case, in the table's current view order, so it follows
   * columns the user has dragged. It returns -1 when no header matches; with no break, the last
   * match wins if two headers compare equal.
   */
  private int getAdsTableColumnIndexByName(String name) {
    int index = -1;
    for (int i = 0; i < adsTable.getColumnCount(); ++i) {
      if (adsTable.getColumnName(i).equalsIgnoreCase(name)) {
        index = i;
      }
    }
    return index;
  }

  private void setupAdsTableSorting() {
    // Replaces the sorter that setAutoCreateRowSorter made in initComponents.
    // restoreWindowPreferences later puts the saved sort keys on this sorter, so this method must
    // run first.
    TableRowSorter<TableModel> sorter = new TableRowSorter<>(adsTable.getModel());
    adsTable.setRowSorter(sorter);

    int dateColIdx = getAdsTableColumnIndexByName("Date");
    int deadlineColIdx = getAdsTableColumnIndexByName("Deadline");

    // Date and Deadline cells hold formatted text, which would otherwise sort as strings; parsing
    // both with SCSUtil.unformatDate orders them by time. When either value fails to parse, the
    // failure is logged and the pair is reported as equal.
    Comparator<String> dateStringComparator = new Comparator<String>() {
      @Override
      public int compare(String o1, String o2) {
        try {
          Date d1 = SCSUtil.unformatDate(o1);
          Date d2 = SCSUtil.unformatDate(o2);
          return d1.compareTo(d2);
        } catch (ParseException ex) {
          logMessage("Failed to compare dates\n." + ex.getMessage());
        }
        return 0;
      }
    };

    // Each comparator is attached only if its column was found, so renaming a header away from
    // Date or Deadline falls back to the default ordering for that column.
    if (dateColIdx >= 0) {
      sorter.setComparator(dateColIdx, dateStringComparator);
    }

    if (deadlineColIdx >= 0) {
      sorter.setComparator(deadlineColIdx, dateStringComparator);
    }
  }

  /**
   * Writes the frame bounds, each column's view position and width, and the current sort keys to
   * this package's user preferences node. Column keys embed the header text; the Advertiser
   * column, for example, is stored under col_Advertiser_pos and col_Advertiser_width.
   */
  private void saveWindowPreferences() {
    Preferences guiPrefs = Preferences.userNodeForPackage(AdLauncherFrame.class);
    guiPrefs.putInt("X", getX());
    guiPrefs.putInt("Y", getY());
    guiPrefs.putInt("width", getWidth());
    guiPrefs.putInt("height", getHeight());

    TableColumnModel columnModel = adsTable.getColumnModel();

    // The column model lists columns in view order, so i is where the user currently sees the
    // column; restoreWindowPreferences moves columns back to these indices.
    for (int i = 0; i < columnModel.getColumnCount(); ++i) {
      TableColumn column = columnModel.getColumn(i);
      String colName = (String) column.getHeaderValue();
      guiPrefs.putInt("col_" + colName + "_pos", i);
      guiPrefs.putInt("col_" + colName + "_width", column.getWidth());
    }

    // Sort keys are stored as two parallel lists, one of column indices and one of directions,
    // each serialized to bytes. A serialization failure only skips the sorts, because the bounds
    // and columns above are already stored.
    try {
      ArrayList<Integer> sortCols = new ArrayList<>();
      ArrayList<SortOrder> sortDirs = new ArrayList<>();

      // The column number in a SortKey is a model index, so it stays valid whatever order the
      // columns are dragged into.
      List<? extends RowSorter.SortKey> sortKeys = adsTable.getRowSorter().getSortKeys();

      for (RowSorter.SortKey sortKey : sortKeys) {
        sortCols.add(sortKey.getColumn());
        sortDirs.add(sortKey.getSortOrder());
      }

      guiPrefs.putByteArray("sort_cols", SCSUtil.objectToBytes(sortCols));
      guiPrefs.putByteArray("sort_dirs", SCSUtil.objectToBytes(sortDirs));

    } catch (IOException ex) {
      System.err.println("Failed to serialize sortkeys " + ex.getMessage());
    }
  }

  /**
   * Keeps the restored bounds only when the whole window fits inside one screen's bounds. A window
   * that is partly off-screen, or that straddles two monitors, is centred instead.
   */
  private void checkBounds() {
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    for (GraphicsDevice gd : ge.getScreenDevices()) {
      if (gd.getDefaultConfiguration().getBounds().contains(getBounds())) {
        return;
      }
    }

    logMessage("Saved window coordinates are not visible, reset to default.");
    // A null argument centres the window on the screen.
    this.setLocationRelativeTo(null);
  }

  /**
   * Each saved value defaults to the current one, so on first run the packed size and position
   * from initComponents stay as they are.
   */
  private void restoreWindowPreferences() {
    Preferences guiPrefs = Preferences.userNodeForPackage(AdLauncherFrame.class);
    this.setBounds(guiPrefs.getInt("X", this.getX()), guiPrefs.getInt("Y", this.getY()), guiPrefs.getInt("width", this.getWidth()), guiPrefs.getInt("height", this.getHeight()));

    TableColumnModel columnModel = adsTable.getColumnModel();

    // Checks the freshly restored bounds against the attached screens, so coordinates saved for a
    // display that is no longer present cannot leave the window out of reach.
    checkBounds();

    // 1st pass is to resize
    for (int i = 0; i < columnModel.getColumnCount(); ++i) {
      // Only the preferred width is set; with AUTO_RESIZE_ALL_COLUMNS the table can still stretch
      // or shrink columns to fill its width.
      TableColumn column = columnModel.getColumn(i);
      String colName = (String) column.getHeaderValue();
      int width = guiPrefs.getInt("col_" + colName + "_width", column.getWidth());
      column.setPreferredWidth(width);
    }

    // 2nd pass is to rearrange if necessary: from the left, each position takes the column saved there
    for (int pos = 0; pos < columnModel.getColumnCount(); ++pos) {
      // Scans only from pos onward, because the earlier positions are already settled. A column
      // with no saved position defaults to its current index, so it matches when the scan reaches
      // it. Example: Advertiser is saved at 0 and Order Id at 1. At pos 0, Order Id at index 0
      // does not match, Advertiser at index 1 does and moves to 0. At pos 1, Order Id now sits at
      // index 1 and matches in place.
      for (int i = pos; i < columnModel.getColumnCount(); ++i) {
        TableColumn column = columnModel.getColumn(i);
        String colName = (String) column.getHeaderValue();
        if (guiPrefs.getInt("col_" + colName + "_pos", i) == pos) {
          columnModel.moveColumn(i, pos);
          break;
        }
      }
    }

    // restore sorts
    try {
      // Both arrays must be present; if either is missing, as on first run, the sorter keeps no
      // sort keys.
      byte[] sortColBytes = guiPrefs.getByteArray("sort_cols", null);
      byte[] sortDirBytes = guiPrefs.getByteArray("sort_dirs", null);

      if (sortColBytes != null && sortDirBytes != null) {
        List<RowSorter.SortKey> sortKeys = new ArrayList<>();

        @SuppressWarnings("unchecked")
        ArrayList<Integer> sortCols = (ArrayList<Integer>) SCSUtil.bytesToObject(sortColBytes);

        @SuppressWarnings("unchecked")
        ArrayList<SortOrder> sortDirs = (ArrayList<SortOrder>) SCSUtil.bytesToObject(sortDirBytes);

        // Pairs entries by position and stops at the shorter list, so lists of different lengths
        // drop the unpaired tail instead of failing.
        for (int i = 0; i < sortCols.size() && i < sortDirs.size(); ++i) {
          sortKeys.add(new RowSorter.SortKey(sortCols.get(i), sortDirs.get(i)));
        }

        adsTable.getRowSorter().setSortKeys(sortKeys);
      }
    } catch (Exception ex) {
      // Any failure here, including a bad cast or a saved column index that DefaultRowSorter
      // rejects, is only logged; the window still opens with its restored bounds and columns.
      logMessage("Failed to restore sorts: " + ex.getMessage());
    }
  }

  /**
   * Chooses one of two icons and tooltips by login state. updateButtons calls it, so the button
   * refreshes whenever permissions are re-read.
   */
  private void setLoginStatusButton() {
    if (eventManager.getSessionManager().isLoggedIn()) {
      loginStatusButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icons/user-circle.png")));
      loginStatusButton.setToolTipText("Logged in as " + eventManager.getSessionManager().getFullUserName());
    } else {
      loginStatusButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icons/user.png")));
      loginStatusButton.setToolTipText("Not logged in.  Click to log in.");
    }
  }

  /**
   * Shared close path for the window listener and the macOS quit handler. Window state is written
   * before any check-in or exit request is queued.
   */
  private void exitHandler() {
    saveWindowPreferences();
    checkInAdsAndExit();
  }

  /**
   * Must be called once after construction; it does the setup that needs the event manager and
   * then shows the frame. Order matters: the sorter is built before saved sort keys are applied,
   * and the button states are computed after the restore.
   */
  public void initializeFrame() {
    ArrayList<BufferedImage> imageList = new ArrayList<>();
    String sizes[] = { "16x16", "24x24", "32x32", "48x48", "64x64", "256x256" };
    // Loads every bundled icon size so the platform can choose the best one; a size that fails to
    // read with an IOException is logged and left out of the list.
    for (String size : sizes) {
      String path = "/icons/AdLauncher_" + size + ".png";
      try (InputStream iconStream = getClass().getResourceAsStream(path)) {
        imageList.add(ImageIO.read(iconStream));
      } catch (IOException ex) {
        logMessage("Failed to read in icon from " + path + ex.getMessage());
      }
    }

    this.setIconImages(imageList);

    // Outside macOS the close box must not end the program directly. DO_NOTHING_ON_CLOSE replaces
    // the EXIT_ON_CLOSE set in initComponents, and the listener sends the close through
    // exitHandler.
    if (!OS.isFamilyMac()) {
      this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      this.addWindowListener(new java.awt.event.WindowAdapter() {
        @Override
        public void windowClosing(java.awt.event.WindowEvent evt) {
          exitHandler();
        }
      });
    } else {
      // On macOS closing only hides the window. appReOpened shows it again, and Quit from the
      // application menu reaches handleQuitRequestWith, which runs exitHandler.
      this.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
      Application macApp = Application.getApplication();
      macApp.setQuitHandler(this);
      macApp.setPreferencesHandler(this);
      macApp.addAppEventListener(this);
      // Remove File->Exit
      fileMenu.remove(exitMenuItem);
      // Remove the Edit menu (Preferences)
      menuBar.remove(editMenu);
    }

    setupAdsTableSorting();

    restoreWindowPreferences();
    setLoginStatusButton();
    // updateButtons sets Create Ad from the session permissions. updateToolBar then sets the
    // selection-dependent buttons; with no rows selected yet, all of them start disabled.
    updateButtons();
    updateToolBar();

    this.setVisible(true);
  }

  /**
   * Queues a check-in for every checked-out ad, but only when the preference asks for it and the
   * ad list is not null. The ExitRequest is queued in every case, and it is queued last, after
   * those check-ins.
   */
  private void checkInAdsAndExit() {
    ArrayList<Ad> adList = eventManager.getAdList();
    if (eventManager.getPrefs().getCheckInAllAdsBeforeExit() && adList != null) {
      for (Ad a : adList) {
        if (a.isCheckedOut()) {
          addToQueue(new CheckInRequest(a.getAdId(), a.getOrderId(), eventManager));
        }
      }
    }
    addToQueue(new ExitRequest(eventManager, 0));
  }

  /**
   * All work goes through the event manager's queue; no request is run directly from this class.
   */
  private void addToQueue(BaseRequest req) {
    eventManager.getQueueManager().addToQueue(req);
  }

  /**
   * Rebuilds the table from the given list. Setting the row count to zero first ensures no row
   * from the previous list remains, and a null list leaves the table empty. Values are added in
   * header order, Order Id through Revisions, to match the model's column types, and the toolbar
   * is re-evaluated because the selected rows may be gone.
   */
  public void populateCheckedOutAdsTable(ArrayList<Ad> ads) {
    // make sure we don't have any garbage
    DefaultTableModel model = (DefaultTableModel) adsTable.getModel();
    model.setNumRows(0);

    if (ads != null) {
      for (Ad a : ads) {
        model.addRow(new Object[] { a.getOrderId(), a.getAdvertiser(), a.getSize(), a.getStatus(), a.getFormattedDateTime(), a.getFormattedDeadline(), a.getNumRevisions() });
      }
    }

    updateToolBar();
  }

  /**
   * Shows an information dialog and returns false when SCSUtil.isValidOrderId rejects the id;
   * otherwise returns true.
   */
  private boolean validateOrderId(String orderId) {
    boolean status = true;
    if (!SCSUtil.isValidOrderId(orderId)) {
      JOptionPane.showMessageDialog(this, "Please enter a valid order id.", "Value Required", javax.swing.JOptionPane.INFORMATION_MESSAGE);
      status = false;
    }
    return status;
  }

  /**
   * Prompts for an order id and queues a check-out when checkOut is true, or a copy request for
   * the Download button when it is false. Cancel returns null and nothing is queued. The id is
   * upper-cased with a fixed locale before validation, so typing abc123 is checked and, if valid,
   * sent as ABC123.
   */
  private void getUserSpecifiedAd(boolean checkOut) {
    String orderId = (String) JOptionPane.showInputDialog(this, "Order Id", "Enter An Order Id", JOptionPane.PLAIN_MESSAGE, null, null, "");
    if (orderId == null) {
      return;
    }
    orderId = orderId.toUpperCase(Locale.ENGLISH);
    if (validateOrderId(orderId)) {
      if (checkOut) {
        addToQueue(new CheckOutRequest(orderId, eventManager));
      } else {
        addToQueue(new CopyRequest(orderId, eventManager));
      }
    }
  }

  /**
   * Appends a timestamped line to the Log tab; null or blank messages are dropped and surrounding
   * whitespace is trimmed. The pane is made editable only for the insert, because replaceSelection
   * does not change a non-editable text component. The caret is moved to the end first so the text
   * is appended instead of being placed at the user's cursor.
   */
  public void logMessage(String s) {
    int len = logPane.getDocument().getLength();

    if (s != null && s.trim().length() > 0) {
      s = SCSUtil.formatDatePadded(new Date()) + ":  " + s.trim() + "\n";

      logPane.setEditable(true);
      logPane.setCaretPosition(len);
      logPane.replaceSelection(s);
      logPane.setEditable(false);
    }
  }

  /**
   * Both the inner panel and its scroll pane are revalidated, so the scrollbar reflects the new
   * number of child panels.
   */
  private void repaintAdsInTransitPanel() {
    adsInTransitPanel.revalidate();
    adsInTransitPanel.repaint();
    adsInTransitScrollPane.revalidate();
    adsInTransitScrollPane.repaint();
  }

  /**
   * Returns the first panel whose ad id matches, or null when no panel is shown for that ad.
   */
  public AdInTransitPanel getAdInTransit(int adId) {
    AdInTransitPanel adInTransit = null;
    for (AdInTransitPanel a : adsInTransit) {
      if (a.getAdId() == adId) {
        adInTransit = a;
        break;
      }
    }
    return adInTransit;
  }

  /**
   * Adds the panel to the tracking list and to the visible stack together. This class passes the
   * thread to the panel and does not use it otherwise.
   */
  public void createAdInTransit(int adId, String orderId, Thread thread) throws AdLauncherFrameException {
    AdInTransitPanel ait = new AdInTransitPanel(adId, orderId, thread);
    adsInTransit.add(ait);
    adsInTransitPanel.add(ait);
    repaintAdsInTransitPanel();
  }

  /**
   * Returns true only when a panel for the ad existed and was removed from the list; it repaints
   * even when no panel was found.
   */
  public boolean removeAdInTransit(int adId) {
    boolean status = false;
    AdInTransitPanel ait = getAdInTransit(adId);
    if (ait != null) {
      adsInTransitPanel.remove(ait);
      status = adsInTransit.remove(ait);
    }
    repaintAdsInTransitPanel();
    return status;
  }

  /**
   * An empty creator code selects the application flagged as default; a non-empty one selects the
   * application with that exact creator code. With no break, the last match in the list wins; the
   * result is null when the list is null or nothing matches.
   */
  private LaunchApplication getLaunchApplicationFromList(String creatorCode) {
    LaunchApplication launchApp = null;
    ArrayList<LaunchApplication> appList = eventManager.getAppList();

    if (appList == null) {
      return null;
    }

    for (LaunchApplication app : appList) {
      if ((!creatorCode.isEmpty() && creatorCode.equals(app.getCreatorCode())) ||
          (creatorCode.isEmpty() && app.isDefaultApp())) {
        launchApp = app;
      }
    }

    return launchApp;
  }

  /**
   * Uses the launch application named in preferences; an empty value there selects the default
   * application.
   */
  private LaunchApplication getDefaultLaunchApplication() {
    return getLaunchApplicationFromList(eventManager.getPrefs().getLaunchApplication());
  }

  /**
   * Prefers the application named by the ad's own creator code, and falls back to the preference
   * when the ad has none or when no listed application has that code. Example: an ad whose creator
   * code X is not in the list gets the preferred application instead.
   */
  private LaunchApplication getAdLaunchApplication(Ad ad) {
    String adAppCreator = ad.getAppCreator();
    LaunchApplication app = null;

    if (!adAppCreator.isEmpty()) {
      app = getLaunchApplicationFromList(adAppCreator);
    }

    if (app == null) {
      app = getDefaultLaunchApplication();
    }

    return app;
  }

  /**
   * Maps each selected view row to its order id and looks the ad up through the event manager, in
   * selection order; an empty selection gives an empty list.
   */
  private ArrayList<Ad> getSelectedAds() {
    ArrayList<Ad> ads = new ArrayList<>();

    for (int row : adsTable.getSelectedRows()) {
      ads.add(eventManager.getAdByOrderId(getOrderIdOfRow(row)));
    }

    return ads;
  }

  /**
   * Opens the preferences dialog over this frame with the current preferences, connection profiles
   * and applications, then reads getViewOptionChanged once setVisible returns.
   */
  public void editPreferences() {
    PreferencesDialog dlg = new PreferencesDialog(this, eventManager.getPrefs(), eventManager.getConnectionProfileList(), eventManager.getAppList());
    dlg.setValues();
    dlg.setLocationRelativeTo(this);
    dlg.setVisible(true);

    // refresh if showing options have changed
    if (dlg.getViewOptionChanged()) {
      addToQueue(new RefreshRequest(eventManager));
    }
  }

  /**
   * macOS application-menu Preferences, standing in for the Edit menu that initializeFrame removes
   * on Mac.
   */
  @Override
  public void handlePreferences(AppEvent.PreferencesEvent pe) {
    editPreferences();
  }

  /**
   * Brings back a window that HIDE_ON_CLOSE has hidden when the application is reopened.
   */
  @Override
  public void appReOpened(AppEvent.AppReOpenedEvent aroe) {
    if (!isVisible()) {
      setVisible(true);
    }
  }

  /**
   * A macOS quit goes through the same save-and-exit path that closing the window uses on other
   * platforms.
   */
  @Override
  public void handleQuitRequestWith(AppEvent.QuitEvent qe, QuitResponse qr) {
    exitHandler();
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    tabbedPane = new javax.swing.JTabbedPane();
    adsTab = new javax.swing.JPanel();
    adsPanel = new javax.swing.JScrollPane();
    adsTable = new javax.swing.JTable();
    logPanel = new javax.swing.JScrollPane();
    logPane = new javax.swing.JTextPane();
    tableToolBar = new javax.swing.JToolBar();
    checkOutButton = new javax.swing.JButton();
    downloadButton = new javax.swing.JButton();
    createAdButton = new javax.swing.JButton();
    jSeparator1 = new javax.swing.JToolBar.Separator();
    openAdFolderButton = new javax.swing.JButton();
    launchButton = new javax.swing.JButton();
    adInfoButton = new javax.swing.JButton();
    adNotesButton = new javax.swing.JButton();
    checkInButton = new javax.swing.JButton();
    releaseButton = new javax.swing.JButton();
    routeButton = new javax.swing.JButton();
    proofButton = new javax.swing.JButton();
    finalButton = new javax.swing.JButton();
    syncButton = new javax.swing.JButton();
    jSeparator2 = new javax.swing.JToolBar.Separator();
    refreshButton = new javax.swing.JButton();
    adsInTransitContainerPanel = new javax.swing.JPanel();
    adsInTransitScrollPane = new javax.swing.JScrollPane();
    adsInTransitPanel = new javax.swing.JPanel();
    topRightToolBar = new javax.swing.JToolBar();
    loginStatusButton = new javax.swing.JButton();
    menuBar = new javax.swing.JMenuBar();
    fileMenu = new javax.swing.JMenu();
    cleanupAdFoldersMenuItem = new javax.swing.JMenuItem();
    logOutMenuItem = new javax.swing.JMenuItem();
    exitMenuItem = new javax.swing.JMenuItem();
    editMenu = new javax.swing.JMenu();
    preferencesMenuItem = new javax.swing.JMenuItem();

    // initializeFrame replaces this on every platform, so it is not in effect once the frame is
    // initialized.
    setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
    setTitle("AdLauncher"); // NOI18N
    // The minimum size keeps the toolbar and transfer panel usable; pack and the restored
    // preferences resize the frame later.
    setMinimumSize(new java.awt.Dimension(600, 450));
    setSize(new java.awt.Dimension(900, 575));

    tabbedPane.setMaximumSize(null);
    tabbedPane.setName("tabbedPane"); // NOI18N
    tabbedPane.setOpaque(true);

    adsTab.setName("adsTab"); // NOI18N

    adsPanel.setName("adsPanel"); // NOI18N

    // Creates a default sorter, which setupAdsTableSorting later replaces with one that has date
    // comparators.
    adsTable.setAutoCreateRowSorter(true);
    // An empty model with seven columns. Order Id, Date and Deadline are looked up by header text
    // elsewhere, and every header is used in preference keys, so renaming a header breaks those
    // lookups and drops that column's saved layout.
    adsTable.setModel(new javax.swing.table.DefaultTableModel(
        new Object[][] {

        },
        new String[] {
            "Order Id", "Advertiser", "Size", "Status", "Date", "Deadline", "Revisions"
        }
        ) {
          // Revisions is Integer, which TableRowSorter compares numerically; Date and Deadline
          // rely on the comparators set in setupAdsTableSorting.
          Class[] types = new Class[] {
              java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.Object.class, java.lang.Object.class, java.lang.Integer.class
          };
          // All cells are read-only; the table only displays the ad list that
          // populateCheckedOutAdsTable fills in.
          boolean[] canEdit = new boolean[] {
              false, false, false, false, false, false, false
          };

          @Override
          public Class getColumnClass(int columnIndex) {
            return types[columnIndex];
          }

          @Override
          public boolean isCellEditable(int rowIndex, int columnIndex) {
            return canEdit[columnIndex];
          }
        });
    adsTable.setToolTipText("");
    adsTable.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_ALL_COLUMNS);
    adsTable.setName("adsTable"); // NOI18N
    adsTable.setShowHorizontalLines(false);
    // Press, release and click all go to handlers that refresh the toolbar and test for a popup
    // trigger, because platforms signal the context-menu gesture on different mouse events.
    adsTable.addMouseListener(new java.awt.event.MouseAdapter() {
      @Override
      public void mousePressed(java.awt.event.MouseEvent evt) {
        adsTableMousePressed(evt);
      }
      @Override
      public void mouseReleased(java.awt.event.MouseEvent evt) {
        adsTableMouseReleased(evt);
      }
      @Override
      public void mouseClicked(java.awt.event.MouseEvent evt) {
        adsTableMouseClicked(evt);
      }
    });
    // Selection changes made with the keyboard also refresh the toolbar.
    adsTable.addKeyListener(new java.awt.event.KeyAdapter() {
      @Override
      public void keyReleased(java.awt.event.KeyEvent evt) {
        adsTableKeyReleased(evt);
      }
    });
    adsPanel.setViewportView(adsTable);
    adsTable.getAccessibleContext().setAccessibleDescription("Ads");

    javax.swing.GroupLayout adsTabLayout = new javax.swing.GroupLayout(adsTab);
    adsTab.setLayout(adsTabLayout);
    adsTabLayout.setHorizontalGroup(
        adsTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
        .addComponent(adsPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 867, Short.MAX_VALUE)
        );
    adsTabLayout.setVerticalGroup(
        adsTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
        .addComponent(adsPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 229, Short.MAX_VALUE)
        );

    tabbedPane.addTab("Ads", adsTab);

    logPanel.setName("logPanel"); // NOI18N

    // Read-only to the user; logMessage unlocks it briefly to append.
    logPane.setEditable(false);
    logPane.setName("logPane"); // NOI18N
    logPanel.setViewportView(logPane);

    tabbedPane.addTab("Log", logPanel);

    tableToolBar.setFloatable(false);
    tableToolBar.setRollover(true);
    tableToolBar.setName("tableToolBar"); // NOI18N

    // Check Out asks for an order id instead of using the table selection.
    checkOutButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icons/check_out_ad.png"))); // NOI18N
    checkOutButton.setToolTipText("Check Out Ad...");
    checkOutButton.setName("checkOutButton"); // NOI18N
    checkOutButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        checkOutButtonActionPerformed(evt);
      }
    });
    tableToolBar.add(checkOutButton);

    // Download also asks for an order id, and queues a copy request instead of a check-out.
    downloadButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icons/download_ad.png"))); // NOI18N
    downloadButton.setToolTipText("Download Ad...");
    downloadButton.setName("downloadButton"); // NOI18N
    downloadButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        downloadButtonActionPerformed(evt);
      }
    });
    tableToolBar.add(downloadButton);

    createAdButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icons/create_ad.png"))); // NOI18N
    createAdButton.setToolTipText("Create Ad (Web Browser)");
    createAdButton.setName("createAdButton"); // NOI18N
    createAdButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        createAdButtonActionPerformed(evt);
      }
    });
    tableToolBar.add(createAdButton);

    jSeparator1.setName("jSeparator1"); // NOI18N
    tableToolBar.add(jSeparator1);

    openAdFolderButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icons/open_ad_folder.png"))); // NOI18N
    openAdFolderButton.setToolTipText("Open Ad Folder(s)");
    openAdFolderButton.setName("openAdFolderButton"); // NOI18N
    openAdFolderButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        openAdFolderButtonActionPerformed(evt);
      }
    });
    tableToolBar.add(openAdFolderButton);

    launchButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icons/launch_ad.png"))); // NOI18N
    launchButton.setToolTipText("Launch Ad(s)");
    launchButton.setName("launchButton"); // NOI18N
    launchButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        launchButtonActionPerformed(evt);
      }
    });
    tableToolBar.add(launchButton);

    adInfoButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icons/view_ad_info.png"))); // NOI18N
    adInfoButton.setToolTipText("View Ad Info (Web Browser)");
    adInfoButton.setName("adInfoButton"); // NOI18N
    adInfoButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        adInfoButtonActionPerformed(evt);
      }
    });
    tableToolBar.add(adInfoButton);

    adNotesButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icons/view_ad_revisions.png"))); // NOI18N
    adNotesButton.setToolTipText("View Ad Revisions (Web Browser)");
    adNotesButton.setName("adNotesButton"); // NOI18N
    adNotesButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        adNotesButtonActionPerformed(evt);
      }
    });
    tableToolBar.add(adNotesButton);

    checkInButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icons/check_in_ad.png"))); // NOI18N
    checkInButton.setToolTipText("Check In Ad(s)");
    checkInButton.setName("checkInButton"); // NOI18N
    checkInButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        checkInButtonActionPerformed(evt);
      }
    });
    tableToolBar.add(checkInButton);

    releaseButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icons/release_ad.png"))); // NOI18N
    releaseButton.setToolTipText("Release Ad(s)");
    releaseButton.setName("releaseButton"); // NOI18N
    releaseButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        releaseButtonActionPerformed(evt);
      }
    });
    tableToolBar.add(releaseButton);

    routeButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icons/route_ad.png"))); // NOI18N
    routeButton.setToolTipText("Route Ad(s)...");
    routeButton.setName("routeButton"); // NOI18N
    routeButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        routeButtonActionPerformed(evt);
      }
    });
    tableToolBar.add(routeButton);

    proofButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icons/send_ad_to_proof.png"))); // NOI18N
    proofButton.setToolTipText("Send Ad(s) To Proof");
    proofButton.setName("proofButton"); // NOI18N
    proofButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        proofButtonActionPerformed(evt);
      }
    });
    tableToolBar.add(proofButton);

    finalButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icons/final_ad.png"))); // NOI18N
    finalButton.setToolTipText("Final Ad(s)");
    finalButton.setName("finalButton"); // NOI18N
    finalButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        finalButtonActionPerformed(evt);
      }
    });
    tableToolBar.add(finalButton);

    syncButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icons/sync_ad_folder.png"))); // NOI18N
    syncButton.setToolTipText("Sync Ad Folder(s)");
    syncButton.setName("syncButton"); // NOI18N
    syncButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        syncButtonActionPerformed(evt);
      }
    });
    tableToolBar.add(syncButton);

    jSeparator2.setName("jSeparator2"); // NOI18N
    tableToolBar.add(jSeparator2);

    refreshButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icons/refresh_ad_list.png"))); // NOI18N
    refreshButton.setToolTipText("Refresh Ad List");
    refreshButton.setName("refreshButton"); // NOI18N
    refreshButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        refreshButtonActionPerformed(evt);
      }
    });
    tableToolBar.add(refreshButton);

    adsInTransitContainerPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Ad Transfer Status", javax.swing.border.TitledBorder.CENTER, javax.swing.border.TitledBorder.DEFAULT_POSITION));
    adsInTransitContainerPanel.setMinimumSize(new java.awt.Dimension(575, 160));
    adsInTransitContainerPanel.setName("adsInTransitContainerPanel"); // NOI18N
    adsInTransitContainerPanel.setPreferredSize(new java.awt.Dimension(840, 160));

    adsInTransitScrollPane.setBorder(null);
    adsInTransitScrollPane.setName("adsInTransitScrollPane"); // NOI18N

    adsInTransitPanel.setName("adsInTransitPanel"); // NOI18N
    // Transfer panels stack vertically, one per ad in transit, inside the scroll pane.
    adsInTransitPanel.setLayout(new javax.swing.BoxLayout(adsInTransitPanel, javax.swing.BoxLayout.Y_AXIS));
    adsInTransitScrollPane.setViewportView(adsInTransitPanel);

    javax.swing.GroupLayout adsInTransitContainerPanelLayout = new javax.swing.GroupLayout(adsInTransitContainerPanel);
    adsInTransitContainerPanel.setLayout(adsInTransitContainerPanelLayout);
    adsInTransitContainerPanelLayout.setHorizontalGroup(
        adsInTransitContainerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
        .addComponent(adsInTransitScrollPane)
        );
    adsInTransitContainerPanelLayout.setVerticalGroup(
        adsInTransitContainerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
        .addComponent(adsInTransitScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 136, Short.MAX_VALUE)
        );

    topRightToolBar.setFloatable(false);
    topRightToolBar.setRollover(true);
    topRightToolBar.setName("topRightToolBar"); // NOI18N

    // Starts with the logged-out icon; setLoginStatusButton updates it during initializeFrame.
    loginStatusButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icons/user.png"))); // NOI18N
    loginStatusButton.setToolTipText("");
    loginStatusButton.setName("loginStatusButton"); // NOI18N
    loginStatusButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        loginStatusButtonActionPerformed(evt);
      }
    });
    topRightToolBar.add(loginStatusButton);

    menuBar.setName("menuBar"); // NOI18N

    fileMenu.setText("File");
    fileMenu.setName("fileMenu"); // NOI18N

    cleanupAdFoldersMenuItem.setText("Cleanup Ad Folders");
    cleanupAdFoldersMenuItem.setName("cleanupAdFoldersMenuItem"); // NOI18N
    cleanupAdFoldersMenuItem.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        cleanupAdFoldersMenuItemActionPerformed(evt);
      }
    });
    fileMenu.add(cleanupAdFoldersMenuItem);

    logOutMenuItem.setText("Log Out");
    logOutMenuItem.setName("logOutMenuItem"); // NOI18N
    logOutMenuItem.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        logOutMenuItemActionPerformed(evt);
      }
    });
    fileMenu.add(logOutMenuItem);

    // Exit is used only outside macOS; initializeFrame removes it on Mac.
    exitMenuItem.setText("Exit");
    exitMenuItem.setName("exitMenuItem"); // NOI18N
    exitMenuItem.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        exitMenuItemActionPerformed(evt);
      }
    });
    fileMenu.add(exitMenuItem);

    menuBar.add(fileMenu);

    // The Edit menu holds only Preferences, and initializeFrame removes it on macOS.
    editMenu.setText("Edit");
    editMenu.setName("editMenu"); // NOI18N

    preferencesMenuItem.setText("Preferences...");
    preferencesMenuItem.setName("preferencesMenuItem"); // NOI18N
    preferencesMenuItem.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        preferencesMenuItemActionPerformed(evt);
      }
    });
    editMenu.add(preferencesMenuItem);

    menuBar.add(editMenu);

    setJMenuBar(menuBar);

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    layout.setHorizontalGroup(
        layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
        .addGroup(layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                        .addComponent(adsInTransitContainerPanel, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 888, Short.MAX_VALUE)
                        .addComponent(tabbedPane, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addGroup(layout.createSequentialGroup()
                    .addComponent(tableToolBar, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(topRightToolBar, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))).addContainerGap())
        );
    layout.setVerticalGroup(
        layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
        .addGroup(layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                .addComponent(tableToolBar, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(topRightToolBar, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addGap(61, 61, 61)
            .addComponent(tabbedPane, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGap(18, 18, 18)
            .addComponent(adsInTransitContainerPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addContainerGap())
        );

    // pack resizes the frame to its preferred layout size, replacing the setSize above;
    // restoreWindowPreferences then applies any saved bounds.
    pack();
  }// </editor-fold>//GEN-END:initComponents

  /**
   * Performs the same steps as exitHandler: save window state, then queue the check-ins and the
   * exit request.
   */
  private void exitMenuItemActionPerformed(ActionEvent evt) { // GEN-FIRST:event_exitMenuItemActionPerformed
    saveWindowPreferences();
    checkInAdsAndExit();
  }// GEN-LAST:event_exitMenuItemActionPerformed

  private void preferencesMenuItemActionPerformed(ActionEvent evt) { // GEN-FIRST:event_preferencesMenuItemActionPerformed
    editPreferences();
  }// GEN-LAST:event_preferencesMenuItemActionPerformed

  /**
   * Create Ad depends on a session permission rather than on the selection, so it is refreshed
   * here when the session changes, together with the login button.
   */
  public void updateButtons() {
    createAdButton.setEnabled(eventManager.getSessionManager().canCreateTrackAds());
    setLoginStatusButton();
  }

  private void checkOutButtonActionPerformed(java.awt.event.ActionEvent evt) { // GEN-FIRST:event_checkOutButtonActionPerformed
    getUserSpecifiedAd(true);
  }// GEN-LAST:event_checkOutButtonActionPerformed

  /**
   * Only checked-out ads are checked in; other ads in the selection are skipped without notice.
   */
  private void checkInButtonActionPerformed(java.awt.event.ActionEvent evt) { // GEN-FIRST:event_checkInButtonActionPerformed
    for (Ad a : getSelectedAds()) {
      if (a.isCheckedOut()) {
        addToQueue(new CheckInRequest(a.getAdId(), a.getOrderId(), eventManager));
      }
    }
  }// GEN-LAST:event_checkInButtonActionPerformed

  /**
   * Releases only checked-out ads; each request carries both the ad id and the order id.
   */
  private void releaseButtonActionPerformed(java.awt.event.ActionEvent evt) { // GEN-FIRST:event_releaseButtonActionPerformed
    for (Ad a : getSelectedAds()) {
      if (a.isCheckedOut()) {
        addToQueue(new ReleaseRequest(a.getAdId(), a.getOrderId(), eventManager));
      }
    }
  }// GEN-LAST:event_releaseButtonActionPerformed

  private void downloadButtonActionPerformed(java.awt.event.ActionEvent evt) { // GEN-FIRST:event_downloadButtonActionPerformed
    getUserSpecifiedAd(false);
  }// GEN-LAST:event_downloadButtonActionPerformed


  /**
   * Launches each checked-out selected ad with the application chosen from its own creator code
   * or, failing that, from preferences.
   */
  private void launchButtonActionPerformed(java.awt.event.ActionEvent evt) { // GEN-FIRST:event_launchButtonActionPerformed
    for (Ad a : getSelectedAds()) {
      if (a.isCheckedOut()) {
        addToQueue(new LaunchRequest(a, getAdLaunchApplication(a), eventManager));
      }
    }
  }// GEN-LAST:event_launchButtonActionPerformed

  /**
   * Queued for every selected ad, whether checked out or not.
   */
  private void adInfoButtonActionPerformed(java.awt.event.ActionEvent evt) { // GEN-FIRST:event_adInfoButtonActionPerformed
    for (Ad a : getSelectedAds()) {
      addToQueue(new AdInfoRequest(a.getAdId(), a.getOrderId(), eventManager));
    }
  }// GEN-LAST:event_adInfoButtonActionPerformed

  /**
   * updateToolBar enables this button when even one selected ad qualifies, so the ads that do not
   * qualify are filtered out here.
   */
  private void adNotesButtonActionPerformed(java.awt.event.ActionEvent evt) { // GEN-FIRST:event_adNotesButtonActionPerformed
    for (Ad a : getSelectedAds()) {
      if (a.hasInternalMarkup() || a.getNumRevisions() > 0) { // skip ads with no revisions or internal markup
        addToQueue(new AdRevisionsRequest(a.getAdId(), a.getOrderId(), eventManager));
      }
    }
  }// GEN-LAST:event_adNotesButtonActionPerformed

  /**
   * Asks the queue to reload the ad list.
   */
  private void refreshButtonActionPerformed(java.awt.event.ActionEvent evt) { // GEN-FIRST:event_refreshButtonActionPerformed
    addToQueue(new RefreshRequest(eventManager));
  }// GEN-LAST:event_refreshButtonActionPerformed

  /**
   * The row is a view index, as getValueAt expects, and the column is found by header text, so
   * sorting and dragging columns do not matter. Upper-casing with Locale.ENGLISH makes the result
   * independent of the system locale.
   */
  private String getOrderIdOfRow(int row) {
    return adsTable.getValueAt(row, getAdsTableColumnIndexByName("Order Id")).toString().toUpperCase(Locale.ENGLISH);
  }

  /**
   * getSelectedRow gives the lowest selected view row.
   */
  private String getOrderIdOfSelectedRow() {
    return getOrderIdOfRow(adsTable.getSelectedRow());
  }


  /**
   * Sets each toolbar button from the current selection and session permissions. Ad Info needs
   * only a selection. Release, Check In, Open Folder, Launch and Sync need every selected ad to be
   * checked out. Ad Revisions needs at least one ad with revisions or internal markup. Proof,
   * Route and Final need a selection plus the permission. Example: two ads selected, one checked
   * out and the other not but with two revisions: Release is off and Ad Revisions is on.
   */
  private void updateToolBar() {
    SessionManager sessionManager = eventManager.getSessionManager();

    boolean adsSelected = adsTable.getSelectedRowCount() > 0;
    boolean allowAdInfo = adsSelected;
    boolean allowRelease = adsSelected;
    boolean allowCheckIn = adsSelected;
    boolean allowOpenAdFolder = adsSelected;
    boolean allowLaunch = adsSelected;
    // Starts false and any qualifying ad switches it on, unlike the flags above, which start true
    // and are cleared by any ad that fails.
    boolean allowViewAdNotes = false;
    // These flags ignore checkout state, because their handlers check in checked-out ads first and
    // act directly on the rest.
    boolean allowProof = adsSelected && sessionManager.canProofAds();
    boolean allowRoute = adsSelected && sessionManager.canRouteAds();
    boolean allowFinal = adsSelected && sessionManager.canFinalAds();
    boolean allowSyncAd = adsSelected;

    for (Ad a : getSelectedAds()) { // if all aren't requisite condition then keep disabled
      allowRelease = allowRelease && a.isCheckedOut();
      allowCheckIn = allowCheckIn && a.isCheckedOut();
      allowOpenAdFolder = allowOpenAdFolder && a.isCheckedOut();
      allowLaunch = allowLaunch && a.isCheckedOut();

      // if any have them then enable
      allowViewAdNotes = allowViewAdNotes || a.getNumRevisions() > 0 || a.hasInternalMarkup();
      allowSyncAd = allowSyncAd && a.isCheckedOut();
    }

    adInfoButton.setEnabled(allowAdInfo);
    releaseButton.setEnabled(allowRelease);
    checkInButton.setEnabled(allowCheckIn);
    openAdFolderButton.setEnabled(allowOpenAdFolder);
    launchButton.setEnabled(allowLaunch);

    adNotesButton.setEnabled(allowViewAdNotes);

    proofButton.setEnabled(allowProof);
    routeButton.setEnabled(allowRoute);
    finalButton.setEnabled(allowFinal);
    syncButton.setEnabled(allowSyncAd);
  }

  /**
   * Builds a new context menu for the clicked row each time. That row is selected alone first, so
   * the shared actions act on it.
   */
  private void showAdsTablePopupMenu(java.awt.event.MouseEvent evt) {
    SessionManager sessionManager = eventManager.getSessionManager();
    ArrayList<LaunchApplication> appList = eventManager.getAppList();
    java.awt.Point p = evt.getPoint();
    int row = adsTable.rowAtPoint(p);
    JPopupMenu popupMenu = new JPopupMenu();
    ListSelectionModel model = adsTable.getSelectionModel();

    model.setSelectionInterval(row, row); // make this the only selected row

    // The ad is looked up by the clicked row's order id; every menu choice below depends on its
    // checkout state and revision data.
    final Ad a = eventManager.getAdByOrderId(getOrderIdOfRow(row));
    final String adLocation = eventManager.getPrefs().getAdLocation();
    JMenuItem launchItem;

    if (a.isCheckedOut()) {
      popupMenu.add(new JMenuItem(openAdFolderAction));
    }

    // A single launch item is used when the ad has a main component at the ad location or only one
    // application is configured. Otherwise a submenu lists each application by description, and
    // each entry launches with that application directly instead of through
    // getAdLaunchApplication.
    if (a.isCheckedOut() && (a.hasMainComp(adLocation) || appList.size() == 1)) {
      popupMenu.add(new JMenuItem(launchAction));
    } else if (a.isCheckedOut()) {
      JMenu launchMenu = new JMenu(launchAction);

      for (final LaunchApplication app : appList) {
        // Each item captures its own app, so choosing it queues a launch with exactly that
        // application.
        launchItem = new JMenuItem(new AbstractAction() {
          @Override
          public void actionPerformed(ActionEvent e) {
            addToQueue(new LaunchRequest(a, app, eventManager));
          }
        });
        launchItem.setText(app.getAppDescription());
        launchMenu.add(launchItem);
      }
      popupMenu.add(launchMenu);
    }

    popupMenu.add(new JMenuItem(adInfoAction));

    // Same rule the toolbar uses for the Ad Revisions button.
    if (a.getNumRevisions() > 0 || a.hasInternalMarkup()) {
      popupMenu.add(new JMenuItem(adNotesAction));
    }

    // Checked-out ads offer Check In and Release; other ads offer Check Out of this row's order
    // id.
    if (a.isCheckedOut()) {
      popupMenu.add(new JMenuItem(checkInAction));
      popupMenu.add(new JMenuItem(releaseAction));
    } else {
      popupMenu.add(new JMenuItem(checkOutAction));
    }

    // Services
    if (sessionManager.canRouteAds()) {
      popupMenu.add(new JMenuItem(routeAction));
    }
    if (sessionManager.canProofAds()) {
      popupMenu.add(new JMenuItem(proofAction));
    }
    if (sessionManager.canFinalAds()) {
      popupMenu.add(new JMenuItem(finalAction));
    }

    // Only applicable to checked out ads
    if (a.isCheckedOut()) {
      popupMenu.add(new JMenuItem(syncAction));

      // Search Art appears only when the track parameters name a non-empty artwork directory.
      if (!eventManager.getTrackParams().getArtworkDirectory().equals("")) {
        popupMenu.add(new JMenuItem(searchArtAction));
      }
    }

    popupMenu.show(evt.getComponent(), evt.getX(), evt.getY());

    // The selection was changed above, so the button states are recomputed.
    updateToolBar();
  }

  /**
   * isPopupTrigger is tested on press, release and click alike, and whichever event the platform
   * marks builds the menu.
   */
  private void adsTableMouseClicked(java.awt.event.MouseEvent evt) { // GEN-FIRST:event_adsTableMouseClicked

    updateToolBar();

    if (evt.isPopupTrigger()) {
      showAdsTablePopupMenu(evt);
    }
  }// GEN-LAST:event_adsTableMouseClicked

  /**
   * The button is enabled only with the permission checked in updateButtons; the request itself
   * goes through the queue.
   */
  private void createAdButtonActionPerformed(java.awt.event.ActionEvent evt) { // GEN-FIRST:event_createAdButtonActionPerformed
    addToQueue(new CreateAdRequest(eventManager));
  }// GEN-LAST:event_createAdButtonActionPerformed

  /**
   * Queued for every selected ad without testing checkout; the toolbar enables the button only
   * when all selected ads are checked out, and the context menu offers it only for a checked-out
   * row.
   */
  private void openAdFolderButtonActionPerformed(java.awt.event.ActionEvent evt) { // GEN-FIRST:event_openAdFolderButtonActionPerformed
    for (Ad a : getSelectedAds()) {
      addToQueue(new OpenAdFolderRequest(a.getAdId(), a.getOrderId(), eventManager));
    }
  }// GEN-LAST:event_openAdFolderButtonActionPerformed

  /**
   * Arrow keys and similar keys change the selection without mouse events, so the toolbar is
   * refreshed on key release as well.
   */
  private void adsTableKeyReleased(java.awt.event.KeyEvent evt) { // GEN-FIRST:event_adsTableKeyReleased
    updateToolBar();
  }// GEN-LAST:event_adsTableKeyReleased

  /**
   * Like Open Ad Folder, this queues a request for each selected ad without testing checkout; the
   * enabling rule is in updateToolBar.
   */
  private void syncButtonActionPerformed(java.awt.event.ActionEvent evt) { // GEN-FIRST:event_syncButtonActionPerformed
    for (Ad a : getSelectedAds()) {
      addToQueue(new SyncAdRequest(a.getAdId(), a.getOrderId(), eventManager));
    }
  }// GEN-LAST:event_syncButtonActionPerformed

  /**
   * The toolbar is updated before the popup check, so a plain click that changes the selection
   * leaves the correct buttons enabled.
   */
  private void adsTableMousePressed(java.awt.event.MouseEvent evt) { // GEN-FIRST:event_adsTableMousePressed

    updateToolBar();

    if (evt.isPopupTrigger()) {
      showAdsTablePopupMenu(evt);
    }
  }// GEN-LAST:event_adsTableMousePressed

  private void adsTableMouseReleased(java.awt.event.MouseEvent evt) { // GEN-FIRST:event_adsTableMouseReleased

    updateToolBar();

    if (evt.isPopupTrigger()) {
      showAdsTablePopupMenu(evt);
    }
  }// GEN-LAST:event_adsTableMouseReleased

  /**
   * A failure while building or queuing the request is written to the log rather than shown in a
   * dialog.
   */
  private void logOutMenuItemActionPerformed(ActionEvent evt) { // GEN-FIRST:event_logOutMenuItemActionPerformed
    try {
      addToQueue(new LogOutRequest(eventManager));
    } catch (Exception ex) {
      logMessage(ex.getMessage());
    }
  }// GEN-LAST:event_logOutMenuItemActionPerformed

  /**
   * When logged out, the button queues a login. When logged in, it shows a menu with the user's
   * name and id as a disabled heading, followed by Account Settings and Log Out.
   */
  private void loginStatusButtonActionPerformed(ActionEvent evt) {
    if (!eventManager.getSessionManager().isLoggedIn()) {
      try {
        addToQueue(new LoginRequest(eventManager, null));
      } catch (Exception ex) {
        logMessage("Login error: " + ex.getMessage());
      }
    } else {
      JMenuItem userItem;
      JLabel userLabel;
      JPopupMenu popupMenu = new JPopupMenu("My Title");
      userItem = new JMenuItem(new AbstractAction("Account Settings") {
        @Override
        public void actionPerformed(ActionEvent e) {
          addToQueue(new AccountInfoRequest(eventManager));
        }
      });

      // The position is relative to this frame and is where the menu opens.
      Point mousePos = this.getMousePosition();

      // bail if the mouse is not over the frame
      if (mousePos == null) {
        return;
      }

      // The label is added disabled, so it serves as a heading and cannot be chosen.
      userLabel = new JLabel(eventManager.getSessionManager().getFullUserName() + " (" + eventManager.getSessionManager().getUserId() + ")");
      userLabel.setAlignmentX(0.5f);
      popupMenu.add(userLabel).setEnabled(false);
      popupMenu.addSeparator();
      popupMenu.add(userItem);
      popupMenu.add(new JMenuItem(logOutAction));
      popupMenu.show(this, mousePos.x, mousePos.y);
    }
  }

  /**
   * For each selected checked-out ad, a check-in is queued first and the proof or preflight runs
   * as its next request; an ad that is not checked out is proofed directly. Preflight replaces the
   * plain proof only when the ad is checked out, preflights are configured and the track
   * parameters ask for preflight on proof.
   */
  private void proofButtonActionPerformed(ActionEvent evt) {
    for (Ad a : getSelectedAds()) {
      TrackParams trackParams = eventManager.getTrackParams();
      BaseRequest nextReq;

      if (a.isCheckedOut() && eventManager.getPreflightsConfigured() && trackParams.getPreflightOnProof()) {
        // The preflight is tagged with PROOF as its post-import action in place of a separate
        // proof request.
        nextReq = new PreflightRequest(a.getAdId(), a.getOrderId(), eventManager);
        ((PreflightRequest) nextReq).setPostImportAction("PROOF");
      } else {
        nextReq = new ProofRequest(a.getAdId(), a.getOrderId(), eventManager);
      }

      // Chaining through setNextRequest keeps the step behind the check-in, instead of queuing the
      // two independently.
      if (a.isCheckedOut()) {
        CheckInRequest checkInRequest = new CheckInRequest(a.getAdId(), a.getOrderId(), eventManager);
        checkInRequest.setNextRequest(nextReq);
        addToQueue(checkInRequest);
      } else {
        addToQueue(nextReq);
      }
    }
  }

  /**
   * Asks once for a route type and target, then applies that target to every selected ad.
   */
  private void routeButtonActionPerformed(java.awt.event.ActionEvent evt) {
    RouteDialog routeDialog = new RouteDialog(this, true, eventManager.getRouteLocations());
    routeDialog.setLocationRelativeTo(this);
    routeDialog.setVisible(true);  // blocking

    if (!routeDialog.userConfirmed()) {
      return;
    }

    RouteRequest.RouteType routeType;
    String selectedRouteType = routeDialog.getRouteType();

    // The dialog's text is mapped to the RouteType enum; any other value shows an error, and
    // nothing is queued for any ad.
    if (selectedRouteType.equals("Station")) {
      routeType = RouteRequest.RouteType.STATION;
    } else if (selectedRouteType.equals("Group")) {
      routeType = RouteRequest.RouteType.GROUP;
    } else if (selectedRouteType.equals("User")) {
      routeType = RouteRequest.RouteType.USER;
    } else {
      JOptionPane.showMessageDialog(this, "Invalid route type.", "Error", JOptionPane.ERROR_MESSAGE);
      logMessage("Invalid route type");
      return;
    }

    // The target id from the chosen route item is shared by all the ads below.
    RouteItem routeItem = routeDialog.getRouteTo();
    String routeId = routeItem.getId();
    TrackParams trackParams = eventManager.getTrackParams();

    for (Ad a : getSelectedAds()) {
      BaseRequest nextReq;

      // A preflight tagged ROUTE replaces the route request under the same three conditions as for
      // proof, but using the route flag of the track parameters.
      if (eventManager.getPreflightsConfigured() && a.isCheckedOut() && trackParams.getPreflightOnRoute()) {
        nextReq = new PreflightRequest(a.getAdId(), a.getOrderId(), eventManager);
        ((PreflightRequest) nextReq).setPostImportAction("ROUTE");

        // If the route target cannot be set, the error is shown and logged and only this ad is
        // skipped; the loop continues with the rest.
        try {
          ((PreflightRequest) nextReq).setRouteTarget(routeType, routeId);
        } catch (Exception ex) {
          JOptionPane.showMessageDialog(this, ex.getMessage(), "Failed To Route", JOptionPane.ERROR_MESSAGE);
          logMessage(ex.getMessage());
          continue;
        }
      } else {
        nextReq = new RouteRequest(a.getAdId(), a.getOrderId(), routeType, routeId, true, false, eventManager);
      }

      if (a.isCheckedOut()) {
        CheckInRequest checkInRequest = new CheckInRequest(a.getAdId(), a.getOrderId(), eventManager);
        checkInRequest.setNextRequest(nextReq);
        addToQueue(checkInRequest);
      } else {
        addToQueue(nextReq);
      }
    }
  }

  /**
   * Follows the same flow as proof: checked-out ads are checked in first with the next step
   * chained, and a preflight tagged FINAL is used when preflights are configured and requested for
   * final.
   */
  private void finalButtonActionPerformed(java.awt.event.ActionEvent evt) {
    TrackParams trackParams = eventManager.getTrackParams();

    for (Ad a : getSelectedAds()) {
      BaseRequest nextReq;

      if (a.isCheckedOut() && eventManager.getPreflightsConfigured() && trackParams.getPreflightOnFinal()) {
        nextReq = new PreflightRequest(a.getAdId(), a.getOrderId(), eventManager);
        ((PreflightRequest) nextReq).setPostImportAction("FINAL");
      } else {
        // Final is sent as a RouteRequest with no route type or target; it differs from a route by
        // its last boolean flag.
        nextReq = new RouteRequest(a.getAdId(), a.getOrderId(), null, "", true, true, eventManager);
      }

      if (a.isCheckedOut()) {
        CheckInRequest checkInRequest = new CheckInRequest(a.getAdId(), a.getOrderId(), eventManager);
        checkInRequest.setNextRequest(nextReq);
        addToQueue(checkInRequest);
      } else {
        addToQueue(nextReq);
      }
    }
  }

  /**
   * Goes straight to the queue manager, the same path addToQueue uses.
   */
  private void cleanupAdFoldersMenuItemActionPerformed(ActionEvent evt) { // GEN-FIRST:event_cleanupAdFoldersMenuItemActionPerformed
    eventManager.getQueueManager().addToQueue(new CleanupAdFoldersRequest(eventManager));
  }// GEN-LAST:event_cleanupAdFoldersMenuItemActionPerformed

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JButton adInfoButton;
  private javax.swing.JButton adNotesButton;
  private javax.swing.JScrollPane adsPanel;
  /**
   * Vertical stack of transfer panels; it must stay in step with adsInTransit.
   */
  private javax.swing.JPanel adsInTransitPanel;
  private javax.swing.JPanel adsInTransitContainerPanel;
  private javax.swing.JScrollPane adsInTransitScrollPane;
  /**
   * Main ads table; its header texts key the saved layout, and its view rows map to ads by order
   * id.
   */
  private javax.swing.JTable adsTable;
  private javax.swing.JPanel adsTab;
  private javax.swing.JButton checkInButton;
  private javax.swing.JButton checkOutButton;
  private javax.swing.JMenuItem cleanupAdFoldersMenuItem;
  private javax.swing.JButton createAdButton;
  private javax.swing.JButton downloadButton;
  private javax.swing.JMenu editMenu;
  private javax.swing.JMenuItem exitMenuItem;
  private javax.swing.JMenu fileMenu;
  private javax.swing.JButton finalButton;
  private javax.swing.JToolBar.Separator jSeparator1;
  private javax.swing.JToolBar.Separator jSeparator2;
  private javax.swing.JButton launchButton;
  private javax.swing.JMenuItem logOutMenuItem;
  /**
   * Log output, appended to only through logMessage.
   */
  private javax.swing.JTextPane logPane;
  private javax.swing.JScrollPane logPanel;
  private javax.swing.JButton loginStatusButton;
  private javax.swing.JMenuBar menuBar;
  private javax.swing.JButton openAdFolderButton;
  private javax.swing.JMenuItem preferencesMenuItem;
  private javax.swing.JButton proofButton;
  private javax.swing.JButton refreshButton;
  private javax.swing.JButton releaseButton;
  private javax.swing.JButton routeButton;
  private javax.swing.JButton syncButton;
  private javax.swing.JTabbedPane tabbedPane;
  private javax.swing.JToolBar tableToolBar;
  private javax.swing.JToolBar topRightToolBar;
  // End of variables declaration//GEN-END:variables
}
