package com.valsalia.sql.admin;

import com.valsalia.sql.common.NamedItem;
import com.valsalia.sql.common.TransactionSource;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * "New Instance Connection...": asks for the host, admin port and password of a server and opens a
 * window on each of its services. One admin process administers one server: an admin without
 * services gives way to the new one.
 */
public class Admin extends AdminWindow {
	private final JTextField host = new JTextField("127.0.0.1");
	private final JTextField port = new JTextField("8029");
	private final JPasswordField password = new JPasswordField();

	public Admin() {
		setTitle("New Instance Connection");
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new GridLayout(4, 2, 4, 4));
		getContentPane().add(new JLabel(" Host"));
		getContentPane().add(host);
		getContentPane().add(new JLabel(" Admin port"));
		getContentPane().add(port);
		getContentPane().add(new JLabel(" Password"));
		getContentPane().add(password);
		JButton connect = new JButton("Connect");
		connect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				connect();
			}
		});
		getContentPane().add(connect);
		pack();
	}

	private void connect() {
		try {
			if (AdminRuntime.server != null && AdminRuntime.server.size() > 0) {
				throw new IllegalStateException("This admin already administers a server; start another admin for a second one.");
			}
			AdminRuntime.stop();
			AdminRuntime.start(-1, null, host.getText(), Integer.parseInt(port.getText()),
					new String(password.getPassword()), null);
			AdminFrame.openServices();
			detach(null);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	public void doTransaction(int event, TransactionSource node) {
	}

	public void onConnectionChanged(int event, NamedItem item) {
	}

	protected void handleWindowEvent(WindowEvent event) {
	}
}
