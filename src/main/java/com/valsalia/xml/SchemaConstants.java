/*
 * Maps numeric kind codes for schema components, facets and attributes to their names, and builds
 * the component object for a kind. elementName and attributeName index two name tables whose
 * positions match the COMP_, FACET_ and ATTR_ constants, with slot 0 empty. The casts in the
 * component classes' addChild depend on the classes that createComponent builds. The remaining
 * constants are bit values for derivation, use, form, process and mode settings, with masks built
 * from them.
 */
package com.valsalia.xml;

class SchemaConstants
{
  /**
   * Entry n is the name for kind n: 1 to 35 carry the xs: prefix, while 36 to 51 do not. Index 0
   * is null.
   */
  private static final String[] elementNames = { null, "xs:attribute", "xs:element", "xs:complexType", "xs:simpleContent", "xs:extension", "xs:complexContent", "xs:openContent", "xs:attributeGroup", "xs:group", "xs:all", "xs:choice", "xs:sequence", "xs:any", "xs:anyAttribute", "xs:unique", "xs:key", "xs:keyref", "xs:selector", "xs:field", "xs:alternative", "xs:assert", "xs:notation", "xs:annotation", "xs:appinfo", "xs:documentation", "xs:simpleType", "xs:restriction", "xs:list", "xs:union", "xs:schema", "xs:defaultOpenContent", "xs:include", "xs:redefine", "xs:override", "xs:import", "minExclusive", "minInclusive", "maxExclusive", "maxInclusive", "totalDigits", "fractionDigits", "maxScale", "minScale", "length", "minLength", "maxLength", "enumeration", "whiteSpace", "pattern", "assertion", "explicitTimezone" };

