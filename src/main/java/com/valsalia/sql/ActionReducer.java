/*
 * Builds the statement tree of a SQL text while a bottom-up parser reduces grammar rules. reduce
 * gets a rule number, reads that rule's symbol values from the parser stack below depth and
 * returns a ParseValue holding the built object. Inner rules build lists, flags, option maps and
 * column descriptors, which the statement rules consume; rules 1 and 2 gather the statements into
 * a ParseResult. Subqueries are tracked in the shared fields of state across reductions. Rule 410
 * opens a nesting level and rule 411 closes it and registers the subquery with the enclosing
 * level. Rules 3, 47 and 56 attach their level's lists, and rule 3 then clears them.
 */
package com.valsalia.sql;

import com.valsalia.parser.ParseValue;
import com.valsalia.parser.XmlParserBase;
import com.valsalia.expr.AggregateFunction;
import com.valsalia.expr.BinaryOperation;
import com.valsalia.expr.ColumnRef;
import com.valsalia.expr.ColumnRef2;
import com.valsalia.expr.ExpressionUtil;
import com.valsalia.expr.FunctionCall;
import com.valsalia.concurrent.CacheSettings;
import com.valsalia.global.IntObjectMap;
import com.valsalia.global.ObjectList;
import com.valsalia.global.ObjectStack;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.SqlTypeUtil;
import com.valsalia.sql.common.Column;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Semantic actions of the SQL grammar: each reduction builds the value of the reduced nonterminal.
 */
class ActionReducer
{
	/**
	 * Parser whose fields the actions share. input is the SQL text and position the current
	 * subquery nesting level. stateStack and valueStack hold one list per level: subqueries
	 * (ColumnList) and their expressions (AliasList) in the order rule 411 closed them. state also
	 * supplies tokenCount, the session, the fetch size and the database name for the builders
	 * called below.
	 */
	SqlParser	state;
	/**
	 * Gives a select-list item a ColumnRef that can carry its alias. A ColumnRef without an alias
	 * is reused and changed in place. Any other value, including a ColumnRef that already has an
	 * alias, gets a new ColumnRef named by its toString, with the value as target. null gets a
	 * ColumnRef named "null" whose fixed result is null. Example: the constant 5 with alias n
	 * becomes ColumnRef("5"), targeting 5 and aliased n.
	 */
	private static final ColumnRef toOperand( Object obj, String alias )
	{
		ColumnRef operand;
		if( obj instanceof ColumnRef && ( (ColumnRef)obj ).getAlias() == null )
		{
			operand = (ColumnRef)obj;
		}
		else
		{
			if( obj == null )
			{
				operand = new ColumnRef( "null" );
				operand.setTarget( "null" );
				operand.setFixedResult( null );
			}
			else
			{
				operand = new ColumnRef( obj.toString() );
				operand.setTarget( obj );
			}
		}
		operand.setAlias( alias );
		return operand;
	}
	/**
	 * Simplifies a condition with ExpressionUtil.simplify and keeps it only if the simplified
	 * value's SQL type is Types.BIT or the other listed code. The simplified form is returned, and
	 * the caller stores it in place of the parsed one. Any other type throws a syntax error (code
	 * 270336) that names the original, unsimplified expression, so the message shows the text as
	 * written.
	 */
	private static final Object checkBooleanExpr( Object t, int line , String alias )throws SQLException
	{
		Object simplified = ExpressionUtil.simplify( t, line, alias );
		switch( SqlTypeUtil.getSqlTypeOf( simplified ) )
		{
			case -80298029:
			case Types.BIT :
				return simplified;
		}
		throw SQLState.SQLException( "Syntax Error: Can't confirm whether "+t+" is a boolean expression.", 270336 );
	}
	/**
	 * Values that are not a Column, for example other row sources reaching rules 184 and 185, are
	 * left without the alias and are still passed up unchanged by the caller.
	 */
	private static final void setAlias( Object t, String alias )throws SQLException
	{
		// A row source is a Column too: its own setAlias is the one called.
		if( t instanceof Column )
		{
			( (Column)t ).setAlias( alias );
		}
	}
	/**
	 * Handles each binary operator of the expression rules, given the operator code and both
	 * operand values. One-element arrays are unwrapped first, so {5} and 5 behave alike. Example:
	 * evalBinary(22, null, 5) returns null at once because 22 is in the list below. evalBinary(26,
	 * null, 5) skips the list and reaches compareValues.
	 */
	private Object evalBinary( int op, Object t, Object w )throws SQLException
	{
		t = unwrapSingle( t );
		w = unwrapSingle( w );
		// A NULL operand makes a comparison or an arithmetic operation unknown, as
		// BinaryOperation evaluates it at run time; compareValues alone would order NULL first.
		if( ( t == null || w == null ) && !( t instanceof Object[] ) && !( w instanceof Object[] ) )
		{
			// Arrays with more than one element stay out of this shortcut: a row such as {null, 1}
			// still reaches compareValues with its null inside.
			switch( op )
			{
				case 20: case 22: case 23: case 24: case 25: case 27:
				case 30: case 32: case 33: case 34: case 35: case 36: case 37:
				case 67: case 68: case 69: case 70: case 71:
					return null;
			}
		}
		// Any operation without a null operand, and any operator code missing from the list, is
		// handed to compareValues with the fetch size and the database name from state.
		return ExpressionUtil.compareValues( op,  t, w, state.getFetchSize(), state.getDatabaseName() );
	}
	/**
	 * Returns the only element of a one-element Object[] and any other value unchanged. {x} gives
	 * x, while {a, b} and an empty array stay arrays. Rule 266 makes such one-element arrays, and
	 * the IN and binary-operator rules use this method to see through them.
	 */
	private static final Object unwrapSingle( Object t )
	{
		return( t instanceof Object[] && ( (Object[])t ).length == 1 ? ( (Object[])t )[ 0 ]: t );
	}

