/*
 * Acts as the process-wide application object: it holds the logged-in account, preferences,
 * network type and the cached game, package and post-type data that other code reaches through the
 * static getInstance(). onCreate runs its setup once and moves storage, database and service
 * startup to a pool thread that ends by calling loadGamePlatformInfo. That method fetches the
 * game's details from the server, rewrites the gamepkg_list, pkg_name_list and post_type_list
 * tables, refreshes the in-memory copies and broadcasts a sync-end intent; on failure it falls
 * back to the stored rows. A connectivity receiver keeps networkType current for image-loading
 * decisions.
 */
package cn.velnebex.aider.dotalegend;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import cn.velnebex.aider.dotalegend.business.NativeServerLauncher;
import cn.velnebex.aider.dotalegend.crash.CrashHandler;
import cn.velnebex.aider.dotalegend.crash.CrashLogger;
import cn.velnebex.aider.dotalegend.io.db.DaoManager;
import cn.velnebex.aider.dotalegend.io.db.DatabaseHelper;
import cn.velnebex.aider.dotalegend.io.db.account.GamePkgDao;
import cn.velnebex.aider.dotalegend.io.db.account.PkgNameDao;
import cn.velnebex.aider.dotalegend.io.db.account.PostTypeDao;
import cn.velnebex.aider.dotalegend.io.db.entity.ContentItem;
import cn.velnebex.aider.dotalegend.io.db.entity.PostType;
import cn.velnebex.aider.dotalegend.io.file.FileStorage;
import cn.velnebex.aider.dotalegend.io.remote.ApiUriBuilder;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.Callback;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.AccountInfo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.AppPojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.BasePojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.request.ForumDetailRequest;
import cn.velnebex.aider.dotalegend.page.base.BaseActivity;
import cn.velnebex.aider.dotalegend.service.CorePollService;
import cn.velnebex.aider.dotalegend.service.KeepAliveService;
import cn.velnebex.aider.dotalegend.util.PackageUtils;
import cn.velnebex.aider.dotalegend.util.ThreadUtils;
import cn.velnebex.aider.dotalegend.webview.bridge.JsHelper;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Map;

public class MainApp extends Application {
    /**
     * Assigned in onCreate, so getInstance() returns null before the framework has called it.
     */
    private static MainApp instance;
    private boolean appListLoaded;
    private boolean pageResumed;
    private int gameId;
    /**
     * Last game row written or read by loadGamePlatformInfo; null until a sync finishes, or after
     * a failure when no stored row exists.
     */
    private ContentItem gameInfo;
    /**
     * True from the start of loadGamePlatformInfo until either of its callbacks finishes.
     */
    private boolean gameSyncing;
    /**
     * Mirrors pref_image_only_wifi, which defaults to true.
     */
    private boolean imageOnlyWifi;
    // -1: no connection, 0: mobile, 1: wifi
    private int networkType;
    /**
     * Refilled in place on a successful sync but replaced by a new list from the database on
     * failure, so a reference taken earlier stops tracking it.
     */
    private ArrayList<PostType> postTypes;
    private SharedPreferences preferences;
    private Class pluginClass;
    /**
     * Null means logged out; set by setUser, loaded from the account table at startup, cleared by
     * logout.
     */
    AccountInfo user;
    /**
     * Created lazily by getDbHelper; the startup task and logout read the field directly.
     */
    DaoManager dbHelper;
    private int guideStep;

    public final void setPluginClass(Class pluginClass) {
        this.pluginClass = pluginClass;
    }

