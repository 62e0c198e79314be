/*
 * Collects the static helpers that a family of JDBC drivers shares: integer error codes, a
 * getSQLState switch that turns them into five-character SQLSTATE strings, and factories that
 * build SQLException and SQLWarning objects from a message, a code and optionally a throwable's
 * stack trace. A driver table, Driver_Infos, holds an alias, URL prefix, driver class and
 * sometimes a description per row. getDriverOffset turns an alias into a row index, which
 * loadDriver and getConnection use to create driver instances lazily and cache them in
 * driverCache. During class initialization the JVM version, vendor and operating system are
 * detected from system properties, with class-probing or file-separator fallbacks when property
 * access is denied. getEOL then picks line-ending bytes from the detected operating system.
 */
package com.valsalia.global;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Locale;
import java.util.Properties;

/**
 * Every member is static, so the class serves only as a namespace. The integer codes mean nothing
 * on their own: only codes that have a case in getSQLState get a non-empty state string.
 */
public final class SQLState {

	/**
	 * limitedFunction appends this text after a feature name to build the message of a
	 * feature-not-supported exception.
	 */
	private static final String limitedFunctionMessage = "allows executing not more than 50 queries once. You can order commercial version from http://www.vendor.example .";

	/**
	 * getSQLState has no case for 0, so an exception built from this code carries an empty state
	 * string.
	 */
	public static final int C00000 = 0;

	/**
	 * Leading zeros in hex literals do not change the value, so 0x01000 equals 0x1000 (4096
	 * decimal).
	 */
	public static final int C01000 = 0x01000;

	private static final String successState = "00000";

	/**
	 * getSQLState maps 0x1001 to "01001". Many codes are written in hex so that their digits echo
	 * the state text, but the switch, not the digits, decides the state.
	 */
	public static final int C_Cursor_Confict = 0x1001;

	private static final String warningState = "01000";

	public static final int C01002 = 0x1002;

	private static final String cursorWarningState = "01001";

	public static final int C01003 = 0x1003;

	private static final String disconnectErrorMessage = "Disconnect error";

	public static final int C01004 = 0x1004;

	private static final String nullEliminatedMessage = "NULL value eliminated in set function";

	public static final int C01005 = 0x1005;

	private static final String stringTruncatedMessage = "String data, right truncated";

	public static final int C01006 = 0x1006;

	private static final String insufficientDescriptorAreasMessage = "Insufficient item descriptor areas";

	public static final int C01007 = 0x1007;

	private static final String privilegeNotRevokedMessage = "Privilege not revoked";

	public static final int C01008 = 0x1008;

	private static final String privilegeNotGrantedMessage = "Privilege not granted";

	public static final int C01009 = 0x1009;

	private static final String zeroBitPaddingMessage = "Implicit zero-bit padding";

	public static final int C0100A = 0x100a;

	private static final String searchConditionTooLongMessage = "Search condition too long for info schema";

	/**
	 * Traced through getSQLState, 0x1427 returns "01427". The neighbouring subquery codes 0x1428,
	 * 0x1429 and 0x1430 follow the same pattern.
	 */
	public static final int C_Subquery_More_Than_One_Row = 0x1427;

	private static final String queryExpressionTooLongMessage = "Query expression too long for info schema";

	public static final int C_Subquery_More_Than_One_Column = 0x1428;

	private static final String subqueryMoreThanOneRowState = "01427";

	public static final int C_Subquery_Mismatch_Column = 0x1429;

	private static final String subqueryMoreThanOneColumnState = "01428";

	public static final int C_Subquery_None_Row = 0x1430;

	private static final String subqueryMismatchColumnState = "01429";

	private static final String subqueryNoneRowState = "01430";

	public static final int C_Connect_By_Loop = 0x1436;

	private static final String connectByLoopState = "01436";

	/**
	 * Maps to "07006" in getSQLState. The other 0x07xxx codes below have no case there and map to
	 * an empty string.
	 */
	public static final int C_Restricted_Data_Type_Attribute_Violation = 0x07006;

	private static final String restrictedDataTypeState = "07006";

	public static final int C07007 = 0x07007;

	private static final String usingClauseRequiredMessage = "Using clause required for result fields";

	public static final int C07008 = 0x07008;

	private static final String invalidDescriptorCountMessage = "Invalid descriptor count";

	public static final int C07009 = 0x07009;

	private static final String invalidDescriptorIndexMessage = "Invalid descriptor index";

	public static final int C_Connection_Exception = 0x08000;

	private static final String connectionExceptionState = "08000";

	public static final int C08001 = 0x08001;

	private static final String clientConnectFailedMessage = "Client unable to establish connection";

	public static final int C08002 = 0x08002;

	private static final String connectionNameInUseMessage = "Connection name in use";

	public static final int C_Connection_Does_Not_Exist = 0x08003;

	private static final String connectionDoesNotExistState = "08003";

	public static final int C08004 = 0x08004;

	private static final String serverRejectedConnectionMessage = "Server rejected the connection";

	public static final int C08006 = 0x08006;

	private static final String connectionFailureMessage = "Connection failure";

	public static final int C_Connection_Failure_During_Transaction = 0x08007;

	private static final String connectionFailureDuringTransactionState = "08007";

	/**
	 * 0xa000 is 40960 decimal, and getSQLState turns it into "0A000". limitedFunction uses this
	 * code, so its exceptions carry that state.
	 */
	public static final int C_Feature_Not_Supported = 0xa000;

	private static final String featureNotSupportedState = "0A000";

	public static final int C_Multiple_Server_Transactions = 0xa001;

	private static final String multipleServerTransactionsState = "0A001";

	public static final int C21000 = 0x21000;

	private static final String cardinalityViolationMessage = "Cardinality violation";

