package com.valsalia.sql;

/**
 * Where a privilege that a PrivilegeChecker tests was granted.
 */
class GrantSource {
}
