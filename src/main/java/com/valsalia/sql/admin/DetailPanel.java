package com.valsalia.sql.admin;

import com.valsalia.sql.common.RemoteService;
import com.valsalia.sql.common.Transaction;
import com.valsalia.swing.data.ResultTable;
import com.valsalia.swing.util.PopupMenuSupport;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * The right-hand panel of a service: its title tells whether the service runs, and the title's
 * pop-up menu starts and stops it. Subclasses show the service's connections and hear the events
 * about them.
 */
public abstract class DetailPanel extends JPanel {
	protected RemoteService service;

	/** The columns of the connection table; column 0 is the connection id. */
	protected ResultTable connectionColumns = new ResultTable();

	protected DetailPanel() {
		connectionColumns.addColumn("Conn Id");
		connectionColumns.addColumn("Current SQL");
	}

	public void setService(RemoteService service) {
		this.service = service;
		JPopupMenu popup = new JPopupMenu();
		popup.add(commandItem("Start Service", 100));
		popup.add(commandItem("Stop Service", 101));
		PopupMenuSupport.attachPopup(getTitleLabel(), popup);
		refresh();
	}

	private JMenuItem commandItem(String text, final int command) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sendCommand(command);
			}
		});
		return item;
	}

	/** Starts (100) or stops (101) the service, through the remote server when there is one. */
	void sendCommand(int command) {
		try {
			if (AdminClient.isRemote()) {
				AdminClient.sendCommand(command, new int[] { service.getId() });
			} else if (command == 100) {
				service.start();
			} else {
				service.stop();
			}
		} catch (Exception e) {
			showError(e);
		}
	}

	public void refresh() {
		getTitleLabel().setText(" " + service.getName() + " (" + (ServiceList.isRunning(service) ? "running" : "stopped")
				+ "): Server Connections");
	}

	protected void showError(Exception e) {
		JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
	}

	/** Hands an event to the handler for its kind; remote events come negated. */
	void update(int event, Transaction arg) {
		switch (Math.abs(event)) {
		case 100:
		case 101:
			refresh();
			break;
		case 200:
		case 201:
			onConnectionsChanged(Math.abs(event), arg);
			break;
		case 202:
		case 203:
			onSqlTextChanged(Math.abs(event), arg);
			// the connection table shows each connection's statement
			repaint();
			break;
		case 300:
		case 301:
			onSelectedConnectionChanged(Math.abs(event), arg);
			break;
		}
	}

	protected abstract void onConnectionsChanged(int message, Transaction arg);

	protected abstract void onSqlTextChanged(int message, Transaction arg);

	protected abstract void onSelectedConnectionChanged(int message, Transaction arg);

	protected abstract JLabel getTitleLabel();
}