	/**
	 * Here the hex digits and the state differ: 0x21001 maps to "21S01". A new code therefore
	 * needs its own case in getSQLState rather than a formatted hex value.
	 */
	public static final int C_Insert_Unmatched = 0x21001;
	private static final String insertUnmatchedState = "21S01";

	/**
	 * transferValueException and getCryptMethod raise this code, so their exceptions carry state
	 * "22000".
	 */
	public static final int C_Data_Exception = 0x22000;
	private static final String dataExceptionState = "22000";

	public static final int C22001 = 0x22001;

	private static final String stringRightTruncatedMessage = "String data, right truncated";

	public static final int C22002 = 0x22002;

	private static final String indicatorVariableRequiredMessage = "Indicator variable required but not supplied";

	public static final int C22003 = 0x22003;

	private static final String numericValueOutOfRangeMessage = "Numeric value out of range";

	public static final int C22005 = 0x22005;

	private static final String assignmentErrorMessage = "Error in assignment";

	public static final int C22007 = 0x22007;

	private static final String invalidDatetimeFormatMessage = "Invalid datetime format ";

	public static final int C22008 = 0x22008;

	private static final String datetimeFieldOverflowMessage = "Datetime field overflow";

	public static final int C22009 = 0x22009;

	private static final String invalidTimeZoneDisplacementMessage = "Invalid time zone displacement value";

	public static final int C22011 = 0x22011;

	private static final String substringErrorMessage = "Substring error";

	public static final int C22012 = 0x22012;

	private static final String divisionByZeroMessage = "Division by zero";

	public static final int C22015 = 0x22015;

	private static final String intervalFieldOverflowMessage = "Interval field overflow";

	public static final int C22018 = 0x22018;

	private static final String invalidCastCharacterMessage = "Invalid character value for cast specification";

	public static final int C_Invalid_Escape_Character = 0x22019;
	private static final String invalidEscapeCharacterState = "22019";

	public static final int C22021 = 0x22021;

	private static final String characterNotInRepertoireMessage = "Character not in repertoire";

	public static final int C22022 = 0x22022;

	private static final String indicatorOverflowMessage = "Indicator overflow";

	public static final int C_Invalid_Parameter_Value = 0x22023;
	private static final String invalidParameterValueState = "22023";

	public static final int C22024 = 0x22024;

	private static final String unterminatedCStringMessage = "Unterminated C string";

	public static final int C22025 = 0x22025;

	private static final String invalidEscapeSequenceMessage = "Invalid escape sequence";

	public static final int C22026 = 0x22026;

	private static final String stringLengthMismatchMessage = "String data, length mismatch ";

	public static final int C22027 = 0x22027;

	private static final String trimErrorMessage = "Trim error";

	public static final int C_Integrity_Constraint_Violation = 0x23000;
	private static final String integrityConstraintViolationState = "23000";

	public static final int C_Invalid_Cursor_State = 0x24000;
	private static final String invalidCursorStateState = "24000";

	public static final int C_Invalid_Transaction_State = 0x25000;
	private static final String invalidTransactionState = "25000";

	public static final int C_Invalid_SQL_Statement_Name = 0x26000;
	private static final String invalidSqlStatementNameState = "26000";

	public static final int C27000 = 0x27000;

	private static final String triggeredDataChangeMessage = "Triggered data change violation";

	public static final int C28000 = 0x28000;

	private static final String invalidAuthorizationMessage = "Invalid authorization specification";

	public static final int C_Direct_SQL_Syntax_Error = 0x2A000;
	private static final String directSqlSyntaxErrorState = "2A000";

	public static final int C2B000 = 0x2B000;

	private static final String dependentPrivilegeDescriptorsMessage = "Dependent privilege descriptors still exist";

	public static final int C2C000 = 0x2C000;

	private static final String invalidCharacterSetNameMessage = "Invalid character set name";

	public static final int C_Invalid_Transaction_Termination = 0x2D000;
	private static final String invalidTransactionTerminationState = "2D000";

	public static final int C_Invalid_Connection_Name = 0x2E000;
	private static final String invalidConnectionNameState = "2E000";

	public static final int C_Invalid_Cursor_Name = 0x34000;
	private static final String invalidCursorNameState = "34000";

	public static final int C_DuplicateCursor_Name = 0x3C000;
	private static final String duplicateCursorNameState = "3C000";

	/**
	 * 0x34101 maps to "S0022", not to a state spelled like the code.
	 */
	public static final int C_Invalid_Column_Name = 0x34101;
	private static final String invalidColumnNameState = "S0022";

	public static final int C_Invalid_Variable_Name = 0x34102;
	private static final String invalidVariableNameState = "34102";

	public static final int C_Invalid_Function_Name = 0x34103;
	private static final String invalidFunctionNameState = "34103";

	public static final int C_Invalid_IndexFile_Name = 0x34104;
	private static final String invalidIndexFileNameState = "34104";

	/**
	 * 0x35102 maps to "S1002", and the next code, 0x35109, maps to "S1009", breaking the digit
	 * pattern used elsewhere.
	 */
	public static final int C_Invalid_Column_Number = 0x35102;
	private static final String invalidColumnNumberState = "S1002";

	public static final int C_Invalid_Agrument_Value = 0x35109;
	private static final String invalidArgumentValueState = "S1009";

	public static final int C_Invalid_Catalog_Name = 0x3d000;
	private static final String invalidCatalogNameState = "3D000";

	public static final int C_Invalid_Schema_Name = 0x3F000;
	private static final String invalidSchemaNameState = "3F000";

	public static final int C_Transaction_Rollback = 0x40000;
	private static final String transactionRollbackState = "40000";

	public static final int C_Syntax_Error_or_Access_Violation = 0x42000;
	private static final String syntaxErrorOrAccessViolationState = "42000";

