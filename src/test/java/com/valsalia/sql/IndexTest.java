package com.valsalia.sql;

import static org.junit.Assert.assertEquals;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.expr.BinaryOperation;
import com.valsalia.global.ByteConverter;
import com.valsalia.global.IntList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/**
 * B-tree indexes in temporary files: IndexBuilder's index file of IndexNode2 pages, and the
 * compact IndexNode pages of a BTreeFile. Keys go in out of order and in numbers that split pages.
 */
public class IndexTest {

	private static final int KEYS = 2000;

	/** Key i: the 8 bytes of 10 * i, so that 10 * i + 5 is a key missing between two others. */
	private static byte[] key(long n) {
		return ByteConverter.toBytes(n);
	}

	private static List<Integer> shuffled() {
		List<Integer> ids = new ArrayList<>();
		for (int i = 1; i <= KEYS; i++)
			ids.add(i);
		Collections.shuffle(ids, new Random(7));
		return ids;
	}

	private static IndexBuilder build() throws Exception {
		IndexBuilder builder = new IndexBuilder(1, "test", new byte[8], new CacheSettings(0, null, null, null));
		builder.buildIndex("UTF-8");
		return builder;
	}

	@Test
	public void indexFileOfIndexBuilder() throws Exception {
		IndexNode2 root = build().index.rootNode;
		for (int i : shuffled())
			root.insert(new byte[][] { key(10L * i), key(10L * i) }, i);
		for (int i = 1; i <= KEYS; i++)
			assertEquals(i, root.find(new byte[][] { key(10L * i), key(10L * i) }));
		assertEquals(0, root.find(new byte[][] { key(10L * 500 + 5), key(10L * 500 + 5) }));
		IntList rows = new IntList();
		root.scan(rows::add, new BinaryOperation(41, null, null), new byte[][] { key(1000), key(1000), key(1995), key(1995) });
		assertEquals(100, rows.size());
		for (int i = 0; i < rows.size(); i++)
			assertEquals(100 + i, rows.get(i));
	}

	@Test
	public void compactPagesOfBTreeFile() throws Exception {
		BTreeFile tree = new BTreeFile(build().index.storage(), 0, 0, "UTF-8");
		tree.clear();
		for (int i : shuffled())
			tree.addKey(key(10L * i), i, "UTF-8");
		IndexNode root = new IndexNode(tree);
		for (int i = 1; i <= KEYS; i++)
			assertEquals(i, root.findRecord(new byte[][] { key(10L * i), key(10L * i) }));
		assertEquals(0, root.findRecord(new byte[][] { key(10L * 500 + 5), key(10L * 500 + 5) }));
		IntList rows = new IntList();
		root.scanRange(rows::add, new BinaryOperation(41, null, null), new byte[][] { key(1000), key(1000), key(1995), key(1995) });
		assertEquals(100, rows.size());
		for (int i = 0; i < rows.size(); i++)
			assertEquals(100 + i, rows.get(i));
	}
}
