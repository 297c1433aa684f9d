/*
 * Base for the table DAOs: keeps the shared SQLiteOpenHelper and asks it for a readable or
 * writable database on each call.
 */
package cn.velnebex.aider.dotalegend.io.db.account;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BaseDao {
	protected SQLiteOpenHelper helper;

	public BaseDao(SQLiteOpenHelper helper) {
		this.helper = helper;
	}

	public final SQLiteOpenHelper getHelper() {
		return helper;
	}

	public final SQLiteDatabase getWritableDb() {
		return helper.getWritableDatabase();
	}

	public final SQLiteDatabase getReadableDb() {
		return helper.getReadableDatabase();
	}
}
