package com.valsalia.sql;

/**
 * Parse node of kind 5 holding a name, a flag and an expression.
 */
class LiteralValue2 extends ParseNode {
    protected String keyName;

    protected Boolean boolValue;

    protected com.valsalia.expr.ColumnRef2 defaultExpr;

    protected LiteralValue2(String keyName, Boolean boolValue, com.valsalia.expr.ColumnRef2 defaultExpr) {
        // Node type 5 marks this kind. boolValue may be null as well as true or false.
        nodeType = 5;
        this.keyName=keyName;
        this.boolValue = boolValue;
        this.defaultExpr = defaultExpr;
    }
}
