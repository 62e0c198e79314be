/*
 * Holds the static context of a query as a chain of contexts, each pointing at its parent and at
 * the shared root. Namespace bindings are stored per context in two tables, one by prefix and one
 * by URI, which share a single NameValue pair. Lookups walk from the current context up to the
 * root, so the nearest binding wins. The prolog setters each accept one declaration and throw an
 * XmlException with the matching error code on a repeat. The default namespace binding buffer and
 * the set of imported module locations live on the root and are shared by the whole chain.
 */
package com.valsalia.xml;

import com.valsalia.global.HashTable;
import com.valsalia.global.ObjectList;

/**
 * Static context of a query: namespace bindings and the settings of the prolog declarations.
 */

public class StaticContext {

    public static final String XS_PREFIX = "xs";

    private static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";
    private static final String LOCAL_FUNCTIONS_NAMESPACE = "http://www.w3.org/2005/xquery-local-functions";
    private static final String FUNCTIONS_NAMESPACE = "http://www.w3.org/2005/xpath-functions";
    private static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String DATATYPES_NAMESPACE = "http://www.w3.org/2005/xpath-datatypes";
    private static final String SX_NAMESPACE = "http://www.w3.org/2008/xquery-sx-10";
    private static final String CODEPOINT_COLLATION = "http://www.w3.org/2005/xpath-functions/collation/codepoint";

    /**
     * A root context points at itself, so rootContext is never null; parentContext is null only at
     * the root.
     */
    private StaticContext rootContext;
    private StaticContext parentContext;

    /**
     * prefixBindings maps a prefix to its pair and uriBindings maps the URI to the same pair, so a
     * binding can be found from either side.
     */
    private HashTable prefixBindings;
    private HashTable uriBindings;
    /**
     * Created on the first addPreservedNamespace call; null means this context preserves no
     * namespaces.
     */
    private HashTable preservedNamespaces;

    /**
     * Mode bits for resolveQName. FLAG_NAMESPACE demands a prefix and a preserved namespace URI.
     * FLAG_PREFIX alone only demands a bound prefix, and a name without a prefix looks up the
     * default binding.
     */
    protected static final int FLAG_PREFIX = 1;
    protected static final int FLAG_NAMESPACE = 2;
    protected static final int FLAG_BOTH = FLAG_PREFIX | FLAG_NAMESPACE;

    protected boolean isModule;
    protected String moduleNamespace;

    /**
     * Prefixes declared by declareNamespace in this context, used to reject a second declaration
     * of a prefix that was bound to a predeclared namespace.
     */
    private HashTable declaredPrefixes;
    /**
     * The int modes default to 0, and their setters treat any non-zero value as already declared.
     */
    private int boundarySpace;
    private String defaultElementNamespace;
    /**
     * The prefix under which setDefaultFunctionNamespace binds the default function namespace.
     */
    private static final String FN_PREFIX = "FN";
    private String defaultFunctionNamespace;
    /**
     * Kept on the root: appendDefaultNamespaceBinding writes to rootContext's field, so one buffer
     * serves the whole chain.
     */
    protected TextBuffer defaultNamespaceBinding;
    private int orderingMode;
    private int emptyOrder;
    private int copyNamespaces;
    private String defaultCollation;
    private String baseUri;
    private HashTable schemaDocuments;
    private HashTable moduleDocuments;
    private HashTable moduleFunctions;
    private HashTable importedModules;
    private int constructionMode;
    private int revalidationMode;

    protected StaticContext getRootContext() {
        return rootContext;
    }

    protected StaticContext(StaticContext parentContext) {
        if (parentContext == null) {
            this.rootContext = this;
        } else {
            this.parentContext = parentContext;
            this.rootContext = parentContext.rootContext;
        }
        prefixBindings = new HashTable();
        uriBindings = new HashTable();
    }

    protected NameValue findPrefixBinding(String prefix) {
        // A missing prefix looks up the default namespace, which is stored under the empty prefix.
        if (prefix == null)
            prefix = "";
        NameValue binding = null;
        StaticContext current = this;
        while (binding == null && current != null) {
            binding = (NameValue) current.prefixBindings.get(prefix);
            current = current.parentContext;
        }
        // The search stops at the nearest binding, so an empty URI there hides any outer one.
        // Example: when the parent binds a to u and the child binds a to the empty string, the
        // child gets null.
        if (binding != null && (binding.value == null || binding.value.equals(""))) {
            binding = null;
        }
        return binding;
    }

