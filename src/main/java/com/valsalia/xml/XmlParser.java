/*
 * Parses XML text into XmlDocument trees with a table-driven grammar whose rule, action and goto
 * tables are decoded once in the static initializer, taking tokens from an EventDispatcher and
 * building nodes through a ParseEngine. parseInput resets the per-document state and opens the
 * dispatcher on the input. It then parses on the calling thread or, for inputs above 8388608
 * bytes, on another thread while the caller polls for the root element. newState turns elements of
 * the first four nesting levels into CachedItems that a shared sub-parser can later re-parse
 * through parseFromState, and deeper ones into ElementState or XmlElement nodes. The declaration
 * tables and handler map are shared with that sub-parser, and after a failure resetStates closes
 * the elements the parse left open and hangs them into the tree.
 */
package com.valsalia.xml;

public class XmlParser extends com.valsalia.parser.XmlParserBase implements Runnable {
    /**
     * The grammar tables, decoded in the static initializer and shared by every instance of this
     * class; getRuleTable, getActionTable and getGotoTable return forTable, intTable and hTable in
     * that order.
     */
    protected static final short[][] forTable;
    protected static final short[][] intTable;
    protected static final short[][] hTable;
    /**
     * Runs the work of createNode; initContext creates it and reset points it at this parser and
     * the current document, so initContext has to run before createNode or reset, or both fail on
     * a null engine.
     */
    protected ParseEngine engine;
    /**
     * Owner of this parser: its worker pool runs parses of large inputs, its workers back the
     * first buffer pool, and runParse hands the parser back to it through recycle. It can be null,
     * in which case large inputs get their own daemon thread and nothing is recycled.
     */
    DocumentLoader loader;
    /**
     * Cache settings passed on to every doctype this parser creates, to each XmlDocument and to
     * the buffer pools; its maxCacheEntries goes to the first pool.
     */
    com.valsalia.concurrent.CacheSettings context;
    /**
     * Source of tokens for nextToken and of the text for error messages: it places exceptions at
     * tokens, describes tokens and the current input position, and expands attribute values. It is
     * bound to this parser in the constructor and opened again on each document or fragment.
     */
    EventDispatcher dispatcher;
    /**
     * The document the current or last parse builds; parseInput replaces it, newState sets its
     * root, and runParse records failures of a parse on another thread on it.
     */
    XmlDocument document;
    /**
     * Declarations by name: each doctype that parseCached or loadDocument creates is stored under
     * the key of its pool and, when a non-empty name came with it, also under that name, so both
     * forms of lookup find the same object.
     */
    com.valsalia.global.HashTable documentsByName;
    /**
     * Two declaration tables chosen by a kind argument: kind 1 selects documentsByKindOne and
     * every other value documentsByKindOther, so the same name can be declared once in each table.
     */
    com.valsalia.global.HashTable documentsByKindOne;
    com.valsalia.global.HashTable documentsByKindOther;
    /**
     * Handed to each XmlDocument parseInput creates; the constructor sets it to null and nothing
     * in this class changes it.
     */
    String systemId;
    /**
     * Namespace switches: with namespaces on, the namespace stack is reset per parse and snapshots
     * are stored on cached elements; checkNamespaces rejects a parse with both switches false.
     */
    boolean namespaces;
    boolean namespacePrefixes;
    /**
     * Elements currently open, from index 0 upwards; its size plus depth is the nesting level that
     * newState and createAllocator compare with 3, and newState takes the entry at the highest
     * index as the parent of a new cached element.
     */
    protected com.valsalia.global.ObjectStack stack;
    /**
     * Namespace declarations in scope; flushPending reports and pops a scope, and scopeSnapshot
     * copies the bindings only when its version has changed.
     */
    protected NamespaceStack eventBuffer;
    /**
     * Element schemas by name for registerHandler and findHandler; resetState creates it for each
     * new document, the constructor does not, and the sub-parser shares the same map.
     */
    private com.valsalia.global.HashTable handlers;
    /**
     * True only while a parse handed to another thread is running: parseInput sets it before
     * handing this parser over and runParse clears it on the way out. While it is true, failures
     * are stored in the document's parseError and deep elements become ElementState objects
     * tracked in lastState.
     */
    private volatile boolean parsing;
    /**
     * Set by parseFromState to the cached element being re-parsed; while it is non-null,
     * resetState keeps the shared tables, newState returns it for the outermost element, and
     * runParse does not require a root element.
     */
    protected CachedItem currentState;
    /**
     * The first buffer pool built for the current document; later allocators at shallow levels are
     * made from it. resetState drops it for a new document, but a fragment parse keeps it.
     */
    private com.valsalia.concurrent.BufferPool bufferPool;
    /**
     * Nesting level of currentState, added to the stack size so that a fragment parse counts
     * levels from the document root rather than from the fragment.
     */
    private int depth;
    /**
     * Built on first need by newState and then handed to every CachedItem of the document, so that
     * they are re-parsed with this document's declarations and handlers; resetState drops it for a
     * new document.
     */
    private XmlParser subParser;
    /** The element made last, closed too when a parse fails. */
    private XmlElement lastState;
    /** An element a failing action took off the stack. */
    private XmlElement unclosed;
    /**
     * Last namespace snapshot and the version of eventBuffer it was taken at; the version starts
     * at -1 so that the first call normally takes a snapshot.
     */
    private String[] snapshot;
    private int snapshotVersion = -1;
    
    /**
     * The getters return the static arrays themselves, so a caller writing into one changes the
     * table for every parser in the process.
     */
    public short[][] getRuleTable() {
        return forTable;
    }
    
    public short[][] getActionTable() {
        return intTable;
    }
    
    public short[][] getGotoTable() {
        return hTable;
    }
    
    /**
     * Must run before reset or createNode, which both dereference engine.
     */
    protected void initContext() {
        this.engine = new ParseEngine();
    }
    
    /**
     * Runs the engine on the given arguments and, when it fails, re-throws the failure placed at a
     * token found on the object stack, searching from index n2 downwards, so the message points
     * into the input.
     */
    public com.valsalia.parser.Symbol createNode(final int n, final com.valsalia.parser.XmlParserBase xmlParserBase, final com.valsalia.global.ObjectStack objectStack, final int n2) throws XmlException {
        try {
            return this.engine.parse(n, xmlParserBase, objectStack, n2);
        }
        catch (XmlException ex) {
            // The place of the last token the production read.
            for (int i = n2; i > 0; --i) {
                final Object read = objectStack.get(i);
                if (read instanceof XmlToken) {
                    throw this.dispatcher.placed(ex, (XmlToken)read);
                }
            }
            // Reached when none of the entries at indices n2 down to 1 is an XmlToken; index 0 is
            // never examined, so with n2 = 0 the loop does not run and the engine's exception goes
            // out unchanged.
            throw ex;
        }
    }
    
    /**
     * Fixed answers: this parser reports 0 from getCaseMode, getPrecedence and getSkipCount and 1
     * from getVersion, whatever it is parsing.
     */
    public int getCaseMode() {
        return 0;
    }
    
    public int getPrecedence() {
        return 0;
    }
    
    public int getSkipCount() {
        return 0;
    }
    
    public int getVersion() {
        return 1;
    }
    
    /**
     * Rebinds the engine to this parser and to whatever document is current when it runs; engine
     * must already exist, and a reset run before parseInput has created the new document leaves
     * the engine pointing at the previous one.
     */
    public void reset() throws XmlException {
        this.engine.parser = this;
        this.engine.document = this.document;
    }
    
    /**
     * Tokens come from the dispatcher, which parseInput or parseFromState must have opened on a
     * document or fragment first.
     */
    public com.valsalia.parser.Symbol nextToken() throws XmlException {
        return this.dispatcher.nextSymbol();
    }
    
