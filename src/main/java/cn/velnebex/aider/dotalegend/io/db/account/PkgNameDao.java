/*
 * Keeps per-package launch times in pkg_name_list. It updates a package's time, lists packages
 * newest first, maps packages to times, checks presence and clears the table. Errors are swallowed
 * and yield 0, false or an empty collection.
 */
package cn.velnebex.aider.dotalegend.io.db.account;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.velnebex.aider.dotalegend.io.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 包数据表数据库更新对象
 * 
 */
public final class PkgNameDao extends BaseDao {

	public PkgNameDao(SQLiteOpenHelper helper) {
		super(helper);
	}

	/**
	 * 更新应用最近启动时间
	 *
	 * @param packageName 应用包名
	 * @param launchTime 最近启动时间
	 * @return 更新的行数（失败为 0）
	 */
	public int updateLaunchTime(String packageName, String launchTime) {
		int result;
		try {
			SQLiteDatabase db = getReadableDb();
			ContentValues values = new ContentValues();
			values.put("last_launch_time", launchTime);
			// launchTime is stored as given. Only existing rows with that pkg_name change, so an
			// unknown package gives 0 and adds no row.
			result = db.update(DatabaseHelper.TABLE_PKG_NAME_LIST, values, "pkg_name=?", new String[] { packageName });
			new StringBuilder("update package(").append(packageName).append(") launch time result: ").append(result);
		} catch (Exception e) {
			result = 0;
		}

		return result;
	}

	/**
	 * 获取应用最后启动时间数组
	 * @return 应用最后启动时间数组（包名-key, 启动时间value）
	 */
	public Map<String,String> getLastLaunchTimes() {
		Map<String,String> map = new HashMap<String, String>();
		Cursor c = null;
		try {
			SQLiteDatabase db = getReadableDb();
			// Rows arrive newest first, but the HashMap keeps no order. If a package appears
			// twice, the later, older row overwrites the newer one: times T2 then T1 leave T1.
			c = db.query(DatabaseHelper.TABLE_PKG_NAME_LIST, null, null, null, null, null, "last_launch_time DESC");
			if (c != null) {
				while (c.moveToNext()) {
					// Index 1 is pkg_name and index 2 is last_launch_time, per the CREATE order.
					map.put(c.getString(1), c.getString(2));
				}
			}
		} catch (Exception ignored) {
		} finally {
			if (c != null)
				c.close();
		}

		return map;
	}

	/**
	 * 包名是否存在
	 * @param pkgName 包名
	 */
	public boolean exists(String pkgName) {
		Cursor c = null;
		try {
			SQLiteDatabase db = getReadableDb();
			// Returns true as soon as one matching row exists; duplicates are not counted.
			c = db.query(DatabaseHelper.TABLE_PKG_NAME_LIST, null, "pkg_name=?", new String[] { pkgName }, null, null, null);

			if (c != null) {
				if (c.moveToFirst()) {
					return true;
				}
			}
		} catch (Exception ignored) {
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return false;
	}
	
	public ArrayList<String> getPackageNames() {
		ArrayList<String> pkgList = new ArrayList<String>();
		Cursor c = null;
		try {
			SQLiteDatabase db = getReadableDb();
			// SQLite sorts nulls below any value, so with DESC the packages whose time is null,
			// such as rows kept from an upgrade, come last.
			c = db.query(DatabaseHelper.TABLE_PKG_NAME_LIST, null, null, null, null, null, "last_launch_time DESC");
			if (c != null) {
				while (c.moveToNext()) {
					pkgList.add(c.getString(1));
				}
			}
		} catch (Exception ignored) {
		} finally {
			if (c != null)
				c.close();
		}
		
		return pkgList;
	}

	/**
	 * 删除所有应用包名数据
	 */
	public int deleteAll() {
		int count = 0;
		try {
			SQLiteDatabase db = getWritableDb();
			count = db.delete(DatabaseHelper.TABLE_PKG_NAME_LIST, null, null);
		} catch (Exception ignored) {
		}
		return count;
	}
}
