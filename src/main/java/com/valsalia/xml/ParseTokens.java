/*
 * Holds protected compile-time constants for use within the package and by subclasses: a gapless
 * run of tokens from 8001 to 8027, then 8101, 8111 and 8112, plus two short strings. Their values
 * are copied into the code that reads them, so changing one takes recompiling its users.
 */
package com.valsalia.xml;

/**
 * constants
 */

public class ParseTokens {
    /*
    * tokens
    */
    protected static final int token8001 = 8001;

    protected static final int token8002 = 8002;

    protected static final int token8003 = 8003;

    protected static final int token8004 = 8004;

    protected static final int token8005 = 8005;

    protected static final int token8006 = 8006;

    protected static final int token8007 = 8007;

    protected static final int token8008 = 8008;

    protected static final int token8009 = 8009;

    protected static final int token8010 = 8010;

    protected static final int token8011 = 8011;

    protected static final int token8012 = 8012;

    protected static final int token8013 = 8013;

    protected static final int token8014 = 8014;

    protected static final int token8015 = 8015;

    protected static final int token8016 = 8016;

    protected static final int token8017 = 8017;

    protected static final int token8018 = 8018;

    protected static final int token8019 = 8019;

    protected static final int token8020 = 8020;

    protected static final int token8021 = 8021;

    protected static final int token8022 = 8022;

    protected static final int token8023 = 8023;

    protected static final int token8024 = 8024;

    protected static final int token8025 = 8025;

    protected static final int token8026 = 8026;

    protected static final int token8027 = 8027;

    /**
     * The run breaks after 8027; 8101, 8111 and 8112 stand apart, so a range check over 8001 to
     * 8027 does not cover them.
     */
    protected static final int token8101 = 8101;

    protected static final int token8111 = 8111;

    protected static final int token8112 = 8112;

    /*
    * special strings
    */
    protected static final String wildcardText = "*";

    /**
     * A compile-time constant string, so it is interned and is the same object as any "0" literal.
     */
    protected static final String zeroText = "0";
}
