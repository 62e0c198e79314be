package com.valsalia.global;

import java.lang.reflect.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.Date;

/**
 * Static helpers for copying, searching, comparing, sorting and filling
 * byte, int, long, char and object arrays.
 */
public class ArrayUtil {

    /**
     * Every byte of each table holds the same value, which fillBytesPattern relies on because it
     * restarts copying from index 0 for each chunk. The tables are shared and must never be
     * written to. ZEROS relies on Java zero-initializing new arrays.
     */
    private static final byte[] ZEROS = new byte[1024];

    private static final byte[] SPACES = new byte[1024];

    private static final byte[] ZERO_CHARS = new byte[64];

    private static final byte[] SENTINELS = new byte[64];

    /**
     * Indexed by a 4-bit nibble, 0 to 15.
     */
    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    static {
        for (int i = 0; (i < SPACES.length); i++) {
            SPACES[i] = (byte) 32;
        }

        for (int i = 0; (i < ZERO_CHARS.length); i++) {
            ZERO_CHARS[i] = (byte) 48;
        }

        for (int i = 0; (i < SENTINELS.length); i++) {
            SENTINELS[i] = (byte) 17;
        }
    }

    private ArrayUtil() {
        // Use static methods instead.
    }

    /**
     * Return an array being copied from the passed array.
     * 
     * @param from the array to be copied.
     * 
     * @return The copied array with the same content, or null for null.
     */
    public static final byte[] copyOf(final byte[] from) {
        // Null in gives null out, whereas copyBytesRange throws on null.
        return (from == null) ? null
                : copyBytesRange(from, 0, from.length, from.length);
    }

    /**
     * Return a new array of <code>newLength</code> bytes whose start holds
     * <code>length</code> bytes copied from the passed array.
     * 
     * @param from the array to be copied.
     * @param offset the offset of the first byte to be copied in the passed
     *        array.
     * @param length the number of bytes to copy.
     * @param newLength the length of the new array.
     * 
     * @return The array being copied from the passed array.
     */
    public static final byte[] copyBytesRange(final byte[] from,
            final int offset, final int length, final int newLength) {
        // newLength must be at least length, and positions past length stay zero. Example:
        // copyBytesRange({1, 2, 3}, 1, 2, 4) returns {2, 3, 0, 0}. System.arraycopy throws
        // IndexOutOfBoundsException when offset + length passes from.length.
        byte[] dup = new byte[newLength];
        System.arraycopy(from, offset, dup, 0, length);

        return dup;
    }

    /**
     * Return an array being copied from the passed array.
     * 
     * @param from the array to be copied.
     * 
     * @return The copied array with the same content, or null for null.
     */
    public static final int[] copyOfInts(final int[] from) {
        return (from == null) ? null
                : copyIntsRange(from, 0, from.length, from.length);
    }

    /**
     * Return a new array of <code>newLength</code> ints whose start holds
     * <code>length</code> ints copied from the passed array.
     * 
     * @param from the array to be copied.
     * @param offset the offset of the first element to be copied in the
     *        passed array.
     * @param length the number of elements to copy.
     * @param newLength the length of the new array.
     * 
     * @return The array being copied from the passed array.
     */
    public static final int[] copyIntsRange(final int[] from,
            final int offset, final int length, final int newLength) {
        int[] dup = new int[newLength];
        System.arraycopy(from, offset, dup, 0, length);

        return dup;
    }

    /**
     * Add an element in to the end of an array.
     * 
     * @param array The orignial array.
     * @param obj The element to be appended to the array.
     * 
     * @return The array with the added element.
     */
    public static final Object[] append3(final Object[] array, final Object obj) {
        // A null array is treated as empty, so appending to null gives a one-element array.
        if (array == null) {
            return new Object[] { obj };
        } else {
            return insert(array, array.length, obj);
        }
    }

    /**
     * Add an element in to the end of an array.
     * 
     * @param array The orignial array.
     * @param element The element to be appended to the array.
     * 
     * @return The array with the added element.
     */
    public static final int[] appendInt(final int[] array, final int element) {
        if (array == null) {
            int[] k = { element };

            return k;
        } else {
            return insertInt(array, array.length, element);
        }
    }

    /**
     * Insert an element into an array.
     * 
     * @param array The orignial array.
     * @param pos The position of the new element.
     * @param element The element to be inserted in the array.
     * 
     * @return The array with the added element.
     */
    public static final Object[] insert(final Object[] array, final int pos,
            final Object element) {
        Object[] result = new Object[array.length + 1];
        // pos may be 0 to array.length inclusive, and array.length appends. Example: insert({a,
        // b}, 1, x) gives {a, x, b}. A null array throws here, which is why append3 checks for
        // null first.
        System.arraycopy(array, 0, result, 0, pos);
        result[pos] = element;
        System.arraycopy(array, pos, result, pos + 1, array.length - pos);

        return result;
    }

    /**
     * Insert an element into an array.
     * 
     * @param array The orignial array.
     * @param elePos The position of the new element.
     * @param ele The element to be inserted in the array.
     * 
     * @return The array with the added element.
     */
    public static final int[] insertInt(final int[] array, final int elePos,
            final int ele) {
        int[] result = new int[array.length + 1];
        System.arraycopy(array, 0, result, 0, elePos);
        result[elePos] = ele;
        System.arraycopy(array, elePos, result, elePos + 1, array.length - elePos);

        return result;
    }

    /**
     * Remove an element from an array.
     * 
     * @param array The orignial array.
     * @param elePos The position of the element to be removed.
     * 
     * @return The array without the element.
     */
    public static final Object[] removeAt(final Object[] array,
            final int elePos) {
        // elePos must be a valid index. An empty array fails at once, because the new length would
        // be -1.
        Object[] result = new Object[array.length - 1];
        System.arraycopy(array, 0, result, 0, elePos);
        System.arraycopy(array, elePos + 1, result, elePos,
                array.length - 1 - elePos);

        return result;
    }

    /**
     * Remove an element from an array.
     * 
     * @param array The orignial array.
     * @param elePos The position of the element to be removed.
     * 
     * @return The array without the element.
     */
    public static final int[] removeAtInt(final int[] array,
            final int elePos) {
        int[] result = new int[array.length - 1];
        System.arraycopy(array, 0, result, 0, elePos);
        System.arraycopy(array, elePos + 1, result, elePos,
                array.length - 1 - elePos);

        return result;
    }

    /**
     * Return an array being copied from the passed array. It just creates a new
     * object array and copies the references, so any change of an Object
     * contained in this array is reflected in the origin array.
     * 
     * @param from the array to be copied.
     * 
     * @return The copied array with the same content, or null for null.
     */
    public static final Object[] copyOfObjects(final Object[] from) {
        return (from == null) ? null
                : copyObjectsRange(from, 0, from.length, from.length);
    }

    /**
     * Copy a prefix of an array. Length of the new array will be the length
     * given.
     * 
     * @param values The array to copy from.
     * @param length The length of the new array.
     * 
     * @return A copy of the given prefix of the array given.
     */
    public static final Object[] copyPrefix(final Object[] values,
            final int length) {
        // values must hold at least length elements.
        return (copyObjectsRange(values, 0, length, length));
    }

    /**
     * Return a new array of <code>newLength</code> elements whose start holds
     * <code>length</code> elements copied from the passed array.
     * 
     * @param from the array to be copied.
     * @param offset the offset of the first element to be copied in the
     *        passed array.
     * @param length the number of elements to copy.
     * @param newLength the length of the new array.
     * 
     * @return The array being copied from the passed array.
     */
    public static final Object[] copyObjectsRange(final Object[] from,
            final int offset, final int length, final int newLength) {
        Object[] dup = new Object[newLength];
        System.arraycopy(from, offset, dup, 0, length);

        return dup;
    }

    /**
     * Shallow clone an object array, keeping its component type.
     * 
     * @param array The array to be cloned.
     * 
     * @return The new array holding the same references as the given array.
     */
    public static final Object cloneArray(final Object[] array) {
        // Unlike copyObjectsRange, the copy keeps the runtime component type, so a String[] comes
        // back as a String[] and can be cast back.
        Object copy = Array.newInstance(array.getClass().getComponentType(),
                array.length);
        System.arraycopy(array, 0, copy, 0, array.length);

        return copy;
    }

    /**
     * Return a new array of the same component type whose start holds
     * <code>lengthto</code> elements copied from the passed array.
     * 
     * @param obj the array to be copied.
     * @param offset the offset of the first element to be copied in the
     *        passed array.
     * @param lengthto the number of elements to copy.
     * @param newLength the length of the new array.
     * 
     * @return The array being copied from the passed array.
     */
    public static final Object copyArrayRange(final Object obj,
            final int offset, final int lengthto, final int newLength) {
        // obj must be an array. The new array has the same component type, primitive ones
        // included, so int[] and byte[] work too.
        Object dup = Array.newInstance(obj.getClass().getComponentType(),
                newLength);
        System.arraycopy(obj, offset, dup, 0, lengthto);

        return dup;
    }

    /**
     * Count the leaf objects of an object array with nested array. Only leaf type
     * of the object instead of object array are counted.
     * 
     * @param complex The array with the object array nesting inside.
     * 
     * @return The number of the leaf objects.
     */
    public static final int countLeaves(final Object[] complex) {
        int result = 0;

        if (complex != null) {
            for (int i = 0; (i < complex.length); i++) {
                // Null elements are not Object[] and count as leaves, and an empty nested array
                // adds nothing. Example: {a, null, {b, {}}, c} counts 4.
                if (complex[i] instanceof Object[]) {
                    result += countLeaves((Object[]) complex[i]);
                } else {
                    result++;
                }
            }
        }

        return result;
    }

    /**
     * Return the index of the given value in the passed object array.
     * 
     * @param bytes the array to search for the specified value.
     * @param value the value searched for in the array.
     * 
     * @return The index of the given value or -1 if can not be found.
     */
    public static final int indexOf(final Object[] bytes, final Object value) {
        return indexOfRange(bytes, 0, bytes.length, value);
    }

    /**
     * Search for the specified value in the array, from the offset (inclusive) to
     * offset+count(exclusive).
     * 
     * @param from The array to be searched for value.
     * @param offset The first array element to search(inclusive).
     * @param count Search only this many elements.
     * @param value The value searched for in the array.
     * 
     * @return The index of the found value or -1.
     */
    public static final int indexOfRange(Object[] from,
            int offset, int count, Object value) {
        int end = count + offset;
        int i = offset;

        // The loop body is empty because the condition does the scan. Elements are matched with
        // ValueConverter.valuesEqual rather than equals. A count of 0 returns -1.
        for (; (i < end) && !(ValueConverter.valuesEqual(from[i],
                value)); i++) {
        }

        int retindex = (i >= end) ? (-1) : i;

        return retindex;
    }

