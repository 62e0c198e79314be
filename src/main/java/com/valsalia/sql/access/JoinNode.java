/*
 * Builds trees of SQL joins from four-part specs (left table, join keyword, right table, ON
 * condition) and renders them back as nested FROM-clause text. Each node names one table and
 * keeps, for each join type (0 LEFT, 1 INNER, 2 any other), a list of specs and a parallel list of
 * child nodes, and every change adds or removes at the same index in both. addJoinSpec places a
 * spec into a list of root nodes, removeRedundantJoins merges roots that reach the same table,
 * flattenJoinsInto moves inner joins to already-seen tables into a flat list, and buildJoinSql
 * walks a tree, turning table names into FROM-list entries through a ViewBuilder and recording the
 * ids used.
 */
package com.valsalia.sql.access;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.global.HashTable;
import com.valsalia.global.IntList;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;

import java.sql.SQLException;

class JoinNode
{
  private static final int JOIN_LEFT = 0;
  private static final int JOIN_INNER = 1;
  private static final int JOIN_OTHER = 2;
  private static final int JOIN_RIGHT = 3;
  String tableName;
  ObjectList joinSpecs[];
  ObjectList childJoins[];

  /**
   * The match is exact and case-sensitive, so "left join" or "RIGHT JOIN" both land in type 2.
   */
  private static final int parseJoinType(String joinType)
  {
    if ("LEFT JOIN".equals(joinType))
      return 0;
    if ("INNER JOIN".equals(joinType))
      return 1;
    return 2;
  }

  private JoinNode(String tableName)
  {
    this.tableName = tableName;
    joinSpecs = ObjectList.createArray(3, 5);
    childJoins = ObjectList.createArray(3, 5);
  }

  /**
   * Attaches where this node's table is the left side; an inner join may also attach by its right
   * side. Only children reached by the same join type are searched, depth first, and the first
   * match wins.
   */
  private boolean attachJoin(int joinType, String thejoin[])
  {
    if (tableName.equalsIgnoreCase(thejoin[0]))
    {
      joinSpecs[joinType].add((Object) thejoin);
      childJoins[joinType].add(new JoinNode(thejoin[2]));
      return true;
    }
    if ((joinType == 1) && (tableName.equalsIgnoreCase(thejoin[2])))
    {
      joinSpecs[joinType].add((Object) thejoin);
      childJoins[joinType].add(new JoinNode(thejoin[0]));

      // The caller's array is swapped in place so index 0 names this table: {"B","INNER
      // JOIN","A",c} under node A becomes {"A","INNER JOIN","B",c}; the ON text stays unchanged.
      thejoin[2] = thejoin[0];
      thejoin[0] = tableName;
      return true;
    }

    for (int i = 0; i < childJoins[joinType].size(); i++)
      if (((JoinNode)childJoins[joinType].get(i)).attachJoin(joinType, thejoin))
      {
        return true;
      }
    return false;
  }

  /**
   * Absorbs that tree into this one and reports whether it did: by equal table name, by re-rooting
   * that's chain of inner joins at this table, or through any child of any type.
   */
  private boolean mergeInto(JoinNode that)
  {
    if (tableName.equalsIgnoreCase(that.tableName))
    {
      for (int i = 0; i < 3; i++)
      {
        joinSpecs[i].addAllFrom(that.joinSpecs[i]);
        childJoins[i].addAllFrom(that.childJoins[i]);
      }

      return true;
    }
    if (findJoinPath(that, new IntList(), that)) {
      return true;
    }
    for (int i = 0; i < 3; i++)
    {
      for (int j = 0; j < childJoins[i].size(); j++)
      {
        if (((JoinNode)childJoins[i].get(j)).mergeInto(that))
          return true;
      }
    }

    return false;
  }

