/*
 * Runs a pivot. The constructor checks the aggregate and evaluates the pivot value list. rewrite
 * turns the user's select into a source query that also yields the aggregate and the pivot column,
 * and returns an outer select over this object. executePivot prepares that source query and lays
 * out the output columns, and getResultSet runs the query once, folding consecutive rows with
 * equal grouping values into one output row with a cell per pivot value. Each step reads fields
 * the one before it sets, so the calls must come in that order.
 */
package com.valsalia.sql;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.expr.AggregateFunction;
import com.valsalia.expr.BinaryOperation;
import com.valsalia.expr.ColumnRef;
import com.valsalia.expr.ExpressionUtil;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;
import com.valsalia.global.ValueConverter;
import com.valsalia.sql.common.AbstractResultSet;
import com.valsalia.sql.common.ColumnInfo;
import com.valsalia.sql.common.ListResultSet;
import com.valsalia.sql.common.SqlTypeUtil;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This is runtime implement for pivot
 *
 */
class PivotQuery extends DerivedTable
{
    /**
     * The pivot's source table, which rewrite puts in place of the first FROM item.
     */
    private Object groupKey;
    private AggregateFunction aggregateFunc;
    private BinaryOperation pivotSpec;
    /**
     * String form of each pivot value; each one names an output column.
     */
    private String[]        pivotValues;

    private SelectNode  sourceQuery;
    /**
     * Entries {int[]{select position, pivot value index}, ColumnRef} for select columns that name
     * a pivot value; when empty, every pivot value is appended as a column.
     */
    private ObjectList   unmatchedRows;
    /**
     * Created by executePivot, then run and released by getResultSet.
     */
    private InnerStatement    innerStatement;
    private ColumnInfo[]        outputColumns;
    private ListResultSet      pivotResult;//get result from it

    /**
     * Constructs a pivot query.
     */
    protected PivotQuery( Object sourceTable, String funcName, Object value, Object pivotArg, String name, CacheSettings settings )
        throws SQLException
    {
        super(name,settings);
        this.groupKey = sourceTable;
        // The aggregate is built over the single value argument; a null result means funcName
        // names no aggregate.
        aggregateFunc = AggregateFunction.create(funcName, false, new Object[] { value });
        if ( aggregateFunc == null ){
            throw SQLState.SQLException(funcName + " isn't an aggregate function", 139299);
        }
        if ( pivotArg instanceof BinaryOperation ) {
            BinaryOperation op = (BinaryOperation) pivotArg;
            // Accepted forms are a '%' operation, or a '(' list whose first operand slot is null
            // and whose values start at index 1.
            if ( op.operator == '%' || op.operator == '(' && ((Object[]) op.right)[0] == null ) {
                pivotSpec = op;
                //evaluate pivotValues
                if ( op.operator == '%' ) {
                    // Bare names in the value list become their name strings, so an unquoted value
                    // is taken literally rather than read as a column.
                    if ( op.right instanceof ColumnRef ) {
                        op.right = ((ColumnRef) op.right).getName();
                    }
                }
                else {
                    Object[] operands = (Object[]) op.right;
                    for ( int i = 1; i < operands.length; i++ ) {
                        if ( operands[i] instanceof ColumnRef ) {
                            operands[i] = ((ColumnRef) operands[i]).getName();
                        }
                    }
                }
                // A single evaluated result is wrapped, so a lone value still yields one pivot
                // column; getResultSet matches the source's pivot column against these strings.
                Object result = BinaryOperation.evaluateOperands(op.operator,op.right,settings.poolSize,settings.encoding);
                Object[] values = result instanceof Object[] ? (Object[]) result : new Object[] { result } ;
                pivotValues = new String[values.length];
                for ( int i = 0; i < values.length; i++ ) {
                    pivotValues[i] = ValueConverter.toStr(values[i],settings.encoding);
                }
            }
        }
        if ( pivotSpec == null ){
            throw SQLState.SQLException("pivot need a column list but meet " + pivotArg, 270336);
        }
    }

