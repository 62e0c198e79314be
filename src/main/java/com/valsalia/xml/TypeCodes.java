/*
 * Declares 78 public int constants, typeCode0 to typeCode77, each equal to its own suffix, so the
 * values run without gaps from 0 to 77. Being compile-time constants, they are copied into the
 * classes that use them, and changing one takes recompiling those classes.
 */
package com.valsalia.xml;

/**
 * data type codes
 */

public class TypeCodes {
    /**
     * The lowest code is 0, so an int field that was never assigned already equals typeCode0.
     */
    public static final int typeCode0 = 0;

    public static final int typeCode1 = 1;

    public static final int typeCode2 = 2;

    public static final int typeCode3 = 3;

    public static final int typeCode4 = 4;

    public static final int typeCode5 = 5;

    public static final int typeCode6 = 6;

    public static final int typeCode7 = 7;

    public static final int typeCode8 = 8;

    public static final int typeCode9 = 9;

    public static final int typeCode10 = 10;

    public static final int typeCode11 = 11;

    public static final int typeCode12 = 12;

    public static final int typeCode13 = 13;

    public static final int typeCode14 = 14;

    public static final int typeCode15 = 15;

    public static final int typeCode16 = 16;

    public static final int typeCode17 = 17;

    public static final int typeCode18 = 18;

    public static final int typeCode19 = 19;

    public static final int typeCode20 = 20;

    public static final int typeCode21 = 21;

    public static final int typeCode22 = 22;

    public static final int typeCode23 = 23;

    public static final int typeCode24 = 24;

    public static final int typeCode25 = 25;

    public static final int typeCode26 = 26;

    public static final int typeCode27 = 27;

    public static final int typeCode28 = 28;

    public static final int typeCode29 = 29;

    public static final int typeCode30 = 30;

    public static final int typeCode31 = 31;

    public static final int typeCode32 = 32;

    public static final int typeCode33 = 33;

    public static final int typeCode34 = 34;

    public static final int typeCode35 = 35;

    public static final int typeCode36 = 36;

    public static final int typeCode37 = 37;

    public static final int typeCode38 = 38;

    public static final int typeCode39 = 39;

    public static final int typeCode40 = 40;

    public static final int typeCode41 = 41;

    public static final int typeCode42 = 42;

    public static final int typeCode43 = 43;

    public static final int typeCode44 = 44;

    public static final int typeCode45 = 45;

    public static final int typeCode46 = 46;

    public static final int typeCode47 = 47;

    public static final int typeCode48 = 48;

    public static final int typeCode49 = 49;

    public static final int typeCode50 = 50;

    public static final int typeCode51 = 51;

    public static final int typeCode52 = 52;

    public static final int typeCode53 = 53;

    public static final int typeCode54 = 54;

    public static final int typeCode55 = 55;

    public static final int typeCode56 = 56;

    public static final int typeCode57 = 57;

    public static final int typeCode58 = 58;

    public static final int typeCode59 = 59;

    public static final int typeCode60 = 60;

    public static final int typeCode61 = 61;

    public static final int typeCode62 = 62;

    public static final int typeCode63 = 63;

    public static final int typeCode64 = 64;

    public static final int typeCode65 = 65;

    public static final int typeCode66 = 66;

    public static final int typeCode67 = 67;

    public static final int typeCode68 = 68;

    public static final int typeCode69 = 69;

    public static final int typeCode70 = 70;

    public static final int typeCode71 = 71;

    public static final int typeCode72 = 72;

    public static final int typeCode73 = 73;

    public static final int typeCode74 = 74;

    public static final int typeCode75 = 75;

    public static final int typeCode76 = 76;

    /**
     * The highest code, so a table indexed by these codes needs 78 slots to include it.
     */
    public static final int typeCode77 = 77;
}
