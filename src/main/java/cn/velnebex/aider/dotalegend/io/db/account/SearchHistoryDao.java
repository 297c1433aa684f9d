/*
 * Records search terms with their type in search_history and reads back the newest ones. insert
 * adds a row every time, so callers can use exists to skip duplicates.
 */
package cn.velnebex.aider.dotalegend.io.db.account;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.velnebex.aider.dotalegend.io.db.DatabaseHelper;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.PostInfo;

import java.util.ArrayList;

/**
 * 搜索历史数据库更新对象
 * 
 */
public final class SearchHistoryDao extends BaseDao {

	public SearchHistoryDao(SQLiteOpenHelper helper) {
		super(helper);
	}

	/**
	 * 插入搜索历史记录
	 */
	public long insert(PostInfo postInfo) {
		long result = -1;
		try {
			SQLiteDatabase db = getWritableDb();
			ContentValues values = new ContentValues();
			values.put("content", postInfo.title);
			values.put("type", postInfo.type);
			// id is an integer primary key, so SQLite assigns it and newer rows normally get
			// larger ids.
			result = db.insert(DatabaseHelper.TABLE_SEARCH_HISTORY, null, values);
		} catch (Exception ignored) {
		}

		return result;
	}
	
	/**
	 * 获取最近 7 条搜索历史记录，出错时返回 null
	 */
	public ArrayList<PostInfo> getRecent() {
		Cursor c = null;
		ArrayList<PostInfo> list = new ArrayList<PostInfo>();
		try {
			SQLiteDatabase db = getReadableDb();
			// Rows come newest first by id; the limit 0, 7 means offset 0 and at most seven rows.
			c = db.query(DatabaseHelper.TABLE_SEARCH_HISTORY, null, null, null, null, null, "id desc", "0, 7");
			if (c == null) {
				// null signals a failure, while an empty table yields an empty list.
				return null;
			}
			while (c.moveToNext()) {
				// Index 1 is type and index 2 is content, per the CREATE order.
				list.add(new PostInfo(c.getInt(1), c.getString(2)));
			}
		} catch (Exception ignored) {
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}
	
	/**
	 * 是否存在指定内容的历史记录
	 */
	public boolean exists(int type, String content) {
		Cursor c = null;
		try {
			SQLiteDatabase db = getReadableDb();
			// type is bound as text; the column's integer affinity converts it, so 3 matches a
			// stored 3.
			c = db.query(DatabaseHelper.TABLE_SEARCH_HISTORY, null, "content= ? AND type= ?", new String[]{content, String.valueOf(type)}, null, null, null);
			if (c.moveToFirst()) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return false;
	}
	
}
