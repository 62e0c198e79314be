package com.valsalia.xml;

public class XmlParser extends com.valsalia.parser.XmlParserBase implements Runnable {
    protected static final short[][] forTable;
    protected static final short[][] intTable;
    protected static final short[][] hTable;
    protected ParseEngine engine;
    DocumentLoader loader;
    com.valsalia.concurrent.CacheSettings context;
    EventDispatcher dispatcher;
    XmlDocument document;
    com.valsalia.global.HashTable documentsByName;
    com.valsalia.global.HashTable documentsByKindOne;
    com.valsalia.global.HashTable documentsByKindOther;
    String systemId;
    boolean namespaces;
    boolean namespacePrefixes;
    protected com.valsalia.global.ObjectStack stack;
    protected NamespaceStack eventBuffer;
    private com.valsalia.global.HashTable handlers;
    private volatile boolean parsing;
    protected CachedItem currentState;
    private com.valsalia.concurrent.BufferPool bufferPool;
    private int depth;
    private XmlParser subParser;
    /** The element made last, closed too when a parse fails. */
    private XmlElement lastState;
    /** What stopped a parse on another thread. */
    private volatile Exception failure;
    private String[] snapshot;
    private int snapshotVersion = -1;
    
    public short[][] getRuleTable() {
        return forTable;
    }
    
    public short[][] getActionTable() {
        return intTable;
    }
    
    public short[][] getGotoTable() {
        return hTable;
    }
    
    protected void initContext() {
        this.engine = new ParseEngine();
    }
    
    public com.valsalia.parser.Symbol createNode(final int n, final com.valsalia.parser.XmlParserBase xmlParserBase, final com.valsalia.global.ObjectStack objectStack, final int n2) throws XmlException {
        return this.engine.parse(n, xmlParserBase, objectStack, n2);
    }
    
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
    
    public void reset() throws XmlException {
        this.engine.parser = this;
        this.engine.document = this.document;
    }
    
    public com.valsalia.parser.Symbol nextToken() throws XmlException {
        return this.dispatcher.nextSymbol();
    }
    
