package com.valsalia.xml;

/**
 * xs:simpleContent (kind 4): an id, at most one annotation and either a restriction or an
 * extension, as xs:complexContent.
 */
class SimpleContentNode extends XmlSchemaSimpleTypeNode {

	protected SimpleContentNode(SchemaElement owner) throws XmlException {
		super(owner, 4);
	}
}