  private boolean findJoinPath(JoinNode that, IntList path, JoinNode jnode)
  {
    // Only chains of pure inner joins are followed: a node with any LEFT or other join, or with no
    // inner join, ends the search.
    if ((jnode.joinSpecs[0].size() != 0) || (jnode.joinSpecs[2].size() != 0) || 
(jnode.joinSpecs[1].size() <= 0))
    {
      return false;
    }
    for (int i = 0; i < jnode.joinSpecs[1].size(); i++)
    {
      // path holds the child index taken at each level from that down to the current spec; the
      // last index is dropped when a branch fails.
      path.add(i);
      if (tableName.equalsIgnoreCase(((String[])jnode.joinSpecs[1].get(i))[2]))
      {
        // reverse the inner joins along the path so that it starts at this table
        JoinNode node = that;
        // Each edge on the path is turned around so the child becomes the parent; add appends, so
        // the index recorded for the next step still points at the original child. E.g. that=A→B→C
        // with this named C: path [0,0], A's spec moves to B as {"B",..,"A"}, B's spec moves to C
        // as {"C",..,"B"}.
        for (int j = 0; j < path.size(); j++)
        {
          int idx = path.get(j);
          String rightJoin[] = (String[])node.joinSpecs[1].removeAt(idx);
          JoinNode nextNode = (JoinNode)node.childJoins[1].removeAt(idx);
          nextNode.joinSpecs[1].add((Object) rightJoin);
          nextNode.childJoins[1].add(node);
          rightJoin[2] = rightJoin[0];
          rightJoin[0] = nextNode.tableName;
          node = nextNode;
        }
        // node now carries this table's name, so mergeInto takes its first branch.
        mergeInto(node);

        return true;
      }if (findJoinPath(that, path, (JoinNode)jnode.childJoins[1].get(i)))
        return true;
      path.removeAt(path.size() - 1);
    }

    return false;
  }

  /**
   * Tries each root in order; if none accepts the spec, a new root is made for the left table, and
   * attaching there always succeeds because its name matches thejoin[0].
   */
  protected static final void addJoinSpec(ObjectList childJoins, String thejoin[])
  {
    JoinNode found = null;
    int joinType = parseJoinType(thejoin[1]);
    for (int i = 0; i < childJoins.size(); i++)
    {
      JoinNode jnode = (JoinNode)childJoins.get(i);
      if (jnode.attachJoin(joinType, thejoin)) {
        found = jnode;
        break;
      }
    }
    if (found == null)
    {
      JoinNode jnode = new JoinNode(thejoin[0]);
      jnode.attachJoin(joinType, thejoin);
      childJoins.add(jnode);
    }
  }

  /**
   * Compares every pair of roots; when jnode1 absorbs jnode2, jnode2 leaves the list and idx2
   * steps back so the entry shifted into its slot is not skipped.
   */
  protected static final void removeRedundantJoins(ObjectList childJoins)
  {
    for (int idx1 = 0; idx1 < childJoins.size(); idx1++)
    {
      JoinNode jnode1 = (JoinNode)childJoins.get(idx1);
      for (int idx2 = 0; idx2 < childJoins.size(); idx2++)
      {
        JoinNode jnode2 = (JoinNode)childJoins.get(idx2);
        if ((jnode2 == jnode1) || 
          (!jnode1.mergeInto(jnode2)))
          continue;
        childJoins.deleteAt(idx2);
        idx2--;
      }
    }
  }

  protected static final void flattenJoins(JoinNode src, ObjectList dest)
  {
    flattenJoinsInto(src, dest, new HashTable(100, true));
  }

  /**
   * Walks only inner joins, recording each table name with its node. An inner child whose table
   * was already reached through a different node is merged into that earlier node, its spec leaves
   * this node and goes to dest, and i steps back because the lists shifted; the walk then
   * continues from the earlier node.
   */
  protected static final void flattenJoinsInto(JoinNode src, ObjectList dest, HashTable tableNames)
  {
    tableNames.put(src.tableName, src);

    for (int i = 0; i < src.childJoins[1].size(); i++)
    {
      String theJoin[] = (String[])src.joinSpecs[1].get(i);
      JoinNode childJoin = (JoinNode)src.childJoins[1].get(i);

      JoinNode matchingTable = (JoinNode)tableNames.get(childJoin.tableName);
      if ((matchingTable != null) && (matchingTable != childJoin))
      {
        matchingTable.mergeInto(childJoin);
        src.joinSpecs[1].deleteAt(i);
        src.childJoins[1].deleteAt(i);
        dest.add((Object) theJoin);
        i--;
        childJoin = matchingTable;
      }

      flattenJoinsInto(childJoin, dest, tableNames);
    }
  }

