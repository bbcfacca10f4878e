/*
 * Wraps Android connectivity queries and one-shot HTTP calls made with the Apache HttpClient.
 * Every request method builds its own DefaultHttpClient with a 10 s socket timeout and shuts its
 * connection manager down in finally, so calls share no client state. Response bodies go through
 * one of three readers: entity2ByteArray buffers bytes in memory, entity2File streams into a temp
 * file and then copies it to the target, and entity2String un-gzips and decodes text. The
 * string-returning calls pass the elapsed time of a 200 response with a body, or -1 on a timeout,
 * to AppLog.onApiSample. The connectivity helpers swallow exceptions and return their default.
 */
package com.ss.android.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.ss.android.common.applog.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EntityUtils;

public class NetworkUtils {

    /**
     * Log tag passed to every Logger call in this class.
     */
    static final String TAG = "NetworkUtils";

    /**
     * Selects how executePost compresses a byte body; the numbers kept in nativeInt are not read
     * in this class.
     */
    public static enum CompressType {
        NONE(0),
        GZIP(1),
        DEFLATER(2);

        /**
         * Numeric code fixed per constant by the constructor.
         */
        final int nativeInt;

        private CompressType(int ni) {
            nativeInt = ni;
        }
    }

    /**
     * Result of getNetworkType, ordered from no connection to Wi-Fi; getValue exposes the numeric
     * code.
     */
    public static enum NetworkType {
        NONE(0),
        MOBILE(1),
        MOBILE_2G(2),
        MOBILE_3G(3),
        WIFI(4);
        final int nativeInt;

        private NetworkType(int ni) {
            nativeInt = ni;
        }

        public int getValue() {
            return nativeInt;
        }
    }

    /**
     * Socket read timeout in milliseconds, used by every request method.
     */
    static final int IO_TIMEOUT = 10000;
    /**
     * Connect timeout in milliseconds; the file-writing downloadFile uses IO_TIMEOUT for
     * connecting instead.
     */
    static final int CONNECT_TIMEOUT = 15000;

    static final boolean USE_PROXY = false;

