/*
 * Sends requests to the API host and a plain form endpoint, and downloads files, all through the
 * client from HttpClientProvider. postString compresses bodies over 1 KB with gzip, always
 * DES-encrypts them and marks compression in the isgzip-based header. readResponse reverses this:
 * it DES-decrypts the body, then gunzips it when the response carries isgzip-based 1. postStream
 * and postString both decode through readResponse, while postForm reads its reply as plain UTF-8.
 * downloadFile writes a GET body to a file through downloadWithRetry, which makes up to three
 * attempts and deletes the file if none succeeds.
 */
package cn.velnebex.aider.dotalegend.io.remote.download;

import cn.velnebex.aider.dotalegend.crash.CrashLogger;
import cn.velnebex.aider.dotalegend.io.file.FileStorage;
import cn.velnebex.aider.dotalegend.io.remote.ApiUriBuilder;
import cn.velnebex.aider.dotalegend.util.DesCipher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicNameValuePair;

public final class RemoteHttp {

    public static String postStream(String url, InputStream inputStream) throws Exception {
        // available() gives the byte count the stream reports right now, which is used as the
        // declared length.
        final InputStreamEntity e = new InputStreamEntity(inputStream, inputStream.available());
        e.setContentType("binary/octet-stream");
        e.setChunked(true);
        // InputStreamEntity is not repeatable, so BufferedHttpEntity reads the whole stream into
        // memory before sending; large streams are held in full.
        final BufferedHttpEntity entity = new BufferedHttpEntity(e);

        // url is a path appended to the API host, not a full address.
        String uri = new StringBuilder(ApiUriBuilder.getApiHost())
                .append(url).toString();
        HttpPost httpPost = new HttpPost(uri);
        httpPost.setEntity(entity);
        final HttpResponse response = HttpClientProvider.getClient().execute(httpPost);

        return RemoteHttp.readResponse(response);
    }

    public static String postString(String url, final String content) throws Exception {
        String uri = new StringBuilder(ApiUriBuilder.getApiHost())
                .append(url).toString();
        HttpPost httpPost = new HttpPost(uri);
        byte[] bytes = content.getBytes("UTF-8");
        // 先gzip,后des
        if (bytes.length > 1024) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPOutputStream gzipos = new GZIPOutputStream(baos);
            gzipos.write(bytes);
            gzipos.flush();
            // close() writes the gzip trailer; toByteArray before it would give an incomplete
            // stream.
            gzipos.close();
            bytes = baos.toByteArray();
            httpPost.setHeader("isgzip-based", "1");
        } else {
            httpPost.setHeader("isgzip-based", "0");
        }
        // Encryption comes after compression, so readResponse must decrypt before it gunzips.
        bytes = DesCipher.getInstance().encrypt(bytes);

        final ByteArrayEntity e = new ByteArrayEntity(bytes);
        e.setContentType("application/octet-stream");
        httpPost.setEntity(e);

