/*
 * Fetches a URL into a RandomAccessFile with a Range request from a given offset, retrying up to a
 * set number of times and reporting progress, success or error through a DownloadListener. A
 * volatile running flag set through setRunning gates the read loop. It must be true before
 * download is called, and setting it false from another thread stops the copy. The file is closed
 * when download returns, whatever the result.
 */
package cn.velnebex.aider.dotalegend.io.remote.download;

import cn.velnebex.aider.dotalegend.crash.CrashLogger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载
 */
public final class Downloader {

  /**
   * 下载回调
   * 
   */
  public interface DownloadListener {

    /**
     * 下载成功
     */
    public void onSuccess();

    /**
     * 下载进度
     * 
     * @param current current download byte length
     * @param max total byte length
     */
    public void onProgress(long current, long max);

    /**
     * 下载出错回调
     * 
     * @param e the exception
     */
    public void onError(Exception e);
  }

  /** 文件下载中 */
  private volatile boolean running;

  /**
   * controller method
   * 
   * @param running whether the download keeps running
   */
  public void setRunning(final boolean running) {
    // The copy loop reads this on the downloading thread; because it is volatile, a change made on
    // another thread is seen before the next chunk.
    this.running = running;
  }

  /**
   * 文件下载操作
   * 
   * @param remote 文件的uri
   * @param local 文件的保存目标
   * @param begin 断点续传偏移量
   * @param retry 重试次数
   * @param listener 下载过程的回调
   * @return 是否下载成功
   */
  public boolean download(final String remote, final RandomAccessFile local, final long begin,
      int retry, final DownloadListener listener) {
    try {
      // The loop runs once for each unit of retry: a retry of 3 makes attempts with retry at 2, 1
      // and 0. A retry of 0 or less makes no attempt, returns false and never calls the listener.
      while (--retry >= 0) {
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
          connection = (HttpURLConnection) new URL(remote).openConnection();
          connection.setRequestMethod("GET");
          connection.setRequestProperty("Connection", "Keep-Alive");
          connection.setConnectTimeout(300000);
          connection.setReadTimeout(60000);
          connection.setAllowUserInteraction(true);
          connection.setRequestProperty("Range", "bytes=" + begin + "-");
          // Only 206 and 200 are usable. Any other status moves on to the next attempt, and on the
          // last attempt onError receives null.
          if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL && connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            if (0 == retry) {
              // 所有重试都失败了
              listener.onError(null);
            }
            continue;
          }

          // a partial reply goes on from begin; a whole one is written from the start, also
          // on a retry
          final long start = HttpURLConnection.HTTP_PARTIAL == connection.getResponseCode() ? begin : 0;
          local.seek(start);

          input = new BufferedInputStream(connection.getInputStream(), 8192);
          byte[] data = new byte[8192];
          int length;
          // the reply holds what follows start: the whole length is start plus its length, if
          // given
          long count = start, total = connection.getContentLength();
          // getContentLength is -1 when the length is unknown, and total then stays -1. Example:
          // begin 1000 and a 206 reply of 500 bytes give a total of 1500, with progress counted up
          // from 1000.
          if (total >= 0)
            total += start;
          while (running && ((length = input.read(data)) != -1)) {
            local.write(data, 0, length);
            count += length;
            // 通知回调
            listener.onProgress(count, total);
          }

          // A stop request returns false without calling either onSuccess or onError.
          if (!running) {
            return false;
          }

          // 下载完成
          listener.onSuccess();
          new StringBuilder("download file(").append(remote).append(") success");
          return true;
        } catch (Exception e) {
          e.printStackTrace();
          CrashLogger.logError("connect error:" + e.getMessage());
          // Failures on earlier attempts are only logged; the listener hears only of the exception
          // from the last attempt.
          if (0 == retry) {
            // 所有重试都失败了
            listener.onError(e);
          }
        } finally {
          try {
            if (null != input) {
              input.close();
            }
          } catch (IOException e) {
          }
          if (null != connection)
            connection.disconnect();
        }
      }
      new StringBuilder("download file(").append(remote).append(") failed");
      return false;
    } finally {
      // 所有尝试结束后才关闭文件，重试时仍可写入
      if (null != local) {
        try {
          local.close();
        } catch (IOException e) {
        }
      }
    }
  }
}
