package com.valsalia.xml;

import com.valsalia.global.IntStack;
import com.valsalia.global.ObjectStack;

/**
 * Tracks in-scope prefix bindings as a flat stack, plus a default namespace that is saved and
 * restored by element depth.
 */
public class NamespaceStack
{
	public static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";

	// Stack of (prefix, uri)
	private String[] prefixes = new String[20];

	private String[] uris = new String[20];

	private int top;

	// Default namespace
	private String defaultUri;

	private ObjectStack defaultUriStack = new ObjectStack(20);

	// Declared count in current scope
	private int pendingCount;

	private IntStack countStack = new IntStack(20);

	// Depth of current scope
	private int depth;

	private IntStack depthStack = new IntStack(20);

	// Counts the changes of the bindings in scope
	private int version;

	public NamespaceStack()
	{
		reset();
	}

	public void reset()
	{
		defaultUriStack.clear();
		countStack.clear();
		depthStack.clear();
		this.top = -1;
		this.defaultUri = "";
		this.pendingCount = 0;
		this.depth = 0;
		++version;
	}

	/**
	 * Changes whenever the bindings in scope change.
	 */
	public int getVersion()
	{
		return version;
	}

	/**
	 * The bindings in scope as pairs prefix, uri, the default namespace under the prefix "".
	 */
	public String[] snapshot()
	{
		int n = top + 1;
		boolean hasDefault = defaultUri.length() != 0;
		String[] pairs = new String[2 * (n + (hasDefault ? 1 : 0))];
		int k = 0;
		for (int i = 0; i < n; ++i)
		{
			pairs[k++] = prefixes[i];
			pairs[k++] = uris[i];
		}
		if (hasDefault)
		{
			pairs[k++] = "";
			pairs[k++] = defaultUri;
		}
		return pairs;
	}

	/**
	 * Puts bindings taken by snapshot in scope below everything declared later: they are never
	 * popped.
	 */
	public void restore(String[] pairs)
	{
		for (int k = 0; k + 1 < pairs.length; k += 2)
		{
			if (pairs[k].length() == 0)
			{
				defaultUri = pairs[k + 1];
				continue;
			}
			++top;
			ensureCapacity();
			prefixes[top] = pairs[k];
			uris[top] = pairs[k + 1];
		}
		++version;
	}

	private void ensureCapacity()
	{
		// Both arrays grow together and are always the same length, doubling from 20 to 40,
		// and so on.
		if (top >= prefixes.length)
		{
			int newlen = prefixes.length * 2;
			String[] tmp1 = new String[newlen];
			String[] tmp2 = new String[newlen];
			System.arraycopy(prefixes, 0, tmp1, 0, prefixes.length);
			System.arraycopy(uris, 0, tmp2, 0, uris.length);
			prefixes = tmp1;
			uris = tmp2;
		}
	}

	// When an element start been seen
	public void pushScope()
	{
		++depth;
		countStack.push(pendingCount);
		pendingCount = 0;
	}

	// When an element end been seen and namespace scope is changed
	public void popScope()
	{
		// Depth reaches zero only at the element that redeclared the default namespace, so closing
		// it restores the outer default and its depth counter.
		if (depth <= 0)
		{
			depth = depthStack.pop();
			defaultUri = (String) defaultUriStack.pop();
		}
		else 
		{
			--depth;
		}

		// Drops exactly the bindings this element declared; pendingCount then reverts to the
		// enclosing element's count.
		top -= pendingCount;
		++version;
		pendingCount = countStack.pop();
	}

	public void declarePrefix(String prefix, String uri)
	{
		if (prefix.length() == 0)
		{
			// The element's own pushScope already raised depth, so undo it before saving; the new
			// default then counts from depth 0 at this element.
			--depth;
			depthStack.push(depth);
			defaultUriStack.push(defaultUri);
			depth = 0;
			defaultUri = uri;
			++version;
		}
		else 
		{
			// Try to replace
			for (int i = 0; i < pendingCount; )
			{
				if (prefix.equals(prefixes[top - i]))
				{
					uris[top - i] = uri;
					++version;
					return;
				}

				++i;
			}

			++top;
			++pendingCount;
			ensureCapacity();

			prefixes[top] = prefix;
			uris[top] = uri;
			++version;
		}
	}

	public String[] processName(String qname, String[] nsdata, boolean isAttribute)
	{
		String uri;
		String localName;

		// Only the first colon splits prefix from local name; "a:b:c" gives prefix "a" and local
		// name "b:c".
		int col = qname.indexOf(':');
		nsdata[2] = qname;
		if (col < 0)
		{
			nsdata[1] = qname;
			// Unprefixed attributes never take the default namespace; only elements do.
			if (isAttribute)
				uri = "";
			else 
				uri = defaultUri;
		}
		else 
		{
			// Prefixed name
			String prefix = qname.substring(0, col);
			localName = qname.substring(col + 1);
			nsdata[1] = localName;
			uri = getUriForPrefix(prefix);
			nsdata[0] = uri;
			// An unbound prefix resolves to "" and yields null instead of nsdata; nsdata[0] and
			// [1] are still overwritten.
			if (uri.length() == 0)
				return null;
		}

		nsdata[0] = uri;

		return nsdata;
	}

	public String getDefaultUri()
	{
		return defaultUri;
	}

	// Get uri for the specified prefix
	// return "" if prefix not found, else return the uri
	// If the prefix is null or "", return the uri of the default namespace
	public String getUriForPrefix(String prefix)
	{
		if (prefix == null || prefix.length() == 0)
			return defaultUri;

		if (prefix.equals("xml"))
			return XML_NAMESPACE;

		if (prefix.equals("xmlns"))
			return ExternalIdentity.XMLNS_NAMESPACE;

		// Searches from the newest binding down, so inner declarations shadow outer ones.
		for (int i = top; i >= 0; --i)
		{
			if (prefix.equals(prefixes[i]))
				return uris[i];
		}

		return "";
	}

	// Get all declarations that belong to this element
	// (use getPrefixAt and getUriAt to retrive the result)
	public int getDeclaredCount()
	{
		// A default-namespace declaration on this element adds one extra entry, served at index
		// pendingCount.
		int count = pendingCount + ((depth == 0 && defaultUri.length() != 0) ? 1 : 0);
		return count;
	}

	// Get prefix at specified position
	public String getPrefixAt(int i)
	{
		if (i == pendingCount && depth == 0 && defaultUri.length() != 0)
			return "";

		// Index 0 is the most recently declared prefix.
		return prefixes[top - i];
	}

	// Get uri at specified position
	public String getUriAt(int i)
	{
		if (i == pendingCount && depth == 0 && defaultUri.length() != 0)
			return defaultUri;

		return uris[top - i];
	}

}
