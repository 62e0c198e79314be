package com.valsalia.sql;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Turns the Reference of a data source (HxttDataSource.getReference) back into the data source.
 */
public class HxttObjectFactory implements ObjectFactory {

	/**
	 * @return the data source, or null for an object that is not one of this driver's references
	 */
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment)
			throws Exception {
		if (!(obj instanceof Reference))
			return null;
		Reference ref = (Reference) obj;
		if (HxttXADataSource.class.getName().equals(ref.getClassName()))
			return new HxttXADataSource(ref);
		if (HxttDataSource.class.getName().equals(ref.getClassName()))
			return new HxttDataSource(ref);
		return null;
	}
}
