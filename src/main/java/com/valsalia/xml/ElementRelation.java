/*
 * Checks its constructor arguments: a relation other than null or "synonyms" raises XmlException,
 * and so does any non-null level. A built instance therefore has relation null or "synonyms", and
 * the constructor never assigns the level field.
 */
package com.valsalia.xml;

class ElementRelation
{
  protected String name;
  protected String relation;
  protected SchemaEntry level;

  protected ElementRelation(String name, String relation, SchemaEntry level)
    throws XmlException
  {
    this.name = name;
    if (relation != null) {
      if (relation.equals("synonyms")) {
        this.relation = relation;
      } else {
        throw new XmlException(2, "app:XQE0002", new StringBuffer()
          .append("Relationship \"")
          .append(relation)
          .append("\"")
          .append(" doesn't be supported")
          .toString());
      }
    }
    if (level != null)
      throw new XmlException(2, "app:XQE0002", "levels doesn't be supported");
  }
}