    /**
     * Reverse lookup from a URI to the prefix of its nearest binding, following the same empty-URI
     * rule as findPrefixBinding.
     */
    public String findNamespaceUri(String uri) {
        NameValue binding = null;
        StaticContext current = this;
        while (binding == null && current != null) {
            binding = (NameValue) current.uriBindings.get(uri);
            current = current.parentContext;
        }
        if (binding != null && (binding.value == null || binding.value.equals(""))) {
            binding = null;
        }
        return binding != null ? binding.name : null;
    }

    protected void addNamespaceBinding(NameValue pair) throws XmlException {
        // A null name or URI is rejected before either table is written, so neither table holds a
        // partial entry.
        if (pair.name == null || pair.value == null) {
            throw new XmlException(2, "app:XQE0001", "namespace definition miss prefix or URI");
        }
        prefixBindings.put(pair.name, pair);
        uriBindings.put(pair.value, pair);
    }

    protected void bindNamespace(String prefix, String uri) throws XmlException {
        addNamespaceBinding(new NameValue(prefix, uri));
    }

    public boolean isPreservedNamespace(String uri) {
        Object preserved = null;
        StaticContext current = this;
        // Returns true as soon as any context from here to the root lists the URI.
        while (preserved == null && current != null) {
            if (current.preservedNamespaces != null &&
                    current.preservedNamespaces.containsKey(uri)) {
                return true;
            }
            current = current.parentContext;
        }
        return false;
    }

    protected void addPreservedNamespace(String uri) {
        if (preservedNamespaces == null) {
            preservedNamespaces = new HashTable();
        }
        preservedNamespaces.add(uri, uri);
    }

    protected ExternalIdentity resolveQName(String fullname, int mode) throws XmlException {
        ExternalIdentity id = new ExternalIdentity(fullname);
        // An unprefixed name is refused under FLAG_NAMESPACE; under FLAG_PREFIX alone it resolves
        // through the default namespace.
        if (id.prefix == null && (mode & FLAG_NAMESPACE) != 0) {
            throw new XmlException(2, "err:XPST0081", "QName " + fullname + " need a declared namespace");
        }
        NameValue binding = findPrefixBinding(id.prefix);
        if (binding == null) {
            throw new XmlException(2, "err:XPST0081", "Prefix of QName " + fullname + " has not been declared");
        }
        if ((mode & FLAG_NAMESPACE) != 0 && !isPreservedNamespace(binding.value)) {
            throw new XmlException(2, "err:XPST0051", "QName " + fullname + " has not been defined");
        }
        // For the XML Schema namespace only the prefix changes, to XS_PREFIX; any other binding
        // supplies both the URI and the prefix. Example: with the default namespace bound to u,
        // the name bar gets the empty prefix and namespaceUri u.
        if (binding.value.equals("http://www.w3.org/2001/XMLSchema")) {
            id.prefix = XS_PREFIX;
        } else {
            id.namespaceUri = binding.value;
            id.prefix = binding.name;
        }
        return id;
    }

    protected void declareModule(String prefix, String uri) throws XmlException {
        // An empty module namespace is rejected before any state changes.
        if (uri.length() == 0) {
            throw new XmlException(2, "err:XQST0088", "Module definitions does not allow empty namespace uri");
        }
        this.isModule = true;
        this.moduleNamespace = uri;
        bindNamespace(prefix, uri);
    }

    protected void declareNamespace(String prefix, String uri) throws XmlException {
        // The xml and xmlns prefixes and the XML namespace itself can never be declared.
        if (prefix.equals("xml") ||
                prefix.equals("xmlns") ||
                uri.equals(XML_NAMESPACE)) {
            throw new XmlException(2, "err:XQST0070", "xml can't be declared as namespace name");
        }
        // Only the predeclared namespaces may be redeclared
        NameValue binding = findPrefixBinding(prefix);
        if (binding == null || binding.value.equals(LOCAL_FUNCTIONS_NAMESPACE)
                || binding.value.equals(FUNCTIONS_NAMESPACE)
                || binding.value.equals("http://www.w3.org/2001/XMLSchema")
                || binding.value.equals(XSI_NAMESPACE)
                || binding.value.equals(DATATYPES_NAMESPACE)
                ) {
            // The first declaration creates the table and needs no check. Example: declaring xs
            // while it is bound to the XML Schema namespace succeeds once. A second xs declaration
            // in this context fails with XQST0033, even if it names a predeclared URI again.
            if (declaredPrefixes == null)
                declaredPrefixes = new HashTable();
            else if (declaredPrefixes.containsKey(prefix)) {
                throw new XmlException(2, "err:XQST0033", "Namespace " + prefix + " declared more than one time");
            }
            bindNamespace(prefix, uri);
            declaredPrefixes.put(prefix, prefix);
        } else
            throw new XmlException(2, "err:XQST0033", "Namespace " + prefix + " declared more than one time");
    }

