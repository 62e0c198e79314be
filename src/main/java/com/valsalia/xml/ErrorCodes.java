/*
 * Collects integer codes as static final constants: a protected block that only the package and
 * subclasses can see, then a public block, starting at code0, that any code can use. Each one is a
 * compile-time constant, so its value is copied into every class that reads it, and changing a
 * value takes recompiling those classes. Many names share a value, among them the letter-suffixed
 * copies such as code44b, so a value met at run time cannot be mapped back to a single name.
 */
package com.valsalia.xml;

/**
 * error codes
 */

public class ErrorCodes {
    /**
     * code1 to code6 hold 1 to 6; the public code1b to code4b repeat 1 to 4, and code5b and code6b
     * repeat 5 and 6.
     */
    protected static final int code1 = 1;

    protected static final int code2 = 2;

    protected static final int code3 = 3;

    protected static final int code4 = 4;

    protected static final int code5 = 5;

    protected static final int code6 = 6;

    protected static final int code11 = 11;

    protected static final int code12 = 12;

    protected static final int code21 = 21;

    protected static final int code22 = 22;

    protected static final int code23 = 23;

    protected static final int code31 = 31;

    protected static final int code32 = 32;

    protected static final int code41 = 41;

    protected static final int code42 = 42;

    protected static final int code43 = 43;

    protected static final int code44 = 44;

    /**
     * Same value as code44, so the two cannot be told apart at run time.
     */
    protected static final int code44b = 44;

    protected static final int code51 = 51;

    protected static final int code52 = 52;

    protected static final int code53 = 53;

    protected static final int code54 = 54;

    protected static final int code55 = 55;

    protected static final int code56 = 56;

    protected static final int code61 = 61;

    protected static final int code62 = 62;

    protected static final int code63 = 63;

    protected static final int code64 = 64;

    protected static final int code65 = 65;

    protected static final int code66 = 66;

    protected static final int code71 = 71;

    protected static final int code72 = 72;

    protected static final int code73 = 73;

    protected static final int code74 = 74;

    protected static final int code75 = 75;

    protected static final int code81 = 81;

    protected static final int code82 = 82;

    protected static final int code83 = 83;

    protected static final int code84 = 84;

    /**
     * code81b to code84b repeat the values of code81 to code84, with the same protected access.
     */
    protected static final int code81b = 81;

    protected static final int code82b = 82;

    protected static final int code83b = 83;

    protected static final int code84b = 84;

    protected static final int code85 = 85;

    protected static final int code86 = 86;

    protected static final int code87 = 87;

    protected static final int code91 = 91;

    protected static final int code92 = 92;

    protected static final int code93 = 93;

    protected static final int code94 = 94;

    protected static final int code95 = 95;

    protected static final int code96 = 96;

    protected static final int code97 = 97;

    protected static final int code101 = 101;

    protected static final int code102 = 102;

    protected static final int code103 = 103;

    /**
     * Declaration order is not numeric order here: code219, code224 and code225 come before
     * code201, and code202 follows code229, so look a code up by value, not by position.
     */
    protected static final int code219 = 219;

    protected static final int code224 = 224;

    protected static final int code225 = 225;

    protected static final int code201 = 201;

    protected static final int code226 = 226;

    protected static final int code227 = 227;

    protected static final int code228 = 228;

    protected static final int code229 = 229;

    protected static final int code202 = 202;

    protected static final int code231 = 231;

    protected static final int code233 = 233;

    protected static final int code234 = 234;

    protected static final int code235 = 235;

    protected static final int code269 = 269;

    protected static final int code276 = 276;

    /**
     * First public constant; code0, code0b, code0c and code0d all hold 0.
     */
    public static final int code0 = 0;

    public static final int code301 = 301;

    public static final int code302 = 302;

    public static final int code303 = 303;

    public static final int code310 = 310;

    public static final int code320 = 320;

    public static final int code321 = 321;

    public static final int code322 = 322;

    public static final int code323 = 323;

    public static final int code324 = 324;

    public static final int code325 = 325;

    public static final int code331 = 331;

    public static final int code332 = 332;

    public static final int code341 = 341;

    public static final int code342 = 342;

    public static final int code343 = 343;

    public static final int code345 = 345;

