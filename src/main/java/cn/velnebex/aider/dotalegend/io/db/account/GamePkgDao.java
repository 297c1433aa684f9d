/*
 * Reads, updates and clears gamepkg_list rows keyed by game_id, mapping them to and from
 * ContentItem. Each method swallows any exception and returns its empty result: 0 for counts, null
 * for the lookup.
 */
package cn.velnebex.aider.dotalegend.io.db.account;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.velnebex.aider.dotalegend.io.db.DatabaseHelper;
import cn.velnebex.aider.dotalegend.io.db.entity.ContentItem;

/**
 * 游戏包数据库更新对象
 * 
 */
public final class GamePkgDao extends BaseDao {

	public GamePkgDao(SQLiteOpenHelper helper) {
		super(helper);
	}

	/**
	 * 清空所有游戏安装包数据
	 */
	public int deleteAll() {
		int count = 0;
		try {
			SQLiteDatabase db = getWritableDb();
			// A null where clause deletes every row and returns how many there were.
			count = db.delete(DatabaseHelper.TABLE_GAMEPKG_LIST, null, null);
		} catch (Exception ignored) {
		}
		return count;
	}

	/**
	 * 更新游戏包游戏数据
	 */
	public int update(ContentItem gamePkg) {
		int count = 0;
		try {
			SQLiteDatabase db = getReadableDb();
			ContentValues values = new ContentValues();
			values.put("game_id", gamePkg.getGameId());
			values.put("game_name", gamePkg.getGameName());
			values.put("is_float_circle_open", gamePkg.getFloatCircleOpen());
			values.put("category", gamePkg.getCategory());
			values.put("last_text_ver", gamePkg.getVersionName());
			values.put("down_url", gamePkg.getDownUrl());
			values.put("icon_url", gamePkg.getIconUrl());
			values.put("size", gamePkg.getSize());
			// Rows are matched on game_id, which is built into the clause from an int. _id is not
			// touched, and when no row matches nothing is inserted and 0 is returned.
			count = db.update(DatabaseHelper.TABLE_GAMEPKG_LIST, values, "game_id=" + gamePkg.getGameId(), null);
		} catch (Exception ignored) {
		}
		return count;
	}

	/**
	 * 获取指定游戏包对象
	 */
	public ContentItem findByGameId(final int gameId) {
		ContentItem gamePkg = null;
		Cursor c = null;
		try {
			SQLiteDatabase db = getReadableDb();
			c = db.query(DatabaseHelper.TABLE_GAMEPKG_LIST, null, "game_id=?", new String[] { String.valueOf(gameId) }, null, null, null);

			// Only the first matching row is used; null comes back when none matches or the query
			// fails.
			if (c != null && c.moveToFirst()) {
				gamePkg = new ContentItem();
				// Index 0 is _id and is skipped; indices 1 to 8 follow the CREATE order, game_id
				// through size.
				gamePkg.setGameId(c.getInt(1));
				gamePkg.setGameName(c.getString(2));
				gamePkg.setFloatCircleOpen(c.getInt(3));
				gamePkg.setCategory(c.getString(4));
				gamePkg.setVersionName(c.getString(5));
				gamePkg.setDownUrl(c.getString(6));
				gamePkg.setIconUrl(c.getString(7));
				gamePkg.setSize(c.getInt(8));
			}
		} catch (Exception ignored) {
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return gamePkg;
	}

}
