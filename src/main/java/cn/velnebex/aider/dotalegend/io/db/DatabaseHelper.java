/*
 * Defines the SQLite schema of gmcore.db at version 4 and migrates older files. A new file runs
 * onCreate, an older file runs onUpgrade, and a newer file runs onDowngrade, which rebuilds every
 * table. onUpgrade checks versions in ascending order, so one call can apply several steps.
 * Several DAOs read columns by position, so the column order in each CREATE statement is part of
 * their contract.
 */
package cn.velnebex.aider.dotalegend.io.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public final class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Every DAO and every statement here builds its SQL from these names, so changing one points
	 * all of them at a table an existing file does not have.
	 */
	public static String TABLE_ACCOUNT_LIST = "account_list";
	public static String TABLE_SEARCH_HISTORY = "search_history";
	public static String TABLE_GAMEPKG_LIST = "gamepkg_list";
	public static String TABLE_PKG_NAME_LIST = "pkg_name_list";
	public static String TABLE_POST_TYPE_LIST = "post_type_list";
	public static String TABLE_PLUG_INSTALLED = "plug_installed";
	public static String databaseName = "gmcore.db";
	private Context context;

	public DatabaseHelper(Context context) {
		super(context, databaseName, null, 4);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// GamePkgDao, PkgNameDao, SearchHistoryDao and PostTypeDao read columns by index, for
		// example gamepkg_list index 1 is game_id and index 8 is size, so inserting or reordering
		// columns shifts their reads.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_ACCOUNT_LIST + " ( uid integer primary key, sid text, account_name text, nick_name text, bind_phone text, head_icon_url text, mood text, follow_count int DEFAULT 0, fans_count int DEFAULT 0, coin int DEFAULT 0, question_count int DEFAULT 0, reply_count int DEFAULT 0, gender int DEFAULT 0, is_bind_sina int DEFAULT 0, is_bind_qq int DEFAULT 0, is_online int DEFAULT 0, is_using int DEFAULT 0)");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SEARCH_HISTORY
				+ " ( id integer primary key, type integer, content text " + " ) ");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_GAMEPKG_LIST + " ( _id integer primary key, game_id integer, game_name text, is_float_circle_open integer DEFAULT 1, category text, last_text_ver text, down_url text, icon_url text, size integer)");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PKG_NAME_LIST + " ( _id integer primary key, pkg_name text, last_launch_time timestamp NOT NULL DEFAULT(datetime('now','localtime')))");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_POST_TYPE_LIST + " ( _id integer primary key, type_id integer, type_name text, is_need_permit integer )");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PLUG_INSTALLED + " ( package_name text primary key, app_name text, version_code int, run_dir text, apk_path text, install_time timestamp NOT NULL DEFAULT(datetime('now','localtime')))");
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any downgrade discards all stored rows, then onCreate rebuilds empty tables at the
		// current schema.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACCOUNT_LIST);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEARCH_HISTORY);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GAMEPKG_LIST);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PKG_NAME_LIST);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_POST_TYPE_LIST);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLUG_INSTALLED);

		onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// The checks are cumulative: a version 1 file runs this block, then the version 3 and
		// version 4 blocks, in that order.
		if (oldVersion < 2) {
			db.execSQL("ALTER TABLE "+ TABLE_GAMEPKG_LIST +" ADD COLUMN icon_url text");
		}

		if (oldVersion < 3) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_POST_TYPE_LIST + " ( _id integer primary key, type_id integer, type_name text, is_need_permit integer )");

			// The nine gamepkg_list columns are copied by name. icon_url exists here because the
			// version 2 step above runs first for version 1 files.
			String oldColumns = TextUtils.join(",", new String[] {
					"_id",
					"game_id",
					"game_name",
					"is_float_circle_open",
					"category",
					"last_text_ver",
					"down_url",
					"icon_url",
					"size"
			});

			// backup table
			db.beginTransaction();
			// The rebuild runs in one transaction: if any statement throws, endTransaction without
			// setTransactionSuccessful rolls back and the original gamepkg_list stays intact.
			try {
				db.execSQL("CREATE TEMPORARY TABLE gl_backup ("+ oldColumns +");");
				db.execSQL("INSERT INTO gl_backup SELECT "+ oldColumns +" FROM "+ TABLE_GAMEPKG_LIST +";");
				db.execSQL("DROP TABLE "+ TABLE_GAMEPKG_LIST +";");
				db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_GAMEPKG_LIST + " ( _id integer primary key, game_id integer, game_name text, is_float_circle_open integer DEFAULT 1, category text, last_text_ver text, down_url text, icon_url text, size integer)");
				db.execSQL("INSERT INTO "+ TABLE_GAMEPKG_LIST +" SELECT "+ oldColumns +" FROM gl_backup;");
				db.execSQL("DROP TABLE gl_backup;");
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}

			// This runs after the rebuild and outside its transaction. Upgraded rows get no NOT
			// NULL default, so their last_launch_time stays null until updateLaunchTime writes
			// one.
			db.execSQL("ALTER TABLE " + TABLE_PKG_NAME_LIST + " ADD COLUMN last_launch_time timestamp");
		}

		if (oldVersion < 4) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PLUG_INSTALLED + " ( package_name text primary key, app_name text, version_code int, run_dir text, apk_path text, install_time timestamp NOT NULL DEFAULT(datetime('now','localtime')))");
		}
	}

}
