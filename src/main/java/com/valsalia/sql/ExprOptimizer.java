package com.valsalia.sql;

import com.valsalia.expr.BinaryOperation;
import com.valsalia.global.ObjectList;

/**
 * Gathers the conditions of a WHERE clause that test the key columns of one index, so that they
 * are answered by one index search instead of one search per column. A subclass maps the key
 * positions of its index to the columns of the table.
 * <P>
 * The conditions are entered by key position (setEntry); finish hands the combined condition back
 * to the lists of conditions the conditions were taken from.
 */
public abstract class ExprOptimizer
{
   /** Per table column: whether a condition on it was entered. */
   public boolean[] present;

   /** Per table column: the operator of its condition. */
   public int[] positions;

   /** Per table column: the value its condition compares with. */
   public Object[] values;

   /** The first pair entered; the combined condition belongs to the same tables. */
   private SlotPair first;

   /** The operator of the first condition entered, the one on the lowest key position. */
   private int firstOperator;

   /**
    * @param columnCount the number of columns of the table
    */
   protected ExprOptimizer(int columnCount)
   {
      present = new boolean[columnCount];
      positions = new int[columnCount];
      values = new Object[columnCount];
   }

   /**
    * @return the table column of key position slot
    */
   protected abstract int mapSlot(int slot);

   /**
    * @return the key position of table column slot, negative when it is not a key column
    */
   public abstract int nextSlot(int slot);

   /**
    * @return the name under which the table knows the index
    */
   protected abstract String describe();

   /**
    * Enters the condition on key position slot: operation compares the column (slot 0 of pair)
    * with a value (slot 1 of pair).
    */
   public void setEntry(int slot, Object operation, SlotPair pair)
   {
      int column = mapSlot(slot);
      present[column] = true;
      positions[column] = ((BinaryOperation) operation).operator;
      values[column] = ((BinaryOperation) operation).right;
      if (first == null) {
         first = pair;
         firstOperator = positions[column];
      }
   }

   /**
    * Adds the combined condition to operations, and its pair to expressions: a condition on the
    * index whose value is the filter, which the table answers from the index (Table.openEntry).
    *
    * @param mode          1 when filter is one encoded key, 2 when it holds one value per column
    * @param filter        the values of the search
    * @param tableIndex    the table the conditions belong to (the pair takes the order of the
    *                      first pair entered, which names it)
    * @param operations    the conditions
    * @param expressions   their pairs, in the same order
    * @param newIndexEntry the count the pair of the combined condition carries
    */
   public void finish(int mode, TypedValueArray filter, int tableIndex, ObjectList operations,
         ObjectList expressions, int newIndexEntry)
   {
      String name = describe();
      int operator = mode == 1 ? ((EncodedKeyValues) filter).type : firstOperator;
      ComparisonExpr condition = new ComparisonExpr(operator, name, filter);
      condition.columnName = name;
      SlotPair pair = new SlotPair();
      pair.order = first == null ? null : first.order;
      pair.values = new Object[] { name, filter };
      pair.names = new String[] { name };
      pair.counts = new int[] { newIndexEntry };
      operations.add(condition);
      expressions.add(pair);
   }
}
