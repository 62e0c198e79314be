/*
 * Maps java.sql.Types codes, plus extra codes from 1112 to 1118, to SQL type names and Java class
 * names, and also holds an evaluation-period check. inferSqlType picks a code from a Java value,
 * and getSqlTypeOf prefers a TypedValue's own type. typeToJavaClass turns a code into a class
 * name, which getColumnClassName and ColumnInfo.getJavaClassName use. typeNameOf backs
 * getTypeDeclaration and throws for codes it does not know. getDisplaySize and getDecimalDigits
 * fall back to fixed defaults when a ColumnInfo gives no usable size or scale.
 */
package com.valsalia.sql.common;

import com.valsalia.global.SQLState;
import com.valsalia.global.SqlDateUtil;
import com.valsalia.global.TypedValue;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;

/**
 * Util methods of sql types of java.sql.Types.
 */
public final class SqlTypeUtil{
	
	/**
	 * Checks whether the current time is within the evaluation period.
	 * 
	 * @return
	 *   true if in evaluation period, and if it is false, 
	 *   a message is printed into DriverManager's log stream.
	 *    
	 */
	public static final boolean checkEvaluation(){
		// Both bounds count as inside the period; when DriverManager has no log stream set, the
		// message goes to System.out.
		long ts = SqlDateUtil.currentTickMillis();
		if(ts < evalStart || ts > evalEnd){
			PrintStream ps = DriverManager.getLogStream();
			if(ps == null){
				ps = System.out;
			}
			ps.println("Evaluation period over, please consider ordering a commercial version of this production!");
			return false;
		}
		return true;
	}
	//Evaluation period 
	private static final long evalStart = new Date(113,0,1).getTime();
	/**
	 * Both bounds are fixed once at class load with the deprecated Date constructor, so they
	 * depend on the JVM's default time zone.
	 */
	private static final long evalEnd = new Date(113,1,13).getTime();
	
	public static final boolean isNumeric(int kind) {
		// 1112 counts as numeric alongside the standard numeric codes; BIT, BOOLEAN and character
		// types do not.
		switch (kind) {
			case Types.INTEGER :
			case Types.BIGINT :
			case Types.SMALLINT :
			case Types.TINYINT :
			case Types.NUMERIC :
			case Types.DECIMAL :
			case Types.FLOAT :
			case Types.REAL :
			case Types.DOUBLE :
			case 1112 : // currency
				return true;
		}
		return false;
	}
	
	public static int getDisplaySize(int sqljdbcType, ColumnInfo param) {
		// A positive size from param wins: CHAR and VARCHAR take its display size, every other
		// type its precision. The per-type defaults apply only when that is missing or not
		// positive. For example, VARCHAR with display size 0 gives 16, INTEGER with precision 0
		// gives 10, and DATE gives 0.
		if(param != null){
			int i;
			switch(sqljdbcType){
				case Types.CHAR:
				case Types.VARCHAR:
					i = param.getDisplaySize();
					break;
				default:
					i = param.getPrecision();
			}
			if(i>0)
				return i;
		}
		
		switch(sqljdbcType){
			case Types.INTEGER: return 10;
			// DECIMAL and NUMERIC defer to param's numeric display size when a param exists,
			// reaching here only after its precision was not positive.
			case Types.DECIMAL: return (param == null) ? 16 : param.getNumericDisplaySize();
			case Types.NUMERIC: return (param == null) ? 16 : param.getNumericDisplaySize();
			case Types.REAL: return 8;
			case Types.DOUBLE: return 16;
			case Types.SMALLINT: return 5;
			case Types.FLOAT: return 16;
			case 1112: return 16; // currency
			case Types.CHAR: return 16;
			case Types.VARCHAR: return 16;
		}
		return 0;
	}

	public static int getDecimalDigits(int sqljdbcType, ColumnInfo param) {
		switch(sqljdbcType){
			// A non-negative scale from param wins in every case but FLOAT, which is always 16.
			// For example, DECIMAL with scale -1 yields 10, scale 0 yields 0, and types outside
			// the switch yield 0.
			case Types.DOUBLE: return (param != null && param.getScale() >= 0) ? param.getScale() : 16;
			case Types.FLOAT: return 16;
			case Types.REAL: return (param != null && param.getScale() >= 0) ? param.getScale() : 8;
			case Types.DECIMAL: return (param != null && param.getScale() >= 0) ? param.getScale() : 10;
			case Types.NUMERIC: return (param != null && param.getScale() >= 0) ? param.getScale() : 10;
			case 1112: return (param != null && param.getScale() >= 0) ? param.getScale() : 2; // currency
		}
		return 0;
	}
	
