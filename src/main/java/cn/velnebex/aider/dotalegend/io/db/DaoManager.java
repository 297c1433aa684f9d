/*
 * Groups one DAO per table over a single DatabaseHelper. The constructor builds all six DAOs on
 * the helper it is given, and the getters hand them out. Every DAO here and the manager itself
 * therefore share one SQLiteOpenHelper and one database.
 */
package cn.velnebex.aider.dotalegend.io.db;

import cn.velnebex.aider.dotalegend.io.db.account.AccountDao;
import cn.velnebex.aider.dotalegend.io.db.account.BaseDao;
import cn.velnebex.aider.dotalegend.io.db.account.GamePkgDao;
import cn.velnebex.aider.dotalegend.io.db.account.PkgNameDao;
import cn.velnebex.aider.dotalegend.io.db.account.PlugInstalledDao;
import cn.velnebex.aider.dotalegend.io.db.account.PostTypeDao;
import cn.velnebex.aider.dotalegend.io.db.account.SearchHistoryDao;

public final class DaoManager extends BaseDao {

    private AccountDao accountDao;
    private SearchHistoryDao searchHistoryDao;
    private GamePkgDao gamePkgDao;
    private PkgNameDao pkgNameDao;
    private PostTypeDao postTypeDao;
    private PlugInstalledDao plugInstalledDao;

    /**
     * Building the DAOs opens no database; each DAO asks the shared helper for a database only
     * when one of its methods runs.
     */
    public DaoManager(DatabaseHelper helper) {
        super(helper);

        accountDao = new AccountDao(helper);
        searchHistoryDao = new SearchHistoryDao(helper);
        gamePkgDao = new GamePkgDao(helper);
        pkgNameDao = new PkgNameDao(helper);
        postTypeDao = new PostTypeDao(helper);
        plugInstalledDao = new PlugInstalledDao(helper);
    }

    public PostTypeDao getPostTypeDao() {
        return postTypeDao;
    }

    public PkgNameDao getPkgNameDao() {
        return pkgNameDao;
    }
    public PlugInstalledDao getPlugInstalledDao() {
        return plugInstalledDao;
    }

    /**
     * The cast holds while helper still refers to the DatabaseHelper passed to the constructor.
     */
    public DatabaseHelper getDatabaseHelper() {
        return (DatabaseHelper) helper;
    }

    public AccountDao getAccountDao() {
        return accountDao;
    }

    public SearchHistoryDao getSearchHistoryDao() {
        return searchHistoryDao;
    }

    public GamePkgDao getGamePkgDao() {
        return gamePkgDao;
    }

}