    /**
     * Loads each listed file in turn through one DocumentLoader, printing each path before loading
     * it; any exception prints its message and stack trace and ends the run.
     */
    public static void main(final String[] array) {
        try {
            // One options object and one CacheSettings serve the loader and every source
            // resolution below.
            final com.valsalia.global.ParserOptions parserOptions = new com.valsalia.global.ParserOptions(1, 6);
            final com.valsalia.concurrent.CacheSettings cacheSettings = new com.valsalia.concurrent.CacheSettings(0, null, null, null);
            final DocumentLoader documentLoader = new DocumentLoader(parserOptions, cacheSettings);
            final String[] array2 = { "hello.xml", "expansion.xml", "test.xml", "userinfo0.xml", "status.xml", "factbook.xml", "Categories.xml", "Employees.xml", "Order_Details.xml", "Orders.xml", "Products.xml", "Shippers.xml", "Suppliers.xml", "Customers.xml", "classpath-tmpl.xml", "site.xml", "namespace-changingprefixes.xml", "namespace-simpleprefixes.xml", "namespaces.xml", "address1.xml", "address2.xml", "build.xml", "MimeTypes.xml", "commands.xml", "symbols.xml", "system.xml", "webadmin.xml", "xindice.xml", "forrest.properties.xml", "maven.xml", "project.xml", "CreateIndex.xml", "CreateTables.xml", "CreateTables3.xml", "InsertData.xml", "LoadTestExample.xml", "LoaderExample1.xml", "configure.xml", "manuals.xml", "extras.xml", "directlinks.xml", "navigation.xml", "OctopusManual.xml", "AccessConf.xml", "", "CsvConf.xml", "DB2Conf.xml", "ExcelConf.xml", "HypersonicSQLConf.xml", "I18nConf.xml", "InformixConf.xml", "InstantDBConf.xml", "MSQLConf.xml", "", "", "OctetstringConf.xml", "OracleConf.xml", "ParadoxConf.xml", "PostgreSQLConf.xml", "QEDConf.xml", "StandardConf.xml", "SybaseConf.xml", "XMLConf.xml", "schema.xml", "ns.xml", "foc-header.xml", "foc-sidebar.xml", "biblio.xml", "header.xml", "mods.xml", "sidebar.xml", "bibquery.xml", "process.xml", "shakespeare.xml", "simple2.xml", "simplequery.xml", "conf.xml", "ant-tasks.xml", "webdefault.xml", "detail_xml.xml", "append.xml", "append_attribute.xml", "append_child.xml", "conditional.xml", "insertafter.xml", "insertafter_big.xml", "insertbefore.xml", "remove.xml", "replace.xml", "update.xml", "variables.xml", "whitespace.xml", "address.xml", "address_big.xml", "items.xml", "PerformanceTest.xml", "mime-types.xml", "antlib.xml", "supdate.xml", "configuration.xml", "credits.xml", "devguide.xml", "documentation.xml", "donations.xml", "examples.xml", "facts.xml", "howtos.xml", "indexing.xml", "login.xml", "performance.xml", "quickstart.xml", "security.xml", "update_ext.xml", "updating.xml", "xquery.xml", "xupdate.xml", "disclaimer.xml", "data.xml", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "UnixShortcutSpec.xml", "shortcutSpec.xml", "ant-test.xml", "build-sign.xml", "examples-setup.xml", "SymbolTableSymbols.xml", "SystemCollection.xml", "", "sitemap.xmap", "collection.xconf", "mondial.xconf", "biblio.rdf", "admin.xml", "webdefaults.xml", "skinconf.xml", "web.xml", "jetty.xml", "REC-xml-20001006.xml", "main.xml", "LoadSQLStatement.xml", "applications.xml", "template.xml", "acknowledge.xml", "install.xml", "dodistinct.xsl", "dojoin.xsl", "getColumnNames.xsl", "getTableRowNode.xsl", "getTableRootNode.xsl", "OctopusDBVendors_2_PDF.xsl", "", "", "jobToDocBookXML.xsl", "OctopusDBVendors_2_HTML.xsl", "collection.xsl", "make-classpath.xsl", "BooksAutoMapTree.oli", "BooksDefinition.oli", "BooksSQLStatement.oli", "CounterColumns.oli", "DataCleaningExample.olj", "DataCleaningTreeLoader.oli", "ExampleCounterColumns.olj", "I18nLoadDefinition.oli", "I18nLoadExample.olj", "I18nWriteDefinition.oli", "I18nWriteExample.olj", "ImportDefinitionCsv.oli", "LoaderAutoMap.olj", "LoaderBinaryExample.olj", "LoaderBinaryTree.oli", "LoaderCsvExample.olj", "LoaderExample1.olj", "LoaderExample2.olj", "LoaderExample3.olj", "LoaderExample4.olj", "LoaderExampleP6spy.olj", "LoaderXMLExample.olj", "TOSBooksDefinition.oli", "", "", "OctopusDbVendors.xsx", "OctopusDbVendors.xsd", "loaderJob.xsd", "databaseConf.xsd", "access.xsd", "content.xsd", "dbfiler.xsd", "group.xsd", "manifest.xsd", "", "session.xsd", "symbols.xsd", "", "user_properties.xsd", "employees1.xml", "schema1.xml", "news.xml", "", "index.xml", "site-updating.xml", "doc-contributing.xml", "guide-internals.xml", "todo.xml", "compilation-unix.xml", "compilation-windows.xml", "installation-tomcat.xml", "upgrading-one-oh.xml", "upgrading-one-one.xml", "", "guide-administrator.xml", "guide-developer.xml", "guide-tools.xml", "guide-user.xml", "guide-xpath.xml", "contributing.xml", "license.xml", "mail.xml", "related.xml", "tabs.xml", "who.xml", "changes.xml", "client.xml", "deployment.xml", "design.xml", "xinclude.xml", "macbeth.xml", "hamlet.xml", "r_and_j.xml", "shakes.xsl", "", "xmlsource.xsl" };
            for (int i = 0; i < array2.length; ++i) {
                // Each name is appended to a fixed directory prefix; since the try block encloses
                // the whole loop, the first file that throws keeps the files after it from being
                // loaded.
                final String string = "d:/test/xml/" + array2[i];
                System.out.println(string);
                documentLoader.load(com.valsalia.concurrent.SourceFactory.resolve(string, cacheSettings), null);
            }
        }
        catch (Exception ex) {
            System.out.println(ex.getMessage());
            ex.printStackTrace();
        }
    }
    
    /**
     * Builds the three declaration tables with a size argument of 31 and the element stack with
     * 20, with namespaces on and namespace prefixes off. The handler map is left for resetState to
     * create, and the dispatcher is made last, bound to this parser.
     */
    public XmlParser(final DocumentLoader loader, final com.valsalia.concurrent.CacheSettings context) {
        this.documentsByName = new com.valsalia.global.HashTable(31);
        this.documentsByKindOne = new com.valsalia.global.HashTable(31);
        this.documentsByKindOther = new com.valsalia.global.HashTable(31);
        this.systemId = null;
        this.namespaces = true;
        this.namespacePrefixes = false;
        this.stack = new com.valsalia.global.ObjectStack(20);
        this.eventBuffer = new NamespaceStack();
        this.loader = loader;
        this.context = context;
        this.dispatcher = new EventDispatcher(this);
    }
    
    /**
     * Returns the declaration for a name and its pool key, creating one only when neither is
     * already registered. A new doctype is built on every call, before any lookup, because its
     * pool key is the first thing looked up; when a registered one is found, the new one is not
     * stored.
     */
    public AbstractSource parseCached(final AbstractStatementSource document1, final String s, final String s2) throws XmlException {
        final UnparsedEntityDecl schema = DocumentLoader.createDoctype(document1, s, s2, null, this.context);
        final String key = schema.pool.getKey();
        // The first lookup uses the key of the doctype just built, so two calls whose doctypes
        // share a pool key return the same object.
        final AbstractSource abstractSource = (AbstractSource)this.documentsByName.get(key);
        if (abstractSource != null) {
            return abstractSource;
        }
        // A non-empty name registered earlier returns that earlier declaration even when the new
        // doctype's pool key has never been seen; for example, a second call with the same name
        // gets the first call's object.
        if (s != null && s.length() > 0) {
            final AbstractSource abstractSource2 = (AbstractSource)this.documentsByName.get(s);
            if (abstractSource2 != null) {
                return abstractSource2;
            }
        }
        // Registration under both keys means a later call matching either one gets this object.
        if (s != null && s.length() > 0) {
            this.documentsByName.put(s, schema);
        }
        // The pool key is registered whether or not a name was given.
        this.documentsByName.put(key, schema);
        return schema;
    }
    
    /**
     * Looks a name up in the kind table only: kind 1 reads documentsByKindOne, any other kind
     * documentsByKindOther; documentsByName is not consulted.
     */
    public AbstractSource getDocument(final String s, final int n) {
        return (AbstractSource)((n == 1) ? this.documentsByKindOne.get(s) : this.documentsByKindOther.get(s));
    }
    
    /**
     * Returns the entry for a name in the kind table, creating a CharArrayLock from s2 when there
     * is none. Once created, the entry stays: a later call with the same name and kind returns it
     * and ignores its own s2.
     */
    public AbstractSource getOrCreateNode(final String s, final String s2, final int n) throws XmlException {
        final com.valsalia.global.HashTable hashTable = (n == 1) ? this.documentsByKindOne : this.documentsByKindOther;
        AbstractSource node = (AbstractSource)hashTable.get(s);
        if (node == null) {
            node = new CharArrayLock(s2);
            hashTable.put(s, node);
        }
        return node;
    }
    
