/*
 * Stores AccountInfo rows in the account_list table through the helper passed to BaseDao. Writes
 * go through toContentValues, which XOR-scrambles sid, and both queries rebuild an AccountInfo
 * from columns 0 to 16 by position, passing sid back through the same XOR. saveAccount tries an
 * update by uid first and inserts only when no row changed, while loadAccount returns the row
 * flagged both online and in use.
 */
package cn.velnebex.aider.dotalegend.io.db.account;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.AccountInfo;

/**
 * 账户的数据库操作<br/>
 * 负责处理账号的入库，登录状态的维护<br/>
 * account_list
 * 
 * @see cn.velnebex.aider.dotalegend.io.remote.promise.pojo.AccountInfo
 */
public final class AccountDao extends BaseDao {

  /**
   * constructor
   * 
   * @param helper sqlite open helper instance
   */
  public AccountDao(final SQLiteOpenHelper helper) {
    super(helper);
  }

  /**
   * 执行字符串异或加密<br/>
   * 
   * @param original the original string
   * @return the encoded string
   */
  private static String xorString(final String original) {
    // Null and empty strings come back unchanged; otherwise every byte of the default-charset
    // encoding is XOR-ed with the same fixed byte, so the readers can run the stored value through
    // this method again to reverse it.
    if (!TextUtils.isEmpty(original)) {
      byte[] bytes = original.getBytes();
      for (int i = 0; i < bytes.length; i++) {
        bytes[i] ^= (byte) 0x153256;
      }
      return new String(bytes, 0, bytes.length);
    }

    return original;
  }

  /**
   * account info -> contentvalues
   * 
   * @param info the info instance
   * @return contentvalues
   */
  private static ContentValues toContentValues(final AccountInfo info) {
    // Column names here must match the table, and the queries read the same columns back by index,
    // so the table's column order has to follow this put order or both readers get the wrong
    // values.
    final ContentValues values = new ContentValues();

    values.put("uid", info.uid);
    values.put("sid", xorString(info.sid));
    values.put("account_name", info.accountName);
    values.put("nick_name", info.nickName);
    values.put("bind_phone", info.bindPhone);
    values.put("head_icon_url", info.headIcon);
    values.put("mood", info.mood);
    values.put("follow_count", info.followCount);
    values.put("fans_count", info.fansCount);
    values.put("coin", info.coin);
    values.put("question_count", info.questionCount);
    values.put("reply_count", info.replyCount);
    values.put("gender", info.gender);
    values.put("is_bind_sina", info.isBindSina);
    values.put("is_bind_qq", info.isBindQQ);
    values.put("is_online", info.isOnline);
    values.put("is_using", info.isUsing);

    return values;
  }

  /**
   * insert one account info
   * 
   * @param info the account info instance
   * @return the new row id
   */
  public long insert(final AccountInfo info) {
    // Returns -1 when the insert throws; SQLiteDatabase.insert also returns -1 when it fails
    // without throwing.
    long id = -1;
    try {
      id = getWritableDb().insert(
          "account_list",
          null,
          toContentValues(info));
    } catch (Exception e) {
      // if an exception happened, the method will return a negative id
    }
    return id;
  }

  /**
   * query the one and only online account
   * 
   * @return the account info, null if no account online
   */
  public AccountInfo queryOnline() {
    Cursor c = null;
    try {
      // Selects rows flagged both is_online and is_using; if several match, only the first row the
      // cursor yields is returned.
      c =
          getReadableDb().query(
              "account_list",
              null,
              "is_online=1 and is_using=1",
              null,
              null,
              null,
              null);
      if (c.moveToFirst()) {
        // Arguments are taken by column position: 0 is uid, 1 is the scrambled sid restored
        // through xorString, 2 to 6 are strings and 7 to 16 are ints, in the order toContentValues
        // writes them.
        return new AccountInfo(
            c.getInt(0),
            xorString(c.getString(1)),
            c.getString(2),
            c.getString(3),
            c.getString(4),
            c.getString(5),
            c.getString(6),
            c.getInt(7),
            c.getInt(8),
            c.getInt(9),
            c.getInt(10),
            c.getInt(11),
            c.getInt(12),
            c.getInt(13),
            c.getInt(14),
            c.getInt(15),
            c.getInt(16));
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (null != c)
        c.close();
    }
    return null;
  }

  /**
   * the account that was online when the app last ran
   *
   * @return the account info, null if no account online
   */
  public AccountInfo loadAccount() {
    // Same query as queryOnline, so the result is null when no row is both online and in use.
    return queryOnline();
  }

  /**
   * store the account: update its row by uid, else insert it
   *
   * @param info the account info instance
   */
  public void saveAccount(final AccountInfo info) {
    // update returns 0 both when no row has this uid and when it throws, so either case falls
    // through to an insert.
    if (update(info) == 0) {
      insert(info);
    }
  }

  /**
   * query the account by user id
   * 
   * @param uid the user id
   * @return the account instance
   */
  public AccountInfo queryByUid(final int uid) {
    Cursor c = null;
    try {
      c =
          getReadableDb().query(
              "account_list",
              null,
              "uid=?",
              new String[] {
                String.valueOf(uid)
              },
              null,
              null,
              null);

      // An empty cursor gives null, and so does any exception, since the catch block below
      // swallows it.
      if (null != c && c.moveToFirst()) {
        return new AccountInfo(
            c.getInt(0),
            xorString(c.getString(1)),
            c.getString(2),
            c.getString(3),
            c.getString(4),
            c.getString(5),
            c.getString(6),
            c.getInt(7),
            c.getInt(8),
            c.getInt(9),
            c.getInt(10),
            c.getInt(11),
            c.getInt(12),
            c.getInt(13),
            c.getInt(14),
            c.getInt(15),
            c.getInt(16));
      }
    } catch (Exception e) {
    } finally {
      if (null != c)
        c.close();
    }
    return null;
  }

  /**
   * update account info
   * 
   * @param info the account info instance
   * @return the effective rows
   */
  public int update(final AccountInfo info) {
    // Rows are matched by uid, and the count stays 0 when the call throws.
    int count = 0;
    try {
      count =
          getReadableDb().update(
              "account_list",
              toContentValues(info),
              "uid=" + info.uid,
              null);
    } catch (Exception e) {
    }

    return count;
  }
}