	/**
	 * The state string for this code is public, unlike the others, so callers can compare
	 * getSQLState against it directly.
	 */
	public static final int C_Syntax_Error = 0x42001;
	public static final String S_Syntax_Error = "42001";

	public static final int C_Access_Violation = 0x42002;
	private static final String accessViolationState = "42002";

	public static final int C_Statement_Is_Closed = 0x42003;
	private static final String statementIsClosedState = "42003";

	/**
	 * 0x42F11 maps to "S0021".
	 */
	public static final int C_Index_Already_Exists = 0x42F11;
	private static final String indexAlreadyExistsState = "S0021";

	public static final int C_System_Errors = 0x60000;

	private static final String systemErrorsState = "60000";

	public static final int C61000 = 0x61000;

	private static final String multiThreadedServerState = "61000";

	public static final int C62000 = 0x62000;

	private static final String multiThreadedServerMessage = "Multi-threaded server and detached process errors";

	public static final int C64000 = 0x64000;

	private static final String controlFileErrorMessage = "Control file, database file, "
			+ "and redo file errors; archival and media recovery errors";

	public static final int C67000 = 0x67000;

	private static final String licensingErrorMessage = "Licensing errors";

	public static final int C82100 = 0x82100;

	private static final String outOfMemoryMessage = "Out of memory (could not allocate)";

	public static final int C82101 = 0x82101;

	private static final String cursorCacheMismatchMessage = "Inconsistent cursor cache: "
			+ "unit cursor/global cursor mismatch";

	public static final int C82102 = 0x82102;

	private static final String cursorCacheNoGlobalEntryMessage = "Inconsistent cursor cache: "
			+ "no global cursor entry";

	public static final int C82103 = 0x82103;

	private static final String cursorCacheOutOfRangeMessage = "Inconsistent cursor cache: "
			+ "out of range cursor cache reference";

	public static final int C82104 = 0x82104;

	private static final String hostCacheNoCursorCacheMessage = "Inconsistent host cache: "
			+ "no cursor cache available";

	public static final int C82105 = 0x82105;

	private static final String cursorCacheGlobalNotFoundMessage = "Inconsistent cursor cache: "
			+ "global cursor not found";

	public static final int C82106 = 0x82106;

	private static final String cursorCacheInvalidOracleNumberMessage = "Inconsistent cursor cache: "
			+ "invalid Oracle cursor number";

	public static final int C82107 = 0x82107;

	private static final String programTooOldMessage = "Program too old for runtime library";

	public static final int C82108 = 0x82108;

	private static final String invalidDescriptorRuntimeMessage = "Invalid descriptor "
			+ "passed to runtime library";

	public static final int C82109 = 0x82109;

	private static final String hostReferenceOutOfRangeMessage = "Inconsistent host cache: "
			+ "host reference is out of range";

	public static final int C82110 = 0x82110;

	private static final String hostCacheInvalidEntryTypeMessage = "Inconsistent host cache: "
			+ "invalid host cache entry type";

	/**
	 * 160 << 12 is 0xA0000, and 1 * 256 adds 0x100, giving 0xA0100 (655616). getSQLState maps it
	 * to "08S01".
	 */
	public static final int C_Remote_Database_Access = (160 << 12) + 1 * 256;
	private static final String remoteDatabaseAccessState = "08S01";

	/**
	 * 176 << 12 is 0xB0000, so this code is 0xB0100. The next one, with 2 * 256, is 0xB0200.
	 */
	public static final int C_Timeout_Expired = (176 << 12) + 1 * 256;
	private static final String timeoutExpiredState = "S1T00";

	public static final int C_Operation_Canceled = (176 << 12) + 2 * 256;
	private static final String operationCanceledState = "HY008";

	/**
	 * 192 << 12 plus 256 gives 0xC0100. The following codes add 1 through 6, so for example
	 * 0xC0104 maps to "C0104".
	 */
	public static final int C_Unkown_CodePageID = (192 << 12) + 1 * 256;
	private static final String unknownCodePageIdState = "C0100";

	public static final int C_Unkown_File_Format = (192 << 12) + 1 * 256 + 1;
	private static final String unknownFileFormatState = "C0101";

	public static final int C_Unkown_Table_Version = (192 << 12) + 1 * 256 + 2;
	private static final String unknownTableVersionState = "C0102";

	public static final int C_Unknown_Index_Version = (192 << 12) + 1 * 256 + 3;
	private static final String unknownIndexVersionState = "C0103";

	public static final int C_Corrupt_Index_File = (192 << 12) + 1 * 256 + 4;
	private static final String corruptIndexFileState = "C0104";

	public static final int C_Invalid_Record_Number = (192 << 12) + 1 * 256 + 5;
	private static final String invalidRecordNumberState = "C0105";

	public static final int C_Dirty_Data_As_Null = (192 << 12) + 1 * 256 + 6;
	private static final String dirtyDataAsNullState = "C0106";

	/**
	 * 0xC0100 + 22 is 0xC0116, which maps to "S0001".
	 */
	public static final int C_Table_or_View_Already_Exists = (192 << 12) + 1 * 256 + 22;
	private static final String tableOrViewExistsState = "S0001";

	/**
	 * 192 << 12 plus 2 * 256 plus 6 gives 0xC0206, which maps to "C0206".
	 */
	public static final int C_Beyond_Maximum_File_Size = (192 << 12) + 2 * 256 + 6;
	private static final String beyondMaximumFileSizeState = "C0206";

	/**
	 * getSQLState has no case for this code, so it yields an empty state string.
	 */
	public static final int C_OTHER_ERRORS = 0x99999;
	private static final String unknownErrorState = "99999";