    @Override
    public void onCreate() {
        // Because instance is assigned inside this block, the body, including super.onCreate, runs
        // only on the first call.
        if (instance == null) {
            super.onCreate();
            MobclickAgent.setDebugMode(false);
            instance = this;
            preferences = getSharedPreferences("DotalegendApp", Context.MODE_PRIVATE);
            postTypes = new ArrayList<>();
            // Must be set before the pool task starts, because loadGamePlatformInfo sends this id
            // in its request.
            gameId = getResources().getInteger(R.integer.app_game_id);
            imageOnlyWifi = preferences.getBoolean("pref_image_only_wifi", true);
            CrashHandler.getInstance().init(getApplicationContext());
            // Heavy initialization runs off the main thread
            ThreadUtils.runOnPool(new Runnable() {
                @Override
                public final void run() {
                    FileStorage.initBaseDir(MainApp.this);
                    // Called for its side effect of creating dbHelper, which the next line reads
                    // directly; getReadableDatabase then opens or creates the database here on the
                    // background thread instead of on first use.
                    getDbHelper();
                    dbHelper.getDatabaseHelper().getReadableDatabase();
                    ApiUriBuilder.loadExports(MainApp.this);
                    JsHelper.init();
                    KeepAliveService.registerService(CorePollService.class);
                    KeepAliveService.scheduleKeepAlive(true, MainApp.this);
                    // setUser may already have supplied an account by the time this task runs;
                    // only otherwise is the stored account loaded.
                    if (user == null) {
                        user = dbHelper.getAccountDao().loadAccount();
                    }
                    // Runs after the database is opened because the sync callbacks write to its
                    // tables.
                    loadGamePlatformInfo();
                    NativeServerLauncher.getInstance().startServer();
                }
            });
            // Computed once here on the main thread; afterwards the receiver recomputes it on each
            // connectivity broadcast.
            updateNetworkType();
            registerReceiver(new ConnectionChangeReceiver(), new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }
    }

    public final void setUser(AccountInfo accountInfo) {
        user = accountInfo;
    }

    public final void setImageOnlyWifi(boolean imageOnlyWifi) {
        this.imageOnlyWifi = imageOnlyWifi;
        // commit writes synchronously, so the value is stored when this returns.
        preferences.edit().putBoolean("pref_image_only_wifi", imageOnlyWifi).commit();
    }

    // true while the given guide bit has not been stored yet
    public final boolean shouldShowGuide(int bit) {
        // Guide flags share one int as a bit mask: with stored 5 (bits 1 and 4),
        // shouldShowGuide(2) is true and shouldShowGuide(4) is false.
        return (preferences.getInt("pref_all_guide_store", 0) & bit) == 0;
    }

    // True while an activity of the app is alive.
    public final boolean isAppRunning() {
        return !BaseActivity.activityStack.isEmpty();
    }

    public final void markGuideShown(int bit) {
        // ORs the bit into the stored mask so other guides stay marked; from 5, markGuideShown(2)
        // stores 7.
        int old = preferences.getInt("pref_all_guide_store", 0);
        preferences.edit().putInt("pref_all_guide_store", old | bit).commit();
    }

    public final SharedPreferences getPreferences() {
        return preferences;
    }

    public final void setAppListLoaded(boolean appListLoaded) {
        this.appListLoaded = appListLoaded;
    }

    public final void setGuideStep(int step) {
        guideStep = step;
    }

    public final void setPageResumed(boolean pageResumed) {
        this.pageResumed = pageResumed;
    }

    /**
     * Synchronized so the startup pool thread and any other caller asking first all get the same
     * DaoManager. The helper is built with the static instance as context, so onCreate must have
     * run.
     */
    public final synchronized DaoManager getDbHelper() {
        if (dbHelper == null) {
            dbHelper = new DaoManager(new DatabaseHelper(instance));
        }
        return dbHelper;
    }

    public static MainApp getInstance() {
        return instance;
    }

    public final int getGameId() {
        return gameId;
    }

    public final boolean isMobileImageBlocked() {
        // Only mobile (0) blocks images; wifi (1) and no connection (-1) do not.
        return imageOnlyWifi && networkType == 0;
    }

    public final boolean isImageOnlyWifi() {
        return imageOnlyWifi;
    }

    public final boolean isLoggedIn() {
        return user != null;
    }

    public final int getUid() {
        // A logged-out user reads as uid 0 here and as an empty sid below.
        return user != null ? user.uid.intValue() : 0;
    }

    public final String getSid() {
        return user != null ? user.sid : "";
    }

    public final void logout() {
        // Marks the current account offline and unused and drops its sid before saving it, then
        // clears user and tells local listeners the login state changed. Requires a logged-in user
        // and an already created dbHelper.
        AccountInfo accountInfo = user;
        accountInfo.isOnline = 0;
        accountInfo.isUsing = 0;
        accountInfo.sid = null;
        dbHelper.getAccountDao().saveAccount(accountInfo);
        user = null;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("local.USER_STATE_CHANGE_ACTION"));
    }

    public final AccountInfo getAccount() {
        return user;
    }

    public final ContentItem getGameInfo() {
        return gameInfo;
    }

    public final ArrayList<PostType> getPostTypes() {
        return postTypes;
    }

    public final boolean isAppListLoaded() {
        return appListLoaded;
    }

    public final int getGuideStep() {
        return guideStep;
    }

    public final boolean isPageResumed() {
        return pageResumed;
    }

    public final boolean isGameSyncing() {
        return gameSyncing;
    }

