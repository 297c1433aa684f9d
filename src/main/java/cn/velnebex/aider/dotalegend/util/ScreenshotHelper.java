/*
 * Captures the screen to a PNG transit file and returns its Uri. Before Ice Cream Sandwich it
 * reads raw pixels from the framebuffer device and compresses them to PNG. From Ice Cream Sandwich
 * on, it writes a screencap command to a root shell. Both paths use one shared instance whose
 * shell stream comes only from requestRoot, so requestRoot must succeed before each capture. On
 * success the file is handed to MediaScanner; on any failure it is deleted and null is returned.
 */
package cn.velnebex.aider.dotalegend.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import cn.velnebex.aider.dotalegend.crash.CrashLogger;
import cn.velnebex.aider.dotalegend.io.file.FileStorage;

/**
 * screenshot helper
 */
public final class ScreenshotHelper {

	/**
	 * Shared by takeScreenshot, captureFramebuffer and getInstance, and created by whichever of
	 * them runs first.
	 */
	private static ScreenshotHelper instance = null;
	
	/**
	 * The su process and its stdin stay null until requestRoot runs.
	 */
	private Process shellProcess;
	private DataOutputStream shellStream;

	private ScreenshotHelper() {
	}

	/**
	 * take a screenshot
	 * 
	 * @return Uri
	 */
	public static Uri takeScreenshot(final Context ctx) {
		File file = null;
		Uri uri = null;
		try {
			file = FileStorage.createTransitFile("screenshot", ".png");
			if (DeviceUtil.getSdkVersion() < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				Bitmap bmp = captureFramebuffer(ctx);
				FileOutputStream out = new FileOutputStream(file);
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
				try {
					out.close();
				} catch (IOException ignore) {
				}
			} else {
				if (instance == null) {
					instance = new ScreenshotHelper();
				}
				// runCommand returns false when there is no shell or the exit code is non-zero.
				// The thrown IOException then sends control to the catch, which deletes the file
				// and leaves uri null.
				if (!instance.runCommand("/system/bin/screencap -p " + file.getAbsoluteFile())) {
					throw new IOException("screencap failed");
				}
			}
			// Registers the new image with the media scanner, which runs asynchronously after this
			// method returns.
			new MediaScanner(ctx, file);
			uri = Uri.fromFile(file);
		} catch (Exception e) {
			// file is still null here if createTransitFile itself threw.
			FileStorage.deleteFile(file);
			CrashLogger.logError("create file of screenshot bitmap error:" + e.getMessage());
		}
		return uri;
	}

	/**
	 * @return {@link ScreenshotHelper}
	 */
	public static ScreenshotHelper getInstance() {
		if (instance == null) {
			instance = new ScreenshotHelper();
		}
		return instance;
	}

	/**
	 * run command. perhaps we need run <code>requestRoot()</code> first
	 * 
	 * @param cmd
	 * @return true if okay: the command ran and exited with 0
	 */
	private boolean runCommand(String cmd) {
		boolean okay = false;
		// Without a prior requestRoot there is no stream, so nothing runs and the method returns
		// false.
		if (shellStream != null) {
			try {
				shellStream.writeBytes(cmd);
				shellStream.flush();
				// Closing stdin ends the shell's input, so su runs the command and exits, and
				// waitFor gets its exit code. The closed stream cannot be reused, so every command
				// needs a new requestRoot.
				shellStream.close();
				okay = shellProcess.waitFor() == 0;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return okay;
	}

	/**
	 * capture framebuffer (the raw display data)
	 * 
	 * @param ctx
	 * @return {@link Bitmap}
	 */
	private static Bitmap captureFramebuffer(Context ctx) {
		Bitmap bm = null;
		int h = 0;
		int w = 0;
		// find the width and height of the screen:
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = wm.getDefaultDisplay();
		display.getMetrics(metrics);
		h = metrics.heightPixels;
		w = metrics.widthPixels;
		int pixelFormat = display.getPixelFormat();
		PixelFormat pixelInfo = new PixelFormat();
		PixelFormat.getPixelFormatInfo(pixelFormat, pixelInfo);
		// Holds one full frame: for example, 480x800 pixels at 4 bytes per pixel is 1,536,000
		// bytes.
		byte[] data = new byte[w * h * pixelInfo.bytesPerPixel];
		DataInputStream dataInputStream = null;
		FileInputStream fis = null;
		try {
			if (instance == null) {
				instance = new ScreenshotHelper();
			}
			// Makes the framebuffer device readable by this app. The result is not checked, so a
			// failure shows up as an exception when the device is opened.
			instance.runCommand("chmod 777 /dev/graphics/fb0\n");
			fis = new FileInputStream(new File("/dev/graphics/fb0"));
			dataInputStream = new DataInputStream(fis);
			// read in data from the framebuffer
			dataInputStream.readFully(data);

			int pixels[] = new int[w * h];
			// convert to int
			for (int i = 0; i < pixels.length; i++) {
				// Each pixel takes 4 bytes, with byte 0 in the lowest bits: bytes 0x10, 0x20,
				// 0x30, 0xFF give 0xFF302010, which ARGB_8888 reads as alpha 0xFF, red 0x30, green
				// 0x20, blue 0x10.
				int byteStart = i * 4;
				pixels[i] = (0xFF & data[byteStart]) + ((0xFF & data[byteStart + 1]) << 8) + ((0xFF & data[byteStart + 2]) << 16)
						+ ((0xFF & data[byteStart + 3]) << 24);

			}
			// create a bitmap
			bm = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
			CrashLogger.logError("#### 读取屏幕截图失败:" + e.getMessage());
			e.printStackTrace();
		} finally {
			if (dataInputStream != null) {
				try {
					dataInputStream.close();
				} catch (IOException ignore) {
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ignore) {
				}
			}
		}
		// Returns null on any failure; takeScreenshot then fails when it compresses the bitmap and
		// cleans up through its catch.
		return bm;
	}

	/**
	 * request Root access
	 * 
	 * @return true if okay
	 */
	public boolean requestRoot() {
		boolean okay = false;
		try {
			// exec succeeds as soon as the process starts, so true means su was launched, not that
			// root was granted.
			shellProcess = Runtime.getRuntime().exec("su");
			okay = true;
			shellStream = new DataOutputStream(shellProcess.getOutputStream());
		} catch (Exception e) {
			e.printStackTrace();
			okay = false;
		}
		return okay;
	}

}
