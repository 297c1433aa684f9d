// Stand-in for the app's backend: the HTTP server on 127.0.0.1 (DES-wrapped API, pages, plain downloads).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/** Starts in-process on a port; the app's api_host_list and page_host_list point at it. */
public class BackendServer {
    /** util/DesCipher's key and IV. */
    static final byte[] DES_KEY = { 0, 0, 0, 0, 0, 0, 0, 0 };
    static final byte[] DES_IV = { 0x2E, 0x72, 0x33, 0x3B, 0x66, 0x2A, 0x73, 0x2F };
    static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Store store = new Store();
    private final Api api = new Api(store, this);
    private final Pages pages = new Pages(store, this);
    /** Generated downloads by path, so every GET of one path sees the same bytes. */
    private final Map<String, byte[]> generated = new ConcurrentHashMap<String, byte[]>();
    private final int port;

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.port = http.getAddress().getPort();
        http.setExecutor(pool);
        http.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Throwable t) {
                t.printStackTrace();
                send(ex, 500, "text/plain", String.valueOf(t).getBytes("UTF-8"), null);
            } finally {
                ex.close();
            }
        });
        http.start();
    }

    /** Starts the server on 127.0.0.1:port; returns once it is listening. */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on 127.0.0.1:" + port, e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public Store store() {
        return store;
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer s = start(18231);
        System.out.println("backend stand-in listening on http://127.0.0.1:" + s.port);
        synchronized (s) {
            for (;;) s.wait();
        }
    }

    private void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host == null ? "127.0.0.1:" + port : host);
        if (path.startsWith("/api/")) {
            byte[] body = readAll(ex.getRequestBody());
            Map<String, Object> reply;
            if (path.equals("/api/uploadFile")) {
                reply = api.upload(q, body);
            } else {
                JsonNode req = null;
                try {
                    byte[] plain = des(Cipher.DECRYPT_MODE, body);
                    if ("1".equals(ex.getRequestHeaders().getFirst("isgzip-based"))) plain = gunzip(plain);
                    req = JSON.readTree(new String(plain, "UTF-8"));
                } catch (Exception e) {
                    // left null: Api answers it with a bad-request status
                }
                reply = api.call(path, req, base);
            }
            byte[] out = JSON.writeValueAsBytes(reply);
            String gz = "0";
            if (out.length > 1024) {
                out = gzip(out);
                gz = "1";
            }
            ex.getResponseHeaders().set("isgzip-based", gz);
            send(ex, 200, "application/octet-stream", des(Cipher.ENCRYPT_MODE, out), null);
        } else if (path.startsWith("/page/") || path.startsWith("/video/")) {
            String html = pages.page(path, q, base);
            if (html == null) send(ex, 404, "text/plain", "no such page".getBytes("UTF-8"), null);
            else send(ex, 200, "text/html; charset=utf-8", html.getBytes("UTF-8"), null);
        } else {
            String type = path.endsWith(".apk") ? "application/vnd.android.package-archive"
                    : path.endsWith(".mp4") ? "video/mp4" : "image/png";
            byte[] data;
            if (path.startsWith("/file/")) {
                Store.Upload u = store.upload(Api.toInt(path.substring(6)));
                data = u == null ? null : u.bytes;
                type = u == null ? type : u.contentType;
            } else {
                data = download(path);
            }
            if (data == null) send(ex, 404, "text/plain", "not found".getBytes("UTF-8"), null);
            else send(ex, 200, type, data, ex.getRequestHeaders().getFirst("Range"));
        }
    }

    /** The generated file at path (the same bytes every time), or null when the store offers nothing there. */
    byte[] download(String path) throws IOException {
        byte[] data = generated.get(path);
        if (data != null || !offered().contains(path)) return data;
        if (path.endsWith(".png")) {
            boolean splash = path.startsWith("/img/splash-");
            data = png(splash ? 480 : 96, splash ? 800 : 96, path.hashCode());
        } else if (path.endsWith(".apk")) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bos);
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("stand-in package " + path).getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[] { 'd', 'e', 'x', '\n', '0', '3', '5', 0 });
            zip.close();
            data = bos.toByteArray();
        } else {
            // an ISO base media "ftyp" box followed by an empty "mdat"
            data = new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1',
                    0, 0, 0, 8, 'm', 'd', 'a', 't' };
        }
        generated.put(path, data);
        return data;
    }

    /** Paths of the files the store offers: avatar, splash, app update, game icons and APKs, plug-in APKs, video sources. */
    private List<String> offered() {
        JsonNode seed = store.seed;
        List<String> l = new ArrayList<String>(Arrays.asList("/img/head.png", "/img/splash-" + seed.path("splash").path("version").asInt() + ".png",
                "/apk/app-" + seed.path("version").path("versionCode").asInt() + ".apk"));
        for (JsonNode g : seed.path("games")) {
            l.add("/img/game-" + g.path("id").asInt() + ".png");
            l.add("/apk/game-" + g.path("id").asInt() + ".apk");
        }
        for (JsonNode t : seed.path("tools")) l.add("/apk/plug-" + t.path("packageName").asText() + "-" + t.path("versionCode").asInt() + ".apk");
        for (JsonNode v : seed.path("videos"))
            for (JsonNode src : v.path("sources")) l.add("/media/" + v.path("id").asLong() + "-" + src.path("no").asInt() + ".mp4");
        return l;
    }

    static byte[] png(int w, int h, int seed) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(seed & 0xffffff));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillOval(w / 4, h / 4, w / 2, w / 2);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        return bos.toByteArray();
    }

    /** Width and height of an image, {0, 0} when it cannot be read. */
    static int[] size(byte[] data) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
            if (img != null) return new int[] { img.getWidth(), img.getHeight() };
        } catch (Exception ignore) {
        }
        return new int[] { 0, 0 };
    }

    /** Sends data whole, or from N on (206) for "Range: bytes=N-"; always with a Content-Length. */
    private static void send(HttpExchange ex, int code, String type, byte[] data, String range) throws IOException {
        int from = 0;
        if (range != null && range.startsWith("bytes=") && range.indexOf('-') > 6) {
            from = Api.toInt(range.substring(6, range.indexOf('-')));
            if (from > 0 && from < data.length) {
                code = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            } else {
                from = 0;
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        int len = data.length - from;
        ex.sendResponseHeaders(code, len == 0 ? -1 : len);
        if (len > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(data, from, len);
            os.close();
        }
    }

    static byte[] des(int mode, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(DES_KEY, "DES"), new IvParameterSpec(DES_IV));
        return c.doFinal(data);
    }

    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(bos);
        gz.write(data);
        gz.close();
        return bos.toByteArray();
    }

    static byte[] gunzip(byte[] data) throws IOException {
        return readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) bos.write(buf, 0, n);
        in.close();
        return bos.toByteArray();
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(decode(kv.substring(0, i)), decode(kv.substring(i + 1)));
        }
        return q;
    }

    private static String decode(String s) throws IOException {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