    /**
     * Rewrites the source query so that it also selects the aggregate and the pivot column,
     * and builds the outer select whose columns are the pivoted result.
     *
     * @param sourceQuery a node holding information for runtime calculation
     * @return a new select to parse
     */
    protected SelectNode rewrite( SelectNode sourceQuery ) throws SQLException
    {
        // append group column to right part
        if ( sourceQuery.rightRows == null ) {
            sourceQuery.rightRows = new ObjectList();
        }
        // The pivot column and the pivot operation are added to the source query's right-side
        // lists.
        sourceQuery.rightRows.add(pivotSpec.left);
        if ( sourceQuery.rightConverted == null ) {
            sourceQuery.rightConverted = new ObjectList();
        }
        sourceQuery.rightConverted.add(pivotSpec);

        //append pivot column to left part
        if ( sourceQuery.alternateValues == null ){
            sourceQuery.alternateValues = new ObjectList();
        }
        else {
            sourceQuery.alternateValues.clear();
        }
        // The first FROM item (this pivot) is replaced by the pivot's source table.
        sourceQuery.fromTables.set(0,groupKey);
        // Collects the outer select's columns.
        ObjectList args = new ObjectList(0);
        unmatchedRows = new ObjectList(16);
        for ( int i = 0; i < sourceQuery.columns.size(); i++ ) {
            Object item = sourceQuery.columns.get2(i);
            if ( item instanceof ColumnRef ) {
                ColumnRef ref = (ColumnRef) item;
                int index = ArrayUtil.indexOf(pivotValues,ref.getName());
                // A select column named after a pivot value has its slot nulled, and its position
                // and value index are recorded for executePivot.
                if ( index >= 0 ) {
                    unmatchedRows.add(new Object[] { new int[] { i, index }, item } );
                    sourceQuery.columns.set(i, null);
                }
                // Every ColumnRef, pivot-named or not, reaches the outer select as a fresh
                // reference with the same alias; other non-null items are referenced by their
                // text.
                ColumnRef copy = new ColumnRef(ref.getName());
				copy.setAlias(ref.getAlias());
                args.add(copy);
            }
            else if ( item != null ) {
                args.add(new ColumnRef(item.toString()));
            }
        }
        // The aggregate and the pivot column become the source's last two columns, and later steps
        // find them by counting from the end.
        sourceQuery.columns.add(aggregateFunc);
        sourceQuery.columns.add(pivotSpec.left);
        // When no select column names a pivot value, every pivot value is appended as an outer
        // column, in list order.
        if ( unmatchedRows.size() == 0 ) {
            for ( int i = 0; i < pivotValues.length; i++ ) {
                args.add(new ColumnRef(pivotValues[i]));
            }
        }

        this.sourceQuery = sourceQuery;

        ObjectList wrapper = new ObjectList(1);
        wrapper.add(this);

        SelectNode result = new SelectNode(null, null, args, null);
        result.fromTables = wrapper;
        return result;
    }

    /**
     * Execute the left phase of this pivot query.
     *
     * @param outer context holding variable values available to this pivot
     * @param sourceCtx pivot source should execute in this context
     */
    protected void executePivot( QueryContext outer, QueryContext sourceCtx, int mode, CacheSettings outerSettings )
        throws SQLException
    {
        //execute prior clause in a new QueryContext
        QueryContext ctx = new QueryContext(sourceCtx);
        try {
            // A pending item moves to the inner context and is cleared from the outer one even if
            // creating the statement fails, so it is used only once.
            if ( outer.pending != null ) {
                ctx.pending = outer.pending;
            }
            innerStatement = EntryFactory.createEntry(0,null,sourceQuery, ctx, mode, true, outerSettings );
        }
        finally {
            if ( outer.pending != null ) {
                outer.pending = null;
            }
        }
        int sqlType = SqlTypeUtil.getSqlTypeOf(pivotSpec.left);
        // For a fixed-length pivot column type, list values of another SQL type are cast to it;
        // list operands start at index 1, as in the constructor.
        if ( !ExpressionUtil.isVariableLength(sqlType) ){//adjust data type
            if ( pivotSpec.operator == '(' ){
                Object[] operands = (Object[]) pivotSpec.right;
                for ( int j = 1; j < operands.length; j++ ){
                    if ( SqlTypeUtil.getSqlTypeOf(operands[j]) != sqlType ){
                        operands[j] = ExpressionUtil.castToType(sqlType,operands[j],outerSettings.poolSize,outerSettings.encoding);
                    }
                }
            }
            else if ( SqlTypeUtil.getSqlTypeOf(pivotSpec.right) != sqlType ){
                pivotSpec.right = ExpressionUtil.castToType(sqlType,pivotSpec.right,outerSettings.poolSize,outerSettings.encoding);
            }
        }
        // Width is the source columns minus the trailing aggregate and pivot column, plus one per
        // pivot value when none were named. For example, source columns g1, g2, aggregate, pivot
        // with values A and B give 4 - 2 + 2 = 4 columns: g1, g2, A, B.
        outputColumns = new ColumnInfo[ ctx.columns.length - 2 + (unmatchedRows.size() > 0 ? 0 : pivotValues.length)];
        for ( int i = 0; i < ctx.columns.length - 2; i++ ) {
            outputColumns[i] = FieldDescriptor.fromValue(ctx.columns[i],outerSettings.encoding);
        }
        // The aggregate's source column supplies precision, scale, nullability and extra to every
        // pivot column, whose SQL type comes from the aggregate function.
        ColumnInfo valueColumn = FieldDescriptor.fromValue(ctx.columns[ctx.columns.length - 2], outerSettings.encoding);
        if ( unmatchedRows.size() > 0 ) {
            for ( int j = 0; j < unmatchedRows.size(); j++ ) {
                Object[] entry = (Object[]) unmatchedRows.get2(j);
                // A named pivot column fills the slot it held in the select list, labelled with
                // its alias when it has one.
                int i = ((int[]) entry[0])[0];
                int valueIndex = ((int[]) entry[0])[1];
                ColumnRef ref = (ColumnRef) entry[1];
                outputColumns[i] = new ColumnInfo(null, valueIndex, ref.getName(), aggregateFunc.getSqlType(), 1, valueColumn
                    .getPrecision(), valueColumn.getScale(), valueColumn.getNullable(), valueColumn.getExtra());
                if ( ref.getAlias() != null ) {
                    outputColumns[i].setLabel(ref.getAlias());
                }
            }
        }
        else {
            for ( int j = 0; j < pivotValues.length; j++ ) {
                // In the example above, j = 0 and 1 land at 4 - 2 + 0 = 2 and 3.
                outputColumns[sourceQuery.columns.size() - 2 + j] = new ColumnInfo(null, j, pivotValues[j], aggregateFunc
                    .getSqlType(), 1, valueColumn.getPrecision(), valueColumn.getScale(), valueColumn.getNullable(), valueColumn
                    .getExtra());
            }
        }
        super.initColumns(outputColumns, false, outerSettings.encoding);
    }

