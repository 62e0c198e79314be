/*
 * Refers to a column by name and, once bound, evaluates by resolving its target object; a value
 * pinned with setFixedResult takes precedence from then on. Text, hash and equality all derive
 * from appendTo, which gives the lowercased name while unbound and the target's value text once
 * bound, so any two Expressions with matching appendTo text are equal. Only name, alias and target
 * survive clone and serialization; the pinned result does not.
 */
package com.valsalia.expr;

import com.valsalia.sql.FieldDescriptor;
import com.valsalia.sql.common.SqlTypeUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

public class ColumnRef implements Expression, Serializable {
	private String name = null;
	private String alias = null;
	private Object target = null;
	private boolean hasFixed;
	private Object fixedResult = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ColumnRef(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		String _name = name;
		while ((Object) _name instanceof ColumnRef)
			_name = ((ColumnRef) (Object) _name).name;
		// The alias is stored only when it is null or differs from the name ignoring case: name
		// Price with alias PRICE leaves the previous alias in place.
		if ((alias == null) || !alias.equalsIgnoreCase(_name.toString())) this.alias = alias;
	}

	public Object getTarget() {
		return target;
	}

	public void setTarget(Object target) {
		this.target = target;
	}

	public void setFixedResult(Object val) {
		fixedResult = val;
		hasFixed = true;
	}

	public Object evaluate(int flag, String charset) throws SQLException {
		if (hasFixed) return fixedResult;
		return ExpressionUtil.resolve(target, flag, charset);
	}

	public int sizeOf(int flag) throws SQLException {
		return ExpressionUtil.dataLength(getTarget(), flag);
	}

	public Object clone() {
		ColumnRef cb = new ColumnRef(name);
		cb.alias = alias;
		cb.target = ExpressionUtil.cloneValue(target);
		return cb;
	}

	public String toString() {
		// Prints the target for a bound field or an unnamed reference, and the name otherwise.
		if ((target instanceof FieldDescriptor) || ((name == null) && (target != null))) return target.toString();
		else return name;
	}

	public StringBuffer appendTo(StringBuffer sb) {
		if (target == null) return sb.append(name.toLowerCase());
		else return ExpressionUtil.appendValue(sb, target);
	}

	public int hashCode() {
		return appendTo(new StringBuffer()).toString().hashCode();
	}

	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj instanceof Expression) return appendTo(new StringBuffer()).toString().equals(((Expression) obj).appendTo(new StringBuffer()).toString());
		else return false;
	}

	public int getSqlType() {
		// An unbound reference reports a fixed negative code rather than a real SQL type.
		if (target != null) return SqlTypeUtil.getSqlTypeOf(target);
		else return -80298029;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(name);
		out.writeObject(alias);
		out.writeObject(target);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		name = (String) in.readObject();
		alias = (String) in.readObject();
		target = in.readObject();
	}
}
