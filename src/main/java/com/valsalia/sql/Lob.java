package com.valsalia.sql;

import java.sql.SQLException;

/**
 * Access to cell values and the current row state.
 */
public interface Lob
{
    /**
     * get cell value for internal processing.
     * @param vi    FieldDescriptor for this object
     * @param row   row number which the ValueSource belongs
     * @param encoding  encoding for converting string to bytes
     * @return resolved value
     * @throws SQLException
     */
    Object resolveValue( FieldDescriptor vi, int row, String encoding ) throws SQLException;

    /**
     * is this object a null object
     * 
     * @throws SQLException when something is wrong
     */
    public boolean isNull() throws SQLException;

    /**
     * get row positon of this cursor
     */
    public int getRowNumber() throws SQLException;
}