    public static final int code346 = 346;

    public static final int code347 = 347;

    public static final int code350 = 350;

    public static final int code351 = 351;

    public static final int code352 = 352;

    public static final int code353 = 353;

    public static final int code354 = 354;

    /**
     * code0b to code4b repeat 0 to 4 with public access, so the values of the protected code1 to
     * code4 can also be reached outside the package through these names.
     */
    public static final int code0b = 0;

    public static final int code1b = 1;

    public static final int code2b = 2;

    public static final int code3b = 3;

    public static final int code4b = 4;

    public static final int code364 = 364;

    public static final int code365 = 365;

    public static final int code367 = 367;

    public static final int code368 = 368;

    public static final int code369 = 369;

    public static final int code374 = 374;

    public static final int code375 = 375;

    public static final int code376 = 376;

    public static final int code377 = 377;

    public static final int code378 = 378;

    public static final int code379 = 379;

    public static final int code380 = 380;

    public static final int code390 = 390;

    public static final int code391 = 391;

    public static final int code403 = 403;

    public static final int code404 = 404;

    public static final int code405 = 405;

    public static final int code406 = 406;

    public static final int code407 = 407;

    public static final int code408 = 408;

    public static final int code1041 = 1041;

    public static final int code1043 = 1043;

    public static final int code1045 = 1045;

    public static final int code1046 = 1046;

    public static final int code1047 = 1047;

    public static final int code1050 = 1050;

    public static final int code1051 = 1051;

    public static final int code1052 = 1052;

    public static final int code1102 = 1102;

    public static final int code1111 = 1111;

    public static final int code1112 = 1112;

    public static final int code1113 = 1113;

    public static final int code1114 = 1114;

    /**
     * Another public run of 0 to 2 that repeats earlier values.
     */
    public static final int code0c = 0;

    public static final int code1c = 1;

    public static final int code2c = 2;

    public static final int code1120 = 1120;

    public static final int code1121 = 1121;

    public static final int code1122 = 1122;

    public static final int code1130 = 1130;

    public static final int code1131 = 1131;

    public static final int code1132 = 1132;

    public static final int code1141 = 1141;

    public static final int code1151 = 1151;

    public static final int code1152 = 1152;

    public static final int code1153 = 1153;

    public static final int code1154 = 1154;

    public static final int code1155 = 1155;

    public static final int code1166 = 1166;

    public static final int code1167 = 1167;

    public static final int code1168 = 1168;

    public static final int code1169 = 1169;

    public static final int code1170 = 1170;

    /**
     * From here small values repeat under new suffixes: 1 appears as code1d, code1e, code1f,
     * code1g, code1h, code1i, code1j, code1k and code1l, and 2 as code2d through code2l in the
     * same way.
     */
    public static final int code1d = 1;

    public static final int code2d = 2;

    public static final int code3c = 3;

    public static final int code4c = 4;

    public static final int code1e = 1;

    public static final int code2e = 2;

    public static final int code3d = 3;

    public static final int code4d = 4;

    public static final int code5b = 5;

    public static final int code6b = 6;

    /**
     * code7 to code10 have no earlier counterparts; of them only 8 appears again, as code8b.
     */
    public static final int code7 = 7;

    public static final int code8 = 8;

    public static final int code9 = 9;

    public static final int code10 = 10;

    /**
     * code1f, code2f, code4e, code8b, code16, code0d and code32b hold 1, 2, 4, 8, 16, 0 and 32 in
     * that order; code32b repeats the protected code32.
     */
    public static final int code1f = 1;

    public static final int code2f = 2;

    public static final int code4e = 4;

    public static final int code8b = 8;

    public static final int code16 = 16;

    public static final int code0d = 0;

    public static final int code32b = 32;

    public static final int code1g = 1;

    public static final int code2g = 2;

    public static final int code3e = 3;

    public static final int code1h = 1;

    public static final int code2h = 2;

    public static final int code1i = 1;

    public static final int code2i = 2;

    public static final int code3f = 3;

    public static final int code4f = 4;

    public static final int code1j = 1;

    public static final int code2j = 2;

    public static final int code1k = 1;

    public static final int code2k = 2;

    public static final int code1l = 1;

    public static final int code2l = 2;
}