    /**
     * Runs the action of the given grammar rule on the symbols at the top of the stack.
     */
    public final ParseValue reduce(final int actionNumber,
                                       final XmlParserBase parser,
                                       final ObjectStack stack,
                                       final int depth)
        throws Exception
    {
        Object action;
        ParseValue symbol;
        // A rule with n symbols keeps its first symbol at depth - (n - 1) and its last at depth -
        // 0, so a case that reads depth - 3 belongs to a rule of at least four symbols; offsets
        // that are skipped belong to symbols whose values the rule does not use. The number given
        // with each returned value is shared by the alternatives building the same kind of value,
        // for example 3 for every statement kind in cases 4 to 37.
        switch (actionNumber)
        {
            case 0: {
                action = null;
                // Start rule: the parse ends after this reduction (finish()), with the statement
                // list as its result.
                ParseResult v1 = (ParseResult)((ParseValue)stack.get(depth - 1)).value;
                parser.finish();
                return new ParseValue( 0, v1 );
            }
            // The first statement of the text starts the ParseResult with one node and records
            // state.tokenCount, as read at this reduction, as its parameterCount.
            case 1: {
                action = null;
                ParseNode v1 = (ParseNode)((ParseValue)stack.get(depth - 0)).value;
                ParseResult pr = new ParseResult();
                pr.parameterCount = state.tokenCount;
                pr.nodes.add( v1 );
                return new ParseValue( 1, pr );
            }
            // Each further statement is appended to the same ParseResult, so nodes keep the order
            // of the text. parameterCount keeps the value taken when the first statement was
            // reduced.
            case 2: {
                action = null;
                ParseResult v1 = (ParseResult)((ParseValue)stack.get(depth - 1)).value;
                ParseNode v2 = (ParseNode)((ParseValue)stack.get(depth - 0)).value;
                ParseResult pr = v1;
                pr.nodes.add( v2 );
                return new ParseValue( 1, pr );
            }
            // Closes one statement. v1 is the node built for it and v2 the symbol that ends it;
            // the text of v2 becomes the node's text, and the offsets of v2 choose the SQL text
            // kept for the node.
            case 3: {
                action = null;
                ParseNode v1 = (ParseNode)((ParseValue)stack.get(depth - 1)).value;
                ParseValue v2 = (ParseValue)stack.get(depth - 0);
                ParseNode node = v1;
                v1.text = (String) v2.value;
                // A non-positive end offset means no end position is known, so the whole input
                // plus ";" is kept. Otherwise the characters from v2.start up to v2.end are cut
                // out: start 0 and end 20 keep characters 0 to 19.
                if( v2.end <= 0 )
                {
                    v1.sql = state.input + ";";
                }
                else
                {
                    v1.sql = state.input.substring( v2.start, v2.end );
                }
                // The statement's own subqueries are attached only when its level is the last one
                // on stateStack, that is when stateStack holds position + 1 levels. Example: at
                // position 0 after one subquery closed, rule 411 has left one level, so 1 == 0 + 1
                // and both lists are read.
                if( state.stateStack.elements() == state.position + 1 )
                {
                    v1.operands = ColumnList.fromList( (ObjectList)state.stateStack.get( state.position ) );
                    v1.modifiers = AliasList.mergeAliases( (ObjectList)state.valueStack.get( state.position ) );
                }
                // The next statement of the same text starts with empty lists: it must not take
                // the subqueries of this one.
                state.stateStack.clear();
                state.valueStack.clear();
                return new ParseValue( 2, node );
            }
            // Cases 4 to 37 pass the built statement of each kind up under the common number 3.
            // The cast only checks that the child rule built the expected class; a different class
            // throws ClassCastException.
            case 4: {
                action = null;
                SelectNode v1 = (SelectNode)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 3, v1 );
            }
            case 5: {
                action = null;
                ExpressionRef v1 = (ExpressionRef)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 3, v1 );
            }
            case 6: {
                action = null;
                CachedTableData v1 = (CachedTableData)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 3, v1 );
            }
            case 7: {
                action = null;
                DescribeNode v1 = (DescribeNode)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 3, v1 );
            }
            case 8: {
                action = null;
                ParameterBinding v1 = (ParameterBinding)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 3, v1 );
            }
            case 9: {
                action = null;
                IndexedRangeRef v1 = (IndexedRangeRef)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 3, v1 );
            }
            case 10: {
                action = null;
                CreateIndexNode v1 = (CreateIndexNode)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 3, v1 );
            }
            case 11: {
                action = null;
                BaseTableInfo v1 = (BaseTableInfo)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 3, v1 );
            }
            case 12: {
                action = null;
                ValuesClause v1 = (ValuesClause)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 3, v1 );
            }
            case 13: {
                action = null;
                LiteralValue v1 = (LiteralValue)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 3, v1 );
            }
            case 14: {
                action = null;
                LiteralValue2 v1 = (LiteralValue2)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 3, v1 );
            }
            case 15: {
                action = null;
                NamedBooleanOption v1 = (NamedBooleanOption)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 3, v1 );
            }
            case 16: {
                action = null;
                ConstraintOption v1 = (ConstraintOption)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 3, v1 );
            }
            case 17: {
                action = null;
                ParameterNode v1 = (ParameterNode)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 3, v1 );
            }
            case 18: {
                action = null;
                HandleBinding v1 = (HandleBinding)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 3, v1 );
            }
            case 19: {
                action = null;
                SqlOptions v1 = (SqlOptions)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 3, v1 );
            }
            case 20: {
                action = null;
                FlagClause v1 = (FlagClause)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 3, v1 );
            }
            case 21: {
                action = null;
                UnaryNode v1 = (UnaryNode)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 3, v1 );
            }
            case 22: {
                action = null;
                NegateNode v1 = (NegateNode)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 3, v1 );
            }
            case 23: {
                action = null;
                SequenceDefinition v1 = (SequenceDefinition)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 3, v1 );
            }
            case 24: {
                action = null;
                BooleanTest v1 = (BooleanTest)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 3, v1 );
            }
            case 25: {
                action = null;
                ExpressionNode v1 = (ExpressionNode)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 3, v1 );
            }
            case 26: {
                action = null;
                IsolationClause v1 = (IsolationClause)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 3, v1 );
            }
            case 27: {
                action = null;
                TransactionOptionNode v1 = (TransactionOptionNode)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 3, v1 );
            }
            case 28: {
                action = null;
                EmptyOption v1 = (EmptyOption)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 3, v1 );
            }
            case 29: {
                action = null;
                ColumnNameNode v1 = (ColumnNameNode)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 3, v1 );
            }
            case 30: {
                action = null;
                TextNode v1 = (TextNode)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 3, v1 );
            }
            case 31: {
                action = null;
                IdentifierNode v1 = (IdentifierNode)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 3, v1 );
            }
            case 32: {
                action = null;
                TypedRecordHeader v1 = (TypedRecordHeader)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 3, v1 );
            }
            case 33: {
                action = null;
                FunctionNode v1 = (FunctionNode)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 3, v1 );
            }
            case 34: {
                action = null;
                DropNode v1 = (DropNode)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 3, v1 );
            }
            case 35: {
                action = null;
                ResultSetHolder v1 = (ResultSetHolder)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 3, v1 );
            }
            case 36: {
                action = null;
                JoinNode v1 = (JoinNode)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 3, v1 );
            }
            case 37: {
                action = null;
                CheckNode v1 = (CheckNode)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 3, v1 );
            }
            case 38: {
                action = null;
                // An empty TypedRecordHeader is the value of an empty statement.
                TypedRecordHeader list = new TypedRecordHeader();
                return new ParseValue( 14, list );
            }
            // Cases 39 to 42 build statement nodes straight from their symbols and pass the values
            // on without checks, so absent optional parts reach the constructors as null.
            case 39: {
                action = null;
                Column v1 = (Column)((ParseValue)stack.get(depth - 1)).value;
                Object v2 = ((ParseValue)stack.get(depth - 0)).value;
                IndexedRangeRef node = new IndexedRangeRef( v1, v2 );
                return new ParseValue( 12, node );
            }
            case 40: {
                action = null;
                Column v1 = (Column)((ParseValue)stack.get(depth - 3)).value;
                ObjectList v2 = (ObjectList)((ParseValue)stack.get(depth - 1)).value;
                Object v3 = ((ParseValue)stack.get(depth - 0)).value;
                ParameterBinding node = new ParameterBinding( v1, v2, v3 );
                return new ParseValue( 13, node );
            }
            case 41: {
                action = null;
                ObjectList v1 = (ObjectList)((ParseValue)stack.get(depth - 0)).value;
                DropNode node = new DropNode( v1 );
                return new ParseValue( 38, node );
            }
            case 42: {
                action = null;
                ObjectList v1 = (ObjectList)((ParseValue)stack.get(depth - 2)).value;
                ColumnDescriptor v2 = (ColumnDescriptor)((ParseValue)stack.get(depth - 1)).value;
                Object v3 = ((ParseValue)stack.get(depth - 0)).value;
                ResultSetHolder node = new ResultSetHolder( v1, v2, v3 );
                return new ParseValue( 39, node );
            }
            // Empty alternative of an optional part: the value is null. Here and in the other
            // cases that return a null value directly, the consuming rule takes null as 'not
            // written'.
            case 43:
                return new ParseValue( 110, null );
            case 44: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 110, v1 );
            }
            // Starts a list of name/value pairs, each stored as Object[]{name, value}. Case 46
            // appends to the same list object in place, so the pairs keep the order of the text,
            // and a repeated name gives two entries.
            case 45: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 2)).value;
                Object v2 = ((ParseValue)stack.get(depth - 0)).value;
                ObjectList list = new ObjectList(10);
                list.add( (Object) new Object[]{ v1, v2 } );
                return new ParseValue( 62, list );
            }
            // Reads name and value two and four symbols below the top; the symbols between them
            // are not read.
            case 46: {
                action = null;
                ObjectList v1 = (ObjectList)((ParseValue)stack.get(depth - 4)).value;
                String v2 = (String)((ParseValue)stack.get(depth - 2)).value;
                Object v3 = ((ParseValue)stack.get(depth - 0)).value;
                ObjectList list = v1;
                list.add( (Object) new Object[]{ v2, v3 } );
                return new ParseValue( 62, list );
            }
            // Finishes a select: the order list, the limit array of rules 255 to 259 and the
            // optional flag are set on the SelectNode in place, and the same node is passed up.
            case 47: {
                action = null;
                SelectNode v1 = (SelectNode)((ParseValue)stack.get(depth - 3)).value;
                ObjectList v2 = (ObjectList)((ParseValue)stack.get(depth - 2)).value;
                Object[] v3 = (Object[])((ParseValue)stack.get(depth - 1)).value;
                Boolean v4 = (Boolean)((ParseValue)stack.get(depth - 0)).value;
                v1.orderBy = v2;
                v1.limit = v3;
                // A non-null v4 (the FOR UPDATE part, as the message names it) is accepted only
                // for a single select over one table. A union chain or two FROM tables throw;
                // otherwise the node type becomes 75.
                if( v4 != null )
                {
                    if( v1.unionChain != null || v1.fromTables.elements() > 1 )
                    {
                        throw SQLState.SQLException( "Syntax Error: FOR UPDATE can only be used for one table.", 270336 );
                    }
                    v1.nodeType = 75;
                }
                // Unlike rules 3 and 56, which replace the node's lists, this appends the level's
                // subqueries and expressions to those the node may already hold, via appendList
                // and appendAliases.
                if( state.stateStack.elements() == state.position + 1 )
                {
                    v1.operands = ColumnList.appendList( v1.operands, (ObjectList)state.stateStack.get( state.position ) );
                    v1.modifiers = AliasList.appendAliases( v1.modifiers, (ObjectList)state.valueStack.get( state.position ) );
                }
                return new ParseValue( 17, v1 );
            }
            // Two ways to a select body under number 18: a plain select is passed up as it is,
            // while a chain of set operations is wrapped in a new SelectNode.
            case 48: {
                action = null;
                SelectNode v1 = (SelectNode)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 18, v1 );
            }
            // The ChainNode is wrapped in a SelectNode, so the consuming rules see a SelectNode in
            // both alternatives.
            case 49: {
                action = null;
                ChainNode v1 = (ChainNode)((ParseValue)stack.get(depth - 0)).value;
                SelectNode sel = new SelectNode( v1 );
                return new ParseValue( 18, sel );
            }
            // The operator symbol's sqlType gives the kind of set operation joining the two
            // selects; a new ChainNode is built with the first select on the left.
            case 50: {
                action = null;
                SelectNode v1 = (SelectNode)((ParseValue)stack.get(depth - 2)).value;
                ParseValue v2 = (ParseValue)stack.get(depth - 1);
                SelectNode v3 = (SelectNode)((ParseValue)stack.get(depth - 0)).value;
                ChainNode chain = new ChainNode( v1, v2.sqlType, v3 );
                return new ParseValue( 19, chain );
            }
            // Appends another select to the existing chain in place with addAt; the same ChainNode
            // object is passed up, so a long chain is one object.
            case 51: {
                action = null;
                ChainNode v1 = (ChainNode)((ParseValue)stack.get(depth - 2)).value;
                ParseValue v2 = (ParseValue)stack.get(depth - 1);
                SelectNode v3 = (SelectNode)((ParseValue)stack.get(depth - 0)).value;
                v1.addAt( v2.sqlType, v3 );
                return new ParseValue( 19, v1 );
            }
            // Builds a new chain with the existing chain as its left side, unlike case 51, which
            // extends in place. One symbol between the chain and the operator is not read.
            case 52: {
                action = null;
                ChainNode v1 = (ChainNode)((ParseValue)stack.get(depth - 3)).value;
                ParseValue v2 = (ParseValue)stack.get(depth - 1);
                SelectNode v3 = (SelectNode)((ParseValue)stack.get(depth - 0)).value;
                ChainNode chain = new ChainNode( v1, v2.sqlType, v3 );
                return new ParseValue( 19, chain );
            }
            // The chain v1 is extended in place by the nested chain v3 and passed up.
            case 53: {
                action = null;
                ChainNode v1 = (ChainNode)((ParseValue)stack.get(depth - 4)).value;
                ParseValue v2 = (ParseValue)stack.get(depth - 3);
                ChainNode v3 = (ChainNode)((ParseValue)stack.get(depth - 1)).value;
                v1.addAt( v2.sqlType, v3 );
                return new ParseValue( 19, v1 );
            }
            // Like case 52, but the right side is a nested chain read one symbol below the top,
            // and a new ChainNode wraps both chains.
            case 54: {
                action = null;
                ChainNode v1 = (ChainNode)((ParseValue)stack.get(depth - 5)).value;
                ParseValue v2 = (ParseValue)stack.get(depth - 3);
                ChainNode v3 = (ChainNode)((ParseValue)stack.get(depth - 1)).value;
                ChainNode chain = new ChainNode( v1, v2.sqlType, v3 );
                return new ParseValue( 19, chain );
            }
            // The finished select is passed up unchanged under number 16.
            case 55: {
                action = null;
                SelectNode v1 = (SelectNode)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 16, v1 );
            }
            // The select at depth - 7 gets six clause values from depth - 5 to depth - 0 through
            // applyClauses, in that order; depth - 6 is not read. applyClauses returns the node
            // used from here on.
            case 56: {
                action = null;
                SelectNode sel = ((SelectNode)((ParseValue)stack.get(depth - 7)).value)
                        .applyClauses( (ObjectList)((ParseValue)stack.get(depth - 5)).value,
                        ((ParseValue)stack.get(depth - 4)).value, (Object[])((ParseValue)stack.get(depth - 3)).value,
                        (ObjectList)((ParseValue)stack.get(depth - 2)).value,
                        (Boolean)((ParseValue)stack.get(depth - 1)).value, ((ParseValue)stack.get(depth - 0)).value );
                // Here, as in rule 3, the level's lists replace the node's operands and modifiers
                // when this level is the last one.
                if( state.stateStack.elements() == state.position + 1 )
                {
                    sel.operands = ColumnList.fromList( (ObjectList)state.stateStack.get( state.position ) );
                    sel.modifiers = AliasList.mergeAliases( (ObjectList)state.valueStack.get( state.position ) );
                }
                return new ParseValue( 16, sel );
            }
            // Builds the core SelectNode from four consecutive symbols. Absent optional parts
            // arrive as null and go straight to the constructor.
            case 57: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 3)).value;
                Object v2 = ((ParseValue)stack.get(depth - 2)).value;
                ObjectList v3 = (ObjectList)((ParseValue)stack.get(depth - 1)).value;
                Object v4 = ((ParseValue)stack.get(depth - 0)).value;
                SelectNode sel = new SelectNode( v1, v2, v3, v4 );
                return new ParseValue( 15, sel );
            }
            // ExpressionRef built without a list, the second argument null; case 59 passes the
            // list read two symbols below the top.
            case 58: {
                action = null;
                Column v1 = (Column)((ParseValue)stack.get(depth - 1)).value;
                Object v2 = ((ParseValue)stack.get(depth - 0)).value;
                ExpressionRef node = new ExpressionRef( v1, null, v2 );
                return new ParseValue( 11, node );
            }
            case 59: {
                action = null;
                Column v1 = (Column)((ParseValue)stack.get(depth - 4)).value;
                ObjectList v2 = (ObjectList)((ParseValue)stack.get(depth - 2)).value;
                Object v3 = ((ParseValue)stack.get(depth - 0)).value;
                ExpressionRef node = new ExpressionRef( v1, v2, v3 );
                return new ParseValue( 11, node );
            }
            // Three alternatives, a list, a select or a ColumnRef2, share number 54, so the
            // consuming rule must test the value's class.
            case 60: {
                action = null;
                ObjectList v1 = (ObjectList)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 54, v1 );
            }
            case 61: {
                action = null;
                SelectNode v1 = (SelectNode)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 54, v1 );
            }
            case 62: {
                action = null;
                ColumnRef2 v1 = (ColumnRef2)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 54, v1 );
            }
            // The flag comes before the name in the rule, but BooleanTest takes the name first.
            case 63: {
                action = null;
                Boolean v1 = (Boolean)((ParseValue)stack.get(depth - 1)).value;
                Column v2 = (Column)((ParseValue)stack.get(depth - 0)).value;
                BooleanTest is = new BooleanTest( v2, v1 );
                return new ParseValue( 29, is );
            }
            // The option map is null when no options were written. A map that holds key 163, which
            // the message names the RESTART property, is rejected before the SequenceDefinition is
            // built.
            case 64: {
                action = null;
                Boolean v1 = (Boolean)((ParseValue)stack.get(depth - 2)).value;
                Column v2 = (Column)((ParseValue)stack.get(depth - 1)).value;
                IntObjectMap v3 = (IntObjectMap)((ParseValue)stack.get(depth - 0)).value;
                if( v3 != null && v3.containsKey( 163 ) )
                {
                    throw SQLState.SQLException( "Syntax Error: RESTART properity can't be used in CREATE SEQUENCE.", 270336 );
                }
                SequenceDefinition stmt = new SequenceDefinition( v2, v1, v3 );
                return new ParseValue( 28, stmt );
            }
            // Same check as case 64 for the other statement form: key 161, named START by the
            // message, is rejected.
            case 65: {
                action = null;
                Column v1 = (Column)((ParseValue)stack.get(depth - 1)).value;
                IntObjectMap v2 = (IntObjectMap)((ParseValue)stack.get(depth - 0)).value;
                if( v2 != null && v2.containsKey( 161 ) )
                {
                    throw SQLState.SQLException( "Syntax Error: START properity can't be used in ALTER SEQUENCE.", 270336 );
                }
                ExpressionNode stmt = new ExpressionNode( v1, v2 );
                return new ParseValue( 30, stmt );
            }
            // Optional option map: null when no options were written, the map of cases 68 and 69
            // otherwise.
            case 66:
                return new ParseValue( 126, null );
            case 67: {
                action = null;
                IntObjectMap v1 = (IntObjectMap)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 126, v1 );
            }
            // Each option item is a ParseValue with option and value fields. The first item
            // creates the map; case 69 adds later items to the same map, both through
            // SequenceOptions.setOption.
            case 68: {
                action = null;
                ParseValue v1 = (ParseValue)((ParseValue)stack.get(depth - 0)).value;
                IntObjectMap opts = new IntObjectMap();
                SequenceOptions.setOption( opts, v1.option, v1.value );
                return new ParseValue( 127, opts );
            }
            case 69: {
                action = null;
                IntObjectMap v1 = (IntObjectMap)((ParseValue)stack.get(depth - 1)).value;
                ParseValue v2 = (ParseValue)((ParseValue)stack.get(depth - 0)).value;
                SequenceOptions.setOption( v1, v2.option, v2.value );
                return new ParseValue( 127, v1 );
            }
            // Cases 70 to 77 pass the option item of each alternative up unchanged under number
            // 125.
            case 70:
            {
                action = null;
                ParseValue v1 = (ParseValue)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 125, v1 );
            }
            case 71: {
                action = null;
                ParseValue v1 = (ParseValue)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 125, v1 );
            }
            case 72: {
                action = null;
                ParseValue v1 = (ParseValue)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 125, v1 );
            }
            case 73: {
                action = null;
                ParseValue v1 = (ParseValue)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 125, v1 );
            }
            case 74: {
                action = null;
                ParseValue v1 = (ParseValue)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 125, v1 );
            }
            case 75: {
                action = null;
                ParseValue v1 = (ParseValue)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 125, v1 );
            }
            case 76: {
                action = null;
                ParseValue v1 = (ParseValue)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 125, v1 );
            }
            case 77: {
                action = null;
                ParseValue v1 = (ParseValue)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 125, v1 );
            }
            // Only the four integer types are accepted for the sequence; for example a DECIMAL
            // type throws. The type token itself is passed up, so later rules can still read its
            // sqlType.
            case 78: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                switch( v1.sqlType )
                {
                    case Types.SMALLINT:
                    case Types.TINYINT:
                    case Types.INTEGER:
                    case Types.BIGINT:
                        break;
                    default:
                        throw SQLState.SQLException( "Syntax Error: CREATE SEQUENCE supports only SMALLINT, TINYINT, INT, and BIGINT", 270336 );
                }
                return new ParseValue( 117, v1 );
            }
            // Cases 79 to 89 use the option's keyword token as the option item. Its value is
            // replaced by the following number, or set to null in the one-symbol forms, and the
            // token object itself is passed up, so whatever option field it carries is kept. A
            // value that is not a Number throws ClassCastException.
            case 79: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 1);
                v1.value = (Number)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 118, v1 );
            }
            case 80: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 1);
                v1.value = (Number)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 123, v1 );
            }
            case 81: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 1);
                v1.value = (Number)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 119, v1 );
            }
            case 82: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                v1.value = null;
                return new ParseValue( 120, v1 );
            }
            case 83: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 1);
                v1.value = (Number)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 120, v1 );
            }
            case 84: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                v1.value = null;
                return new ParseValue( 121, v1 );
            }
            case 85: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 1);
                v1.value = (Number)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 121, v1 );
            }
            case 86: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                v1.value = null;
                return new ParseValue( 122, v1 );
            }
            case 87: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 1);
                v1.value = (Number)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 122, v1 );
            }
            case 88: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                v1.value = null;
                return new ParseValue( 124, v1 );
            }
            case 89: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                // Unlike the one-symbol forms 82, 84, 86 and 88, this one leaves the token's value
                // as it is.
                return new ParseValue( 124, v1 );
            }
            // A fresh EmptyOption with no symbol read; each reduction makes its own object.
            case 90: {
                action = null;
                EmptyOption star = new EmptyOption();
                return new ParseValue( 33, star );
            }
            case 91: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 0)).value;
                ColumnNameNode column = new ColumnNameNode( v1 );
                return new ParseValue( 34, column );
            }
            // Optional name: null when absent, the string otherwise.
            case 92:
                return new ParseValue( 132, null );
            case 93: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 132, v1 );
            }
            // Cases 94 and 95 wrap a single name into a TextNode or an IdentifierNode.
            case 94: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 0)).value;
                TextNode column = new TextNode( v1 );
                return new ParseValue( 35, column );
            }
            case 95: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 0)).value;
                IdentifierNode column = new IdentifierNode( v1 );
                return new ParseValue( 36, column );
            }
            // TransactionOptions.readOptions turns the map collected by cases 99 and 100 into the
            // node's options. Cases 96 and 97 pass different first arguments, 171 and 172.
            case 96: {
                action = null;
                IntObjectMap v1 = (IntObjectMap)((ParseValue)stack.get(depth - 0)).value;
                IsolationClause clause = new IsolationClause( TransactionOptions.readOptions( 171, v1 ) );
                return new ParseValue( 31, clause );
            }
            case 97: {
                action = null;
                IntObjectMap v1 = (IntObjectMap)((ParseValue)stack.get(depth - 0)).value;
                TransactionOptionNode node = new TransactionOptionNode( TransactionOptions.readOptions( 172, v1 ) );
                return new ParseValue( 32, node );
            }
            // No options were written, so the node gets null instead of a map.
            case 98: {
                action = null;
                TransactionOptionNode node = new TransactionOptionNode( null );
                return new ParseValue( 32, node );
            }
            // Same map building as cases 68 and 69, but through TransactionOptions.setOption. Case
            // 100 does not read the separator symbol at depth - 1.
            case 99: {
                action = null;
                ParseValue v1 = (ParseValue)((ParseValue)stack.get(depth - 0)).value;
                IntObjectMap opts = new IntObjectMap();
                TransactionOptions.setOption( opts, v1.option, v1.value );
                return new ParseValue( 128, opts );
            }
            case 100: {
                action = null;
                IntObjectMap v1 = (IntObjectMap)((ParseValue)stack.get(depth - 2)).value;
                ParseValue v2 = (ParseValue)((ParseValue)stack.get(depth - 0)).value;
                TransactionOptions.setOption( v1, v2.option, v2.value );
                return new ParseValue( 128, v1 );
            }
            // Both option kinds, the bit values of 103 to 106 and the Boolean of 107 and 108, are
            // passed up unchanged under number 129.
            case 101: {
                action = null;
                ParseValue v1 = (ParseValue)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 129, v1 );
            }
            case 102: {
                action = null;
                ParseValue v1 = (ParseValue)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 129, v1 );
            }
            // Four alternatives give option 173 the distinct values 1, 2, 4 and 8, one bit each.
            case 103: {
                action = null;
                ParseValue opt = new ParseValue( 173, new Integer(1) );
                return new ParseValue( 130, opt );
            }
            case 104: {
                action = null;
                ParseValue opt = new ParseValue( 173, new Integer(2) );
                return new ParseValue( 130, opt );
            }
            case 105: {
                action = null;
                ParseValue opt = new ParseValue( 173, new Integer(4) );
                return new ParseValue( 130, opt );
            }
            case 106: {
                action = null;
                ParseValue opt = new ParseValue( 173, new Integer(8) );
                return new ParseValue( 130, opt );
            }
            // Option 180 gets Boolean.TRUE here and Boolean.FALSE in case 108.
            case 107: {
                action = null;
                ParseValue opt = new ParseValue( 180, Boolean.TRUE );
                return new ParseValue( 131, opt );
            }
            case 108: {
                action = null;
                ParseValue opt = new ParseValue( 180, Boolean.FALSE );
                return new ParseValue( 131, opt );
            }
            // FunctionNode without an owner: the first constructor argument is null. Case 110
            // passes the ColumnRef2 read five symbols below the top.
            case 109: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 2)).value;
                ObjectList v2 = (ObjectList)((ParseValue)stack.get(depth - 1)).value;
                FunctionNode node = new FunctionNode( null, v1, v2 );
                return new ParseValue( 37, node );
            }
            case 110: {
                action = null;
                ColumnRef2 v1 = (ColumnRef2)((ParseValue)stack.get(depth - 5)).value;
                String v2 = (String)((ParseValue)stack.get(depth - 2)).value;
                ObjectList v3 = (ObjectList)((ParseValue)stack.get(depth - 1)).value;
                FunctionNode node = new FunctionNode( v1, v2, v3 );
                return new ParseValue( 37, node );
            }
            // Both empty forms give a null list; case 113 passes the written list.
            case 111:
                return new ParseValue( 114, null );
            case 112:
                return new ParseValue( 114, null );
            case 113: {
                action = null;
                ObjectList v1 = (ObjectList)((ParseValue)stack.get(depth - 1)).value;
                return new ParseValue( 114, v1 );
            }
            // Starts a list of ColumnRef2 values; case 115 appends to it in place, not reading the
            // separator.
            case 114: {
                action = null;
                ColumnRef2 v1 = (ColumnRef2)((ParseValue)stack.get(depth - 0)).value;
                ObjectList list = new ObjectList(10);
                list.add( v1 );
                return new ParseValue( 113, list );
            }
            case 115: {
                action = null;
                ObjectList v1 = (ObjectList)((ParseValue)stack.get(depth - 2)).value;
                ColumnRef2 v2 = (ColumnRef2)((ParseValue)stack.get(depth - 0)).value;
                ObjectList list = v1;
                list.add( v2 );
                return new ParseValue( 113, list );
            }
            // The flag comes first in the rule; DescribeNode takes the column first.
            case 116: {
                action = null;
                Boolean v1 = (Boolean)((ParseValue)stack.get(depth - 1)).value;
                Column v2 = (Column)((ParseValue)stack.get(depth - 0)).value;
                DescribeNode node = new DescribeNode( v2, v1 );
                return new ParseValue( 5, node );
            }
            // Short form of the node: the column and constraint lists are absent and passed as
            // null, with only v3 given.
            case 117: {
                action = null;
                Boolean v1 = (Boolean)((ParseValue)stack.get(depth - 2)).value;
                Column v2 = (Column)((ParseValue)stack.get(depth - 1)).value;
                Object v3 = ((ParseValue)stack.get(depth - 0)).value;
                CachedTableData node = new CachedTableData( v2, v1, null, null, v3 );
                return new ParseValue( 4, node );
            }
            // v3 is the pair built by cases 120 to 122: [0] holds column descriptors and [1]
            // constraint definitions or null.
            case 118: {
                action = null;
                Boolean v1 = (Boolean)((ParseValue)stack.get(depth - 4)).value;
                Column v2 = (Column)((ParseValue)stack.get(depth - 3)).value;
                ObjectList[] v3 = (ObjectList[])((ParseValue)stack.get(depth - 1)).value;
                CachedTableData node = new CachedTableData( v2, v1, v3[0], v3[1], null );
                return new ParseValue( 4, node );
            }
            case 119: {
                action = null;
                Boolean v1 = (Boolean)((ParseValue)stack.get(depth - 5)).value;
                Column v2 = (Column)((ParseValue)stack.get(depth - 4)).value;
                ObjectList[] v3 = (ObjectList[])((ParseValue)stack.get(depth - 2)).value;
                Object v4 = ((ParseValue)stack.get(depth - 0)).value;
                CachedTableData node = new CachedTableData( v2, v1, v3[0], v3[1], v4 );
                return new ParseValue( 4, node );
            }
            // The pair starts with a one-element column list and no constraint list. Case 121
            // appends columns; case 122 creates the constraint list on first use. Example: two
            // columns and no constraint give {[c1, c2], null}.
            case 120: {
                action = null;
                ColumnDescriptor v1 = (ColumnDescriptor)((ParseValue)stack.get(depth - 0)).value;
                ObjectList[] lists = {new ObjectList(10), null};
                lists[0].add( v1 );
                return new ParseValue( 77, lists );
            }
            case 121: {
                action = null;
                ObjectList[] v1 = (ObjectList[])((ParseValue)stack.get(depth - 2)).value;
                ColumnDescriptor v2 = (ColumnDescriptor)((ParseValue)stack.get(depth - 0)).value;
                ObjectList[] lists = v1;
                lists[0].add( v2 );
                return new ParseValue( 77, lists );
            }
            case 122: {
                action = null;
                ObjectList[] v1 = (ObjectList[])((ParseValue)stack.get(depth - 2)).value;
                ConstraintDefinition v2 = (ConstraintDefinition)((ParseValue)stack.get(depth - 0)).value;
                ObjectList[] lists = v1;
                if( lists[1] == null )
                {
                    lists[1] = new ObjectList();
                }
                lists[1].add( v2 );
                return new ParseValue( 77, lists );
            }
            // A select or a ColumnRef2 under one number; the consumer must test the class.
            case 123: {
                action = null;
                SelectNode v1 = (SelectNode)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 65, v1 );
            }
            case 124: {
                action = null;
                ColumnRef2 v1 = (ColumnRef2)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 65, v1 );
            }
            // Cases 125 to 148 pass the token ParseValue itself, not its value, under number 43,
            // so later rules can read the token's fields such as sqlType.
            case 125: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 43, v1 );
            }
            case 126: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 43, v1 );
            }
            case 127: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 43, v1 );
            }
            case 128: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 43, v1 );
            }
            case 129: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 43, v1 );
            }
            case 130: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 43, v1 );
            }
            case 131: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 43, v1 );
            }
            case 132: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 43, v1 );
            }
            case 133: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 43, v1 );
            }
            case 134: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 43, v1 );
            }
            case 135: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 43, v1 );
            }
            case 136: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 43, v1 );
            }
            case 137: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 43, v1 );
            }
            case 138: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 43, v1 );
            }
            case 139: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 43, v1 );
            }
            case 140: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 43, v1 );
            }
            case 141: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 43, v1 );
            }
            case 142: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 43, v1 );
            }
            case 143: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 43, v1 );
            }
            case 144: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 43, v1 );
            }
            case 145: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 43, v1 );
            }
            case 146: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 43, v1 );
            }
            case 147: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 43, v1 );
            }
            case 148: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 43, v1 );
            }
            // Case 150 reads the string held by a nested ParseValue; case 149 reads the string
            // directly.
            case 149: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 44, v1 );
            }
            case 150: {
                action = null;
                String v1 = (String)((ParseValue)((ParseValue)stack.get(depth - 0)).value).value;
                return new ParseValue( 44, v1 );
            }
            case 151: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 46, v1 );
            }
            // Only a ColumnRef is accepted here, and just its name is kept; any other value
            // throws.
            case 152: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 0)).value;
                if( v1 instanceof ColumnRef )
                {
                    String name = ( (ColumnRef)v1 ).getName();
                    return new ParseValue( 46, name );
                }
                throw SQLState.SQLException( "Syntax Error: {v 'columnName'} should be used as column name", 270336 );
            }
            case 153: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 47, v1 );
            }
            // A qualified name is joined with a dot: a and b give "a.b". Case 364 joins names the
            // same way.
            case 154: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 2)).value;
                String v2 = (String)((ParseValue)stack.get(depth - 0)).value;
                String name = v1 + "." + v2;
                return new ParseValue( 47, name );
            }
            // Starts a list of names; case 156 appends to it in place.
            case 155: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 0)).value;
                ObjectList list = new ObjectList(10);
                list.add( (Object) v1 );
                return new ParseValue( 73, list );
            }
            case 156: {
                action = null;
                ObjectList v1 = (ObjectList)((ParseValue)stack.get(depth - 2)).value;
                String v2 = (String)((ParseValue)stack.get(depth - 0)).value;
                ObjectList list = v1;
                list.add( (Object) v2 );
                return new ParseValue( 73, list );
            }
            // An item without an alias passes through unchanged.
            case 157: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 66, v1 );
            }
            // toOperand attaches the alias. Cases 158 and 159 differ only by one symbol between
            // the expression and the alias, which is not read.
            case 158: {
                action = null;
                ColumnRef operand = toOperand( ((ParseValue)stack.get(depth - 1)).value, (String)((ParseValue)stack.get(depth - 0)).value );
                return new ParseValue( 66, operand );
            }
            case 159: {
                action = null;
                ColumnRef operand = toOperand( ((ParseValue)stack.get(depth - 2)).value, (String)((ParseValue)stack.get(depth - 0)).value );
                return new ParseValue( 66, operand );
            }
            // An empty String[] and a one-element String[] share number 66 with the plain items of
            // cases 157 to 159; case 161 reads its name two symbols below the top.
            case 160: {
                action = null;
                String[] names = new String[0];
                return new ParseValue( 66, names );
            }
            case 161: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 2)).value;
                String[] names = {v1};
                return new ParseValue( 66, names );
            }
            // Case 162 passes a Boolean, case 163 a list, and case 164 gives FALSE, so consumers
            // must test the class.
            case 162: {
                action = null;
                Boolean v1 = (Boolean)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 80, v1 );
            }
            case 163: {
                action = null;
                ObjectList v1 = (ObjectList)((ParseValue)stack.get(depth - 1)).value;
                return new ParseValue( 80, v1 );
            }
            case 164: {
                action = null;
                Boolean flag = Boolean.FALSE;
                return new ParseValue( 80, flag );
            }
            // null when the part is absent, TRUE when written.
            case 165:
                return new ParseValue( 48, null );
            case 166: {
                action = null;
                Boolean flag = Boolean.TRUE;
                return new ParseValue( 48, flag );
            }
            // Null when no count is written; case 168 passes a plain Number.
            case 167:
                return new ParseValue( 81, null );
            case 168: {
                action = null;
                Number v1 = (Number)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 81, v1 );
            }
            // The percent form is wrapped in a one-element Object[] to keep it apart from the
            // plain Number of case 168. The check uses intValue, so 50 gives {50} and 101 throws;
            // 100.5 passes the check as 100 while the stored value stays 100.5.
            case 169: {
                action = null;
                Number v1 = (Number)((ParseValue)stack.get(depth - 1)).value;
                if( v1.intValue() >= 0 && v1.intValue() <= 100 )
                {
                    Object[] percent = {v1};
                    return new ParseValue( 81, percent );
                }
                throw SQLState.SQLException( "Syntax Error: n of 'top n percent' should between 0~100.", 270336 );
            }
            // Starts a list of items; case 171 appends to it in place.
            case 170: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 0)).value;
                ObjectList list = new ObjectList(10);
                list.add( v1 );
                return new ParseValue( 74, list );
            }
            case 171: {
                action = null;
                ObjectList v1 = (ObjectList)((ParseValue)stack.get(depth - 2)).value;
                Object v2 = ((ParseValue)stack.get(depth - 0)).value;
                ObjectList list = v1;
                list.add( v2 );
                return new ParseValue( 74, list );
            }
            // One-part table name. Case 174 takes three parts; case 175 takes two and passes null
            // first, so its two parts fill the same last positions as in the three-part form.
            case 172: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 0)).value;
                Column table = new Column( v1 );
                return new ParseValue( 68, table );
            }
            case 173: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 0)).value;
                Column table = new Column( v1 );
                return new ParseValue( 68, table );
            }
            case 174: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 4)).value;
                String v2 = (String)((ParseValue)stack.get(depth - 2)).value;
                String v3 = (String)((ParseValue)stack.get(depth - 0)).value;
                Column table = new Column( v1, v2, v3, null );
                return new ParseValue( 68, table );
            }
            case 175: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 2)).value;
                String v2 = (String)((ParseValue)stack.get(depth - 0)).value;
                Column table = new Column( null, v1, v2, null );
                return new ParseValue( 68, table );
            }
            case 176: {
                action = null;
                Column v1 = (Column)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 70, v1 );
            }
            // The derived table gets the index of the last entry in the current level's subquery
            // list, the one rule 411 appends when a subquery closes; with one subquery registered
            // at this level the index is 0.
            case 177: {
                action = null;
                DerivedTable table = new DerivedTable( ( (ObjectList)state.stateStack.elementAt( state.position ) ).elements() - 1, state.session );
                return new ParseValue( 70, table );
            }
            // The join read one symbol below the top is passed up with its pk flag set to true.
            case 178: {
                action = null;
                JoinedTable v1 = (JoinedTable)((ParseValue)stack.get(depth - 1)).value;
                v1.pk = true;
                return new ParseValue( 70, v1 );
            }
            // TableFunction gets the name, the argument list, the list read six symbols below the
            // top, the session and the database name.
            case 179: {
                action = null;
                ObjectList v1 = (ObjectList)((ParseValue)stack.get(depth - 6)).value;
                String v2 = (String)((ParseValue)stack.get(depth - 3)).value;
                ObjectList v3 = (ObjectList)((ParseValue)stack.get(depth - 1)).value;
                TableFunction table = new TableFunction( v2, v3, v1, state.session, state.getDatabaseName() );
                return new ParseValue( 70, table );
            }
            // Cases 180 to 182 pass a table up, giving it the alias in 181 and 182 through
            // setAlias.
            case 180: {
                action = null;
                Column v1 = (Column)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 69, v1 );
            }
            case 181: {
                action = null;
                Column v1 = (Column)((ParseValue)stack.get(depth - 1)).value;
                String v2 = (String)((ParseValue)stack.get(depth - 0)).value;
                Column table = v1;
                setAlias( v1, v2 );
                return new ParseValue( 69, table );
            }
            case 182: {
                action = null;
                Column v1 = (Column)((ParseValue)stack.get(depth - 2)).value;
                String v2 = (String)((ParseValue)stack.get(depth - 0)).value;
                Column table = v1;
                setAlias( v1, v2 );
                return new ParseValue( 69, table );
            }
            // Cases 183 to 185 do the same for any row source; setAlias only changes Column
            // values.
            case 183: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 71, v1 );
            }
            case 184: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 1)).value;
                String v2 = (String)((ParseValue)stack.get(depth - 0)).value;
                Object source = v1;
                setAlias( v1, v2 );
                return new ParseValue( 71, source );
            }
            case 185: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 2)).value;
                String v2 = (String)((ParseValue)stack.get(depth - 0)).value;
                Object source = v1;
                setAlias( v1, v2 );
                return new ParseValue( 71, source );
            }
            // The two pivot forms differ by one symbol in length: 186 reads from depth - 11, 187
            // from depth - 10, giving the same five values plus the session.
            case 186: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 11)).value;
                String v2 = (String)((ParseValue)stack.get(depth - 8)).value;
                Object v3 = ((ParseValue)stack.get(depth - 6)).value;
                Object v4 = ((ParseValue)stack.get(depth - 3)).value;
                String v5 = (String)((ParseValue)stack.get(depth - 0)).value;
                PivotQuery table = new PivotQuery( v1, v2, v3, v4, v5, state.session );
                return new ParseValue( 71, table );
            }
            case 187: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 10)).value;
                String v2 = (String)((ParseValue)stack.get(depth - 7)).value;
                Object v3 = ((ParseValue)stack.get(depth - 5)).value;
                Object v4 = ((ParseValue)stack.get(depth - 2)).value;
                String v5 = (String)((ParseValue)stack.get(depth - 0)).value;
                PivotQuery table = new PivotQuery( v1, v2, v3, v4, v5, state.session );
                return new ParseValue( 71, table );
            }
            // The two unpivot forms differ in the same way: 188 reads from depth - 12, 189 from
            // depth - 11.
            case 188: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 12)).value;
                String v2 = (String)((ParseValue)stack.get(depth - 9)).value;
                String v3 = (String)((ParseValue)stack.get(depth - 7)).value;
                ObjectList v4 = (ObjectList)((ParseValue)stack.get(depth - 4)).value;
                String v5 = (String)((ParseValue)stack.get(depth - 0)).value;
                UnpivotTable table = new UnpivotTable( v1, v2, v3, v4, v5, state.session );
                return new ParseValue( 71, table );
            }
            case 189: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 11)).value;
                String v2 = (String)((ParseValue)stack.get(depth - 8)).value;
                String v3 = (String)((ParseValue)stack.get(depth - 6)).value;
                ObjectList v4 = (ObjectList)((ParseValue)stack.get(depth - 3)).value;
                String v5 = (String)((ParseValue)stack.get(depth - 0)).value;
                UnpivotTable table = new UnpivotTable( v1, v2, v3, v4, v5, state.session );
                return new ParseValue( 71, table );
            }
            // A join of v1 and v3. The join symbol's sqlType gives the join kind, a non-null value
            // in it sets the boolean argument, and v4 is the join condition or null.
            case 190: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 3)).value;
                ParseValue v2 = (ParseValue)stack.get(depth - 2);
                Object v3 = ((ParseValue)stack.get(depth - 1)).value;
                Object v4 = ((ParseValue)stack.get(depth - 0)).value;
                JoinedTable join = new JoinedTable( v1, v3, v2.sqlType, v2.value != null, v4 );
                return new ParseValue( 61, join );
            }
            // Joins nest to the left: an existing join becomes the left side, so a then b then c
            // gives ((a, b), c).
            case 191: {
                action = null;
                JoinedTable v1 = (JoinedTable)((ParseValue)stack.get(depth - 3)).value;
                ParseValue v2 = (ParseValue)stack.get(depth - 2);
                Object v3 = ((ParseValue)stack.get(depth - 1)).value;
                Object v4 = ((ParseValue)stack.get(depth - 0)).value;
                JoinedTable join = new JoinedTable( v1, v3, v2.sqlType, v2.value != null, v4 );
                return new ParseValue( 61, join );
            }
            // The join condition is null when absent, a checked boolean expression in case 193, or
            // a list in case 194.
            case 192:
                return new ParseValue( 60, null );
            case 193: {
                action = null;
                Object condition = checkBooleanExpr( ((ParseValue)stack.get(depth - 0)).value, state.getFetchSize(), state.getDatabaseName() );
                return new ParseValue( 60, condition );
            }
            case 194: {
                action = null;
                ObjectList v1 = (ObjectList)((ParseValue)stack.get(depth - 1)).value;
                return new ParseValue( 60, v1 );
            }
            // A table or a join under number 72, passed up unchanged.
            case 195: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 72, v1 );
            }
            case 196: {
                action = null;
                JoinedTable v1 = (JoinedTable)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 72, v1 );
            }
            // Starts a list of table sources; case 198 appends to it in place.
            case 197: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 0)).value;
                ObjectList list = new ObjectList(10);
                list.add( v1 );
                return new ParseValue( 76, list );
            }
            case 198: {
                action = null;
                ObjectList v1 = (ObjectList)((ParseValue)stack.get(depth - 2)).value;
                Object v2 = ((ParseValue)stack.get(depth - 0)).value;
                ObjectList list = v1;
                list.add( v2 );
                return new ParseValue( 76, list );
            }
            // Starts another list of items; case 200 appends to it in place.
            case 199: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 0)).value;
                ObjectList list = new ObjectList(10);
                list.add( v1 );
                return new ParseValue( 86, list );
            }
            case 200: {
                action = null;
                ObjectList v1 = (ObjectList)((ParseValue)stack.get(depth - 2)).value;
                Object v2 = ((ParseValue)stack.get(depth - 0)).value;
                ObjectList list = v1;
                list.add( v2 );
                return new ParseValue( 86, list );
            }
            // The item is simplified once here, so the stored value is the simplified form.
            case 201: {
                action = null;
                Object expr = ExpressionUtil.simplify( ((ParseValue)stack.get(depth - 0)).value, state.getFetchSize(), state.getDatabaseName() );
                return new ParseValue( 85, expr );
            }
            // Column constraints change the same ColumnDescriptor in place, so their order in the
            // text does not matter unless one sets the same property twice.
            case 202: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 1)).value;
                ColumnDescriptor v2 = (ColumnDescriptor)((ParseValue)stack.get(depth - 0)).value;
                // The name comes before the descriptor in the rule, so it is set on the descriptor
                // already built by the type rules 210 to 233.
                v2.setName( v1 );
                return new ParseValue( 63, v2 );
            }
            case 203: {
                action = null;
                ColumnDescriptor v1 = (ColumnDescriptor)((ParseValue)stack.get(depth - 1)).value;
                v1.setPrimaryKey( true );
                return new ParseValue( 63, v1 );
            }
            case 204: {
                action = null;
                ColumnDescriptor v1 = (ColumnDescriptor)((ParseValue)stack.get(depth - 1)).value;
                v1.setUnique( true );
                return new ParseValue( 63, v1 );
            }
            case 205: {
                action = null;
                ColumnDescriptor v1 = (ColumnDescriptor)((ParseValue)stack.get(depth - 2)).value;
                v1.setDefaultValue( ((ParseValue)stack.get(depth - 0)).value );
                return new ParseValue( 63, v1 );
            }
            // Case 206 sets nullable to 1 and case 207, one symbol longer, sets it to 0; a later
            // one of the two overrides an earlier one.
            case 206: {
                action = null;
                ColumnDescriptor v1 = (ColumnDescriptor)((ParseValue)stack.get(depth - 1)).value;
                v1.setNullable( 1 );
                return new ParseValue( 63, v1 );
            }
            case 207: {
                action = null;
                ColumnDescriptor v1 = (ColumnDescriptor)((ParseValue)stack.get(depth - 2)).value;
                v1.setNullable( 0 );
                return new ParseValue( 63, v1 );
            }
            case 208: {
                action = null;
                ColumnDescriptor v1 = (ColumnDescriptor)((ParseValue)stack.get(depth - 1)).value;
                v1.setAutoIncrement( true );
                return new ParseValue( 63, v1 );
            }
            case 209: {
                action = null;
                ColumnDescriptor v1 = (ColumnDescriptor)((ParseValue)stack.get(depth - 2)).value;
                v1.setComment( (String)((ParseValue)stack.get(depth - 0)).value );
                return new ParseValue( 63, v1 );
            }
            // Cases 210 to 233 build ColumnDescriptor(type, length or precision, scale, extra).
            // The type comes from the type token's sqlType or is fixed by the rule.
            case 210: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                ColumnDescriptor column = new ColumnDescriptor( v1.sqlType, 0, 0, null );
                return new ParseValue( 64, column );
            }
            // A type without a length gets 255 here, while 210, 213 and 215 use 0.
            case 211: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                ColumnDescriptor column = new ColumnDescriptor( v1.sqlType, 255, 0, null );
                return new ParseValue( 64, column );
            }
            // Cases 212, 214 and 216 take the length written two symbols after the type token.
            case 212: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 3);
                Number v2 = (Number)((ParseValue)stack.get(depth - 1)).value;
                ColumnDescriptor column = new ColumnDescriptor( v1.sqlType, v2.intValue(), 0, null );
                return new ParseValue( 64, column );
            }
            case 213: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                ColumnDescriptor column = new ColumnDescriptor( v1.sqlType, 0, 0, null );
                return new ParseValue( 64, column );
            }
            case 214: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 3);
                Number v2 = (Number)((ParseValue)stack.get(depth - 1)).value;
                ColumnDescriptor column = new ColumnDescriptor( v1.sqlType, v2.intValue(), 0, null );
                return new ParseValue( 64, column );
            }
            case 215: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                ColumnDescriptor column = new ColumnDescriptor( v1.sqlType, 0, 0, null );
                return new ParseValue( 64, column );
            }
            case 216: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 3);
                Number v2 = (Number)((ParseValue)stack.get(depth - 1)).value;
                ColumnDescriptor column = new ColumnDescriptor( v1.sqlType, v2.intValue(), 0, null );
                return new ParseValue( 64, column );
            }
            // Precision and scale are taken as written, with the type from the type token.
            case 217: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 5);
                Number v2 = (Number)((ParseValue)stack.get(depth - 3)).value;
                Number v3 = (Number)((ParseValue)stack.get(depth - 1)).value;
                ColumnDescriptor column = new ColumnDescriptor( v1.sqlType, v2.intValue(), v3.intValue(), null );
                return new ParseValue( 64, column );
            }
            // A fixed Types.INTEGER (4) with no length, whatever the token.
            case 218: {
                action = null;
                symbol = (ParseValue)stack.get(depth - 0);
                ColumnDescriptor column = new ColumnDescriptor( 4, 0, 0, null );
                return new ParseValue( 64, column );
            }
            // Example: NUMBER(8) gives Types.INTEGER (4), NUMBER(4) gives SMALLINT (5) and
            // NUMBER(12) gives BIGINT (-5). Precision 10 gives BIGINT, as with (10,0).
            case 219: {
                action = null;
                symbol = (ParseValue)stack.get(depth - 3);
                int precision = ((Number)((ParseValue)stack.get(depth - 1)).value).intValue();
                // integral type chosen by the declared number of digits
                int type;
                // Precisions below 3 and from 3 to 4 both give SMALLINT (5); a zero or negative
                // precision also lands here.
                if( precision < 3 )
                {
                    type = 5;
                }
                else if( precision < 5 )
                {
                    type = 5;
                }
                else if( precision < 10 )
                {
                    type = 4;
                }
                else
                {
                    type = -5;
                }
                ColumnDescriptor column = new ColumnDescriptor( type, 0, 0, null );
                return new ParseValue( 64, column );
            }
            // With scale 0 the same integer choice as in case 219 is made and the precision is
            // reset to 0. Any other scale, negative included, gives DECIMAL (3) with precision and
            // scale kept. Example: (6,0) gives INTEGER with precision 0; (10,2) gives DECIMAL
            // 10,2.
            case 220: {
                action = null;
                symbol = (ParseValue)stack.get(depth - 5);
                Number v1 = (Number)((ParseValue)stack.get(depth - 3)).value;
                Number v2 = (Number)((ParseValue)stack.get(depth - 1)).value;
                int precision = v1.intValue();
                int scale = v2.intValue();
                int type;
                if( scale == 0 )
                {
                    if( precision < 3 )
                    {
                        type = 5;
                    }
                    else if( precision < 5 )
                    {
                        type = 5;
                    }
                    else if( precision < 10 )
                    {
                        type = 4;
                    }
                    else
                    {
                        type = -5;
                    }
                    precision = 0;
                }
                else
                {
                    type = 3;
                }
                ColumnDescriptor column = new ColumnDescriptor( type, precision, scale, null );
                return new ParseValue( 64, column );
            }
            // A fixed Types.INTEGER again, like case 218.
            case 221: {
                action = null;
                symbol = (ParseValue)stack.get(depth - 0);
                ColumnDescriptor column = new ColumnDescriptor( 4, 0, 0, null );
                return new ParseValue( 64, column );
            }
            case 222: {
                action = null;
                symbol = (ParseValue)stack.get(depth - 0);
                ColumnDescriptor column = new ColumnDescriptor( 1115, 0, 0, null );
                return new ParseValue( 64, column );
            }
            // Cases 223 and 225 give Types.CHAR (1) with the written length; 222 and 224 give code
            // 1115 with no length.
            case 223: {
                action = null;
                symbol = (ParseValue)stack.get(depth - 3);
                Number v1 = (Number)((ParseValue)stack.get(depth - 1)).value;
                ColumnDescriptor column = new ColumnDescriptor( 1, v1.intValue(), 0, null );
                return new ParseValue( 64, column );
            }
            case 224: {
                action = null;
                symbol = (ParseValue)stack.get(depth - 0);
                ColumnDescriptor column = new ColumnDescriptor( 1115, 0, 0, null );
                return new ParseValue( 64, column );
            }
            case 225: {
                action = null;
                symbol = (ParseValue)stack.get(depth - 3);
                Number v1 = (Number)((ParseValue)stack.get(depth - 1)).value;
                ColumnDescriptor column = new ColumnDescriptor( 1, v1.intValue(), 0, null );
                return new ParseValue( 64, column );
            }
            // Types.OTHER (1111), with the type name kept as the last argument; case 227 adds a
            // length.
            case 226: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 1)).value;
                ColumnDescriptor column = new ColumnDescriptor( 1111, 0, 0, v1 );
                return new ParseValue( 64, column );
            }
            case 227: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 3)).value;
                Number v2 = (Number)((ParseValue)stack.get(depth - 1)).value;
                ColumnDescriptor column = new ColumnDescriptor( 1111, v2.intValue(), 0, v1 );
                return new ParseValue( 64, column );
            }
            // Types.DATE (91), TIME (92) and TIMESTAMP (93). The longer forms keep the string
            // written two symbols below the top as the last argument.
            case 228: {
                action = null;
                symbol = (ParseValue)stack.get(depth - 0);
                ColumnDescriptor column = new ColumnDescriptor( 91, 0, 0, null );
                return new ParseValue( 64, column );
            }
            case 229: {
                action = null;
                symbol = (ParseValue)stack.get(depth - 3);
                String v1 = (String)((ParseValue)stack.get(depth - 1)).value;
                ColumnDescriptor column = new ColumnDescriptor( 91, 0, 0, v1 );
                return new ParseValue( 64, column );
            }
            case 230: {
                action = null;
                symbol = (ParseValue)stack.get(depth - 0);
                ColumnDescriptor column = new ColumnDescriptor( 92, 0, 0, null );
                return new ParseValue( 64, column );
            }
            case 231: {
                action = null;
                symbol = (ParseValue)stack.get(depth - 3);
                String v1 = (String)((ParseValue)stack.get(depth - 1)).value;
                ColumnDescriptor column = new ColumnDescriptor( 92, 0, 0, v1 );
                return new ParseValue( 64, column );
            }
            case 232: {
                action = null;
                symbol = (ParseValue)stack.get(depth - 0);
                ColumnDescriptor column = new ColumnDescriptor( 93, 0, 0, null );
                return new ParseValue( 64, column );
            }
            case 233: {
                action = null;
                symbol = (ParseValue)stack.get(depth - 3);
                String v1 = (String)((ParseValue)stack.get(depth - 1)).value;
                ColumnDescriptor column = new ColumnDescriptor( 93, 0, 0, v1 );
                return new ParseValue( 64, column );
            }
            // An absent condition is null; a written one must pass checkBooleanExpr and is stored
            // simplified.
            case 234:
                return new ParseValue( 55, null );
            case 235: {
                action = null;
                Object condition = checkBooleanExpr( ((ParseValue)stack.get(depth - 0)).value, state.getFetchSize(), state.getDatabaseName() );
                return new ParseValue( 55, condition );
            }
            // Null when absent; case 237 passes a list and case 238 a single name.
            case 236:
                return new ParseValue( 51, null );
            case 237: {
                action = null;
                ObjectList v1 = (ObjectList)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 51, v1 );
            }
            case 238: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 51, v1 );
            }
            // Starts a list of names; case 240 appends to it in place.
            case 239: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 0)).value;
                ObjectList list = new ObjectList(10);
                list.add( (Object) v1 );
                return new ParseValue( 52, list );
            }
            case 240: {
                action = null;
                ObjectList v1 = (ObjectList)((ParseValue)stack.get(depth - 2)).value;
                String v2 = (String)((ParseValue)stack.get(depth - 0)).value;
                ObjectList list = v1;
                list.add( (Object) v2 );
                return new ParseValue( 52, list );
            }
            case 241:
                return new ParseValue( 49, null );
            case 242: {
                action = null;
                ObjectList v1 = (ObjectList)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 49, v1 );
            }
            // Three states: null when absent, TRUE or FALSE for the two written forms.
            case 243:
                return new ParseValue( 57, null );
            case 244: {
                action = null;
                Boolean flag = Boolean.TRUE;
                return new ParseValue( 57, flag );
            }
            case 245: {
                action = null;
                Boolean flag = Boolean.FALSE;
                return new ParseValue( 57, flag );
            }
            // Same optional checked condition as cases 234 and 235.
            case 246:
                return new ParseValue( 56, null );
            case 247: {
                action = null;
                Object condition = checkBooleanExpr( ((ParseValue)stack.get(depth - 0)).value, state.getFetchSize(), state.getDatabaseName() );
                return new ParseValue( 56, condition );
            }
            case 248:
                return new ParseValue( 53, null );
            // The clause is {item or null, TRUE if the second symbol's sqlType is not 0 else null,
            // TRUE or FALSE, value, value}. Cases 249 and 251 put TRUE third and take the fourth
            // entry from depth - 2; 250 and 252 put FALSE and take it from depth - 3.
            case 249: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 5)).value;
                ParseValue v2 = (ParseValue)stack.get(depth - 4);
                Object v3 = ((ParseValue)stack.get(depth - 2)).value;
                Object v4 = ((ParseValue)stack.get(depth - 0)).value;
                Object[] clause = {v1, v2.sqlType != 0 ? Boolean.TRUE : null, Boolean.TRUE, v3, v4};
                return new ParseValue( 53, clause );
            }
            case 250: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 5)).value;
                ParseValue v2 = (ParseValue)stack.get(depth - 4);
                Object v3 = ((ParseValue)stack.get(depth - 3)).value;
                Object v4 = ((ParseValue)stack.get(depth - 0)).value;
                Object[] clause = {v1, v2.sqlType != 0 ? Boolean.TRUE : null, Boolean.FALSE, v3, v4};
                return new ParseValue( 53, clause );
            }
            // Cases 251 and 252 have no leading item, so entry 0 is null; the other entries follow
            // 249 and 250.
            case 251: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 4);
                Object v2 = ((ParseValue)stack.get(depth - 2)).value;
                Object v3 = ((ParseValue)stack.get(depth - 0)).value;
                Object[] clause = {null, v1.sqlType != 0 ? Boolean.TRUE : null, Boolean.TRUE, v2, v3};
                return new ParseValue( 53, clause );
            }
            case 252: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 4);
                Object v2 = ((ParseValue)stack.get(depth - 3)).value;
                Object v3 = ((ParseValue)stack.get(depth - 0)).value;
                Object[] clause = {null, v1.sqlType != 0 ? Boolean.TRUE : null, Boolean.FALSE, v2, v3};
                return new ParseValue( 53, clause );
            }
            // Null when absent, the list otherwise.
            case 253:
                return new ParseValue( 50, null );
            case 254: {
                action = null;
                ObjectList v1 = (ObjectList)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 50, v1 );
            }
            // Limit arrays are {first, second}, with first null when only one value is written.
            // Example: a single 10 gives {null, 10}; 5 and 10 give {5, 10}. Cases 258 and 259
            // build the same shape from ColumnRef2 values.
            case 255:
                return new ParseValue( 58, null );
            case 256: {
                action = null;
                Number v1 = (Number)((ParseValue)stack.get(depth - 0)).value;
                Object[] limit = {null, v1};
                return new ParseValue( 58, limit );
            }
            case 257: {
                action = null;
                Number v1 = (Number)((ParseValue)stack.get(depth - 2)).value;
                Number v2 = (Number)((ParseValue)stack.get(depth - 0)).value;
                Object[] limit = {v1, v2};
                return new ParseValue( 58, limit );
            }
            case 258: {
                action = null;
                ColumnRef2 v1 = (ColumnRef2)((ParseValue)stack.get(depth - 0)).value;
                Object[] limit = {null, v1};
                return new ParseValue( 58, limit );
            }
            case 259: {
                action = null;
                ColumnRef2 v1 = (ColumnRef2)((ParseValue)stack.get(depth - 2)).value;
                ColumnRef2 v2 = (ColumnRef2)((ParseValue)stack.get(depth - 0)).value;
                Object[] limit = {v1, v2};
                return new ParseValue( 58, limit );
            }
            // null when absent, TRUE when written; this is the flag case 47 tests.
            case 260:
                return new ParseValue( 59, null );
            case 261: {
                action = null;
                Boolean flag = Boolean.TRUE;
                return new ParseValue( 59, flag );
            }
            // Starts a list of rows or items; case 263 appends to it in place.
            case 262: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 0)).value;
                ObjectList list = new ObjectList(10);
                list.add( v1 );
                return new ParseValue( 88, list );
            }
            case 263: {
                action = null;
                ObjectList v1 = (ObjectList)((ParseValue)stack.get(depth - 2)).value;
                Object v2 = ((ParseValue)stack.get(depth - 0)).value;
                ObjectList list = v1;
                list.add( v2 );
                return new ParseValue( 88, list );
            }
            // Case 264 passes the item as it is and case 265 reads it one symbol below the top;
            // case 266 wraps it in a one-element Object[], which unwrapSingle later turns back
            // into the item.
            case 264: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 87, v1 );
            }
            case 265: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 1)).value;
                return new ParseValue( 87, v1 );
            }
            case 266: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 1)).value;
                Object[] row = {v1};
                return new ParseValue( 87, row );
            }
            // Cases 267 to 277 pass the token ParseValue itself under number 45, keeping its
            // fields for later rules.
            case 267: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 45, v1 );
            }
            case 268: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 45, v1 );
            }
            case 269: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 45, v1 );
            }
            case 270: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 45, v1 );
            }
            case 271: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 45, v1 );
            }
            case 272: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 45, v1 );
            }
            case 273: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 45, v1 );
            }
            case 274: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 45, v1 );
            }
            case 275: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 45, v1 );
            }
            case 276: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 45, v1 );
            }
            case 277: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 45, v1 );
            }
            // Cases 278 to 316 build expressions under number 89. Numbers and strings pass up as
            // they are, a name becomes a ColumnRef, and case 282 gives the value null.
            case 278: {
                action = null;
                Number v1 = (Number)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 89, v1 );
            }
            case 279: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 89, v1 );
            }
            case 280: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 0)).value;
                ColumnRef column = new ColumnRef( v1 );
                return new ParseValue( 89, column );
            }
            case 281: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 89, v1 );
            }
            case 282:
                return new ParseValue( 89, null );
            case 283: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 89, v1 );
            }
            case 284: {
                action = null;
                ColumnRef2 v1 = (ColumnRef2)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 89, v1 );
            }
            // A list of one item gives the item itself; more give an Object[], which unwrapSingle
            // and evalBinary treat as a row. Example: one item x gives x; x and y give {x, y}.
            case 285: {
                action = null;
                ObjectList v1 = (ObjectList)((ParseValue)stack.get(depth - 1)).value;
                Object expr = v1.elements() == 1 ? v1.elementAt(0) : v1.toArray();
                return new ParseValue( 89, expr );
            }
            // Every item of the list becomes an argument of a FunctionCall with code -2.
            case 286: {
                action = null;
                ObjectList v1 = (ObjectList)((ParseValue)stack.get(depth - 0)).value;
                FunctionCall call = new FunctionCall( -2, v1.toArray() );
                return new ParseValue( 89, call );
            }
            // Cases 287 to 298 pass their operands through evalBinary with a fixed operator code;
            // for codes 20, 22 to 25 and 27 a null operand makes the result null at once.
            case 287: {
                action = null;
                Object expr = evalBinary( 22, ((ParseValue)stack.get(depth - 2)).value, ((ParseValue)stack.get(depth - 0)).value );
                return new ParseValue( 89, expr );
            }
            case 288: {
                action = null;
                Object expr = evalBinary( 26, ((ParseValue)stack.get(depth - 2)).value, ((ParseValue)stack.get(depth - 0)).value );
                return new ParseValue( 89, expr );
            }
            case 289: {
                action = null;
                Object expr = evalBinary( 27, ((ParseValue)stack.get(depth - 2)).value, ((ParseValue)stack.get(depth - 0)).value );
                return new ParseValue( 89, expr );
            }
            case 290: {
                action = null;
                Object expr = evalBinary( 23, ((ParseValue)stack.get(depth - 2)).value, ((ParseValue)stack.get(depth - 0)).value );
                return new ParseValue( 89, expr );
            }
            case 291: {
                action = null;
                Object expr = evalBinary( 20, ((ParseValue)stack.get(depth - 2)).value, ((ParseValue)stack.get(depth - 0)).value );
                return new ParseValue( 89, expr );
            }
            case 292: {
                action = null;
                Object expr = evalBinary( 24, ((ParseValue)stack.get(depth - 2)).value, ((ParseValue)stack.get(depth - 0)).value );
                return new ParseValue( 89, expr );
            }
            case 293: {
                action = null;
                Object expr = evalBinary( 25, ((ParseValue)stack.get(depth - 2)).value, ((ParseValue)stack.get(depth - 0)).value );
                return new ParseValue( 89, expr );
            }
            case 294: {
                action = null;
                Object expr = evalBinary( 37, ((ParseValue)stack.get(depth - 2)).value, ((ParseValue)stack.get(depth - 0)).value );
                return new ParseValue( 89, expr );
            }
            // Cases 295 and 296 take the operator code from the operator token's sqlType instead
            // of a fixed one.
            case 295: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 2)).value;
                ParseValue v2 = (ParseValue)stack.get(depth - 1);
                Object v3 = ((ParseValue)stack.get(depth - 0)).value;
                Object expr = evalBinary( v2.sqlType, v1, v3 );
                return new ParseValue( 89, expr );
            }
            case 296: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 2)).value;
                ParseValue v2 = (ParseValue)stack.get(depth - 1);
                Object v3 = ((ParseValue)stack.get(depth - 0)).value;
                Object expr = evalBinary( v2.sqlType, v1, v3 );
                return new ParseValue( 89, expr );
            }
            case 297: {
                action = null;
                Object expr = evalBinary( 63, ((ParseValue)stack.get(depth - 2)).value, ((ParseValue)stack.get(depth - 0)).value );
                return new ParseValue( 89, expr );
            }
            case 298: {
                action = null;
                Object expr = evalBinary( 64, ((ParseValue)stack.get(depth - 2)).value, ((ParseValue)stack.get(depth - 0)).value );
                return new ParseValue( 89, expr );
            }
            // Cases 299, 300 and 302 use ExpressionUtil.makeUnary with codes 65, 72 and 29; case
            // 301 passes its value up unchanged.
            case 299: {
                action = null;
                Object expr = ExpressionUtil.makeUnary( 65, ((ParseValue)stack.get(depth - 0)).value );
                return new ParseValue( 89, expr );
            }
            case 300: {
                action = null;
                Object expr = ExpressionUtil.makeUnary( 72, ((ParseValue)stack.get(depth - 0)).value );
                return new ParseValue( 89, expr );
            }
            case 301: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 89, v1 );
            }
            case 302: {
                action = null;
                Object expr = ExpressionUtil.makeUnary( 29, ((ParseValue)stack.get(depth - 0)).value );
                return new ParseValue( 89, expr );
            }
            // The unary code is 153 when the optional middle symbol is null and 154 otherwise.
            case 303: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 2)).value;
                Object expr = ExpressionUtil.makeUnary( (Boolean)((ParseValue)stack.get(depth - 1)).value == null ? 153 : 154,
                        v1 );
                return new ParseValue( 89, expr );
            }
            // The left side may not be a row: {a} is unwrapped to a, but two values throw. A
            // subquery on the right is an AliasList whose kind is set to 40 before createIn; any
            // other right side is only unwrapped.
            case 304: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 2)).value;
                Boolean v2 = (Boolean)((ParseValue)stack.get(depth - 1)).value;
                Object v3 = ((ParseValue)stack.get(depth - 0)).value;
                Object left = unwrapSingle( v1 );
                if( left instanceof Object[] )
                {
                    throw SQLState.SQLException( "Syntax Error on IN expression.", 270336 );
                }
                Object right = unwrapSingle( v3 );
                if( right instanceof AliasList )
                {
                    ( (AliasList)right ).kind = 40;
                }
                BinaryOperation in = BinaryOperation.createIn( left, v2, right );
                return new ParseValue( 89, in );
            }
            // The result is a constant known at parse time: FALSE when the optional flag symbol is
            // null, TRUE otherwise, after the same row check on the left side.
            case 305: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 3)).value;
                Boolean v2 = (Boolean)((ParseValue)stack.get(depth - 2)).value;
                if( unwrapSingle( v1 ) instanceof Object[] )
                {
                    throw SQLState.SQLException( "Syntax Error on IN expression.", 270336 );
                }
                Boolean result = v2 == null ? Boolean.FALSE : Boolean.TRUE;
                return new ParseValue( 89, result );
            }
            // Without a written escape character the pattern uses backslash.
            case 306: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 2)).value;
                Boolean v2 = (Boolean)((ParseValue)stack.get(depth - 1)).value;
                BinaryOperation like = BinaryOperation.createLike( v1, ((ParseValue)stack.get(depth - 0)).value, new Character('\\'),
                        v2 );
                return new ParseValue( 89, like );
            }
            // The escape value must be a Character; any other value, a string for instance,
            // throws.
            case 307: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 3)).value;
                Boolean v2 = (Boolean)((ParseValue)stack.get(depth - 2)).value;
                Object v3 = ((ParseValue)stack.get(depth - 1)).value;
                Object v4 = ((ParseValue)stack.get(depth - 0)).value;
                if( v4 instanceof Character )
                {
                    BinaryOperation like = BinaryOperation.createLike( v1, v3, (Character)v4, v2 );
                    return new ParseValue( 89, like );
                }
                throw SQLState.SQLException( "Syntax Error: {escape 'escape-character'} should be used in SQL LIKE clause",
                        270336 );
            }
            // ILIKE follows the LIKE rules 306 and 307, through createILike.
            case 308: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 2)).value;
                Boolean v2 = (Boolean)((ParseValue)stack.get(depth - 1)).value;
                BinaryOperation like = BinaryOperation.createILike( v1, ((ParseValue)stack.get(depth - 0)).value, new Character('\\'), v2 );
                return new ParseValue( 89, like );
            }
            case 309: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 3)).value;
                Boolean v2 = (Boolean)((ParseValue)stack.get(depth - 2)).value;
                Object v3 = ((ParseValue)stack.get(depth - 1)).value;
                Object v4 = ((ParseValue)stack.get(depth - 0)).value;
                if( v4 instanceof Character )
                {
                    BinaryOperation like = BinaryOperation.createILike( v1, v3, (Character)v4, v2 );
                    return new ParseValue( 89, like );
                }
                throw SQLState.SQLException( "Syntax Error: {escape 'escape-character'} should be used in SQL ILIKE clause",
                        270336 );
            }
            case 310: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 89, v1 );
            }
            // Case 311 reads its operands from deeper offsets and passes Boolean.TRUE last to
            // createBetween; case 312 passes null there.
            case 311: {
                action = null;
                Boolean v1 = (Boolean)((ParseValue)stack.get(depth - 7)).value;
                Object between = BinaryOperation.createBetween( ((ParseValue)stack.get(depth - 5)).value, v1,
                        ((ParseValue)stack.get(depth - 3)).value, ((ParseValue)stack.get(depth - 1)).value, Boolean.TRUE );
                return new ParseValue( 89, between );
            }
            case 312: {
                action = null;
                Object between = BinaryOperation.createBetween( ((ParseValue)stack.get(depth - 4)).value,
                        (Boolean)((ParseValue)stack.get(depth - 3)).value, ((ParseValue)stack.get(depth - 2)).value,
                        ((ParseValue)stack.get(depth - 0)).value, null );
                return new ParseValue( 89, between );
            }
            // A subquery used as a value stays the AliasList that rule 411 also registered in
            // state.valueStack, so kinds set here are seen there too. Case 314 sets kind 43 and
            // wraps it in a BinaryOperation with code 43; cases 315 and 316 set kind 139 or 140.
            case 313: {
                action = null;
                AliasList v1 = (AliasList)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 89, v1 );
            }
            case 314: {
                action = null;
                Boolean v1 = (Boolean)((ParseValue)stack.get(depth - 1)).value;
                AliasList v2 = (AliasList)((ParseValue)stack.get(depth - 0)).value;
                v2.kind = 43;
                BinaryOperation exists = new BinaryOperation( 43, v1, v2 );
                return new ParseValue( 89, exists );
            }
            case 315: {
                action = null;
                AliasList v1 = (AliasList)((ParseValue)stack.get(depth - 0)).value;
                v1.kind = 139;
                return new ParseValue( 89, v1 );
            }
            case 316: {
                action = null;
                AliasList v1 = (AliasList)((ParseValue)stack.get(depth - 0)).value;
                v1.kind = 140;
                return new ParseValue( 89, v1 );
            }
            // A call without arguments is made by ExpressionUtil.parseFunction from the name
            // alone.
            case 317: {
                action = null;
                Object call = ExpressionUtil.parseFunction( (String)((ParseValue)stack.get(depth - 2)).value );
                return new ParseValue( 95, call );
            }
            // The argument list is turned into an array in text order for createFunction.
            case 318: {
                action = null;
                Object call = ExpressionUtil.createFunction( (String)((ParseValue)stack.get(depth - 3)).value,
                        ((ObjectList)((ParseValue)stack.get(depth - 1)).value).toArray() );
                return new ParseValue( 95, call );
            }
            // Only COUNT with * is accepted, in any letter case; it becomes createFunction with
            // one null argument. SUM with * throws.
            case 319: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 3)).value;
                if( v1.equalsIgnoreCase( "COUNT" ) )
                {
                    Object call = ExpressionUtil.createFunction( v1, new Object[1] );
                    return new ParseValue( 95, call );
                }
                throw SQLState.SQLException( "Syntax Error: COUNT(*) is only the aggregate function which could use * as parameter.",
                        270336 );
            }
            // Cases 320 and 321 take the function name from a nested ParseValue instead of a plain
            // string.
            case 320: {
                action = null;
                Object call = ExpressionUtil.parseFunction( (String)((ParseValue)((ParseValue)stack.get(depth - 2)).value).value );
                return new ParseValue( 95, call );
            }
            case 321: {
                action = null;
                ParseValue v1 = (ParseValue)((ParseValue)stack.get(depth - 3)).value;
                ObjectList v2 = (ObjectList)((ParseValue)stack.get(depth - 1)).value;
                Object call = ExpressionUtil.createFunction( (String)v1.value, v2.toArray() );
                return new ParseValue( 95, call );
            }
            // Cases 322 to 324 build calls with a keyword, three or two arguments through the
            // FunctionCall factories, reading their values at fixed offsets.
            case 322: {
                action = null;
                FunctionCall call = FunctionCall.createWithKeyword( (String)((ParseValue)stack.get(depth - 6)).value,
                        ((ParseValue)stack.get(depth - 4)).value, ((ParseValue)stack.get(depth - 2)).value,
                        (String)((ParseValue)stack.get(depth - 1)).value );
                return new ParseValue( 95, call );
            }
            case 323: {
                action = null;
                FunctionCall call = FunctionCall.createWithThreeArgs( (String)((ParseValue)stack.get(depth - 7)).value,
                        ((ParseValue)stack.get(depth - 5)).value, ((ParseValue)stack.get(depth - 3)).value,
                        ((ParseValue)stack.get(depth - 1)).value );
                return new ParseValue( 95, call );
            }
            case 324: {
                action = null;
                FunctionCall call = FunctionCall.createWithTwoArgs( (String)((ParseValue)stack.get(depth - 5)).value,
                        ((ParseValue)stack.get(depth - 3)).value, ((ParseValue)stack.get(depth - 1)).value );
                return new ParseValue( 95, call );
            }
            // Cases 325 to 327 build casts with a type name and length and scale 0 when not
            // written. Example: type name DECIMAL with 10 and 2 gives createCast(value, "DECIMAL",
            // 10, 2).
            case 325: {
                action = null;
                FunctionCall call = FunctionCall.createCast( ((ParseValue)stack.get(depth - 3)).value,
                        (String)((ParseValue)stack.get(depth - 1)).value, 0, 0 );
                return new ParseValue( 95, call );
            }
            case 326: {
                action = null;
                FunctionCall call = FunctionCall.createCast( ((ParseValue)stack.get(depth - 6)).value,
                        (String)((ParseValue)stack.get(depth - 4)).value,
                        ((Number)((ParseValue)stack.get(depth - 2)).value).intValue(), 0 );
                return new ParseValue( 95, call );
            }
            case 327: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 8)).value;
                String v2 = (String)((ParseValue)stack.get(depth - 6)).value;
                Number v3 = (Number)((ParseValue)stack.get(depth - 4)).value;
                Number v4 = (Number)((ParseValue)stack.get(depth - 2)).value;
                FunctionCall call = FunctionCall.createCast( v1, v2, v3.intValue(), v4.intValue() );
                return new ParseValue( 95, call );
            }
            // A FunctionCall with code 103 and the single value as its only argument.
            case 328: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 1)).value;
                FunctionCall call = new FunctionCall( 103, new Object[]{v1} );
                return new ParseValue( 95, call );
            }
            // createTrim gets the operand, then a string and a side word: 329 passes v1 and
            // "BOTH", 330 passes a single space and v1, and 331 passes v2 and v1.
            case 329: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 3)).value;
                FunctionCall call = FunctionCall.createTrim( ((ParseValue)stack.get(depth - 1)).value, v1, "BOTH" );
                return new ParseValue( 95, call );
            }
            case 330: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 3)).value;
                FunctionCall call = FunctionCall.createTrim( ((ParseValue)stack.get(depth - 1)).value, " ", v1 );
                return new ParseValue( 95, call );
            }
            case 331: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 4)).value;
                String v2 = (String)((ParseValue)stack.get(depth - 3)).value;
                FunctionCall call = FunctionCall.createTrim( ((ParseValue)stack.get(depth - 1)).value, v2, v1 );
                return new ParseValue( 95, call );
            }
            // GROUP_CONCAT is distinct when v1 is not null. Its only argument is {expressions,
            // order list or null, separator from cases 334 and 335 or null}.
            case 332: {
                action = null;
                Boolean v1 = (Boolean)((ParseValue)stack.get(depth - 4)).value;
                ObjectList v2 = (ObjectList)((ParseValue)stack.get(depth - 3)).value;
                ObjectList v3 = (ObjectList)((ParseValue)stack.get(depth - 2)).value;
                String v4 = (String)((ParseValue)stack.get(depth - 1)).value;
                AggregateFunction aggregate = AggregateFunction.create( "GROUP_CONCAT", v1 != null,
                        new Object[]{new Object[]{v2.toArray(), v3 == null ? null : v3.toArray(), v4}} );
                return new ParseValue( 95, aggregate );
            }
            // The boolean argument is true only for COUNT, SUM or AVG, compared in any letter
            // case. A null result from AggregateFunction.create is reported as a syntax error.
            case 333: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 4)).value;
                Object v2 = ((ParseValue)stack.get(depth - 1)).value;
                AggregateFunction aggregate = AggregateFunction.create( v1,
                        v1.equalsIgnoreCase( "COUNT" ) || v1.equalsIgnoreCase( "SUM" ) || v1.equalsIgnoreCase( "AVG" ),
                        new Object[]{v2} );
                if( aggregate == null )
                {
                    throw SQLState.SQLException( "Syntax Error: DISTINCT is only for aggregate function.", 270336 );
                }
                return new ParseValue( 95, aggregate );
            }
            // Null when absent; case 335 requires the word before the string to be SEPARATOR, in
            // any case, and throws otherwise.
            case 334:
                return new ParseValue( 97, null );
            case 335: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 1)).value;
                String v2 = (String)((ParseValue)stack.get(depth - 0)).value;
                if( v1.equalsIgnoreCase( "SEPARATOR" ) )
                {
                    return new ParseValue( 97, v2 );
                }
                throw SQLState.SQLException( "Syntax Error: you should use SEPARATOR for GROUP_CONCAT.", 270336 );
            }
            // Starts a list of arguments; case 337 appends to it in place.
            case 336: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 0)).value;
                ObjectList list = new ObjectList(10);
                list.add( v1 );
                return new ParseValue( 111, list );
            }
            case 337: {
                action = null;
                ObjectList v1 = (ObjectList)((ParseValue)stack.get(depth - 2)).value;
                Object v2 = ((ParseValue)stack.get(depth - 0)).value;
                ObjectList list = v1;
                list.add( v2 );
                return new ParseValue( 111, list );
            }
            case 338: {
                action = null;
                Number v1 = (Number)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 84, v1 );
            }
            case 339: {
                action = null;
                Number v1 = (Number)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 84, v1 );
            }
            // An escaped call from the name and the value read one symbol below the top.
            case 340: {
                action = null;
                Object call = FunctionCall.createEscaped( (String)((ParseValue)stack.get(depth - 2)).value,
                        ((ParseValue)stack.get(depth - 1)).value );
                return new ParseValue( 91, call );
            }
            // Cases 341 to 345 give an item under number 93: a value, a ColumnRef2, a one-argument
            // call or a value read one symbol below the top.
            case 341: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 93, v1 );
            }
            case 342: {
                action = null;
                ColumnRef2 v1 = (ColumnRef2)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 93, v1 );
            }
            case 343: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 3)).value;
                String v2 = (String)((ParseValue)stack.get(depth - 1)).value;
                Object call = ExpressionUtil.createFunction( v1, new Object[]{v2} );
                return new ParseValue( 93, call );
            }
            case 344: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 3)).value;
                ColumnRef2 v2 = (ColumnRef2)((ParseValue)stack.get(depth - 1)).value;
                Object call = ExpressionUtil.createFunction( v1, new Object[]{v2} );
                return new ParseValue( 93, call );
            }
            case 345: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 1)).value;
                return new ParseValue( 93, v1 );
            }
            // TRUE and FALSE: the lexer gives their text; the value is the Boolean.
            case 346: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 94, Boolean.valueOf( v1 ) );
            }
            // The text of TRUE or FALSE becomes a Boolean by Boolean.valueOf, which ignores case,
            // so "TRUE" gives true and "FALSE" false.
            case 347: {
                action = null;
                // Same as the binary rules, with code 26 and a String right operand.
                Object expr = evalBinary( 26, ((ParseValue)stack.get(depth - 2)).value, (String)((ParseValue)stack.get(depth - 0)).value );
                return new ParseValue( 94, expr );
            }
            // The list starts with null (348) or one item (349), and each case 350 step adds two
            // items, so these rules give odd lengths. Example: a, then b and c, then d and e give
            // [a, b, c, d, e].
            case 348: {
                action = null;
                ObjectList list = new ObjectList(10);
                list.add( (Object) null );
                return new ParseValue( 116, list );
            }
            case 349: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 0)).value;
                ObjectList list = new ObjectList(10);
                list.add( v1 );
                return new ParseValue( 116, list );
            }
            case 350: {
                action = null;
                ObjectList v1 = (ObjectList)((ParseValue)stack.get(depth - 4)).value;
                Object v2 = ((ParseValue)stack.get(depth - 2)).value;
                Object v3 = ((ParseValue)stack.get(depth - 0)).value;
                ObjectList list = v1;
                list.add( v2 );
                list.add( v3 );
                return new ParseValue( 116, list );
            }
            // Case 351 passes the list up; case 352 appends one more item to it in place.
            case 351: {
                action = null;
                ObjectList v1 = (ObjectList)((ParseValue)stack.get(depth - 1)).value;
                return new ParseValue( 115, v1 );
            }
            case 352: {
                action = null;
                ObjectList v1 = (ObjectList)((ParseValue)stack.get(depth - 3)).value;
                Object v2 = ((ParseValue)stack.get(depth - 1)).value;
                ObjectList list = v1;
                list.add( v2 );
                return new ParseValue( 115, list );
            }
            // The flag comes first in the rule, but BaseTableInfo takes the table first and the
            // flag last.
            case 353: {
                action = null;
                Boolean v1 = (Boolean)((ParseValue)stack.get(depth - 4)).value;
                ObjectList v2 = (ObjectList)((ParseValue)stack.get(depth - 3)).value;
                String v3 = (String)((ParseValue)stack.get(depth - 2)).value;
                Column v4 = (Column)((ParseValue)stack.get(depth - 0)).value;
                BaseTableInfo node = new BaseTableInfo( v4, v3, v2, v1 );
                return new ParseValue( 21, node );
            }
            // Null when absent, the list otherwise.
            case 354:
                return new ParseValue( 99, null );
            case 355: {
                action = null;
                ObjectList v1 = (ObjectList)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 99, v1 );
            }
            // Entries are a plain name (356, 357) or Object[]{name, number} (358, 359); rule 371
            // reads the number as the entry's prefixLength.
            case 356: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 0)).value;
                ObjectList list = new ObjectList(10);
                list.add( (Object) v1 );
                return new ParseValue( 98, list );
            }
            case 357: {
                action = null;
                ObjectList v1 = (ObjectList)((ParseValue)stack.get(depth - 2)).value;
                String v2 = (String)((ParseValue)stack.get(depth - 0)).value;
                ObjectList list = v1;
                list.add( (Object) v2 );
                return new ParseValue( 98, list );
            }
            case 358: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 3)).value;
                Number v2 = (Number)((ParseValue)stack.get(depth - 1)).value;
                ObjectList list = new ObjectList(10);
                list.add( (Object) new Object[]{v1, v2} );
                return new ParseValue( 98, list );
            }
            case 359: {
                action = null;
                ObjectList v1 = (ObjectList)((ParseValue)stack.get(depth - 5)).value;
                String v2 = (String)((ParseValue)stack.get(depth - 3)).value;
                Number v3 = (Number)((ParseValue)stack.get(depth - 1)).value;
                ObjectList list = v1;
                list.add( (Object) new Object[]{v2, v3} );
                return new ParseValue( 98, list );
            }
            // The table comes last in the rule but first in ValuesClause.
            case 360: {
                action = null;
                ObjectList v1 = (ObjectList)((ParseValue)stack.get(depth - 2)).value;
                Column v2 = (Column)((ParseValue)stack.get(depth - 0)).value;
                ValuesClause node = new ValuesClause( v2, v1 );
                return new ParseValue( 22, node );
            }
            // Null when absent, the list otherwise.
            case 361:
                return new ParseValue( 100, null );
            case 362: {
                action = null;
                ObjectList v1 = (ObjectList)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 100, v1 );
            }
            case 363: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 67, v1 );
            }
            case 364: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 2)).value;
                String v2 = (String)((ParseValue)stack.get(depth - 0)).value;
                String name = v1 + "." + v2;
                return new ParseValue( 67, name );
            }
            // Starts a list of names; case 366 appends to it in place.
            case 365: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 0)).value;
                ObjectList list = new ObjectList(10);
                list.add( (Object) v1 );
                return new ParseValue( 75, list );
            }
            case 366: {
                action = null;
                ObjectList v1 = (ObjectList)((ParseValue)stack.get(depth - 2)).value;
                String v2 = (String)((ParseValue)stack.get(depth - 0)).value;
                ObjectList list = v1;
                list.add( (Object) v2 );
                return new ParseValue( 75, list );
            }
            // Null when absent; case 368 passes the name.
            case 367:
                return new ParseValue( 105, null );
            case 368: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 105, v1 );
            }
            // null when absent, TRUE when written.
            case 369:
                return new ParseValue( 102, null );
            case 370: {
                action = null;
                Boolean flag = Boolean.TRUE;
                return new ParseValue( 102, flag );
            }
            // Builds an index node from the index names v3 and the index expressions v6, which
            // must pair up one to one. v1, v2, v4 and v5 go to CreateIndexNode as they are.
            case 371: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 9)).value;
                Boolean v2 = (Boolean)((ParseValue)stack.get(depth - 7)).value;
                ObjectList v3 = (ObjectList)((ParseValue)stack.get(depth - 6)).value;
                String v4 = (String)((ParseValue)stack.get(depth - 5)).value;
                Column v5 = (Column)((ParseValue)stack.get(depth - 3)).value;
                ObjectList v6 = (ObjectList)((ParseValue)stack.get(depth - 1)).value;
                if( v3.elements() != v6.elements() )
                {
                    // More names than expressions is an error; the message gives the shortfall, so
                    // three names and two expressions report one missing index expression.
                    if( v3.elements() > v6.elements() )
                    {
                        throw SQLState.SQLException( "Create Index Grammar Error: indexName list must correspond to index expression list, but you had missed "
                                + ( v3.elements() - v6.elements() ) + " index expression.", 270336 );
                    }
                    if( v3.elements() < v6.elements() )
                    {
                        int unmatched = 1;
                        // one index name over several plain columns of the same kind becomes a single composite entry
                        if( v3.elements() == 1 )
                        {
                            FieldDefinition merged = new FieldDefinition();
                            ColumnRef[] columns = new ColumnRef[v6.elements()];
                            boolean[] descending = new boolean[columns.length];
                            int i = 0;
                            Object pending = null;
                            // The loop stops at the first expression that has extra options, is
                            // not a plain ColumnRef, or has a type other than merged.type; i then
                            // stays below the count and nothing is merged.
                            for( ; i < columns.length; i++ )
                            {
                                FieldDefinition column = (FieldDefinition)v6.elementAt( i );
                                if( column.extra != null || !( column.rawData instanceof ColumnRef ) )
                                {
                                    break;
                                }
                                if( i == 0 )
                                {
                                    column = (FieldDefinition)v6.elementAt( i );
                                    merged.copyFrom( column );
                                }
                                else if( merged.type != column.type )
                                {
                                    break;
                                }
                                columns[i] = (ColumnRef)column.rawData;
                                descending[i] = column.flags[0];
                            }
                            // Only when every expression passed does v6 become one merged
                            // FieldDefinition holding all the ColumnRefs, their flags[0] values
                            // and their joined names. Example: one name over a and b with only b
                            // flagged gives columns {a, b} and flags {false, true}.
                            if( i == v6.elements() )
                            {
                                v6.clear();
                                v6.add( merged );
                                merged.rawData = columns;
                                merged.flags = descending;
                                merged.expression = ExpressionUtil.joinNames( columns );
                                unmatched = 0;
                            }
                        }
                        // Any other shortfall of names, such as two names for three expressions,
                        // is reported with the number of missing names.
                        if( unmatched != 0 )
                        {
                            throw SQLState.SQLException( "Create Index Grammar Error: indexName list must correspond to index expression list, but you had missed "
                                    + ( v6.elements() - v3.elements() ) + " indexName.", 270336 );
                        }
                    }
                }
                // From here v3 and v6 have equal length; the entries are copied into an array and
                // each gets the name at the same index.
                FieldDefinition[] indexColumns = new FieldDefinition[v6.elements()];
                v6.copyInto( indexColumns );
                for( int i = 0; i < indexColumns.length; i++ )
                {
                    Object name = v3.elementAt( i );
                    // A name written with a number is Object[]{name, number}: the number becomes
                    // prefixLength. A plain name gets prefixLength 0.
                    if( name instanceof Object[] )
                    {
                        indexColumns[i].setIndexName( ( (Object[])name )[0] );
                        indexColumns[i].prefixLength = ( (Number)( (Object[])name )[1] ).intValue();
                    }
                    else
                    {
                        indexColumns[i].setIndexName( name );
                        indexColumns[i].prefixLength = 0;
                    }
                }
                CreateIndexNode node = new CreateIndexNode( v5, v4, v2, v1, indexColumns );
                return new ParseValue( 20, node );
            }
            // Starts a list of index entries; case 373 appends to it in place.
            case 372: {
                action = null;
                FieldDefinition v1 = (FieldDefinition)((ParseValue)stack.get(depth - 0)).value;
                ObjectList list = new ObjectList(10);
                list.add( v1 );
                return new ParseValue( 101, list );
            }
            case 373: {
                action = null;
                ObjectList v1 = (ObjectList)((ParseValue)stack.get(depth - 2)).value;
                FieldDefinition v2 = (FieldDefinition)((ParseValue)stack.get(depth - 0)).value;
                ObjectList list = v1;
                list.add( v2 );
                return new ParseValue( 101, list );
            }
            // The expression's toString becomes the entry's text and the expression itself its
            // rawData, which rule 371 tests for ColumnRef.
            case 374: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 1)).value;
                FieldDefinition v2 = (FieldDefinition)((ParseValue)stack.get(depth - 0)).value;
                v2.expression = v1.toString();
                v2.rawData = v1;
                return new ParseValue( 103, v2 );
            }
            // type starts at 1, becomes 2 when v1 is present and 4 when v2 is present; v2 is
            // tested last, so with both the type is 4. flags[0] records whether v3 was written,
            // and a non-null v4 is kept as extra with its text, which keeps the entry out of the
            // merge in rule 371.
            case 375: {
                action = null;
                Boolean v1 = (Boolean)((ParseValue)stack.get(depth - 3)).value;
                Boolean v2 = (Boolean)((ParseValue)stack.get(depth - 2)).value;
                Boolean v3 = (Boolean)((ParseValue)stack.get(depth - 1)).value;
                Object v4 = ((ParseValue)stack.get(depth - 0)).value;
                FieldDefinition column = new FieldDefinition();
                column.type = 1;
                if( v1 != null )
                {
                    column.type = 2;
                }
                if( v2 != null )
                {
                    column.type = 4;
                }
                column.flags = new boolean[]{v3 != null};
                if( v4 != null )
                {
                    column.optionText = v4.toString();
                    column.extra = v4;
                }
                return new ParseValue( 104, column );
            }
            // Cases 376 to 384 are optional parts: null when absent, TRUE or the written value
            // otherwise.
            case 376:
                return new ParseValue( 106, null );
            case 377:
                return new ParseValue( 106, null );
            case 378: {
                action = null;
                Boolean flag = Boolean.TRUE;
                return new ParseValue( 106, flag );
            }
            case 379:
                return new ParseValue( 107, null );
            case 380: {
                action = null;
                Boolean flag = Boolean.TRUE;
                return new ParseValue( 107, flag );
            }
            case 381:
                return new ParseValue( 108, null );
            case 382: {
                action = null;
                Boolean flag = Boolean.TRUE;
                return new ParseValue( 108, flag );
            }
            case 383:
                return new ParseValue( 109, null );
            case 384: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 109, v1 );
            }
            // Cases 385 to 392 build simple statement nodes. The optional flag comes first in each
            // rule and is passed after the name or table.
            case 385: {
                action = null;
                Boolean v1 = (Boolean)((ParseValue)stack.get(depth - 1)).value;
                String v2 = (String)((ParseValue)stack.get(depth - 0)).value;
                LiteralValue node = new LiteralValue( v2, v1 );
                return new ParseValue( 23, node );
            }
            case 386: {
                action = null;
                Boolean v1 = (Boolean)((ParseValue)stack.get(depth - 1)).value;
                String v2 = (String)((ParseValue)stack.get(depth - 0)).value;
                LiteralValue2 node = new LiteralValue2( v2, v1, null );
                return new ParseValue( 24, node );
            }
            case 387: {
                action = null;
                Boolean v1 = (Boolean)((ParseValue)stack.get(depth - 2)).value;
                String v2 = (String)((ParseValue)stack.get(depth - 1)).value;
                ColumnRef2 v3 = (ColumnRef2)((ParseValue)stack.get(depth - 0)).value;
                LiteralValue2 node = new LiteralValue2( v2, v1, v3 );
                return new ParseValue( 24, node );
            }
            case 388: {
                action = null;
                Boolean v1 = (Boolean)((ParseValue)stack.get(depth - 1)).value;
                String v2 = (String)((ParseValue)stack.get(depth - 0)).value;
                NamedBooleanOption node = new NamedBooleanOption( v2, v1 );
                return new ParseValue( 25, node );
            }
            case 389: {
                action = null;
                Boolean v1 = (Boolean)((ParseValue)stack.get(depth - 1)).value;
                String v2 = (String)((ParseValue)stack.get(depth - 0)).value;
                ConstraintOption node = new ConstraintOption( v2, v1 );
                return new ParseValue( 26, node );
            }
            case 390: {
                action = null;
                Boolean v1 = (Boolean)((ParseValue)stack.get(depth - 1)).value;
                String v2 = (String)((ParseValue)stack.get(depth - 0)).value;
                ParameterNode node = new ParameterNode( v2, v1 );
                return new ParseValue( 27, node );
            }
            case 391: {
                action = null;
                Boolean v1 = (Boolean)((ParseValue)stack.get(depth - 1)).value;
                Column v2 = (Column)((ParseValue)stack.get(depth - 0)).value;
                SqlOptions node = new SqlOptions( v2, v1 );
                return new ParseValue( 7, node );
            }
            case 392: {
                action = null;
                Boolean v1 = (Boolean)((ParseValue)stack.get(depth - 1)).value;
                Column v2 = (Column)((ParseValue)stack.get(depth - 0)).value;
                FlagClause node = new FlagClause( v2, v1 );
                return new ParseValue( 8, node );
            }
            // The single table of cases 393 and 394 is the only argument of the node.
            case 393: {
                action = null;
                Column v1 = (Column)((ParseValue)stack.get(depth - 0)).value;
                UnaryNode node = new UnaryNode( v1 );
                return new ParseValue( 9, node );
            }
            case 394: {
                action = null;
                Column v1 = (Column)((ParseValue)stack.get(depth - 0)).value;
                NegateNode node = new NegateNode( v1 );
                return new ParseValue( 10, node );
            }
            case 395: {
                action = null;
                Column v1 = (Column)((ParseValue)stack.get(depth - 1)).value;
                IntObjectMap v2 = (IntObjectMap)((ParseValue)stack.get(depth - 0)).value;
                HandleBinding node = new HandleBinding( v1, v2 );
                return new ParseValue( 6, node );
            }
            // Builds the same map shape that cases 397 and 398 produce: a list of values under key
            // 83, here holding the one string.
            case 396: {
                action = null;
                Column v1 = (Column)((ParseValue)stack.get(depth - 2)).value;
                String v2 = (String)((ParseValue)stack.get(depth - 0)).value;
                IntObjectMap opts = new IntObjectMap();
                ObjectList list = new ObjectList(10);
                list.add( (Object) v2 );
                opts.put( 83, list );
                HandleBinding node = new HandleBinding( v1, opts );
                return new ParseValue( 6, node );
            }
            // Every option key maps to a list of its values, so a repeated option keeps all its
            // values in order. Example: options (k, a) then (k, b) give k -> [a, b].
            case 397: {
                action = null;
                ParseValue v1 = (ParseValue)((ParseValue)stack.get(depth - 0)).value;
                IntObjectMap opts = new IntObjectMap();
                ObjectList list = new ObjectList(10);
                list.add( v1.value );
                opts.put( v1.option, list );
                return new ParseValue( 78, opts );
            }
            // The first use of a key creates its list; later uses append to it. The separator
            // between items is not read.
            case 398: {
                action = null;
                IntObjectMap v1 = (IntObjectMap)((ParseValue)stack.get(depth - 2)).value;
                ParseValue v2 = (ParseValue)((ParseValue)stack.get(depth - 0)).value;
                IntObjectMap opts = v1;
                ObjectList list = (ObjectList)v1.get( v2.option );
                if( list == null )
                {
                    list = new ObjectList(10);
                    v1.put( v2.option, list );
                }
                list.add( v2.value );
                return new ParseValue( 78, opts );
            }
            // Each alternative wraps its value in a ParseValue whose first argument tells the
            // options apart; cases 397 and 398 key the map by the item's option field. Cases 400
            // and 401 share 126.
            case 399: {
                action = null;
                ColumnDescriptor v1 = (ColumnDescriptor)((ParseValue)stack.get(depth - 0)).value;
                ParseValue opt = new ParseValue( 122, v1 );
                return new ParseValue( 79, opt );
            }
            case 400: {
                action = null;
                ColumnDescriptor v1 = (ColumnDescriptor)((ParseValue)stack.get(depth - 0)).value;
                ParseValue opt = new ParseValue( 126, v1 );
                return new ParseValue( 79, opt );
            }
            case 401: {
                action = null;
                ColumnDescriptor v1 = (ColumnDescriptor)((ParseValue)stack.get(depth - 0)).value;
                ParseValue opt = new ParseValue( 126, v1 );
                return new ParseValue( 79, opt );
            }
            case 402: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 0)).value;
                ParseValue opt = new ParseValue( 78, v1 );
                return new ParseValue( 79, opt );
            }
            case 403: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 2)).value;
                String v2 = (String)((ParseValue)stack.get(depth - 0)).value;
                ParseValue opt = new ParseValue( 124, new String[]{v1, v2} );
                return new ParseValue( 79, opt );
            }
            case 404: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 0)).value;
                ParseValue opt = new ParseValue( 83, v1 );
                return new ParseValue( 79, opt );
            }
            case 405: {
                action = null;
                ConstraintDefinition v1 = (ConstraintDefinition)((ParseValue)stack.get(depth - 0)).value;
                ParseValue opt = new ParseValue( 196, v1 );
                return new ParseValue( 79, opt );
            }
            // Optional flags: null when absent, TRUE in case 407, FALSE in case 409.
            case 406:
                return new ParseValue( 82, null );
            case 407: {
                action = null;
                Boolean flag = Boolean.TRUE;
                return new ParseValue( 82, flag );
            }
            case 408:
                return new ParseValue( 83, null );
            case 409: {
                action = null;
                Boolean flag = Boolean.FALSE;
                return new ParseValue( 83, flag );
            }
            // Marks the start of a subquery. The level goes up by one before the inner select is
            // reduced, so subqueries closed inside it register at the inner level and not with the
            // outer one. The marker value is null.
            case 410: {
                Object marker = null;
                symbol = (ParseValue)stack.get(depth - 0);
                // entering a nested subquery level
                state.position++;
                return new ParseValue( 135, marker );
            }
            // Closes a subquery: symbol is the opening symbol at depth - 3, v1 the inner select
            // and close the last symbol. The AliasList built here is both the rule's value and the
            // entry registered with the enclosing level.
            case 411: {
                action = null;
                if( ((ParseValue)stack.get(depth - 2)).value != null )
                {
                    AliasList pending = (AliasList)((ParseValue)stack.get(depth - 2)).value;
                }
                symbol = (ParseValue)stack.get(depth - 3);
                SelectNode v1 = (SelectNode)((ParseValue)stack.get(depth - 1)).value;
                ColumnList subquery = new ColumnList( v1 );
                AliasList expr = new AliasList();
                // The text from "(" to ")" names the subquery in messages.
                ParseValue close = (ParseValue)stack.get(depth - 0);
                // The text is kept only when both offsets lie inside the input and the end comes
                // after the start; otherwise expr.text is not set.
                if( state.input != null && symbol.start >= 0 && close.end > symbol.start && close.end <= state.input.length() )
                {
                    expr.text = state.input.substring( symbol.start, close.end );
                }
                // If the inner level has lists of its own, filled by subqueries nested in it, they
                // become the inner select's operands and modifiers and the subquery's projections.
                if( state.stateStack.elements() > state.position )
                {
                    subquery.projections = v1.operands = ColumnList.fromList( (ObjectList)state.stateStack.get( state.position ) );
                    expr.aliases = v1.modifiers = AliasList.mergeAliases( (ObjectList)state.valueStack.get( state.position ) );
                    // This level is finished: its lists are dropped, so that the enclosing level
                    // is again the last one (the level test of rules 3, 47 and 56) and a later
                    // subquery at this depth starts with empty lists.
                    state.stateStack.removeRange( state.position, state.stateStack.elements() );
                    state.valueStack.removeRange( state.position, state.valueStack.elements() );
                }
                // The padding makes both stacks hold at least position levels, so after the level
                // goes down the enclosing level's lists exist. Example: at position 1 with empty
                // stacks, one empty list is added to each, position drops to 0, and the subquery
                // goes into list 0.
                while( state.stateStack.elements() < state.position )
                {
                    state.stateStack.add( (Object) new ObjectList(5) );
                    state.valueStack.add( (Object) new ObjectList(5) );
                }
                // leaving the subquery level and registering it with the enclosing one
                state.position--;
                ( (ObjectList)state.stateStack.elementAt( state.position ) ).add( subquery );
                ( (ObjectList)state.valueStack.elementAt( state.position ) ).add( expr );
                return new ParseValue( 42, expr );
            }
            // Cases 412 and 413 give constraint kind 141 with and without a name; case 414 gives
            // kind 116 with a name and a column list.
            case 412: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 4)).value;
                ObjectList v2 = (ObjectList)((ParseValue)stack.get(depth - 1)).value;
                ConstraintDefinition constraint = new ConstraintDefinition( 141, v1, v2 );
                return new ParseValue( 133, constraint );
            }
            case 413: {
                action = null;
                ObjectList v1 = (ObjectList)((ParseValue)stack.get(depth - 1)).value;
                ConstraintDefinition constraint = new ConstraintDefinition( 141, null, v1 );
                return new ParseValue( 133, constraint );
            }
            case 414: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 4)).value;
                ObjectList v2 = (ObjectList)((ParseValue)stack.get(depth - 1)).value;
                ConstraintDefinition constraint = new ConstraintDefinition( 116, v1, v2 );
                return new ParseValue( 133, constraint );
            }
            // Kind 138 with a name and no column list; the value read one symbol below the top is
            // kept as the definition. The string at depth - 2 is not used.
            case 415: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 5)).value;
                String v2 = (String)((ParseValue)stack.get(depth - 2)).value;
                Object v3 = ((ParseValue)stack.get(depth - 1)).value;
                ConstraintDefinition constraint = new ConstraintDefinition( 138, v1, null );
                constraint.definition = v3;
                return new ParseValue( 133, constraint );
            }
            // Kind 197 from the name, the referencing columns v2, the table v3 and the referenced
            // columns v4; the last symbol's sqlType is stored as rules.
            case 416: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 10)).value;
                ObjectList v2 = (ObjectList)((ParseValue)stack.get(depth - 7)).value;
                String v3 = (String)((ParseValue)stack.get(depth - 4)).value;
                ObjectList v4 = (ObjectList)((ParseValue)stack.get(depth - 2)).value;
                ParseValue v5 = (ParseValue)stack.get(depth - 0);
                ConstraintDefinition constraint = new ConstraintDefinition( 197, v1, v2 );
                constraint.referencedTable = v3;
                constraint.referenceList = v4;
                constraint.rules = v5.sqlType;
                return new ParseValue( 133, constraint );
            }
            case 417: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 9)).value;
                ObjectList v2 = (ObjectList)((ParseValue)stack.get(depth - 6)).value;
                String v3 = (String)((ParseValue)stack.get(depth - 3)).value;
                ObjectList v4 = (ObjectList)((ParseValue)stack.get(depth - 1)).value;
                ConstraintDefinition constraint = new ConstraintDefinition( 197, v1, v2 );
                constraint.referencedTable = v3;
                constraint.referenceList = v4;
                // Referencing and referenced column lists must have the same length; two columns
                // against one throw with code 270337.
                if( constraint.columnList.elements() != constraint.referenceList.elements() )
                {
                    throw SQLState.SQLException( "Insert Grammar Error: primary key column-name list must correspond to foreign key column-name list",
                            270337 );
                }
                return new ParseValue( 133, constraint );
            }
            // The flag comes first in the rule; CheckNode takes the table first.
            case 418: {
                action = null;
                Boolean v1 = (Boolean)((ParseValue)stack.get(depth - 1)).value;
                Column v2 = (Column)((ParseValue)stack.get(depth - 0)).value;
                CheckNode node = new CheckNode( v2, v1 );
                return new ParseValue( 41, node );
            }
            // Without a column list the JoinNode gets null as its third argument; case 420 passes
            // the list.
            case 419: {
                action = null;
                ParseValue v1 = (ParseValue)((ParseValue)stack.get(depth - 3)).value;
                Column v2 = (Column)((ParseValue)stack.get(depth - 1)).value;
                SelectNode v3 = (SelectNode)((ParseValue)stack.get(depth - 0)).value;
                JoinNode node = new JoinNode( v1, v2, null, v3 );
                return new ParseValue( 40, node );
            }
            case 420: {
                action = null;
                ParseValue v1 = (ParseValue)((ParseValue)stack.get(depth - 6)).value;
                Column v2 = (Column)((ParseValue)stack.get(depth - 4)).value;
                ObjectList v3 = (ObjectList)((ParseValue)stack.get(depth - 2)).value;
                SelectNode v4 = (SelectNode)((ParseValue)stack.get(depth - 0)).value;
                JoinNode node = new JoinNode( v1, v2, v3, v4 );
                return new ParseValue( 40, node );
            }
            // Cases 421 and 422 pass the token up; cases 423 and 424 set its sqlType to 1 first,
            // on the same object, so later readers see 1.
            case 421: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 134, v1 );
            }
            case 422: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 0);
                return new ParseValue( 134, v1 );
            }
            case 423: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 1);
                ParseValue result = v1;
                v1.sqlType = 1;
                return new ParseValue( 134, result );
            }
            case 424: {
                action = null;
                ParseValue v1 = (ParseValue)stack.get(depth - 1);
                ParseValue result = v1;
                v1.sqlType = 1;
                return new ParseValue( 134, result );
            }
            // Cases 425 to 459 repeat the expression rules 278 to 312 under number 90, built the
            // same way. No subquery alternatives are reduced here, and the IN rule 451 sets no
            // AliasList kind.
            case 425: {
                action = null;
                Number v1 = (Number)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 90, v1 );
            }
            case 426: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 90, v1 );
            }
            case 427: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 0)).value;
                ColumnRef column = new ColumnRef( v1 );
                return new ParseValue( 90, column );
            }
            case 428: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 90, v1 );
            }
            case 429:
                return new ParseValue( 90, null );
            case 430: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 90, v1 );
            }
            case 431: {
                action = null;
                ColumnRef2 v1 = (ColumnRef2)((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 90, v1 );
            }
            // As in case 285: one item gives the item itself, more give an Object[] row.
            case 432: {
                action = null;
                ObjectList v1 = (ObjectList)((ParseValue)stack.get(depth - 1)).value;
                Object expr = v1.elements() == 1 ? v1.elementAt(0) : v1.toArray();
                return new ParseValue( 90, expr );
            }
            case 433: {
                action = null;
                ObjectList v1 = (ObjectList)((ParseValue)stack.get(depth - 0)).value;
                FunctionCall call = new FunctionCall( -2, v1.toArray() );
                return new ParseValue( 90, call );
            }
            // Cases 434 to 445 match 287 to 298, including the null result for the listed codes
            // when an operand is null.
            case 434: {
                action = null;
                Object expr = evalBinary( 22, ((ParseValue)stack.get(depth - 2)).value, ((ParseValue)stack.get(depth - 0)).value );
                return new ParseValue( 90, expr );
            }
            case 435: {
                action = null;
                Object expr = evalBinary( 26, ((ParseValue)stack.get(depth - 2)).value, ((ParseValue)stack.get(depth - 0)).value );
                return new ParseValue( 90, expr );
            }
            case 436: {
                action = null;
                Object expr = evalBinary( 27, ((ParseValue)stack.get(depth - 2)).value, ((ParseValue)stack.get(depth - 0)).value );
                return new ParseValue( 90, expr );
            }
            case 437: {
                action = null;
                Object expr = evalBinary( 23, ((ParseValue)stack.get(depth - 2)).value, ((ParseValue)stack.get(depth - 0)).value );
                return new ParseValue( 90, expr );
            }
            case 438: {
                action = null;
                Object expr = evalBinary( 20, ((ParseValue)stack.get(depth - 2)).value, ((ParseValue)stack.get(depth - 0)).value );
                return new ParseValue( 90, expr );
            }
            case 439: {
                action = null;
                Object expr = evalBinary( 24, ((ParseValue)stack.get(depth - 2)).value, ((ParseValue)stack.get(depth - 0)).value );
                return new ParseValue( 90, expr );
            }
            case 440: {
                action = null;
                Object expr = evalBinary( 25, ((ParseValue)stack.get(depth - 2)).value, ((ParseValue)stack.get(depth - 0)).value );
                return new ParseValue( 90, expr );
            }
            case 441: {
                action = null;
                Object expr = evalBinary( 37, ((ParseValue)stack.get(depth - 2)).value, ((ParseValue)stack.get(depth - 0)).value );
                return new ParseValue( 90, expr );
            }
            case 442: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 2)).value;
                ParseValue v2 = (ParseValue)stack.get(depth - 1);
                Object v3 = ((ParseValue)stack.get(depth - 0)).value;
                Object expr = evalBinary( v2.sqlType, v1, v3 );
                return new ParseValue( 90, expr );
            }
            case 443: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 2)).value;
                ParseValue v2 = (ParseValue)stack.get(depth - 1);
                Object v3 = ((ParseValue)stack.get(depth - 0)).value;
                Object expr = evalBinary( v2.sqlType, v1, v3 );
                return new ParseValue( 90, expr );
            }
            case 444: {
                action = null;
                Object expr = evalBinary( 63, ((ParseValue)stack.get(depth - 2)).value, ((ParseValue)stack.get(depth - 0)).value );
                return new ParseValue( 90, expr );
            }
            case 445: {
                action = null;
                Object expr = evalBinary( 64, ((ParseValue)stack.get(depth - 2)).value, ((ParseValue)stack.get(depth - 0)).value );
                return new ParseValue( 90, expr );
            }
            case 446: {
                action = null;
                Object expr = ExpressionUtil.makeUnary( 65, ((ParseValue)stack.get(depth - 0)).value );
                return new ParseValue( 90, expr );
            }
            case 447: {
                action = null;
                Object expr = ExpressionUtil.makeUnary( 72, ((ParseValue)stack.get(depth - 0)).value );
                return new ParseValue( 90, expr );
            }
            case 448: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 90, v1 );
            }
            case 449: {
                action = null;
                Object expr = ExpressionUtil.makeUnary( 29, ((ParseValue)stack.get(depth - 0)).value );
                return new ParseValue( 90, expr );
            }
            // The unary code is 153 when the optional middle symbol is null and 154 otherwise, as
            // in case 303.
            case 450: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 2)).value;
                Object expr = ExpressionUtil.makeUnary( (Boolean)((ParseValue)stack.get(depth - 1)).value == null ? 153 : 154,
                        v1 );
                return new ParseValue( 90, expr );
            }
            // The left side is checked and unwrapped as in case 304; the right side is only
            // unwrapped.
            case 451: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 2)).value;
                Boolean v2 = (Boolean)((ParseValue)stack.get(depth - 1)).value;
                Object v3 = ((ParseValue)stack.get(depth - 0)).value;
                Object left = unwrapSingle( v1 );
                if( left instanceof Object[] )
                {
                    throw SQLState.SQLException( "Syntax Error on IN expression.", 270336 );
                }
                BinaryOperation in = BinaryOperation.createIn( left, v2, unwrapSingle( v3 ) );
                return new ParseValue( 90, in );
            }
            // A constant Boolean from the optional flag, after the same row check as case 305.
            case 452: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 3)).value;
                Boolean v2 = (Boolean)((ParseValue)stack.get(depth - 2)).value;
                if( unwrapSingle( v1 ) instanceof Object[] )
                {
                    throw SQLState.SQLException( "Syntax Error on IN expression.", 270336 );
                }
                Boolean result = v2 == null ? Boolean.FALSE : Boolean.TRUE;
                return new ParseValue( 90, result );
            }
            // Backslash is the escape character when none is written.
            case 453: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 2)).value;
                Boolean v2 = (Boolean)((ParseValue)stack.get(depth - 1)).value;
                BinaryOperation like = BinaryOperation.createLike( v1, ((ParseValue)stack.get(depth - 0)).value, new Character('\\'),
                        v2 );
                return new ParseValue( 90, like );
            }
            // A written escape must be a Character; anything else throws.
            case 454: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 3)).value;
                Boolean v2 = (Boolean)((ParseValue)stack.get(depth - 2)).value;
                Object v3 = ((ParseValue)stack.get(depth - 1)).value;
                Object v4 = ((ParseValue)stack.get(depth - 0)).value;
                if( v4 instanceof Character )
                {
                    BinaryOperation like = BinaryOperation.createLike( v1, v3, (Character)v4, v2 );
                    return new ParseValue( 90, like );
                }
                throw SQLState.SQLException( "Syntax Error: {escape 'escape-character'} should be used in SQL LIKE clause",
                        270336 );
            }
            case 455: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 2)).value;
                Boolean v2 = (Boolean)((ParseValue)stack.get(depth - 1)).value;
                BinaryOperation like = BinaryOperation.createILike( v1, ((ParseValue)stack.get(depth - 0)).value, new Character('\\'), v2 );
                return new ParseValue( 90, like );
            }
            // The escape for ILIKE must also be a Character.
            case 456: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 3)).value;
                Boolean v2 = (Boolean)((ParseValue)stack.get(depth - 2)).value;
                Object v3 = ((ParseValue)stack.get(depth - 1)).value;
                Object v4 = ((ParseValue)stack.get(depth - 0)).value;
                if( v4 instanceof Character )
                {
                    BinaryOperation like = BinaryOperation.createILike( v1, v3, (Character)v4, v2 );
                    return new ParseValue( 90, like );
                }
                throw SQLState.SQLException( "Syntax Error: {escape 'escape-character'} should be used in SQL ILIKE clause",
                        270336 );
            }
            case 457: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 0)).value;
                return new ParseValue( 90, v1 );
            }
            // Case 458 passes Boolean.TRUE last to createBetween and case 459 passes null, as in
            // 311 and 312.
            case 458: {
                action = null;
                Boolean v1 = (Boolean)((ParseValue)stack.get(depth - 7)).value;
                Object between = BinaryOperation.createBetween( ((ParseValue)stack.get(depth - 5)).value, v1,
                        ((ParseValue)stack.get(depth - 3)).value, ((ParseValue)stack.get(depth - 1)).value, Boolean.TRUE );
                return new ParseValue( 90, between );
            }
            case 459: {
                action = null;
                Object between = BinaryOperation.createBetween( ((ParseValue)stack.get(depth - 4)).value,
                        (Boolean)((ParseValue)stack.get(depth - 3)).value, ((ParseValue)stack.get(depth - 2)).value,
                        ((ParseValue)stack.get(depth - 0)).value, null );
                return new ParseValue( 90, between );
            }
            // Starts a list of arguments; case 461 appends to it in place.
            case 460: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 0)).value;
                ObjectList list = new ObjectList(10);
                list.add( v1 );
                return new ParseValue( 112, list );
            }
            case 461: {
                action = null;
                ObjectList v1 = (ObjectList)((ParseValue)stack.get(depth - 2)).value;
                Object v2 = ((ParseValue)stack.get(depth - 0)).value;
                ObjectList list = v1;
                list.add( v2 );
                return new ParseValue( 112, list );
            }
            // An escaped call, as in case 340, under number 92.
            case 462: {
                action = null;
                Object call = FunctionCall.createEscaped( (String)((ParseValue)stack.get(depth - 2)).value,
                        ((ParseValue)stack.get(depth - 1)).value );
                return new ParseValue( 92, call );
            }
            // Cases 463 to 479 repeat the function rules 317 to 333 under number 96.
            case 463: {
                action = null;
                Object call = ExpressionUtil.parseFunction( (String)((ParseValue)stack.get(depth - 2)).value );
                return new ParseValue( 96, call );
            }
            case 464: {
                action = null;
                Object call = ExpressionUtil.createFunction( (String)((ParseValue)stack.get(depth - 3)).value,
                        ((ObjectList)((ParseValue)stack.get(depth - 1)).value).toArray() );
                return new ParseValue( 96, call );
            }
            // Only COUNT with * is accepted, in any letter case, with one null argument.
            case 465: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 3)).value;
                if( v1.equalsIgnoreCase( "COUNT" ) )
                {
                    Object call = ExpressionUtil.createFunction( v1, new Object[1] );
                    return new ParseValue( 96, call );
                }
                throw SQLState.SQLException( "Syntax Error: COUNT(*) is only the aggregate function which could use * as parameter.",
                        270336 );
            }
            case 466: {
                action = null;
                Object call = ExpressionUtil.parseFunction( (String)((ParseValue)((ParseValue)stack.get(depth - 2)).value).value );
                return new ParseValue( 96, call );
            }
            case 467: {
                action = null;
                ParseValue v1 = (ParseValue)((ParseValue)stack.get(depth - 3)).value;
                ObjectList v2 = (ObjectList)((ParseValue)stack.get(depth - 1)).value;
                Object call = ExpressionUtil.createFunction( (String)v1.value, v2.toArray() );
                return new ParseValue( 96, call );
            }
            // Keyword, three-argument and two-argument calls, read at the same offsets as cases
            // 322 to 324.
            case 468: {
                action = null;
                FunctionCall call = FunctionCall.createWithKeyword( (String)((ParseValue)stack.get(depth - 6)).value,
                        ((ParseValue)stack.get(depth - 4)).value, ((ParseValue)stack.get(depth - 2)).value,
                        (String)((ParseValue)stack.get(depth - 1)).value );
                return new ParseValue( 96, call );
            }
            case 469: {
                action = null;
                FunctionCall call = FunctionCall.createWithThreeArgs( (String)((ParseValue)stack.get(depth - 7)).value,
                        ((ParseValue)stack.get(depth - 5)).value, ((ParseValue)stack.get(depth - 3)).value,
                        ((ParseValue)stack.get(depth - 1)).value );
                return new ParseValue( 96, call );
            }
            case 470: {
                action = null;
                FunctionCall call = FunctionCall.createWithTwoArgs( (String)((ParseValue)stack.get(depth - 5)).value,
                        ((ParseValue)stack.get(depth - 3)).value, ((ParseValue)stack.get(depth - 1)).value );
                return new ParseValue( 96, call );
            }
            // Casts with length and scale 0 when not written, as in cases 325 to 327.
            case 471: {
                action = null;
                FunctionCall call = FunctionCall.createCast( ((ParseValue)stack.get(depth - 3)).value,
                        (String)((ParseValue)stack.get(depth - 1)).value, 0, 0 );
                return new ParseValue( 96, call );
            }
            case 472: {
                action = null;
                FunctionCall call = FunctionCall.createCast( ((ParseValue)stack.get(depth - 6)).value,
                        (String)((ParseValue)stack.get(depth - 4)).value,
                        ((Number)((ParseValue)stack.get(depth - 2)).value).intValue(), 0 );
                return new ParseValue( 96, call );
            }
            case 473: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 8)).value;
                String v2 = (String)((ParseValue)stack.get(depth - 6)).value;
                Number v3 = (Number)((ParseValue)stack.get(depth - 4)).value;
                Number v4 = (Number)((ParseValue)stack.get(depth - 2)).value;
                FunctionCall call = FunctionCall.createCast( v1, v2, v3.intValue(), v4.intValue() );
                return new ParseValue( 96, call );
            }
            case 474: {
                action = null;
                Object v1 = ((ParseValue)stack.get(depth - 1)).value;
                FunctionCall call = new FunctionCall( 103, new Object[]{v1} );
                return new ParseValue( 96, call );
            }
            // Same trim arguments as cases 329 to 331.
            case 475: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 3)).value;
                FunctionCall call = FunctionCall.createTrim( ((ParseValue)stack.get(depth - 1)).value, v1, "BOTH" );
                return new ParseValue( 96, call );
            }
            case 476: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 3)).value;
                FunctionCall call = FunctionCall.createTrim( ((ParseValue)stack.get(depth - 1)).value, " ", v1 );
                return new ParseValue( 96, call );
            }
            case 477: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 4)).value;
                String v2 = (String)((ParseValue)stack.get(depth - 3)).value;
                FunctionCall call = FunctionCall.createTrim( ((ParseValue)stack.get(depth - 1)).value, v2, v1 );
                return new ParseValue( 96, call );
            }
            // The GROUP_CONCAT argument is {expressions, order list or null, separator or null},
            // distinct when v1 is not null.
            case 478: {
                action = null;
                Boolean v1 = (Boolean)((ParseValue)stack.get(depth - 4)).value;
                ObjectList v2 = (ObjectList)((ParseValue)stack.get(depth - 3)).value;
                ObjectList v3 = (ObjectList)((ParseValue)stack.get(depth - 2)).value;
                String v4 = (String)((ParseValue)stack.get(depth - 1)).value;
                AggregateFunction aggregate = AggregateFunction.create( "GROUP_CONCAT", v1 != null,
                        new Object[]{new Object[]{v2.toArray(), v3 == null ? null : v3.toArray(), v4}} );
                return new ParseValue( 96, aggregate );
            }
            // A null result from AggregateFunction.create throws, as in case 333.
            case 479: {
                action = null;
                String v1 = (String)((ParseValue)stack.get(depth - 4)).value;
                Object v2 = ((ParseValue)stack.get(depth - 1)).value;
                AggregateFunction aggregate = AggregateFunction.create( v1,
                        v1.equalsIgnoreCase( "COUNT" ) || v1.equalsIgnoreCase( "SUM" ) || v1.equalsIgnoreCase( "AVG" ),
                        new Object[]{v2} );
                if( aggregate == null )
                {
                    throw SQLState.SQLException( "Syntax Error: DISTINCT is only for aggregate function.", 270336 );
                }
                return new ParseValue( 96, aggregate );
            }
            // Any rule number outside 0 to 479 throws, so a parse table that does not match these
            // cases fails at its first unknown reduction.
            default:
                throw new Exception("Invalid action number found in internal parse table");
        }
    }
}
