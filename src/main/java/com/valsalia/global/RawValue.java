package com.valsalia.global;

// A value whose text is its toString(); ValueConverter.toStr returns that text unchanged.
public interface RawValue {
}
