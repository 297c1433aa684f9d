package cn.velnebex.aider.dotalegend.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.io.db.account.AccountDao;
import cn.velnebex.aider.dotalegend.io.remote.download.RemoteHttp;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.AccountInfo;
import cn.velnebex.aider.dotalegend.io.file.FileStorage;
import cn.velnebex.aider.dotalegend.io.file.StorageTarget;

import java.io.FileInputStream;

/**
 * Loads cached head images on a background pool and records the signed-in account.
 */
public final class ImageLoader {

    /**
     * Sends what=1 with a rounded Bitmap in obj, or what=0 with the StorageTarget in obj. If
     * decoding throws, what stays 1 and obj is null.
     */
    public static void loadImageAsync(final int id, final String url, final Handler handler) {
        ThreadUtils.runOnIoPool(new Runnable() {

            @Override
            public void run() {
                boolean result = true;
                StorageTarget dest = FileStorage.openHeadImage(String.valueOf(id));
                // An existing file for this id is reused as is; url is only used when the file is
                // missing.
                if (!dest.exists) { // not exist yet.
                    result = RemoteHttp.downloadFile(url, FileStorage.toFile(dest.path));
                }
                Message msg = new Message();
                msg.what = result ? 1 : 0;
                if (result) {
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(dest.path);
                        Bitmap bm = BitmapFactory.decodeStream(fis);
                        // The decoded bitmap is recycled here; only the rounded copy is sent.
                        bm = BitmapUtil.toRoundedCorners(bm, true);
                        msg.obj = bm; // message refering to bitmap.
                    } catch (Exception e) {
                        // ignored.
                    } finally {
                        StreamUtils.closeQuietly(fis);
                    }
                } else {
                    msg.obj = dest; // message refering to the storage target.
                }
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Makes pushInfo the current user and inserts or updates it by uid. Returns true only for a
     * known account whose headIcon changed to a non-null value. A new account returns false.
     */
    public static boolean saveUserInfo(AccountInfo pushInfo) {
        MainApp app = MainApp.getInstance();
        boolean updateHead = false;
        AccountDao accountDao = app.getDbHelper().getAccountDao();
        AccountInfo selfInfo = accountDao.queryByUid(pushInfo.uid);
        boolean exists = selfInfo != null;
        // Set before the database write, so the current user changes even if the write throws.
        app.setUser(pushInfo);
        if (exists) {
            accountDao.update2(pushInfo);
        } else {
            accountDao.insert2(pushInfo);
        }
        if (selfInfo != null) {
            if (pushInfo.headIcon != null && !pushInfo.headIcon.equals(selfInfo.headIcon)) {
                updateHead = true;
            }
        }
        return updateHead;
    }

}
