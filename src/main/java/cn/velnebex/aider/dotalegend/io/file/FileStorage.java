/*
 * Builds paths under one app storage root and creates the subdirectories they need: head images,
 * crash logs, temporary files, app packages and image caches. The root starts on external storage.
 * initBaseDir moves it to app-private storage when external storage is not mounted. The other
 * methods read the root at call time, so initBaseDir needs to run before them.
 */
package cn.velnebex.aider.dotalegend.io.file;

import android.content.Context;
import android.os.Environment;

import cn.velnebex.aider.dotalegend.crash.CrashLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * 文件存储器
 *
 */
public final class FileStorage {
    /** app存储根目录 */
    private static String appDirName = "/Aider-Dotalegend/";
    /**
     * Evaluated once at class load; the value ends with a slash, so subdirectory names can be
     * appended directly.
     */
    private static String baseDir = Environment.getExternalStorageDirectory()
            + appDirName;
    /** crash日志格式定义 */
    private static String crashLogFormat = "qinger-crash-%s-%d.log";
    /** 相对basedir的crash日志路径 */
    private static String crashDirName = "crash/";
    /** 相对basedir的头像下载路径 */
    private static String headImageDirName = "head_image/";
    /** 图片缓存存储路径 */
    private static String imageCacheDirName = "img_caches/";
    /** 临时文件夹*/
    private static String transitDirName = "transit/";
    /** 应用安装包文件夹*/
    private static String appPackageDirName = "app/";

    public static StorageTarget openHeadImage(String filename) {
        StorageTarget target = new StorageTarget();
        File dirs = new File(baseDir + headImageDirName);
        if (!dirs.exists()) {
            dirs.mkdirs();
        }
        // Only resolves the path and checks whether the file exists; the caller does any download
        // or write.
        target.path = baseDir + headImageDirName + filename;
        target.exists = new File(target.path).exists();
        return target;
    }

    /**
     * 获取CrashLog保存的文件路径
     *
     * @param timestamp dateline
     * @throws FileNotFoundException
     */
    public static StorageTarget openCrashLog(String date, long timestamp)
            throws FileNotFoundException {
        // For example, date today and timestamp 1000 give qinger-crash-today-1000.log.
        String filename = String.format(crashLogFormat, date, timestamp);
        StorageTarget target = new StorageTarget();
        File dirs = new File(baseDir + crashDirName);
        dirs.mkdirs();
        target.path = baseDir + crashDirName + filename;
        // The opened stream goes to the caller, who must close it; a failure to open throws
        // FileNotFoundException.
        target.outputStream = new FileOutputStream(target.path);
        return target;
    }

    /**
     * 初始化应用存储根目录
     */
    public static void initBaseDir(Context context) {
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // Falls back to the app-private directory named aider, keeping the same trailing
            // folder name.
            baseDir = context.getDir("aider", Context.MODE_PRIVATE)
                    .getAbsolutePath() + appDirName;
        }
    }

    public static boolean deleteFile(File file) {
        if (file == null) {
            return false;
        } else {
            return file.delete();
        }
    }

    /**
     * 生成一个临时文件（在app目录 {@link FileStorage#transitDirName}）
     * @param prefix 临时文件前缀
     * @param suffix 后缀名（包含“.”）
     */
    public static File createTransitFile(String prefix, String suffix) throws Exception {
        File dirs = new File(baseDir + transitDirName);
        if (!dirs.exists()) {
            dirs.mkdirs();
        }

        // createTempFile needs a prefix of at least three characters and throws IOException when
        // the file cannot be made.
        return File.createTempFile(prefix, suffix, dirs);
    }

    public static StorageTarget openAppPackage(String packageName) {
        StorageTarget target = new StorageTarget();
        File dirs = new File(baseDir + appPackageDirName);
        if (!dirs.exists()) {
            dirs.mkdirs();
        }
        // There is one file per package name, so a.b becomes app/a.b.apk under the root.
        target.path = baseDir + appPackageDirName + packageName + ".apk";
        target.exists = new File(target.path).exists();
        return target;
    }

    /**
     * 根据图片地址生成对应的缓存文件（存放在 {@link FileStorage#baseDir} 目录 {@link FileStorage#imageCacheDirName}）
     * @param imageUrl 图片地址
     */
    public static File getImageCacheFile(String imageUrl) {
        File dirs = new File(baseDir + imageCacheDirName);

        if (!dirs.exists()) {

            try {
                dirs.mkdirs();
            } catch (Exception e) {
                CrashLogger.logError("mkdirs error:" + e.getMessage());
            }

        }

        // The file name is the decimal hashCode of the URL, possibly negative, so URLs with equal
        // hash codes share one file. A null URL throws.
        return new File(dirs, String.valueOf(imageUrl.hashCode()));
    }

    public static File toFile(String filePath) {
        return new File(filePath);
    }

    public static boolean deletePath(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            // Returns false for a missing path; File.delete also returns false for a non-empty
            // directory.
            return file.delete();
        }

        return false;
    }

}