  /**
   * Component kinds 1 to 35 and 50; each equals its index in elementNames, so renumbering one
   * means moving its name too.
   */
  protected static final int COMP_ATTRIBUTE = 1;
  protected static final int COMP_ELEMENT = 2;
  protected static final int COMP_COMPLEX_TYPE = 3;
  protected static final int COMP_SIMPLE_CONTENT = 4;
  protected static final int COMP_EXTENSION = 5;
  protected static final int COMP_COMPLEX_CONTENT = 6;
  protected static final int COMP_OPEN_CONTENT = 7;
  protected static final int COMP_ATTRIBUTE_GROUP = 8;
  protected static final int COMP_GROUP = 9;
  protected static final int COMP_ALL = 10;
  protected static final int COMP_CHOICE = 11;
  protected static final int COMP_SEQUENCE = 12;
  protected static final int COMP_ANY = 13;
  protected static final int COMP_ANY_ATTRIBUTE = 14;
  protected static final int COMP_UNIQUE = 15;
  protected static final int COMP_KEY = 16;
  protected static final int COMP_KEYREF = 17;
  protected static final int COMP_SELECTOR = 18;
  protected static final int COMP_FIELD = 19;
  protected static final int COMP_ALTERNATIVE = 20;
  protected static final int COMP_ASSERT = 21;
  protected static final int COMP_NOTATION = 22;
  protected static final int COMP_ANNOTATION = 23;
  protected static final int COMP_APPINFO = 24;
  protected static final int COMP_DOCUMENTATION = 25;
  protected static final int COMP_SIMPLE_TYPE = 26;
  protected static final int COMP_RESTRICTION = 27;
  protected static final int COMP_LIST = 28;
  protected static final int COMP_UNION = 29;
  protected static final int COMP_SCHEMA = 30;
  protected static final int COMP_DEFAULT_OPEN_CONTENT = 31;
  protected static final int COMP_INCLUDE = 32;
  protected static final int COMP_REDEFINE = 33;
  protected static final int COMP_OVERRIDE = 34;
  protected static final int COMP_IMPORT = 35;
  /**
   * Facets share the numbering with components; createComponent has no case for them and builds an
   * AttributeDecl carrying the kind.
   */
  protected static final int FACET_MIN_EXCLUSIVE = 36;
  protected static final int FACET_MIN_INCLUSIVE = 37;
  protected static final int FACET_MAX_EXCLUSIVE = 38;
  protected static final int FACET_MAX_INCLUSIVE = 39;
  protected static final int FACET_TOTAL_DIGITS = 40;
  protected static final int FACET_FRACTION_DIGITS = 41;
  protected static final int FACET_MAX_SCALE = 42;
  protected static final int FACET_MIN_SCALE = 43;
  protected static final int FACET_LENGTH = 44;
  protected static final int FACET_MIN_LENGTH = 45;
  protected static final int FACET_MAX_LENGTH = 46;
  protected static final int FACET_ENUMERATION = 47;
  protected static final int FACET_WHITE_SPACE = 48;
  protected static final int FACET_PATTERN = 49;
  protected static final int COMP_ASSERTION = 50;
  protected static final int FACET_EXPLICIT_TIMEZONE = 51;
  /**
   * Derivation flags are single bits: 1, 2, 4, 8 and 16.
   */
  protected static final int DERIVE_EXTENSION = 1;
  protected static final int DERIVE_RESTRICTION = 2;
  protected static final int DERIVE_SUBSTITUTION = 4;
  protected static final int DERIVE_LIST = 8;
  protected static final int DERIVE_UNION = 16;
  /**
   * 7 is extension, restriction and substitution (1+2+4).
   */
  protected static final int BLOCK_ALL_MASK = 7;
  /**
   * 27 is extension, restriction, list and union (1+2+8+16), leaving out substitution.
   */
  protected static final int FINAL_ALL_MASK = 27;
  protected static final int FINAL_DEFAULT_ALL_MASK = 27;
  /**
   * 3 covers extension and restriction only.
   */
  protected static final int COMPLEX_DERIVATION_MASK = 3;
  /**
   * Use, form, process and mode values are each a distinct single bit within their group.
   */
  protected static final int USE_OPTIONAL = 1;
  protected static final int USE_REQUIRED = 2;
  protected static final int USE_PROHIBITED = 4;
  protected static final int FORM_QUALIFIED = 1;
  protected static final int FORM_UNQUALIFIED = 2;
  protected static final int PROCESS_STRICT = 1;
  protected static final int PROCESS_LAX = 2;
  protected static final int PROCESS_SKIP = 4;
  protected static final int MODE_NONE = 1;
  protected static final int MODE_INTERLEAVE = 2;
  protected static final int MODE_SUFFIX = 4;
  /**
   * Entry n names attribute kind n; index 0 is null, and the ATTR_ constants below must keep
   * matching these positions.
   */
  private static final String[] attributeNames = { null, "default", "id", "fixed", "form", "name", "ref", "targetNamespace", "type", "use", "inheritable", "abstract", "block", "final", "mixed", "defaultAttributesApply", "base", "mode", "maxOccurs", "minOccurs", "namespace", "notNamespace", "notQName", "processContents", "refer", "xpath", "xpathDefaultNamespace", "test", "public", "system", "source", "xml:lang", "itemType", "memberTypes", "attributeFormDefault", "blockDefault", "defaultAttributes", "elementFormDefault", "finalDefault", "version", "appliesToEmpty", "value", "nillable", "substitutionGroup", "schemaLocation" };

  protected static final int ATTR_DEFAULT = 1;
  protected static final int ATTR_ID = 2;
  protected static final int ATTR_FIXED = 3;
  protected static final int ATTR_FORM = 4;
  protected static final int ATTR_NAME = 5;
  protected static final int ATTR_REF = 6;
  protected static final int ATTR_TARGET_NAMESPACE = 7;
  protected static final int ATTR_TYPE = 8;
  protected static final int ATTR_USE = 9;
  protected static final int ATTR_INHERITABLE = 10;
  protected static final int ATTR_ABSTRACT = 11;
  protected static final int ATTR_BLOCK = 12;
  protected static final int ATTR_FINAL = 13;
  protected static final int ATTR_MIXED = 14;
  protected static final int ATTR_DEFAULT_ATTRIBUTES_APPLY = 15;
  protected static final int ATTR_BASE = 16;
  protected static final int ATTR_MODE = 17;
  /**
   * AllGroup and SequenceDef read maxOccurs and minOccurs under these two codes.
   */
  protected static final int ATTR_MAX_OCCURS = 18;
  protected static final int ATTR_MIN_OCCURS = 19;
  protected static final int ATTR_NAMESPACE = 20;
  protected static final int ATTR_NOT_NAMESPACE = 21;
  protected static final int ATTR_NOT_QNAME = 22;
  protected static final int ATTR_PROCESS_CONTENTS = 23;
  protected static final int ATTR_REFER = 24;
  protected static final int ATTR_XPATH = 25;
  protected static final int ATTR_XPATH_DEFAULT_NAMESPACE = 26;
  protected static final int ATTR_TEST = 27;
  protected static final int ATTR_PUBLIC = 28;
  protected static final int ATTR_SYSTEM = 29;
  protected static final int ATTR_SOURCE = 30;
  protected static final int ATTR_XML_LANG = 31;
  protected static final int ATTR_ITEM_TYPE = 32;
  protected static final int ATTR_MEMBER_TYPES = 33;
  protected static final int ATTR_ATTRIBUTE_FORM_DEFAULT = 34;
  protected static final int ATTR_BLOCK_DEFAULT = 35;
  protected static final int ATTR_DEFAULT_ATTRIBUTES = 36;
  protected static final int ATTR_ELEMENT_FORM_DEFAULT = 37;
  protected static final int ATTR_FINAL_DEFAULT = 38;
  protected static final int ATTR_VERSION = 39;
  protected static final int ATTR_APPLIES_TO_EMPTY = 40;
  protected static final int ATTR_VALUE = 41;
  protected static final int ATTR_NILLABLE = 42;
  protected static final int ATTR_SUBSTITUTION_GROUP = 43;
  protected static final int ATTR_SCHEMA_LOCATION = 44;

