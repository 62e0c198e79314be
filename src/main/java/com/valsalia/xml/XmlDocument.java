package com.valsalia.xml;

import com.valsalia.concurrent.BlockLock;
import com.valsalia.concurrent.CacheSettings;
import com.valsalia.concurrent.EntryReader;
import com.valsalia.concurrent.SourceFactory;
import com.valsalia.global.ObjectList;
import com.valsalia.global.ObjectStack;

import java.sql.SQLException;

/**
 * A parsed XML document, and the document entity it was read from: the tree under root, the
 * DOCTYPE, and the comments, processing instructions and white space around the root element.
 * As a source it reads the file through an EncodingReader while it is locked.
 */
public class XmlDocument extends AbstractStatementSource {
   /** Names the encoding found in the XML declaration while the reader is set up. */
   protected QNameParts context = new QNameParts();
   private StaticContext topFrame;
   private ObjectStack frameStack;

   /** Comments, processing instructions and white space before the DOCTYPE. */
   public ObjectList prolog;
   /** The DOCTYPE, or null. */
   DocType docType;
   /** Comments, processing instructions and white space after the DOCTYPE, before the root. */
   public ObjectList epilog;
   /** The root element. */
   public volatile XmlElement root;
   /** Comments, processing instructions and white space after the root element. */
   public ObjectList documentNodes;
   /**
    * True when a malformed document throws; false keeps what was parsed before the error. The
    * connection property ignoreDirtyXML=true sets it false.
    */
   public boolean failOnError = true;
   /**
    * What stopped a parse that went on after the root element was handed out (files over 8 MB,
    * parsed on another thread), or null; set before the elements left open are closed.
    */
   public volatile Exception parseError;

   private String sqlName;
   private EntryReader connection;
   private TextBuffer pendingBuffer;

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

   public String getBindingName() {
      return this.root.name;
   }

   public XmlElement getBinding(String uri) {
      return this.root;
   }

   public void setBinding(XmlElement el) {

   }

   /**
    * With no reader supplied, one is opened on the file with mode 6 (read) and a 4096 ms wait; an
    * SQLException becomes an XmlException with code "8".
    *
    * @param name the name of a charset that overrides the one the document declares, or null
    */
   public XmlDocument(BlockLock file, EntryReader reader, CacheSettings config, String name) throws XmlException {
      super(file, config);
      this.sqlName = name;
      if(reader == null) {
         try {
            this.connection = SourceFactory.open(file, 6, 4096, config);
         } catch(SQLException e) {
            throw new XmlException(2, "8", e.getMessage());
         }
      } else {
         this.connection = reader;
      }
      if (config != null && config.properties != null
            && "true".equalsIgnoreCase(config.properties.getProperty("ignoreDirtyXML"))) {
         this.failOnError = false;
      }
   }

   /**
    * Opens the reader over the document's characters; the encoding is taken from the byte order
    * mark or the XML declaration unless a charset was given.
    */
   public void lock() throws XmlException {
      if (this.closed) {
         throw new XmlException(2, "2", null);
      }
      this.statement = new EncodingReader(this.context, this.connection, this.sqlName);
      this.closed = true;
   }

   /**
    * Closes the reader and the storage under it.
    */
   public void unlock() throws XmlException {
      if(this.closed) {
         this.closed = false;
         EncodingReader reader = this.statement;
         this.statement = null;
         if (reader != null) {
            reader.close();
         }
      }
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