	public static final String getTypeDeclaration(int sqljdbcType, boolean next) throws SQLException{
		// Unknown codes throw from typeNameOf, so no declaration is built for them; INTEGER with
		// next true gives INTEGER AUTO_INCREMENT.
		String dname = typeNameOf(sqljdbcType);
		if(next)
			dname += " AUTO_INCREMENT";
		return dname;
	}
	public static final int inferSqlType(Object value){
		// Order matters: java.sql.Date, Time and Timestamp all extend java.util.Date, so they are
		// told apart inside that branch, and Timestamp and plain Date both reach TIMESTAMP.
		if (value == null) {
			return Types.NULL;
		} else if (value instanceof String || value instanceof StringBuffer) {
			return Types.VARCHAR;
		} else if(value instanceof char[]){
			return Types.LONGVARCHAR;
		} else if (value instanceof Boolean) {
			return Types.BIT;
		} else if (value instanceof Date) {
			if(value instanceof java.sql.Date)return Types.DATE;
			if(value instanceof java.sql.Time)return Types.TIME;
			return Types.TIMESTAMP;
		} else if (value instanceof Number) {
			// Money is tested only inside the Number branch, and any other Number subclass, such
			// as AtomicInteger, falls back to DOUBLE.
			if (value instanceof Integer) {
				return Types.INTEGER;
			} else if (value instanceof Long) {
				return Types.BIGINT;
			} else if (value instanceof Double) {
				return Types.DOUBLE;
			} else if (value instanceof Short) {
				return Types.SMALLINT;
			} else if (value instanceof Byte) {
				return Types.TINYINT;
			} else if (value instanceof BigDecimal||value instanceof BigInteger) {
				return Types.NUMERIC;
			} else if (value instanceof Float) {
				return Types.FLOAT;
			} else if (value instanceof Money) {
				return 1112; // currency
			} else return Types.DOUBLE;
		} else if (value instanceof byte[]) {
			return Types.BINARY;
		} else if (value instanceof Character) {
			// Character maps to 1115, the code typeNameOf names CHARACTER.
			return 1115;
		} else if (value instanceof Blob) {
			return Types.BLOB;
		} else if (value instanceof Clob) {
			return Types.CLOB;
		} else if (value instanceof Object[]) {
			return Types.ARRAY;
		}
		// Any value not matched above, such as a StringBuilder or a Map, gets this fixed code,
		// which typeNameOf rejects and typeToJavaClass maps to an empty string.
		return -80298029;
	}
	public static final int getSqlTypeOf(Object value){
		// A TypedValue's declared type wins over inspecting the value; everything else, null
		// included, goes through inferSqlType, so null gives Types.NULL.
		if(value instanceof TypedValue){
			return ((TypedValue)value).getSqlType();
		}
		return inferSqlType(value);
	}

