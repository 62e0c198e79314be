/*
 * Base of parse nodes: a numeric node type, operand and modifier lists, and two text fields.
 */
package com.valsalia.sql;

abstract class ParseNode
{
  protected int nodeType;
  protected ColumnList[] operands;
  protected AliasList[] modifiers;
  protected String text;
  protected String sql;
}