    /**
     * Creates and registers a doctype for a name only if the kind table has nothing under it, and
     * returns what is declared. The result is null when the name is taken by an entry of another
     * type: after getOrCreateNode has stored a CharArrayLock under a name, loadDocument with the
     * same name and kind returns null and creates nothing.
     */
    public UnparsedEntityDecl loadDocument(final AbstractStatementSource document, final String s, final String s2, final String s3, final int n) throws XmlException {
        final com.valsalia.global.HashTable hashTable = (n == 1) ? this.documentsByKindOne : this.documentsByKindOther;
        // The first declaration of a name binds, whichever kind it was.
        final Object declared = hashTable.get(s);
        UnparsedEntityDecl schema = (declared instanceof UnparsedEntityDecl) ? (UnparsedEntityDecl)declared : null;
        if (declared == null) {
            schema = DocumentLoader.createDoctype(document, s2, s3, null, this.context);
            hashTable.put(s, schema);
            // A new declaration is also put into documentsByName, under s2 when it is non-empty
            // and under its pool key, so parseCached finds it later.
            if (s2 != null && s2.length() > 0) {
                this.documentsByName.put(s2, schema);
            }
            final String k = schema.pool.getKey();
            this.documentsByName.put(k, schema);
        }
        return schema;
    }
    
    /**
     * Same first-declaration rule as loadDocument, with s4 passed on to createDoctype; unlike
     * loadDocument it records the declaration only in the kind table, so parseCached will not find
     * it by name or key.
     */
    public UnparsedEntityDecl loadDocumentWithArgs(final AbstractStatementSource document, final String s, final String s2, final String s3, final String s4, final int n) throws XmlException {
        final com.valsalia.global.HashTable hashTable = (n == 1) ? this.documentsByKindOne : this.documentsByKindOther;
        // The first declaration of a name binds, whichever kind it was.
        final Object declared = hashTable.get(s);
        UnparsedEntityDecl schema = (declared instanceof UnparsedEntityDecl) ? (UnparsedEntityDecl)declared : null;
        if (declared == null) {
            schema = DocumentLoader.createDoctype(document, s2, s3, s4, this.context);
            hashTable.put(s, schema);
        }
        return schema;
    }
    
    /**
     * Prepares for a parse. What it keeps depends on currentState, so parseFromState has to set
     * currentState before calling it.
     */
    private void resetState() {
        if (this.currentState == null) {
            // Fresh tables for a new document: the parser that re-parses the elements of the
            // previous one keeps sharing the old ones.
            this.documentsByName = new com.valsalia.global.HashTable(31);
            this.documentsByKindOne = new com.valsalia.global.HashTable(31);
            this.documentsByKindOther = new com.valsalia.global.HashTable(31);
            this.handlers = new com.valsalia.global.HashTable();
            this.subParser = null;
            this.bufferPool = null;
        }
        // Every parse starts with an empty element stack and no last element, so resetStates after
        // a failure closes only what this parse made.
        this.stack.clear();
        this.lastState = null;
        // With namespaces off the old bindings are left in place; parseFromState restores saved
        // bindings only after this reset.
        if (this.namespaces) {
            this.eventBuffer.reset();
        }
    }
    
    /**
     * Parses a whole input into a new XmlDocument. Small inputs are parsed here by runParse; large
     * ones go to another thread and the document is returned as soon as it has a root, while the
     * rest is still being parsed. An exception reaching this method is reported to onError or
     * onString and leaves as an XmlException.
     */
    protected XmlDocument parseInput(final com.valsalia.concurrent.BlockLock blockLock, final com.valsalia.concurrent.EntryReader entryReader) throws XmlException {
        try {
            // The state is reset before the new document is created and the dispatcher opened, so
            // this parse starts with fresh tables and an empty stack; a setting with both
            // namespace switches off fails before any document is created.
            this.resetState();
            this.checkNamespaces();
            try {
                this.document = new XmlDocument(blockLock, entryReader, this.context, this.systemId);
                this.dispatcher.open(this.document);
            }
            finally {
                // Fired even when creating the document or opening the dispatcher throws, paired
                // with the onRange call in the outer finally.
                this.onRange(512, 518);
            }
            // This parser may go back to the loader's pool before this method returns.
            final XmlDocument doc = this.document;
            // The threshold is 8388608 = 8 × 1024 × 1024 bytes and the test is strict: an input of
            // exactly 8388608 bytes is still parsed on this thread, one byte more goes to another
            // thread.
            if (blockLock.getLength() > 8388608L) {
                // Inputs above 8 MB are parsed on the loader's workers, or on a daemon thread when
                // there is no loader; the caller waits up to 5 seconds for the root element.
                this.parsing = true;
                if (this.loader == null) {
                    final Thread thread = new Thread(this);
                    thread.setDaemon(true);
                    thread.start();
                }
                else {
                    this.loader.workers.submit(this);
                }
                // Each turn first checks for a failure stored by the other thread, so a parse that
                // fails before reaching the root ends the wait early with that failure, wrapped in
                // an XmlException when it is of another type. Once the root exists, later failures
                // stay in parseError and are not seen here.
                int n = 0;
                while (doc.root == null) {
                    final Exception failed = doc.parseError;
                    if (failed != null) {
                        if (failed instanceof XmlException) {
                            throw (XmlException)failed;
                        }
                        throw new XmlException(2, "3", failed.getMessage(), failed);
                    }
                    // n counts only sleeps that end normally; an interrupted sleep does not count.
                    // The limit is checked after each turn, so the wait gives up when n reaches
                    // 5001, and since a sleep can last longer than 1 ms the real wait can exceed 5
                    // seconds.
                    try {
                        Thread.sleep(1L);
                        ++n;
                    }
                    catch (InterruptedException ex) {}
                    if (n > 5000) {
                        throw new XmlException(2, "3", "Failed to get a root element in 5 seconds");
                    }
                }
                return doc;
            }
            // On this path parsing stays false, so failures come straight back from runParse
            // instead of through parseError.
            this.runParse();
            return doc;
        }
        catch (XmlException ex3) {
            // All three states tested here lead to the same onError report; any XmlException is
            // rethrown as it is.
            if (ex3.getSqlState() == "") {
                this.onError(1024, 1026, ex3.getMessage(), ex3);
            }
            else if (ex3.getSqlState() == "5") {
                this.onError(1024, 1026, ex3.getMessage(), ex3);
            }
            else if (ex3.getSqlState() == "3") {
                this.onError(1024, 1026, ex3.getMessage(), ex3);
            }
            throw ex3;
        }
        catch (Exception ex4) {
            // Other exceptions are reported through onString with their message only and wrapped,
            // keeping the original as the cause.
            this.onString(1024, 1026, ex4.getMessage());
            throw new XmlException(2, "3", ex4.getMessage(), ex4);
        }
        finally {
            // Runs on every exit, including the large-input path, where the parse may still be
            // going on another thread when it fires.
            this.onRange(512, 519);
        }
    }
    
    /**
     * Rejects the one combination no parse accepts; parseInput runs this check before any document
     * is created.
     */
    private void checkNamespaces() throws XmlException {
        if (!this.namespaces && !this.namespacePrefixes) {
            throw new XmlException(2, "3", "'namespaces' and 'namespace prefixes' can not both be false");
        }
    }
    
    /**
     * Event hooks, all empty in this class. This class calls onRange, onString, onError and
     * onNamedFull with pairs of int codes, and a subclass can override any hook to observe the
     * parse; an exception thrown from one travels out through its caller.
     */
    public void onChar(final int n, final int n2, final char c) throws XmlException {
    }
    
    public void onChars(final int n, final int n2, final char[] array, final int n3, final int n4) throws XmlException {
    }
    
    public void onRange(final int n, final int n2) throws XmlException {
    }
    
    public void onString(final int n, final int n2, final String s) throws XmlException {
    }
    
    public void onError(final int n, final int n2, final String s, final XmlException ex) throws XmlException {
    }
    
    public void onNamed(final int n, final int n2, final String s, final String s2) throws XmlException {
    }
    
    public void onNamedPair(final int n, final int n2, final String s, final String s2, final String s3) throws XmlException {
    }
    
    public void onNamedValue(final int n, final int n2, final String s, final String s2, final String s3, final Object o) throws XmlException {
    }
    
    public void onNamedFull(final int n, final int n2, final String s, final String s2, final String s3, final String s4, final String s5) throws XmlException {
    }
    
    private void setNamespaces(final boolean namespaces) {
        this.namespaces = namespaces;
    }
    
    /**
     * Adds one attribute declaration to an element schema. o is either a Number or an array whose
     * first element is a Number, and that int is stored on the new DtdAttribute. A failure with
     * state "1" drops the attribute quietly; any other is rethrown.
     */
    protected void emitAttribute(final ElementSchema elementSchema, final ExternalIdentity externalIdentity, final Object o, final int n, String s) throws XmlException {
        String s2 = "";
        String string = "";
        try {
            int intValue;
            // Any other shape of o, such as an array whose first element is not a Number, fails
            // here with a runtime exception rather than an XmlException, and this method does not
            // catch it.
            if (o instanceof Number) {
                intValue = ((Number)o).intValue();
            }
            else {
                intValue = ((Number)((Object[])o)[0]).intValue();
            }
            if (s != null) {
                // For codes 9 and 10 the value is normalized first and expanded after, so text
                // produced by expansion is not normalized. A null value skips both steps.
                if (intValue == 9 || intValue == 10) {
                    s = XmlUtils.normalizeSpace(s);
                }
                s = this.dispatcher.expandValue(s);
            }
            // The hook sees the final value before the attribute joins the schema; if the hook
            // throws with state "1", the attribute is not added.
            this.onNamedFull(1280, 1281, elementSchema.getName(), externalIdentity.name, null, DtdAttribute.defaultNameOf(n), s);
            elementSchema.addAttribute(new DtdAttribute(externalIdentity, intValue, null, n, s));
        }
        catch (XmlException ex) {
            // Only state "1" is swallowed; it can come from expansion, from the hook or from
            // addAttribute.
            if (ex.getSqlState() != "1") {
                throw ex;
            }
        }
    }
    
