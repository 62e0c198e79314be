package com.valsalia.sql.access;

/**
 * Fixed byte rows looked up by index.
 */
class PropertyTable {

    /**
     * Row 0 is null, so a lookup with index 0 must be handled before the row is read. Rows are 2,
     * 3 or 8 bytes long, so a reader must go by each row's own length. Negative literals are bytes
     * above 127 written in Java's signed form. Several runs of rows occur twice in the table, so
     * equal rows can sit at different indexes.
     */
    protected static final byte PROPERTY_TABLE[][] = {
      (byte[])null, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 3
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 4
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 5
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 6
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 7
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 8
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 9
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 10
        }, new byte[] {
            8, 3, 1
        }, new byte[] {
            8, 4, 1
        }, new byte[] {
            8, 5, 1
        }, new byte[] {
            8, 6, 1
        }, new byte[] {
            8, 7, 1
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 11
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 12
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 13
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 14
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 15
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 16
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 17
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 18
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 19
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 20
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 21
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 22
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 23
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 24
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 25
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 26
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 27
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 28
        }, new byte[] {
            7, 1
        }, new byte[] {
            9, 1
        }, new byte[] {
            10, 1
        }, new byte[] {
            12, 1
        }, new byte[] {
            14, 1
        }, new byte[] {
            16, 1
        }, new byte[] {
            18, 1
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, -128
        }, new byte[] {
            20, 1
        }, new byte[] {
            22, 1
        }, new byte[] {
            24, 1
        }, new byte[] {
            44, 1
        }, new byte[] {
            26, 1
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, -126
        }, new byte[] {
            28, 1
        }, new byte[] {
            30, 1
        }, new byte[] {
            54, 1
        }, new byte[] {
            56, 1
        }, new byte[] {
            58, 1
        }, new byte[] {
            60, 1
        }, new byte[] {
            62, 1
        }, new byte[] {
            64, 1
        }, new byte[] {
            66, 1
        }, new byte[] {
            68, 1
        }, new byte[] {
            70, 1
        }, new byte[] {
            72, 1
        }, new byte[] {
            32, 1
        }, new byte[] {
            34, 1
        }, new byte[] {
            46, 1
        }, new byte[] {
            48, 1
        }, new byte[] {
            50, 1
        }, new byte[] {
            36, 1
        }, new byte[] {
            38, 1
        }, new byte[] {
            74, 1
        }, new byte[] {
            76, 1
        }, new byte[] {
            77, 1
        }, new byte[] {
            79, 1
        }, new byte[] {
            81, 1
        }, new byte[] {
            83, 1
        }, new byte[] {
            85, 1
        }, new byte[] {
            87, 1
        }, new byte[] {
            89, 1
        }, new byte[] {
            91, 1
        }, new byte[] {
            92, 1
        }, new byte[] {
            94, 1
        }, new byte[] {
            96, 1
        }, new byte[] {
            98, 1
        }, new byte[] {
            100, 1
        }, new byte[] {
            102, 1
        }, new byte[] {
            104, 1
        }, new byte[] {
            105, 1
        }, new byte[] {
            107, 1
        }, new byte[] {
            109, 1
        }, new byte[] {
            111, 1
        }, new byte[] {
            113, 1
        }, new byte[] {
            115, 1
        }, new byte[] {
            117, 1
        }, new byte[] {
            118, 1
        }, new byte[] {
            120, 1
        }, new byte[] {
            39, 1
        }, new byte[] {
            41, 1
        }, new byte[] {
            42, 1
        }, new byte[] {
            43, 2, 1
        }, new byte[] {
            43, 3, 1
        }, new byte[] {
            43, 7, 1
        }, new byte[] {
            74, 1
        }, new byte[] {
            76, 1
        }, new byte[] {
            77, 1
        }, new byte[] {
            79, 1
        }, new byte[] {
            81, 1
        }, new byte[] {
            83, 1
        }, new byte[] {
            85, 1
        }, new byte[] {
            87, 1
        }, new byte[] {
            89, 1
        }, new byte[] {
            91, 1
        }, new byte[] {
            92, 1
        }, new byte[] {
            94, 1
        }, new byte[] {
            96, 1
        }, new byte[] {
            98, 1
        }, new byte[] {
            100, 1
        }, new byte[] {
            102, 1
        }, new byte[] {
            104, 1
        }, new byte[] {
            105, 1
        }, new byte[] {
            107, 1
        }, new byte[] {
            109, 1
        }, new byte[] {
            111, 1
        }, new byte[] {
            113, 1
        }, new byte[] {
            115, 1
        }, new byte[] {
            117, 1
        }, new byte[] {
            118, 1
        }, new byte[] {
            120, 1
        }, new byte[] {
            43, 9, 1
        }, new byte[] {
            43, 11, 1
        }, new byte[] {
            43, 13, 1
        }, new byte[] {
            43, 15, 1
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 29
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 30
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 31
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 32
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 33
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 34
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 35
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 36
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 37
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 38
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 39
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 40
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 41
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 42
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 43
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 44
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 45
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 46
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 47
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 48
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 49
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 50
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 51
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 52
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 53
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 54
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 55
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 56
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 57
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 58
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 59
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 60
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 61
        }, new byte[] {
            8, 2, 1
        }, new byte[] {
            43, 16, 1
        }, new byte[] {
            52, -90, 1
        }, new byte[] {
            52, -89, 1
        }, new byte[] {
            52, -88, 1
        }, new byte[] {
            52, -87, 1
        }, new byte[] {
            43, 17, 1
        }, new byte[] {
            52, -86, 1
        }, new byte[] {
            43, 18, 1
        }, new byte[] {
            52, -85, 1
        }, new byte[] {
            74, 1, 3
        }, new byte[] {
            51, 5, 1
        }, new byte[] {
            52, -84, 1
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, -125
        }, new byte[] {
            52, -83, 1
        }, new byte[] {
            43, 19, 1
        }, new byte[] {
            52, -82, 1
        }, new byte[] {
            51, 4, 1
        }, new byte[] {
            58, 1
        }, new byte[] {
            60, 1
        }, new byte[] {
            43, 20, 1
        }, new byte[] {
            52, -81, 1
        }, new byte[] {
            52, -80, 1
        }, new byte[] {
            52, -79, 1
        }, new byte[] {
            43, 21, 1
        }, new byte[] {
            56, 1
        }, new byte[] {
            100, 1, 3
        }, new byte[] {
            51, 7, 1
        }, new byte[] {
            55, 18, 1
        }, new byte[] {
            55, 22, 1
        }, new byte[] {
            55, 26, 1
        }, new byte[] {
            43, 22, 1
        }, new byte[] {
            74, 1, 15
        }, new byte[] {
            74, 1, 14
        }, new byte[] {
            74, 1, 18
        }, new byte[] {
            74, 1, 25
        }, new byte[] {
            74, 1, 19
        }, new byte[] {
            74, 1, 26
        }, new byte[] {
            74, 81, 1
        }, new byte[] {
            77, 1, 28
        }, new byte[] {
            81, 1, 15
        }, new byte[] {
            81, 1, 14
        }, new byte[] {
            81, 1, 18
        }, new byte[] {
            81, 1, 19
        }, new byte[] {
            89, 1, 15
        }, new byte[] {
            89, 1, 14
        }, new byte[] {
            89, 1, 18
        }, new byte[] {
            89, 1, 19
        }, new byte[] {
            79, 1, 104
        }, new byte[] {
            98, 1, 25
        }, new byte[] {
            100, 1, 15
        }, new byte[] {
            100, 1, 14
        }, new byte[] {
            100, 1, 18
        }, new byte[] {
            100, 1, 25
        }, new byte[] {
            100, 1, 19
        }, new byte[] {
            51, 9, 1
        }, new byte[] {
            100, 1, 33
        }, new byte[] {
            111, 1, 15
        }, new byte[] {
            111, 1, 14
        }, new byte[] {
            111, 1, 18
        }, new byte[] {
            111, 1, 19
        }, new byte[] {
            118, 1, 14
        }, new byte[] {
            109, 87, 1
        }, new byte[] {
            107, 107, 1
        }, new byte[] {
            74, 1, 15
        }, new byte[] {
            74, 1, 14
        }, new byte[] {
            74, 1, 18
        }, new byte[] {
            74, 1, 25
        }, new byte[] {
            74, 1, 19
        }, new byte[] {
            74, 1, 26
        }, new byte[] {
            74, 81, 1
        }, new byte[] {
            77, 1, 28
        }, new byte[] {
            81, 1, 15
        }, new byte[] {
            81, 1, 14
        }, new byte[] {
            81, 1, 18
        }, new byte[] {
            81, 1, 19
        }, new byte[] {
            89, 1, 15
        }, new byte[] {
            89, 1, 14
        }, new byte[] {
            89, 1, 18
        }, new byte[] {
            89, 1, 19
        }, new byte[] {
            79, 1, 104
        }, new byte[] {
            98, 1, 25
        }, new byte[] {
            100, 1, 15
        }, new byte[] {
            100, 1, 14
        }, new byte[] {
            100, 1, 18
        }, new byte[] {
            100, 1, 25
        }, new byte[] {
            100, 1, 19
        }, new byte[] {
            51, 10, 1
        }, new byte[] {
            100, 1, 33
        }, new byte[] {
            111, 1, 15
        }, new byte[] {
            111, 1, 14
        }, new byte[] {
            111, 1, 18
        }, new byte[] {
            111, 1, 19
        }, new byte[] {
            118, 1, 14
        }, new byte[] {
            109, 87, 1
        }, new byte[] {
            118, 1, 19
        }
    };
    /**
     * Rows here match PROPERTY_TABLE entry for entry and in the same order, row 0 included as
     * null. Changing one table at a given index without the other makes the two disagree.
     */
    protected static final byte PROPERTY_KINDS[][] = {
      (byte[])null, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 3
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 4
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 5
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 6
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 7
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 8
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 9
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 10
        }, new byte[] {
            8, 3, 1
        }, new byte[] {
            8, 4, 1
        }, new byte[] {
            8, 5, 1
        }, new byte[] {
            8, 6, 1
        }, new byte[] {
            8, 7, 1
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 11
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 12
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 13
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 14
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 15
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 16
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 17
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 18
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 19
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 20
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 21
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 22
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 23
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 24
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 25
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 26
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 27
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 28
        }, new byte[] {
            7, 1
        }, new byte[] {
            9, 1
        }, new byte[] {
            10, 1
        }, new byte[] {
            12, 1
        }, new byte[] {
            14, 1
        }, new byte[] {
            16, 1
        }, new byte[] {
            18, 1
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, -128
        }, new byte[] {
            20, 1
        }, new byte[] {
            22, 1
        }, new byte[] {
            24, 1
        }, new byte[] {
            44, 1
        }, new byte[] {
            26, 1
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, -126
        }, new byte[] {
            28, 1
        }, new byte[] {
            30, 1
        }, new byte[] {
            54, 1
        }, new byte[] {
            56, 1
        }, new byte[] {
            58, 1
        }, new byte[] {
            60, 1
        }, new byte[] {
            62, 1
        }, new byte[] {
            64, 1
        }, new byte[] {
            66, 1
        }, new byte[] {
            68, 1
        }, new byte[] {
            70, 1
        }, new byte[] {
            72, 1
        }, new byte[] {
            32, 1
        }, new byte[] {
            34, 1
        }, new byte[] {
            46, 1
        }, new byte[] {
            48, 1
        }, new byte[] {
            50, 1
        }, new byte[] {
            36, 1
        }, new byte[] {
            38, 1
        }, new byte[] {
            74, 1
        }, new byte[] {
            76, 1
        }, new byte[] {
            77, 1
        }, new byte[] {
            79, 1
        }, new byte[] {
            81, 1
        }, new byte[] {
            83, 1
        }, new byte[] {
            85, 1
        }, new byte[] {
            87, 1
        }, new byte[] {
            89, 1
        }, new byte[] {
            91, 1
        }, new byte[] {
            92, 1
        }, new byte[] {
            94, 1
        }, new byte[] {
            96, 1
        }, new byte[] {
            98, 1
        }, new byte[] {
            100, 1
        }, new byte[] {
            102, 1
        }, new byte[] {
            104, 1
        }, new byte[] {
            105, 1
        }, new byte[] {
            107, 1
        }, new byte[] {
            109, 1
        }, new byte[] {
            111, 1
        }, new byte[] {
            113, 1
        }, new byte[] {
            115, 1
        }, new byte[] {
            117, 1
        }, new byte[] {
            118, 1
        }, new byte[] {
            120, 1
        }, new byte[] {
            39, 1
        }, new byte[] {
            41, 1
        }, new byte[] {
            42, 1
        }, new byte[] {
            43, 2, 1
        }, new byte[] {
            43, 3, 1
        }, new byte[] {
            43, 7, 1
        }, new byte[] {
            74, 1
        }, new byte[] {
            76, 1
        }, new byte[] {
            77, 1
        }, new byte[] {
            79, 1
        }, new byte[] {
            81, 1
        }, new byte[] {
            83, 1
        }, new byte[] {
            85, 1
        }, new byte[] {
            87, 1
        }, new byte[] {
            89, 1
        }, new byte[] {
            91, 1
        }, new byte[] {
            92, 1
        }, new byte[] {
            94, 1
        }, new byte[] {
            96, 1
        }, new byte[] {
            98, 1
        }, new byte[] {
            100, 1
        }, new byte[] {
            102, 1
        }, new byte[] {
            104, 1
        }, new byte[] {
            105, 1
        }, new byte[] {
            107, 1
        }, new byte[] {
            109, 1
        }, new byte[] {
            111, 1
        }, new byte[] {
            113, 1
        }, new byte[] {
            115, 1
        }, new byte[] {
            117, 1
        }, new byte[] {
            118, 1
        }, new byte[] {
            120, 1
        }, new byte[] {
            43, 9, 1
        }, new byte[] {
            43, 11, 1
        }, new byte[] {
            43, 13, 1
        }, new byte[] {
            43, 15, 1
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 29
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 30
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 31
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 32
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 33
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 34
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 35
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 36
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 37
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 38
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 39
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 40
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 41
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 42
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 43
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 44
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 45
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 46
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 47
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 48
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 49
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 50
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 51
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 52
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 53
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 54
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 55
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 56
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 57
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 58
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 59
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 60
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, 61
        }, new byte[] {
            8, 2, 1
        }, new byte[] {
            43, 16, 1
        }, new byte[] {
            52, -90, 1
        }, new byte[] {
            52, -89, 1
        }, new byte[] {
            52, -88, 1
        }, new byte[] {
            52, -87, 1
        }, new byte[] {
            43, 17, 1
        }, new byte[] {
            52, -86, 1
        }, new byte[] {
            43, 18, 1
        }, new byte[] {
            52, -85, 1
        }, new byte[] {
            74, 1, 3
        }, new byte[] {
            51, 5, 1
        }, new byte[] {
            52, -84, 1
        }, new byte[] {
            1, 1, 1, 1, -128, 7, 6, -125
        }, new byte[] {
            52, -83, 1
        }, new byte[] {
            43, 19, 1
        }, new byte[] {
            52, -82, 1
        }, new byte[] {
            51, 4, 1
        }, new byte[] {
            58, 1
        }, new byte[] {
            60, 1
        }, new byte[] {
            43, 20, 1
        }, new byte[] {
            52, -81, 1
        }, new byte[] {
            52, -80, 1
        }, new byte[] {
            52, -79, 1
        }, new byte[] {
            43, 21, 1
        }, new byte[] {
            56, 1
        }, new byte[] {
            100, 1, 3
        }, new byte[] {
            51, 7, 1
        }, new byte[] {
            55, 18, 1
        }, new byte[] {
            55, 22, 1
        }, new byte[] {
            55, 26, 1
        }, new byte[] {
            43, 22, 1
        }, new byte[] {
            74, 1, 15
        }, new byte[] {
            74, 1, 14
        }, new byte[] {
            74, 1, 18
        }, new byte[] {
            74, 1, 25
        }, new byte[] {
            74, 1, 19
        }, new byte[] {
            74, 1, 26
        }, new byte[] {
            74, 81, 1
        }, new byte[] {
            77, 1, 28
        }, new byte[] {
            81, 1, 15
        }, new byte[] {
            81, 1, 14
        }, new byte[] {
            81, 1, 18
        }, new byte[] {
            81, 1, 19
        }, new byte[] {
            89, 1, 15
        }, new byte[] {
            89, 1, 14
        }, new byte[] {
            89, 1, 18
        }, new byte[] {
            89, 1, 19
        }, new byte[] {
            79, 1, 104
        }, new byte[] {
            98, 1, 25
        }, new byte[] {
            100, 1, 15
        }, new byte[] {
            100, 1, 14
        }, new byte[] {
            100, 1, 18
        }, new byte[] {
            100, 1, 25
        }, new byte[] {
            100, 1, 19
        }, new byte[] {
            51, 9, 1
        }, new byte[] {
            100, 1, 33
        }, new byte[] {
            111, 1, 15
        }, new byte[] {
            111, 1, 14
        }, new byte[] {
            111, 1, 18
        }, new byte[] {
            111, 1, 19
        }, new byte[] {
            118, 1, 14
        }, new byte[] {
            109, 87, 1
        }, new byte[] {
            107, 107, 1
        }, new byte[] {
            74, 1, 15
        }, new byte[] {
            74, 1, 14
        }, new byte[] {
            74, 1, 18
        }, new byte[] {
            74, 1, 25
        }, new byte[] {
            74, 1, 19
        }, new byte[] {
            74, 1, 26
        }, new byte[] {
            74, 81, 1
        }, new byte[] {
            77, 1, 28
        }, new byte[] {
            81, 1, 15
        }, new byte[] {
            81, 1, 14
        }, new byte[] {
            81, 1, 18
        }, new byte[] {
            81, 1, 19
        }, new byte[] {
            89, 1, 15
        }, new byte[] {
            89, 1, 14
        }, new byte[] {
            89, 1, 18
        }, new byte[] {
            89, 1, 19
        }, new byte[] {
            79, 1, 104
        }, new byte[] {
            98, 1, 25
        }, new byte[] {
            100, 1, 15
        }, new byte[] {
            100, 1, 14
        }, new byte[] {
            100, 1, 18
        }, new byte[] {
            100, 1, 25
        }, new byte[] {
            100, 1, 19
        }, new byte[] {
            51, 10, 1
        }, new byte[] {
            100, 1, 33
        }, new byte[] {
            111, 1, 15
        }, new byte[] {
            111, 1, 14
        }, new byte[] {
            111, 1, 18
        }, new byte[] {
            111, 1, 19
        }, new byte[] {
            118, 1, 14
        }, new byte[] {
            109, 87, 1
        }, new byte[] {
            118, 1, 19
        }
    };

    PropertyTable() {
    }

}
