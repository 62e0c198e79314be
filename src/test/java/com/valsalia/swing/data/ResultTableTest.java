package com.valsalia.swing.data;

import static org.junit.Assert.*;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;
import com.valsalia.swing.util.TableSorter;

import java.awt.event.MouseEvent;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A program that embeds ResultTable: a driver ResultSet copied into it and shown by a JTable
 * through ResultTableModel and TableSorter; a click on a column header sorts the rows.
 */
public class ResultTableTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void showsResultSetAndSortsOnHeaderClick() throws Exception {
		File file = new File(folder.getRoot(), "show.mdb");
		try (Database db = DatabaseBuilder.create(Database.FileFormat.V2003, file)) {
			Table t = new TableBuilder("items").addColumn(new ColumnBuilder("id", DataType.LONG))
					.addColumn(new ColumnBuilder("name", DataType.TEXT).setLengthInUnits(20)).toTable(db);
			t.addRow(1, "pear");
			t.addRow(2, "apple");
			t.addRow(3, null);
		}
		Class.forName("com.valsalia.sql.access.AccessDriver");
		ResultTable data;
		try (Connection con = DriverManager.getConnection("jdbc:access:" + file.getPath());
				Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("SELECT id, name FROM items ORDER BY id")) {
			data = new ResultTable(rs);
		}
		assertTrue(data.next());
		assertEquals("pear", data.getObject("name"));
		TableSorter sorter = new TableSorter(new ResultTableModel(data));
		JTable table = new JTable(sorter);
		assertEquals(3, table.getRowCount());
		assertEquals(2, table.getColumnCount());
		assertEquals("name", table.getColumnName(1).toLowerCase());
		assertEquals("pear", table.getValueAt(0, 1));
		assertEquals(3, ((Number) table.getValueAt(2, 0)).intValue());

		JTableHeader header = table.getTableHeader();
		sorter.setTableHeader(header);
		int x = header.getHeaderRect(1).x + 5;
		header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, x, 5, 1, false));
		assertNull(table.getValueAt(0, 1));
		assertEquals("apple", table.getValueAt(1, 1));
		assertEquals("pear", table.getValueAt(2, 1));
		header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, x, 5, 1, false));
		assertEquals("pear", table.getValueAt(0, 1));
		assertEquals(1, ((Number) table.getValueAt(0, 0)).intValue());
	}
}