	/**
	 * A null value is printed as "null", and its class name also appears as "null". For example,
	 * an Integer 5 with target "date" gives "Failed to get date from java.lang.Integer: 5" with
	 * state "22000".
	 */
	public static final SQLException transferValueException(Object o,
			String target) {
		String value;
		// Byte arrays are decoded with the platform default charset so that the message shows
		// their text instead of an array identity string.
		if (o instanceof byte[])
			value = new String((byte[]) o);
		else
			value = (o == null) ? "null" : o.toString();
		return SQLException("Failed to get " + target + " from "
				+ (o == null ? "null" : o.getClass().getName()) + ": " + value,
				C_Data_Exception);
	}

	/**
	 * A plain switch over the code constants. Any code without a case, including 0 and
	 * C_OTHER_ERRORS, leaves the result as the empty string. The compiler rejects duplicate case
	 * values, so the listed codes are distinct.
	 */
	public static final String getSQLState(int code) {
		String state = "";
		switch (code) {
		case C_Cursor_Confict:
			state = cursorWarningState;
			break;
		case C_Subquery_More_Than_One_Row:
			state = subqueryMoreThanOneRowState;
			break;
		case C_Subquery_More_Than_One_Column:
			state = subqueryMoreThanOneColumnState;
			break;
		case C_Subquery_Mismatch_Column:
			state = subqueryMismatchColumnState;
			break;
		case C_Subquery_None_Row:
			state = subqueryNoneRowState;
			break;
		case C_Connect_By_Loop:
			state = connectByLoopState;
			break;
		case C_Restricted_Data_Type_Attribute_Violation:
			state = restrictedDataTypeState;
			break;
		case C_Connection_Exception:
			state = connectionExceptionState;
			break;
		case C_Connection_Does_Not_Exist:
			state = connectionDoesNotExistState;
			break;
		case C_Connection_Failure_During_Transaction:
			state = connectionFailureDuringTransactionState;
			break;
		case C_Feature_Not_Supported:
			state = featureNotSupportedState;
			break;
		case C_Multiple_Server_Transactions:
			state = multipleServerTransactionsState;
			break;
		case C_Insert_Unmatched:
			state = insertUnmatchedState;
			break;
		case C_Data_Exception:
			state = dataExceptionState;
			break;
		case C_Invalid_Escape_Character:
			state = invalidEscapeCharacterState;
			break;
		case C_Integrity_Constraint_Violation:
			state = integrityConstraintViolationState;
			break;
		case C_Invalid_Cursor_State:
			state = invalidCursorStateState;
			break;
		case C_Invalid_Transaction_State:
			state = invalidTransactionState;
			break;
		case C_Invalid_SQL_Statement_Name:
			state = invalidSqlStatementNameState;
			break;
		case C_Direct_SQL_Syntax_Error:
			state = directSqlSyntaxErrorState;
			break;
		case C_Invalid_Transaction_Termination:
			state = invalidTransactionTerminationState;
			break;
		case C_Invalid_Connection_Name:
			state = invalidConnectionNameState;
			break;
		case C_Invalid_Cursor_Name:
			state = invalidCursorNameState;
			break;
		case C_Invalid_Column_Name:
			state = invalidColumnNameState;
			break;
		case C_Invalid_Function_Name:
			state = invalidFunctionNameState;
			break;
		case C_Invalid_IndexFile_Name:
			state = invalidIndexFileNameState;
			break;
		case C_Invalid_Column_Number:
			state = invalidColumnNumberState;
			break;
		case C_Invalid_Agrument_Value:
			state = invalidArgumentValueState;
			break;
		case C_DuplicateCursor_Name:
			state = duplicateCursorNameState;
			break;
		case C_Invalid_Catalog_Name:
			state = invalidCatalogNameState;
			break;
		case C_Invalid_Schema_Name:
			state = invalidSchemaNameState;
			break;
		case C_Transaction_Rollback:
			state = transactionRollbackState;
			break;
		case C_Syntax_Error_or_Access_Violation:
			state = syntaxErrorOrAccessViolationState;
			break;
		case C_Syntax_Error:
			state = S_Syntax_Error;
			break;
		case C_Access_Violation:
			state = accessViolationState;
			break;
		case C_Statement_Is_Closed:
			state = statementIsClosedState;
			break;
		case C_Index_Already_Exists:
			state = indexAlreadyExistsState;
			break;
		case C_System_Errors:
			state = systemErrorsState;
			break;
		case C_Remote_Database_Access:
			state = remoteDatabaseAccessState;
			break;
		case C_Timeout_Expired:
			state = timeoutExpiredState;
			break;
		case C_Operation_Canceled:
			state = operationCanceledState;
			break;
		case C_Unkown_CodePageID:
			state = unknownCodePageIdState;
			break;
		case C_Unkown_File_Format:
			state = unknownFileFormatState;
			break;
		case C_Unkown_Table_Version:
			state = unknownTableVersionState;
			break;
		case C_Unknown_Index_Version:
			state = unknownIndexVersionState;
			break;
		case C_Corrupt_Index_File:
			state = corruptIndexFileState;
			break;
		case C_Invalid_Record_Number:
			state = invalidRecordNumberState;
			break;
		case C_Dirty_Data_As_Null:
			state = dirtyDataAsNullState;
			break;
		case C_Table_or_View_Already_Exists:
			state = tableOrViewExistsState;
			break;
		case C_Beyond_Maximum_File_Size:
			state = beyondMaximumFileSizeState;
			break;
		}
		return state;
	}

	/**
	 * Most failures in this class are built through here: transferValueException, limitedFunction
	 * and getCryptMethod all pass a message and a code. The code becomes both the vendor code and,
	 * through getSQLState, the state.
	 */
	public static final SQLException SQLException(String message, int code) {
		return new SQLException(message, getSQLState(code), code);
	}