    /**
     * The map is shared with the sub-parser, so a registration made while parsing a document is
     * visible when its cached elements are re-parsed.
     */
    void registerHandler(final String s, final ElementSchema elementSchema) {
        this.handlers.put(s, elementSchema);
    }
    
    ElementSchema findHandler(final String s) {
        return (ElementSchema)this.handlers.get(s);
    }
    
    /**
     * Ends a namespace scope: reports each prefix declared in the innermost scope through
     * onString, then pops that scope. Calling it twice for one end tag would report and pop the
     * next outer scope as well.
     */
    protected void flushPending() throws XmlException {
        for (int size = this.eventBuffer.getDeclaredCount(), i = 0; i < size; ++i) {
            this.onString(512, 517, this.eventBuffer.getPrefixAt(i));
        }
        this.eventBuffer.popScope();
    }
    
    /**
     * Entry point for the worker or daemon thread parseInput starts; nothing is returned to that
     * thread.
     */
    public void run() {
        try {
            this.runParse();
        }
        catch (Exception ex) {
            // in the document's parseError: seen by the caller while it waits for the root element
        }
    }
    
    /**
     * Parses, then checks the result, then cleans up. A root that is still an open ElementState
     * (end < 0) and a missing root outside a fragment parse both count as failures. On an
     * XmlException the open elements are closed and the exception goes on only when the document
     * says failOnError, so otherwise the partial tree stands.
     */
    private void runParse() throws Exception {
        try {
            this.parse();
            if (this.document != null && this.document.root instanceof ElementState && ((ElementState)this.document.root).end < 0) {
                throw new XmlException(2, "3", this.document.root.name + " is not closed" + this.dispatcher.describePlace() + ".");
            }
            // A fragment re-parse has no document root of its own: its outermost element is
            // currentState itself.
            if (this.document != null && this.document.root == null && this.currentState == null) {
                throw new XmlException(2, "3", "The document has no root element" + this.dispatcher.describePlace() + ".");
            }
        }
        catch (XmlException ex) {
            // Only a parse on another thread stores the failure; on the calling thread the
            // exception itself is the report.
            if (this.document != null && this.parsing) {
                this.document.parseError = ex;
            }
            // Closes what the parse left open before the exception leaves, for both kinds of
            // failure.
            this.resetStates(null);
            if (this.document.failOnError) {
                throw ex;
            }
        }
        catch (Exception ex2) {
            if (this.document != null && this.parsing) {
                this.document.parseError = ex2;
            }
            this.resetStates(null);
            throw ex2;
        }
        finally {
            // parsing is cleared before the parser is recycled, so a parser taken back from the
            // pool starts with it false.
            this.parsing = false;
            if (this.loader != null) {
                this.loader.recycle(this);
            }
        }
    }
    
    /**
     * Closes the ranges of the elements a failed parse left open, so that nobody waits for them;
     * an element given here (taken off the stack by a failing action) is closed with them when the
     * parse has given up.
     */
    protected void resetStates(final XmlElement xmlElement) {
        // Called with an element, it only records it and returns; the closing happens on a later
        // call with null.
        if (xmlElement != null) {
            this.unclosed = xmlElement;
            return;
        }
        // The recorded element is closed and attached to the innermost open element, if any,
        // before the stack is walked.
        if (this.unclosed instanceof ElementState) {
            ((ElementState)this.unclosed).abandon();
        }
        if (this.unclosed != null && this.stack.size() > 0) {
            this.attachChild((XmlElement)this.stack.peek(), this.unclosed);
        }
        this.unclosed = null;
        // lastState and the root may already be off the stack, so they are closed here on their
        // own.
        if (this.lastState instanceof ElementState) {
            ((ElementState)this.lastState).abandon();
        }
        if (this.document != null && this.document.root instanceof ElementState) {
            ((ElementState)this.document.root).abandon();
        }
        // Walks the stack from index 0: each ElementState is closed and each entry above index 0
        // is attached to the one below it. With [root, a, b], a is attached to root and b to a.
        for (int i = 0; i < this.stack.size(); ++i) {
            final Object open = this.stack.get(i);
            if (open instanceof ElementState) {
                ((ElementState)open).abandon();
            }
            // An element joins its parent at its end tag: the open ones join theirs here, so that
            // what was parsed stays in the tree.
            if (i > 0) {
                this.attachChild((XmlElement)this.stack.get(i - 1), open);
            }
        }
    }
    
    /**
     * A token the grammar does not allow where it stands: an XmlException naming the token and its
     * place in the input.
     */
    protected void syntaxError(final com.valsalia.parser.Symbol token) throws XmlException {
        throw new XmlException(2, "3", "Unexpected " + this.dispatcher.describe(token) + this.dispatcher.describePlace() + ".");
    }

    /**
     * Delegates to the element, passing this parser along.
     */
    protected void attachChild(final XmlElement xmlElement, final Object o) {
        xmlElement.addChild(o, this);
    }
    
    /**
     * Chooses storage by nesting level: above level 3 a plain ObjectList; at levels 0 to 3 a
     * buffer pool. For example, with depth 1 and three open elements the level is 4 and an
     * ObjectList is returned.
     */
    protected com.valsalia.global.BufferAllocator createAllocator() {
        if (this.stack.size() + this.depth > 3) {
            return new com.valsalia.global.ObjectList();
        }
        // The first pool is built from the settings and the loader's workers, or null without a
        // loader, and kept for the document.
        if (this.bufferPool == null) {
            return this.bufferPool = new com.valsalia.concurrent.BufferPool(this.context.maxCacheEntries, (this.loader == null) ? null : this.loader.workers, this.context);
        }
        // Later calls get a new pool made from the kept one; the kept pool itself is handed out
        // only by the first call.
        return new com.valsalia.concurrent.BufferPool(this.bufferPool);
    }
    
    /**
     * Makes the node for an element that is starting. The level is the stack size plus depth: up
     * to 3 it is a CachedItem linked to its parent, carrying the sub-parser and a namespace
     * snapshot; above 3 it is an ElementState while another thread parses, or a plain XmlElement
     * otherwise.
     */
    protected XmlElement newState(final ExternalIdentity externalIdentity, final com.valsalia.parser.Symbol symbol) {
        final int size = this.stack.size();
        // In a fragment re-parse the outermost element is the cached item being re-parsed, so no
        // new node is made for it.
        if (size == 0 && this.currentState != null) {
            return this.currentState;
        }
        // Example: with depth 2, an element opened with one element on the stack is at level 3 and
        // cached; one opened with two on the stack is at level 4 and is not.
        if (size + this.depth > 3) {
            // Only ElementState nodes are tracked in lastState, so resetStates can close them; a
            // plain XmlElement on the calling thread is not tracked.
            if (this.parsing) {
                return this.lastState = new ElementState(externalIdentity, symbol);
            }
            return new XmlElement(externalIdentity);
        }
        else {
            // The sub-parser shares the tables and handler map of this parse, so declarations made
            // later in the document are visible to it too.
            if (this.subParser == null) {
                // Re-parses the elements of this document later, with its declarations.
                this.subParser = new XmlParser(this.loader, this.context);
                this.subParser.handlers = this.handlers;
                this.subParser.documentsByName = this.documentsByName;
                this.subParser.documentsByKindOne = this.documentsByKindOne;
                this.subParser.documentsByKindOther = this.documentsByKindOther;
                this.subParser.namespaces = this.namespaces;
            }
            // The parent is the top of the stack, or null for an element opened at stack size 0,
            // which here only happens outside a fragment parse.
            final CachedItem document = new CachedItem((CachedItem)((size == 0) ? this.currentState : this.stack.get(this.stack.size() - 1)), externalIdentity, this.subParser, symbol);
            if (this.namespaces) {
                document.namespaces = this.scopeSnapshot();
            }
            this.lastState = document;
            // Only an element at level 0 of a whole-document parse becomes the root; this is the
            // value parseInput's wait loop polls for.
            if (this.document != null && size + this.depth == 0) {
                this.document.root = document;
            }
            return document;
        }
    }

    /**
     * The namespace bindings in scope, shared between elements while they do not change.
     */
    private String[] scopeSnapshot() {
        // Copies the bindings only when the namespace stack's version has moved; elements opened
        // between changes share one array, so writing into it would change the bindings of all of
        // them.
        if (this.snapshotVersion != this.eventBuffer.getVersion()) {
            this.snapshot = this.eventBuffer.snapshot();
            this.snapshotVersion = this.eventBuffer.getVersion();
        }
        return this.snapshot;
    }
    
