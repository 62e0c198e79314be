/*
 * Lays out a fixed-size record of aggregate states. The constructor picks the functions to store,
 * gives each a byte offset and width in order, and sums the widths into recordSize. When group
 * keys are given, a header function comes first and each group mask becomes one key bit. Every
 * other method walks the stored functions in that same order, handing each its own slice of a
 * caller's byte array. A record must therefore be read by a block built from the same inputs that
 * wrote it.
 */
package com.valsalia.expr;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ObjectList;

import java.sql.SQLException;

public class ExpressionBlock {

  private AggregateFunction nodes[];
  public AggregateFunction header = null;

  public int[][] masks;

  private int sqlTypes[] = null;
  private int offsets[] = null;
  private int sizes[] = null;
  public int recordSize;

  public ExpressionBlock( ObjectList adding, Object[] groupKeys, Object[] groupMasks, int sizeLimit ) throws SQLException
  {
    ObjectList plainsList = new ObjectList(5);

    if (groupKeys != null) {
      // The header's argument is groupKeys.length divided by 8, rounded up: 10 keys give 2 and 8
      // keys give 1. groupMasks must be non-null whenever groupKeys is.
      header = new AggregateFunction(-1, false, new Integer(
          (groupKeys.length + 7) / 8));
      plainsList.add(header);

    // obtain mask value(int[][])
    ObjectList convertedMasks = new ObjectList( groupMasks.length );
    for( int cr = 0; cr < groupMasks.length; ++cr ) {

      // locate the ret. assignment of each mask
      int p = ArrayUtil.indexOf( groupKeys, groupMasks[cr] );
      // Shift binds looser than minus, so the bit is 1 << (n - 1 - p). With 3 keys the first key
      // gives 4 and the last gives 1; a mask not among the keys gives 0.
      int whereBits = ( p < 0 ? 0 : 1 << groupKeys.length - 1 - p );
      convertedMasks.add( new int[] { cr, whereBits } );
    }

    // 2dimension integer array
    masks = new int[ convertedMasks.size() ][];
    for( int k = 0; k < masks.length; ++k )
      masks[k] = (int[]) convertedMasks.get(k);
    }

    // re(-)build the aggregate-function list
    for( int j = 0; j < adding.size(); j++ ) {
      AggregateFunction node = (AggregateFunction)adding.get(j);
      AggregateFunction func = node;

      switch( func.getType() ) {
      // Type 10 functions get the key bit and the header as their state and are never stored in
      // nodes, so they take no space in the record. With no group keys they are simply dropped.
      case 10:
          if( groupKeys != null ) {
              int pos = ArrayUtil.indexOf(groupKeys, func.getValue());
              // bit of the matching group key, or 0 when there is none
              func.setState( new Object[] {
                new Integer(pos < 0 ? 0 : 1 << groupKeys.length - 1 - pos), header } );
          }
          break;

      default:
          plainsList.add( node );
          break;
      }
    }
    nodes = new AggregateFunction[ plainsList.size() ];
    plainsList.copyInto( nodes );

    sqlTypes= new int[nodes.length];
    offsets = new int[nodes.length];
    sizes= new int[nodes.length];

    // Offsets are running sums of the widths: widths 4 and 8 give offsets 0 and 4 and a recordSize
    // of 12. sizeLimit goes to every sizeOf, so it fixes the layout.
    for( int k = 0; k < nodes.length; k++ ) {
      sqlTypes[k] = nodes[k].getSqlType();
      offsets[k] = recordSize;
      sizes[k] = nodes[k].sizeOf(sizeLimit);
      recordSize += sizes[k];
    }
  }

  public void encode( byte[] targetData, int offset, CacheSettings csettings )
  throws SQLException {
    for( int i = 0; i < nodes.length; i++ )
      AggregateFunction.flushPartial(nodes[i], sqlTypes[i], targetData, offset+offsets[i], sizes[i], csettings );
  }

  public void release() {
    for( int i = 0; i < nodes.length; i++ )
      nodes[i].reset();
  }

  protected void evaluateInto( byte[] targetData, int offset, int flag, String charset )
  throws SQLException
  {
    for( int i = 0; i < nodes.length; i++ )
      nodes[i].mergePartial(sqlTypes[i], targetData,
          offset + offsets[i], sizes[i], flag, charset);
  }

  protected void applyInto( byte[] targetData, int offset, int flag, String charset )
  throws SQLException
  {
    for( int i = 0; i < nodes.length; i++ )
      nodes[i].refreshState(sqlTypes[i], targetData,
          offset + offsets[i], sizes[i], flag, charset);
  }

  protected void evaluateWith( byte[] targetData, int offset, int flag, String charset, CacheSettings csettings )
  throws SQLException
  {
    for( int i = 0; i < nodes.length; i++ )
      nodes[i].writeState(
        sqlTypes[i], targetData, offset + offsets[i], sizes[i], flag, charset, csettings
      );
  }

  protected void filterInto( byte[] targetData, int offset, int flag, String charset )
  throws SQLException
  {
    for( int i = 0; i < nodes.length; i++ )
      nodes[i].readState(sqlTypes[i], targetData,
          offset + offsets[i], sizes[i], charset );
  }

}