  /**
   * Inner joins come first, then type 2, each chained onto the expression so far: A INNER JOIN B
   * ON c1 and A INNER JOIN C ON c2 give (A INNER JOIN B ON c1) INNER JOIN C ON c2, with A, B, C
   * being FROM-list entries. A node with no joins returns null.
   */
  protected final String buildJoinSql(String filterClause, String joinFilterClause[], IntList tableIdList, ViewBuilder tableNameList, CatalogName catName, CacheSettings settings)
    throws SQLException
  {
    StringBuffer buf = new StringBuffer(100);
    String theExpr = null;

    for (int j = JOIN_INNER; j <= 2; j++)
    {
      for (int i = 0; i < childJoins[j].size(); i++)
      {
        String theJoin[] = (String[])joinSpecs[j].get(i);
        JoinNode childJoin = (JoinNode)childJoins[j].get(i);

        int tid1 = indexOfTable(theJoin[0], tableNameList, catName, settings);
        int tid2 = indexOfTable(theJoin[2], tableNameList, catName, settings);

        String leftSql;
        if (theExpr == null)
          leftSql = (String)tableNameList.fromList.get(tid1);
        else {
          leftSql = new StringBuffer().append("(").append(theExpr).append(")")
            .toString();
        }
        String rightSql;
        // Compared by reference: only the very spec array passed as joinFilterClause is replaced
        // by the parenthesised filter clause.
        if (joinFilterClause == theJoin)
          rightSql = new StringBuffer().append("(").append(filterClause).append(")")
            .toString();
        else if (childJoin.childJoins[j].size() > 0)
          rightSql = new StringBuffer().append("(")
            .append(childJoin.buildJoinSql(
            filterClause, joinFilterClause, tableIdList, tableNameList, catName, settings))
            .append(")").toString();
        else {
          rightSql = (String)tableNameList.fromList.get(tid2);
        }

        // Ids are added right table first, each only once.
        if (!tableIdList.contains(tid2))
          tableIdList.add(tid2);
        if (!tableIdList.contains(tid1)) {
          tableIdList.add(tid1);
        }
        buf.setLength(0);
        buf.append(leftSql).append(' ')
          .append(theJoin[1]).append(' ')
          .append(rightSql).append(" ON ")
          .append(theJoin[3]);
        theExpr = buf.toString();
      }

    }

    // LEFT JOIN children are built last, each joined to the current expression as its left side.
    for (int i = 0; i < childJoins[0].size(); i++)
    {
      String theJoin[] = (String[])joinSpecs[0].get(i);
      JoinNode childJoin = (JoinNode)childJoins[0].get(i);
      int tid1 = indexOfTable(theJoin[0], tableNameList, catName, settings);
      int tid2 = indexOfTable(theJoin[2], tableNameList, catName, settings);
      // A child with no joins gives null and is replaced by its table entry; joinFilterClause is
      // not checked for these specs.
      String rightSql = childJoin.buildJoinSql(filterClause, joinFilterClause, tableIdList, tableNameList, catName, settings);
      rightSql = (rightSql == null) ? (String)tableNameList.fromList.get(tid2) : "(" + rightSql + ")";
      if (!tableIdList.contains(tid2))
        tableIdList.add(tid2);
      if (!tableIdList.contains(tid1))
        tableIdList.add(tid1);
      String leftSql = (theExpr == null) ? (String)tableNameList.fromList.get(tid1) : "(" + theExpr + ")";
      theExpr = leftSql + " " + theJoin[1] + " " + rightSql + " ON " + theJoin[3];
    }

    return theExpr;
  }

  /** The index of the named table in the view's FROM list; a name that is not there fails. */
  private static int indexOfTable(String name, ViewBuilder tableNameList, CatalogName catName, CacheSettings settings)
    throws SQLException
  {
    int tid = tableNameList.indexOfTable(name);
    if (tid < 0)
      throw SQLState.SQLException("Failed to find table " + name + " in View " + catName.getName(settings.viewName), 270336);
    return tid;
  }
}
