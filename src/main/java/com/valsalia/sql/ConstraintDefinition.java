/*
 * Describes one table or index constraint and turns lists of them into CREATE INDEX text.
 * buildConstraints merges constraints declared on single columns with table-level ones into five
 * groups, checking column names and rejecting a second primary key. buildIndexSql then turns
 * groups 0 to 2 of that result into one CREATE INDEX statement for a table. indexOfColumn supplies
 * the case-insensitive column lookup used in that checking.
 */
package com.valsalia.sql;

import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.Column;
import com.valsalia.sql.common.ColumnInfo;

import java.sql.SQLException;

public class ConstraintDefinition {
	
    /**
     * Selects the group in buildConstraints: 141 goes to the primary key, 116 to unique, and 142,
     * 197 and 138 to groups 2 to 4.
     */
    public int constraintType;
    public String constraintName;
    /**
     * Column names as Strings; when it is null, buildIndexSql takes the indexed text from
     * definition instead.
     */
    public ObjectList columnList;
    public String constraintFlags;
    public ObjectList referenceList;
    public String referencedTable;
    public int rules;
    public int sortOrder;
    public static final int ON_DELETE = 1;
    public static final int ON_UPDATE = 2;
    /**
     * Read by buildIndexSql as a FieldDefinition, whose expression replaces a missing column list
     * and whose type and flags shape group 2 entries.
     */
    public Object definition;
    public static final int ACTION_NONE = 0;
    public static final int ACTION_CASCADE = 1;
    public static final int ACTION_SET_NULL = 2;
    public static final int ACTION_RESTRICT = 3;
    public static final int ACTION_DEFAULT = 4;
    public static final int ACTION_NO_ACTION = 5;
    
	public ConstraintDefinition(int constraintType, String constraintName, ObjectList columnList) 
	{
		this.constraintType = constraintType;
		this.constraintName = constraintName;
		this.columnList = columnList;
	}