	/**
	 * Returns msg unchanged, even if it is null, when there is no throwable. Otherwise it writes
	 * msg followed by ":" and a line separator, then the full stack trace, into one string.
	 */
	public static final String toString(String msg, Throwable t) {
		if (t == null)
			return msg;
		// The PrintWriter wraps the StringWriter, so printStackTrace output ends up in sw's
		// buffer, which is read back at the end.
		java.io.StringWriter sw = new java.io.StringWriter();
		java.io.PrintWriter printer = new java.io.PrintWriter(sw);
		if (msg != null)
			printer.println(msg + ":");
		if (t != null)
			t.printStackTrace(printer);
		return sw.getBuffer().toString();
	}

	/**
	 * The throwable is folded into the message text through toString; this call does not set it as
	 * the exception's cause.
	 */
	public static final SQLException SQLException(String message, Throwable t,
			int code) {
		return new SQLException(toString(message, t), getSQLState(code), code);
	}

	/**
	 * The state string also serves as the message. For a code with no case in getSQLState, both
	 * are empty.
	 */
	public static final SQLException SQLException(int code) {
		String attr = getSQLState(code);
		return new SQLException(attr, attr, code);
	}

	/**
	 * The feature name, a space and limitedFunctionMessage form the message, and the state is
	 * "0A000".
	 */
	public static final SQLException limitedFunction(String featureName) {
		return SQLException(featureName + " " + limitedFunctionMessage,
				C_Feature_Not_Supported);
	}

	/**
	 * Works like the two-argument SQLException factory but produces a warning, which callers can
	 * chain instead of throw.
	 */
	public static final SQLWarning SQLWarning(String message, int code) {
		return new SQLWarning(message, getSQLState(code), code);
	}

	/**
	 * As with SQLException(int), the state doubles as the message text.
	 */
	public static final SQLWarning SQLWarning(int code) {
		String state = getSQLState(code);
		return new SQLWarning(state, state, code);
	}

	/**
	 * The non-negative server constants equal their index in Server_Type_Names; for example,
	 * Server_Type_Names[TCP_SERVER] is "TCPServer". TCP_CLIENT is negative and has no entry there.
	 */
	public static final int EMBEDDED = 0;
	public static final int TCP_SERVER = 1;
	public static final int UDP_SERVER = 2;
	public static final int RMI_SERVER = 3;
	public static final int HTTP_SERVER = 4;
	public static final int FILE_PROXY = 5;
	public static final int TCP_CLIENT = -1;
	public static final String[] Server_Type_Names = { "", "TCPServer",
			"UDPServer", "RMIServer", "HTTPServer", "FileProxy" };

	public static final int JAVA_COMPATIBLE_LOCK = 4096;
	public static final String REMOTE_JDBC_REQUEST = "hxtt.jdbc.remote";
	public static final String OLD_JDBC_URL = "hxtt.jdbc.url";
	public static final String OLD_JDBC_Subprotocol = "hxtt.jdbc.subprotocol";
	public static final String OLD_JDBC_Database = "hxtt.jdbc.databse";

	/**
	 * Returns the index of the first name that matches case-insensitively, so " httpserver " trims
	 * and matches index 4, HTTP_SERVER. Only when no listed name matches is "TCPCLIENT" tried. A
	 * null or unknown type returns EMBEDDED.
	 */
	public static final int getServerType(String type) {
		if (type != null) {
			type = type.trim();
			for (int i = 0; i < Server_Type_Names.length; i++) {
				if (Server_Type_Names[i].equalsIgnoreCase(type))
					return i;
			}
		}
		if ("TCPCLIENT".equalsIgnoreCase(type))
			return TCP_CLIENT;
		return EMBEDDED;
	}

