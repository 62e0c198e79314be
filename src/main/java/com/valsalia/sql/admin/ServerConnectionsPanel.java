/*
 * Shows the connections of one service in a sortable table. Selecting a connection fills three
 * tabs: its current SQL, its access tables with their record locks, and its physical tables with
 * their result rows and file path and size. Transaction callbacks refresh the server table, the
 * SQL text or the table lists. Each refresh method takes its selection listener off while it
 * rebuilds the model. It then selects again the previous item, matched by connection id or by
 * display text. Popup menu actions terminate a connection, close a table, close a physical table
 * or release a record lock, and report failures through showError.
 */
package com.valsalia.sql.admin;

import com.valsalia.concurrent.BlockLock;
import com.valsalia.sql.StatementHandle;
import com.valsalia.sql.common.ConnectionContext;
import com.valsalia.sql.common.EntryItem;
import com.valsalia.sql.common.RecordLock;
import com.valsalia.sql.common.TableAccess;
import com.valsalia.sql.common.Transaction;
import com.valsalia.swing.data.ResultTable;
import com.valsalia.swing.data.ResultTableModel;
import com.valsalia.swing.util.PopupMenuSupport;
import com.valsalia.swing.util.TableSorter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class ServerConnectionsPanel extends DetailPanel {
  /**
   * Every message rebuilds the whole server table; the message code is not examined.
   */
  protected void onConnectionsChanged(int message, Transaction arg) {
    refreshServerTable();
  }

  protected void onSqlTextChanged(int message, Transaction arg) {
    // Only message 202 about the connection selected right now replaces the SQL text. The test
    // compares object identity.
    if (message == 202 &&
        arg == getSelectedConnection()) {
      sqlArea.setText(((ConnectionContext)arg).getCurrentSql());
    }
  }

  protected void onSelectedConnectionChanged(int message, Transaction arg) {
    // A remote admin's mirror is a TableAccess; an engine connection reports its session table,
    // whose parent is the connection.
    ConnectionContext session = arg instanceof TableAccess ? ((TableAccess)arg).getSession()
        : (ConnectionContext)((EntryItem)arg).getParent();
    // Updates for connections other than the selected one are dropped, so the detail tabs always
    // belong to the selected row.
    if(session!=getSelectedConnection())
    return;
    refreshAccessTables(session);
    refreshPhysicalTables(session);
  }

  protected JLabel getTitleLabel() {
    return titleLabel;
  }

  /**
   * A new sorter is built on every refreshServerTable, and the table header is bound to it again
   * each time.
   */
  TableSorter serverSorter = null;

  /**
   * The listeners are kept in fields so the refresh methods can remove and then add back the same
   * instances around a model rebuild.
   */
  ListSelectionListener serverSelectionListener = new ListSelectionListener() {
    public void valueChanged(ListSelectionEvent e) {
      onServerSelectionChanged();
    }
  };
  /**
   * accessTableList also gets a second, permanent listener in initComponents that calls
   * showAccessTableData.
   */
  ListSelectionListener tableSelectionListener = new ListSelectionListener() {
    public void valueChanged(ListSelectionEvent e) {
      showAccessTableData(e);
    }
  };
  ListSelectionListener physicalTableSelectionListener = new ListSelectionListener() {
    public void valueChanged(ListSelectionEvent e) {
      showPhysicalTableData(e);
    }
  };

  DefaultListModel accessTableListModel = new DefaultListModel();
  DefaultListModel physicalTableListModel = new DefaultListModel();

  /**
   * initComponents must run first, since it creates every component set up below.
   */
  public ServerConnectionsPanel() {
    super();
    initComponents();
    serverTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    accessTableList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    physicalTableList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    physicalTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    accessTableList.setModel(accessTableListModel);
    physicalTableList.setModel(physicalTableListModel);
    PopupMenuSupport.attachPopup(serverTable, serverPopup);
    PopupMenuSupport.attachPopup(accessTableList, accessListPopup);
    PopupMenuSupport.attachPopup(physicalTableList, physicalListPopup);
    PopupMenuSupport.attachPopup(physicalTable, recordLockPopup);
    serverTable.setAutoResizeMode(serverTable.AUTO_RESIZE_NEXT_COLUMN);
  }

  private void clearDetails() {
    sqlArea.setText("");
    accessTableListModel.clear();
    accessTable.setModel(new DefaultTableModel());
    physicalTableListModel.clear();
    physicalTable.setModel(new DefaultTableModel());
    filePathLabel.setText("");
    filePathLabel.setToolTipText("");
    fileSizeLabel.setText("");
  }

  private void refreshServerTable() {
    // -10000000 means nothing was selected; any negative id skips the selection step further down.
    int row = this.serverTable.getSelectedRow();
    int id = -10000000;
    if (row >= 0) {
      id = Integer.parseInt(this.serverTable.getValueAt(row, 0).toString());
    }
    // The listener is taken off so that swapping in the new model does not call
    // onServerSelectionChanged while the table is half rebuilt.
    this.serverTable.getSelectionModel().removeListSelectionListener(
        serverSelectionListener);
    ConnectionTableModel model = new ConnectionTableModel(new ServiceConnections(service),
                                                        connectionColumns);
    serverSorter = new TableSorter(model);
    this.serverTable.setModel(serverSorter);
    serverSorter.setTableHeader(this.serverTable.getTableHeader());
    this.serverTable.getSelectionModel().addListSelectionListener(
        serverSelectionListener);
    // Looks for the new row of the previously selected id. For example, if id 7 was at row 2 and
    // is now at row 0, row 0 is selected. If id 7 is gone and two rows remain, row stays 2: 2 > 2
    // fails, 2 > 1 holds, so row 1 is selected.
    for (int i = 0; i < this.serverTable.getRowCount(); ++i) {
      if (Integer.parseInt(this.serverTable.getValueAt(i, 0).toString()) == id) {
        row = i;
        break;
      }
    }
    // The details are cleared before the row is selected again; the selection then fires
    // serverSelectionListener, which fills the tabs anew.
    clearDetails();
    if (this.serverTable.getRowCount() == 0 || id<0)
      return;
    if (this.serverTable.getRowCount() > row)
      this.serverTable.addRowSelectionInterval(row, row);
    else if (this.serverTable.getRowCount() > (row - 1))
      this.serverTable.addRowSelectionInterval(row - 1, row - 1);
    else if (this.serverTable.getRowCount() > 0)
      this.serverTable.addRowSelectionInterval(0, 0);
  }

  /**
   * The id is read from column 0 of the view row, so the lookup is correct however the sorter has
   * ordered the rows.
   */
  private ConnectionContext getSelectedConnection() {
    int row = serverTable.getSelectedRow();
    if (row < 0)
      return null;
    int id = Integer.parseInt(serverTable.getValueAt(row, 0).toString());
    return service.getConnection(id);
  }

  /**
   * An empty selection clears every tab. Otherwise all three tabs are reloaded from the chosen
   * session.
   */
  private void onServerSelectionChanged() {
    ConnectionContext session = getSelectedConnection();
    if (session == null) {
      clearDetails();
      return;
    }

    sqlArea.setText(session.getCurrentSql());
    refreshAccessTables(session);
    refreshPhysicalTables(session);
  }

  private void refreshPhysicalTables(ConnectionContext session) {
    // The old index and display text are read before the model is cleared, because the text is
    // used to find the same entry in the rebuilt list.
    int index = physicalTableList.getSelectedIndex();
    Object item = physicalTableList.getSelectedValue();
    physicalTableList.removeListSelectionListener(physicalTableSelectionListener);
    physicalTableListModel.clear();
    filePathLabel.setText("");
    filePathLabel.setToolTipText("");
    fileSizeLabel.setText("");
    physicalTable.setModel(new DefaultTableModel());

    Vector tables = session.getPhysicalTables();
    for (int n = 0; n < tables.size(); ++n) {
      StatementHandle stmt = (StatementHandle) tables.elementAt(n);
      // The display text is the SQL text followed by the statement name in parentheses. Only an
      // exact text match moves the selection to the new index.
      String itemString = stmt.getSqlText() + "(" +
          stmt.getName() + ")";
      if (itemString.equals(item)) {
        index = n;
      }
      physicalTableListModel.addElement(itemString);
    }
    physicalTableList.addListSelectionListener(physicalTableSelectionListener);
    physicalTable.setModel(new DefaultTableModel());
    // If no match is found, the old index is used. When it is past the end, the fallback steps
    // back by one and then to the first entry.
    if (tables.size() == 0 || index<0)
      return;
    if (tables.size() > index)
      physicalTableList.setSelectedIndex(index);
    else if (tables.size() > index - 1)
      physicalTableList.setSelectedIndex(index - 1);
    else if (tables.size() > 0)
      physicalTableList.setSelectedIndex(0);
  }

  /**
   * Works like refreshPhysicalTables, but over the session's access tables.
   */
  private void refreshAccessTables(ConnectionContext session) {
    int index = accessTableList.getSelectedIndex();
    Object item = accessTableList.getSelectedValue();
    accessTableList.removeListSelectionListener(tableSelectionListener);
    accessTableListModel.clear();
    accessTable.setModel(new DefaultTableModel());

    Vector tables = session.getAccessTables();
    for (int n = 0; n < tables.size(); ++n) {
      TableAccess table = (TableAccess) tables.
          elementAt(n);
      // Catalog and schema are left out when null. For example, a null catalog, schema "APP", name
      // "T1" and status "OPEN" give "APP.T1(OPEN)". A change of status changes the text, so the
      // match then falls back to the old index.
      String itemString = (table.getCatalog() == null ? "" :
                           table.getCatalog() + ".") +
          (table.getSchema() == null ? "" :
           table.getSchema() + ".") +
          table.getName() + "(" +
          table.getStatusText() + ")";
      if (itemString.equals(item)) {
        index = n;
      }
      accessTableListModel.addElement(itemString);
    }
    accessTableList.addListSelectionListener(tableSelectionListener);
    accessTable.setModel(new DefaultTableModel());
    if (tables.size() == 0 || index<0)
      return;
    if (tables.size() > index)
      accessTableList.setSelectedIndex(index);
    else if (tables.size() > index - 1)
      accessTableList.setSelectedIndex(index - 1);
    else if (tables.size() > 0)
      accessTableList.setSelectedIndex(0);
  }

  public void refresh() {
    super.refresh();
    // Every refresh rebuilds the server table, which also clears the tabs and loads them again.
    refreshServerTable();
  }

  /**
   * Creates and lays out every component. The server table starts with an empty model holding the
   * connection column names, and refreshServerTable replaces that model.
   */
  private void initComponents() {
    dialog = new JDialog();
    serverPopup = new JPopupMenu();
    terminateMenuItem = new JMenuItem();
    accessListPopup = new JPopupMenu();
    closeTableMenuItem = new JMenuItem();
    physicalListPopup = new JPopupMenu();
    closePhysicalMenuItem = new JMenuItem();
    recordLockPopup = new JPopupMenu();
    releaseLockMenuItem = new JMenuItem();
    titleLabel = new JLabel();
    serverSplit = new JSplitPane();
    serverScroll = new JScrollPane();
    serverTable = new JTable();
    detailPanel = new JPanel();
    detailTabs = new JTabbedPane();
    sqlArea = new JTextArea();
    accessTablePanel = new JPanel();
    accessTableScroll = new JScrollPane();
    accessTable = new JTable();
    accessListScroll = new JScrollPane();
    accessTableList = new JList();
    physicalTablePanel = new JPanel();
    physicalSplit = new JSplitPane();
    physicalListScroll = new JScrollPane();
    physicalTableList = new JList();
    physicalTableDetailPanel = new JPanel();
    fileInfoPanel = new JPanel();
    fileLabelsPanel = new JPanel();
    filePathCaptionLabel = new JLabel();
    fileSizeCaptionLabel = new JLabel();
    fileValuesPanel = new JPanel();
    filePathLabel = new JLabel();
    fileSizeLabel = new JLabel();
    physicalTableScroll = new JScrollPane();
    physicalTable = new JTable();

    terminateMenuItem.setText("Terminate Conn");
    terminateMenuItem.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        terminateConnection(e);
      }
    });
    serverPopup.add(terminateMenuItem);

    closeTableMenuItem.setText("Close Open Table");
    closeTableMenuItem.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        closeOpenTable(e);
      }
    });
    accessListPopup.add(closeTableMenuItem);

    closePhysicalMenuItem.setText("Close Physical Table");
    closePhysicalMenuItem.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        closePhysicalTable(e);
      }
    });
    physicalListPopup.add(closePhysicalMenuItem);

    releaseLockMenuItem.setText("Release Select Record Lock");
    releaseLockMenuItem.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        releaseSelectedRecordLock(e);
      }
    });
    recordLockPopup.add(releaseLockMenuItem);

    setLayout(new BorderLayout());
    setBackground(new Color(214, 211, 206));
    titleLabel.setText("Server Connections");
    titleLabel.setVerticalTextPosition(SwingConstants.TOP);
    add(titleLabel, BorderLayout.NORTH);
    serverSplit.setDividerLocation(150);
    serverSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);

    serverScroll.setBorder(null);
    serverTable.setModel(new DefaultTableModel(
             new Object[][] {
             },
             connectionColumns.getColumnNames()
         ));
    serverTable.setDoubleBuffered(true);
    serverTable.setShowHorizontalLines(false);
    serverScroll.setViewportView(serverTable);

    serverSplit.setLeftComponent(serverScroll);

    detailPanel.setLayout(new BorderLayout());

    sqlArea.setEditable(false);
    detailTabs.addTab("Curr Conn SQL", sqlArea);

    accessTablePanel.setLayout(new BorderLayout());

    accessTable.setModel(new DefaultTableModel(
        new Object[][] {
        },
        new String[] {
        }
    ));
    accessTableScroll.setViewportView(accessTable);

    accessTablePanel.add(accessTableScroll, BorderLayout.CENTER);

    accessListScroll.setPreferredSize(new Dimension(120, 4));
    accessTableList.addListSelectionListener(new javax.swing.event.
                                               ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        showAccessTableData(e);
      }
    });

    accessListScroll.setViewportView(accessTableList);

    accessTablePanel.add(accessListScroll, BorderLayout.WEST);

    detailTabs.addTab("Conn Access Table", accessTablePanel);

    physicalTablePanel.setLayout(new BorderLayout());

    physicalSplit.setDividerLocation(120);
    physicalSplit.setDividerSize(2);

    physicalListScroll.setViewportView(physicalTableList);

    physicalSplit.setLeftComponent(physicalListScroll);

    physicalTableDetailPanel.setLayout(new BorderLayout());

    fileInfoPanel.setLayout(new BorderLayout());

    fileInfoPanel.setPreferredSize(new Dimension(10, 45));
    // GridLayout(2, 0) puts the path and size captions in two stacked rows, matching the two value
    // labels in fileValuesPanel.
    fileLabelsPanel.setLayout(new GridLayout(2, 0));

    filePathCaptionLabel.setText(" File absolute path ");
    fileLabelsPanel.add(filePathCaptionLabel);

    fileSizeCaptionLabel.setText(" File size ");
    fileLabelsPanel.add(fileSizeCaptionLabel);

    fileInfoPanel.add(fileLabelsPanel, BorderLayout.WEST);

    fileValuesPanel.setLayout(new GridLayout(2, 0));

    filePathLabel.setBackground(new Color(153, 255, 255));
    filePathLabel.setOpaque(true);
    filePathLabel.setRequestFocusEnabled(false);
    fileValuesPanel.add(filePathLabel);

    fileSizeLabel.setOpaque(true);
    fileValuesPanel.add(fileSizeLabel);

    fileInfoPanel.add(fileValuesPanel, BorderLayout.CENTER);

    physicalTableDetailPanel.add(fileInfoPanel, BorderLayout.NORTH);

    physicalTable.setModel(new DefaultTableModel(
        new Object[][] {
        },
        new String[] {
        }
    ));
    physicalTableScroll.setViewportView(physicalTable);

    physicalTableDetailPanel.add(physicalTableScroll, BorderLayout.CENTER);

    physicalSplit.setRightComponent(physicalTableDetailPanel);

    physicalTablePanel.add(physicalSplit, BorderLayout.CENTER);

    detailTabs.addTab("Conn Access Physical Table", physicalTablePanel);

    detailPanel.add(detailTabs, BorderLayout.CENTER);

    serverSplit.setRightComponent(detailPanel);

    add(serverSplit, BorderLayout.CENTER);

  }

  /**
   * The lock is read from the last column of the selected row, and a value that is not a
   * RecordLock is ignored. After the release the physical data is reloaded; the null event is fine
   * because showPhysicalTableData does not read it.
   */
  private void releaseSelectedRecordLock(ActionEvent ev) {
    try {
      int row = physicalTable.getSelectedRow();
      if (row < 0)
        return;
      int col = physicalTable.getColumnCount() - 1;
      Object obj = physicalTable.getValueAt(row, col);
      if(!(obj instanceof RecordLock))return;
      RecordLock lock = (RecordLock) obj;
      lock.release();
      showPhysicalTableData((javax.swing.event.ListSelectionEvent)null);
    }
    catch (Exception e) {showError(e);}
  }

  /**
   * Closes all of the selected physical table's statements. This relies on the list order matching
   * session.getPhysicalTables, as refreshPhysicalTables builds it. The list itself is not rebuilt
   * here.
   */
  private void closePhysicalTable(ActionEvent e) {
    try {
      int index = physicalTableList.getSelectedIndex();
      ConnectionContext connection = getSelectedConnection();
      if (index < 0 || connection == null) {
        physicalTable.setModel(new DefaultTableModel());
        return;
      }
      ( (StatementHandle) connection.getPhysicalTables().elementAt(
          index)).closeAll();
    }
    catch (Exception ex) {showError(ex);}
  }

  /**
   * The selection check is outside the try, so only close() failures go to showError.
   */
  private void closeOpenTable(ActionEvent e) {
    int index = accessTableList.getSelectedIndex();
    ConnectionContext connection = getSelectedConnection();
    if (connection == null || index < 0) {
      accessTable.setModel(new DefaultTableModel());
      return;
    }
    try {
      ((TableAccess)connection.getAccessTables().elementAt(index)).close();
    }
    catch (Exception ex) {showError(ex);}
  }

  /**
   * Shows the selected access table's record locks as a sortable table. With no connection or no
   * list selection, the table is emptied.
   */
  private void showAccessTableData(ListSelectionEvent e) {
    int index = accessTableList.getSelectedIndex();
    ConnectionContext connection = getSelectedConnection();
    if (connection == null || index < 0) {
      accessTable.setModel(new DefaultTableModel());
      return;
    }
    try {
      TableAccess table = (TableAccess) connection.getAccessTables().
                        elementAt(index);
      ResultTable data = new ResultTable(
          table.getRecordLocks());
      ResultTableModel model = new ResultTableModel(
          data);
      TableSorter sorter = new TableSorter(model);
      accessTable.setModel(sorter);
      sorter.setTableHeader(accessTable.getTableHeader());
    }
    catch (Exception ex) {showError(ex);}
  }

  private void showPhysicalTableData(ListSelectionEvent e) {
    int index = physicalTableList.getSelectedIndex();
    ConnectionContext connection = getSelectedConnection();
    // With no selection this clears all details, including the SQL text and both lists, not just
    // this tab.
    if (connection == null || index < 0) {
      clearDetails();
      return;
    }
    try {
      // An empty physical table list leaves the view as it is and returns.
      if(connection.getPhysicalTables().size()==0)
        return;
      StatementHandle stmt = (StatementHandle) connection.
        getPhysicalTables().elementAt(index);
      ResultTable data = new ResultTable(
                                                            stmt.getResultSet());
      ResultTableModel model = new ResultTableModel(
          data);
      TableSorter sorter = new TableSorter(model);
      physicalTable.setModel(sorter);
      sorter.setTableHeader(physicalTable.getTableHeader());

      // The file path and length shown come from the statement's executor lock; the path is also
      // set as the tooltip so a long path can be read in full.
      BlockLock lock = stmt.
          getExecutor();
      filePathLabel.setText(lock.getPath());
      filePathLabel.setToolTipText(lock.getPath());
      fileSizeLabel.setText("" + lock.getLength());
    }
    catch (Exception ex) {showError(ex);}
  }

  private void terminateConnection(ActionEvent e) {
    ConnectionContext session = getSelectedConnection();
    if (session == null)
      return;
    try {
      // A remote admin sends command 201 with the service id and the connection id. A local admin
      // closes the session directly.
      if(AdminClient.isRemote())
      AdminClient.sendCommand(201,
                                           new int[]{service.getId(),session.getId()});
      else
      session.close();
    }
    catch (Exception ex) {showError(ex);}
  }

  private JMenuItem terminateMenuItem;

  private JTable accessTable;
  private JList accessTableList;
  private JTable serverTable;
  private JTextArea sqlArea;
  private JLabel filePathLabel;
  private JLabel fileSizeLabel;
  private JDialog dialog;
  private JLabel filePathCaptionLabel;
  private JLabel fileSizeCaptionLabel;
  private JPanel detailPanel;
  private JPanel physicalTablePanel;
  private JPanel accessTablePanel;
  private JPanel physicalTableDetailPanel;
  private JPanel fileInfoPanel;
  private JPanel fileLabelsPanel;
  private JPanel fileValuesPanel;
  private JPopupMenu serverPopup;
  private JPopupMenu accessListPopup;
  private JPopupMenu physicalListPopup;
  private JPopupMenu recordLockPopup;
  private JScrollPane serverScroll;
  private JScrollPane physicalListScroll;
  private JScrollPane physicalTableScroll;
  private JScrollPane accessTableScroll;
  private JScrollPane accessListScroll;
  private JSplitPane serverSplit;
  private JSplitPane physicalSplit;
  private JTabbedPane detailTabs;
  protected JLabel titleLabel;
  private JTable physicalTable;
  private JList physicalTableList;
  private JMenuItem closeTableMenuItem;
  private JMenuItem closePhysicalMenuItem;
  private JMenuItem releaseLockMenuItem;
}
