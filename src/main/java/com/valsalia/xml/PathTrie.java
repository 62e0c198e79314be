package com.valsalia.xml;

import com.valsalia.global.ArrayUtil;
import com.valsalia.global.HashTable;
import com.valsalia.global.ObjectList;
import com.valsalia.global.ValueConverter;

/**
 * Indexes path segments by full path and by nested per-step tables. Attribute paths go in newTrie
 * and others in plainTrie, each mapping to the segment's position.
 */
public class PathTrie
{
	public String name;

	public NodePath[] segments;

	public HashTable plainTrie;

	public HashTable newTrie;

	public boolean caseSensitive;

	protected PathTrie(String name, ObjectList segs, boolean isCaseSensitive)
	{
		this.name = name;
		this.caseSensitive = isCaseSensitive;
		rebuild(segs);
	}

	private void rebuild(ObjectList segs)
	{
		this.segments = new NodePath[segs.size()];
		segs.copyInto(this.segments);

		// The tables' flag means ignore case.
		this.plainTrie = new HashTable(32, !caseSensitive);
		this.newTrie = new HashTable(32, !caseSensitive);

		int c = 0;
		NodePath path;
		HashTable trie;
		while (c < segments.length)
		{
			path = segments[c];
			// Attribute and non-attribute paths live in separate tries, so equal paths of
			// different kinds do not collide.
			trie = path.isAttribute ? newTrie : plainTrie;

			insertStep(trie, trie, path, c, 0, caseSensitive);
			++c;
		}
	}

	private static void insertStep(HashTable defaultTrie,
			HashTable containerTrie, NodePath path, int nodeNameIndex,
			int startIndex,
			boolean isCaseSensitive)
	{
		// The full path is keyed in the top-level table directly for constant-time lookup.
		if (startIndex == 0)
		{
			// Insert prefix index
			defaultTrie.put(path.path, ValueConverter.intObject(nodeNameIndex));
		}

		if (startIndex == path.segments.length - 1)
		{
			// Insert leaf index
			containerTrie.put(path.segments[startIndex],
					ValueConverter.intObject(nodeNameIndex));
		}
		else 
		{
			// Each intermediate prefix is also keyed in the top-level table, so shared prefixes
			// reuse one sub-table.
			// The path of the element the step leads to (no '@': it is not the attribute).
			String prefix = NodePath.joinPath(path.segments, startIndex + 1,
					null, false);
			HashTable subTrie;
			Object prefixT = defaultTrie.get(prefix);
			if (prefixT == null)
			{
				subTrie = new HashTable(16, !isCaseSensitive);
				defaultTrie.put(prefix, subTrie);
				if (defaultTrie != containerTrie)
				{
					containerTrie.put(path.segments[startIndex], subTrie);
				}
			}
			else 
			{
				subTrie = (HashTable) prefixT;
			}

			insertStep(defaultTrie, subTrie, path, nodeNameIndex, startIndex + 1,
					isCaseSensitive);
		}
	}

	private static void deleteStep(HashTable defaultTrie,
			HashTable containerTrie, NodePath path, int startIndex)
	{
		if (startIndex == 0)
		{
			defaultTrie.remove(path.path);
		}

		if (startIndex == path.segments.length - 1)
		{
			containerTrie.remove(path.segments[startIndex]);
		}
		else 
		{
			// The path of the element the step leads to (no '@': it is not the attribute).
			String prefix = NodePath.joinPath(path.segments, startIndex + 1,
					null, false);
			Object prefixT = defaultTrie.get(prefix);
			if (prefixT == null)
			{
				// This path don't exist
			}
			else 
			{
				HashTable subTrie = (HashTable) prefixT;
				deleteStep(defaultTrie, subTrie, path, startIndex + 1);

				// if the trie is empty, delete the prefix from default trie and unlink it from its parent
				if (subTrie.size() == 0)
				{
					defaultTrie.remove(prefix);

					if (defaultTrie != containerTrie)
						containerTrie.remove(path.segments[startIndex]);
				}
			}
		}
	}

	public void replaceSteps(int[] columnIndex, String[] names)
	{
		for (int i = 0; i < columnIndex.length; ++i)
		{
			// Delete old step
			HashTable trie = segments[columnIndex[i]].isAttribute ? newTrie
					: plainTrie;

			deleteStep(trie, trie, segments[columnIndex[i]], 0);

			// Repeats the top-level removal already done at step 0 by deleteStep; it is harmless
			// because removal is idempotent.
			if (segments[columnIndex[i]].isAttribute)
				newTrie.remove(segments[columnIndex[i]].path);
			else 
				plainTrie.remove(segments[columnIndex[i]].path);

			// Add new
			NodePath path = new NodePath(names[i]);
			segments[columnIndex[i]] = path;

			trie = path.isAttribute ? newTrie : plainTrie;

			// The replacement keeps the same column index, so existing indexes stay stable.
			insertStep(trie, trie, path, columnIndex[i], 0, this.caseSensitive);
		}
	}

	public void retainSteps(boolean[] columnIndex)
	{
		ObjectList segs = new ObjectList();

		for (int i = 0; i < columnIndex.length; ++i)
		{
			// A true flag marks a column to drop, and retained columns are renumbered from 0 by
			// rebuild.
			if (!columnIndex[i])
				segs.add(segments[i]);
		}

		this.rebuild(segs);
	}

	public NodePath appendStep(String s)
	{
		int c2 = segments.length;
		// The new step takes the next index, and existing indices are unchanged.
		segments = (NodePath[]) ArrayUtil.copyArrayRange((Object) segments, 0, c2, c2 + 1);

		NodePath result = new NodePath(s);
		segments[c2] = result;

		HashTable storage = result.isAttribute ? newTrie : plainTrie;

		insertStep(storage, storage, result, c2, 0, this.caseSensitive);

		return result;
	}

}