    protected void setBoundarySpace(int value) throws XmlException {
        if (boundarySpace != 0) {
            throw new XmlException(2, "err:XQST0068", "Allow only one boundary-space declaration");
        }
        boundarySpace = value;
    }

    protected void setDefaultElementNamespace(String uri) throws XmlException {
        if (defaultElementNamespace != null) {
            throw new XmlException(2, "err:XQST0066", "Allow only one default element namespace declaration");
        }
        // An empty URI is accepted but binds nothing and leaves the field null, so a later
        // declaration is not treated as a repeat.
        if (uri.length() > 0) {
            bindNamespace("", uri);
            defaultElementNamespace = uri;
        }
    }

    protected void setDefaultFunctionNamespace(String uri) throws XmlException {
        if (defaultFunctionNamespace != null) {
            throw new XmlException(2, "err:XQST0066", "Allow only one default function namespace declaration");
        }
        if (uri.length() > 0) {
            // Unlike the element namespace, the function namespace is bound under the fixed FN
            // prefix and may not be empty.
            bindNamespace(FN_PREFIX, uri);
            defaultFunctionNamespace = uri;
        } else {
            throw new XmlException(2, "err:XQST0060", "Default function namespace URI can't be empty");
        }
    }

    protected void appendDefaultNamespaceBinding(TextBuffer buffer) throws XmlException {
        // The first buffer is kept as it is and later ones are merged into it, all on the root.
        if (rootContext.defaultNamespaceBinding == null) {
            rootContext.defaultNamespaceBinding = buffer;
        } else {
            rootContext.defaultNamespaceBinding.mergeFrom(buffer);
        }
    }

    protected void setOrderingMode(int value) throws XmlException {
        if (orderingMode != 0) {
            throw new XmlException(2, "err:XQST0065", "Allow only one ordering mode declaration");
        }
        orderingMode = value;
    }

    protected void setEmptyOrder(int value) throws XmlException {
        if (emptyOrder != 0) {
            throw new XmlException(2, "err:XQST0069", "Allow only one default order empty declaration");
        }
        emptyOrder = value;
    }

    protected void setCopyNamespaces(int value) throws XmlException {
        if (copyNamespaces != 0) {
            throw new XmlException(2, "err:XQST0055", "Allow only one default copy-namespaces declaration");
        }
        copyNamespaces = value;
    }

    protected void setDefaultCollation(String uri) throws XmlException {
        if (defaultCollation != null) {
            throw new XmlException(2, "err:FOCH0002", "Allow only one default function namespace declaration");
        }
        // Resolution happens before the checks, so setBaseUri must run first for a relative
        // collation URI to be based on it. Only the codepoint collation is then accepted.
        uri = resolveAgainstBaseUri(uri);
        if (uri.length() > 0) {
            if (uri.equals(CODEPOINT_COLLATION)) {
                defaultCollation = uri;
            } else {
                throw new XmlException(2, "err:FOCH0002", "collation " + uri + " doesn't be supported now");
            }
        } else {
            throw new XmlException(2, "err:FOCH0002", "Default collation URI can't be empty");
        }
    }

    protected void setBaseUri(String uri) throws XmlException {
        if (baseUri != null) {
            throw new XmlException(2, "err:XQST0032", "Allow only one base uri declaration");
        }
        // The base URI is stored with its whitespace normalised; resolveAgainstBaseUri and
        // importModule later read it.
        baseUri = XmlUtils.normalizeSpace(uri);
    }

    private String resolveAgainstBaseUri(String url) {
        // Resolution is plain concatenation: with base x/ and relative c the result is x/c, and no
        // separator is added between the two.
        if (baseUri != null && !XmlUtils.isAbsolute2(url)) {
            url = baseUri + url;
        }
        return url;
    }

    protected void importSchema(String ns, String uri, ObjectList locations) throws XmlException {
        if (ns != null && (ns.equals("xml") || ns.equals("xmlns"))) {
            throw new XmlException(2, "err:XQST0070", ns + " can't be specified as  namespace prefix  for schema import");
        }
        if (uri.length() == 0) {
            throw new XmlException(2, "err:XQST0057", "The first URILiteral in a schema import can't be empty");
        }
        if (ns == null) {
            setDefaultElementNamespace(uri);
        }
        throw new XmlException(2, "err:XPST0009", "import schema doesn't be supported now");
    }

