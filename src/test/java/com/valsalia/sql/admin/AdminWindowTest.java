package com.valsalia.sql.admin;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.sql.Connection;

import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The admin window on a display (Xvfb in CI): the service in the URL list and the left-hand list,
 * its connection in the panel's table, and "Terminate Conn" from the table's pop-up menu.
 */
public class AdminWindowTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
		AdminRuntimeTest.startServerAndAdmin(folder);
	}

	@AfterClass
	public static void stop() {
		AdminRuntimeTest.stop();
	}

	private static <T extends Component> T find(Container parent, Class<T> type) {
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void panelsShowTheConnectionAndThePopupTerminatesIt() throws Exception {
		Connection client = AdminRuntimeTest.connectClient();
		int id = AdminRuntimeTest.awaitConnections(1)[0];
		EventQueue.invokeAndWait(AdminFrame::openServices);
		final AdminFrame[] frame = new AdminFrame[1];
		final JTable[] table = new JTable[1];
		EventQueue.invokeAndWait(() -> {
			frame[0] = (AdminFrame) AdminWindow.getAdminWindows().get(0);
			assertEquals("demo", frame[0].getTitle());
			JMenu urls = frame[0].getJMenuBar().getMenu(1);
			assertEquals("demo", urls.getItem(0).getText());
			assertSame(ServiceList.ONLINE_ICON, urls.getItem(0).getIcon());
			JList services = find(frame[0].getContentPane(), JList.class);
			assertEquals(1, services.getModel().getSize());
			services.setSelectedIndex(0);
			table[0] = find(frame[0].list.getPanel(0), JTable.class);
			assertEquals(1, table[0].getRowCount());
			assertEquals(String.valueOf(id), table[0].getValueAt(0, 0));
			table[0].setRowSelectionInterval(0, 0);
			JMenuItem terminate = (JMenuItem) table[0].getComponentPopupMenu().getComponent(0);
			assertEquals("Terminate Conn", terminate.getText());
			terminate.doClick();
		});
		AdminRuntimeTest.awaitConnections(0);
		EventQueue.invokeAndWait(() -> assertEquals(0, table[0].getRowCount()));
		client.close();
	}
}
