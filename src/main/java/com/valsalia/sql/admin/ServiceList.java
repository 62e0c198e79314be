package com.valsalia.sql.admin;

import com.valsalia.sql.common.RemoteService;
import com.valsalia.sql.common.TransactionSource;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.sql.SQLException;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;

/**
 * The left-hand list of an {@link AdminFrame}: the service the frame administers, marked running
 * or stopped, with the detail panel that shows its connections.
 */
public class ServiceList {
	public static final Icon ONLINE_ICON = new StateIcon(new Color(0, 160, 0));
	public static final Icon OFFLINE_ICON = new StateIcon(new Color(176, 0, 0));

	private final DefaultListModel model = new DefaultListModel();
	private final DefaultListModel panels = new DefaultListModel();

	/** Lists the frame's service. */
	public void attach(AdminFrame frame) {
		if (frame.getConnection() instanceof RemoteService) {
			RemoteService service = (RemoteService) frame.getConnection();
			DetailPanel panel = new ServerConnectionsPanel();
			panel.setService(service);
			model.addElement(service);
			panels.addElement(panel);
		}
	}

	public ListModel getModel() {
		return model;
	}

	public ListCellRenderer getRenderer() {
		return new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected,
					boolean focused) {
				RemoteService service = (RemoteService) value;
				super.getListCellRendererComponent(list, service.getName(), index, selected, focused);
				setIcon(isRunning(service) ? ONLINE_ICON : OFFLINE_ICON);
				return this;
			}
		};
	}

	public DetailPanel getPanel(int index) {
		return (DetailPanel) panels.get(index);
	}

	/** Hands an event on to the panels; a service started or stopped repaints its entry. */
	public void update(int event, TransactionSource node) {
		int index = model.indexOf(node);
		if (index >= 0) {
			model.set(index, node);
		}
		for (int i = 0; i < panels.size(); i++) {
			getPanel(i).update(event, node);
		}
	}

	static boolean isRunning(RemoteService service) {
		try {
			return service.isRunning();
		} catch (SQLException e) {
			return false;
		}
	}

	/** A filled circle in a colour: green for a running service, red for a stopped one. */
	private static class StateIcon implements Icon {
		private final Color color;

		StateIcon(Color color) {
			this.color = color;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(color);
			g.fillOval(x + 2, y + 2, 10, 10);
		}

		public int getIconWidth() {
			return 14;
		}

		public int getIconHeight() {
			return 14;
		}
	}
}