    private ObjectList findSchemaDocuments(String uri) {
        // The parent is consulted only when this context has no table at all; a table that lacks
        // the URI yields null.
        if (schemaDocuments == null) {
            if (parentContext != null) {
                return parentContext.findSchemaDocuments(uri);
            }
            return null;
        }
        return (ObjectList) schemaDocuments.get(uri);
    }

    private void addSchemaDocuments(String namespace, ObjectList documents) {
        if (documents != null) {
            ObjectList existings = null;
            if (schemaDocuments == null) {
                schemaDocuments = new HashTable();
            } else {
                existings = (ObjectList) schemaDocuments.get(namespace);
            }
            if (schemaDocuments == null) {
                existings = new ObjectList();
            }
            existings.addAllFrom(documents);
        }
    }

    private ObjectList getModuleFunctions(String uri) {
        // null when no module functions were recorded in this context.
        if (moduleFunctions == null) {
            return null;
        }
        return (ObjectList) moduleFunctions.get(uri);
    }

    protected void importModule(String prefix, String uri, ObjectList locations) throws XmlException {
        if (prefix != null && (prefix.equals("xml") || prefix.equals("xmlns"))) {
            throw new XmlException(2, "err:XQST0070", prefix + " can't be specified as  namespace prefix  for module import");
        }
        if (uri.length() == 0) {
            throw new XmlException(2, "err:XQST0088", "The first URILiteral in a module import can't be empty");
        } else if (uriBindings.containsKey(uri)) {
            throw new XmlException(2, "err:XQST0047", "namespace with " + uri + " has already been imported");
        }
        if (prefix != null) {
            bindNamespace(prefix, uri);
        }

        ObjectList hints = locations;
        // Without location hints, the root's schema documents for the URI are used instead.
        if (hints == null) {
            hints = rootContext.findSchemaDocuments(uri);
        }
        if (hints == null) {
            ObjectList functions = getModuleFunctions(uri);
            for (int i = 0; functions != null && i < functions.size(); i++) {
                Placeholder function = (Placeholder) functions.get(i);
            }
        } else {
            String location;
            for (int i = 0; i < hints.size(); i++) {
                location = (String) hints.get(i);
                // A location seen before means the module imports form a cycle
                if (rootContext.importedModules == null) {
                    // The location table lives on the root, so it spans every import of the query.
                    // Any location met a second time counts as a cycle, and the table is reset to
                    // null before throwing.
                    rootContext.importedModules = new HashTable();
                } else if (rootContext.importedModules.containsKey(location)) {
                    rootContext.importedModules = null;
                    throw new XmlException(2, "err:XQST0073", "import module has a cycle error on " + location);
                }
                rootContext.importedModules.put(location, location);
                try {
                    // Each location must resolve against the base URI; a failure is rethrown under
                    // XQST0059 with the original message.
                    XmlUtils.resolveBaseUri(baseUri, location);
                } catch (XmlException e) {
                    throw new XmlException(2, "err:XQST0059", e.getMessage());
                }
            }
        }
    }

    protected void setConstructionMode(int value) throws XmlException {
        if (constructionMode != 0) {
            throw new XmlException(2, "err:XQST0067", "Allow only one default construction declaration");
        }
        constructionMode = value;
    }

    protected ExternalIdentity validateQName(String name) throws XmlException {
        // Throws when the name's prefix has no binding; the resolved identity itself is not
        // returned.
        resolveQName(name, FLAG_PREFIX);
        return null;
    }

    protected void setRevalidationMode(int value) throws XmlException {
        if (revalidationMode != 0) {
            throw new XmlException(2, "err:XUST0003", "Allow only one revalidate declaration");
        }
        // Values 1, 2 and 3 are each refused with XUST0026 and are not stored; any other value is
        // kept.
        if (value == 1) {
            throw new XmlException(2, "err:XUST0026", "declare revalidation strict doesn't be supported now");
        } else if (value == 2) {
            throw new XmlException(2, "err:XUST0026", "declare revalidation lax doesn't be supported now");
        } else if (value == 3) {
            throw new XmlException(2, "err:XUST0026", "declare revalidation skip doesn't be supported now");
        }
        revalidationMode = value;
    }

}