    /**
     * Re-parses the text range of a cached element with this parser. Being synchronized, one
     * parser instance handles one such request at a time, so the cached items of a document, which
     * share one sub-parser, are re-parsed one after another.
     */
    protected synchronized void parseFromState(final CachedItem currentState) throws XmlException {
        // currentState and depth are set before resetState, which reads currentState to keep the
        // shared tables.
        this.currentState = currentState;
        this.depth = currentState.depth();
        this.resetState();
        // Bindings are restored after the reset, so the fragment starts with the bindings saved
        // when its element began.
        if (this.namespaces && currentState.namespaces != null) {
            this.eventBuffer.restore(currentState.namespaces);
        }
        try {
            try {
                CharSource charSource;
                // The reader is picked by the type of the element's owner; an owner of any other
                // type than the first two is cast to SubReader, and a failing cast comes out
                // wrapped as an XmlException by the catch below.
                if (currentState.owner instanceof EncodingReader) {
                    charSource = new SubReader((EncodingReader)currentState.owner, currentState.start, currentState.end);
                }
                else if (currentState.owner instanceof CharArrayReader2) {
                    // The start offset is narrowed to int for this reader type only.
                    charSource = ((CharArrayReader2)currentState.owner).subReader((int)currentState.start, currentState.end);
                }
                else {
                    charSource = new SubReader((SubReader)currentState.owner, currentState.start, currentState.end);
                }
                this.dispatcher.openFragment(charSource);
            }
            finally {
                this.onRange(512, 518);
            }
            // Unlike parseInput, this calls parse directly, without the root checks, the closing
            // of open elements or the return to the loader's pool that runParse adds.
            this.parse();
        }
        catch (XmlException ex) {
            // Failures are reported and rethrown or wrapped the same way as in parseInput.
            if (ex.getSqlState() == "") {
                this.onError(1024, 1026, ex.getMessage(), ex);
            }
            else if (ex.getSqlState() == "5") {
                this.onError(1024, 1026, ex.getMessage(), ex);
            }
            else if (ex.getSqlState() == "3") {
                this.onError(1024, 1026, ex.getMessage(), ex);
            }
            throw ex;
        }
        catch (Exception ex2) {
            this.onString(1024, 1026, ex2.getMessage());
            throw new XmlException(2, "3", ex2.getMessage(), ex2);
        }
        finally {
            this.onRange(512, 519);
        }
    }
    
