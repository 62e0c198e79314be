package com.valsalia.sql;

class CachedRowData extends RowBase {
	protected transient RowDescriptor descriptor=null;
	protected transient Object key=null;
	protected transient int[] indexes;
	protected transient Object[] values=null;
	protected transient int[] types=null;
	protected transient int[] scales=null;
	/**
	 * Unlike the other fields, complete is not transient.
	 */
	protected boolean complete=false;

	protected CachedRowData(StatementSource statementSource,RowDescriptor descriptor,Object key,int[] indexes,Object[] values,int[] types,int[] scales,boolean complete){
		source=statementSource;
		this.descriptor=descriptor;
		this.key=key;
		this.indexes=indexes;
		this.values=values;
		this.types=types;
		this.scales=scales;
	  this.complete=complete;
	}

	/**
	 * Drops references to the row data and metadata. The key, the scales and the completeness flag
	 * are kept.
	 */
	protected void releaseReferences(int flags){
	  super.releaseReferences(flags);
		descriptor=null;
		indexes=null;
		values=null;
		types=null;
	}
}