  /**
   * Returns a new component for kind: 1 to 35 and 50 each have a case. For example, kind 10 yields
   * an AllGroup, whose constructor passes 10 back to SchemaComponent. Changing a case changes
   * which casts succeed in addChild elsewhere.
   */
  protected static final SchemaComponent createComponent(SchemaElement owner, int kind, String uri)
    throws XmlException
  {
    switch (kind) {
    case 18:
      return new SelectorDef(owner);
    case 19:
      // Kind 19 is built as a TagNode, which KeyDef stores in its fields list.
      return new TagNode(owner);
    case 20:
      return new AlternativeDef(owner);
    case 21:
      return new ParticleElement(owner);
    case 22:
      return new NotationRefNode(owner);
    case 23:
      return new PropertyNode(owner);
    case 24:
      return new DocumentItem(owner);
    case 25:
      return new NotationDecl(owner);
    case 26:
      return new TypedNode(owner);
    case 27:
      return new ComplexTypeElement(owner);
    case 28:
      return new FormNode(owner);
    case 29:
      return new ContainerNode(owner);
    case 30:
      return new SchemaElement(owner);
    case 34:
      return new GroupNode(owner);
    case 32:
      return new RedefineDef(owner);
    case 33:
      return new ContentNode(owner);
    case 35:
      return new AnnotationElement(owner);
    // Cases are not in numeric order, and each kind appears once.
    case 3:
      return new ElementSpec(owner);
    case 4:
      return new SimpleContentNode(owner);
    case 5:
      return new ElementNode(owner);
    case 6:
      return new XmlSchemaSimpleTypeNode(owner);
    case 7:
      return new SimpleTypeNode(owner);
    case 8:
      return new AttributeGroupDef(owner);
    case 9:
      return new GroupDef(owner);
    case 10:
      return new AllGroup(owner);
    case 11:
      return new XmlSchemaParticleNode(owner);
    case 12:
      return new SequenceDef(owner);
    case 16:
      return new KeyDef(owner);
    case 13:
      return new Particle(owner);
    case 14:
      return new ValueNode(owner);
    case 15:
      return new EntityDecl(owner);
    case 17:
      return new SequenceElement(owner);
    case 50:
      return new XmlSchemaKeyRefNode(owner);
    case 31:
      return new DirectiveNode(owner);
    case 1:
      return new FullTextIndexElement(owner);
    case 2:
      return new ElementDecl(owner);
    }

    // Reached for every kind without a case, such as 0, facet 44 (FACET_LENGTH) or 51.
    return new AttributeDecl(owner, kind);
  }

  protected static final String elementName(int kind)
  {
    // No bounds check: a kind below 0 or above 51 throws ArrayIndexOutOfBoundsException, and 0
    // returns null.
    return elementNames[kind];
  }

  protected static final String attributeName(int kind)
  {
    // Valid for 1 to 44; AllGroup's error text passes kind 18 here and gets maxOccurs.
    return attributeNames[kind];
  }
}