	/**
	 * Returns an array of five lists, or null when there is no constraint at all: slot 0 holds the
	 * single primary key, slot 1 unique constraints, and slots 2, 3 and 4 types 142, 197 and 138.
	 * Empty groups stay null, and other types are dropped.
	 */
	public static ObjectList[] buildConstraints(ObjectList fieldlist, ObjectList constraints) throws SQLException {
		ConstraintDefinition pk = null;
		ObjectList uniqueList = new ObjectList();
		ObjectList indexList = new ObjectList();
		ObjectList type197List = new ObjectList();
		ObjectList type138List = new ObjectList();
		
		// Column-level flags become one-column constraints: one primary key of type 141, and one
		// unique constraint of type 116 for each flagged column.
		for (int i = 0; fieldlist != null && i < fieldlist.elements(); i++) {
			ColumnDescriptor df = (ColumnDescriptor)fieldlist.get2(i);
			if (df.isPrimaryKey()) {
				// Example: flagging both id and code as primary key fails when code is reached.
				if (pk != null) 
					throw SQLState.SQLException("More than one primary key definition: " + df.getName(), 270337); 
				pk = new ConstraintDefinition(141, null, new ObjectList());
				pk.columnList.add((Object)df.getName());
			}
			if (df.isUnique()) {
				ConstraintDefinition unique = new ConstraintDefinition(116, null, new ObjectList());
				unique.columnList.add((Object)df.getName());
				uniqueList.add(unique);
			}
		}
		for (int i = 0; constraints != null && i < constraints.elements(); i++) {
			ConstraintDefinition cd = (ConstraintDefinition)constraints.get2(i);
			for (int j = 0; cd.columnList != null && j < cd.columnList.elements(); j++) {
				String colName = (String)cd.columnList.get2(j);
				// Names are checked case-insensitively, and only when a field list is given.
				if (fieldlist != null && indexOfColumn(fieldlist, colName) < 0)
					throw SQLState.SQLException("Invalid column name: " + colName, 213249);
			}
			switch (cd.constraintType) {
			case 116:
				uniqueList.add(cd);
				break;
			case 138:
				type138List.add(cd);
				break;
			case 141:
				// A table-level primary key also fails when a column was already flagged as one.
				if (pk == null) pk = cd;
				else throw SQLState.SQLException("More than one primary key definition", 270337);
				break;
			case 142:
				indexList.add(cd);
				break;
			case 197:
				type197List.add(cd);
				break;
			default:
				break;
			}
		}
		ObjectList[] result = null;
		if (pk != null || uniqueList.elements() != 0 || indexList.elements() != 0 || type197List.elements() != 0 || type138List.elements() != 0) {
			result = new ObjectList[5];
			if (pk != null) {
				result[0] = new ObjectList();
				result[0].add(pk);
			}
			if (uniqueList.elements() != 0) result[1] = uniqueList;
			if (indexList.elements() != 0) result[2] = indexList;
			if (type197List.elements() != 0) result[3] = type197List;
			if (type138List.elements() != 0) result[4] = type138List;
		}
		return result;
	}
	/**
	 * Matching is case-insensitive; entries that are neither ColumnDescriptor nor ColumnInfo are skipped.
	 * Returns -1 when the name is not found.
	 */
	public static int indexOfColumn(ObjectList fieldlist, String columnName) {
		// Neither fieldlist nor columnName may be null.
		for (int i = 0; i < fieldlist.elements(); i++) {
			String name;
			Object column = fieldlist.get2(i);
			if (column instanceof ColumnDescriptor)
				name = ((ColumnDescriptor)column).getName();
			else if (column instanceof ColumnInfo)
				name = ((ColumnInfo)column).getName();
			else continue;
			if (columnName.equalsIgnoreCase(name))
				return i;
		}
		return -1;
	}
	
	
	/**
	 * Needs at least three slots in indexlist, and reads only slots 0 to 2. Example: a unique
	 * constraint on a and b of table t in schema s of catalog c yields CREATE INDEX "a_b" of "t"
	 * ON "c/s"."t" ("a"+"b" UNIQUE );
	 */
	public final static String buildIndexSql(Column c, ObjectList[] indexlist){
		String cmdTxt = null;
        // Runs when a primary key, unique or index group exists; otherwise the method returns null.
        if(indexlist != null && (indexlist[0] != null || indexlist[1] != null || indexlist[2] != null))
        {
            ObjectList nameList = new ObjectList();
            ObjectList fieldList = new ObjectList();
            for(int j = 0; j <= 2; j++)
            {
                if(indexlist[j] == null)
                    continue;
                for(int k = 0; k < indexlist[j].elements(); k++)
                {
                    ConstraintDefinition d = (ConstraintDefinition)indexlist[j].get2(k);
                    String indexName = "";
                    String indexField = "";
                    if(d.columnList != null)
                    {
                        // Column names are joined with _ to form the index name and, quoted, with
                        // + to form the indexed field text.
                        for(int p = 0; p < d.columnList.elements(); p++)
                        {
                            if(p > 0)
                            {
                                indexName = (new StringBuffer()).append(indexName).append("_").toString();
                                indexField = (new StringBuffer()).append(indexField).append("+").toString();
                            }
                            indexName = (new StringBuffer()).append(indexName).append(d.columnList.get2(p)).toString();
                            indexField = (new StringBuffer()).append(indexField).append("\"").append(d.columnList.get2(p)).append("\"").toString();
                        }

                    } else
                    {
                        // Without a column list the index name stays empty unless constraintName
                        // is set, and the field text is the definition's expression.
                        indexField = ((FieldDefinition)d.definition).expression;
                    }
                    switch(j)
                    {
                    default:
                        break;

                    case 0: // Primary
                        indexField = (new StringBuffer()).append(indexField).append(" PRIMARY KEY").toString();
                        break;

                    case 1: // Unique
                        indexField = (new StringBuffer()).append(indexField).append(" UNIQUE").toString();
                        break;

                    case 2: // Normal Index
                        // Group 2 entries must carry a FieldDefinition; type bit 4 marks a primary
                        // key, bit 2 marks unique, and flags[0], when given, marks descending order.
                        FieldDefinition df = (FieldDefinition)d.definition;
                        if((df.type & 4) != 0)
                            indexField = (new StringBuffer()).append(indexField).append(" PRIMARY KEY").toString();
                        else if((df.type & 2) != 0)
                            indexField = (new StringBuffer()).append(indexField).append(" UNIQUE").toString();
                        if(df.flags != null && df.flags[0])
                            indexField = (new StringBuffer()).append(indexField).append(" DESC").toString();
                        break;
                    }
                    if(d.constraintName != null)
                        indexName = d.constraintName;
                    nameList.add((Object)(new StringBuffer()).append("\"").append(indexName).append("\"").toString());
                    fieldList.add((Object)indexField);
                }

            }

            if(fieldList.elements() > 0)
            {
                StringBuffer sqlBuf = new StringBuffer();
                sqlBuf.append("CREATE INDEX ");
                // All names come first, comma-separated, then all field texts in the same order,
                // so the nth name pairs with the nth field text.
                for(int k = 0; k < nameList.elements(); k++)
                {
                    if(k > 0)
                        sqlBuf.append(',');
                    sqlBuf.append((String)nameList.get2(k));
                }

                sqlBuf.append((new StringBuffer()).append(" of \"").append(c.getTableName()).append("\"").toString());
                sqlBuf.append(" ON ");
                String tableText = (new StringBuffer()).append("\"").append(c.getTableName()).append("\"").toString();
                // The qualifier is catalog/schema, or whichever of the two exists; with neither,
                // the quoted table name stands alone.
                String dbName = c.getSchemaName();
                if(c.getCatalogName() != null)
                    if(dbName == null)
                        dbName = c.getCatalogName();
                    else
                        dbName = (new StringBuffer()).append(c.getCatalogName()).append("/").append(dbName).toString();
                if(dbName != null)
                    tableText = (new StringBuffer()).append("\"").append(dbName).append("\".").append(tableText).toString();
                sqlBuf.append(tableText);
                sqlBuf.append(" (");
                for(int k = 0; k < fieldList.elements(); k++)
                {
                    if(k > 0)
                        sqlBuf.append(',');
                    sqlBuf.append((String)fieldList.get2(k));
                }

                sqlBuf.append(" );");
                cmdTxt = sqlBuf.toString();
         
            }
        }
		return cmdTxt;
	}
}
