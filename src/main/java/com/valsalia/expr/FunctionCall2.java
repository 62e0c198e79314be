/*
 * Wraps a call to a named function, supplied by an ExtendedFunctionInterface, as an expression
 * node. The constructor asks the function object once for the return type and the declared
 * parameter types. evaluate resolves or casts each argument expression and passes the values to
 * that object. Equality and hashing ignore the case of the name. Custom serialization stores only
 * the name, the arguments and the return type.
 */
package com.valsalia.expr;

import com.valsalia.global.ValueConverter;
import com.valsalia.sql.ExtendedFunctionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.Locale;

/**      
 * 用户定义的自定义函数调用。
 */




public final class FunctionCall2 implements Expression, Serializable {

	/**
	 * Supplies the types, the size estimate and the evaluation itself; every call passes
	 * functionName back to it.
	 */
	private ExtendedFunctionInterface function = null;
	private String functionName = null;
	private Object[] arguments = null;
	/**
	 * Cached at construction; getSqlType returns it and sizeOf uses it to look for a fixed size.
	 */
	private int returnType;
	/**
	 * Declared type per argument position, or null; evaluate casts argument i to parameterTypes[i]
	 * unless that entry is 0 or missing.
	 */
	private int []parameterTypes;

	


   
	/**
	 * function must be non-null, since both types are read from it here; the arguments array is
	 * stored as given.
	 */
	protected FunctionCall2 (ExtendedFunctionInterface function,String functionName, Object [] arguments)
	{
		this.function = function;
		this.functionName = functionName;
		this.arguments = arguments;
		returnType = function.getType(functionName);
		parameterTypes = function.getParameterTypes(functionName);
	}


    /**
     * 返回 Expression 的一个副本。
     */

	public Object clone ()
	{
		// Shares the function object and name but clones the arguments; the types are looked up
		// again by the constructor.
		return new FunctionCall2 (function,functionName,ExpressionUtil.cloneArray(arguments));
	}


    /**
     * 获取函数的参数。
     */

	public Object[] getArguments ()
	{
		return arguments;
	}


    /**
     * 获取参数类型列表。
     */
	
	public int[] getParameterTypes ()
	{
		return parameterTypes;
	}


    /**
     * 返回 SQL 的表达形式。
     */

    public String toString ()
    {
        // Passes false, so arguments go through ExpressionUtil.appendLiterals, while hashCode and
        // appendTo use appendValues.
        return appendCall(new StringBuffer(),functionName,arguments,false).toString();
    }


    /**
     * 返回 hash Code。
     */

    public int hashCode ()
    {
        // Lowercases the name with the root locale so that names differing only in case hash
        // alike, matching the equalsIgnoreCase test in equals.
        return appendCall(new StringBuffer(),functionName.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT),arguments,true).toString().hashCode();
    }


    /**
     * 追加表达式。
     */

    public StringBuffer appendTo (StringBuffer buf)
    {
        return appendCall(buf,functionName,arguments,true);
    }


    /**
     * Writes name(args); a null argument array gives just name(). The flag picks appendValues or
     * appendLiterals for the arguments.
     */
    protected final static StringBuffer appendCall (StringBuffer buf, String name, Object [] args, boolean displayValue)
    {
        buf.append(name);
        buf.append('(');
        if (args != null)
        {
            if (displayValue)
                ExpressionUtil.appendValues(buf,args,0,args.length);
            else
                ExpressionUtil.appendLiterals(buf,args,0,args.length);
        }
        buf.append(')');
        return buf;
    }


    /**
     * 判断两个表达式是否相等。
     */

    public boolean equals (Object o)
    {

		// Unwraps chains of ColumnRef so that a reference whose target is an equal call also
		// compares equal.
		while (o instanceof ColumnRef) {
			o=((ColumnRef)o).getTarget();
		}
		
        if (o instanceof FunctionCall2)
        {
            FunctionCall2 lc = (FunctionCall2)o;
            
			if (functionName.equalsIgnoreCase (lc.functionName))
                return ValueConverter.arraysEqual (arguments,lc.arguments);
        }
		
        return false;
    }

	
    /**
     * 评估该 Expression。
     */

    public Object evaluate (int flag, String charset)
		throws SQLException
	{
        Object[] parameters;
        
        
		// No arguments passes null to the function; no declared types resolves all arguments at
		// once; otherwise each position is handled on its own.
		if (arguments == null)
            parameters = null;
        else if (parameterTypes == null)
            parameters = ExpressionUtil.resolveAll (arguments,flag,charset);
        else
        {
			parameters = new Object [arguments.length];
            
			for (int i=0;i<arguments.length;i++)
            {
				// With two declared types, a third argument is only resolved, as is any argument
				// whose declared type is 0.
				if ((i >= parameterTypes.length) || (parameterTypes[i] == 0))
					parameters [i] = ExpressionUtil.resolve (arguments[i],flag,charset);
                else
					parameters [i] = ExpressionUtil.castToType (parameterTypes[i],arguments[i],flag,charset);
            }
        }
        
		return function.evaluate (functionName,parameters);
	}


    /**
     * 评估该 Expression 的值的大小。
     */

    public int sizeOf (int flag)
		throws SQLException
    {
		// A fixed size for the return type wins; only when fixedSize gives 0 or less is the
		// function asked for an estimate.
		int fixed = ExpressionUtil.fixedSize (getSqlType());
        if (fixed > 0)
            return fixed;

		return function.estimateValueSize (functionName);
    }


    /**
     * 获取表达式的数据类型。
     */

    public int getSqlType ()
    {
        return returnType;
    }


	private void writeObject (ObjectOutputStream x)
		throws IOException
	{
		// Written order: name, argument count, each argument, return type; readObject reads them
		// back in the same order.
		x.writeObject (functionName);
		
		// A null argument array is written as a count of 0, and readObject does not rebuild it, so
		// it stays null.
		int count = (arguments == null) ? 0 : arguments.length;
		x.writeInt (count);
		
		for (int i=0;i<count;i++)
		{
			// Arguments that are not Serializable are written as their toString text, so they come
			// back as strings.
			if (arguments [i] == null)
				x.writeObject (null);
			else if (arguments [i] instanceof Serializable)
				x.writeObject (arguments [i]);
			else
				x.writeObject (arguments [i].toString ());
		}
		x.writeInt (returnType);
	}


	private void readObject (ObjectInputStream x)
		throws IOException, ClassNotFoundException
	{
		functionName = (String) x.readObject ();

		int count = x.readInt ();
		if (count > 0)
		{
			// The function reference and the parameter types are not restored here; they remain
			// whatever the object held before reading.
			arguments = new Object [count];

			for (int i=0;i<count;i++)
			{
				arguments [i] = x.readObject ();
			}
		}
		returnType = x.readInt ();
	}
}