        final HttpResponse response = HttpClientProvider.getClient().execute(httpPost);
        try {
            // Releases the request entity once the call returns; a failure here is ignored so the
            // response is still read.
            e.consumeContent();
        } catch (IOException ignore) {
        }
        // Returns null for a non-200 status, an empty body or any decode failure.
        return RemoteHttp.readResponse(response);
    }

    /**
     * Unlike the other posts, url is used as the full address, and the reply is not decrypted.
     */
    public static String postForm(String url, HashMap<String, String> postHeaders) throws Exception {
        HttpPost httpPost = new HttpPost(url);
        final List<BasicNameValuePair> nameVals = new ArrayList<BasicNameValuePair>();
        for (String key : postHeaders.keySet()) {
            // Each value keeps only the text after its first '='. "token=abc" becomes "abc" and
            // "a=b=c" becomes "b=c". With no '=' the index is -1, so substring(0) keeps the whole
            // value.
            final int idx = postHeaders.get(key).indexOf('=');
            String value = postHeaders.get(key).substring(idx + 1);
            // The same pair is sent both as a request header and as a form field.
            httpPost.setHeader(key, value);
            nameVals.add(new BasicNameValuePair(key, value));
        }
        httpPost.setEntity(new UrlEncodedFormEntity(nameVals, "UTF-8"));

        final HttpResponse response = HttpClientProvider.getClient().execute(httpPost);
        if (null != response && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            final HttpEntity responseEntity = response.getEntity();
            final InputStream inputStream = responseEntity.getContent();
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final byte[] buf = new byte[4096];
            int len;
            while ((len = inputStream.read(buf)) != -1) {
                if (len > 0) {
                    bos.write(buf, 0, len);
                }
            }
            // An empty 200 body falls through to return null.
            if (bos.size() > 0) {
                return new String(bos.toByteArray(), "UTF-8");
            }
        } else {
            final int statusCode = response.getStatusLine().getStatusCode();
            new StringBuilder("response code not correct").append(
                    "-------------->").append(statusCode);
            // an unread body would keep its pooled connection
            if (response.getEntity() != null) {
                response.getEntity().consumeContent();
            }
        }
        return null;
    }

    /**
     * Reads only 200 responses and gives null for any other outcome, logging exceptions through
     * CrashLogger instead of throwing them.
     */
    private static String readResponse(HttpResponse response) throws IOException {
        HttpEntity responseEntity = null;
        try {
            if (null != response && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                responseEntity = response.getEntity();

                // The last isgzip-based header decides; a missing header or any value other than
                // "1" means no gunzip.
                Header isgzipHeader = response.getLastHeader("isgzip-based");
                boolean isgzip = false;
                if (isgzipHeader != null && "1".equals(isgzipHeader.getValue())) {
                    isgzip = true;
                }
                final InputStream inputStream = responseEntity.getContent();
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                final byte[] buf = new byte[4096];
                int len;
                while ((len = inputStream.read(buf)) != -1) {
                    if (len > 0) {
                        bos.write(buf, 0, len);
                    }
                }
                if (bos.size() > 0) {
                    byte[] raw = bos.toByteArray();
                    // Every non-empty body is decrypted, whether or not it was compressed.
                    raw = DesCipher.getInstance().decrypt(raw);
                    if (isgzip) {
                        raw = gunzip(raw);
                    }
                    return new String(raw, "UTF-8");
                }
            }
        } catch (final Exception e) {
            CrashLogger.logError("get string from response error:" + e.getMessage());
        } finally {
            // Consuming the entity in finally releases the connection on success, on an empty body
            // and after an exception.
            if (responseEntity != null) {
                try {
                    responseEntity.consumeContent();
                } catch (IOException ignore) {
                }
            }
        }
        return null;
    }

    /**
     * If the file cannot be opened, out stays null, downloadWithRetry returns false at once and
     * the file is deleted.
     */
    public static boolean downloadFile(String url, File dstFile) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dstFile);
        } catch (Exception ignore) {
        }
        // Three attempts in all; the stream is closed by downloadWithRetry.
        boolean result = RemoteHttp.downloadWithRetry(url, out, 3);
        if (!result){
            FileStorage.deleteFile(dstFile);
        }
        return result;
    }

    private static boolean downloadWithRetry(String url, FileOutputStream out, int retry) {
        boolean result = false;
        if (out != null) {
            // With retry 3 the pre-decrement gives the values 2, 1 and 0, so the loop runs three
            // times.
            while (--retry >= 0) {
                InputStream inputStream = null;
                HttpEntity httpEntity = null;
                final HttpGet httpGet;
                try {
                    httpGet = new HttpGet(URI.create(url));
                    final HttpResponse response = HttpClientProvider.getClient().execute(httpGet);
                    // A non-200 reply does not break the loop, so it uses up one attempt just as
                    // an exception does.
                    if (null != response && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        httpEntity = response.getEntity();
                        inputStream = httpEntity.getContent();
                        int bytesRead;
                        final byte[] buf = new byte[8192];
                        final Header header = response.getFirstHeader("Content-Length");
                        final String size = null == header ? null : header.getValue();
                        if (null != size) {
                            Integer.parseInt(size);
                        }
                        // a retry writes the file from its start again
                        out.getChannel().truncate(0);
                        while ((bytesRead = inputStream.read(buf)) != -1) {
                            out.write(buf, 0, bytesRead);
                        }
                        result = true;
                        new StringBuilder("download file(")
                                .append(url).append(") success");
                        // Leaving the loop on the first full copy keeps the remaining attempts
                        // unused.
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ignore) {
                        }
                    }
                    if (httpEntity != null) {
                        try {
                            httpEntity.consumeContent();
                        } catch (IOException ignore) {
                        }
                    }
                }
            } // while
            // closed only after the last attempt, so that a retry can still write
            try {
                out.close();
            } catch (IOException ignore) {
            }
            if (!result){
                new StringBuilder("download file(")
                        .append(url).append(") failed");
            }
        }
        return result;
    }

    /**
     * Inflates a whole gzip byte array in memory; a malformed stream throws IOException to
     * readResponse.
     */
    private static byte[] gunzip(byte[] msg) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(msg);
        GZIPInputStream in = new GZIPInputStream(bis);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) != -1)
            if (len > 0)
                bos.write(buf, 0, len);
        in.close();
        return bos.toByteArray();
    }

}