    /**
     * Returns true only when an active network exists, is available and is of Wi-Fi type; a
     * missing service or any exception yields false.
     */
    public static boolean isWifi(Context context) {
        boolean result = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isAvailable()) {
                result = ConnectivityManager.TYPE_WIFI == info.getType() ? true : false;
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Returns true when there is an available active network of any type; any exception during the
     * lookup yields false.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean result = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isAvailable())
                result = true;
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Returns the MAC address reported by the Wi-Fi service, or null when there is no connection
     * info or the lookup throws.
     */
    public static String getMacAddress(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            if (info != null)
                return info.getMacAddress();
            return null;
        } catch (Exception ex) {
        }
        return null;
    }

    public static NetworkType getNetworkType(Context context) {
        // MOBILE is the fallback: it is returned for non-Wi-Fi, non-mobile network types, for
        // mobile subtypes outside the 3G list, and when an exception is thrown.
        NetworkType result = NetworkType.MOBILE;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // An absent or unavailable active network is the only path that yields NONE.
            if (info != null && info.isAvailable()) {
                int type = info.getType();
                if (ConnectivityManager.TYPE_WIFI == type) {
                    result = NetworkType.WIFI;
                } else if (type == ConnectivityManager.TYPE_MOBILE) {
                    // For a mobile connection, the telephony radio type decides whether the result
                    // is raised to MOBILE_3G.
                    TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                    int tt = tm.getNetworkType();
                    // The listed UMTS, HSPA, EV-DO and eHRPD radio types map to MOBILE_3G; any
                    // other value, such as an LTE or unknown type, falls through and leaves
                    // MOBILE.
                    switch (tt) {
                    case TelephonyManager.NETWORK_TYPE_UMTS:          //3
                    case TelephonyManager.NETWORK_TYPE_HSDPA:         //8
                    case TelephonyManager.NETWORK_TYPE_HSUPA:         //9
                    case TelephonyManager.NETWORK_TYPE_HSPA:          //10
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:        //5
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:        //6
                    case TelephonyManager.NETWORK_TYPE_HSPAP:         //15
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:        //12
                    case TelephonyManager.NETWORK_TYPE_EHRPD:         //14
                        result = NetworkType.MOBILE_3G;
                        break;
                    }
                }
            } else {
                result = NetworkType.NONE;
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Fetches url into memory and returns the body bytes, or null for a non-200 status, an empty
     * entity or a body over maxBytes; network errors propagate to the caller.
     */
    public static byte[] downloadFile(int maxBytes, String url) throws Exception {
        byte[] result = null;
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(params, IO_TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
        // Redirects are followed here, so a 3xx answer is resolved before the 200 check.
        HttpClientParams.setRedirecting(params, true);

        DefaultHttpClient client = new DefaultHttpClient(params);

        try {
            HttpGet request = new HttpGet(url);
            HttpResponse response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    result = entity2ByteArray(maxBytes, entity);
                }
            }
        } finally {
            try {
                // Shutting down releases the connection even when execute or the body read threw;
                // errors from the shutdown itself are ignored so they cannot hide the original
                // exception.
                client.getConnectionManager().shutdown();
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * Reads the whole entity into a byte array, enforcing maxBytes both on the declared length and
     * on the bytes actually read, and always closes the content stream.
     */
    private static byte[] entity2ByteArray(int maxBytes, HttpEntity entity) throws IOException {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        byte[] result = null;
        InputStream instream = entity.getContent();
        if (instream != null) {
            try {
                // A declared length above the int range cannot size the buffer, so the body is
                // skipped and null is returned.
                if (entity.getContentLength() > Integer.MAX_VALUE) {
                    Logger.w(TAG, "HTTP entity too large to be buffered in memory");
                } else {
                    int i = (int)entity.getContentLength();
                    // A negative length means the server sent none, so 4096 is only an initial
                    // capacity; a declared length above maxBytes returns null before reading
                    // anything.
                    if (i < 0) {
                        i = 4096;
                    } else if (i > maxBytes) {
                        Logger.w(TAG, "entity length exceed given maxLength: " + maxBytes + " " + i);
                        return null;
                    }
                    // ByteArrayBuffer grows as needed, so the initial capacity is a hint, not a
                    // cap.
                    ByteArrayBuffer buffer = new ByteArrayBuffer(i);
                    byte[] tmp = new byte[4096];
                    int l;
                    int total = 0;
                    while ((l = instream.read(tmp)) != -1) {
                        buffer.append(tmp, 0, l);
                        total += l;
                        // The running total is rechecked per chunk because the declared length may
                        // be missing or wrong; with maxBytes 5000, a second 4096-byte read brings
                        // total to 8192 and returns null.
                        if (total > maxBytes) {
                            Logger.w(TAG, "entity length did exceed given maxLength");
                            return null;
                        }
                    }
                    result = buffer.toByteArray();
                }
            } finally {
                instream.close();
            }
        }
        return result;
    }

    /**
     * Downloads url into localPath/fileName, reporting progress through publisher and honouring
     * cancellation through info; returns false when cancelled or over the limit and throws
     * HttpResponseException for any non-200 status.
     */
    public static boolean downloadFile(int maxBytes, String url, String localPath,
            String fileName, IDownloadPublisher<String> publisher, TaskInfo info) throws Exception {
        boolean result = false;
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(params, IO_TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(params, IO_TIMEOUT);
        HttpClientParams.setRedirecting(params, true);

        DefaultHttpClient client = new DefaultHttpClient(params);

        try {
            HttpGet request = new HttpGet(url);
            HttpResponse response = client.execute(request);
            // Cancellation is checked once the response headers arrive, so a task cancelled during
            // connect skips reading the body.
            if (null != info && info.isCanceled())
                return false;
            int statusCode = response.getStatusLine().getStatusCode();
            // Unlike the in-memory downloadFile, a non-200 status is turned into an exception
            // carrying the status code and reason phrase.
            if (statusCode != HttpStatus.SC_OK) {
                String statusLine = response.getStatusLine().getReasonPhrase();
                throw new HttpResponseException(statusCode, statusLine);
            }
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                result = entity2File(maxBytes, entity, localPath, fileName, publisher, info);
            }
        } finally {
            try {
                client.getConnectionManager().shutdown();
            } catch (Throwable e) {
            }
        }
        return result;
    }

    /**
     * Streams the entity into a temp file in localPath, then copies it to the final file, so the
     * target file is only created after the whole body arrived within the limits; the finally
     * block closes every stream and deletes any temp file left behind.
     */
    static boolean entity2File(int maxBytes, HttpEntity entity, String localPath,
            String fileName, IDownloadPublisher<String> publisher, TaskInfo info) throws Exception {

        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        boolean result = false;
        InputStream instream = entity.getContent();
        if (instream != null) {
            OutputStream os = null;
            RandomAccessFile rf = null;
            File tmpFile = null;
            try {
                // Returning here still passes through finally, which closes the content stream.
                if (entity.getContentLength() > Integer.MAX_VALUE) {
                    Logger.w(TAG, "HTTP entity too large to be buffered in memory");
                    return false;
                }

                int fileLength = (int)entity.getContentLength();
                // An unknown length becomes 4096 and is used only as the progress denominator; a
                // maxBytes of zero or less disables the size limit, both here and in the read
                // loop.
                if (fileLength < 0) {
                    fileLength = 4096;
                } else if (maxBytes > 0 && fileLength > maxBytes) {
                    Logger.w(TAG, "entity length exceed given maxLength");
                    return false;
                }

                // The directory must exist before createTempFile is asked to place the temp file
                // in it.
                File dir = new File(localPath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // download into a temp file first, then copy to the target file
                tmpFile = File.createTempFile("tempimage", ".tmp", new File(localPath));
                if (tmpFile == null) {
                    return false;
                }
                // Opening in rw mode and truncating to zero leaves an empty file for sequential
                // writes and the later read-back.
                rf = new RandomAccessFile(tmpFile, "rw");
                rf.setLength(0);

                byte[] buff = new byte[4096];
                int l;
                int total = 0;
                long updateTime = 0, now = 0;

                while ((l = instream.read(buff)) != -1) {
                    // Cancellation is checked after each chunk; the early return lets finally
                    // close the streams and delete the partial temp file.
                    if (null != info && info.isCanceled()) {
                        Logger.v(TAG, "download file canceled");
                        return false;
                    }
                    total += l;
                    if (maxBytes > 0 && total > maxBytes) {
                        Logger.w(TAG, "entity length did exceed given maxLength");
                        return false;
                    }
                    rf.write(buff, 0, l);
                    if (null != publisher) {
                        now = System.currentTimeMillis();
                        // Progress is published at most every 500 ms; updateTime starting at 0
                        // makes the first chunk publish immediately.
                        if (now - updateTime >= 500) {
                            updateTime = now;
                            // The long multiply keeps total*100 from overflowing; with fileLength
                            // 10000 and total 4096 progress is 40, and once total passes the
                            // declared or 4096 default length it shows a fixed 80.
                            int progress = (fileLength >= total) ? (int) (total * 100L / fileLength) : 80;
                            // Capped at 99, so a full download never reports 100 from this loop.
                            if (progress >= 99)
                                progress = 99;
                            publisher.publishProgress(progress, fileName);
                        }
                    }
                }
                // The network stream is closed and nulled before the copy so finally does not
                // close it a second time.
                instream.close();
                instream = null;
                // An empty body creates no target file yet still returns true.
                if (total > 0) {
                    rf.seek(0);
                    os = new FileOutputStream(new File(localPath, fileName));
                    int count;
                    while ((count = rf.read(buff)) != -1) {
                        os.write(buff, 0, count);
                    }
                    os.close();
                    os = null;
                }
                // Nulling rf and tmpFile marks them handled, so finally skips closing or deleting
                // them again.
                rf.close();
                rf = null;
                tmpFile.delete();
                tmpFile = null;
                result = true;
            } finally {
                // Each close or delete is wrapped on its own so one failure does not stop the
                // others; errors are only logged because the result is already decided.
                if (instream != null) {
                    try {
                        instream.close();
                    } catch (Exception e) {
                        Logger.d(TAG, "close instream exception " + e);
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception e) {
                        Logger.d(TAG, "close outstream exception " + e);
                    }
                }
                if (rf != null) {
                    try {
                        rf.close();
                    } catch (Exception e) {
                        Logger.d(TAG, "close random file exception " + e);
                    }
                }
                if (tmpFile != null) {
                    try {
                        tmpFile.delete();
                    } catch (Exception e) {
                        Logger.d(TAG, "delete temp file exception " + e);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Records a timeout sample of -1 for url; other exception types, an empty url or a null
     * exception record nothing.
     */
    private static void handleApiError(String url, Exception ex) {
        if (StringUtils.isEmpty(url) || ex == null) {
            return;
        }
        // Socket read timeouts and connect timeouts are treated alike.
        if (ex instanceof SocketTimeoutException || ex instanceof ConnectTimeoutException) {
            AppLog.onApiSample(url, -1L);
        }
    }

    /**
     * Records the elapsed milliseconds for url; a time of zero or less is dropped, so a call
     * measured at 0 ms leaves no sample.
     */
    private static void handleApiOk(String url, long time) {
        if (StringUtils.isEmpty(url)) {
            return;
        }
        if (time > 0)
            AppLog.onApiSample(url, time);
    }

    /**
     * Sends a GET and returns the decoded body, or null for a null url, a non-200 status, no
     * entity or a body over the limit; exceptions are sampled and rethrown.
     */
    public static String executeGet(int maxLength, String url) throws Exception {
        if (null == url) return null;
        String result = null;
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(params, IO_TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
        HttpClientParams.setRedirecting(params, true);

        DefaultHttpClient client = new DefaultHttpClient(params);

        long startTime = System.currentTimeMillis();
        try {
            HttpGet request = new HttpGet(url);
            // Asking for gzip is matched by entity2String, which unwraps the stream when the
            // response declares gzip Content-Encoding.
            request.addHeader("Accept-Encoding", "gzip");

            HttpResponse response = client.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    result = entity2String(maxLength, entity, "UTF-8");
                    // Elapsed time spans connect, transfer and decoding, since it is taken after
                    // entity2String returns.
                    long spendTime = System.currentTimeMillis() - startTime;
                    handleApiOk(url, spendTime);
                }
            } else {
                Logger.d(TAG, "get error: " + statusCode + " " + url);
            }
        } catch (Exception ex) {
            // The timeout sample is recorded before rethrowing, so the caller still sees the
            // original exception.
            handleApiError(url, ex);
            throw ex;
        } finally {
            try {
                client.getConnectionManager().shutdown();
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * Posts postParams as a UTF-8 URL-encoded form and returns the body like executeGet.
     */
    public static String executePost(int maxLength, String url, List<BasicNameValuePair> postParams)
            throws Exception {
        String result = null;
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(params, IO_TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
        // Redirects are disabled for posts, so a 3xx reply is handled as a non-200 status and
        // yields null.
        HttpClientParams.setRedirecting(params, false);

        DefaultHttpClient client = new DefaultHttpClient(params);
        long startTime = System.currentTimeMillis();
        try {
            HttpPost request = new HttpPost(url);
            request.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));

            HttpResponse response = client.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    result = entity2String(maxLength, entity, "UTF-8");
                    long spendTime = System.currentTimeMillis() - startTime;
                    handleApiOk(url, spendTime);
                }
            } else {
                Logger.d(TAG, "post error: " + statusCode + " " + url);
            }
        } catch (Exception ex) {
            handleApiError(url, ex);
            throw ex;
        } finally {
            try {
                client.getConnectionManager().shutdown();
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * Posts raw bytes, optionally compressed, with an optional Content-Type header, and returns
     * the body like executeGet.
     */
    public static String executePost(int maxLength, String url, byte[] postData,
            CompressType compressType, String content_type) throws Exception {
        // A null body is sent as an empty one.
        if (null == postData) {
            postData = new byte[0];
        }
        int len = postData.length;
        byte[] data = postData;
        String content_encoding = null;
        // Bodies of 128 bytes or less are sent uncompressed with no Content-Encoding header,
        // whatever compressType says; a 100-byte body goes out as is.
        if (CompressType.GZIP == compressType && len > 128) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);
            GZIPOutputStream zos = new GZIPOutputStream(bos);
            try {
                zos.write(postData);
            } catch (Throwable tr) {
                Logger.w(TAG, "compress with gzip exception: " + tr);
                return null;
            } finally {
                // Closing the gzip stream writes its trailer, so bos holds a complete gzip member
                // only after this close and before toByteArray is called.
                zos.close();
            }
            data = bos.toByteArray();
            content_encoding = "gzip";
        } else if (CompressType.DEFLATER == compressType && len > 128) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);
            // finish is called before the loop so deflate runs to completion, and end releases the
            // deflater's native resources once the output is drained.
            Deflater deflater = new Deflater();
            deflater.setInput(postData);
            deflater.finish();
            byte[] buf = new byte[8192];
            while (!deflater.finished()) {
                int n = deflater.deflate(buf);
                bos.write(buf, 0, n);
            }
            deflater.end();
            data = bos.toByteArray();
            content_encoding = "deflate";
        }
        String result = null;
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(params, IO_TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
        HttpClientParams.setRedirecting(params, false);

        DefaultHttpClient client = new DefaultHttpClient(params);
        long startTime = System.currentTimeMillis();
        try {

            HttpPost request = new HttpPost(url);
            // The header tells the server which scheme was applied and is set only when
            // compression happened.
            if (content_encoding != null) {
                request.setHeader("Content-Encoding", content_encoding);
            }
            if (content_type != null && content_type.length() > 0) {
                request.setHeader("Content-Type", content_type);
            }
            // ByteArrayEntity sends data at its exact length, compressed or not.
            request.setEntity(new ByteArrayEntity(data));

            HttpResponse response = client.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    result = entity2String(maxLength, entity, "UTF-8");
                    long spendTime = System.currentTimeMillis() - startTime;
                    handleApiOk(url, spendTime);
                }
            } else {
                Logger.d(TAG, "post data error: " + statusCode + " " + url);
            }
        } catch (Exception ex) {
            handleApiError(url, ex);
            throw ex;
        } finally {
            try {
                client.getConnectionManager().shutdown();
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * Decodes the entity to text, unwrapping gzip when declared and choosing the charset from the
     * entity, then defaultEncoding, then UTF-8; returns null when a limit is exceeded or the
     * declared length is beyond int range.
     */
    private static String entity2String(int maxLength, HttpEntity entity,
            String defaultEncoding) throws IOException {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        String result = null;
        InputStream in = entity.getContent();
        if (in != null) {
            InputStream instream = in;
            // Only a Content-Encoding value equal to gzip, ignoring case, is unwrapped; other
            // encodings are read as sent.
            Header headerEncoding = entity.getContentEncoding();
            if (headerEncoding != null) {
                String ce = headerEncoding.getValue();
                if ("gzip".equalsIgnoreCase(ce)) {
                    instream = new GZIPInputStream(in);
                    Logger.v(TAG, "get gzip response");
                }
            }
            try {
                if (entity.getContentLength() > Integer.MAX_VALUE) {
                    Logger.w(TAG, "HTTP entity too large to be buffered in memory");
                } else {
                    // The declared byte length is checked against three times maxLength; with
                    // maxLength 1000, a declared 3500 returns null before reading, and maxLength
                    // of zero or less disables the check.
                    int i = (int)entity.getContentLength();
                    if (i < 0) {
                        i = 4096;
                    } else if (maxLength > 0 && i > maxLength * 3) {
                        Logger.w(TAG, "entity length exceed given maxLength");
                        return null;
                    }
                    // The charset from the Content-Type header wins over the caller's default.
                    String charset = EntityUtils.getContentCharSet(entity);
                    if (charset == null) {
                        charset = defaultEncoding;
                    }
                    if (charset == null) {
                        charset = "UTF-8";
                    }
                    Reader reader = new InputStreamReader(instream, charset);
                    // An unknown length falls back to 4096; the length is only an initial capacity
                    // since the buffer grows.
                    CharArrayBuffer buffer = new CharArrayBuffer(i);
                    char[] tmp = new char[1024];
                    int l;
                    int total = 0;
                    while ((l = reader.read(tmp)) != -1) {
                        buffer.append(tmp, 0, l);
                        total += l;
                        // Here the same three-times limit counts decoded characters, which catches
                        // gzip bodies whose declared length is small but whose text is large.
                        if (maxLength > 0 && total > maxLength * 3) {
                            Logger.w(TAG, "entity length did exceed given maxLength");
                            return null;
                        }
                    }
                    result = buffer.toString();
                }
            } finally {
                // Closing instream also closes the gzip wrapper's underlying stream, and it runs
                // on every path, including the early returns.
                instream.close();
            }
        }
        return result;
    }
}
