/*
 * Lists and clears the post categories in post_type_list, building one PostType per row. Errors
 * leave an empty list or a count of 0.
 */
package cn.velnebex.aider.dotalegend.io.db.account;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.velnebex.aider.dotalegend.io.db.DatabaseHelper;
import cn.velnebex.aider.dotalegend.io.db.entity.PostType;

import java.util.ArrayList;

/**
 * 主题分类数据库更新对象
 * 
 */
public final class PostTypeDao extends BaseDao {

	public PostTypeDao(SQLiteOpenHelper helper) {
		super(helper);
	}

	/**
	 * 获取所有主题分类
	 */
	public ArrayList<PostType> getAll() {
		ArrayList<PostType> types = new ArrayList<PostType>();
		Cursor c = null;
		try {
			SQLiteDatabase db = getReadableDb();
			// There is no ORDER BY, so rows come in whatever order SQLite returns them.
			c = db.query(DatabaseHelper.TABLE_POST_TYPE_LIST, null, null, null, null, null, null);
			if (c != null) {
				while (c.moveToNext()) {
					PostType type = new PostType();
					// Positions follow the CREATE order: 1 type_id, 2 type_name, 3 is_need_permit.
					// MainApp stores is_need_permit as the text true or false.
					type.setTypeId(c.getInt(1));
					type.setTypeName(c.getString(2));
					// parseBoolean is true only for the text true in any letter case; null or
					// other text such as 1 gives false.
					type.setPermit(Boolean.parseBoolean(c.getString(3)));
					types.add(type);
				}
			}
		} catch (Exception ignored) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return types;
	}

	/**
	 * 删除所有主题分类数据
	 */
	public int deleteAll() {
		int count = 0;
		try {
			SQLiteDatabase db = getWritableDb();
			// A null where clause removes every row and returns how many there were.
			count = db.delete(DatabaseHelper.TABLE_POST_TYPE_LIST, null, null);
		} catch (Exception ignored) {
		}
		return count;
	}

}
