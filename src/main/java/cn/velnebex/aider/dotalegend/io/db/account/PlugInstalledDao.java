/*
 * Stores installed plugins in plug_installed, one row per package name, and maps rows to
 * ItemDraft. The lookup reads columns by name rather than by position.
 */
package cn.velnebex.aider.dotalegend.io.db.account;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.velnebex.aider.dotalegend.io.db.DatabaseHelper;
import cn.velnebex.aider.dotalegend.io.db.entity.ItemDraft;

/**
 * 插件数据库更新对象
 * 
 */
public final class PlugInstalledDao extends BaseDao {

    public PlugInstalledDao(SQLiteOpenHelper helper) {
        super(helper);
    }

    /**
     * 新增插件数据
     */
    public long insert(ItemDraft item) {
        long result = -1;
        try {
            SQLiteDatabase db = getWritableDb();
            ContentValues values = new ContentValues();
            // install_time is left to its column default.
            values.put("package_name", item.packageName);
            values.put("app_name", item.appName);
            values.put("version_code", item.versionCode);
            values.put("run_dir", item.runDir);
            values.put("apk_path", item.apkPath);
            // package_name is the primary key, so inserting a name already present fails.
            // SQLiteDatabase.insert reports that as -1 rather than throwing, and -1 is also kept
            // on any exception.
            result = db.insert(DatabaseHelper.TABLE_PLUG_INSTALLED, null, values);
        } catch (Exception ignored) {
        }

        return result;
    }

    public ItemDraft findByPackageName(String packageName) {
        ItemDraft item = null;
        Cursor c = null;
        try {
            // String.valueOf turns a null name into the text null, so the query still runs and
            // matches only a package literally named null.
            c = getReadableDb().query(DatabaseHelper.TABLE_PLUG_INSTALLED, null, "package_name=?", new String[]{String.valueOf(packageName)}, null, null, null);

            if (c != null && c.moveToFirst()) {
                item = new ItemDraft();
                // packageName comes from the argument, not from the cursor.
                item.packageName = packageName;
                item.appName = c.getString(c.getColumnIndex("app_name"));
                item.versionCode = c.getInt(c.getColumnIndex("version_code"));
                item.runDir = c.getString(c.getColumnIndex("run_dir"));
                item.apkPath = c.getString(c.getColumnIndex("apk_path"));
                // install_time was filled by the column default when the row was inserted.
                item.installTime = c.getLong(c.getColumnIndex("install_time"));
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return item;
    }

    public int deleteByPackageName(String packageName) {
        int result = 0;
        try {
            // Returns the number of removed rows, at most 1 given the primary key, or 0 on error.
            result = getWritableDb().delete(DatabaseHelper.TABLE_PLUG_INSTALLED, "package_name=?", new String[]{packageName});
        } catch (Exception ignored) {
        }

        return result;
    }



}
