/*
 * Holds a schema relation and an attribute list, both starting null.
 */
package com.valsalia.xml;

import com.valsalia.global.ObjectList;

class ParseContext
{
  protected ElementRelation schema = null;
  protected ObjectList attributes = null;
}
