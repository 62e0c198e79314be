/*
 * Declares integer codes in positive and negative pairs, bounded by CODE_MAX and CODE_MIN, and a
 * doTransaction call that takes an action code with a Transaction callback and may fail with
 * SQLException.
 */
package com.valsalia.sql.common;

import java.sql.SQLException;

public interface ConnectionProperties{
  int CODE_MAX = 9999;
  int CODE_MIN = -9999;

  int CODE_100 = 100;
  int CODE_NEG_100 = -100;
  int CODE_101 = 101;
  int CODE_NEG_101 = -101;
  int CODE_102= 102;
  int CODE_NEG_102 = -102;
  int CODE_103= 103;
  int CODE_NEG_103 = -103;

  int CODE_200 = 200;
  int CODE_NEG_200 = -200;
  int CODE_201 = 201;
  int CODE_NEG_201 = -201;
  int CODE_202 = 202;
  int CODE_NEG_202 = -202;
  int CODE_203 = 203;
  int CODE_NEG_203 = -203;
  int CODE_300 = 300;
  int CODE_NEG_300 = -300;
  int CODE_301 = 301;
  int CODE_NEG_301 = -301;

  /**
   * 事务相关.
   * @param action 事务动作编码.
   * @param cf 调用接口.
   * @throws SQLException 执行出错.
   */
  void doTransaction(int action,Transaction cf) throws SQLException;
}
