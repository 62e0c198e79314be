package com.valsalia.xml;

import com.valsalia.concurrent.BlockLock;
import com.valsalia.concurrent.CacheSettings;
import com.valsalia.concurrent.EntryReader;
import com.valsalia.concurrent.SourceFactory;
import com.valsalia.global.ObjectList;
import com.valsalia.global.ObjectStack;

import java.sql.SQLException;

/**
 * Per-statement state: owns the reader connection, a stack of static context frames and a pending
 * text buffer.
 */
public class StatementContext {
   protected boolean closed = false;
   protected BlockLock connectionPool;
   private StaticContext topFrame;
   private ObjectStack frameStack;
   protected QNameParts context = new QNameParts();
   protected EncodingReader statement = null;
   protected CacheSettings config;
   ObjectList contextA;
   DocType bindingA;
   ObjectList contextB;
   XmlElement bindingB;
   ObjectList contextC;
   private String sqlName;
   private EntryReader connection;
   private TextBuffer pendingBuffer;

   /**
    * Returns the closed field as it stands.
    */
   public boolean isOpen() {
      return this.closed;
   }

   public boolean supportsBatch() {
      return true;
   }

   protected StaticContext getTopFrame() {
      return this.topFrame;
   }

   /**
    * The new frame is built on the current top. The old top is saved on the stack only when it
    * exists, so the first push leaves the stack empty.
    */
   protected StaticContext pushFrame() {
      StaticContext frame = new StaticContext(this.topFrame);
      if(this.topFrame != null) {
         if(this.frameStack == null) {
            this.frameStack = new ObjectStack();
         }

         this.frameStack.push(this.topFrame);
      }

      this.topFrame = frame;
      return this.topFrame;
   }

   /**
    * Does nothing when no frame was ever pushed or the stack was never created.
    */
   private void popFrame() {
      if(this.topFrame != null && this.frameStack != null) {
         this.topFrame = (StaticContext)this.frameStack.pop();
      }

   }

   public CharSource getStatement() {
      return this.statement;
   }

   public String getBindingName() {
      return this.bindingB.name;
   }

   public XmlElement getBinding(String uri) {
      return this.bindingB;
   }

   public void setBinding(XmlElement el) {

   }

   /**
    * With no connection supplied, a reader is created from the pool with type 6 and size 4096; an
    * SQLException becomes an XmlException with code "8".
    */
   public StatementContext(BlockLock connectionPool, EntryReader connection, CacheSettings config, String name) throws XmlException {
      this.connectionPool = connectionPool;
      this.config = config;
      this.sqlName = name;
      if(connection == null) {
         try {
            this.connection = SourceFactory.createReader(connectionPool, 6, 4096, config);
         } catch(SQLException e) {
            throw new XmlException(2, "8", e.getMessage());
         }
      } else {
         this.connection = connection;
      }

   }

   /**
    * Acts only when closed is true; afterwards statement is null and closed is false.
    */
   public void close() throws XmlException {
      if(this.closed) {
         this.statement.close();
         this.statement = null;
         this.closed = false;
      }

   }

   /**
    * Each call replaces statement with a new reader and does not close the previous one.
    */
   public void open() throws XmlException {
      this.statement = new EncodingReader(this.context, this.connection, this.sqlName);
   }

   protected TextBuffer getPendingBuffer() {
      if(this.pendingBuffer == null) {
         this.pendingBuffer = new TextBuffer();
      }

      return this.pendingBuffer;
   }

   /**
    * Hands the buffer to the caller and clears the field, so the next getPendingBuffer creates a
    * fresh one.
    */
   protected TextBuffer takePendingBuffer() {
      try {
         TextBuffer tb = this.pendingBuffer;
         return tb;
      } finally {
         this.pendingBuffer = null;
      }
   }
}