	private static final String typeNameOf(int type) throws SQLException {
		// BIT and BOOLEAN share the name BOOLEAN and 1116 shares SMALLINT, so a name does not map
		// back to a single code; any unlisted code throws with 139264.
		switch (type) {
		case Types.LONGVARBINARY:return "LONGVARBINARY";
		case Types.LONGVARCHAR:return "LONGVARCHAR";
		
		case Types.BIGINT: return "BIGINT";
		case Types.INTEGER: return "INTEGER";
		case Types.BIT:
		case Types.BOOLEAN: return "BOOLEAN";
		case Types.DECIMAL: return "DECIMAL";
		case Types.NUMERIC: return "NUMERIC";
		case Types.REAL: return "REAL";
		case Types.DOUBLE: return "DOUBLE";
		case Types.SMALLINT:
		case 1116: return "SMALLINT";
		case Types.TINYINT: return "TINYINT";
		case Types.FLOAT: return "FLOAT";
		case Types.CHAR: return "CHAR";
		case Types.VARCHAR: return "VARCHAR";
		case Types.NULL: return "NULL";
		case Types.OTHER: return "OTHER";
		case 1115: return "CHARACTER";
		case Types.BINARY: return "BINARY";
		case Types.VARBINARY: return "VARBINARY";
		case Types.DATE: return "DATE";
		case Types.TIME: return "TIME";
		case Types.TIMESTAMP: return "TIMESTAMP";
		case 1114:return "OLE";
		case 1117:return "GUID";
		
		case Types.STRUCT: return "STRUCT";
		case 1118:
		case Types.JAVA_OBJECT: return "JAVA_OBJECT";
		case Types.DISTINCT: return "DISTINCT";
		case Types.ARRAY: return "ARRAY";
		case Types.BLOB: return "BLOB";
		case Types.CLOB: return "CLOB";
		case Types.REF: return "REF";
		case 1113:return "GRAPHICS";
		case 1112:return "CURRENCY";
		
		default: throw SQLState.SQLException("unkownType"+type,139264);
		}
	}
	public static final boolean isUnknownType(int type){
		// True only when the code is in neither list; codes such as BLOB, CLOB, LONGVARCHAR and
		// 1113 count as unknown here.
		boolean b1 =  !(type == Types.BIGINT 		||
						type == Types.INTEGER 		||
						type == Types.BIT 			||
						type == Types.DECIMAL 		||
						type == Types.NUMERIC 		||
						type == Types.REAL 			||
						type == Types.DOUBLE 		||
						type == Types.SMALLINT 		||
						type == Types.TINYINT 		||
						type == Types.FLOAT 		||
						type == Types.CHAR 			||
						type == Types.VARCHAR 		||
						type == Types.NULL 			||
						type == Types.BINARY 		||
						type == Types.VARBINARY 	||
						type == Types.DATE 			||
						type == Types.TIME 			||
						type == Types.TIMESTAMP);
		boolean b2 = !(type == Types.BOOLEAN ||type == 1112 ||type == 1115 ||type == 1116);
		return (b1 && b2) ;
	}
	public static final String typeToJavaClass(int type){
		// OTHER, STRUCT, DISTINCT, ARRAY and REF return null while unlisted codes return an empty
		// string, so callers must handle both. LONGVARCHAR maps to char[], matching what
		// inferSqlType gives a char[] value.
		switch (type) {
			case Types.BINARY:return "byte[]";
			case Types.VARBINARY:return "byte[]";
			
			case Types.BIT:return "java.lang.Boolean";
			case Types.BIGINT: return "java.lang.Long";
			case Types.INTEGER: return "java.lang.Integer";
			case Types.REAL:return "java.lang.Float";
			case Types.DECIMAL:
			case Types.NUMERIC:return "java.math.BigDecimal";
			case Types.DOUBLE:
			case Types.FLOAT:return "java.lang.Double";
			case Types.SMALLINT:
			case 1116:return "java.lang.Short";
			case Types.TINYINT:return "java.lang.Byte";
			case Types.CHAR:
			case Types.VARCHAR:return "java.lang.String";
			case Types.NULL:return "null";
			case Types.DATE:return "java.sql.Date";
			case Types.TIME:return "java.sql.Time";
			case Types.TIMESTAMP:return "java.sql.Timestamp";
			case Types.LONGVARBINARY:return "byte[]";
			case Types.LONGVARCHAR:return "char[]";
			case 1112:return "java.math.BigDecimal";
			case 1115:return "java.lang.Character";
			case Types.OTHER:return null;
			case Types.STRUCT: return null;
			case 1118:
			case Types.JAVA_OBJECT: return "java.lang.Object";
			case Types.DISTINCT: return null;
			case Types.ARRAY: return null;
			case Types.BLOB: return "byte[]";
			case Types.CLOB: return "java.lang.String";
			case Types.REF: return null;
			case 1113:
			case 1114:
			case 1117: return "byte[]";
			default: return "";
		}
	}
	
	/**
	 * @param o a ColumnInfo, a TypedValue or a value.
	 * @return java class name of the column or value.
	 */
	public static final String getColumnClassName(Object o){
		// A ColumnInfo's class name passes through unchanged, null or empty included; only for
		// other values are null and empty names replaced by the fixed text.
		if(o instanceof ColumnInfo){
			return ((ColumnInfo)o).getJavaClassName();
		}else{
			String n = SqlTypeUtil.typeToJavaClass(getSqlTypeOf(o));
			return (n == null || n.length() == 0) ? "Unknown Column Class Name" : n;
		}
	}
}