	/**
	 * It's defined by alias0, protocol1, name2, and description3 .
	 */
	public static final String[][] Driver_Infos = {
			{
					"hxtt:remote",
					"jdbc:hxtt:remote:",
					"com.valsalia.sql.remote.RemoteDriver",
					"Remote Access"
							},
			{
					"DBF",
					"jdbc:dbf:",
					"com.valsalia.sql.dbf.DBFDriver",
					"dbase, Visual DBASE, SIx Driver, Alaska, SoftC, Codebase, CA-Clipper, PowerPlus, Foxbase, Foxpro, VFP(3.0,5.0,7.0,8.0,9.0, 10), xHarbour, Halcyon, Apollo, Goldmine, and BDE" },
			{
					"hxtt:dbf",
					"jdbc:hxtt:dbf:",
					"com.valsalia.sql.dbf.EmbeddedDriver" },
			{
					"Text",
					"jdbc:text:",
					"com.valsalia.sql.text.TextDriver",
					"raw data, flat text, CSV file, TSV file, PSV file, fixed-length, and variable-length binary file" },
			{
					"hxtt:text",
					"jdbc:hxtt:text:",
					"com.valsalia.sql.text.EmbeddedDriver" },
			{
					"CSV",
					"jdbc:csv:",
					"com.valsalia.sql.text.TextDriver",
					"raw data, flat text, CSV file, TSV file, PSV file, fixed-length, and variable-length binary file" },
			{
					"hxtt:csv",
					"jdbc:hxtt:csv:",
					"com.valsalia.sql.text.EmbeddedDriver" },
			{
					"Paradox",
					"jdbc:paradox:",
					"com.valsalia.sql.paradox.ParadoxDriver",
					"Paradox version from 3.0, 3.5, 4.x, 5.x, 7.x to 11.x" },
			{
					"hxtt:paradox",
					"jdbc:hxtt:paradox:",
					"com.valsalia.sql.paradox.EmbeddedDriver" },
			{
					"Access",
					"jdbc:access:",
					"com.valsalia.sql.access.AccessDriver",
					"MS Access 95/97/2000/XP/2002/2003/2007/2010" },
			{
					"hxtt:access",
					"jdbc:hxtt:access:",
					"com.valsalia.sql.access.EmbeddedDriver" },
			{
					"Excel",
					"jdbc:excel:",
					"com.valsalia.sql.excel.ExcelDriver",
					"MS Excel 95/97/98/2000/2001/XP/2002/2003/2004/2007/2010" },
			{
					"hxtt:excel",
					"jdbc:hxtt:excel:",
					"com.valsalia.sql.excel.EmbeddedDriver" },
			{
					"XML",
					"jdbc:xml:",
					"com.valsalia.sql.xml.XMLDriver",
					"XML database" },
			{
					"hxtt:xml",
					"jdbc:hxtt:xml:",
					"com.valsalia.sql.xml.EmbeddedDriver",
							},
			{
					"Cobol",
					"jdbc:cobol:",
					"com.valsalia.sql.cobol.CobolDriver",
					"Cobol format database" },
			{
					"hxtt:cobol",
					"jdbc:hxtt:cobol:",
					"com.valsalia.sql.cobol.EmbeddedDriver" }
				};
	/**
	 * Row indexes into Driver_Infos and Version_Infos, which must stay in step with the order of
	 * rows there. Driver_Infos has 17 rows (0 to 16), so ODB_Offset and ODB_Embedded_Offset fall
	 * outside it, and getConnection hands them to DriverManager.
	 */
	public static final int REMOTE_Offset = 0;
	public static final int DBF_Offset = 1;
	public static final int DBF_Embedded_Offset = 2;
	public static final int Text_Offset = 3;
	public static final int Text_Embedded_Offset = 4;
	public static final int CSV_Offset = 5;
	public static final int CSV_Embedded_Offset = 6;
	public static final int Paradox_Offset = 7;
	public static final int Paradox_Embedded_Offset = 8;
	public static final int Access_Offset = 9;
	public static final int Access_Embedded_Offset = 10;
	public static final int Excel_Offset = 11;
	public static final int Excel_Embedded_Offset = 12;
	public static final int XML_Offset = 13;
	public static final int XML_Embedded_Offset = 14;
	public static final int Cobol_Offset = 15;
	public static final int Cobol_Embedded_Offset = 16;
	public static final int ODB_Offset = 17;
	public static final int ODB_Embedded_Offset = 18;
	/**
	 * Column indexes within a Driver_Infos row. Only rows 0, 1, 3, 5, 7, 9, 11, 13 and 15 have a
	 * fourth element, so reading SupportedDatabases_Offset on any other row throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final int Subprotocol_Offset = 0;
	public static final int URL_Offset = 1;
	public static final int Class_Offset = 2;
	public static final int SupportedDatabases_Offset = 3;
	/**
	 * Column indexes within a Version_Infos row.
	 */
	public static final int Major_Version_Offset = 0;
	public static final int Minor_Version_Offset = 1;
	/**
	 * Parallel to Driver_Infos by row. For example, Version_Infos[Excel_Offset] is {4, 1},
	 * Version_Infos[XML_Offset] is {1, 1} and Version_Infos[Cobol_Offset] is {2, 0}.
	 */
	public static final int[][] Version_Infos = { { 5, 1 }, { 5, 1 },
			{ 5, 1 }, { 5, 1 }, { 5, 1 }, { 5, 1 }, { 5, 1 }, { 5, 1 },
			{ 5, 1 }, { 5, 1 }, { 5, 1 }, { 4, 1 }, { 4, 1 }, { 1, 1 },
			{ 1, 1 }, { 2, 0 }, { 2, 0 } };

	/**
	 * One lazily filled slot per Driver_Infos row. A null slot means the driver has not been
	 * created yet, or that its last load failed.
	 */
	private static java.sql.Driver[] driverCache = new java.sql.Driver[Driver_Infos.length];

	// Returns Driver_Infos.length when the alias is unknown, -1 for a null alias.
	public static int getDriverOffset(String alias) {
		// Starting at -1 is what makes a null alias return -1. For a non-null alias, the loop
		// counter ends at Driver_Infos.length when nothing matches.
		int i = -1;
		if (alias != null) {
			for (i = 0; i < Driver_Infos.length; i++) {
				// The alias is compared case-insensitively with column 0, so "csv" finds row 5 and
				// "HXTT:CSV" finds row 6.
				if (alias.equalsIgnoreCase(Driver_Infos[i][Subprotocol_Offset]))
					break;
			}
		}
		return i;
	}

