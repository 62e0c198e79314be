package com.valsalia.sql;

import static org.junit.Assert.*;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;
import com.valsalia.concurrent.CacheSettings;
import com.valsalia.concurrent.SourceFactory;
import com.valsalia.global.ParserOptions;
import com.valsalia.xml.DocumentLoader;
import com.valsalia.xml.PathTrie;
import com.valsalia.xml.XmlDocument;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SELECT ... INTO OUTFILE, EXPORT and IMPORT through the driver on an .mdb file made with Jackcess.
 */
public class ExportImportTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static Connection connection;

	@BeforeClass
	public static void openDatabase() throws Exception {
		Class.forName("com.valsalia.sql.access.AccessDriver");
		File file = new File(folder.getRoot(), "files.mdb");
		Database db = DatabaseBuilder.create(Database.FileFormat.V2003, file);
		try {
			Table items = table(db, "items");
			items.addRow(1, "plain", LocalDateTime.of(2020, 1, 2, 3, 4, 5), 1.5);
			items.addRow(2, "a,b \"q\"", null, null);
			items.addRow(3, null, LocalDateTime.of(1999, 12, 31, 0, 0), 2.25);
			table(db, "copy");
			table(db, "bad");
		}
		finally {
			db.close();
		}
		connection = DriverManager.getConnection("jdbc:access:" + file.getPath());
	}

	private static Table table(Database db, String name) throws Exception {
		return new TableBuilder(name).addColumn(new ColumnBuilder("id", DataType.LONG))
				.addColumn(new ColumnBuilder("name", DataType.TEXT).setLengthInUnits(20))
				.addColumn(new ColumnBuilder("born", DataType.SHORT_DATE_TIME))
				.addColumn(new ColumnBuilder("price", DataType.DOUBLE)).toTable(db);
	}

	@AfterClass
	public static void closeConnection() throws SQLException {
		if (connection != null) {
			connection.close();
		}
	}

	private static final String CSV = "id,name,born,price\r\n" + "1,plain,2020-01-02 03:04:05.0,1.5\r\n"
			+ "2,\"a,b \"\"q\"\"\",,\r\n" + "3,,1999-12-31 00:00:00.0,2.25\r\n";

	private static File file(String name) {
		return new File(folder.getRoot(), name);
	}

	private static String read(String name) throws Exception {
		return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
	}

	/** The rows of a query, each as its column values. */
	private static List<List<Object>> rows(String sql) throws SQLException {
		ResultSet rs = connection.createStatement().executeQuery(sql);
		List<List<Object>> rows = new ArrayList<List<Object>>();
		while (rs.next()) {
			List<Object> row = new ArrayList<Object>();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				row.add(rs.getObject(i));
			}
			rows.add(row);
		}
		rs.close();
		return rows;
	}

	@Test
	public void selectIntoOutfileAndExportWriteCsv() throws Exception {
		Statement st = connection.createStatement();
		st.executeQuery("SELECT id, name, born, price INTO OUTFILE 'out' FROM items").close();
		assertEquals(CSV, read("out.csv"));
		assertEquals(3, st.executeUpdate("EXPORT items"));
		assertEquals(CSV, read("items.csv"));

		Properties options = new Properties();
		options.setProperty("_CSV_Separator", ";");
		options.setProperty("_CSV_Header", "false");
		options.setProperty("_CSV_EOL", "\n");
		options.setProperty("charSet", "ISO-8859-1");
		Connection other = DriverManager.getConnection("jdbc:access:" + file("files.mdb").getPath(), options);
		try {
			other.createStatement().executeQuery("SELECT 'caf\u00e9;', name INTO OUTFILE 'semi' FROM items WHERE id < 3").close();
		}
		finally {
			other.close();
		}
		assertEquals("\"caf\u00e9;\";plain\n\"caf\u00e9;\";\"a,b \"\"q\"\"\"\n",
				new String(Files.readAllBytes(file("semi.csv").toPath()), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void selectIntoXmlReadsBackAsRows() throws Exception {
		connection.createStatement().executeQuery("SELECT id, name, born, price INTO OUTFILE 'out.xml' FROM items").close();
		CacheSettings settings = new CacheSettings(0, null, null, null);
		XmlDocument doc = new DocumentLoader(new ParserOptions(1, 6), settings)
				.load(SourceFactory.resolve(file("out.xml").getPath(), settings), null);
		PathTrie rows = DocumentLoader.selectNodes(doc, doc.root, "row", 0, true);
		assertEquals(4, rows.segments.length);
		assertEquals("[1, plain, 2020-01-02 03:04:05.0, 1.5]", Arrays.toString(DocumentLoader.extractRow(doc.root, rows, 0)));
		assertEquals("[2, a,b \"q\", null, null]", Arrays.toString(DocumentLoader.extractRow(doc.root, rows, 1)));
		assertEquals("[3, null, 1999-12-31 00:00:00.0, 2.25]", Arrays.toString(DocumentLoader.extractRow(doc.root, rows, 2)));
	}

	@Test
	public void importAddsTheExportedRows() throws Exception {
		Statement st = connection.createStatement();
		st.executeQuery("SELECT * INTO OUTFILE 'copy.csv' FROM items").close();
		assertEquals(3, st.executeUpdate("IMPORT copy"));
		assertEquals(rows("SELECT * FROM items ORDER BY id"), rows("SELECT * FROM copy ORDER BY id"));
	}

	@Test
	public void unwritableTargetsAndOverlongRecordsFail() throws Exception {
		Statement st = connection.createStatement();
		try {
			st.executeQuery("SELECT id INTO OUTFILE 'files.mdb/x.csv' FROM items");
			fail("written inside a file");
		}
		catch (SQLException e) {
			assertFalse(file("files.mdb/x.csv").exists());
		}
		Files.write(file("bad.csv").toPath(), "id,name\r\n1,a\r\n2,b,extra\r\n".getBytes(StandardCharsets.UTF_8));
		try {
			st.executeUpdate("IMPORT bad");
			fail("a record with too many fields imported");
		}
		catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("record 3"));
		}
		assertEquals(0, rows("SELECT * FROM bad").size());
	}
}
