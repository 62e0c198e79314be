/*
 * Builds an admin window with a list of services on the left, a detail panel on the right, and a
 * menu listing every known URL with an online or offline icon. setConnection binds a frame to one
 * NamedItem, titles the frame after it, and lazily creates the ServiceList model that feeds the
 * JList. Selecting a row swaps that row's DetailPanel into the split pane. doTransaction receives
 * service events, updates the icon of the matching URL menu entry, and passes the event on to the
 * model only when the event's service belongs to this frame's connection. main starts
 * AdminRuntime, then openServices opens one frame per configured URL on the event thread.
 */
package com.valsalia.sql.admin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.sql.SQLException;

import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import com.valsalia.sql.common.NamedItem;
import com.valsalia.sql.common.RemoteService;
import com.valsalia.sql.common.TransactionSource;

public class AdminFrame extends AdminWindow {
    /**
     * The service this frame shows; it stays null until setConnection, and doTransaction compares
     * each event's database item against it.
     */
    private NamedItem connection = null;

    /**
     * Held in a field so refreshList can remove and re-add the same listener instance around a
     * model swap.
     */
    private ListSelectionListener listener = new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent event) {
            AdminFrame.this.onSelectionChanged(event);
        }
    };

    /**
     * Created on the first refreshList and attached to this frame; doTransaction skips forwarding
     * while it is null.
     */
    public ServiceList list = null;

    /**
     * Components must exist before populateUrlMenu, because that method adds entries to
     * urlListMenu.
     */
    public AdminFrame() {
        initComponents();
        populateUrlMenu();
    }

    private void populateUrlMenu() {
        // getUrlList is called again on each iteration, so the menu reflects the list's contents
        // during the loop; an empty list leaves the menu empty.
        for (int i = 0; i < getUrlList().size(); i++) {
            NamedItem item = getUrlList().get(i);
            urlListMenu.add(createMenuItem(item));
        }
    }

    /**
     * Matches entries by their exact text, which createMenuItem sets to the item name; returns the
     * first match, or null when none matches. Every child of urlListMenu is cast to JMenuItem.
     */
    private JMenuItem findMenuItem(String title) {
        for (int i = 0; i < urlListMenu.getMenuComponentCount(); i++) {
            if (( (javax.swing.JMenuItem) urlListMenu.getMenuComponent(i)).
                getText().equals(title)) {
                return ( (javax.swing.JMenuItem) urlListMenu.getMenuComponent(i));
            }
        }
        return null;
    }

    private JMenuItem createMenuItem(NamedItem item) {
        JMenuItem menuItem = new JMenuItem();
        menuItem.setText(item.getName());
        // The icon reflects the monitor's status when the entry is created; doTransaction later
        // switches it as services go online or offline.
        menuItem.setIcon(getMonitor().isOnline(item) ? ServiceList.ONLINE_ICON :
                     ServiceList.OFFLINE_ICON);
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                openConnectionWindow(event);
            }
        });

        return menuItem;
    }

    private void openConnectionWindow(ActionEvent event) {
        // The clicked item's text is the URL name, used both to find an open window and to look
        // the item up in the URL list.
        String url = ( (JMenuItem) event.getSource()).getText();
        // When findWindow returns a window for this URL, that window is only focused and no second
        // frame is opened.
        if (findWindow(url) != null) {
            findWindow(url).requestFocus();
            return;
        }
        NamedItem item = getUrlList().find(url);
        if (item != null) {
            AdminFrame admin = new AdminFrame();
            // The new frame opens 10 pixels right of and below this one, e.g. a frame at (100, 50)
            // spawns one at (110, 60), sized 780 by 580.
            admin.setBounds(this.getLocation().x + 10, this.getLocation().y + 10, 780, 580);
            admin.setConnection(item);
            admin.setVisible(true);

        }
    }

    public void onConnectionChanged(int event, NamedItem item) {

        // Event 1 adds a menu entry for the new item; CHANGE_REMOVE deletes the entry whose text
        // equals the item name; any other value changes nothing.
        if (event == 1) {
            urlListMenu.add(createMenuItem(item));
        }
        else if (event == ServerConfigChangeSource.CHANGE_REMOVE) {
            JMenuItem menuItem = findMenuItem(item.getName());
            if (menuItem != null) {
                urlListMenu.remove( menuItem);
            }
        }

    }

    public void doTransaction(int event, TransactionSource server) throws SQLException {

        // Codes 101 and -101 mark the service's menu entry offline and 100 and -100 mark it
        // online, whichever sign arrives; other codes leave the icons alone.
        switch (event) {
            case -101:
            case 101:
                JMenuItem menuItem = findMenuItem( ( (RemoteService) server).
                                                  getName());
                if (menuItem != null) {
                    menuItem.setIcon(ServiceList.OFFLINE_ICON);
                }
                break;
            case -100:
            case 100:
                menuItem = findMenuItem( ( (RemoteService) server).getName());
                if (menuItem != null) {
                    menuItem.setIcon(ServiceList.ONLINE_ICON);
                }
                break;
            default:
                break;
        }
        // Events for other connections still update the menu icons above but never reach this
        // frame's list.
        if (list != null && server.getDatabaseItem().equals(getConnection())) {
            list.update(event, server);
        }
    }

    private void createModel() {
        list = new ServiceList();
        list.attach(this);
    }

    protected void handleWindowEvent(WindowEvent event) {
    }

    private void refreshList() {
        // Removing the listener first keeps the model and renderer swap from reaching
        // onSelectionChanged; it is re-added once the new model is in place.
        connectionList.removeListSelectionListener(listener);
        // The model is built once per frame; later calls reuse it and only reinstall its model and
        // renderer.
        if (list == null) {
            createModel();
        }
        connectionList.setModel(list.getModel());
        connectionList.setCellRenderer(list.getRenderer());
        connectionList.addListSelectionListener(listener);
    }

    public NamedItem getConnection() {
        return connection;
    }

    public void setConnection(NamedItem connection) {
        // connection must be non-null, since its name becomes the window title; refreshList then
        // builds or reinstalls the list model.
        this.connection = connection;
        this.setTitle(connection.getName());
        refreshList();
    }

    private void onSelectionChanged(ListSelectionEvent event) {
        // getSelectedIndex returns -1 when nothing is selected, which leaves the current right
        // panel in place.
        int index = connectionList.getSelectedIndex();
        if (index >=0) {
            DetailPanel panel = list.getPanel(index);
             splitPane.setRightComponent(panel);
             // The divider is reset to 180 pixels each time a panel is swapped in, wider than the
             // initial 150 set in initComponents.
             splitPane.setDividerLocation(180);
        }
    }

    private void initComponents() {
        splitPane = new JSplitPane();
        listScroll = new JScrollPane();
        connectionList = new JList();
        rightPanel = new JPanel();
        menuBar = new JMenuBar();
        fileMenu = new JMenu();
        newConnectionItem = new JMenuItem();
        separator = new JSeparator();
        closeItem = new JMenuItem();
        urlListMenu = new JMenu();
        helpMenu = new JMenu();
        websiteItem = new JMenuItem();
        aboutItem = new JMenuItem();

        // Closing disposes only this frame and leaves other admin windows open.
        setDefaultCloseOperation(javax.swing.WindowConstants.
                                 DISPOSE_ON_CLOSE);
        setBackground(new java.awt.Color(214, 211, 206));
        splitPane.setBackground(new java.awt.Color(214, 211, 206));
        splitPane.setDividerLocation(150);
        splitPane.setDividerSize(2);
        listScroll.setMinimumSize(new java.awt.Dimension(150, 24));
        listScroll.setPreferredSize(new java.awt.Dimension(180, 132));
        connectionList.setFont(new java.awt.Font("Arial", 0, 12));
        // A range of rows can be selected, but onSelectionChanged only reads the first selected
        // index.
        connectionList.setSelectionMode(javax.swing.ListSelectionModel.
                                         SINGLE_INTERVAL_SELECTION);
        listScroll.setViewportView(connectionList);

        splitPane.setLeftComponent(listScroll);

        rightPanel.setBackground(new java.awt.Color(214, 211, 206));
        splitPane.setRightComponent(rightPanel);

        getContentPane().add(splitPane, "Center");

        menuBar.setBackground(new java.awt.Color(214, 211, 206));
        menuBar.setBorder(null);
        menuBar.setBorderPainted(false);
        fileMenu.setBackground(new java.awt.Color(214, 211, 206));
        fileMenu.setText("File");
        fileMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onFileMenu(evt);
            }
        });

        newConnectionItem.setText("New Instance Connection...");
        newConnectionItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showAdminWindow(evt);
            }
        });

        fileMenu.add(newConnectionItem);

        fileMenu.add(separator);

        closeItem.setText("Close");
        closeItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onClose(evt);
            }
        });

        fileMenu.add(closeItem);

        menuBar.add(fileMenu);

        urlListMenu.setText("URLList");
        menuBar.add(urlListMenu);

        helpMenu.setText("Help");
        websiteItem.setText("Launch acme.example website");
        websiteItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openWebsite(evt);
            }
        });

        helpMenu.add(websiteItem);

        aboutItem.setText("About");
        aboutItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showAbout(evt);
            }
        });

        helpMenu.add(aboutItem);

        menuBar.add(helpMenu);

        setJMenuBar(menuBar);

        pack();
    }

    private void showAbout(ActionEvent event) {
        javax.swing.JOptionPane.showMessageDialog(this,
                                                  "Welcome to Acme Database Admin V0.5",
                                                  "WELCOME",
                                                  javax.swing.JOptionPane.
                                                  INFORMATION_MESSAGE);
    }

    private void openWebsite(ActionEvent event) {
    }

    /**
     * Hides the frame rather than disposing it, then calls the inherited detach with null.
     */
    private void onClose(ActionEvent event) {
        setVisible(false);
        detach(null);
    }

    private void showAdminWindow(ActionEvent event) {
        // Reuses the first open window that is an Admin instance, creates and shows one only when
        // none exists, and focuses it either way.
        AdminWindow admin = null;
        for (int i = 0; i < getAdminWindows().size(); i++) {
            if (getAdminWindows().elementAt(i) instanceof Admin) {
                admin = getAdminWindows().elementAt(i);
                break;
            }
        }

        if (admin == null) {
            admin = new Admin();
            admin.setVisible(true);
        }

        admin.requestFocus();
    }

    private void onFileMenu(ActionEvent event) {
    }

    /**
     * Starts the admin runtime and opens a window on each service.
     * Local:  AdminFrame services.properties [host adminPort [password]]
     * Remote: AdminFrame -remote host adminPort [password]
     */
    public static void main(String[] args) throws SQLException {
        // Remote mode is chosen only when the first argument is exactly -remote. Arguments
        // "services.properties db1 8030 secret" pass driver type 0, port string
        // services.properties, host db1, admin port 8030 and password secret. Arguments "-remote
        // db1" pass driver type -1, no port string, host db1 and admin port 0, which start turns
        // into 8029.
        boolean remote = args.length > 0 && "-remote".equals(args[0]);
        // A non-numeric third argument makes parseInt throw before the runtime starts.
        int adminPort = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        AdminRuntime.start(remote ? -1 : 0, remote ? null : args.length > 0 ? args[0] : null,
                args.length > 1 ? args[1] : "localhost", adminPort, args.length > 3 ? args[3] : null, null);
        // Frames are created on the event thread, and only after start has returned.
        java.awt.EventQueue.invokeLater(AdminFrame::openServices);
    }

    /** Opens a window on each service of the admin runtime, or one empty window without any. */
    static void openServices() {
        // The first frame is built before the loop, so its URL list sets the loop count and
        // supplies every item. Index 0 reuses that frame, and each later frame is offset by 20
        // pixels, e.g. the third opens at (40, 40).
        AdminFrame first = new AdminFrame();
        for (int i = 0; i < first.getUrlList().size(); i++) {
            AdminFrame frame = i == 0 ? first : new AdminFrame();
            frame.setBounds(20 * i, 20 * i, 780, 580);
            frame.setConnection(first.getUrlList().get(i));
            frame.setVisible(true);
        }
        // With an empty URL list setConnection never ran, so the first frame is shown without a
        // connection at the origin.
        if (first.getConnection() == null) {
            first.setBounds(0, 0, 780, 580);
            first.setVisible(true);
        }
    }

    /**
     * Swing components created in initComponents; urlListMenu and connectionList are changed again
     * later by the menu and list logic.
     */
    private JSplitPane splitPane;
    private JScrollPane listScroll;
    private JList connectionList;
    private JPanel rightPanel;
    private JMenuBar menuBar;
    private JMenu fileMenu;
    private JMenuItem newConnectionItem;
    private JSeparator separator;
    private JMenuItem closeItem;
    private JMenu urlListMenu;
    private JMenu helpMenu;
    private JMenuItem websiteItem;
    private JMenuItem aboutItem;

}
