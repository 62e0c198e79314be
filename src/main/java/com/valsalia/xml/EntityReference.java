package com.valsalia.xml;

import java.sql.SQLException;

import com.valsalia.concurrent.EntryReader;
import com.valsalia.global.CharArrayBuffer;

class EntityReference extends TextHolder implements SchemaWriter {
  EntityReference(String text) {
    super(text);
  }

  /**
   * Writes the text as "%name;", then flushes the buffer; null text writes nothing.
   */
  public void writeTo(EntryReader words, CharArrayBuffer chars, String encoding) throws SQLException
  {
    if (text != null) {
      chars.append("%");
      chars.append(text);
      chars.append(";");
      XmlUtils.flushBuffer(words, chars, encoding);
    }
  }
}