    public static void main(final String[] array) {
        try {
            final com.valsalia.global.ParserOptions parserOptions = new com.valsalia.global.ParserOptions(1, 6);
            final com.valsalia.concurrent.CacheSettings cacheSettings = new com.valsalia.concurrent.CacheSettings(0, null, null, null);
            final DocumentLoader documentLoader = new DocumentLoader(parserOptions, cacheSettings);
            final String[] array2 = { "hello.xml", "expansion.xml", "test.xml", "userinfo0.xml", "status.xml", "factbook.xml", "Categories.xml", "Employees.xml", "Order_Details.xml", "Orders.xml", "Products.xml", "Shippers.xml", "Suppliers.xml", "Customers.xml", "classpath-tmpl.xml", "site.xml", "namespace-changingprefixes.xml", "namespace-simpleprefixes.xml", "namespaces.xml", "address1.xml", "address2.xml", "build.xml", "MimeTypes.xml", "commands.xml", "symbols.xml", "system.xml", "webadmin.xml", "xindice.xml", "forrest.properties.xml", "maven.xml", "project.xml", "CreateIndex.xml", "CreateTables.xml", "CreateTables3.xml", "InsertData.xml", "LoadTestExample.xml", "LoaderExample1.xml", "configure.xml", "manuals.xml", "extras.xml", "directlinks.xml", "navigation.xml", "OctopusManual.xml", "AccessConf.xml", "", "CsvConf.xml", "DB2Conf.xml", "ExcelConf.xml", "HypersonicSQLConf.xml", "I18nConf.xml", "InformixConf.xml", "InstantDBConf.xml", "MSQLConf.xml", "", "", "OctetstringConf.xml", "OracleConf.xml", "ParadoxConf.xml", "PostgreSQLConf.xml", "QEDConf.xml", "StandardConf.xml", "SybaseConf.xml", "XMLConf.xml", "schema.xml", "ns.xml", "foc-header.xml", "foc-sidebar.xml", "biblio.xml", "header.xml", "mods.xml", "sidebar.xml", "bibquery.xml", "process.xml", "shakespeare.xml", "simple2.xml", "simplequery.xml", "conf.xml", "ant-tasks.xml", "webdefault.xml", "detail_xml.xml", "append.xml", "append_attribute.xml", "append_child.xml", "conditional.xml", "insertafter.xml", "insertafter_big.xml", "insertbefore.xml", "remove.xml", "replace.xml", "update.xml", "variables.xml", "whitespace.xml", "address.xml", "address_big.xml", "items.xml", "PerformanceTest.xml", "mime-types.xml", "antlib.xml", "supdate.xml", "configuration.xml", "credits.xml", "devguide.xml", "documentation.xml", "donations.xml", "examples.xml", "facts.xml", "howtos.xml", "indexing.xml", "login.xml", "performance.xml", "quickstart.xml", "security.xml", "update_ext.xml", "updating.xml", "xquery.xml", "xupdate.xml", "disclaimer.xml", "data.xml", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "UnixShortcutSpec.xml", "shortcutSpec.xml", "ant-test.xml", "build-sign.xml", "examples-setup.xml", "SymbolTableSymbols.xml", "SystemCollection.xml", "", "sitemap.xmap", "collection.xconf", "mondial.xconf", "biblio.rdf", "admin.xml", "webdefaults.xml", "skinconf.xml", "web.xml", "jetty.xml", "REC-xml-20001006.xml", "main.xml", "LoadSQLStatement.xml", "applications.xml", "template.xml", "acknowledge.xml", "install.xml", "dodistinct.xsl", "dojoin.xsl", "getColumnNames.xsl", "getTableRowNode.xsl", "getTableRootNode.xsl", "OctopusDBVendors_2_PDF.xsl", "", "", "jobToDocBookXML.xsl", "OctopusDBVendors_2_HTML.xsl", "collection.xsl", "make-classpath.xsl", "BooksAutoMapTree.oli", "BooksDefinition.oli", "BooksSQLStatement.oli", "CounterColumns.oli", "DataCleaningExample.olj", "DataCleaningTreeLoader.oli", "ExampleCounterColumns.olj", "I18nLoadDefinition.oli", "I18nLoadExample.olj", "I18nWriteDefinition.oli", "I18nWriteExample.olj", "ImportDefinitionCsv.oli", "LoaderAutoMap.olj", "LoaderBinaryExample.olj", "LoaderBinaryTree.oli", "LoaderCsvExample.olj", "LoaderExample1.olj", "LoaderExample2.olj", "LoaderExample3.olj", "LoaderExample4.olj", "LoaderExampleP6spy.olj", "LoaderXMLExample.olj", "TOSBooksDefinition.oli", "", "", "OctopusDbVendors.xsx", "OctopusDbVendors.xsd", "loaderJob.xsd", "databaseConf.xsd", "access.xsd", "content.xsd", "dbfiler.xsd", "group.xsd", "manifest.xsd", "", "session.xsd", "symbols.xsd", "", "user_properties.xsd", "employees1.xml", "schema1.xml", "news.xml", "", "index.xml", "site-updating.xml", "doc-contributing.xml", "guide-internals.xml", "todo.xml", "compilation-unix.xml", "compilation-windows.xml", "installation-tomcat.xml", "upgrading-one-oh.xml", "upgrading-one-one.xml", "", "guide-administrator.xml", "guide-developer.xml", "guide-tools.xml", "guide-user.xml", "guide-xpath.xml", "contributing.xml", "license.xml", "mail.xml", "related.xml", "tabs.xml", "who.xml", "changes.xml", "client.xml", "deployment.xml", "design.xml", "xinclude.xml", "macbeth.xml", "hamlet.xml", "r_and_j.xml", "shakes.xsl", "", "xmlsource.xsl" };
            for (int i = 0; i < array2.length; ++i) {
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
    
    public AbstractSource parseCached(final AbstractStatementSource document1, final String s, final String s2) throws XmlException {
        final UnparsedEntityDecl schema = DocumentLoader.createDoctype(document1, s, s2, null, this.context);
        final String key = schema.pool.getKey();
        final AbstractSource abstractSource = (AbstractSource)this.documentsByName.get(key);
        if (abstractSource != null) {
            return abstractSource;
        }
        if (s != null && s.length() > 0) {
            final AbstractSource abstractSource2 = (AbstractSource)this.documentsByName.get(s);
            if (abstractSource2 != null) {
                return abstractSource2;
            }
        }
        if (s != null && s.length() > 0) {
            this.documentsByName.put(s, schema);
        }
        this.documentsByName.put(key, schema);
        return schema;
    }
    
    public AbstractSource getDocument(final String s, final int n) {
        return (AbstractSource)((n == 1) ? this.documentsByKindOne.get(s) : this.documentsByKindOther.get(s));
    }
    
    public AbstractSource getOrCreateNode(final String s, final String s2, final int n) throws XmlException {
        final com.valsalia.global.HashTable hashTable = (n == 1) ? this.documentsByKindOne : this.documentsByKindOther;
        AbstractSource node = (AbstractSource)hashTable.get(s);
        if (node == null) {
            node = new CharArrayLock(s2);
            hashTable.put(s, node);
        }
        return node;
    }
    
    public UnparsedEntityDecl loadDocument(final AbstractStatementSource document, final String s, final String s2, final String s3, final int n) throws XmlException {
        final com.valsalia.global.HashTable hashTable = (n == 1) ? this.documentsByKindOne : this.documentsByKindOther;
        UnparsedEntityDecl schema = (UnparsedEntityDecl)hashTable.get(s);
        if (schema == null) {
            schema = DocumentLoader.createDoctype(document, s2, s3, null, this.context);
            hashTable.put(s, schema);
            if (s2 != null && s2.length() > 0) {
                this.documentsByName.put(s2, schema);
            }
            final String k = schema.pool.getKey();
            this.documentsByName.put(k, schema);
        }
        return schema;
    }
    
    public UnparsedEntityDecl loadDocumentWithArgs(final AbstractStatementSource document, final String s, final String s2, final String s3, final String s4, final int n) throws XmlException {
        final com.valsalia.global.HashTable hashTable = (n == 1) ? this.documentsByKindOne : this.documentsByKindOther;
        UnparsedEntityDecl schema = (UnparsedEntityDecl)hashTable.get(s);
        if (schema == null) {
            schema = DocumentLoader.createDoctype(document, s2, s3, s4, this.context);
            hashTable.put(s, schema);
        }
        return schema;
    }
    
    private void resetState() {
        if (this.currentState == null) {
            // Fresh tables for a new document: the parser that re-parses the elements of the
            // previous one keeps sharing the old ones.
            this.documentsByName = new com.valsalia.global.HashTable(31);
            this.documentsByKindOne = new com.valsalia.global.HashTable(31);
            this.documentsByKindOther = new com.valsalia.global.HashTable(31);
            this.handlers = new com.valsalia.global.HashTable();
            this.subParser = null;
        }
        this.stack.clear();
        this.lastState = null;
        if (this.namespaces) {
            this.eventBuffer.reset();
        }
    }
    
    protected XmlDocument parseInput(final com.valsalia.concurrent.BlockLock blockLock, final com.valsalia.concurrent.EntryReader entryReader) throws XmlException {
        try {
            this.resetState();
            this.checkNamespaces();
            try {
                this.document = new XmlDocument(blockLock, entryReader, this.context, this.systemId);
                this.dispatcher.open(this.document);
            }
            finally {
                this.onRange(512, 518);
            }
            if (blockLock.getLength() > 8388608L) {
                // Inputs above 8 MB are parsed on the loader's workers, or on a daemon thread when
                // there is no loader; the caller waits up to 5 seconds for the root element.
                final XmlDocument doc = this.document;
                this.failure = null;
                this.parsing = true;
                if (this.loader == null) {
                    final Thread thread = new Thread(this);
                    thread.setDaemon(true);
                    thread.start();
                }
                else {
                    this.loader.workers.submit(this);
                }
                int n = 0;
                while (doc.root == null) {
                    final Exception failed = this.failure;
                    if (failed != null) {
                        if (failed instanceof XmlException) {
                            throw (XmlException)failed;
                        }
                        throw new XmlException(2, "3", failed.getMessage(), failed);
                    }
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
            this.runParse();
            return this.document;
        }
        catch (XmlException ex3) {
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
            this.onString(1024, 1026, ex4.getMessage());
            throw new XmlException(2, "3", ex4.getMessage(), ex4);
        }
        finally {
            this.onRange(512, 519);
        }
    }
    
    private void checkNamespaces() throws XmlException {
        if (!this.namespaces && !this.namespacePrefixes) {
            throw new XmlException(2, "3", "'namespaces' and 'namespace prefixes' can not both be false");
        }
    }
    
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
    
    protected void emitAttribute(final ElementSchema elementSchema, final ExternalIdentity externalIdentity, final Object o, final int n, String s) throws XmlException {
        String s2 = "";
        String string = "";
        try {
            int intValue;
            if (o instanceof Number) {
                intValue = ((Number)o).intValue();
            }
            else {
                intValue = ((Number)((Object[])o)[0]).intValue();
            }
            if (s != null) {
                if (intValue == 9 || intValue == 10) {
                    s = XmlUtils.normalizeSpace(s);
                }
                s = this.dispatcher.expandValue(s);
            }
            this.onNamedFull(1280, 1281, elementSchema.getName(), externalIdentity.name, null, DtdAttribute.defaultNameOf(n), s);
            elementSchema.addAttribute(new DtdAttribute(externalIdentity, intValue, null, n, s));
        }
        catch (XmlException ex) {
            if (ex.getSqlState() != "1") {
                throw ex;
            }
        }
    }
    
    void registerHandler(final String s, final ElementSchema elementSchema) {
        this.handlers.put(s, elementSchema);
    }
    
    ElementSchema findHandler(final String s) {
        return (ElementSchema)this.handlers.get(s);
    }
    
    protected void flushPending() throws XmlException {
        for (int size = this.eventBuffer.getDeclaredCount(), i = 0; i < size; ++i) {
            this.onString(512, 517, this.eventBuffer.getPrefixAt(i));
        }
        this.eventBuffer.popScope();
    }
    
    public void run() {
        try {
            this.runParse();
        }
        catch (Exception ex) {
            // Seen by the caller while it still waits for the root element.
            this.failure = ex;
            ex.printStackTrace();
        }
        finally {
            this.parsing = false;
        }
    }
    
    private void runParse() throws Exception {
        try {
            this.parse();
            if (this.document != null && this.document.root instanceof ElementState && ((ElementState)this.document.root).end < 0) {
                throw new XmlException(2, "3", this.document.root.name + " is not closed" + this.dispatcher.describePlace() + ".");
            }
            if (this.document != null && this.document.root == null && this.currentState == null) {
                throw new XmlException(2, "3", "The document has no root element" + this.dispatcher.describePlace() + ".");
            }
        }
        catch (XmlException ex) {
            this.resetStates(null);
            if (this.document.failOnError) {
                throw ex;
            }
        }
        catch (Exception ex2) {
            this.resetStates(null);
            throw ex2;
        }
        finally {
            if (this.loader != null) {
                this.loader.recycle(this);
            }
        }
    }
    
    /**
     * Closes the ranges of the elements a failed parse left open, so that nobody waits for them.
     */
    protected void resetStates(final XmlElement xmlElement) {
        if (xmlElement instanceof ElementState) {
            ((ElementState)xmlElement).abandon();
        }
        if (this.lastState instanceof ElementState) {
            ((ElementState)this.lastState).abandon();
        }
        if (this.document != null && this.document.root instanceof ElementState) {
            ((ElementState)this.document.root).abandon();
        }
        for (int i = 0; i < this.stack.size(); ++i) {
            final Object open = this.stack.get(i);
            if (open instanceof ElementState) {
                ((ElementState)open).abandon();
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

    protected void attachChild(final XmlElement xmlElement, final Object o) {
        xmlElement.addChild(o, this);
    }
    
    protected com.valsalia.global.BufferAllocator createAllocator() {
        if (this.stack.size() + this.depth > 3) {
            return new com.valsalia.global.ObjectList();
        }
        if (this.bufferPool == null) {
            return this.bufferPool = new com.valsalia.concurrent.BufferPool(this.context.maxCacheEntries, (this.loader == null) ? null : this.loader.workers, this.context);
        }
        return new com.valsalia.concurrent.BufferPool(this.bufferPool);
    }
    
    protected XmlElement newState(final ExternalIdentity externalIdentity, final com.valsalia.parser.Symbol symbol) {
        final int size = this.stack.size();
        if (size == 0 && this.currentState != null) {
            return this.currentState;
        }
        if (size + this.depth > 3) {
            if (this.parsing) {
                return this.lastState = new ElementState(externalIdentity, symbol);
            }
            return new XmlElement(externalIdentity);
        }
        else {
            if (this.subParser == null) {
                // Re-parses the elements of this document later, with its declarations.
                this.subParser = new XmlParser(this.loader, this.context);
                this.subParser.handlers = this.handlers;
                this.subParser.documentsByName = this.documentsByName;
                this.subParser.documentsByKindOne = this.documentsByKindOne;
                this.subParser.documentsByKindOther = this.documentsByKindOther;
                this.subParser.namespaces = this.namespaces;
            }
            final CachedItem document = new CachedItem((CachedItem)((size == 0) ? this.currentState : this.stack.get(this.stack.size() - 1)), externalIdentity, this.subParser, symbol);
            if (this.namespaces) {
                document.namespaces = this.scopeSnapshot();
            }
            this.lastState = document;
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
        if (this.snapshotVersion != this.eventBuffer.getVersion()) {
            this.snapshot = this.eventBuffer.snapshot();
            this.snapshotVersion = this.eventBuffer.getVersion();
        }
        return this.snapshot;
    }
    
    protected synchronized void parseFromState(final CachedItem currentState) throws XmlException {
        this.currentState = currentState;
        this.depth = currentState.depth();
        this.resetState();
        if (this.namespaces && currentState.namespaces != null) {
            this.eventBuffer.restore(currentState.namespaces);
        }
        try {
            try {
                CharSource charSource;
                if (currentState.owner instanceof EncodingReader) {
                    charSource = new SubReader((EncodingReader)currentState.owner, currentState.start, currentState.end);
                }
                else if (currentState.owner instanceof CharArrayReader2) {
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
            this.parse();
        }
        catch (XmlException ex) {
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
    
    static {
        forTable = com.valsalia.global.ByteConverter.decodeTable("");
        intTable = com.valsalia.global.ByteConverter.decodeTable("");
        hTable = com.valsalia.global.ByteConverter.decodeTable("");
    }
}
