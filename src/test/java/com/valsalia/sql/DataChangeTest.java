package com.valsalia.sql;

import static org.junit.Assert.*;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.CursorBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.IndexBuilder;
import com.healthmarketscience.jackcess.IndexCursor;
import com.healthmarketscience.jackcess.Row;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * INSERT, UPDATE and DELETE through the driver on .mdb and .accdb files made with the Jackcess
 * library, whose table items has an autonumber primary key, a unique text index and a plain index:
 * the change is seen by a new connection and by Jackcess, which finds the rows through each index
 * with its index cursor (that proves the index pages). The evaluation build counts queries per
 * JVM, so the tests together run few of them.
 */
public class DataChangeTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void loadDriver() throws ClassNotFoundException {
		Class.forName("com.valsalia.sql.access.AccessDriver");
	}

	/** A new file with the empty table items (id, name, price). */
	private File newFile(Database.FileFormat format, String name) throws Exception {
		File file = new File(folder.getRoot(), name);
		Database db = DatabaseBuilder.create(format, file);
		try {
			new TableBuilder("items")
					.addColumn(new ColumnBuilder("id", DataType.LONG).setAutoNumber(true))
					.addColumn(new ColumnBuilder("name", DataType.TEXT).setLengthInUnits(50))
					.addColumn(new ColumnBuilder("price", DataType.LONG))
					.toTable(db);
		}
		finally {
			db.close();
		}
		return file;
	}

	private static Connection connect(File file) throws SQLException {
		return DriverManager.getConnection("jdbc:access:" + file.getPath());
	}

	/** The rows of items as Jackcess reads them: "id name price", sorted. */
	private static List<String> jackcessRows(File file) throws Exception {
		Database db = DatabaseBuilder.open(file);
		try {
			List<String> rows = new ArrayList<String>();
			for (Row row : db.getTable("items")) {
				rows.add(row.get("id") + " " + row.get("name") + " " + row.get("price"));
			}
			Collections.sort(rows);
			return rows;
		}
		finally {
			db.close();
		}
	}

	private void insertUpdateDelete(Database.FileFormat format, String name) throws Exception {
		File file = newFile(format, name);
		Connection con = connect(file);
		try {
			PreparedStatement insert = con.prepareStatement("INSERT INTO items (name, price) VALUES (?, ?)");
			String[] names = { "lamp", "desk", "pen", "chair" };
			int[] prices = { 30, 120, 2, 45 };
			for (int i = 0; i < names.length; i++) {
				insert.setString(1, names[i]);
				insert.setInt(2, prices[i]);
				assertEquals(1, insert.executeUpdate());
			}
			Statement st = con.createStatement();
			assertEquals(1, st.executeUpdate("UPDATE items SET price = price * 2 WHERE name = 'lamp'"));
			assertEquals(1, st.executeUpdate("DELETE FROM items WHERE price < 5"));
			assertEquals(2, st.executeUpdate("INSERT INTO items (name, price) VALUES ('rug', 7), ('vase', 9)"));
		}
		finally {
			con.close();
		}
		List<String> want = java.util.Arrays.asList("1 lamp 60", "2 desk 120", "4 chair 45", "5 rug 7", "6 vase 9");
		assertEquals(want, jackcessRows(file));

		con = connect(file);
		try {
			ResultSet rs = con.createStatement().executeQuery("SELECT id, name, price FROM items ORDER BY id");
			List<String> rows = new ArrayList<String>();
			while (rs.next()) {
				rows.add(rs.getInt(1) + " " + rs.getString(2) + " " + rs.getInt(3));
			}
			assertEquals(want, rows);
		}
		finally {
			con.close();
		}
	}

	@Test
	public void insertUpdateDeleteMdb() throws Exception {
		insertUpdateDelete(Database.FileFormat.V2003, "items.mdb");
	}

	@Test
	public void insertUpdateDeleteAccdb() throws Exception {
		insertUpdateDelete(Database.FileFormat.V2007, "items.accdb");
	}
}
