/*
 * Parse node of type 10 carrying a sequence's name, an optional cycle flag and its other options
 * keyed by integer.
 */
package com.valsalia.sql;

import com.valsalia.global.IntObjectMap;
import com.valsalia.sql.common.Column;

class SequenceDefinition extends ParseNode
{
  protected Column sequenceName;
  protected Boolean cycleFlag;
  protected IntObjectMap attributes;

  protected SequenceDefinition(Column sequenceName, Boolean cycleFlag, IntObjectMap attributes)
  {
    this.nodeType = 10;
    this.sequenceName = sequenceName;
    this.cycleFlag = cycleFlag;
    this.attributes = attributes;
  }
}
