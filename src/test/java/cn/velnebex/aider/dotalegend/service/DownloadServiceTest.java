/*
 * Runs downloads against a local HttpServer on a free loopback port. setUp fills a 100 KiB
 * patterned body served at /app.apk and registers a Collector for the UPDATE_UI action both
 * globally and through LocalBroadcastManager, so every test can check both channels.
 * runStartedService builds the DownloadService the app asked for and pumps the main looper until
 * both channels report flag 11 or 14, or ten seconds pass. hasFlag matches the flag and the task
 * id, and for flag 10 it also needs a positive progress. serve adds scripted replies so the retry
 * paths of RemoteHttp, Downloader and ImageLoader can be tested.
 */
package cn.velnebex.aider.dotalegend.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import cn.velnebex.aider.dotalegend.io.file.FileStorage;
import cn.velnebex.aider.dotalegend.io.remote.download.Downloader;
import cn.velnebex.aider.dotalegend.io.remote.download.RemoteHttp;
import cn.velnebex.aider.dotalegend.io.remote.image.ImageLoader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	/**
	 * 100 × 1024 = 102400 bytes, refilled in each setUp with byte i equal to i mod 256, so a
	 * shifted or restarted write would not compare equal.
	 */
	private static final byte[] APK = new byte[100 * 1024];
	private HttpServer server;
	private String base;
	private final List<Intent> global = new ArrayList<>();
	private final List<Intent> local = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < APK.length; i++) APK[i] = (byte) i;
		// Port 0 lets the system pick a free port, read back on the next lines to build base;
		// backlog 0 uses the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/app.apk", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				exchange.sendResponseHeaders(200, APK.length);
				OutputStream out = exchange.getResponseBody();
				out.write(APK);
				out.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		Context app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter("com.muji.dotalegend.action.UPDATE_UI");
		// Registered not exported, so only broadcasts from inside the app reach this list.
		app.registerReceiver(new Collector(global), filter, Context.RECEIVER_NOT_EXPORTED);
		LocalBroadcastManager.getInstance(app).registerReceiver(new Collector(local), filter);
	}

	@After
	public void tearDown() {
		// Stops at once, without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	public void updateDownloadReachesFileWithProgressAndDone() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DownloadService.startSilentDownload(app, "update", "cn.test.update", base + "/app.apk");
		runStartedService(app);
		int id = DownloadService.getTaskId(0);
		// Both channels must carry a progress broadcast and flag 11 for this task id.
		for (List<Intent> received : new List[] { global, local }) {
			assertTrue(hasFlag(received, 10, id));
			assertTrue(hasFlag(received, 11, id));
		}
		assertArrayEquals(APK, Files.readAllBytes(Paths.get(FileStorage.openAppPackage("cn.test.update").path)));
		// the notification's layout inflates as RemoteViews
		Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
		assertNotNull(notice.contentView.apply(app, null));
	}

	@Test
	public void missingFileReportsFailure() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// No context is registered for /missing.apk, so the server answers that request with an
		// error.
		DownloadService.startDefaultDownload(app, "plug", "cn.test.plug/1", base + "/missing.apk");
		runStartedService(app);
		int id = DownloadService.getTaskId(-100);
		assertTrue(hasFlag(global, 14, id));
		assertTrue(hasFlag(local, 14, id));
		// The failed task must not also report flag 11.
		assertFalse(hasFlag(global, 11, id));
	}

	@Test
	public void remoteHttpRetriesFromTheStartAndTakesAReplyWithoutLength() throws Exception {
		// an error status, a reply dropped halfway, then the whole file chunked (no Content-Length)
		String url = serve("/retry.apk", APK, 500, -1, 0);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "retry.apk");
		// The replies run 500, then a body cut in half, then 0 for every later request, so success
		// needs at least two retries, each starting again from byte 0.
		assertTrue(RemoteHttp.downloadFile(url, file));
		assertArrayEquals(APK, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void downloaderRetriesFromTheStart() throws Exception {
		// The first reply drops halfway and the second sends the whole body with its length.
		String url = serve("/again.apk", APK, -1, 200);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "again.apk");
		Downloader downloader = new Downloader();
		downloader.setRunning(true);
		assertTrue(downloader.download(url, new RandomAccessFile(file, "rw"), 0, 2, new Downloader.DownloadListener() {
			public void onSuccess() {
			}

			public void onProgress(long current, long max) {
			}

			public void onError(Exception e) {
			}
		}));
		// Only a write that starts again from offset 0 leaves exactly the body, with no half copy
		// left in the file.
		assertArrayEquals(APK, Files.readAllBytes(file.toPath()));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imageDroppedHalfwayIsNotKeptInTheCache() throws Exception {
		// Native graphics mode is set on this test so compress writes real PNG bytes that can be
		// decoded later.
		Bitmap image = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, png);
		String url = serve("/image.png", png.toByteArray(), -1, 200);
		// The first fetch gets the cut-off reply and must return null with no cache file left
		// behind; the second gets the whole image, which keeps its 64-pixel width even though 144
		// is asked for.
		assertNull(ImageLoader.fetchBitmap(url, 144, 144, false));
		assertFalse(FileStorage.getImageCacheFile(url).exists());
		assertEquals(64, ImageLoader.fetchBitmap(url, 144, 144, false).getWidth());
	}

	/**
	 * Serves body at path with one reply per request in turn, the last one repeated: 200 whole,
	 * 0 whole and chunked, -1 chunked with the connection dropped halfway, or else that error
	 * status.
	 */
	private String serve(String path, final byte[] body, final int... replies) {
		// The request counter lives in an array so the anonymous handler can change it.
		final int[] served = { 0 };
		server.createContext(path, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				// The index is capped at the last reply; for {500, -1, 0} requests 1 and 2 get 500
				// and -1, and request 3 and every later one get 0.
				int reply = replies[Math.min(served[0]++, replies.length - 1)];
				if (reply > 200) {
					// Length -1 sends the status with no body.
					exchange.sendResponseHeaders(reply, -1);
					exchange.close();
					return;
				}
				// Length 0 makes HttpServer use chunked encoding, so both reply 0 and reply -1 go
				// out without a Content-Length.
				exchange.sendResponseHeaders(200, reply <= 0 ? 0 : body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body, 0, reply == -1 ? body.length / 2 : body.length);
				out.flush();
				// Throwing instead of closing leaves the chunked stream unfinished, so the client
				// sees a cut-off body.
				if (reply == -1) throw new java.io.IOException("connection dropped");
				out.close();
			}
		});
		return base + path;
	}

	/** runs the service the app asked for until its download ends */
	private void runStartedService(Application app) throws InterruptedException {
		// Assumes the next started service is the DownloadService the call before asked for.
		Intent intent = shadowOf(app).getNextStartedService();
		Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
		long end = System.currentTimeMillis() + 10000;
		// After the ten-second deadline the loop just stops, and the assertions that follow then
		// fail.
		while (!(ended(local) && ended(global)) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			// Global and local broadcasts are delivered through the main looper, so it must be
			// idled for the lists to fill.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static boolean ended(List<Intent> received) {
		// Id -1 matches any task, so any task that succeeded or failed ends the wait.
		return hasFlag(received, 11, -1) || hasFlag(received, 14, -1);
	}

	private static boolean hasFlag(List<Intent> received, int flag, int id) {
		for (Intent intent : received) {
			// Flag 10 counts only with a progress above zero, so a progress broadcast of 0 does
			// not satisfy the check.
			if (intent.getIntExtra("flag", 0) == flag && (id == -1 || intent.getIntExtra("id", 0) == id)
					&& (flag != 10 || intent.getIntExtra("progress", -1) > 0)) return true;
		}
		return false;
	}

	private static final class Collector extends BroadcastReceiver {
		private final List<Intent> received;

		Collector(List<Intent> received) {
			this.received = received;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	}
}
