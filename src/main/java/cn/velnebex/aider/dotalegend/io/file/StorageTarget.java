/*
 * Result of a FileStorage open call: path, optional stream, existence flag.
 */
package cn.velnebex.aider.dotalegend.io.file;

import java.io.FileOutputStream;

/**
 * 存储目标
 *
 */
public final class StorageTarget {
    public String path;
    public FileOutputStream outputStream;
    public boolean exists;
}
