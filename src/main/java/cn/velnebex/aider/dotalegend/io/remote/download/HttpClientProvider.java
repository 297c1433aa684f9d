/*
 * Lazily builds one pooled Apache HttpClient with a socket factory for the plain "http" scheme
 * only, and returns that same instance to every later caller.
 */
package cn.velnebex.aider.dotalegend.io.remote.download;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The one HTTP client that every remote call shares. Requests run on up to 10 IO threads at once,
 * and the pool is larger than that so that entities left unconsumed do not starve it. The hosts
 * are plain http: the platform's own older org.apache.http classes clash with the library's TLS
 * socket factory.
 */
public final class HttpClientProvider {
    private static HttpClient client;

    /**
     * Synchronized so that two threads calling at once cannot each build a client and pool; only
     * the first call pays the construction cost.
     */
    public static synchronized HttpClient getClient() {
        if (client == null) {
            // The registry maps only "http", so a url with any other scheme finds no socket
            // factory in this connection manager.
            PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager(
                    RegistryBuilder.<ConnectionSocketFactory>create()
                            .register("http", PlainConnectionSocketFactory.getSocketFactory())
                            .build());
            // The total and per-route limits are equal, so a single host may hold all 40
            // connections.
            pool.setMaxTotal(40);
            pool.setDefaultMaxPerRoute(40);
            // Connecting and waiting for a pooled connection are each capped at 15 s, and a read
            // that receives nothing at 30 s.
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(15000)
                    .setConnectionRequestTimeout(15000)
                    .setSocketTimeout(30000)
                    .build();
            client = HttpClients.custom().setConnectionManager(pool).setDefaultRequestConfig(config).build();
        }
        return client;
    }
}