    // The tables of the grammar src/main/cup/xml.cup, written by the generator: regenerate them with
    // "mvn -B -ntp -Pgenerate-parser generate-sources" rather than editing them.
    static {
        // BEGIN GENERATED TABLES
        // production table
        forTable = com.valsalia.global.ByteConverter.decodeTable(
            "\000\202\000\002\002\004\000\002\004\003\000\002\005" +
            "\003\000\002\005\003\000\002\006\004\000\002\006\004" +
            "\000\002\007\004\000\002\007\004\000\002\012\003\000" +
            "\002\012\003\000\002\012\003\000\002\013\003\000\002" +
            "\013\004\000\002\013\004\000\002\011\005\000\002\011" +
            "\005\000\002\011\005\000\002\011\004\000\002\011\004" +
            "\000\002\011\003\000\002\011\003\000\002\011\003\000" +
            "\002\011\003\000\002\011\003\000\002\011\003\000\002" +
            "\017\004\000\002\017\005\000\002\042\003\000\002\014" +
            "\003\000\002\014\003\000\002\014\003\000\002\037\005" +
            "\000\002\041\003\000\002\040\002\000\002\040\004\000" +
            "\002\040\004\000\002\003\003\000\002\003\003\000\002" +
            "\010\005\000\002\010\007\000\002\010\010\000\002\016" +
            "\005\000\002\016\010\000\002\020\002\000\002\020\004" +
            "\000\002\020\004\000\002\020\004\000\002\062\005\000" +
            "\002\062\003\000\002\062\003\000\002\021\003\000\002" +
            "\021\003\000\002\021\003\000\002\021\003\000\002\021" +
            "\003\000\002\021\003\000\002\022\003\000\002\022\003" +
            "\000\002\033\003\000\002\033\003\000\002\023\006\000" +
            "\002\046\003\000\002\046\003\000\002\046\003\000\002" +
            "\046\003\000\002\047\005\000\002\047\006\000\002\047" +
            "\010\000\002\052\003\000\002\052\004\000\002\050\003" +
            "\000\002\050\003\000\002\050\003\000\002\051\003\000" +
            "\002\051\003\000\002\055\003\000\002\055\005\000\002" +
            "\056\005\000\002\056\005\000\002\054\003\000\002\054" +
            "\004\000\002\053\003\000\002\053\003\000\002\053\003" +
            "\000\002\060\005\000\002\057\005\000\002\024\005\000" +
            "\002\045\004\000\002\045\006\000\002\045\006\000\002" +
            "\045\007\000\002\045\006\000\002\025\004\000\002\027" +
            "\005\000\002\027\005\000\002\027\007\000\002\027\006" +
            "\000\002\027\006\000\002\034\003\000\002\034\003\000" +
            "\002\035\003\000\002\035\003\000\002\015\004\000\002" +
            "\015\005\000\002\026\006\000\002\026\007\000\002\030" +
            "\003\000\002\030\004\000\002\031\003\000\002\032\002" +
            "\000\002\043\003\000\002\043\004\000\002\036\004\000" +
            "\002\036\003\000\002\061\005\000\002\061\006\000\002" +
            "\063\003\000\002\063\003\000\002\063\003\000\002\063" +
            "\003\000\002\063\003\000\002\063\003\000\002\063\003" +
            "\000\002\063\003\000\002\063\005\000\002\063\006\000" +
            "\002\064\003\000\002\064\005\000\002\065\003\000\002" +
            "\065\005");
        // action table
        intTable = com.valsalia.global.ByteConverter.decodeTable(
            "\000\270\000\032\004\033\005\030\007\007\014\021\015" +
            "\035\016\013\017\026\020\014\023\027\024\024\025\020" +
            "\026\010\001\002\000\036\002\uffec\004\uffec\005\uffec\006" +
            "\uffec\007\uffec\014\uffec\015\uffec\016\uffec\017\uffec\020\uffec" +
            "\023\uffec\024\uffec\025\uffec\026\uffec\001\002\000\036\002" +
            "\uffea\004\uffea\005\uffea\006\uffea\007\uffea\014\uffea\015\uffea" +
            "\016\uffea\017\uffea\020\uffea\023\uffea\024\uffea\025\uffea\026" +
            "\uffea\001\002\000\036\002\uffdd\004\033\005\030\006\272" +
            "\007\007\014\021\015\035\016\013\017\026\020\014\023" +
            "\027\024\024\025\020\026\010\001\002\000\004\010\267" +
            "\001\002\000\036\002\uff9e\004\uff9e\005\uff9e\006\uff9e\007" +
            "\uff9e\014\uff9e\015\uff9e\016\uff9e\017\uff9e\020\uff9e\023\uff9e" +
            "\024\uff9e\025\uff9e\026\uff9e\001\002\000\010\010\041\012" +
            "\265\013\266\001\002\000\016\002\ufff9\007\ufff9\016\044" +
            "\020\014\023\027\027\062\001\002\000\036\002\uffe9\004" +
            "\uffe9\005\uffe9\006\uffe9\007\uffe9\014\uffe9\015\uffe9\016\uffe9" +
            "\017\uffe9\020\uffe9\023\uffe9\024\uffe9\025\uffe9\026\uffe9\001" +
            "\002\000\010\016\uffe0\021\uffe0\022\uffe0\001\002\000\036" +
            "\002\uff9f\004\uff9f\005\uff9f\006\uff9f\007\uff9f\014\uff9f\015" +
            "\uff9f\016\uff9f\017\uff9f\020\uff9f\023\uff9f\024\uff9f\025\uff9f" +
            "\026\uff9f\001\002\000\036\002\uffed\004\uffed\005\uffed\006" +
            "\uffed\007\uffed\014\uffed\015\uffed\016\uffed\017\uffed\020\uffed" +
            "\023\uffed\024\uffed\025\uffed\026\uffed\001\002\000\016\002" +
            "\ufffe\007\ufffe\016\ufffe\020\ufffe\023\ufffe\027\ufffe\001\002" +
            "\000\036\002\uff9c\004\uff9c\005\uff9c\006\uff9c\007\uff9c\014" +
            "\uff9c\015\uff9c\016\uff9c\017\uff9c\020\uff9c\023\uff9c\024\uff9c" +
            "\025\uff9c\026\uff9c\001\002\000\004\010\051\001\002\000" +
            "\020\002\uffff\006\050\007\uffff\016\uffff\020\uffff\023\uffff" +
            "\027\uffff\001\002\000\014\002\ufff8\007\ufff8\016\044\020" +
            "\014\023\027\001\002\000\036\002\uff9d\004\uff9d\005\uff9d" +
            "\006\uff9d\007\uff9d\014\uff9d\015\uff9d\016\uff9d\017\uff9d\020" +
            "\uff9d\023\uff9d\024\uff9d\025\uff9d\026\uff9d\001\002\000\004" +
            "\002\043\001\002\000\036\002\uffe6\004\uffe6\005\uffe6\006" +
            "\uffe6\007\uffe6\014\uffe6\015\uffe6\016\uffe6\017\uffe6\020\uffe6" +
            "\023\uffe6\024\uffe6\025\uffe6\026\uffe6\001\002\000\066\002" +
            "\uffe1\004\uffe1\005\uffe1\006\uffe1\007\uffe1\014\uffe1\015\uffe1" +
            "\016\uffe1\017\uffe1\020\uffe1\023\uffe1\024\uffe1\025\uffe1\026" +
            "\uffe1\027\uffe1\031\uffe1\033\uffe1\037\uffe1\040\uffe1\041\uffe1" +
            "\042\uffe1\075\uffe1\076\uffe1\077\uffe1\100\uffe1\101\uffe1\001" +
            "\002\000\006\002\ufff7\007\ufff7\001\002\000\036\002\ufff6" +
            "\004\ufff6\005\ufff6\006\ufff6\007\ufff6\014\ufff6\015\ufff6\016" +
            "\ufff6\017\ufff6\020\ufff6\023\ufff6\024\ufff6\025\ufff6\026\ufff6" +
            "\001\002\000\036\002\uffeb\004\uffeb\005\uffeb\006\uffeb\007" +
            "\uffeb\014\uffeb\015\uffeb\016\uffeb\017\uffeb\020\uffeb\023\uffeb" +
            "\024\uffeb\025\uffeb\026\uffeb\001\002\000\020\002\000\006" +
            "\000\007\000\016\000\020\000\023\000\027\000\001\002" +
            "\000\006\002\uffdc\007\007\001\002\000\036\002\uffee\004" +
            "\uffee\005\uffee\006\uffee\007\uffee\014\uffee\015\uffee\016\uffee" +
            "\017\uffee\020\uffee\023\uffee\024\uffee\025\uffee\026\uffee\001" +
            "\002\000\010\010\041\012\037\013\040\001\002\000\036" +
            "\002\ufff2\004\ufff2\005\ufff2\006\ufff2\007\ufff2\014\ufff2\015" +
            "\ufff2\016\ufff2\017\ufff2\020\ufff2\023\ufff2\024\ufff2\025\ufff2" +
            "\026\ufff2\001\002\000\036\002\ufff3\004\ufff3\005\ufff3\006" +
            "\ufff3\007\ufff3\014\ufff3\015\ufff3\016\ufff3\017\ufff3\020\ufff3" +
            "\023\ufff3\024\ufff3\025\ufff3\026\ufff3\001\002\000\004\011" +
            "\042\001\002\000\010\010\uffe7\012\uffe7\013\uffe7\001\002" +
            "\000\004\002\001\001\002\000\016\002\uffe5\007\uffe5\016" +
            "\uffe5\020\uffe5\023\uffe5\027\uffe5\001\002\000\016\002\uffe4" +
            "\007\uffe4\016\uffe4\020\uffe4\023\uffe4\027\uffe4\001\002\000" +
            "\014\002\ufffa\007\ufffa\016\ufffa\020\ufffa\023\ufffa\001\002" +
            "\000\016\002\uffe3\007\uffe3\016\uffe3\020\uffe3\023\uffe3\027" +
            "\uffe3\001\002\000\016\002\ufffd\007\ufffd\016\ufffd\020\ufffd" +
            "\023\ufffd\027\ufffd\001\002\000\004\012\052\001\002\000" +
            "\036\002\ufff1\004\ufff1\005\ufff1\006\ufff1\007\ufff1\014\ufff1" +
            "\015\ufff1\016\ufff1\017\ufff1\020\ufff1\023\ufff1\024\ufff1\025" +
            "\ufff1\026\ufff1\001\002\000\010\016\055\021\054\022\056" +
            "\001\002\000\010\016\uffdf\021\uffdf\022\uffdf\001\002\000" +
            "\010\016\uffde\021\uffde\022\uffde\001\002\000\066\002\uffe2" +
            "\004\uffe2\005\uffe2\006\uffe2\007\uffe2\014\uffe2\015\uffe2\016" +
            "\uffe2\017\uffe2\020\uffe2\023\uffe2\024\uffe2\025\uffe2\026\uffe2" +
            "\027\uffe2\031\uffe2\033\uffe2\037\uffe2\040\uffe2\041\uffe2\042" +
            "\uffe2\075\uffe2\076\uffe2\077\uffe2\100\uffe2\101\uffe2\001\002" +
            "\000\016\002\ufffc\007\ufffc\016\ufffc\020\ufffc\023\ufffc\027" +
            "\ufffc\001\002\000\014\002\ufffb\007\ufffb\016\ufffb\020\ufffb" +
            "\023\ufffb\001\002\000\004\012\261\001\002\000\004\010" +
            "\063\001\002\000\012\012\065\030\070\034\066\035\067" +
            "\001\002\000\006\012\uffd8\030\256\001\002\000\014\002" +
            "\uffdb\007\uffdb\016\uffdb\020\uffdb\023\uffdb\001\002\000\004" +
            "\036\255\001\002\000\004\036\254\001\002\000\034\006" +
            "\uffd6\016\uffd6\020\uffd6\023\uffd6\031\uffd6\037\uffd6\040\uffd6" +
            "\041\uffd6\042\uffd6\075\uffd6\076\uffd6\077\uffd6\101\uffd6\001" +
            "\002\000\034\006\120\016\077\020\014\023\027\031\102" +
            "\037\115\040\106\041\114\042\100\075\110\076\111\077" +
            "\074\101\107\001\002\000\040\006\uffd3\016\uffd3\020\uffd3" +
            "\023\uffd3\031\uffd3\033\uffd3\037\uffd3\040\uffd3\041\uffd3\042" +
            "\uffd3\075\uffd3\076\uffd3\077\uffd3\100\uffd3\101\uffd3\001\002" +
            "\000\040\006\uffca\016\uffca\020\uffca\023\uffca\031\uffca\033" +
            "\uffca\037\uffca\040\uffca\041\uffca\042\uffca\075\uffca\076\uffca" +
            "\077\uffca\100\uffca\101\uffca\001\002\000\034\006\uffd6\016" +
            "\uffd6\020\uffd6\023\uffd6\037\uffd6\040\uffd6\041\uffd6\042\uffd6" +
            "\075\uffd6\076\uffd6\077\uffd6\100\uffd6\101\uffd6\001\002\000" +
            "\040\006\uffcc\016\uffcc\020\uffcc\023\uffcc\031\uffcc\033\uffcc" +
            "\037\uffcc\040\uffcc\041\uffcc\042\uffcc\075\uffcc\076\uffcc\077" +
            "\uffcc\100\uffcc\101\uffcc\001\002\000\040\006\uffd4\016\uffd4" +
            "\020\uffd4\023\uffd4\031\uffd4\033\uffd4\037\uffd4\040\uffd4\041" +
            "\uffd4\042\uffd4\075\uffd4\076\uffd4\077\uffd4\100\uffd4\101\uffd4" +
            "\001\002\000\040\006\uffc8\016\uffc8\020\uffc8\023\uffc8\031" +
            "\uffc8\033\uffc8\037\uffc8\040\uffc8\041\uffc8\042\uffc8\075\uffc8" +
            "\076\uffc8\077\uffc8\100\uffc8\101\uffc8\001\002\000\004\043" +
            "\243\001\002\000\040\006\uffcf\016\uffcf\020\uffcf\023\uffcf" +
            "\031\uffcf\033\uffcf\037\uffcf\040\uffcf\041\uffcf\042\uffcf\075" +
            "\uffcf\076\uffcf\077\uffcf\100\uffcf\101\uffcf\001\002\000\004" +
            "\012\242\001\002\000\006\010\205\012\uff94\001\002\000" +
            "\040\006\uffcd\016\uffcd\020\uffcd\023\uffcd\031\uffcd\033\uffcd" +
            "\037\uffcd\040\uffcd\041\uffcd\042\uffcd\075\uffcd\076\uffcd\077" +
            "\uffcd\100\uffcd\101\uffcd\001\002\000\040\006\uffce\016\uffce" +
            "\020\uffce\023\uffce\031\uffce\033\uffce\037\uffce\040\uffce\041" +
            "\uffce\042\uffce\075\uffce\076\uffce\077\uffce\100\uffce\101\uffce" +
            "\001\002\000\004\010\203\001\002\000\040\006\uffd1\016" +
            "\uffd1\020\uffd1\023\uffd1\031\uffd1\033\uffd1\037\uffd1\040\uffd1" +
            "\041\uffd1\042\uffd1\075\uffd1\076\uffd1\077\uffd1\100\uffd1\101" +
            "\uffd1\001\002\000\040\006\uffc7\016\uffc7\020\uffc7\023\uffc7" +
            "\031\uffc7\033\uffc7\037\uffc7\040\uffc7\041\uffc7\042\uffc7\075" +
            "\uffc7\076\uffc7\077\uffc7\100\uffc7\101\uffc7\001\002\000\040" +
            "\006\uffc6\016\uffc6\020\uffc6\023\uffc6\031\uffc6\033\uffc6\037" +
            "\uffc6\040\uffc6\041\uffc6\042\uffc6\075\uffc6\076\uffc6\077\uffc6" +
            "\100\uffc6\101\uffc6\001\002\000\040\006\uffc9\016\uffc9\020" +
            "\uffc9\023\uffc9\031\uffc9\033\uffc9\037\uffc9\040\uffc9\041\uffc9" +
            "\042\uffc9\075\uffc9\076\uffc9\077\uffc9\100\uffc9\101\uffc9\001" +
            "\002\000\040\006\uffcb\016\uffcb\020\uffcb\023\uffcb\031\uffcb" +
            "\033\uffcb\037\uffcb\040\uffcb\041\uffcb\042\uffcb\075\uffcb\076" +
            "\uffcb\077\uffcb\100\uffcb\101\uffcb\001\002\000\006\043\173" +
            "\044\172\001\002\000\004\010\122\001\002\000\040\006" +
            "\uffd5\016\uffd5\020\uffd5\023\uffd5\031\uffd5\033\uffd5\037\uffd5" +
            "\040\uffd5\041\uffd5\042\uffd5\075\uffd5\076\uffd5\077\uffd5\100" +
            "\uffd5\101\uffd5\001\002\000\004\012\121\001\002\000\040" +
            "\006\uffd0\016\uffd0\020\uffd0\023\uffd0\031\uffd0\033\uffd0\037" +
            "\uffd0\040\uffd0\041\uffd0\042\uffd0\075\uffd0\076\uffd0\077\uffd0" +
            "\100\uffd0\101\uffd0\001\002\000\040\006\uffa5\016\uffa5\020" +
            "\uffa5\023\uffa5\031\uffa5\033\uffa5\037\uffa5\040\uffa5\041\uffa5" +
            "\042\uffa5\075\uffa5\076\uffa5\077\uffa5\100\uffa5\101\uffa5\001" +
            "\002\000\010\046\125\047\123\051\132\001\002\000\004" +
            "\012\uffc3\001\002\000\012\012\uffb2\055\152\056\150\057" +
            "\151\001\002\000\004\012\uffc4\001\002\000\012\012\uffb7" +
            "\055\uffb7\056\uffb7\057\uffb7\001\002\000\004\012\170\001" +
            "\002\000\004\012\uffc1\001\002\000\004\012\uffc2\001\002" +
            "\000\010\010\144\050\134\051\140\001\002\000\012\012" +
            "\uffb8\055\uffb8\056\uffb8\057\uffb8\001\002\000\006\052\161" +
            "\053\162\001\002\000\006\052\157\054\156\001\002\000" +
            "\016\052\uffae\053\uffae\054\uffae\055\uffae\056\uffae\057\uffae" +
            "\001\002\000\010\052\uffb6\053\uffb6\054\154\001\002\000" +
            "\006\010\144\051\140\001\002\000\016\052\uffbd\053\uffbd" +
            "\054\uffbd\055\152\056\150\057\151\001\002\000\016\052" +
            "\uffaf\053\uffaf\054\uffaf\055\uffaf\056\uffaf\057\uffaf\001\002" +
            "\000\006\052\145\053\146\001\002\000\016\052\uffb0\053" +
            "\uffb0\054\uffb0\055\uffb0\056\uffb0\057\uffb0\001\002\000\020" +
            "\012\uffad\052\uffad\053\uffad\054\uffad\055\uffad\056\uffad\057" +
            "\uffad\001\002\000\006\010\144\051\140\001\002\000\006" +
            "\052\uffb5\053\uffb5\001\002\000\012\012\uffba\052\uffba\053" +
            "\uffba\054\uffba\001\002\000\012\012\uffb9\052\uffb9\053\uffb9" +
            "\054\uffb9\001\002\000\012\012\uffbb\052\uffbb\053\uffbb\054" +
            "\uffbb\001\002\000\010\052\uffbc\053\uffbc\054\uffbc\001\002" +
            "\000\006\010\144\051\140\001\002\000\006\052\uffb4\054" +
            "\uffb4\001\002\000\006\010\144\051\140\001\002\000\020" +
            "\012\uffac\052\uffac\053\uffac\054\uffac\055\uffac\056\uffac\057" +
            "\uffac\001\002\000\006\052\uffb3\054\uffb3\001\002\000\006" +
            "\012\uffc0\056\167\001\002\000\006\010\144\051\140\001" +
            "\002\000\006\052\165\053\146\001\002\000\006\052\uffb6" +
            "\053\uffb6\001\002\000\004\056\166\001\002\000\004\012" +
            "\uffbe\001\002\000\004\012\uffbf\001\002\000\040\006\uffc5" +
            "\016\uffc5\020\uffc5\023\uffc5\031\uffc5\033\uffc5\037\uffc5\040" +
            "\uffc5\041\uffc5\042\uffc5\075\uffc5\076\uffc5\077\uffc5\100\uffc5" +
            "\101\uffc5\001\002\000\004\012\uffb1\001\002\000\004\043" +
            "\200\001\002\000\010\034\066\035\067\036\174\001\002" +
            "\000\004\012\uffa4\001\002\000\006\012\uffa3\045\176\001" +
            "\002\000\004\043\177\001\002\000\004\012\uffa2\001\002" +
            "\000\010\034\066\035\067\036\201\001\002\000\004\012" +
            "\uffa1\001\002\000\004\012\uffa0\001\002\000\006\010\uffaa" +
            "\012\uffaa\001\002\000\004\012\241\001\002\000\026\051" +
            "\217\063\210\064\214\065\215\066\207\067\212\070\216" +
            "\071\220\072\211\073\206\001\002\000\004\051\233\001" +
            "\002\000\012\036\uff8a\060\uff8a\061\uff8a\062\uff8a\001\002" +
            "\000\012\036\uff8d\060\uff8d\061\uff8d\062\uff8d\001\002\000" +
            "\012\036\uff86\060\uff86\061\uff86\062\uff86\001\002\000\012" +
            "\036\uff89\060\uff89\061\uff89\062\uff89\001\002\000\012\036" +
            "\226\060\231\061\230\062\227\001\002\000\012\036\uff8c" +
            "\060\uff8c\061\uff8c\062\uff8c\001\002\000\012\036\uff8b\060" +
            "\uff8b\061\uff8b\062\uff8b\001\002\000\012\036\uff88\060\uff88" +
            "\061\uff88\062\uff88\001\002\000\004\074\222\001\002\000" +
            "\012\036\uff87\060\uff87\061\uff87\062\uff87\001\002\000\006" +
            "\052\223\053\224\001\002\000\006\052\uff83\053\uff83\001" +
            "\002\000\012\036\uff85\060\uff85\061\uff85\062\uff85\001\002" +
            "\000\004\074\225\001\002\000\006\052\uff82\053\uff82\001" +
            "\002\000\006\010\uffa6\012\uffa6\001\002\000\004\036\232" +
            "\001\002\000\006\010\uffa8\012\uffa8\001\002\000\006\010" +
            "\uffa9\012\uffa9\001\002\000\006\010\uffa7\012\uffa7\001\002" +
            "\000\004\010\235\001\002\000\006\052\236\053\237\001" +
            "\002\000\006\052\uff81\053\uff81\001\002\000\012\036\uff84" +
            "\060\uff84\061\uff84\062\uff84\001\002\000\004\010\240\001" +
            "\002\000\006\052\uff80\053\uff80\001\002\000\040\006\uffab" +
            "\016\uffab\020\uffab\023\uffab\031\uffab\033\uffab\037\uffab\040" +
            "\uffab\041\uffab\042\uffab\075\uffab\076\uffab\077\uffab\100\uffab" +
            "\101\uffab\001\002\000\014\002\uffd9\007\uffd9\016\uffd9\020" +
            "\uffd9\023\uffd9\001\002\000\006\034\066\035\245\001\002" +
            "\000\004\012\251\001\002\000\004\036\246\001\002\000" +
            "\006\012\250\036\247\001\002\000\010\012\uff9a\030\uff9a" +
            "\045\uff9a\001\002\000\040\006\uff98\016\uff98\020\uff98\023" +
            "\uff98\031\uff98\033\uff98\037\uff98\040\uff98\041\uff98\042\uff98" +
            "\075\uff98\076\uff98\077\uff98\100\uff98\101\uff98\001\002\000" +
            "\040\006\uff99\016\uff99\020\uff99\023\uff99\031\uff99\033\uff99" +
            "\037\uff99\040\uff99\041\uff99\042\uff99\075\uff99\076\uff99\077" +
            "\uff99\100\uff99\101\uff99\001\002\000\034\006\120\016\077" +
            "\020\014\023\027\037\115\040\106\041\114\042\100\075" +
            "\110\076\111\077\074\100\253\101\107\001\002\000\040" +
            "\006\uffd2\016\uffd2\020\uffd2\023\uffd2\031\uffd2\033\uffd2\037" +
            "\uffd2\040\uffd2\041\uffd2\042\uffd2\075\uffd2\076\uffd2\077\uffd2" +
            "\100\uffd2\101\uffd2\001\002\000\004\036\247\001\002\000" +
            "\010\012\uff9b\030\uff9b\045\uff9b\001\002\000\034\006\uffd6" +
            "\016\uffd6\020\uffd6\023\uffd6\031\uffd6\037\uffd6\040\uffd6\041" +
            "\uffd6\042\uffd6\075\uffd6\076\uffd6\077\uffd6\101\uffd6\001\002" +
            "\000\034\006\120\016\077\020\014\023\027\031\260\037" +
            "\115\040\106\041\114\042\100\075\110\076\111\077\074" +
            "\101\107\001\002\000\004\012\uffd7\001\002\000\004\032" +
            "\262\001\002\000\034\006\uffd6\016\uffd6\020\uffd6\023\uffd6" +
            "\033\uffd6\037\uffd6\040\uffd6\041\uffd6\042\uffd6\075\uffd6\076" +
            "\uffd6\077\uffd6\101\uffd6\001\002\000\034\006\120\016\077" +
            "\020\014\023\027\033\264\037\115\040\106\041\114\042" +
            "\100\075\110\076\111\077\074\101\107\001\002\000\014" +
            "\002\uffda\007\uffda\016\uffda\020\uffda\023\uffda\001\002\000" +
            "\036\002\uffef\004\uffef\005\uffef\006\uffef\007\uffef\014\uffef" +
            "\015\uffef\016\uffef\017\uffef\020\uffef\023\uffef\024\uffef\025" +
            "\uffef\026\uffef\001\002\000\036\002\ufff0\004\ufff0\005\ufff0" +
            "\006\ufff0\007\ufff0\014\ufff0\015\ufff0\016\ufff0\017\ufff0\020" +
            "\ufff0\023\ufff0\024\ufff0\025\ufff0\026\ufff0\001\002\000\010" +
            "\010\uffe8\012\uffe8\013\uffe8\001\002\000\036\002\ufff5\004" +
            "\ufff5\005\ufff5\006\ufff5\007\ufff5\014\ufff5\015\ufff5\016\ufff5" +
            "\017\ufff5\020\ufff5\023\ufff5\024\ufff5\025\ufff5\026\ufff5\001" +
            "\002\000\004\007\007\001\002\000\036\002\ufff4\004\ufff4" +
            "\005\ufff4\006\ufff4\007\ufff4\014\ufff4\015\ufff4\016\ufff4\017" +
            "\ufff4\020\ufff4\023\ufff4\024\ufff4\025\ufff4\026\ufff4\001\002" +
            "");
        // goto table
        hTable = com.valsalia.global.ByteConverter.decodeTable(
            "\000\270\000\036\003\024\004\021\005\011\006\016\007" +
            "\022\011\030\012\033\013\005\017\010\034\015\035\014" +
            "\037\031\041\004\042\003\001\001\000\002\001\001\000" +
            "\002\001\001\000\032\004\021\005\011\006\016\007\022" +
            "\011\267\012\270\017\010\034\015\035\014\037\031\041" +
            "\004\042\003\001\001\000\002\001\001\000\002\001\001" +
            "\000\002\001\001\000\014\010\057\014\056\016\060\037" +
            "\044\041\046\001\001\000\002\001\001\000\004\040\052" +
            "\001\001\000\002\001\001\000\002\001\001\000\002\001" +
            "\001\000\002\001\001\000\002\001\001\000\002\001\001" +
            "\000\010\014\045\037\044\041\046\001\001\000\002\001" +
            "\001\000\002\001\001\000\002\001\001\000\002\001\001" +
            "\000\002\001\001\000\002\001\001\000\002\001\001\000" +
            "\002\001\001\000\004\017\035\001\001\000\002\001\001" +
            "\000\002\001\001\000\002\001\001\000\002\001\001\000" +
            "\002\001\001\000\002\001\001\000\002\001\001\000\002" +
            "\001\001\000\002\001\001\000\002\001\001\000\002\001" +
            "\001\000\002\001\001\000\002\001\001\000\002\001\001" +
            "\000\002\001\001\000\002\001\001\000\002\001\001\000" +
            "\002\001\001\000\002\001\001\000\002\001\001\000\002" +
            "\001\001\000\002\001\001\000\004\015\063\001\001\000" +
            "\002\001\001\000\002\001\001\000\002\001\001\000\002" +
            "\001\001\000\004\020\070\001\001\000\032\021\115\022" +
            "\075\023\100\024\104\025\103\026\074\027\116\033\111" +
            "\037\112\041\072\045\102\062\071\001\001\000\002\001" +
            "\001\000\002\001\001\000\004\020\251\001\001\000\002" +
            "\001\001\000\002\001\001\000\002\001\001\000\002\001" +
            "\001\000\002\001\001\000\002\001\001\000\004\032\203" +
            "\001\001\000\002\001\001\000\002\001\001\000\002\001" +
            "\001\000\002\001\001\000\002\001\001\000\002\001\001" +
            "\000\002\001\001\000\002\001\001\000\002\001\001\000" +
            "\002\001\001\000\002\001\001\000\002\001\001\000\002" +
            "\001\001\000\002\001\001\000\016\046\126\047\130\051" +
            "\123\054\127\057\132\060\125\001\001\000\002\001\001" +
            "\000\004\050\170\001\001\000\002\001\001\000\002\001" +
            "\001\000\002\001\001\000\002\001\001\000\002\001\001" +
            "\000\016\052\136\053\140\055\142\056\134\057\141\060" +
            "\135\001\001\000\002\001\001\000\002\001\001\000\002" +
            "\001\001\000\002\001\001\000\002\001\001\000\016\052" +
            "\136\053\140\055\142\056\134\057\141\060\135\001\001" +
            "\000\004\050\152\001\001\000\002\001\001\000\002\001" +
            "\001\000\002\001\001\000\002\001\001\000\012\052\146" +
            "\053\140\057\141\060\135\001\001\000\002\001\001\000" +
            "\002\001\001\000\002\001\001\000\002\001\001\000\002" +
            "\001\001\000\012\052\154\053\140\057\141\060\135\001" +
            "\001\000\002\001\001\000\012\052\157\053\140\057\141" +
            "\060\135\001\001\000\002\001\001\000\002\001\001\000" +
            "\002\001\001\000\014\052\163\053\140\055\162\057\141" +
            "\060\135\001\001\000\002\001\001\000\002\001\001\000" +
            "\002\001\001\000\002\001\001\000\002\001\001\000\002" +
            "\001\001\000\002\001\001\000\002\001\001\000\004\015" +
            "\174\001\001\000\002\001\001\000\002\001\001\000\002" +
            "\001\001\000\002\001\001\000\004\015\201\001\001\000" +
            "\002\001\001\000\002\001\001\000\002\001\001\000\002" +
            "\001\001\000\004\063\212\001\001\000\002\001\001\000" +
            "\002\001\001\000\002\001\001\000\002\001\001\000\002" +
            "\001\001\000\002\001\001\000\002\001\001\000\002\001" +
            "\001\000\002\001\001\000\004\064\220\001\001\000\002" +
            "\001\001\000\002\001\001\000\002\001\001\000\002\001" +
            "\001\000\002\001\001\000\002\001\001\000\002\001\001" +
            "\000\002\001\001\000\002\001\001\000\002\001\001\000" +
            "\002\001\001\000\004\065\233\001\001\000\002\001\001" +
            "\000\002\001\001\000\002\001\001\000\002\001\001\000" +
            "\002\001\001\000\002\001\001\000\002\001\001\000\004" +
            "\015\243\001\001\000\002\001\001\000\002\001\001\000" +
            "\002\001\001\000\002\001\001\000\002\001\001\000\002" +
            "\001\001\000\032\021\115\022\075\023\100\024\104\025" +
            "\103\026\074\027\116\033\111\037\112\041\072\045\102" +
            "\062\071\001\001\000\002\001\001\000\002\001\001\000" +
            "\002\001\001\000\004\020\256\001\001\000\032\021\115" +
            "\022\075\023\100\024\104\025\103\026\074\027\116\033" +
            "\111\037\112\041\072\045\102\062\071\001\001\000\002" +
            "\001\001\000\002\001\001\000\004\020\262\001\001\000" +
            "\032\021\115\022\075\023\100\024\104\025\103\026\074" +
            "\027\116\033\111\037\112\041\072\045\102\062\071\001" +
            "\001\000\002\001\001\000\002\001\001\000\002\001\001" +
            "\000\002\001\001\000\002\001\001\000\004\017\035\001" +
            "\001\000\002\001\001");
        // END GENERATED TABLES
    }
}
