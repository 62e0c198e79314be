package com.valsalia.concurrent;

/**
 * Base of the small value keys of this package. Keys are compared with equals only (the lock
 * table searches them in a list), so no hash code is defined.
 */
abstract class KeyBase {
}
