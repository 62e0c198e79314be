/*
 * Holds a slash-separated node path both as a string and as an array of segments, with a flag set
 * when the last segment names an attribute through a leading "@". A path is built either by
 * splitting a string or by appending a name to parent segments.
 */
package com.valsalia.xml;

import com.valsalia.global.ArrayUtil;
import com.valsalia.codec.StringUtil;

public class NodePath {

	public String path;
	/**
	 * A sequence of names leading to each node, identifies the node's ancestors.
	 */
	public String[] segments;
	/** Last path segment is an attribute. */
	public boolean isAttribute;

	public int index = -1;
	
	public int tag = -80298029;
	
	protected static final String joinPath(String[] path, String appendPath, boolean appendAtSign) {
		return joinPath(path,(path==null)?0:path.length,appendPath,appendAtSign);
	}
	
	protected static final String joinPath(String[] path,int depth, String appendPath, boolean appendAtSign) {
		StringBuffer sb;
		int k;
		if (path == null) {
			// With no parent segments the result is only the name, with "@" in front for an
			// attribute.
			return appendAtSign? ("@" + appendPath) : appendPath ;
		}
		if (appendPath == null ){
			--depth;
			appendPath = path[depth];
		}
		sb = new StringBuffer();
		for (k = 0; k < depth; ++k) {
			sb.append(path[k]);
			sb.append('/');
		}
		if (appendAtSign &&  appendPath != null) {
			sb.append('@');
		}
		sb.append(appendPath);
		return sb.toString();
	}

	public int kind;

	 public NodePath(String path) {
		this.path = path;
		this.segments = StringUtil.splitString(path, '/');
		// get the last path name
		String lastPathName = this.segments[this.segments.length - 1];
		if (lastPathName.length() > 0 && lastPathName.charAt(0) == '@') {
			this.isAttribute = true;
			// The stored segment drops the "@", so "x/@id" gives segments x and id with
			// isAttribute set, while path keeps the original string.
			this.segments[this.segments.length - 1] = lastPathName.substring(1);
		} else
			this.isAttribute = false;
	}

	protected NodePath(String[] parentSegments, String name, boolean isAttr) {
		this.path = joinPath(parentSegments, name, isAttr);
		if (parentSegments == null) {
			this.segments = new String[] { name };
		} else {
			// Copies the parent segments into an array one slot longer and puts the name in the
			// last slot.
			this.segments = (String[]) ArrayUtil.copyArrayRange((Object) parentSegments, 0, parentSegments.length,
					parentSegments.length + 1);
			this.segments[parentSegments.length] = name;
		}
		this.isAttribute = isAttr;
	}
}