    // Escapes single quotes for use inside a quoted SQL literal
    private static String escapeSql(String value) {
        // Doubling each quote keeps the value inside the surrounding '...' literal: O'Neil becomes
        // O''Neil. Null stays null, which the concatenation then writes as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    public final void loadGamePlatformInfo() {
        // Set before sending so isGameSyncing reports the sync as running until a callback clears
        // it.
        gameSyncing = true;
        // Captured at send time, so on success the request start, not the response time, is stored
        // as pref_last_upgame_time.
        final long currentTimeMillis = System.currentTimeMillis();
        ForumDetailRequest  forumDetailRequest = new ForumDetailRequest();
        forumDetailRequest.getRequestParam().setGameId(gameId);
        forumDetailRequest.getRequestParam().setFillBasic(1);
        forumDetailRequest.getRequestParam().setTabVisible(0);
        forumDetailRequest.getRequestParam().setTypeVisible(1);
        // Both callbacks end by clearing gameSyncing and broadcasting
        // local.GAME_PKG_SYNC_END_ACTION, so listeners hear once per call whether or not the fetch
        // worked.
        forumDetailRequest.send(new Callback<AppPojo>() {
            @Override
            public final void onSuccess(BasePojo basePojo) {
                AppPojo result = (AppPojo) basePojo;
                GamePkgDao gamePkgDao = getDbHelper().getGamePkgDao();
                PkgNameDao pkgNameDao = getDbHelper().getPkgNameDao();
                PostTypeDao postTypeDao = getDbHelper().getPostTypeDao();
                // The locally kept floatCircleOpen survives a refresh; a game with no local row starts at 1.
                ContentItem localGame = gamePkgDao.findByGameId(gameId);
                ContentItem item = new ContentItem();
                // The INSERT below maps each field to its column.
                item.setSize(result.fileSize.longValue());
                item.setCategory(result.appCate);
                item.setDownUrl(result.downUrl);
                item.setIconUrl(result.iconUrl);
                item.setVersionName(result.versionName);
                item.setGameId(result.id.intValue());
                item.setGameName(result.appName);
                if (localGame != null) {
                    item.setFloatCircleOpen(localGame.getFloatCircleOpen());
                } else {
                    item.setFloatCircleOpen(1);
                }
                // Earlier rows are removed first, so the table ends with only this game; if the
                // INSERT throws, the exception is swallowed and the table stays empty while
                // gameInfo is still set below.
                gamePkgDao.deleteAll();
                // A single-row INSERT ... SELECT of quoted constants; numbers are quoted too, and
                // text fields pass through escapeSql.
                String sql = "INSERT INTO 'gamepkg_list' SELECT NULL AS '_id' , '" + item.getGameId() + "' AS 'game_id' , '" + escapeSql(item.getGameName()) + "' AS 'game_name' , '" + item.getFloatCircleOpen() + "' AS 'is_float_circle_open' , '" + escapeSql(item.getCategory()) + "' AS 'category' , '" + escapeSql(item.getVersionName()) + "' AS 'last_text_ver' , '" + escapeSql(item.getDownUrl()) + "' AS 'down_url' , '" + escapeSql(item.getIconUrl()) + "' AS 'icon_url' , '" + item.getSize() + "' AS 'size'";
                if (!TextUtils.isEmpty(sql)) {
                    try {
                        gamePkgDao.getWritableDb().execSQL(sql);
                    } catch (Exception ignored) {
                    }
                }
                gameInfo = item;
                // Launch times are read before pkgNameDao.deleteAll, so each listed package keeps
                // its time across the refresh; a package new to the list gets an empty string.
                Map<String, String> lastLaunchTimes = getDbHelper().getPkgNameDao().getLastLaunchTimes();
                sql = "";
                boolean isFirst = true;
                // One INSERT ... SELECT followed by UNION SELECT rows
                for (String pkgName : result.pkgNameList) {
                    String lastLaunchTime = lastLaunchTimes.get(pkgName);
                    if (lastLaunchTime == null) {
                        lastLaunchTime = "";
                    }
                    // For packages a and b with no stored time this yields INSERT INTO
                    // 'pkg_name_list' SELECT NULL AS '_id' , 'a' AS 'pkg_name' , '' AS
                    // 'last_launch_time' UNION SELECT NULL , 'b' , ''. UNION drops identical rows,
                    // so a repeated name with the same time is stored once.
                    if (isFirst) {
                        sql = sql + "INSERT INTO '" + "pkg_name_list" + "' SELECT " + "NULL" + " AS '" + "_id" + "' , '" + escapeSql(pkgName) + "' AS '" + "pkg_name" + "' , '" + escapeSql(lastLaunchTime) + "' AS '" + "last_launch_time" + "'";
                    } else {
                        sql = sql + " UNION SELECT " + "NULL" + " , '" + escapeSql(pkgName) + "' , '" + escapeSql(lastLaunchTime) + "'";
                    }
                    isFirst = false;
                }
                // With an empty pkgNameList, sql stays empty, nothing is inserted and the table is
                // left cleared.
                pkgNameDao.deleteAll();
                if (!TextUtils.isEmpty(sql)) {
                    try {
                        pkgNameDao.getWritableDb().execSQL(sql);
                    } catch (Exception ignored) {
                    }
                }
                postTypes.clear();
                isFirst = true;
                sql = "";
                // Each map value holds the type id at index 0 and a permit count at index 1: [3,
                // 0] gives id 3 without permit, [3, 2] gives permit. The in-memory list is rebuilt
                // in the same pass as the SQL.
                for (Map.Entry<String, Integer[]> entry : result.typeMap.entrySet()) {
                    PostType type = new PostType();
                    type.setTypeName(entry.getKey());
                    type.setTypeId(entry.getValue()[0].intValue());
                    type.setPermit(entry.getValue()[1].intValue() > 0);
                    if (isFirst) {
                        // is_need_permit receives the boolean's text, 'true' or 'false'.
                        sql = sql + "INSERT INTO '" + "post_type_list" + "' SELECT " + "NULL" + " AS '" + "_id" + "' , '" + type.getTypeId() + "' AS '" + "type_id" + "' , '" + escapeSql(type.getTypeName()) + "' AS '" + "type_name" + "' , '" + type.isPermit() + "' AS '" + "is_need_permit" + "'";
                    } else {
                        sql = sql + " UNION SELECT " + "NULL" + " , '" + type.getTypeId() + "' , '" + escapeSql(type.getTypeName()) + "' , '" + type.isPermit() + "'";
                    }
                    postTypes.add(type);
                    isFirst = false;
                }
                postTypeDao.deleteAll();
                if (!TextUtils.isEmpty(sql)) {
                    try {
                        postTypeDao.getWritableDb().execSQL(sql);
                    } catch (Exception ignored) {
                    }
                }
                preferences.edit().putLong("pref_last_upgame_time", currentTimeMillis).commit();
                gameSyncing = false;
                LocalBroadcastManager.getInstance(MainApp.this).sendBroadcast(new Intent("local.GAME_PKG_SYNC_END_ACTION"));
            }

            @Override
            public final void onFailure(Exception error) {
                // Falls back to the rows left by the last successful sync; gameInfo becomes null
                // when no row for gameId exists.
                gameInfo = getDbHelper().getGamePkgDao().findByGameId(gameId);
                postTypes = getDbHelper().getPostTypeDao().getAll();
                gameSyncing = false;
                LocalBroadcastManager.getInstance(MainApp.this).sendBroadcast(new Intent("local.GAME_PKG_SYNC_END_ACTION"));
                CrashLogger.logError("get GamePlatformInfo server error:" + error.getMessage());
            }
        });
    }

