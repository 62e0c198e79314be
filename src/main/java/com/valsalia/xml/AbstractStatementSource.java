/*
 * Base for sources holding a BlockLock and CacheSettings fixed at construction; iterator returns
 * the EncodingReader in statement, which is null until a subclass assigns it.
 */
package com.valsalia.xml;

import com.valsalia.concurrent.BlockLock;
import com.valsalia.concurrent.CacheSettings;

abstract  class AbstractStatementSource
   extends AbstractSource {
   protected BlockLock pool;
   public XmlDeclaration cache = new XmlDeclaration();
   protected EncodingReader statement = null;
   protected CacheSettings config;

   public CharSource iterator() {
      return this.statement;
   }

   protected AbstractStatementSource(BlockLock pool, CacheSettings config) {
      this.pool = pool;
      this.config = config;
   }
}
