package com.valsalia.sql;

/**
 * The base of a record held as bytes (ByteKeyValuePair: a key and its value).
 */
abstract class RecordNode {
}
