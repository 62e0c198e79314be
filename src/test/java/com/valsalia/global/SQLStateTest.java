package com.valsalia.global;

import static org.junit.Assert.*;

import java.sql.SQLException;

import org.junit.Test;

public class SQLStateTest {

	@Test
	public void codesMapToTheirStates() {
		assertEquals("22000", SQLState.getSQLState(SQLState.C_Data_Exception));
		assertEquals("0A000", SQLState.getSQLState(SQLState.C_Feature_Not_Supported));
		assertEquals("C0206", SQLState.getSQLState(SQLState.C_Beyond_Maximum_File_Size));
		assertEquals("01429", SQLState.getSQLState(SQLState.C_Subquery_Mismatch_Column));
		assertEquals("01430", SQLState.getSQLState(SQLState.C_Subquery_None_Row));
		// vendor-style states rather than the code's own digits
		assertEquals("S0022", SQLState.getSQLState(SQLState.C_Invalid_Column_Name));
		assertEquals("08S01", SQLState.getSQLState(SQLState.C_Remote_Database_Access));
		assertEquals("S1T00", SQLState.getSQLState(SQLState.C_Timeout_Expired));
		assertEquals("HY008", SQLState.getSQLState(SQLState.C_Operation_Canceled));
		assertEquals("S0001", SQLState.getSQLState(SQLState.C_Table_or_View_Already_Exists));
		// a code without a case gives "", never null
		assertEquals("", SQLState.getSQLState(SQLState.C22001));
		assertEquals("", SQLState.getSQLState(SQLState.C82100));
	}

	@Test
	public void exceptionsCarryMessageStateAndCode() {
		SQLException e = SQLState.SQLException("bad column", SQLState.C_Invalid_Column_Name);
		assertEquals("bad column", e.getMessage());
		assertEquals("S0022", e.getSQLState());
		assertEquals(SQLState.C_Invalid_Column_Name, e.getErrorCode());
		// without a message the state is the message
		assertEquals("42001", SQLState.SQLException(SQLState.C_Syntax_Error).getMessage());
		e = SQLState.SQLException("boom", new IllegalStateException("inner"), SQLState.C_Connection_Exception);
		assertTrue(e.getMessage().startsWith("boom:"));
		assertTrue(e.getMessage().contains("IllegalStateException: inner"));
		assertEquals("08000", e.getSQLState());
		e = SQLState.limitedFunction("Batch");
		assertTrue(e.getMessage().startsWith("Batch "));
		assertEquals("0A000", e.getSQLState());
		assertEquals(SQLState.C_Feature_Not_Supported, e.getErrorCode());
		// a byte[] value shows as its text, not as an array identity
		assertEquals("Failed to get x from [B: hi", SQLState.transferValueException("hi".getBytes(), "x").getMessage());
	}

	@Test
	public void cryptMethodsAndDriverAliases() throws SQLException {
		assertEquals(SQLState.Type_DES_ECB, SQLState.getCryptMethod("des"));
		assertEquals(SQLState.Type_TRIDES_ECB, SQLState.getCryptMethod("TRIDES"));
		assertEquals(SQLState.Type_BLOWFISH_ECB, SQLState.getCryptMethod("Blowfish"));
		assertEquals(SQLState.Type_BLOWFISH_AES, SQLState.getCryptMethod("AES"));
		assertEquals(0, SQLState.getCryptMethod(""));
		assertEquals(0, SQLState.getCryptMethod(null));
		ValueConverterTest.assertDataError("RC4", () -> SQLState.getCryptMethod("RC4"));
		assertEquals(SQLState.Access_Offset, SQLState.getDriverOffset("access"));
		assertEquals(SQLState.Access_Embedded_Offset, SQLState.getDriverOffset("HXTT:Access"));
		assertEquals("jdbc:access:", SQLState.Driver_Infos[SQLState.Access_Offset][SQLState.URL_Offset]);
		assertEquals(SQLState.Driver_Infos.length, SQLState.getDriverOffset("nope"));
		assertEquals(-1, SQLState.getDriverOffset(null));
	}
}
