package com.valsalia.xml;

/**
 * Holds a local name and namespace URI, both null until assigned.
 */
class QNameParts {
  String localName = null;
  String namespaceUri = null;

  QNameParts() {
  }
}
