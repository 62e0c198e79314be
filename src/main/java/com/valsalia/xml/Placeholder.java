/*
 * Declares an empty class with no fields or methods.
 */
package com.valsalia.xml;

class Placeholder {
}