	/**
	 * Out-of-range offsets, including -1 and Driver_Infos.length from getDriverOffset, are
	 * ignored. A load failure is swallowed and leaves the slot null, so a later call tries the
	 * load again.
	 */
	public static void loadDriver(int offsset) {
		if (offsset >= 0 && offsset < driverCache.length) {
			if (driverCache[offsset] == null) {
				try {
					// The driver class is loaded by name and created through its no-argument
					// constructor. Any exception here, such as a missing class or a failed cast,
					// is caught by the empty handler below.
					driverCache[offsset] = (java.sql.Driver) Class.forName(
							Driver_Infos[offsset][Class_Offset]).newInstance();
					// Text and CSV entries share the same driver classes
					switch (offsset) {
					case Text_Offset:
					case Text_Embedded_Offset:
						// Text and CSV rows name the same classes two rows apart in both
						// directions: 3 pairs with 5, and 4 pairs with 6. Filling the partner slot
						// avoids creating a second instance.
						driverCache[offsset + 2] = driverCache[offsset];
						break;
					case CSV_Offset:
					case CSV_Embedded_Offset:
						driverCache[offsset - 2] = driverCache[offsset];
						break;
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Follows the same lazy creation as loadDriver, including the Text/CSV slot sharing, but a
	 * load failure is rethrown as an SQLException with state "08000" and the stack trace in its
	 * message. An offset outside driverCache, such as -1, 17 or a value from an unknown alias,
	 * goes to DriverManager instead.
	 */
	public static java.sql.Connection getConnection(int offsset, String url,
			Properties info) throws java.sql.SQLException {
		if (offsset >= 0 && offsset < driverCache.length) {
			if (driverCache[offsset] == null) {
				try {
					driverCache[offsset] = (java.sql.Driver) Class.forName(
							Driver_Infos[offsset][Class_Offset]).newInstance();
					switch (offsset) {
					case Text_Offset:
					case Text_Embedded_Offset:
						driverCache[offsset + 2] = driverCache[offsset];
						break;
					case CSV_Offset:
					case CSV_Embedded_Offset:
						driverCache[offsset - 2] = driverCache[offsset];
						break;
					}
				} catch (Exception e) {
					throw SQLException("Failed to load Driver class: "
							+ Driver_Infos[offsset][Class_Offset], e,
							C_Connection_Exception);
				}
			}
			// Under the JDBC contract, Driver.connect returns null when the driver does not accept
			// the URL. That null is passed straight to the caller.
			return driverCache[offsset].connect(url, info);
		} else
			return DriverManager.getConnection(url, info);
	}

	/**
	 * Numeric method ids returned by getCryptMethod; 0 there stands for no method.
	 */
	public static final int Type_DES_ECB = 1;
	public static final int Type_TRIDES_ECB = 2;
	public static final int Type_BLOWFISH_ECB = 3;
	public static final int Type_BLOWFISH_AES = 4;

	/**
	 * A null or empty name returns 0, and known names are matched without regard to case. For
	 * example, "aes" returns Type_BLOWFISH_AES (4). Any other name throws an SQLException with
	 * state "22000".
	 */
	public static int getCryptMethod(String method) throws SQLException {
		if (method == null || 0 == method.length())
			return 0;
		if (method.equalsIgnoreCase("DES"))
			return Type_DES_ECB;
		else if (method.equalsIgnoreCase("TRIDES"))
			return Type_TRIDES_ECB;
		else if (method.equalsIgnoreCase("BLOWFISH"))
			return Type_BLOWFISH_ECB;
		else if (method.equalsIgnoreCase("AES"))
			return Type_BLOWFISH_AES;
		else
			throw SQLException("Hasn't support " + method + " crypt method.",
					C_Data_Exception);
	}

	/**
	 * Versions are encoded as major * 10 + minor, so 1.6 becomes 16 and 1.4 becomes 14. Callers
	 * compare them numerically against currentVMVersion.
	 */
	public static final int JAVA_1_0 = 1 * 10 + 1;
	public static final int JAVA_1_1 = 1 * 10 + 1;
	public static final int JAVA_1_2 = 1 * 10 + 2;
	public static final int JAVA_1_3 = 1 * 10 + 3;
	public static final int JAVA_1_4 = 1 * 10 + 4;
	public static final int JAVA_1_5 = 1 * 10 + 5;
	public static final int JAVA_1_6 = 1 * 10 + 6;
	public static final int JAVA_1_7 = 1 * 10 + 7;
	/**
	 * Computed once when the class is initialized. Later changes to system properties do not
	 * affect it.
	 */
	public static final int currentVMVersion = detectJavaVersion();

	/**
	 * Public mutable array shared by every caller of getEOL on CRLF systems, so callers must not
	 * write into it.
	 */
	public final static byte[] CRLF = { (byte) '\r', (byte) '\n' };

	private static final byte[] carriageReturnBytes = { (byte) '\r' };
	private static final byte[] lineFeedBytes = { (byte) '\n' };

	/**
	 * Mac OS gets CR alone; Linux, the solaris, openvms and nonstop ids and the Unix fallback get
	 * LF; every other id, including Windows, OS/2, AIX and HP-UX, gets CRLF. The returned arrays
	 * are the shared static instances.
	 */
	public static final byte[] getEOL() {
		switch (osType) {
		case MAC_OS:
			return carriageReturnBytes;
		case Linux_OS:
		case solarisOsId:
		case openvmsOsId:
		case nonstopOsId:
		case Unix_OS:
			return lineFeedBytes;
		default:
			return CRLF;
		}
	}

	private static final int sunVendorId = 1;
	private static final int ibmVendorId = 2;
	private static final int freeVendorId = 3;

	/**
	 * detectJavaVendor also returns 1 for unrecognized vendors and in its fallback paths, so this
	 * is true for any JVM not matched as id 2 or 3.
	 */
	public static final boolean isSunJVM() {
		return javaVendorType == 1;
	}

	/**
	 * The lower-cased vendor property is searched for substrings in a fixed order, and the first
	 * hit wins. A vendor matching none of them yields 1.
	 */
	private static int detectJavaVendor() {
		try {
			String vendor = System.getProperty("java.vendor", "");
			vendor = vendor.toLowerCase(Locale.US);
			if (vendor.indexOf("sun") >= 0 || vendor.indexOf("oracle") >= 0)
				return 1;
			else if (vendor.indexOf("ibm") >= 0)
				return 2;
			else if (vendor.indexOf("free") >= 0)
				return 3;
			else
				return 1;
		} catch (java.security.AccessControlException ace) {
			// When the property cannot be read, the vendor is inferred from which provider class
			// can be loaded. The first probe wins, and 1 is returned if neither class is found.
			try {
				Class.forName("com.sun.net.ssl.internal.ssl.Provider");
				return 1;
			} catch (ClassNotFoundException notFound) {
				try {
					Class.forName("com.ibm.jsse2.IBMJSSEProvider2");
					return 2;
				} catch (ClassNotFoundException nf) {
					return 1;
				}
			}
		}
	}

	/**
	 * getCurrentOSType can return the private ids 3 to 5 and 8 to 17 as well, so callers comparing
	 * only with the public constants see those systems as none of them.
	 */
	public static final int Windows_OS = 1;
	public static final int OS2_OS = 2;
	private static final int os400OsId = 3;
	private static final int os390OsId = 4;
	private static final int netwareOsId = 5;
	public static final int MAC_OS = 6;
	public static final int Linux_OS = 7;
	private static final int solarisOsId = 8;
	private static final int openvmsOsId = 9;
	private static final int nonstopOsId = 10;
	private static final int mpeOsId = 11;
	private static final int hpuxOsId = 12;
	private static final int aixOsId = 13;
	private static final int freebsdOsId = 14;
	private static final int irixOsId = 15;
	private static final int digitalOsId = 16;
	private static final int osf1OsId = 17;
	public static final int Unix_OS = 18;

	/**
	 * 18 is the largest id, so this is true only for Unix_OS. detectOsType returns that value only
	 * through its file-separator fallback, when no known name matched or the property was
	 * unreadable.
	 */
	public static final boolean hasLameNIO4Samba() {
		return osType >= Unix_OS;
	}

	public static int getCurrentOSType() {
		return osType;
	}

	/**
	 * Computed once during class initialization, before any method can read it. getEOL,
	 * getCurrentOSType and hasLameNIO4Samba all depend on this cached value.
	 */
	private static final int osType = detectOsType();
	private static final int javaVendorType = detectJavaVendor();

	/**
	 * Tests run in order, and the first substring found in the lower-cased os.name wins. For
	 * example, "Mac OS X" returns MAC_OS and "HP-UX" returns hpuxOsId. A name matching none of
	 * them falls through to the separator check.
	 */
	private static int detectOsType() {
		try {
			String name = System.getProperty("os.name", "").toLowerCase(
					Locale.US);
			if (name.indexOf("windows") >= 0)
				return Windows_OS;
			if (name.indexOf("linux") >= 0)
				return Linux_OS;
			if (name.indexOf("sunos") >= 0 || name.indexOf("solaris") >= 0)
				return solarisOsId;
			if (name.indexOf("mac") >= 0)
				return MAC_OS;
			if (name.indexOf("netware") >= 0)
				return netwareOsId;
			if (name.indexOf("os/2") >= 0)
				return OS2_OS;
			if (name.indexOf("os/400") >= 0)
				return os400OsId;
			if (name.indexOf("os/390") >= 0 || name.indexOf("z/os") >= 0)
				return os390OsId;
			if (name.indexOf("openvms") >= 0)
				return openvmsOsId;
			if (name.indexOf("nonstop_kernel") >= 0)
				return nonstopOsId;
			if (name.indexOf("mpe") >= 0)
				return mpeOsId;
			if (name.indexOf("hp-ux") >= 0)
				return hpuxOsId;
			if (name.indexOf("aix") >= 0)
				return aixOsId;
			if (name.indexOf("freebsd") >= 0)
				return freebsdOsId;
			if (name.indexOf("irix") >= 0)
				return irixOsId;
			if (name.indexOf("digital") >= 0)
				return digitalOsId;
			if (name.indexOf("osf1") >= 0)
				return osf1OsId;
		} catch (java.security.AccessControlException ace) {
		}
		// Reached both for unmatched names and when reading the property throws
		// AccessControlException. A backslash separator means Windows_OS; any other separator
		// gives Unix_OS.
		switch (java.io.File.separatorChar) {
		case '\\':
			return Windows_OS;
		default:
			return Unix_OS; // anyway, it should be unix-like system
		}
	}

	/**
	 * Matches java.version by prefix, newest first. Only strings starting with 1.0 through 1.7 are
	 * recognized.
	 */
	private static int detectJavaVersion() {
		try {
			String jVer = System.getProperty("java.version");
			if (jVer.startsWith("1.7"))
				return JAVA_1_7;
			if (jVer.startsWith("1.6"))
				return JAVA_1_6;
			if (jVer.startsWith("1.5"))
				return JAVA_1_5;
			if (jVer.startsWith("1.4"))
				return JAVA_1_4;
			if (jVer.startsWith("1.3"))
				return JAVA_1_3;
			if (jVer.startsWith("1.2"))
				return JAVA_1_2;
			if (jVer.startsWith("1.1"))
				return JAVA_1_1;
			if (jVer.startsWith("1.0"))
				return JAVA_1_0;
			// Any other version string, such as "1.8.0_292" or "11.0.2", lands here and is treated
			// as 15, the JAVA_1_5 value.
			return 1 * 10 + 5;
		} catch (java.security.AccessControlException ace) {
			// Without property access, classes are probed in ascending version order. Each class
			// found raises the version, the first missing class stops the chain through the empty
			// catch, and the last version reached is returned.
			int version = JAVA_1_0;
			try {
				Class.forName("java.lang.Void");
				version = JAVA_1_1;
				Class.forName("java.lang.ThreadLocal");
				version = JAVA_1_2;
				Class.forName("java.lang.StrictMath");
				version = JAVA_1_3;
				Class.forName("java.lang.CharSequence");
				version = JAVA_1_4;
				Class.forName("java.lang.Readable");
				version = JAVA_1_5;
				Class.forName("java.util.Service");
				version = JAVA_1_6;
				Class.forName("java.lang.ReflectiveOperationException");
				version = JAVA_1_7;
			} catch (ClassNotFoundException nf) {
			}
			return version;
		}
	}
}