    public final boolean hasInstalledGamePkg() {
        // Returns on the first installed package; getInstalledGamePkgs below checks every name
        // instead.
        for (String pkgName : getDbHelper().getPkgNameDao().getPackageNames()) {
            if (PackageUtils.isInstalled(this, pkgName)) {
                return true;
            }
        }
        return false;
    }

    public final ArrayList<String> getInstalledGamePkgs() {
        ArrayList<String> packageNameList = getDbHelper().getPkgNameDao().getPackageNames();
        ArrayList<String> result = new ArrayList<>();
        // Keeps the stored order of package names, filtered to those installed.
        for (String pkgName : packageNameList) {
            if (PackageUtils.isInstalled(this, pkgName)) {
                result.add(pkgName);
            }
        }
        return result;
    }

    public final void updateNetworkType() {
        // Starts at -1 so that, with neither network connected, the result means no connection.
        networkType = -1;
        ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // 1: wifi, 0: mobile; either may be unsupported on the device
        NetworkInfo wifiInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null && NetworkInfo.State.CONNECTED == wifiInfo.getState()) {
            networkType = 1;
        }
        // Mobile is checked after wifi, so when both report CONNECTED the result is 0 (mobile).
        NetworkInfo mobileInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileInfo != null && NetworkInfo.State.CONNECTED == mobileInfo.getState()) {
            networkType = 0;
        }
    }

    /**
     * Registered in onCreate for android.net.conn.CONNECTIVITY_CHANGE; each broadcast recomputes
     * networkType on the main thread.
     */
    public class ConnectionChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNetworkType();
        }
    }
}
