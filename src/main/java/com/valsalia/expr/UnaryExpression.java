/*
 * Wraps one operand under an operator code as a unary expression. evaluate resolves the operand
 * and applies the operator through makeUnary. getSqlType takes the operator's fixed type, or else
 * the operand's inferred type. format prints the symbol before or after the operand, depending on
 * the operator. Equality compares operator and operand after following ColumnRef targets on the
 * other side.
 */
package com.valsalia.expr;

import com.valsalia.global.ValueConverter;
import com.valsalia.sql.common.SqlTypeUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

public class UnaryExpression implements Expression, Operator, Serializable {

    public int operator = -80298029;

    public Object operand = null;

    /**
     * Protected, so instances are made only from this class, its subclasses or its package.
     */
    protected UnaryExpression(int op, Object oper) {
      operator = op;
      operand = oper;
    }

    public Object clone() {
      return new UnaryExpression(operator, ExpressionUtil.cloneValue(operand));
    }

    /**
     * 2 UnaryExpression are equal iff
     * they have the same operator and the same operands.
     */
    public boolean equals(Object obj) {
      for( ; obj instanceof ColumnRef; obj = ((ColumnRef)obj).getTarget());

      if (obj instanceof UnaryExpression && operator == ((UnaryExpression)obj).operator) {
        UnaryExpression knot = (UnaryExpression) obj;

        return ValueConverter.valuesEqual(operand,knot.operand);
      }
      else {
        return false;
      }
    }

    /**
     * implementation of Expression and Operator
     */
    public final Object evaluate(int flag, String charset) throws SQLException {
        Object obj = ExpressionUtil.resolve(operand, flag, charset);
        return ExpressionUtil.makeUnary(operator, obj);
    }

    public int sizeOf( int flag ) throws SQLException {
       return ExpressionUtil.sizeOf( getSqlType(), operand, flag );
    }

    public String toString() {
      return format(new StringBuffer(), false).toString();
    }

    public int hashCode() {
      return appendTo(new StringBuffer()).toString().hashCode();
    }

    public StringBuffer appendTo(StringBuffer sb) {
      return format(sb, true);
    }

    private StringBuffer format(StringBuffer sbuf, boolean escapeQuotes) {
        String s = ExpressionUtil.operatorSymbol(operator);
        int type = ExpressionUtil.operatorPriority(operator);

        // prefix operators print their symbol first, postfix operators after the operand
        switch( operator ) {
        default:
            sbuf.append(s);
            sbuf.append(' ');
            break;
        case 28:
        case 29:
        case 72:
            sbuf.append(s);
            break;
        case 153:
        case 154:
            break;
        }

        BinaryOperation.appendOperand(sbuf, type, operand, escapeQuotes);

        // This switch has no default, so only 153 and 154 append anything after the operand, their
        // symbol with no space.
        switch( operator ) {
        case 28:
        case 29:
        case 72:
            break;
        case 153:
        case 154:
            sbuf.append(s);
            break;
        }

        return sbuf;
    }

    public int getType() {
        return ExpressionUtil.operatorPriority(operator);
    }

    public boolean containsParameter() {
      return ExpressionUtil.containsParam( operand );
    }

    public final int getSqlType() {
      int operatorType = ExpressionUtil.typeOfOperator(operator);
      // The sentinel -80298029 means the operator has no fixed type, so the operand's inferred
      // type is used instead.
      if( operatorType != -80298029 ) {
        return operatorType;
      }
      return SqlTypeUtil.inferSqlType( operand );
    }

    private void writeFields(ObjectOutputStream objectoutputstream) throws IOException {
      objectoutputstream.writeInt(operator);
      objectoutputstream.writeObject(operand);
    }

    /**
     * Reads the operator, then the operand, in the order writeFields writes them.
     */
    private void readFields(ObjectInputStream objectinputstream) throws IOException, ClassNotFoundException  {
      operator = objectinputstream.readInt();
      operand = objectinputstream.readObject();
    }

}
