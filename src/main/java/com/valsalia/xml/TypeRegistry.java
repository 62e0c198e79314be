package com.valsalia.xml;

import com.valsalia.global.HashTable;
import com.valsalia.global.ObjectList;

/**
 * Maps type names to components and to registration indexes, and keeps reserved names, namespaces
 * and subtype lists.
 */
class TypeRegistry {
  private HashTable typesByName = new HashTable();
  private HashTable namesByIndex = new HashTable();
  private HashTable indexByName = new HashTable();
  private HashTable subtypesByName;
  private ObjectList reservedNames = new ObjectList();
  private ObjectList typeNames;
  private ObjectList namespaces;
  public static final int KIND_ATOMIC = 0;
  public static final int KIND_LIST = 1;
  public static final int KIND_UNION = 2;
  public static final int KIND_COMPLEX = 3;
  public static final int KIND_DERIVED = 4;

  protected TypeRegistry() {
    subtypesByName = new HashTable();
    typeNames = new ObjectList();
    namespaces = new ObjectList();
  }

  synchronized void registerName(String name1) {
    reservedNames.add((Object)name1);
  }

  synchronized boolean hasName(String name1) {
    return reservedNames.contains(name1);
  }

  /**
   * Marking a name with markReserved lets it be added once more despite an existing entry; the
   * mark is removed on that add.
   */
  synchronized void addType(String typeName, SchemaComponent node) throws XmlException {
    // built-in XML Schema types may be redefined; other names only once unless marked beforehand
    if (!typeNames.contains(typeName)) if (typesByName.get(typeName) != null) {
      if (typeName.startsWith("{http://www.w3.org/2001/XMLSchema}")) {
      } else throw new XmlException(2, "err:XQST0035", new StringBuffer().append("Type ").append(typeName).append(" defined more than once").toString());
    }
    if (typeNames.contains(typeName)) typeNames.removeElement(typeName);
    // A new name takes the map size before insertion as its index; re-adding a name keeps the
    // index it already has.
    Integer id = (Integer)indexByName.get(typeName);
    if (id == null) id = new Integer(typesByName.size());
    typesByName.put(typeName, node);
    namesByIndex.put(id, typeName);
    indexByName.put(typeName, id);
  }

  SchemaComponent findType(String name1) {
    return (SchemaComponent)typesByName.get(name1);
  }

  SchemaComponent findTypeByIndex(int id) {
    String key = nameOfIndex(id);
    return (SchemaComponent)typesByName.get(key);
  }

  // external indexes are the registration order shifted left by 6 bits
  String nameOfIndex(int id) {
    return (String)namesByIndex.get(new Integer(id >> 6));
  }

  Integer indexOfName(String name1) {
    Integer i = (Integer)indexByName.get(name1);
    if (i != null) return Integer.valueOf(String.valueOf(i.intValue() << 6));
    return null;
  }

  synchronized String listNames() {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < namespaces.elements(); ++i) {
      if (i > 0) b.append(" ");
      b.append(namespaces.get2(i));
    }

    return b.toString();
  }

  synchronized void addNamespace(String name1) {
    namespaces.add((Object)name1);
  }

  /**
   * Returns KIND_DERIVED for every input; both arguments are ignored.
   */
  public static int kindOf(int index, TypeRegistry registry) {
    return 4;
  }

  /**
   * Replaces any list previously stored for the same base type.
   */
  synchronized void registerSubtypes(String baseTypeURI, ObjectList derivedTypes) {
    subtypesByName.set(baseTypeURI, derivedTypes);
  }

  ObjectList getSubtypes(String baseTypeURI) {
    Object o = subtypesByName.get(baseTypeURI);
    if (o != null) return (ObjectList)o;
    return null;
  }

  void markReserved(String name1) {
    typeNames.add((Object)name1);
  }
}
