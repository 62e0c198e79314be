/*
 * Holds an XA transaction id made of a format id, a global transaction id and a branch qualifier.
 * Getters return copies of the byte arrays, and equality compares all three parts. toString prints
 * the simple class name with the two byte arrays in hex, and hashCode is derived from that text.
 */
package com.valsalia.sql;

import com.valsalia.global.ArrayUtil;

import javax.transaction.xa.Xid;

public class TransactionId implements Xid {
  private int formatId;
  private byte[] globalTransactionId;
  private byte[] branchQualifier;

  public TransactionId(Xid src) {
    this.formatId = src.getFormatId();
    // The arrays returned by the source's getters are stored as they are.
    this.globalTransactionId = src.getGlobalTransactionId();
    this.branchQualifier = src.getBranchQualifier();
  }

  public TransactionId(int formatId, byte[] globalTransactionId, byte[] branchQualifier) {
    this.formatId = formatId;
    this.globalTransactionId = globalTransactionId;
    this.branchQualifier = branchQualifier;
  }

  @Override
public int getFormatId() {
    return formatId;
  }

  @Override
public byte[] getBranchQualifier() {
    // A copy is returned, so changing it does not change this id.
    return branchQualifier.clone();
  }

  @Override
public byte[] getGlobalTransactionId() {
    return globalTransactionId.clone();
  }

  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }

    if (obj instanceof TransactionId) {
      TransactionId id = (TransactionId) obj;
      // Only another TransactionId can be equal, and only when all three parts match.
      return (formatId == id.getFormatId()) && ArrayUtil.bytesEqual(globalTransactionId, id.getGlobalTransactionId()) &&
        ArrayUtil.bytesEqual(branchQualifier, id.getBranchQualifier());
    }

    return false;
  }

  public String toString() {
    return describe(this);
  }

  private static String describe(Xid id) {
    if (id == null) {
      return "[NULL Xid]"; //$NON-NLS-1$
    } else {
      StringBuffer d = new StringBuffer(256);
      String clsName = id.getClass().getName();

      // Only the simple class name is printed, without its package.
      d.append(clsName.substring(clsName.lastIndexOf('.') + 1));
      d.append("[Format="); //$NON-NLS-1$
      d.append(id.getFormatId());
      d.append(", Global=0x"); //$NON-NLS-1$
      d.append(ArrayUtil.toHex(id.getGlobalTransactionId()));
      d.append(", Branch=0x"); //$NON-NLS-1$
      d.append(ArrayUtil.toHex(id.getBranchQualifier()));
      d.append(']');

      return d.toString();
    }
  }

  @Override
public int hashCode() {
    // Equal ids give the same text, because the class name, format and both arrays all match, so
    // they also get the same hash.
    return toString().hashCode();
  }
}