    /**
     * Get result set from this pivot query
     *
     * @return ResultSet
     */
    protected ResultSet getResultSet() throws SQLException
    {
        // The inner statement runs on the first call only; later calls return the cached result.
        if (pivotResult == null) {
            //get result set
            AbstractResultSet resultSet = EntryFactory.executeQuery(false,innerStatement,new com.valsalia.concurrent.TimeoutTask(""),null,0,0,false,false, innerStatement.settings);
            ObjectList outRows = new ObjectList();
            int outputCount = this.getColumnCount();
            int columnCount = resultSet.getColumnCount();
            Object[] current = new Object[outputCount];
            Object[] previous = null;
            while (resultSet.next()) {
                // The last source column holds the pivot value; rows whose value names no output
                // column are skipped.
                FieldDescriptor column = this.findColumn(resultSet.getString(columnCount));
                if (column != null) {
                    // The leading columnCount - 2 values are the grouping values, copied to the
                    // same positions in the output row.
                    for (int i = 0; i < columnCount - 2; i++) {
                        current[i] = resultSet.getObject(i + 1);
                    }
                    // A row joins the previous output row only when all its grouping values are
                    // equal, so rows of one group merge only when they arrive one after another.
                    boolean newGroup = true;
                    if (previous != null) {
                        for (int j = 0; j < columnCount - 2; j++) {
                            if (ValueConverter.valuesEqual(current[j], previous[j])) {
                                if (j == columnCount - 3) {
                                    newGroup = false;
                                }
                                continue;
                            }
                            break;
                        }
                    }
                    if (newGroup) {
                        // The aggregate, second to last in the source, goes into the matched pivot
                        // column's cell; a new group keeps current as its row and starts a fresh
                        // array.
                        current[column.getOrdinal()] = resultSet.getObject(columnCount - 1);
                        outRows.add(current);
                        previous = current;
                        current = new Object[outputCount];
                    }
                    else {
                        previous[column.getOrdinal()] = resultSet.getObject(columnCount - 1);
                    }
                }
            }
            resultSet.close();
            pivotResult = new ListResultSet(outputColumns, outRows, innerStatement.settings.encoding);
            // After the rows are copied, the inner statement is released, and it is dropped even
            // if release fails.
            try {
                innerStatement.release(-1);
            }
            finally {
                innerStatement = null;
            }
        }
        return pivotResult;
    }

    /**
     * release resources occupied by this pivot query.
     */
    protected void release( int deep ) throws SQLException
    {
        super.release(deep);

        // Still set only when getResultSet never ran.
        if ( innerStatement != null ) {
            try {
                innerStatement.release(deep);
            }
            finally {
                innerStatement = null;
            }
        }
        if ( pivotResult != null ) {
            // A close failure is ignored, and pivotResult is cleared either way.
            try {
                pivotResult.close();
            }
            catch ( SQLException e ) {
                return;
            }
            finally {
                pivotResult = null;
            }
        }
    }
}
