package com.valsalia.sql;

import com.valsalia.global.SQLState;

import java.sql.SQLException;

/**
 *<p>LobValue.java : This class stands for Large OBject of a table.</p>
 *
 */
public class LobValue implements Lob {
    /**
     * The table.
     */
    private transient Table table ;
    /** Reference of the content, outside the system. */ 
    public transient byte[] bytes ;
    
    /**
     * The column value.
     */
    private transient Object value;

    /**
     * Get the table.
     *@return not null
     */
    private Table getOpenTable () throws SQLException {
        // Every table access goes through this check, so a closed table fails with an SQLException
        // instead of handing back stale data.
        if ( table.isClosed() )
            throw SQLState.SQLException( 
                    "Failed to access table " + table.getName() + " for it has been closed." , 
                    393216 
                ); 
        return table ;
    } 

    /**
     * Get the internal reference of the content, outside the system.
     *@return non-copied data
     */
    public byte[] getBytes() {
        // This returns the same array held in the field, so changes made by the caller are seen by
        // this object and the other way round.
        return bytes;
    }

    /**
     * Get length of the read content.
     * @return length of the read content, or 0 if the table is closed
     */
    public int length() {
        try {
            // Any SQLException, including the closed-table one, comes back as length 0, so a
            // caller can't tell an empty value from a closed table.
            return getOpenTable().getRowSize(bytes);
        } catch (SQLException e) {
            return 0;
        }
    }
    
    /**
     * Constructor.
     * @param table
     */
    public LobValue ( Table table ) {
        this.table = table ;
    }
    
    /**
     * Set the content.
     * @param newContent
     * @param colValue
     */
    public void set ( byte[] newContent, Object colValue ) {
        // Content and column value are replaced together so that isNull and fetchValue describe
        // the same row as the bytes.
        this.bytes = newContent ; this.value= colValue; 
    }

    /**
     * Set the content of the specific column by current row.
     * @param columnIndex
     * @param colValue
     * @throws SQLException
     */
    protected void setValueAt ( int columnIndex, Object colValue ) throws SQLException {
        // The bytes are read from the table's current row, so the table must be open and
        // positioned on the wanted row before this call.
        set ( 
            getOpenTable().encodeRowId( columnIndex ), 
            colValue
        ); 
    }


	public boolean isNull() throws SQLException {
		return Table.isNull(value);
	}

	public Object resolveValue(FieldDescriptor fieldDescriptor, int value, String charsetName) throws SQLException {
		// The int parameter shadows the field, so the field has to be reached as this.value.
		return getOpenTable().evaluate( this.value, fieldDescriptor, value, charsetName);
	}

	/**
	 * @return the number of the row the content belongs to
	 */
	public int getRowNumber() throws SQLException {
		return getOpenTable().decodeRowId(bytes);
	}
}
