package com.valsalia.codec;

import static org.junit.Assert.*;

import org.junit.Test;

public class StringUtilTest {

	@Test
	public void likeMatchWildcards() {
		assertTrue(StringUtil.likeMatch("abc", "a%c"));
		assertTrue(StringUtil.likeMatch("ac", "a%c")); // % matches nothing too
		assertFalse(StringUtil.likeMatch("abd", "a%c"));
		assertTrue(StringUtil.likeMatch("abc", "a_c"));
		assertFalse(StringUtil.likeMatch("ac", "a_c")); // _ needs exactly one char
		assertTrue(StringUtil.likeMatch("", "%"));
		assertTrue(StringUtil.likeMatch("abc", "%%"));
		assertTrue(StringUtil.likeMatch("xaybzc", "%a%b%c"));
		assertFalse(StringUtil.likeMatch("xaybz", "%a%b%c"));
		assertTrue(StringUtil.likeMatch("abcabc", "%bc")); // backtracks past the first "bc"
	}

	@Test
	public void likeMatchLiteralsNeedTheWholeInput() {
		assertTrue(StringUtil.likeMatch("abc", "abc"));
		assertFalse(StringUtil.likeMatch("abcd", "abc")); // trailing input
		assertFalse(StringUtil.likeMatch("abc", "abcd"));
		assertFalse(StringUtil.likeMatch("ABC", "abc")); // case-sensitive
		assertTrue(StringUtil.likeMatch("", ""));
		assertFalse(StringUtil.likeMatch("a", ""));
	}
}
