/*
 * Holds an operator code and an ordered operand array as one n-ary expression. evaluate folds the
 * operator left to right over the resolved operands, and getSqlType folds the operand types the
 * same way unless the operator fixes the type. format prints the operands joined by the operator
 * symbol. hashCode and appendTo use the quote-escaped text, while toString uses the unescaped
 * text. At least one operand is needed, since evaluate, format and getSqlType all read
 * operands[0].
 */
package com.valsalia.expr;

import com.valsalia.global.ValueConverter;
import com.valsalia.sql.common.SqlTypeUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

/**
 * Represents expressions as an operator tree.
 * 
 * Build syntax tree knot
 */
public class NaryExpression implements Expression, Operator, Serializable {

    /**
     * The same value is used as the "no type" result of typeOfOperator and getSqlType.
     */
    public int operator = -80298029;

    public Object operands[] = null;

    public NaryExpression(int op, Object as[]) {
        operator = op;
        operands = as;
    }

    public Object clone() {
        return new NaryExpression(operator, ExpressionUtil.cloneArray(operands));
    }

    /**
     * Two  NaryExpression are <code>equal()</code> iff they have
     * the same operator and their operands are equal.
     * The order of operands does matter!
     */
    public boolean equals(Object obj) {
        // Wrappers are unwrapped by following getTarget while obj is a ColumnRef, so a reference
        // to an equal expression compares equal.
        for( ; obj instanceof ColumnRef; obj = ((ColumnRef)obj).getTarget());

        if (obj instanceof NaryExpression && operator == ((NaryExpression)obj).operator) {
            NaryExpression knot = (NaryExpression) obj;

            return ValueConverter.arraysEqual(operands, knot.operands);
        }

        return false;
    }

    /**
     * implementation of Expression and Operator
     */
    public final Object evaluate(int flag, String charset) throws SQLException {
        Object obj = ExpressionUtil.resolve(operands[0], flag, charset);

        // Left fold: with operands a, b, c the result is compareValues(op, compareValues(op, a,
        // b), c). A single operand is returned resolved and unchanged.
        for( int n=1; n < operands.length; n++ ) {
          obj = ExpressionUtil.compareValues(operator, obj, ExpressionUtil.resolve(operands[n], flag, charset)
            , flag, charset);
        }

        return obj;
    }

    public int sizeOf( int flag ) throws SQLException {
        return ExpressionUtil.totalSize( getSqlType(), operands, flag, this );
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
        BinaryOperation.appendOperand(sbuf, type, operands[0], escapeQuotes);
        for( int cc=1; cc < operands.length; cc++ ) {
          // Only operators 63 and 64 get a space on each side of the symbol; all others print the
          // symbol touching both operands.
          switch(operator) {
          default:
            break;
          case 63:
          case 64:
              sbuf.append(' ');
              break;
          }

          sbuf.append(s);

          switch(operator) {
          default:
            break;
          case 63:
          case 64:
              sbuf.append(' ');
              break;
          }

          BinaryOperation.appendOperand(sbuf, type, operands[cc], escapeQuotes);
        }

        return sbuf;
    }

    public int getType() {
        return ExpressionUtil.operatorPriority(operator);
    }

    public boolean containsParameter() {
        for( int z=0; z < operands.length; z++ )
          if( ExpressionUtil.containsParam(operands[z]) )
            return true;

        return false;
    }

    public final int getSqlType() {
        int thisType = ExpressionUtil.typeOfOperator(operator);
        // -80298029 is the no-type answer of typeOfOperator; any other value is the operator's own
        // result type and wins over the operands.
        if( thisType != -80298029 )
          return thisType;

        thisType = SqlTypeUtil.inferSqlType( operands[0] );
        // With no fixed type, the type is folded like evaluate: combineTypes of the first two
        // inferred types, then of that result with the third, and so on.
        for( int x=1; x < operands.length; ++x )
            thisType = ExpressionUtil.combineTypes( operator, thisType
              , SqlTypeUtil.inferSqlType(operands[x]));

        return thisType;
    }

    private void writeFields(ObjectOutputStream objectoutputstream) throws IOException {
        objectoutputstream.writeInt(operator);
        objectoutputstream.writeInt(operands.length);
        for( int i = 0; i < operands.length; i++ )
          objectoutputstream.writeObject(operands[i]);
    }

    /**
     * Reads the operator, the count, then that many operands, in the order writeFields writes
     * them; a change to either must be matched in the other.
     */
    private void readFields(ObjectInputStream objectinputstream) throws IOException, ClassNotFoundException {
        operator = objectinputstream.readInt();
        int i = objectinputstream.readInt();
        operands = new Object[i];
        for( int j = 0; j < operands.length; j++ )
          operands[j] = objectinputstream.readObject();
    }
}
