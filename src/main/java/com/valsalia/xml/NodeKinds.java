/*
 * Integer codes, each equal to the number in its name, from 0 to 67 with no gaps. The node classes
 * use them both as component kinds passed to the SchemaComponent constructor and as attribute
 * selectors in setStringAttribute and setIntAttribute.
 */
package com.valsalia.xml;

/**
 * As static final int literals these are compile-time constants inlined into every switch that
 * uses them, so a changed value only takes effect in recompiled callers.
 */
public class NodeKinds
{
	public final static int KIND_0 = 0;

	public final static int KIND_1 = 1;

	/**
	 * KIND_2 plays both roles: the text attribute in setStringAttribute and an accepted child kind
	 * in GroupNode.addChild, so its meaning depends on which switch reads it.
	 */
	public final static int KIND_2 = 2;

	public final static int KIND_3 = 3;

	public final static int KIND_4 = 4;

	public final static int KIND_5 = 5;

	public final static int KIND_6 = 6;

	public final static int KIND_7 = 7;

	public final static int KIND_8 = 8;

	public final static int KIND_9 = 9;

	public final static int KIND_10 = 10;

	public final static int KIND_11 = 11;

	public final static int KIND_12 = 12;

	public final static int KIND_13 = 13;

	public final static int KIND_14 = 14;

	public final static int KIND_15 = 15;

	public final static int KIND_16 = 16;

	public final static int KIND_17 = 17;

	public final static int KIND_18 = 18;

	public final static int KIND_19 = 19;
	public final static int KIND_20 = 20;
	public final static int KIND_21 = 21;
	public final static int KIND_22 = 22;
	/**
	 * Values must stay distinct: GroupNode.addChild lists KIND_23, 26, 3, 1, 22, 8, 9 and 2 as
	 * labels of one switch, and equal labels would not compile.
	 */
	public final static int KIND_23 = 23;
	public final static int KIND_24 = 24;
	public final static int KIND_25 = 25;
	public final static int KIND_26 = 26;
	public final static int KIND_27 = 27;
	public final static int KIND_28 = 28;
	public final static int KIND_29 = 29;
	public final static int KIND_30 = 30;

	public final static int KIND_31 = 31; 

	public final static int KIND_32 = 32;

	public final static int KIND_33 = 33;

	public final static int KIND_34 = 34;

	public final static int KIND_35 = 35;

	public final static int KIND_36 = 36;

	public final static int KIND_37 = 37;

	public final static int KIND_38 = 38;

	public final static int KIND_39 = 39;

	public final static int KIND_40 = 40;

	public final static int KIND_41 = 41;

	public final static int KIND_42 = 42;
	public final static int KIND_43 = 43;
	public final static int KIND_44 = 44;
	public final static int KIND_45 = 45;

	public final static int KIND_46 = 46;
	public final static int KIND_47 = 47;
	public final static int KIND_48 = 48;
	public final static int KIND_49 = 49;
	public final static int KIND_50 = 50;
	public final static int KIND_51 = 51;

	public final static int KIND_52 = 52;
	public final static int KIND_53 = 53;
	public final static int KIND_54 = 54;
	public final static int KIND_55 = 55;
	public final static int KIND_56 = 56;
	public final static int KIND_57 = 57;

	public final static int KIND_58 = 58;

	public final static int KIND_59 = 59;

	public final static int KIND_60 = 60;

	public final static int KIND_61 = 61;

	public final static int KIND_62 = 62;

	public final static int KIND_63 = 63;

	public final static int KIND_64 = 64;
	public final static int KIND_65 = 65;
	public final static int KIND_66 = 66;

	public final static int KIND_67 = 67;

}
