/*
 * Holds lower and upper int bounds, both left at zero by the constructor.
 */
package com.valsalia.xml;

class IntRange
{
  private int lower;
  private int upper;

  protected IntRange(int min)
  {
  }
}
