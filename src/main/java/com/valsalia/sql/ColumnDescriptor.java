/*
 * Describes one table column (type, size, display size, scale, ordinal, flags, default value, name
 * text and comment) on top of Index, and turns lists of these descriptors into bytes and back.
 * serialize writes an int count and then each column's fields through writeFields. deserialize
 * reads the same count and rebuilds each column with readFields. The two field orders must stay
 * identical for stored data to read back. The name text lives in typeName, which copyFrom fills
 * from a ColumnInfo label and toString puts first.
 */
package com.valsalia.sql;

import com.valsalia.global.BufferAllocator;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.ColumnInfo;
import com.valsalia.sql.common.Index;
import com.valsalia.sql.common.TypeNames;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.sql.Types;

//save typeName, size, comment
public class ColumnDescriptor extends Index {

	/**
	 * Transient, like comment, yet both are written out by writeFields; getName, setName and
	 * toString all use this same field.
	 */
	private transient String typeName;
	private transient String comment;
		
	public transient boolean flagged;
	
	private static final long VERSION = 2L;
	
	public String getTypeName(){
		return this.typeName;
	}
	
	public void setTypeName(String typeName){
		this.typeName = typeName;
	}
	
	private transient boolean primaryKey;
	private transient boolean unique;

	/** The column name, set by the parser after the type: the typeName the table code reads. */
	public String getName(){
		return this.typeName;
	}

	/**
	 * Ignores the encoding argument and returns exactly what getName() returns.
	 */
	public String getName(String encoding){
		return getName();
	}

	public void setName(String name){
		this.typeName = name;
	}

	/** True for a column declared PRIMARY KEY. */
	public boolean isPrimaryKey(){
		return this.primaryKey;
	}

	public void setPrimaryKey(boolean primaryKey){
		this.primaryKey = primaryKey;
	}

	/** True for a column declared UNIQUE. */
	public boolean isUnique(){
		return this.unique;
	}

	public void setUnique(boolean unique){
		this.unique = unique;
	}

	public String getComment(){
		return this.comment;
	}

	public void setComment(String comment){
		this.comment = comment;
	}

	/**
	 * size sets both the size and the display size; digits becomes the scale.
	 */
	public ColumnDescriptor( int scalarType,
			int size, int digits, String comment ){
		setType(scalarType);
		setSize( size );
		setDisplaySize( size );
		setScale(digits);
		this.comment = comment;
	}

	/**
	 * Builds the name, a space, the type declaration, then a size suffix. A VARCHAR of size 20
	 * named title yields title, a space, the declaration, then (20). A NUMERIC with size 10 and
	 * scale 2 appends (10,2). If the declaration lookup throws, that part is left out.
	 */
	public String toString(){
		StringBuffer n = new StringBuffer();
		if( typeName != null){
			n.append(typeName);
			n.append(' ');
		}
		try {
			n.append(TypeNames.getTypeDeclaration(getType(),isUnsigned()));
		} catch (SQLException e) {
		}
		switch( getType() ){
		case  Types.VARBINARY:
		case  Types.BINARY:
		case  Types.CHAR:
		case  Types.VARCHAR:
			n.append("("+getSize()+")");break;
		case  Types.NUMERIC://size,scale
		case  Types.DECIMAL:
			n.append("("+getSize()+","+getScale()+")");break;
		default:
		}
		return n.toString();
	}
	
	/**
	 * A null col leaves every field at its default; deserialize relies on this to make a blank
	 * object before readFields fills it.
	 */
	protected ColumnDescriptor( ColumnInfo col ){
		copyFrom( col );
	}
	
	public void copyFrom( ColumnInfo col){
		if( col != null ){
			super.assign( col );
			typeName = col.getLabel();
		}
	}

	/**
	 * Reads the count written by serialize, then that many columns from buffer starting at offset
	 * for length bytes. Any IOException, such as a bad stream header or short data, becomes an
	 * SQLException.
	 */
	public static BufferAllocator deserialize(byte[] buffer, int offset, int length ) throws SQLException {
		ObjectList n = new ObjectList();
			 try {
			    ByteArrayInputStream bais = new ByteArrayInputStream(buffer, offset, length);
				ObjectInputStream in = new ObjectInputStream(bais);					
				int count = in.readInt();
				for( int i=0; i<count;i++ ){
					ColumnDescriptor one = new ColumnDescriptor( null );
					one.readFields(in);
					n.add(one);
				}
			} catch (IOException e) {
				throw SQLState.SQLException("Invalid data", e, 139264 );
			}
			return n;
	}

	/**
	 * Every element must be a ColumnDescriptor or the cast fails. The bytes hold an int count
	 * followed by each column's fields.
	 */
	public static byte[] serialize( BufferAllocator list ) throws SQLException{
		try {
			  ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
			  ObjectOutputStream out = new ObjectOutputStream( baos );
			  out.writeInt(list.size());
			  for( int i=0; i<list.size(); i++ ){
				  ColumnDescriptor column = (ColumnDescriptor)list.get(i);
				  column.writeFields(out);
			  	}
			  return baos.toByteArray();
			  } catch (IOException e ) {
				  throw SQLState.SQLException("Invalid data", e, 139264 );
			  }
	}	
	
    /**
     * readFields must read in exactly this order. The default value is written only when the
     * boolean before it is true, and the reader checks that same flag.
     */
    private void writeFields(ObjectOutputStream out) throws IOException {
    	out.writeInt(getType());
    	out.writeInt(getSize());
    	out.writeInt(getDisplaySize());
    	out.writeInt(getScale());
    	out.writeInt(getOrdinal());
    	out.writeBoolean(isUnsigned());
    	out.writeBoolean(hasDefaultValue());
    	if( hasDefaultValue() )
    		out.writeObject( getDefaultValue() );
    	out.writeBoolean(this.isNullable());
    	out.writeBoolean(this.isAutoIncrement());    	
    	out.writeObject(getTypeName());
    	out.writeObject(getComment());//comment
    }

    private void readFields(ObjectInputStream in ) throws IOException {
    	try{
	    	setType(in.readInt());
	    	setSize(in.readInt());
	    	setDisplaySize(in.readInt());
	    	setScale(in.readInt());
	    	setOrdinal(in.readInt());
	    	setUnsigned( in.readBoolean() );
	    	if( in.readBoolean() )
	    		setDefaultValue( in.readObject() );
	    	setNullable( in.readBoolean() );
	    	setAutoIncrement( in.readBoolean() );
	    	setTypeName((String)in.readObject());
	    	comment = (String)in.readObject();  
    	}catch( ClassNotFoundException ce ){
    		throw new IOException(ce.getMessage());
    	}
    }

}//End of class