    /**
     * Search for the specified string in the array based on case-insensitive
     * comparison.
     * 
     * @param bytes the array searched for the specified value.
     * @param value the value searched for in the array.
     * 
     * @return The index of the given value or -1 if can not be found.
     */
    public static final int indexOfIgnoreCase(final String[] bytes,
            final String value) {

        if (value == null) {
            // A null value falls back to indexOf so that null elements can be found; otherwise
            // equalsIgnoreCase never matches a null element.
            return indexOf(bytes, value);
        }

        for (int i = 0; (i < bytes.length); i++) {
            if (value.equalsIgnoreCase(bytes[i])) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Return the index of the given value in the passed int array.
     * 
     * @param bytes the array searched for the specified value.
     * @param value the value searched for in the array.
     * 
     * @return The index of the given value or -1 if can not be found.
     */
    public static final int indexOfInt(final int[] bytes, final int value) {
        return indexOfIntRange(bytes, 0, bytes.length, value);
    }

    /**
     * Search for the specified value in the array, from the offset (inclusive) to
     * offset+count(exclusive).
     * 
     * @param from the array to search for the value in
     * @param offset first element to search
     * @param count how many elements to search
     * @param value value to search for
     * 
     * @return The index of the value found in the array or -1.
     */
    public static final int indexOfIntRange(final int[] from,
            final int offset, final int count, final int value) {
        int end = count + offset;
        int i = offset;

        for (; (i < end) && (from[i] != value); i++) {
            ;
        }

        int retindex = (i >= end) ? (-1) : i;

        return retindex;
    }

    /**
     * Search for the specified value in the array, from the offset (inclusive) to
     * offset+count(exclusive).
     * 
     * @param from the array to search for the value in
     * @param offset first element to search
     * @param count how many elements to search
     * @param value value to search for
     * 
     * @return The index of the value found in the array or -1.
     */
    public static final int indexOfLongRange(final long[] from,
            final int offset, final int count, final long value) {
        int end = count + offset;
        int i = offset;

        for (; (i < end) && (from[i] != value); i++) {
            ;
        }

        int retindex = (i >= end) ? (-1) : i;

        return retindex;
    }

    /**
     * returns the last index of an int in the array or -1 if it isn't present
     * 
     * @param array The int array to check
     * @param value The int to look for
     */
    public static int lastIndexOfInt(int[] array, int value) {
        for (int i = array.length - 1; (i >= 0); i--) {
            if (array[i] == value) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Return the last index of the specified value in an byte array.
     * 
     * @param array The array the index is searched in.
     * @param value The value searched for.
     * 
     * @return The last index of the value or -1.
     */
    public static int lastIndexOfByte(byte[] array, byte value) {
        for (int i = array.length - 1; (i >= 0); i--) {
            if (array[i] == value) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Return the last index of the specified byte sequence in the given range.
     * 
     * @param array The array to find a sequence from.
     * @param start The beginning of the searched range.
     * @param len The length of the searched range.
     * @param subArray The desired byte sequence.
     * 
     * @return The last index of the desired byte sequence. Return -1 if the
     *         desired byte sequence can not be found or if the range is out of
     *         the bounds of the array.
     */
    public static final int lastIndexOfSequence(final byte[] array,
            int start, int len, final byte[] subArray) {
        if (start < 0) {
            start = 0;
        }

        // A range running past the array returns -1, except the empty-in-empty case (start 0, len
        // 0, empty subArray), which reports 0. A negative start has already been clamped to 0.
        if ((start + len) > array.length) {
            if ((len == 0) && (start == 0) && (subArray.length == 0)) {
                return 0;
            } else {
                return -1;
            }
        }

        // An empty subArray matches at start, even though this is a last-index search.
        if (subArray.length == 0) {
            return start;
        }

        // The last position where a full match still fits in the range. If subArray is longer than
        // len, i starts below start and the search fails at once.
        int i = (start + len) - subArray.length;
        outer: while (true) {
            while ((i >= start) && (array[i] != subArray[0])) {
                i--;
            }

            if (i < start) {
                return -1;
            }

            // Positions i+1 up to i + subArray.length - 1 are compared with subArray[1..], since
            // element 0 has already matched. Example: "abcab" with start 0, len 5 and "ab" starts
            // at i = 3; array[3] is 'a' and array[4] is 'b', so 3 is returned.
            int j = i + 1;
            int end = (j + subArray.length) - 1;
            int k = 1;

            while (j < end) {
                if (array[j++] != subArray[k++]) {
                    i--;

                    continue outer;
                }
            }

            return i;
        }
    }

    /**
     * Find the first row that has the same length and values as the given
     * row.
     * 
     * @param array The rows to check.
     * @param indices The row searched for.
     * 
     * @return The index of the matching row or -1.
     */
    public static final int indexOfRow(final int[][] array,
            final int[] indices) {
        return indexOfRowRange(array, 0, array.length, indices);
    }

    /**
     * Find the first row in the given range that has the same length and
     * values as the given row.
     * 
     * @param array The rows to check.
     * @param start The first row to check.
     * @param count The number of rows to check.
     * @param indices The row searched for.
     * 
     * @return The index of the matching row or -1.
     */
    public static final int indexOfRowRange(final int[][] array,
            final int start, final int count, final int[] indices) {
        int startIndex = start;
        int end = count + startIndex;
        int rightIndex = -1;

        outer: for (int i = start; i < end; i++) {
            // Rows of a different length never match; a null row in the range throws
            // NullPointerException.
            if (array[i].length == indices.length) {
                int j = 0;

                for (; j < indices.length; j++) {
                    if (array[i][j] != indices[j]) {
                        break;
                    }
                }

                if (j == indices.length) {
                    rightIndex = i;

                    break outer;
                }
            }
        }

        return rightIndex;
    }

    /**
     * Return the index of the given value in the passed byte array.
     * 
     * @param from The array the index is searched in.
     * @param value The value searched for.
     * 
     * @return The index of the given value in the passed type, negative one if it
     *         was not found.
     */
    public static final int indexOfByte(final byte[] from, final byte value) {
        return indexOfByteRange(from, 0, from.length, value);
    }

    /**
     * return the index of a byte in a byte array.
     * 
     * @param from the array being searched for the value
     * @param offset the index of the first element in the array that the search
     *        will start
     * @param count the number of elements to search within
     * @param value the byte to search for
     * 
     * @return the index of the value or -1 if the value isn't in the given range
     */
    public static final int indexOfByteRange(final byte[] from,
            final int offset, final int count, final byte value) {
        int end = count + offset;
        int i = offset;

        for (; (i < end) && (from[i] != value); i++) {
            ;
        }

        int retindex = (i >= end) ? (-1) : i;

        return retindex;
    }

    /**
     * returns the index of a char in a char array or -1 if it isn't in the array
     * 
     * @param from the array being searched for the value
     * @param offset the index of the first element in the array that the search
     *        will start
     * @param count the number of elements to search within
     * @param value the char to search for
     */
    public static final int indexOfChar(final char[] from,
            final int offset, final int count, final char value) {
        int end = count + offset;
        int i = offset;

        for (; (i < end) && (from[i] != value); i++) {
            ;
        }

        int retindex = (i >= end) ? (-1) : i;

        return retindex;
    }

    /**
     * Return the index of the specified byte sequence in the given range.
     * 
     * @param array The array to find a sequence from.
     * @param start The beginning of the searched range.
     * @param len The length of the searched range.
     * @param subArray The desired byte sequence.
     * 
     * @return The index of the desired byte sequence. Return -1 if the desired
     *         byte sequence can not be found or if the range is out of the
     *         bounds of the array.
     */
    public static final int indexOfSequence(final byte[] array,
            int start, int len, final byte[] subArray) {
        if (start < 0) {
            start = 0;
        }

        if ((start + len) > array.length) {
            if ((len == 0) && (start == 0) && (subArray.length == 0)) {
                return 0;
            } else {
                return -1;
            }
        }

        if (subArray.length == 0) {
            return start;
        }

        int i = start;
        // The last start position where a full match still fits. When subArray is longer than the
        // range, end is below start and -1 is returned.
        int end = (start + len) - subArray.length;
        outer: while (true) {
            while ((i <= end) && (array[i] != subArray[0])) {
                i++;
            }

            if (i > end) {
                return -1;
            }

            int j = i + 1;
            int endIndex = (j + subArray.length) - 1;
            int k = 1;

            while (j < endIndex) {
                if (array[j++] != subArray[k++]) {
                    i++;

                    continue outer;
                }
            }

            return i;
        }
    }

    /**
     * Return the index of the specified char sequence in the given range.
     * 
     * @param array The array to find a sequence from.
     * @param start The beginning of the searched range.
     * @param len The length of the searched range.
     * @param subArray The desired char sequence.
     * 
     * @return The index of the desired char sequence. Return -1 if the desired
     *         char sequence can not be found or if the range is out of the
     *         bounds of the array.
     */
    public static final int indexOfChars(final char[] array,
            int start, int len, final char[] subArray) {
        if (start < 0) {
            start = 0;
        }

        if ((start + len) > array.length) {
            if ((len == 0) && (start == 0) && (subArray.length == 0)) {
                return 0;
            } else {
                return -1;
            }
        }

        if (subArray.length == 0) {
            return start;
        }

        int i = start;
        int end = (start + len) - subArray.length;
        outer: while (true) {
            while ((i <= end) && (array[i] != subArray[0])) {
                i++;
            }

            if (i > end) {
                return -1;
            }

            int j = i + 1;
            int endIndex = (j + subArray.length) - 1;
            int k = 1;

            while (j < endIndex) {
                if (array[j++] != subArray[k++]) {
                    i++;

                    continue outer;
                }
            }

            return i;
        }
    }

    /**
     * Compare two objects.
     * 
     * @param first The object to be compared.
     * @param second The other object to be compared.
     * @param passedEncoding The current encoding of the string type of
     *        data(CHAR, VARCHAR, NCHAR, Blob...).
     * 
     * @return Less than zero if first is less than second; Zero if first equals
     *         to second; Greater than zero if first is bigger than second.
     * 
     * @throws SQLException if the values are not comparable.
     */
    public static int compareValues(Object first, Object second,
            final String passedEncoding) throws SQLException {
        // Branch order matters. Identity comes first, which also covers both null; then null sorts
        // lowest; then two byte[] are compared exactly, then two Integers, all before the broader
        // conversions below.
        if (first == second) {
            return 0;
        } else if ((first == null) || (second == null)) {
            return (first == null) ? (-1) : 1;
        } else if ((first instanceof byte[]) && (second instanceof byte[])) {
            return compareBytes((byte[]) first, (byte[]) second);
        } else if ((first instanceof Integer) && (second instanceof Integer)) {
            int firstint = ((Number) first).intValue();
            int secondint = ((Number) second).intValue();

            if (firstint == secondint) {
                return 0;
            } else if (firstint > secondint) {
                return 1;
            } else {
                return -1;
            }
        } else if ((first instanceof byte[]) || (second instanceof byte[])) {
            // Only one side is a byte[] here. Both sides are turned into bytes under
            // passedEncoding and compared unsigned, so a byte[] against a String compares encoded
            // bytes rather than characters.
            byte[] firstBytes = ValueConverter
                    .toByteArray(first, passedEncoding);
            byte[] secondBytes = ValueConverter
                    .toByteArray(second,
                            passedEncoding);

            return compareBytes(firstBytes, secondBytes);
        } else if ((first instanceof char[]) || (second instanceof char[])
                || (first instanceof String)
                || (second instanceof String)
                || (first instanceof StringBuffer)
                || (second instanceof StringBuffer)
                || (first instanceof Blob) || (second instanceof Blob)
                || (first instanceof Clob) || (second instanceof Clob)) {
            // Reached when either side is textual (char[], String, StringBuffer, Blob or Clob) and
            // neither is a byte[]. Both sides go through ValueConverter.toCharArray2 and are
            // compared by char code, so the order is case-sensitive.
            char[] firstChars = ValueConverter
                    .toCharArray2(first, passedEncoding);
            char[] secondChars = ValueConverter
                    .toCharArray2(second,
                            passedEncoding);

            return compareChars(firstChars, secondChars);
        } else if ((first instanceof Character)
                && (second instanceof Character)) {
            // Reached only for two Characters; a Character against a String has already taken the
            // text branch above.
            char firstChar = ((Character) first).charValue();
            char secondChar = ((Character) second).charValue();

            if (firstChar == secondChar) {
                return 0;
            } else if (firstChar > secondChar) {
                return 1;
            } else {
                return -1;
            }
        } else if ((first instanceof Date) && (second instanceof Date)) {
            // Covers any java.util.Date subclass, including java.sql.Date, Time and Timestamp,
            // compared by their getTime() milliseconds.
            long firstTime = ((Date) first).getTime();
            long secondTime = ((Date) second).getTime();

            if (firstTime == secondTime) {
                return 0;
            } else if (firstTime > secondTime) {
                return 1;
            } else {
                return -1;
            }
        } else if ((first instanceof Number) && (second instanceof Number)) {
            // Pairs of Longs and Integers are compared through longValue(); every other pair of
            // Numbers, such as a BigDecimal with a Double, is compared through doubleValue().
            if (((first instanceof Long) || (first instanceof Integer))
                    && ((second instanceof Long) || (second instanceof Integer))) {
                long firstLong = ((Number) first).longValue();
                long secondLong = ((Number) second).longValue();

                return (firstLong == secondLong) ? 0 : ((firstLong > secondLong) ? 1 : -1);
            }

            double firstDouble = ((Number) first).doubleValue();
            double secondDouble = ((Number) second).doubleValue();

            if (firstDouble == secondDouble) {
                return 0;
            } else if (firstDouble > secondDouble) {
                return 1;
            } else {
                return -1;
            }
        } else if ((first instanceof Boolean) && (second instanceof Boolean)) {
            // false sorts before true.
            boolean firstBool = ((Boolean) first).booleanValue();
            boolean secondBool = ((Boolean) second).booleanValue();

            if (firstBool == secondBool) {
                return 0;
            } else if (firstBool) {
                return 1;
            } else {
                return -1;
            }
        } else if ((first instanceof Object[]) && (second instanceof Object[])) {
            // Arrays of different lengths are ordered by length alone, shorter first. Arrays of
            // equal length are compared element by element, recursively, stopping at the first
            // non-zero result.
            Object[] firstArray = (Object[]) first;
            Object[] secondArray = (Object[]) second;

            if (firstArray.length == secondArray.length) {
                int ret = 0;
                for (int i = 0; i < firstArray.length
                        && (ret = compareValues(firstArray[i],
                                secondArray[i],
                                passedEncoding)) == 0; i++) {
                }

                return ret;
            } else {
                return (firstArray.length < secondArray.length) ? -1 : 1;
            }
        }

        // Any other pairing, such as a Boolean against a Number, ends here; the message names the
        // class of first.
        throw SQLState.SQLException(
                first.getClass().getName() + " isn't comparable.",
                139264);
    }

    /**
     * Compare two char arrays. The null char array is treated as less than the
     * non-null one.
     * 
     * @param first The first array.
     * @param second The second array.
     * 
     * @return Less than zero if first is less than second; Zero if first equals
     *         to second; Greater than zero if the first is bigger than second.
     */
    public static final int compareChars(final char[] first,
            final char[] second) {
        if (first == second) {
            return 0;
        }

        if (first == null) {
            // Callers should test only the sign. A null array or a strict prefix yields
            // Integer.MIN_VALUE or Integer.MAX_VALUE, while a differing element yields the
            // difference of the two chars.
            return Integer.MIN_VALUE;
        }

        if (second == null) {
            return Integer.MAX_VALUE;
        }

        return compareCharRanges(first, 0, first.length, second, 0, second.length);
    }

    /**
     * Compare a range of a char array with a whole char array. A null second
     * array is less than any non-null first array.
     * 
     * @param from The first array.
     * @param fromOffset The offset the first range begins.
     * @param fromlen The length of the first range.
     * @param second The second array.
     * 
     * @return Less than zero if first is less than second; Zero if first equals
     *         to second; Greater than zero if the first is bigger than second.
     */
    public static final int compareCharsRange(final char[] from,
            final int fromOffset, final int fromlen, final char[] second) {
        if (second == null) {
            // Only a null second is handled here; from is read directly by compareCharRanges.
            return (from == null) ? 0 : Integer.MAX_VALUE;
        }

        return compareCharRanges(from, fromOffset, fromlen, second, 0, second.length);
    }

    /**
     * Compare two char ranges. When one range is a prefix of the other, the
     * shorter one is less.
     * 
     * @param from The first array.
     * @param fromOffset The offset the first range begins.
     * @param fromlen The length of the first range.
     * @param second The second array.
     * @param secondOffset The offset the second range begins.
     * @param secondLength The length of the second range.
     * 
     * @return Less than zero if first is less than second; Zero if first equals
     *         to second; Greater than zero if the first is bigger than second.
     */
    public static final int compareCharRanges(final char[] from,
            final int fromOffset, final int fromlen, final char[] second,
            final int secondOffset, final int secondLength) {
        // Only the common prefix is compared element by element; after that the longer range is
        // greater. Example: "ab" against "abc" finds two equal chars and returns
        // Integer.MIN_VALUE.
        int i = (fromlen < secondLength) ? fromlen : secondLength;
        int fromIndex = fromOffset;
        int secondIndex = secondOffset;

        while (i-- > 0) {
            int h = from[fromIndex++] - second[secondIndex++];

            if (h != 0) {
                return h;
            }
        }

        if (fromlen == secondLength) {
            return 0;
        }

        return (fromlen > secondLength) ? Integer.MAX_VALUE : Integer.MIN_VALUE;
    }

    /**
     * Compare two int arrays. The null array is treated as less than the
     * non-null one.
     * 
     * @param from The first array.
     * @param second The second array.
     * 
     * @return Less than zero if first is less than second; Zero if first equals
     *         to second; Greater than zero if the first is bigger than second.
     */
    public static final int compareInts(final int[] from,
            final int[] second) {
        if (from == second) {
            return 0;
        }

        if (from == null) {
            return Integer.MIN_VALUE;
        }

        if (second == null) {
            return Integer.MAX_VALUE;
        }

        return compareIntRanges(from, 0, from.length, second, 0, second.length);
    }

    /**
     * Compare a range of the first array with the whole second array.
     * 
     * @param first The first array.
     * @param foffset The first offset.
     * @param flen The length of the first range.
     * @param second The second array.
     * 
     * @return Less than zero if first is less than second; Zero if first equals
     *         to second; Greater than zero if the first is bigger than second.
     */
    public static final int compareIntsRange(final int[] first,
            final int foffset, final int flen, final int[] second) {
        if (second == null) {
            return (first == null) ? 0 : Integer.MAX_VALUE;
        }

        return compareIntRanges(first, foffset, flen, second, 0, second.length);
    }

    /**
     * Compare two int ranges. When one range is a prefix of the other, the
     * shorter one is less.
     * 
     * @param first The first array.
     * @param foffset The offset of the first part.
     * @param flen The length of  the first part.
     * @param second The second array.
     * @param soffset The offset in the second array.
     * @param slen The length in the second array.
     * 
     * @return Less than zero if first is less than second; Zero if first equals
     *         to second; Greater than zero if the first is bigger than second.
     */
    public static final int compareIntRanges(final int[] first,
            final int foffset, final int flen, final int[] second,
            final int soffset, final int slen) {
        int i = (flen < slen) ? flen : slen;
        int firstIndex = foffset;
        int secondIndex = soffset;

        while (i-- > 0) {
            int h = first[firstIndex++] - second[secondIndex++];

            if (h != 0) {
                return h;
            }
        }

        if (flen == slen) {
            return 0;
        }

        return (flen > slen) ? Integer.MAX_VALUE : Integer.MIN_VALUE;
    }

    /**
     * Compare two short arrays. The null array is treated as less than the
     * non-null one.
     * 
     * @param from The first array.
     * @param second The second array.
     * 
     * @return Less than zero if first is less than second; Zero if first equals
     *         to second; Greater than zero if the first is bigger than second.
     */
    public static final int compareShorts(final short[] from,
            final short[] second) {
        if (from == second) {
            return 0;
        }

        if (from == null) {
            return Integer.MIN_VALUE;
        }

        if (second == null) {
            return Integer.MAX_VALUE;
        }

        return compareShortRanges(from, 0, from.length, second, 0, second.length);
    }

    /**
     * Compare a range of the first array with the whole second array.
     * 
     * @param from The first array.
     * @param foffset The first offset.
     * @param fromlen The length of the first range.
     * @param second The second array.
     * 
     * @return Less than zero if first is less than second; Zero if first equals
     *         to second; Greater than zero if the first is bigger than second.
     */
    public static final int compareShortsRange(final short[] from,
            final int foffset, final int fromlen, final short[] second) {
        if (second == null) {
            return (from == null) ? 0 : Integer.MAX_VALUE;
        }

        return compareShortRanges(from, foffset, fromlen, second, 0, second.length);
    }

    /**
     * Compare two short ranges. When one range is a prefix of the other, the
     * shorter one is less.
     * 
     * @param from The first array.
     * @param foffset The offset of the first part.
     * @param fromlen The length of  the first part.
     * @param second The second array.
     * @param secondOffset The offset in the second array.
     * @param secondLength The length in the second array.
     * 
     * @return Less than zero if first is less than second; Zero if first equals
     *         to second; Greater than zero if the first is bigger than second.
     */
    public static final int compareShortRanges(final short[] from,
            final int foffset, final int fromlen, final short[] second,
            final int secondOffset, final int secondLength) {
        int i = (fromlen < secondLength) ? fromlen : secondLength;
        int fromIndex = foffset;
        int secondIndex = secondOffset;

        while (i-- > 0) {
            int h = from[fromIndex++] - second[secondIndex++];

            if (h != 0) {
                return h;
            }
        }

        if (fromlen == secondLength) {
            return 0;
        }

        return (fromlen > secondLength) ? Integer.MAX_VALUE : Integer.MIN_VALUE;
    }

    /**
     * Deteremine if two arrays are identical.
     * 
     * @param first Let this array compare with the second.
     * @param second The second array.
     * 
     * @return True is they are identical.
     */
    public static final boolean bytesEqual(final byte[] first,
            final byte[] second) {
        if (first == second) {
            return true;
        }

        // A null on only one side, or different lengths, return false.
        if ((first != null) && (second != null) && (first.length == second.length)) {
            // Fast path for four-byte arrays
            if (first.length == 4) {
                return (first[0] == second[0]) && (first[1] == second[1])
                        && (first[2] == second[2])
                        && (first[3] == second[3]);
            }

            int i = first.length;

            while (i-- > 0) {
                if (first[i] != second[i]) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Compare two byte arrays as unsigned bytes. A null array is less than any
     * non-null array.
     * 
     * @param from The first array.
     * @param second The second array.
     * 
     * @return Less than zero if first is less than second; Zero if first equals
     *         to second; Greater than zero if the first is bigger than second.
     */
    public static final int compareBytes(final byte[] from,
            final byte[] second) {
        if (from == second) {
            return 0;
        }

        if (from == null) {
            return Integer.MIN_VALUE;
        }

        if (second == null) {
            return Integer.MAX_VALUE;
        }

        return compareByteRanges(from, 0, from.length, second, 0, second.length);
    }

    /**
     * Compare a range of the first array with the whole second array as
     * unsigned bytes.
     * 
     * @param first The first array.
     * @param from The first offset.
     * @param flen The length of the first range.
     * @param second The second array.
     * 
     * @return Less than zero if first is less than second; Zero if first equals
     *         to second; Greater than zero if the first is bigger than second.
     */
    public static final int compareBytesRange(final byte[] first,
            final int from, final int flen, final byte[] second) {
        if (second == null) {
            return (first == null) ? 0 : Integer.MAX_VALUE;
        }

        return compareByteRanges(first, from, flen, second, 0, second.length);
    }

    /** Same as {@link #compareBytesRange(byte[], int, int, byte[])}. */
    public static final int compareKey(final byte[] first, final int from, final int flen, final byte[] second) { return compareBytesRange(first, from, flen, second); }

    /**
     * Compare the whole first array with a range of the second array as
     * unsigned bytes.
     * 
     * @param from The first array.
     * @param second The second array.
     * @param from2 The second offset.
     * @param slen The length of the second range.
     * 
     * @return Less than zero if first is less than second; Zero if first equals
     *         to second; Greater than zero if the first is bigger than second.
     */
    public static final int compareBytesFrom(final byte[] from,
            final byte[] second, final int from2,
            final int slen) {
        if (from == null) {
            // Both null are equal, and a null from is less than any non-null second. A null second
            // with a non-null from is not handled here.
            return (second == null) ? 0 : Integer.MIN_VALUE;
        }

        return compareByteRanges(from, 0, from.length, second, from2, slen);
    }

    /**
     * Compare two byte ranges as unsigned bytes. When one range is a prefix of
     * the other, the shorter one is less.
     * 
     * @param first The first array.
     * @param firstOffset The first offset.
     * @param flen The first length, the part used.
     * @param second The second array.
     * @param secondOffset The second offset.
     * @param slen The second length, the part used.
     * 
     * @return Less than zero if first is less than second; Zero if first equals
     *         to second; Greater than zero if the first is bigger than second.
     */
    public static final int compareByteRanges(final byte[] first,
            final int firstOffset, final int flen, final byte[] second,
            final int secondOffset, final int slen) {
        int i = (flen < slen) ? flen : slen;
        int firstIndex = firstOffset;
        int secondIndex = secondOffset;

        for (; i-- > 0; firstIndex++, secondIndex++) {
            if (first[firstIndex] != second[secondIndex]) {
                // Masking with 255 compares the bytes as unsigned. Example: (byte) 0x80 against
                // 0x01 gives 128 - 1 = 127, whereas a signed comparison would put 0x80 first.
                return (first[firstIndex] & 255) - (second[secondIndex] & 255);
            }
        }

        if (flen == slen) {
            return 0;
        }

        return (flen > slen) ? Integer.MAX_VALUE : Integer.MIN_VALUE;
    }

    /**
     * Compare the bytes of the first array at the given offset with all bytes
     * of the second array as unsigned bytes.
     * 
     * @param from The first array.
     * @param offset The first offset.
     * @param second The second array.
     * 
     * @return Less than zero if first is less than second; Zero if first equals
     *         to second; Greater than zero if the first is bigger than second.
     */
    public static final int compareBytesAt(final byte[] from,
            final int offset, final byte[] second) {
        int result = 0;

        // Compares exactly second.length bytes, so from needs offset + second.length bytes. A zero
        // result means the range starts with second, and an empty second always gives 0.
        for (int i = 0, fromIndex = offset, secondIndex = 0, len = second.length; i < len; i++, fromIndex++, secondIndex++) {
            if (from[fromIndex] != second[secondIndex]) {
                result = (from[fromIndex] & 255) - (second[secondIndex] & 255);

                break;
            }
        }

        return result;
    }

    /** Same as {@link #compareBytesAt(byte[], int, byte[])}. */
    public static final int compareAt(final byte[] from, final int offset, final byte[] second) { return compareBytesAt(from, offset, second); }

    /**
     * Compare two arrays of byte arrays element by element. A null array is
     * less than a non-null one, and a shorter array is less than a longer one.
     * 
     * @param from The first array.
     * @param second The second array.
     * 
     * @return Less than zero if first is less than second; Zero if first equals
     *         to second; Greater than zero if the first is bigger than second.
     */
    public static final int compareByteArrays(final byte[][] from,
            final byte[][] second) {
        if (from == second) {
            return 0;
        }

        if (from == null) {
            return Integer.MIN_VALUE;
        }

        if (second == null) {
            return Integer.MAX_VALUE;
        }

        // Unlike compareBytes, arrays of different lengths are ordered by length alone, never by
        // content. Elements are compared with compareBytes, so null elements sort first.
        if (from.length == second.length) {
            int ret = 0;
            int i = 0;

            while (i < from.length) {
                ret = compareBytes(from[i], second[i]);
                if (ret == 0) {
                    i++;
                } else {
                    break;
                }
            }

            return ret;
        } else {
            return (from.length < second.length) ? -1 : 1;
        }
    }

    /**
     * return true if the given array contains the value
     * 
     * @param array The Array under checking.
     * @param value The value searched for.
     */
    public static final boolean containsInt(final int[] array,
            final int value) {
        return containsIntRange(array, 0, array.length, value);
    }

    public static final boolean containsIntRange(final int[] from,
            final int offset, final int count, final int value) {
        // offset + count must not pass from.length. A count of 0 or less returns false.
        for (int i = 0; i < count; i++) {
            if (from[offset + i] == value) {
                return true;
            }
        }

        return false;
    }

    public static final boolean containsLong(final long[] from,
            final long value) {
        return containsLongRange(from, 0, from.length, value);
    }

    public static final boolean containsLongRange(final long[] from,
            final int offset, final int count, final long value) {
        for (int i = 0; i < count; i++) {
            if (from[offset + i] == value) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sort each row of the two-dimension array.
     * 
     * @param values Their rows should be sorted.
     */
    public static void sortRows(final int[][] values) {
        // A null outer array is ignored, and null rows are skipped by sortInts.
        if (values != null) {
            for (int i = 0; (i < values.length); i++) {
                sortInts(values[i]);
            }
        }
    }

    /**
     * Sort an int array.
     * 
     * @param array The array should be sorted.
     */
    public static void sortInts(final int[] array) {
        if (array != null) {
            sortIntRange(array, 0, array.length);
        }
    }

    /**
     * Sort a range of an int array.
     * 
     * @param array The integers will be sorted.
     * @param offset The first element of the range.
     * @param lengthto The length of the range.
     */
    public static void sortIntRange(final int[] array, final int offset, final int lengthto) {
        // Insertion sort on smallest arrays
        if (lengthto < 7) {
            // Ranges shorter than 7 are insertion sorted in place. A lengthto of 0 or 1 does no
            // swaps, so those ranges need no separate check.
            for (int i = offset; i < (lengthto + offset); i++) {
                for (int j = i; (j > offset) && (array[j - 1] > array[j]);
                        j--) {
                    swapIntAt(array, j, j - 1);
                }
            }

            return;
        }

        // Choose a partition element, v
        int m = offset + (lengthto / 2);
        int l = offset;
        // n is the last index of the range, inclusive.
        int n = (offset + lengthto) - 1;

        // Small arrays, middle element
        if (lengthto > 7) {
            // Pivot choice depends on size: exactly 7 uses the middle element, 8 to 40 the median
            // of first, middle and last, and over 40 the median of three medians. For lengthto 48,
            // s is 6, so the samples are offset, offset+6, offset+12, the middle and middle±6, and
            // last-12, last-6, last.
            if (lengthto > 40) {
                // Big arrays, pseudomedian of 9
                int s = lengthto / 8;
                l = medianIndexInt(array, l, l + s, l + (s + s));
                m = medianIndexInt(array, m - s, m, m + s);
                n = medianIndexInt(array, n - (s + s), n - s, n);
            }

            m = medianIndexInt(array, l, m, n); // Mid-size, med of 3
        }

        // The sort is not stable. Elements equal to v are collected at both ends during the scan
        // and later swapped into the middle, so equal keys can change their relative order. Only
        // the strictly smaller and strictly larger runs are recursed on, which keeps ranges full
        // of duplicates from degrading.
        int v = array[m];

        // Establish Invariant: v* (<v)* (>v)* v*
        int p = offset;
        // During the scan, offset..p-1 holds values equal to v, p..e-1 smaller ones, a+1..b larger
        // ones and b+1..end equal ones again; e and a move toward each other until they cross.
        int e = p;
        int a = offset + lengthto - 1;
        int b = a;
        int x;

        while (true) {
            // Scan up to element > v
            while ((e <= a) && ((x = array[e]) <= v)) {
                if (x == v) {
                    swapIntAt(array, p++, e); // Move v's to start
                }

                e++;
            }

            // Find element < v
            while ((e <= a) && ((x = array[a]) >= v)) {
                if (x == v) {
                    swapIntAt(array, a, b--); // Move v's to end
                }

                a--;
            }

            if (e > a) {
                break; // Empty middle
            }

            swapIntAt(array, e++, a--); // Exchange out-of-place elements
        }

        // Swap partition elements back to middle
        int s = Math.min(p - offset, e - p);
        // Swapping the shorter of the leading equal run and the smaller run is enough to bring all
        // equal elements next to the middle. Example: 2 leading equals and 5 smaller values give s
        // = 2, so the two equals trade places with the last two smaller values.
        swapIntRanges(array, offset, e - s, s);
        // b - a counts the larger run and (offset + lengthto) - b - 1 counts the trailing equal
        // run.
        s = Math.min(b - a, (lengthto + offset) - b - 1);
        swapIntRanges(array, e, (lengthto + offset) - s, s);

        // Recursively sort non-partition-elements
        if ((s = e - p) > 1) {
            // After the swaps the smaller run sits at offset with length e - p and the larger run
            // sits at the end with length b - a; the equal block between them is already in its
            // final place.
            sortIntRange(array, offset, s);
        }

        if ((s = b - a) > 1) {
            sortIntRange(array, (lengthto + offset) - s, s);
        }
    }

    private static void swapIntAt(int[] array, int a, int b) {
        int t = array[a];
        array[a] = array[b];
        array[b] = t;
    }

    /**
     * Swaps n consecutive element pairs starting at a and b.
     */
    private static void swapIntRanges(int[] array, int a, int b, int n) {
        for (int i = 0; (i < n); i++, a++, b++) {
            swapIntAt(array, a, b);
        }
    }

    /**
     * Returns the index, not the value, of the median of the three elements. Example: values 5, 1,
     * 3 at l, m, n return n.
     */
    private static int medianIndexInt(int[] array, int l, int m, int n) {
        return (array[l] < array[m])
                ? ((array[m] < array[n]) ? m
                        : ((array[l] < array[n]) ? n : l))
                : ((array[m] > array[n]) ? m
                        : ((array[l] > array[n]) ? n : l));
    }

    /**
     * Sort an array of longs.
     * 
     * @param array Array of longs which is to be sorted.
     */
    public static void sortLongs(final long[] array) {
        if (array != null) {
            sortLongRange(array, 0, array.length);
        }
    }

    /**
     * Sort a range of a long array.
     * 
     * @param array The values will be sorted.
     * @param offset The first element of the range.
     * @param lengthto The length of the range.
     */
    public static void sortLongRange(final long[] array, final int offset,
            final int lengthto) {
        // Insertion sort on smallest arrays
        if (lengthto < 7) {
            // Same three-way partition quicksort as sortIntRange, applied to longs.
            for (int i = offset; i < (lengthto + offset); i++) {
                for (int j = i; (j > offset) && (array[j - 1] > array[j]);
                        j--) {
                    swapLongs(array, j, j - 1);
                }
            }

            return;
        }

        // Choose a partition element, v
        int m = offset + (lengthto / 2);
        int l = offset;
        int n = (offset + lengthto) - 1;

        // Small arrays, middle element
        if (lengthto > 7) {
            if (lengthto > 40) {
                // Big arrays, pseudomedian of 9
                int s = lengthto / 8;
                l = medianIndexLong(array, l, l + s, l + (s + s));
                m = medianIndexLong(array, m - s, m, m + s);
                n = medianIndexLong(array, n - (s + s), n - s, n);
            }

            m = medianIndexLong(array, l, m, n); // Mid-size, med of 3
        }

        long v = array[m];

        // Establish Invariant: v* (<v)* (>v)* v*
        int p = offset;
        int e = p;
        int a = offset + lengthto - 1;
        int b = a;
        long x;

        while (true) {
            // Scan up to element > v
            while ((e <= a) && ((x = array[e]) <= v)) {
                if (x == v) {
                    swapLongs(array, p++, e); // Move v's to start
                }

                e++;
            }

            // Find element < v
            while ((e <= a) && ((x = array[a]) >= v)) {
                if (x == v) {
                    swapLongs(array, a, b--); // Move v's to end
                }

                a--;
            }

            if (e > a) {
                break; // Empty middle
            }

            swapLongs(array, e++, a--); // Exchange out-of-place elements
        }

        // Swap partition elements back to middle
        int s = Math.min(p - offset, e - p);
        swapLongRanges(array, offset, e - s, s);
        s = Math.min(b - a, (lengthto + offset) - b - 1);
        swapLongRanges(array, e, (lengthto + offset) - s, s);

        // Recursively sort non-partition-elements
        if ((s = e - p) > 1) {
            sortLongRange(array, offset, s);
        }

        if ((s = b - a) > 1) {
            sortLongRange(array, (lengthto + offset) - s, s);
        }
    }

    private static void swapLongs(long[] array, int a, int b) {
        long t = array[a];

        array[a] = array[b];
        array[b] = t;
    }

    /**
     * Swaps n consecutive element pairs starting at a and b.
     */
    private static void swapLongRanges(long[] array, int a, int b, int n) {
        for (int i = 0; (i < n); i++, a++, b++) {
            swapLongs(array, a, b);
        }
    }

    private static int medianIndexLong(long[] array, int l, int m, int n) {
        return (array[l] < array[m])
                ? ((array[m] < array[n]) ? m : ((array[l] < array[n]) ? n : l))
                : ((array[m] > array[n]) ? m : ((array[l] > array[n]) ? n : l));
    }

    /**
     * Search the key from the given sorted int array.
     * 
     * @param a The given int array.
     * @param key The key to be searched.
     * 
     * @return The index of the key, or -(insertion point + 1).
     */
    public static int binarySearchInt(final int[] a, final int key) {
        return binarySearchIntRange(a, 0, a.length, key);
    }

    /**
     * Search the key in a sorted range of an int array.
     * 
     * @param a The given int array.
     * @param offset The offset from which the search will start.
     * @param count The length the search will cover.
     * @param key The key to be searched.
     * 
     * @return The index of the key, or -(insertion point + 1).
     */
    protected static int binarySearchIntRange(final int[] a,
            final int offset, final int count, final int key) {
        int low = offset;
        int high = (offset + count) - 1;

        // The range must be sorted ascending, and with duplicates any matching index may be
        // returned. On a miss, low is the insertion point, and -(low + 1) stays negative even for
        // position 0. Example: key 5 in {1, 3, 7} ends with low = 2 and returns -3.
        while (low <= high) {
            final int mid = (low + high) / 2;

            final int bb = a[mid];

            if (bb < key) {
                low = mid + 1;
            } else if (bb <= key) {
                // Reached only when bb equals key, because bb < key has already been ruled out.
                return mid;
            } else {
                high = mid - 1;
            }
        }

        return -(low + 1);
    }

    /**
     * Search the key in a sorted range of a char array.
     * 
     * @param a The given char array.
     * @param offset The offset from which the search will start.
     * @param count The length the search will cover.
     * @param key The key to be searched.
     * 
     * @return The index of the key, or -(insertion point + 1).
     */
    public static int binarySearchChars(final char[] a, final int offset,
            final int count, final int key) {
        // key is an int compared with the widened char, so a key outside the char range never
        // matches.
        int low = offset;
        int high = (offset + count) - 1;

        while (low <= high) {
            final int mid = (low + high) / 2;

            final int bb = a[mid];

            if (bb < key) {
                low = mid + 1;
            } else if (bb <= key) {
                return mid;
            } else {
                high = mid - 1;
            }
        }

        return -(low + 1);
    }

    /**
     * Search the key in a sorted range of a long array.
     * 
     * @param a The given long array.
     * @param offset The offset from which the search will start.
     * @param count The length the search will cover.
     * @param key The key to be searched.
     * 
     * @return The index of the key, or -(insertion point + 1).
     */
    public static int binarySearchLongRange(final long[] a, final int offset,
            final int count, final long key) {
        int low = offset;
        int high = (offset + count) - 1;

        while (low <= high) {
            final int mid = (low + high) / 2;

            final long bb = a[mid];

            if (bb < key) {
                low = mid + 1;
            } else if (bb <= key) {
                return mid;
            } else {
                high = mid - 1;
            }
        }

        return -(low + 1);
    }

    /**
     * Sort an array of byte arrays, comparing them as unsigned bytes.
     * 
     * @param values The byte arrays that will be sorted.
     */
    public static void sortByteArrays(final byte[][] values) {
        // values must not be null, unlike sortInts, which ignores a null array.
        sortByteArrayRange(values, 0, values.length);
    }

    /**
     * Sort a range of an array of byte arrays.
     * 
     * @param array The values will be sorted.
     * @param offset The first element of the range.
     * @param lengthto The length of the range.
     */
    public static void sortByteArrayRange(final byte[][] array,
            final int offset, final int lengthto) {
        // Insertion sort on smallest arrays
        if (lengthto < 7) {
            // Uses compareBytes, so null elements are allowed and sort first.
            for (int i = offset; i < (lengthto + offset); i++) {
                for (int j = i;
                        (j > offset) && (compareBytes(array[j - 1], array[j]) > 0);
                        j--) {
                    swapByteArrays(array, j, j - 1);
                }
            }

            return;
        }

        // Choose a partition element, v
        int m = offset + (lengthto / 2);
        int l = offset;
        int n = (offset + lengthto) - 1;

        // Small arrays, middle element
        if (lengthto > 7) {
            if (lengthto > 40) {
                // Big arrays, pseudomedian of 9
                int s = lengthto / 8;
                l = medianIndexBytes(array, l, l + s, l + (s + s));
                m = medianIndexBytes(array, m - s, m, m + s);
                n = medianIndexBytes(array, n - (s + s), n - s, n);
            }

            m = medianIndexBytes(array, l, m, n); // Mid-size, med of 3
        }

        byte[] v = array[m];

        // Establish Invariant: v* (<v)* (>v)* v*
        int p = offset;
        int e = p;
        int a = offset + lengthto - 1;
        int b = a;
        int c;
        int x;

        while (true) {
            // Scan up to element > v
            while ((e <= a) && ((x = compareBytes(array[e], v)) <= 0)) {
                if (x == 0) {
                    swapByteArrays(array, p++, e); // Move v's to start
                }

                e++;
            }

            // Find element < v
            while ((e <= a) && ((c = compareBytes(array[a], v)) >= 0)) {
                if (c == 0) {
                    swapByteArrays(array, a, b--); // Move v's to end
                }

                a--;
            }

            if (e > a) {
                break; // Empty middle
            }

            swapByteArrays(array, e++, a--); // Exchange out-of-place elements
        }

        // Swap partition elements back to middle
        int s = Math.min(p - offset, e - p);
        swapByteArrayRanges(array, offset, e - s, s);
        s = Math.min(b - a, (lengthto + offset) - b - 1);
        swapByteArrayRanges(array, e, (lengthto + offset) - s, s);

        // Recursively sort non-partition-elements
        if ((s = e - p) > 1) {
            sortByteArrayRange(array, offset, s);
        }

        if ((s = b - a) > 1) {
            sortByteArrayRange(array, (lengthto + offset) - s, s);
        }
    }

    private static void swapByteArrays(byte[][] array, int a, int b) {
        final byte[] t = array[a];

        array[a] = array[b];
        array[b] = t;
    }

    /**
     * Swaps n consecutive element pairs starting at a and b.
     */
    private static void swapByteArrayRanges(byte[][] array, int a, int b, int n) {
        for (int i = 0; (i < n); i++, a++, b++) {
            swapByteArrays(array, a, b);
        }
    }

    private static int medianIndexBytes(byte[][] array, int l, int m, int n) {
        return (compareBytes(array[l], array[m]) < 0)
                ? ((compareBytes(array[m], array[n]) < 0) ? m
                        : ((compareBytes(array[l],
                                array[n]) < 0) ? n : l))
                : ((compareBytes(array[m], array[n]) > 0) ? m
                        : ((compareBytes(array[l],
                                array[n]) > 0) ? n : l));
    }

    /**
     * Sort a range of an int array and move the associated objects along.
     * 
     * @param array The integers will be sorted.
     * @param index The objects associated with the values, kept in step.
     * @param offset The first element of the range.
     * @param lengthto The length of the range.
     */
    public static void sortIntKeyed(final int[] array,
            final Object[] index, final int offset, final int lengthto) {
        // Insertion sort on smallest arrays
        if (lengthto < 7) {
            for (int i = offset; i < (lengthto + offset); i++) {
                for (int j = i; (j > offset) && (array[j - 1] > array[j]);
                        j--) {
                    // Every swap goes through swapKeyed, so index[i] stays paired with array[i];
                    // index must cover every position of the sorted range.
                    swapKeyed(array, index, j, j - 1);
                }
            }

            return;
        }

        // Choose a partition element, v
        int m = offset + (lengthto / 2);
        int l = offset;
        int n = (offset + lengthto) - 1;

        // Small arrays, middle element
        if (lengthto > 7) {
            if (lengthto > 40) {
                // Big arrays, pseudomedian of 9
                int s = lengthto / 8;
                l = medianIndexInt(array, l, l + s, l + (s + s));
                m = medianIndexInt(array, m - s, m, m + s);
                n = medianIndexInt(array, n - (s + s), n - s, n);
            }

            m = medianIndexInt(array, l, m, n); // Mid-size, med of 3
        }

        int v = array[m];

        // Establish Invariant: v* (<v)* (>v)* v*
        int p = offset;
        int e = p;
        int a = offset + lengthto - 1;
        int b = a;
        int x;

        while (true) {
            // Scan up to element > v
            while ((e <= a) && ((x = array[e]) <= v)) {
                if (x == v) {
                    swapKeyed(array, index, p++, e); // Move v's to start
                }

                e++;
            }

            // Find element < v
            while ((e <= a) && ((x = array[a]) >= v)) {
                if (x == v) {
                    swapKeyed(array, index, a, b--); // Move v's to end
                }

                a--;
            }

            if (e > a) {
                break; // Empty middle
            }

            swapKeyed(array, index, e++, a--); // Exchange out-of-place elements
        }

        // Swap partition elements back to middle
        int s = Math.min(p - offset, e - p);
        swapKeyedRanges(array, index, offset, e - s, s);
        s = Math.min(b - a, (lengthto + offset) - b - 1);
        swapKeyedRanges(array, index, e, (lengthto + offset) - s, s);

        // Recursively sort non-partition-elements
        if ((s = e - p) > 1) {
            sortIntKeyed(array, index, offset, s);
        }

        if ((s = b - a) > 1) {
            sortIntKeyed(array, index, (lengthto + offset) - s, s);
        }
    }

    /**
     * Swaps the same two positions in both arrays to keep them aligned.
     */
    private static void swapKeyed(int[] array, Object[] keys, int a,
            int b) {
        int t = array[a];
        array[a] = array[b];
        array[b] = t;

        Object v;
        v = keys[a];
        keys[a] = keys[b];
        keys[b] = v;
    }

    /**
     * Swaps n consecutive element pairs starting at a and b in both arrays.
     */
    private static void swapKeyedRanges(int[] array, Object[] keys,
            int a, int b, int n) {
        for (int i = 0; (i < n); i++, a++, b++) {
            swapKeyed(array, keys, a, b);
        }
    }

    /**
     * Sort a range of an object array and move the elements of a second array
     * along.
     * 
     * @param paired The values to sort by.
     * @param others The values kept in step with the sorted ones.
     * @param offset The first element of the range.
     * @param lengthto The length of the range.
     * @param encoding The encoding used for string comparisons.
     */
    public static void sortPairedByObjects(final Object[] paired,
            final Object[] others, final int offset, final int lengthto,
            String encoding) throws SQLException {
        // Insertion sort on smallest arrays
        if (lengthto < 7) {
            for (int i = offset; i < (lengthto + offset); i++) {
                for (int j = i;
                        (j > offset)
                        && (compareValues(paired[j - 1],
                        paired[j],
                        encoding) > 0); j--) {
                    swapPaired(paired, others, j, j - 1);
                }
            }

            return;
        }

        // Choose a partition element, v
        int m = offset + (lengthto / 2);
        int l = offset;
        int n = (offset + lengthto) - 1;

        // Small arrays, middle element
        if (lengthto > 7) {
            if (lengthto > 40) {
                // Big arrays, pseudomedian of 9
                int s = lengthto / 8;
                l = medianIndexObjects(paired, l, l + s, l + (s + s),
                        encoding);
                m = medianIndexObjects(paired, m - s, m, m + s,
                        encoding);
                n = medianIndexObjects(paired, n - (s + s), n - s,
                        n, encoding);
            }

            m = medianIndexObjects(paired, l, m, n, encoding); // Mid-size, med of 3
        }

        // The pivot is tested by identity below, not by compareValues. Other elements that compare
        // equal to v count as less or greater in the scans and may end up on either side of the
        // pivot block; the range is still ordered because they equal v.
        Object v = paired[m];

        // Only the pivot object itself is moved to the ends
        int p = offset;
        int e = p;
        int a = offset + lengthto - 1;
        int b = a;

        while (true) {
            // Scan up to element > v
            while ((e <= a)
                    && (compareValues(paired[e], v, encoding) <= 0)) {
                if (paired[e] == v) {
                    swapPaired(paired, others, p++, e); // Move v to start
                }

                e++;
            }

            // Find element < v
            while ((e <= a) && (compareValues(paired[a], v, encoding) >= 0)) {
                if (paired[a] == v) {
                    swapPaired(paired, others, a, b--); // Move v to end
                }

                a--;
            }

            if (e > a) {
                break; // Empty middle
            }

            swapPaired(paired, others, e++, a--); // Exchange out-of-place elements
        }

        // Swap partition elements back to middle
        int s = Math.min(p - offset, e - p);
        swapPairedRanges(paired, others, offset, e - s, s);
        s = Math.min(b - a, (lengthto + offset) - b - 1);
        swapPairedRanges(paired, others, e, (lengthto + offset) - s, s);

        // Recursively sort non-partition-elements
        if ((s = e - p) > 1) {
            sortPairedByObjects(paired, others, offset, s, encoding);
        }

        if ((s = b - a) > 1) {
            sortPairedByObjects(paired, others, (lengthto + offset) - s, s,
                    encoding);
        }
    }

    /**
     * Swaps the same positions in both arrays so others stays aligned with paired; others must
     * reach as far as the sorted range.
     */
    private static void swapPaired(Object[] a2, Object[] c2, int a,
            int b) {
        Object t = a2[a];
        a2[a] = a2[b];
        a2[b] = t;

        t = c2[a];
        c2[a] = c2[b];
        c2[b] = t;
    }

    /**
     * Swaps n consecutive element pairs starting at a and b in both arrays.
     */
    private static void swapPairedRanges(Object[] a2, Object[] b2, int a,
            int b, int n) {
        for (int i = 0; (i < n); i++, a++, b++) {
            swapPaired(a2, b2, a, b);
        }
    }

    /**
     * Sort an object array using {@link #compareValues}.
     * 
     * @param array The values will be sorted.
     * @param encoding The current encoding of the string type of
     *        data(CHAR, VARCHAR, NCHAR, Blob...).
     * 
     * @throws SQLException if two values are not comparable.
     */
    public static void sortObjects(final Object[] array, String encoding)
            throws SQLException {
        sortObjectRange(array, 0, array.length, encoding);
    }

    /**
     * Sort a range of an object array.
     * 
     * @param array The objects will be sorted.
     * @param offset The first element of the range.
     * @param lengthto The length of the range.
     * @param encoding The encoding used for string comparisons.
     * 
     * @throws SQLException if two values are not comparable.
     */
    public static void sortObjectRange(final Object[] array,
            final int offset, final int lengthto, String encoding)
            throws SQLException {
        // Insertion sort on smallest arrays
        if (lengthto < 7) {
            // Same partition scheme as sortIntRange, ordered by compareValues. If compareValues
            // throws partway through, the range is left partly reordered.
            for (int i = offset; i < (lengthto + offset); i++) {
                for (int j = i;
                        (j > offset)
                        && (compareValues(array[j - 1],
                        array[j],
                        encoding) > 0); j--) {
                    swapObjects(array, j, j - 1);
                }
            }

            return;
        }

        // Choose a partition element, v
        int m = offset + (lengthto / 2);
        int l = offset;
        int n = (offset + lengthto) - 1;

        // Small arrays, middle element
        if (lengthto > 7) {
            if (lengthto > 40) {
                // Big arrays, pseudomedian of 9
                int s = lengthto / 8;
                l = medianIndexObjects(array, l, l + s, l + (s + s), encoding);
                m = medianIndexObjects(array, m - s, m, m + s, encoding);
                n = medianIndexObjects(array, n - (s + s), n - s, n,
                        encoding);
            }

            m = medianIndexObjects(array, l, m, n, encoding); // Mid-size, med of 3
        }

        Object v = array[m];

        // Establish Invariant: v* (<v)* (>v)* v*
        int p = offset;
        int e = p;
        int a = offset + lengthto - 1;
        int b = a;
        int x;

        while (true) {
            // Scan up to element > v
            while ((e <= a)
                    && ((x = compareValues(array[e], v, encoding)) <= 0)) {
                if (x == 0) {
                    swapObjects(array, p++, e); // Move v's to start
                }

                e++;
            }

            // Find element < v
            while ((e <= a) && ((x = compareValues(array[a], v, encoding)) >= 0)) {
                if (x == 0) {
                    swapObjects(array, a, b--); // Move v's to end
                }

                a--;
            }

            if (e > a) {
                break; // Empty middle
            }

            swapObjects(array, e++, a--); // Exchange out-of-place elements
        }

        // Swap partition elements back to middle
        int s = Math.min(p - offset, e - p);
        swapObjectRanges(array, offset, e - s, s);
        s = Math.min(b - a, (lengthto + offset) - b - 1);
        swapObjectRanges(array, e, (lengthto + offset) - s, s);

        // Recursively sort non-partition-elements
        if ((s = e - p) > 1) {
            sortObjectRange(array, offset, s, encoding);
        }

        if ((s = b - a) > 1) {
            sortObjectRange(array, (lengthto + offset) - s, s, encoding);
        }
    }

    private static void swapObjects(Object[] array, int a, int b) {
        Object t = array[a];
        array[a] = array[b];
        array[b] = t;
    }

    /**
     * Swaps n consecutive element pairs starting at a and b.
     * 
     * @param array the array to change
     * @param a the start of the first run
     * @param b the start of the second run
     * @param n the number of pairs
     */
    private static void swapObjectRanges(Object[] array, int a, int b,
            int n) {
        for (int i = 0; (i < n); i++, a++, b++) {
            swapObjects(array, a, b);
        }
    }

    private static void swapListElements(final BufferAllocator array, final int a,
            final int b) {
        Object t = array.get(a);

        array.set(a, array.get(b));
        array.set(b, t);
    }

    /**
     * Makes up to three compareValues calls, any of which may throw SQLException.
     */
    private static int medianIndexObjects(Object[] array, int l, int m,
            int n, String encoding) throws SQLException {
        return (compareValues(array[l], array[m], encoding) < 0)
                ? ((compareValues(array[m], array[n], encoding) < 0) ? m
                        : ((compareValues(array[l],
                                array[n], encoding) < 0) ? n : l))
                : ((compareValues(array[m], array[n], encoding) > 0) ? m
                        : ((compareValues(array[l],
                                array[n], encoding) > 0) ? n : l));
    }

    /**
     * Perform a binary search of values stored in an object array
     * 
     * @param v The sorted object array to search
     * @param key The key value to locate
     * @param encoding The encoding to use for strings
     * 
     * @return The index of an element that matches key or (-n - 1) where n is the
     *         position where key should be inserted
     * 
     * @exception SQLException If the comparison process itself failed
     */
    public static int binarySearchObjects(final Object[] v,
            final Object key, String encoding) throws SQLException {
        return binarySearchObjectRange(v, 0, v.length, key, encoding);
    }

    /**
     * Perform a binary search of values stored in an object array range
     * 
     * @param v The sorted object array to search
     * @param offset The offset in the array at which the search will start
     * @param count The number of elements within the array the search will not
     *        exceed
     * @param key The key value to locate
     * @param encoding The encoding to use for strings
     * 
     * @return The index of an element that matches key or (-n - 1) where n is the
     *         position where key should be inserted
     * 
     * @exception SQLException If the comparison process itself failed
     */
    protected static int binarySearchObjectRange(final Object[] v,
            final int offset, final int count, final Object key,
            String encoding) throws SQLException {
        int low = offset;
        int high = (offset + count) - 1;

        while (low <= high) {
            final int mid = (low + high) / 2;

            // v must be sorted by compareValues with the same encoding; a value that cannot be
            // compared with key throws SQLException.
            final int comp = compareValues(v[mid], key, encoding);

            if (comp < 0) {
                low = mid + 1;
            } else if (comp <= 0) {
                return mid;
            } else {
                high = mid - 1;
            }
        }

        return -(low + 1);
    }

    /** Same as {@link #binarySearchObjectRange(Object[], int, int, Object, String)}. */
    public static int binarySearch(final Object[] v, final int offset, final int count, final Object key, String encoding) throws SQLException { return binarySearchObjectRange(v, offset, count, key, encoding); }

    /**
     * Perform a binary search of values stored in a list
     * 
     * @param v The sorted list to search
     * @param key The key to locate
     * @param encoding The encoding to use for strings
     * 
     * @return The index of an element that matches key or (-n - 1) where n is the
     *         position where key should be inserted
     * 
     * @exception SQLException If the comparison process itself failed
     */
    public static int binarySearchList(final BufferAllocator v,
            final Object key, String encoding) throws SQLException {
        return binarySearchListRange(v, 0, v.size(), key, encoding);
    }

    /**
     * Perform a binary search of values stored in a list range
     * 
     * @param v The sorted list to search
     * @param offset The offset in the list at which the search will start
     * @param count The number of elements within the list the search will not
     *        exceed
     * @param key The key to locate
     * @param encoding The encoding to use for strings
     * 
     * @return The index of an element that matches key or (-n - 1) where n is the
     *         position where key should be inserted
     * 
     * @exception SQLException If the comparison process itself failed
     */
    public static int binarySearchListRange(final BufferAllocator v,
            final int offset, final int count, final Object key,
            String encoding) throws SQLException {
        int low = offset;
        int high = (offset + count) - 1;

        while (low <= high) {
            final int mid = (low + high) / 2;

            final int comp = compareValues(v.get(mid), key, encoding);

            if (comp < 0) {
                low = mid + 1;
            } else if (comp <= 0) {
                return mid;
            } else {
                high = mid - 1;
            }
        }

        return -(low + 1);
    }

    /**
     * Binary search in a sorted array of byte arrays.
     * 
     * @param v byte arrays array to search
     * @param key key to locate
     * 
     * @return The index of an element that matches key or (-n - 1) where n is the
     *         position where key should be inserted
     */
    public static int binarySearchByteArrays(final byte[][] v,
            final byte[] key) {
        return binarySearchByteArrayRange(v, 0, v.length, key);
    }

    /**
     * Binary search in a sorted range of an array of byte arrays.
     * 
     * @param v The byte arrays to search
     * @param offset The offset in the array at which the search will start
     * @param count The number of elements within the array the search will not
     *        exceed
     * @param key The key value to locate
     * 
     * @return The index of an element that matches key or (-n - 1) where n is the
     *         position where key should be inserted
     */
    public static int binarySearchByteArrayRange(final byte[][] v,
            final int offset, final int count, final byte[] key) {
        int low = offset;
        int high = (offset + count) - 1;

        while (low <= high) {
            final int mid = (low + high) / 2;

            // Null elements and a null key are allowed; compareBytes orders null lowest.
            final int comp = compareBytes(v[mid], key);

            if (comp < 0) {
                low = mid + 1;
            } else if (comp <= 0) {
                return mid;
            } else {
                high = mid - 1;
            }
        }

        return -(low + 1);
    }

    /**
     * Binary search over fixed-size records stored in a byte array. Each record
     * is compared on its first <code>key.length</code> bytes.
     * 
     * @param v byte array to search
     * @param offset offset of the first record
     * @param count number of records
     * @param multiplier distance between records
     * @param key key to locate
     * 
     * @return The index of a matching record or (-n - 1) where n is the
     *         position where key should be inserted
     * 
     * @throws SQLException if the search does not converge
     */
    public static int binarySearchRecords(final byte[] v,
            final int offset, int count, int multiplier,
            final byte[] key) throws SQLException {
        // Returns a record number, not a byte offset. Record i starts at offset + i * multiplier,
        // and only its first key.length bytes are compared with key. Example: offset 4, multiplier
        // 8 and i = 3 compare the bytes from 28 onward.
        int lo = 0;
        int hi = count - 1;
        // checkPoint counts passes through the loop; the SQLException is thrown on pass count + 2.
        int checkPoint = count;

        while (lo <= hi) {
            final int i = (lo + hi) / 2;

            final int comp = compareByteRanges(v, offset + (i * multiplier),
                    key.length, key, 0, key.length);

            if (comp < 0) {
                lo = i + 1;
            } else if (comp <= 0) {
                return i;
            } else {
                hi = i - 1;
            }

            if (checkPoint-- < 0) {
                throw SQLState.SQLException(
                        "Faind to use binary search for corrputed indexed data",
                        139264);
            }
        }

        return -(lo + 1);
    }

    /**
     * Binary search over fixed-size records for the position after the last
     * record not greater than the key.
     * 
     * @param v byte array to search
     * @param offset offset of the first record
     * @param count number of records
     * @param multiplier distance between records
     * @param key key to locate
     * 
     * @return -(n + 1) where n is the position after the last record not
     *         greater than key
     * 
     * @throws SQLException if the search does not converge
     */
    public static int binarySearchRecordsUpper(final byte[] v,
            final int offset, int count, int multiplier,
            final byte[] key) throws SQLException {
        int lo = 0;
        int hi = count - 1;
        int checkPoint = count;

        while (lo <= hi) {
            final int i = (lo + hi) / 2;

            final int comp = compareByteRanges(v, offset + (i * multiplier),
                    key.length, key, 0, key.length);

            // Equal records move lo right, so lo ends just past the last record not greater than
            // key. Example: record keys {1, 2, 2, 3} with key 2 end with lo = 3 and return -4. The
            // result is negative even when key is present.
            if (comp <= 0) {
                lo = i + 1;
            } else {
                hi = i - 1;
            }

            if (checkPoint-- < 0) {
                throw SQLState.SQLException(
                        "Faind to use binary search for corrputed indexed data",
                        139264);
            }
        }

        return -(lo + 1);
    }

    /**
     * Binary search over fixed-size records for the position of the first
     * record not less than the key.
     * 
     * @param v byte array to search
     * @param offset offset of the first record
     * @param count number of records
     * @param multiplier distance between records
     * @param key key to locate
     * 
     * @return -(n + 1) where n is the position of the first record not less
     *         than key
     * 
     * @throws SQLException if the search does not converge
     */
    public static int binarySearchRecordsLower(final byte[] v,
            final int offset, int count, int multiplier,
            final byte[] key) throws SQLException {
        int lo = 0;
        int hi = count - 1;
        int checkPoint = count;

        while (lo <= hi) {
            final int i = (lo + hi) / 2;

            final int comp = compareByteRanges(v, offset + (i * multiplier),
                    key.length, key, 0, key.length);

            // Only smaller records move lo right, so lo ends at the first record not less than
            // key. With {1, 2, 2, 3} and key 2, lo ends at 1 and -2 is returned.
            if (comp < 0) {
                lo = i + 1;
            } else {
                hi = i - 1;
            }

            if (checkPoint-- < 0) {
                throw SQLState.SQLException(
                        "Faind to use binary search for corrputed indexed data",
                        139264);
            }
        }

        return -(lo + 1);
    }

    /** Same as {@link #binarySearchRecordsLower(byte[], int, int, int, byte[])}: always negative, -(first record not less than key) - 1. */
    public static int binarySearchFirst(final byte[] v, final int offset, int count, int multiplier, final byte[] key) throws SQLException { return binarySearchRecordsLower(v, offset, count, multiplier, key); }

    /**
     * Binary search over records whose offsets come from an offset table.
     * 
     * @param v byte array to search
     * @param offset base offset added to every record offset
     * @param count number of records
     * @param index the record offsets
     * @param key key to locate
     * 
     * @return The index of a matching record or (-n - 1) where n is the
     *         position where key should be inserted
     * 
     * @throws SQLException if the search does not converge
     */
    public static int binarySearchIndexed(final byte[] v,
            final int offset, int count, EntryOffsets index,
            final byte[] key) throws SQLException {
        int lo = 0;
        int hi = count - 1;
        int checkPoint = count;

        while (lo <= hi) {
            final int i = (lo + hi) / 2;

            // index.getEntryOffset(i) gives the start of record i relative to offset, so records need
            // not be evenly spaced; only key.length bytes of each are compared.
            final int comp = compareByteRanges(v, offset + index.getEntryOffset(i),
                    key.length, key, 0, key.length);

            if (comp < 0) {
                lo = i + 1;
            } else if (comp <= 0) {
                return i;
            } else {
                hi = i - 1;
            }

            if (checkPoint-- < 0) {
                throw SQLState.SQLException(
                        "Faind to use binary search for corrputed indexed data",
                        139264);
            }
        }

        return -(lo + 1);
    }

    /**
     * Like {@link #binarySearchIndexed} for records sorted in descending order.
     * 
     * @param v byte array to search
     * @param offset base offset added to every record offset
     * @param count number of records
     * @param index the record offsets
     * @param key key to locate
     * 
     * @return The index of a matching record or (-n - 1) where n is the
     *         position where key should be inserted
     * 
     * @throws SQLException if the search does not converge
     */
    public static int binarySearchIndexedDesc(final byte[] v,
            final int offset, int count, EntryOffsets index,
            final byte[] key) throws SQLException {
        int lo = 0;
        int hi = count - 1;
        int checkPoint = count;

        while (lo <= hi) {
            final int i = (lo + hi) / 2;

            // Negating the comparison searches records sorted descending by the same unsigned byte
            // order.
            final int comp = -compareByteRanges(v, offset + index.getEntryOffset(i),
                    key.length, key, 0, key.length);

            if (comp < 0) {
                lo = i + 1;
            } else if (comp <= 0) {
                return i;
            } else {
                hi = i - 1;
            }

            if (checkPoint-- < 0) {
                throw SQLState.SQLException(
                        "Faind to use binary search for corrputed indexed data",
                        139264);
            }
        }

        return -(lo + 1);
    }

    /**
     * Binary search over indexed records for the position after the last
     * record not greater than the key.
     * 
     * @param v byte array to search
     * @param offset base offset added to every record offset
     * @param count number of records
     * @param index the record offsets
     * @param key key to locate
     * 
     * @return -(n + 1) where n is the found position
     * 
     * @throws SQLException if the search does not converge
     */
    public static int binarySearchIndexedUpper(final byte[] v,
            final int offset, int count, EntryOffsets index,
            final byte[] key) throws SQLException {
        int lo = 0;
        int hi = count - 1;
        int checkPoint = count;

        while (lo <= hi) {
            final int i = (lo + hi) / 2;

            final int comp = compareByteRanges(v, offset + index.getEntryOffset(i),
                    key.length, key, 0, key.length);

            // Same placement as binarySearchRecordsUpper, with record starts taken from index.
            if (comp <= 0) {
                lo = i + 1;
            } else {
                hi = i - 1;
            }

            if (checkPoint-- < 0) {
                throw SQLState.SQLException(
                        "Faind to use binary search for corrputed indexed data",
                        139264);
            }
        }

        return -(lo + 1);
    }

    /**
     * Like {@link #binarySearchIndexedUpper} for records sorted in descending
     * order.
     * 
     * @param v byte array to search
     * @param offset base offset added to every record offset
     * @param count number of records
     * @param index the record offsets
     * @param key key to locate
     * 
     * @return -(n + 1) where n is the found position
     * 
     * @throws SQLException if the search does not converge
     */
    public static int binarySearchIndexedLower(final byte[] v,
            final int offset, int count, EntryOffsets index,
            final byte[] key) throws SQLException {
        int lo = 0;
        int hi = count - 1;
        int checkPoint = count;

        while (lo <= hi) {
            final int i = (lo + hi) / 2;

            final int comp = -compareByteRanges(v, offset + index.getEntryOffset(i),
                    key.length, key, 0, key.length);

            // For descending records, records not less than key move lo right, so lo ends at the
            // first record smaller than key. With {3, 2, 2, 1} and key 2, lo ends at 3 and -4 is
            // returned.
            if (comp <= 0) {
                lo = i + 1;
            } else {
                hi = i - 1;
            }

            if (checkPoint-- < 0) {
                throw SQLState.SQLException(
                        "Faind to use binary search for corrputed indexed data",
                        139264);
            }
        }

        return -(lo + 1);
    }

    /**
     * Binary search over indexed records for the position of the first record
     * not less than the key.
     * 
     * @param v byte array to search
     * @param offset base offset added to every record offset
     * @param count number of records
     * @param index the record offsets
     * @param key key to locate
     * 
     * @return -(n + 1) where n is the found position
     * 
     * @exception SQLException if the search does not converge
     */
    public static int binarySearchIndexedUpperInclusive(final byte[] v,
            final int offset, int count, EntryOffsets index,
            final byte[] key) throws SQLException {
        int lo = 0;
        int hi = count - 1;
        int checkPoint = count;

        while (lo <= hi) {
            final int i = (lo + hi) / 2;

            final int comp = compareByteRanges(v, offset + index.getEntryOffset(i),
                    key.length, key, 0, key.length);

            // Same placement as binarySearchRecordsLower: lo ends at the first record not less
            // than key.
            if (comp < 0) {
                lo = i + 1;
            } else if (comp >= 0) {
                hi = i - 1;
            }

            if (checkPoint-- < 0) {
                throw SQLState.SQLException(
                        "Faind to use binary search for corrputed indexed data",
                        139264);
            }
        }

        return -(lo + 1);
    }

    /**
     * Descending counterpart of binarySearchIndexedUpperInclusive. Records greater than key move
     * lo right, so lo ends at the first record not greater than key; with {3, 2, 2, 1} and key 2,
     * -2 is returned.
     */
    public static int binarySearchIndexedDescUpper(final byte[] v,
            final int offset, int count, EntryOffsets index,
            final byte[] key) throws SQLException {
        int lo = 0;
        int hi = count - 1;
        int checkPoint = count;

        while (lo <= hi) {
            final int i = (lo + hi) / 2;

            final int comp = -compareByteRanges(v, offset + index.getEntryOffset(i),
                    key.length, key, 0, key.length);

            if (comp < 0) {
                lo = i + 1;
            } else if (comp >= 0) {
                hi = i - 1;
            }

            if (checkPoint-- < 0) {
                throw SQLState.SQLException(
                        "Faind to use binary search for corrputed indexed data",
                        139264);
            }
        }

        return -(lo + 1);
    }

    /**
     * Multi-column sort of rows stored as object arrays.
     * 
     * Columns are compared in the order given by <code>by</code>; a column
     * whose flag in <code>desc</code> is true is compared in reverse order.
     * 
     * @param values     The rows, each an Object[].
     * @param by         The column indexes to sort by.
     * @param desc       Per sort column, true for descending order.
     * @param sqlEncode  The encoding used for string comparisons.
     * 
     * @throws SQLException if two values are not comparable.
     */
    public static void sortObjectsBy(final Object[] values,
            final int[] by, final boolean[] desc, final String sqlEncode)
            throws SQLException {
        sortObjectsByRange(values, 0, values.length, by, desc, sqlEncode);
    }

    /**
     * Multi-column sort of a range of rows stored as object arrays.
     * 
     * @param values     The rows, each an Object[].
     * @param offset     The first row of the range.
     * @param length     The number of rows in the range.
     * @param by         The column indexes to sort by.
     * @param desc       Per sort column, true for descending order.
     * @param sqlEncode  The encoding used for string comparisons.
     * 
     * @throws SQLException if two values are not comparable.
     */
    public static void sortObjectsByRange(final Object[] values,
            final int offset, final int length, final int[] by,
            final boolean[] desc, final String sqlEncode)
            throws SQLException {
        // Insertion sort on small arrays
        if (length < 7) {
            // Same partition scheme as sortIntRange, ordering rows by compareByKeys. Rows equal on
            // every sort column are grouped together, but their original order among themselves is
            // not kept.
            for (int i = offset; i < (length + offset); i++) {
                for (int j = i;
                        (j > offset)
                        && (compareByKeys(values[j - 1],
                        values[j], by, desc,
                        sqlEncode) > 0); j--) {
                    swapObjects(values, j, j - 1);
                }
            }

            return;
        }

        // Select pivot element v
        int m = offset + (length / 2);
        int l = offset;
        int n = (offset + length) - 1;

        if (length > 7) {
            if (length > 40) {
                int s = length / 8;
                l = medianIndexByKeys(values, l, l + s, l + (s + s), by, desc,
                        sqlEncode);
                m = medianIndexByKeys(values, m - s, m, m + s, by, desc,
                        sqlEncode);
                n = medianIndexByKeys(values, n - (s + s),
                        n - s, n, by, desc,
                        sqlEncode);
            }

            m = medianIndexByKeys(values, l, m, n, by, desc,
                    sqlEncode);
        }

        // Every row must be an Object[] holding each column named in by.
        Object v = values[m];
        int p = offset;
        int e = p;
        int a = offset + length - 1;
        int b = a;
        int x;

        while (true) {
            while ((e <= a)
                    && ((x = compareByKeys(values[e], v, by, desc,
                            sqlEncode)) <= 0)) {
                if (x == 0) {
                    swapObjects(values, p++, e); // Move v's to start
                }

                e++;
            }

            while ((e <= a)
                    && ((x = compareByKeys(values[a], v, by, desc,
                            sqlEncode)) >= 0)) {
                if (x == 0) {
                    swapObjects(values, a, b--); // Move v's to end
                }

                a--;
            }

            if (e > a) {
                break;
            }

            swapObjects(values, e++, a--);
        }

        int s = Math.min(p - offset, e - p);
        swapObjectRanges(values, offset, e - s, s);
        s = Math.min(b - a, (length + offset) - b - 1);
        swapObjectRanges(values, e, (length + offset) - s, s);

        if ((s = e - p) > 1) {
            sortObjectsByRange(values, offset, s, by, desc, sqlEncode);
        }

        if ((s = b - a) > 1) {
            sortObjectsByRange(values, (length + offset) - s, s, by, desc, sqlEncode);
        }
    }

    private static int medianIndexByKeys(final Object[] a, final int l,
            final int m, final int n, final int[] by, final boolean[] desc,
            final String sqlEncode) throws SQLException {
        return (compareByKeys(a[l], a[m], by, desc,
                sqlEncode) < 0)
                ? ((compareByKeys(a[m], a[n], by, desc,
                        sqlEncode) < 0) ? m
                        : ((compareByKeys(a[l],
                                a[n], by, desc, sqlEncode) < 0) ? n
                                : l))
                : ((compareByKeys(a[m], a[n], by, desc,
                        sqlEncode) > 0) ? m
                        : ((compareByKeys(a[l],
                                a[n], by, desc, sqlEncode) > 0) ? n
                                : l));
    }

    /**
     * Compare two rows (each an Object[]) on the given columns.
     * 
     * @param a the first row
     * @param b the second row
     * @param by the column indexes to compare, in priority order
     * @param desc per column, true to reverse the order
     * @param sqlEncode the encoding used for string comparisons
     * 
     * @return the result of the first column that differs, or 0
     */
    public static int compareByKeys(final Object a, final Object b,
            final int[] by, final boolean[] desc, final String sqlEncode)
            throws SQLException {
        // a and b must both be Object[] rows; anything else throws ClassCastException.
        return compareRowsByKeys((Object[]) a, (Object[]) b, by, desc,
                sqlEncode);
    }

    /**
     * The first column that differs decides. desc[k] is read only when column k differs, but desc
     * must have an entry for every such k.
     */
    private static int compareRowsByKeys(final Object[] ta,
            final Object[] tb, final int[] by, final boolean[] desc,
            final String sqlEncode) throws SQLException {
        int x = 0;

        for (int k = 0; k < by.length; k++) {
            x = compareValues(ta[by[k]], tb[by[k]], sqlEncode);

            if (x != 0) {
                if (desc[k]) {
                    x = (x < 0) ? 1 : -1;
                }

                break;
            }
        }

        return x;
    }

    /**
     * Multi-column sort of a range of list elements, each an Object[].
     * 
     * @param array The list of rows.
     * @param offset The first row of the range.
     * @param lengthto The number of rows in the range.
     * @param by The column indexes to sort by.
     * @param desc Per sort column, true for descending order.
     * @param encoding The encoding used for string comparisons.
     * 
     * @throws SQLException if two values are not comparable.
     */
    public static void sortListBy(final BufferAllocator array, final int offset,
            final int lengthto, final int[] by, final boolean[] desc,
            final String encoding) throws SQLException {
        // Insertion sort on smallest arrays
        if (lengthto < 7) {
            // Same as sortObjectsByRange, but elements are read and written through the
            // BufferAllocator's get and set; every element must be an Object[] row.
            for (int i = offset; i < (lengthto + offset); i++) {
                for (int j = i;
                        (j > offset)
                        && (compareByKeys(array.get(j - 1),
                        array.get(j), by, desc,
                        encoding) > 0); j--) {
                    swapListElements(array, j, j - 1);
                }
            }

            return;
        }

        // Choose a partition element, v
        int m = offset + (lengthto / 2);
        int l = offset;
        int n = (offset + lengthto) - 1;

        // Small arrays, middle element
        if (lengthto > 7) {
            if (lengthto > 40) {
                // Big arrays, pseudomedian of 9
                int s = lengthto / 8;
                l = medianIndexListByKeys(array, l, l + s, l + (s + s), by, desc, encoding);
                m = medianIndexListByKeys(array, m - s, m, m + s, by, desc, encoding);
                n = medianIndexListByKeys(array, n - (s + s), n - s, n, by, desc, encoding);
            }

            m = medianIndexListByKeys(array, l, m, n, by, desc, encoding); // Mid-size, med of 3
        }

        Object v = array.get(m);

        // Establish Invariant: v* (<v)* (>v)* v*
        int p = offset;
        int e = p;
        int a = offset + lengthto - 1;
        int b = a;
        int x;

        while (true) {
            // Scan up to element > v
            while ((e <= a)
                    && ((x = compareByKeys(array.get(e), v, by, desc, encoding)) <= 0)) {
                if (x == 0) {
                    swapListElements(array, p++, e); // Move v's to start
                }

                e++;
            }

            // Find element < v
            while ((e <= a) && ((x = compareByKeys(array.get(a), v, by, desc, encoding)) >= 0)) {
                if (x == 0) {
                    swapListElements(array, a, b--); // Move v's to end
                }

                a--;
            }

            if (e > a) {
                break; // Empty middle
            }

            swapListElements(array, e++, a--); // Exchange out-of-place elements
        }

        // Swap partition elements back to middle
        int s = Math.min(p - offset, e - p);
        swapListRanges(array, offset, e - s, s);
        s = Math.min(b - a, (lengthto + offset) - b - 1);
        swapListRanges(array, e, (lengthto + offset) - s, s);

        // Recursively sort non-partition-elements
        if ((s = e - p) > 1) {
            sortListBy(array, offset, s, by, desc, encoding);
        }

        if ((s = b - a) > 1) {
            sortListBy(array, (lengthto + offset) - s, s, by, desc, encoding);
        }
    }

    /**
     * Sort a range of list elements using {@link #compareValues}.
     * 
     * @param array The list to sort.
     * @param offset The first element of the range.
     * @param lengthto The length of the range.
     * @param encoding The encoding used for string comparisons.
     * 
     * @throws SQLException if two values are not comparable.
     */
    public static void sortList(final BufferAllocator array, final int offset,
            final int lengthto, String encoding) throws SQLException {
        // Insertion sort on smallest arrays
        if (lengthto < 7) {
            // Same partition scheme as sortObjectRange, working through the BufferAllocator's get
            // and set.
            for (int i = offset; i < (lengthto + offset); i++) {
                for (int j = i;
                        (j > offset)
                        && (compareValues(array.get(j - 1),
                        array.get(j),
                        encoding) > 0); j--) {
                    swapListElements(array, j, j - 1);
                }
            }

            return;
        }

        // Choose a partition element, v
        int m = offset + (lengthto / 2);
        int l = offset;
        int n = (offset + lengthto) - 1;

        // Small arrays, middle element
        if (lengthto > 7) {
            if (lengthto > 40) {
                // Big arrays, pseudomedian of 9
                int s = lengthto / 8;
                l = medianIndexList(array, l, l + s, l + (s + s), encoding);
                m = medianIndexList(array, m - s, m, m + s, encoding);
                n = medianIndexList(array, n - (s + s), n - s, n, encoding);
            }

            m = medianIndexList(array, l, m, n, encoding); // Mid-size, med of 3
        }

        Object v = array.get(m);

        // Establish Invariant: v* (<v)* (>v)* v*
        int p = offset;
        int e = p;
        int a = offset + lengthto - 1;
        int b = a;
        int x;

        while (true) {
            // Scan up to element > v
            while ((e <= a)
                    && ((x = compareValues(array.get(e), v, encoding)) <= 0)) {
                if (x == 0) {
                    swapListElements(array, p++, e); // Move v's to start
                }

                e++;
            }

            // Find element < v
            while ((e <= a) && ((x = compareValues(array.get(a), v, encoding)) >= 0)) {
                if (x == 0) {
                    swapListElements(array, a, b--); // Move v's to end
                }

                a--;
            }

            if (e > a) {
                break; // Empty middle
            }

            swapListElements(array, e++, a--); // Exchange out-of-place elements
        }

        // Swap partition elements back to middle
        int s = Math.min(p - offset, e - p);
        swapListRanges(array, offset, e - s, s);
        s = Math.min(b - a, (lengthto + offset) - b - 1);
        swapListRanges(array, e, (lengthto + offset) - s, s);

        // Recursively sort non-partition-elements
        if ((s = e - p) > 1) {
            sortList(array, offset, s, encoding);
        }

        if ((s = b - a) > 1) {
            sortList(array, (lengthto + offset) - s, s, encoding);
        }
    }

    private static void swapListRanges(BufferAllocator array, int a, int b,
            int n) {
        for (int i = 0; (i < n); i++, a++, b++) {
            swapListElements(array, a, b);
        }
    }

    private static int medianIndexListByKeys(BufferAllocator array, int l, int m,
            int n, int[] by, boolean[] desc, String encoding) throws SQLException {
        return (compareByKeys(array.get(l), array.get(m), by, desc, encoding) < 0)
                ? ((compareByKeys(array.get(m),
                        array.get(n), by, desc,
                        encoding) < 0) ? m : ((compareByKeys(array.get(l),
                                array.get(n), by, desc, encoding) < 0) ? n
                                : l))
                : ((compareByKeys(array.get(m),
                        array.get(n), by, desc,
                        encoding) > 0) ? m : ((compareByKeys(array.get(l),
                                array.get(n), by, desc, encoding) > 0) ? n
                                : l));
    }

    private static int medianIndexList(BufferAllocator array, int l, int m,
            int n, String encoding) throws SQLException {
        return (compareValues(array.get(l), array.get(m), encoding) < 0)
                ? ((compareValues(array.get(m),
                        array.get(n),
                        encoding) < 0) ? m : ((compareValues(array.get(l),
                                array.get(n), encoding) < 0) ? n
                                : l))
                : ((compareValues(array.get(m),
                        array.get(n),
                        encoding) > 0) ? m : ((compareValues(array.get(l),
                                array.get(n), encoding) > 0) ? n
                                : l));
    }

    /**
     * Multi-column sort of a range of int rows.
     * 
     * @param rows The rows to sort.
     * @param offset The first row of the range.
     * @param lengthto The number of rows in the range.
     * @param by The column indexes to sort by.
     * @param desc Per sort column, true for descending order.
     */
    public static void sortRowsBy(final int[][] rows, final int offset,
            final int lengthto, final int[] by, final boolean[] desc) {
        // Insertion sort on smallest arrays
        if (lengthto < 7) {
            for (int i = offset; i < (lengthto + offset); i++) {
                for (int j = i;
                        (j > offset)
                        && (compareRowsByIntKeys(rows[j - 1], rows[j], by, desc) > 0);
                        j--) {
                    // int[][] is an Object[] through array covariance, so the object swap helpers
                    // serve for int rows.
                    swapObjects(rows, j, j - 1);
                }
            }

            return;
        }

        // Choose a partition element, v
        int m = offset + (lengthto / 2);
        int l = offset;
        int n = (offset + lengthto) - 1;

        // Small arrays, middle element
        if (lengthto > 7) {
            if (lengthto > 40) {
                // Big arrays, pseudomedian of 9
                int s = lengthto / 8;
                l = medianIndexRows(rows, l, l + s, l + (s + s), by, desc);
                m = medianIndexRows(rows, m - s, m, m + s, by, desc);
                n = medianIndexRows(rows, n - (s + s), n - s, n, by, desc);
            }

            m = medianIndexRows(rows, l, m, n, by, desc); // Mid-size, med of 3
        }

        int[] v = rows[m];

        // Establish Invariant: v* (<v)* (>v)* v*
        int p = offset;
        int e = p;
        int a = offset + lengthto - 1;
        int b = a;
        int x;

        while (true) {
            // Scan up to element > v
            while ((e <= a) && ((x = compareRowsByIntKeys(rows[e], v, by, desc)) <= 0)) {
                if (x == 0) {
                    swapObjects(rows, p++, e); // Move v's to start
                }

                e++;
            }

            // Find element < v
            while ((e <= a) && ((x = compareRowsByIntKeys(rows[a], v, by, desc)) >= 0)) {
                if (x == 0) {
                    swapObjects(rows, a, b--); // Move v's to end
                }

                a--;
            }

            if (e > a) {
                break; // Empty middle
            }

            swapObjects(rows, e++, a--); // Exchange out-of-place elements
        }

        // Swap partition elements back to middle
        int s = Math.min(p - offset, e - p);
        swapObjectRanges(rows, offset, e - s, s);
        s = Math.min(b - a, (lengthto + offset) - b - 1);
        swapObjectRanges(rows, e, (lengthto + offset) - s, s);

        // Recursively sort non-partition-elements
        if ((s = e - p) > 1) {
            sortRowsBy(rows, offset, s, by, desc);
        }

        if ((s = b - a) > 1) {
            sortRowsBy(rows, (lengthto + offset) - s, s, by, desc);
        }
    }

    private static int medianIndexRows(int[][] a, int l, int m, int n,
            int[] by, boolean[] desc) {
        return (compareRowsByIntKeys(a[l], a[m], by, desc) < 0)
                ? ((compareRowsByIntKeys(a[m], a[n], by, desc) < 0) ? m
                        : ((compareRowsByIntKeys(a[l],
                                a[n], by, desc) < 0) ? n
                                        : l))
                : ((compareRowsByIntKeys(a[m], a[n], by, desc) > 0) ? m
                        : ((compareRowsByIntKeys(a[l],
                                a[n], by, desc) > 0) ? n
                                        : l));
    }

    /**
     * Returns only -1, 0 or 1, negated for a descending column. Each by[k] must be a valid index
     * into both rows.
     */
    private static int compareRowsByIntKeys(final int[] ta,
            final int[] tb, final int[] by, final boolean[] desc) {
        int x = 0;

        for (int k = 0; k < by.length; k++) {
            x = (ta[by[k]] == tb[by[k]]) ? 0
                    : ((ta[by[k]] > tb[by[k]]) ? 1 : (-1));

            if (x != 0) {
                if (desc[k]) {
                    x = -x;
                }

                break;
            }
        }

        return x;
    }

    /**
     * Return an array being copied from the passed array.
     * 
     * @param from the array to be copied.
     * 
     * @return The copied array with the same content, or null for null.
     */
    public static final char[] copyOfChars(final char[] from) {
        return (from == null) ? null
                : copyCharsRange(from, 0, from.length, from.length);
    }

    /**
     * Return a new array of <code>newLength</code> chars whose start holds
     * <code>length</code> chars copied from the passed array.
     */
    public static final char[] copyCharsRange(final char[] from,
            final int offset, final int length, final int newLength) {
        char[] dup = new char[newLength];
        System.arraycopy(from, offset, dup, 0, length);

        return dup;
    }

    /**
     * Copy <code>count</code> bytes from one array into another.
     * 
     * @param from the source array
     * @param si the source offset
     * @param to the target array
     * @param ti the target offset
     * @param count the number of bytes
     */
    public static final void copyBytesInto(final byte[] from, final int si,
            final byte[] to, final int ti, final int count) {
        System.arraycopy(from, si, to, ti, count);
    }

    /** Same as {@link #copyBytesInto(byte[], int, byte[], int, int)}. */
    public static final void copy(final byte[] from, final int si, final byte[] to, final int ti, final int count) { copyBytesInto(from, si, to, ti, count); }

    /**
     * Copy <code>count</code> bytes from one array into another in reversed
     * order.
     * 
     * @param from the source array
     * @param si the source offset
     * @param to the target array
     * @param ti the target offset
     * @param count the number of bytes
     */
    public static final void copyBytesReversed(final byte[] from,
            final int si, final byte[] to, final int ti, final int count) {
        for (int i = 0; (i < count); i++) {
            // Writes from the end of the target range backwards. With count 3, from[si],
            // from[si+1] and from[si+2] land at to[ti+2], to[ti+1] and to[ti].
            to[(ti + count) - 1 - i] = from[si + i];
        }
    }

    public static final void copyBytesTo(final byte[] from, final byte[] to,
            int offset) {
        copyBytesInto(from, 0, to, offset, from.length);
    }

    /** Same as {@link #copyBytesTo(byte[], byte[], int)}. */
    public static final void put(final byte[] from, final byte[] to, final int offset) { copyBytesTo(from, to, offset); }

    public static final void copyBytesToLimited(final byte[] from, final byte[] to,
            int offset, int limit) {
        // Copies min(from.length, limit) bytes; limit must not be negative.
        copyBytesInto(from, 0, to, offset, (from.length > limit) ? limit
                : from.length);
    }

    /** Same as {@link #copyBytesToLimited(byte[], byte[], int, int)}: at most <code>limit</code> bytes of <code>from</code> go to <code>to</code> at <code>offset</code>. */
    public static final void copy(final byte[] from, final byte[] to, final int offset, final int limit) { copyBytesToLimited(from, to, offset, limit); }

    /**
     * Return a copy of a range of the given array.
     * 
     * @param from the source array
     * @param offset the first byte to copy
     * @param length the number of bytes to copy
     * 
     * @return the new array
     */
    public static final byte[] subBytes(final byte[] from, final int offset,
            int length) {
        // offset + length must fit in from; a length of 0 gives a new empty array.
        byte[] to = new byte[length];
        System.arraycopy(from, offset, to, 0, length);

        return to;
    }

    /** Same as {@link #subBytes(byte[], int, int)}. */
    public static final byte[] subArray(final byte[] from, final int offset, final int length) { return subBytes(from, offset, length); }

    /** Same as {@link #subBytes(byte[], int, int)}. */
    public static final byte[] subarray(final byte[] from, final int offset, final int length) { return subBytes(from, offset, length); }

    /** Same as {@link #subBytes(byte[], int, int)}. */
    public static final byte[] copyRange(final byte[] from, final int offset, final int length) { return subBytes(from, offset, length); }

    /** Same as {@link #subBytes(byte[], int, int)}: a copy of the key bytes at <code>offset</code>. */
    public static final byte[] copyOfKey(final byte[] from, final int offset, final int length) { return subBytes(from, offset, length); }

    /**
     * Return a new array one byte longer than the given one, with <code>value</code> as its last
     * byte.
     */
    public static final byte[] appendByte(final byte[] array, final byte value) {
        byte[] result = new byte[array.length + 1];
        System.arraycopy(array, 0, result, 0, array.length);
        result[array.length] = value;

        return result;
    }

    public static final byte[] subBytesUntil(final byte[] from, final int offset,
            int max, byte until) {
        int count = 0;

        // The until byte is not included. With no match, max bytes are taken, so from needs offset
        // + max bytes. Example: {7, 8, 0, 9} with offset 0, max 4 and until 0 gives {7, 8}.
        while (count < max) {
            if (from[offset + count] == until) {
                break;
            }

            count++;
        }

        return subBytes(from, offset, count);
    }

    public static final char[] subChars(final char[] from, final int offset,
            int length) {
        char[] to = new char[length];
        System.arraycopy(from, offset, to, 0, length);

        return to;
    }

    public static final int[] subInts(final int[] from, final int offset,
            int count) {
        int[] to = new int[count];
        System.arraycopy(from, offset, to, 0, count);

        return to;
    }

    public static final long[] subLongs(final long[] from, final int offset,
            int count) {
        long[] to = new long[count];
        System.arraycopy(from, offset, to, 0, count);

        return to;
    }

    public static final boolean[] subBooleans(final boolean[] from, final int offset,
            int count) {
        boolean[] to = new boolean[count];
        System.arraycopy(from, offset, to, 0, count);

        return to;
    }

    private static void swapBytesAt(byte values, byte[] values2, int a, int b) {
        byte t = values2[a];

        values2[a] = values2[b];
        values2[b] = t;
    }

    /**
     * Swap <code>recordsToSwap</code> bytes starting at index1 with those
     * starting at index2.
     */
    public static final void swapByteRanges(final byte[] data, final int index1,
            final int index2, final int recordsToSwap) {
        final byte naught = 0;

        // Pair i swaps data[index1 + i] with data[index2 + i]; when the ranges overlap, the result
        // follows that pair order.
        for (int i = 0; (i < recordsToSwap); i++) {
            swapBytesAt(naught, data, index1 + i, index2 + i);
        }
    }

    /**
     * Swap <code>count</code> bytes starting at index1 with the bytes of the
     * range starting at index2 taken in reverse order.
     */
    public static final void reverseBytesRange(final byte[] data,
            final int index1, final int index2, final int count) {
        final byte naught = 0;
        final int lastIndex = (index2 + count) - 1;

        // Unlike reverseBytes, all count pairs are swapped, so when index1 == index2 each pair is
        // swapped twice and the range ends unchanged.
        for (int i = 0; (i < count); i++) {
            swapBytesAt(naught, data, index1 + i, lastIndex - i);
        }
    }

    /**
     * Reverses the order of a range of a byte array in place.
     */
    public static final void reverseBytes(final byte[] array, final int offset,
            int count) {
        final byte i = 0;
        int l = offset;
        int h = (offset + count) - 1;

        // Makes count / 2 swaps, so an odd middle element stays in place. Example: count 5 swaps
        // (0, 4) and (1, 3).
        for (int j = 0; (j < (count / 2)); j++) {
            swapBytesAt(i, array, l + j, h - j);
        }
    }

    /**
     * Reverses the order of a range of an int array in place.
     */
    public static final void reverseInts(final int[] array, final int offset,
            int lengthto) {
        final int i = 0;
        int l = offset;
        int h = (offset + lengthto) - 1;

        for (int j = 0; (j < (lengthto / 2)); j++) {
            swapInts(i, array, l + j, h - j);
        }
    }

    private static void swapInts(int value, int[] values, int a, int b) {
        int t = values[a];

        values[a] = values[b];
        values[b] = t;
    }

    public static final void reverseLongs(final long[] array, final int offset,
            int lengthto) {
        final long i = 0;
        int l = offset;
        int h = (offset + lengthto) - 1;

        for (int j = 0; (j < (lengthto / 2)); j++) {
            swapLongsAt(i, array, l + j, h - j);
        }
    }

    private static void swapLongsAt(long value, long[] values, int a, int b) {
        long t = values[a];

        values[a] = values[b];
        values[b] = t;
    }

    public static final void reverseByteArrays(byte[][] array, final int offset,
            int lengthto) {
        final byte[] i = null;
        int l = offset;
        int h = (offset + lengthto) - 1;

        for (int j = 0; (j < (lengthto / 2)); j++) {
            swapByteArrayElements(i, array, l + j, h - j);
        }
    }

    private static void swapByteArrayElements(byte[] values, byte[][] values2,
            int a, int b) {
        byte[] t = values2[a];

        values2[a] = values2[b];
        values2[b] = t;
    }

    /**
     * Clear an int array (set all items to 0)
     */
    public static final void clearInts(int[] array) {
        for (int i = 0; i < array.length; i++) {
            array[i] = 0;
        }
    }

    public static final void clearBooleans(boolean[] clearMe) {
        for (int i = 0; i < clearMe.length; i++) {
            clearMe[i] = false;
        }
    }

    /**
     * Clear a byte array by assigning zero to all elements from 0 to array.length
     */
    public static final void clearBytes(byte[] array) {
        final byte[] zeros = ArrayUtil.ZEROS;
        fillBytesPattern(array, 0, array.length, zeros);
    }

    /**
     * Clear a byte range by assigning zero to its elements. Does nothing when
     * the range is empty or out of bounds.
     */
    public static final void clearBytesRange(byte[] array, int offset, int toLength) {
        // Unlike clearBytes and fillBytesRange, an empty or out-of-range request returns silently
        // instead of throwing.
        if ((toLength <= 0) || (offset < 0) || ((offset + toLength) > array.length)) {
            return;
        }

        final byte[] zeros = ArrayUtil.ZEROS;
        fillBytesPattern(array, offset, toLength, zeros);
    }

    /** Same as {@link #clearBytesRange(byte[], int, int)}: zeroes a range whose bytes the caller has already moved away. */
    public static final void shiftLeft(byte[] array, int offset, int toLength) { clearBytesRange(array, offset, toLength); }

    /**
     * Fill an array with a repeating value
     * 
     * @param array The array to manipulate
     * @param fillValue The value to use for each array element from 0 to array.length
     */
    public static final void fillBytes(byte[] array, byte fillValue) {
        fillBytesRange(array, 0, array.length, fillValue);
    }

    /**
     * Fill a range of an array with a repeating value.
     * 
     * @param array The array to manipulate
     * @param offset The offset into the array to start filling
     * @param toLength The number of bytes to fill
     * @param filler The value to fill with
     */
    public static final void fillBytesRange(byte[] array, int offset, int toLength, byte filler) {
        // Fillers that have a prefilled table are copied in chunks with System.arraycopy; any
        // other value is written byte by byte. No bounds check is made here.
        switch (filler) {
            case (byte) 0: {
                fillBytesPattern(array, offset, toLength, ArrayUtil.ZEROS);

                break;
            }

            case (byte) 17: {
                fillBytesPattern(array, offset, toLength,
                        ArrayUtil.SENTINELS);

                break;
            }

            case (byte) 32: {
                fillBytesPattern(array, offset, toLength, ArrayUtil.SPACES);

                break;
            }

            case (byte) 48: {
                fillBytesPattern(array, offset, toLength,
                        ArrayUtil.ZERO_CHARS);

                break;
            }

            default: {
                for (int counter = 0; counter < toLength; counter++) {
                    array[offset + counter] = filler;
                }
            }
        }
    }

    /** Same as {@link #fillBytesRange(byte[], int, int, byte)}. */
    public static final void fill(byte[] array, int offset, int toLength, byte filler) { fillBytesRange(array, offset, toLength, filler); }

    private static final void fillBytesPattern(byte[] primaryBuffer, int offset, int toLength,
            final byte[] fillPattern) {
        // Copies one table length per pass and loops for the rest. Example: 2500 bytes from the
        // 1024-byte ZEROS are copied as 1024, 1024 and 452. The number of passes grows with
        // toLength / fillPattern.length, so the 64-byte tables take 16 times more passes than the
        // 1024-byte ones for the same length. A length that is an exact multiple ends with a copy
        // of 0, which copies nothing.
        while (toLength >= fillPattern.length) {
            System.arraycopy(fillPattern, 0, primaryBuffer, offset,
                    fillPattern.length);
            offset += fillPattern.length;
            toLength -= fillPattern.length;
        }

        System.arraycopy(fillPattern, 0, primaryBuffer, offset, toLength);
    }

    /**
     * Remove the trailing bytes equal to the filter.
     * 
     * @return the given array if it does not end with the filter, otherwise a
     *         shortened copy
     */
    public static final byte[] trimTrailingBytes(final byte[] array,
            final byte filter) {
        final byte[] ret;

        // When there is nothing to trim, the same instance is returned rather than a copy, so the
        // caller shares it. A null or empty array also comes back unchanged.
        if ((array == null) || (array.length == 0)
                || (array[array.length - 1] != filter)) {
            ret = array;
        } else {
            int index = array.length - 1;

            // Starts one before the last element, which is already known to match. Example: {1, 0,
            // 0} with filter 0 stops at index 0, ++index makes it 1, and {1} is returned.
            while (--index >= 0) {
                if (array[index] != filter) {
                    break;
                }
            }

            if (++index == 0) {
                // every element matched the filter
                ret = CipherDefaults.EMPTY_BYTES;
            } else {
                ret = ArrayUtil.subBytes(array, 0, index);
            }
        }

        return ret;
    }

    /**
     * Remove the trailing chars equal to the filter.
     * 
     * @return the given array if it does not end with the filter, otherwise a
     *         shortened copy
     */
    public static final char[] trimTrailingChars(final char[] data, final char filter) {
        final char[] ret;

        if ((data == null) || (data.length == 0)
                || (data[data.length - 1] != filter)) {
            ret = data;
        } else {
            int index = data.length - 1;

            while (--index >= 0) {
                if (data[index] != filter) {
                    break;
                }
            }

            if (++index == 0) {
                // every element matched the filter
                ret = CipherDefaults.EMPTY_CHARS;
            } else {
                ret = ArrayUtil.subChars(data, 0, index);
            }
        }

        return ret;
    }

    /**
     * Return the upper-case hexadecimal form of the given bytes.
     */
    public static final String toHexString(final byte[] bytes) {
        return toHexString(bytes, 0, bytes.length);
    }

    /** Same as {@link #toHexString(byte[])}. */
    public static final String toHex(final byte[] bytes) { return toHexString(bytes); }

    /**
     * Return the upper-case hexadecimal form of a range of the given bytes.
     */
    public static final String toHexString(final byte[] bytes, final int offset,
            final int length) {
        StringBuffer buffer = new StringBuffer(length * 4);
        char[] pair = new char[2];

        for (int i = 0; i < length; i++) {
            pair[1] = HEX_DIGITS[bytes[offset + i] & 0xf];
            // The shift works on the byte sign-extended to int, so the mask is needed. (byte) 0xFF
            // >>> 4 is 0x0FFFFFFF, and & 0xf leaves 15, giving 'F'. The high nibble goes first, so
            // 0x3A prints "3A".
            pair[0] = HEX_DIGITS[(bytes[offset + i] >>> 4) & 0xf];
            buffer.append(pair);
        }

        return buffer.toString();
    }

    /**
     * Replace each value of the range that occurs in <code>from</code> with the
     * value at the same position in <code>to</code>.
     */
    public static final void replaceInts(int[] array, int offset, int toLength,
            int[] from, int[] to) {
        if ((array != null) && (from != null) && (to != null)
                && (from.length == to.length)) {
            for (int i = offset, ae = offset + toLength; i < ae; i++) {
                // from is searched linearly for every element, and with duplicate entries in from
                // the first one wins. Each element is replaced at most once, so with 1→2 and 2→3 a
                // 1 becomes 2, not 3.
                int found = indexOfInt(from, array[i]);

                if (found >= 0) {
                    array[i] = to[found];
                }
            }
        }
    }

    /**
     * Replace each value of the range that is a valid index into
     * <code>values</code> with the element at that index.
     */
    public static final void mapInts(int[] array, int offset, int toLength, int[] values) {
        if ((array != null) && (values != null)) {
            for (int i = offset, ae = offset + toLength; i < ae; i++) {
                // Values outside 0..values.length - 1, negatives included, are kept unchanged.
                // Example: {2, -1, 5} with values {10, 20, 30} becomes {30, -1, 5}.
                if ((array[i] >= 0) && (array[i] < values.length)) {
                    array[i] = values[array[i]];
                }
            }
        }
    }

    public static final void mapIntRows(int[][] intss, int[] values) {
        if (intss != null) {
            for (int i = 0; i < intss.length; i++) {
                // Null rows are skipped. A null values leaves every row unchanged, because mapInts
                // then does nothing.
                if (intss[i] != null) {
                    mapInts(intss[i], 0, intss[i].length, values);
                }
            }
        }
    }

    /**
     * Returns true if the given range of the first array starts with all bytes
     * of the second array.
     */
    public static final boolean startsWithBytes(byte[] a1, int o1, int l1, byte[] a2) {
        return regionMatchesBytes(a1, o1, l1, a2, 0, a2.length);
    }

    public static final boolean regionMatchesBytes(byte[] a1, int o1, int l1, byte[] a2, int o2, int l2) {
        // l1 serves only as a length check. a1 must hold o1 + l2 bytes, and an empty second range
        // always matches.
        if (l1 < l2) {
            return false;
        }

        while (l2-- > 0) {
            if (a1[o1++] != a2[o2++]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Writes the last text line of the range, without its line terminator, to
     * the stream.
     * 
     * @param out the target stream
     * @param array the text bytes
     * @param offset the start of the range
     * @param end the end of the range (exclusive)
     * 
     * @return the length of the last line including its terminator
     */
    public static int writeLastLine(GrowableByteArrayStream out,
            byte[] array, int offset, int end) {
        int s = offset;
        int e = (end - 1);
        int result = 0;

        if (e >= s) {
            int terminators = 0;

            // A single '\r' or '\n' at the end, or a "\r\n" pair, is treated as the line
            // terminator. It is left out of the write but counted in the result. "\n\n" counts
            // only one terminator, so the last line is then empty.
            if ((array[end - 1] == '\r') || (array[end - 1] == '\n')) {
                terminators += 1;

                if (--e >= s) {
                    if (array[e] == '\r') {
                        terminators += 1;

                        e--;
                    }
                }
            }

            // Walks back to the previous '\r' or '\n', or to offset, counting the bytes of the
            // line.
            for (; e >= s; e--) {
                if ((array[e] == '\r') || (array[e] == '\n')) {
                    break;
                }

                result += 1;
            }

            result += terminators;
            // Example: "ab\ncd\r\n" with offset 0 and end 7 finds 2 terminator bytes and the line
            // "cd". It writes "cd" and returns 4. An empty range writes nothing and returns 0.
            out.write(array, end - result, result - terminators);
        }

        return result;
    }

    /**
     * Parses an optional leading '-' followed by decimal digits from s[offset, offset + length). A
     * leading '+', spaces or any other non-digit byte are rejected, and every failure throws
     * SQLException with the decoded text in the message.
     */
    public static long parseLong(byte[] s, final int offset, final int length)
            throws SQLException {
        if (s == null) {
            throw SQLState.SQLException("null is not a long value",
                    139264);
        }

        if (length <= 0) {
            throw SQLState.SQLException("empty string is not a long value",
                    139264);
        }

        // The value is accumulated as a negative number
        long result = 0;
        // Accumulating the negated value lets Long.MIN_VALUE parse. Its magnitude,
        // 9223372036854775808, has no positive long, while -Long.MAX_VALUE fits on the negative
        // side.
        boolean negative = false;
        int i = offset;
        long limit;

        // s[offset] is read before any digit check, so offset must be a valid index; the length
        // check above guarantees at least one byte.
        if (s[i] == '-') {
            negative = true;
            limit = Long.MIN_VALUE;
            i++;
        } else {
            // For a positive number the lowest allowed accumulator is -Long.MAX_VALUE, so negating
            // it at the end cannot overflow.
            limit = -Long.MAX_VALUE;
        }

        // Any accumulator below multmin would pass Long.MIN_VALUE once multiplied by 10, so the
        // check before result *= 10 catches overflow before it happens.
        long multmin = Long.MIN_VALUE / 10L;
        final int len = offset + length;

        // The first digit is handled apart because a single digit cannot overflow and needs
        // neither the multmin nor the limit check.
        if (i < len) {
            int digit = s[i++] - '0';

            if ((digit < 0) || (digit > 9)) {
                throw SQLState.SQLException(
                        StringCodec.decode(s, offset,
                                length, null) + " is not a long value",
                        139264);
            } else {
                result = -digit;
            }
        }

        while (i < len) {
            int digit = s[i++] - '0';

            if ((digit < 0) || (digit > 9)) {
                throw SQLState.SQLException(
                        StringCodec.decode(s, offset,
                                length, null) + " is not a long value",
                        139264);
            }

            if (result < multmin) {
                throw SQLState.SQLException(
                        StringCodec.decode(s, offset,
                                length, null) + " is not a long value",
                        139264);
            }

            result *= 10;

            // Checked before subtracting the digit. For "9223372036854775808" the accumulator is
            // -9223372036854775800 after the multiply, and limit + 8 is -9223372036854775799, so
            // the text is rejected. With a leading '-' the limit is Long.MIN_VALUE, limit + 8 is
            // -9223372036854775800, and the result becomes exactly Long.MIN_VALUE.
            if (result < (limit + digit)) {
                throw SQLState.SQLException(
                        StringCodec.decode(s, offset,
                                length, null) + " is not a long value",
                        139264);
            }

            result -= digit;
        }

        if (negative) {
            // A lone "-" leaves i at offset + 1 with no digit read, so it is rejected here rather
            // than returned as zero.
            if (i > (offset + 1)) {
                return result;
            }
            throw SQLState.SQLException(
                    StringCodec.decode(s, offset,
                            length, null) + " is not a long value",
                    139264);
        }

        // Cannot overflow, because the positive limit kept result at or above -Long.MAX_VALUE.
        return -result;
    }
}
