/*
 * Sends HTTP requests through HttpURLConnection and schedules them, with retries, on a delayed
 * dispatcher. enqueue checks the callback, request and URL, then passes a RetryTask to the
 * dispatcher with a delay that depends on the attempt number. The static helpers build a
 * connection, write the body and read the reply, in that order, because HttpURLConnection settings
 * must be made before getOutputStream or getInputStream opens the connection. Timeouts, retry
 * limits, the logger and the dispatcher come from inherited fields.
 */
package com.igaworks.adbrix.internal.network;

import android.net.TrafficStats;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.core.callback.NetworkRequestListener;
import com.igaworks.adbrix.internal.core.request.Request;
import com.igaworks.adbrix.internal.body.RequestBody;
import com.igaworks.adbrix.internal.http.TlsSocketFactory;
import com.igaworks.adbrix.internal.http.HttpResponse;
import com.igaworks.adbrix.internal.dispatch.DelayedExecutor;
import com.igaworks.adbrix.internal.dispatch.DelayedTask;
import com.igaworks.adbrix.internal.dispatch.Dispatcher;
import com.igaworks.adbrix.internal.util.Encoder;
import com.igaworks.adbrix.internal.util.IoUtils;
import com.igaworks.adbrix.internal.util.StringUtils;
import com.igaworks.adbrix.throwables.InvalidParameterException;
import com.igaworks.adbrix.throwables.NetworkErrorException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class HttpV1Client extends HttpClientBase {
    public HttpV1Client(final Dispatcher dispatcher, final NetworkRequestListener networkRequestListener) {
        super(dispatcher, networkRequestListener);
    }

    /**
     * Opens a connection for the request's URL and sets up TLS, streaming, timeouts, method and
     * traffic tagging. It does not connect yet, so the caller can still write a body. Any TLS
     * setup failure is logged and the platform's default socket factory stays in place.
     */
    public static HttpURLConnection createConnection(final HttpV1Client httpV1Client, final Request request) throws IOException {
        final String url = request.getUrl();
        URL parsedUrl;
        try {
            parsedUrl = new URL(url);
        }
        catch (MalformedURLException e) {
            // Both failures are rethrown as plain IOException, so callers only need to handle the
            // declared type.
            throw new IOException(e.getMessage(), e.getCause());
        }
        HttpURLConnection httpURLConnection;
        try {
            httpURLConnection = (HttpURLConnection)parsedUrl.openConnection();
        }
        catch (IOException e) {
            throw new IOException(e.getMessage(), e.getCause());
        }
        // The prefix check is case-sensitive, so a URL starting with an uppercase scheme skips
        // this block and keeps the default socket factory.
        if (url.startsWith("https")) {
            final HttpsURLConnection httpsURLConnection = (HttpsURLConnection)httpURLConnection;
            TrustManagerFactory trustManagerFactory = null;
            try {
                trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default CA store.
                trustManagerFactory.init((KeyStore)null);
            }
            catch (NoSuchAlgorithmException e) {
                Adbrix.getInstance().getLogger().e("HttpV1ConnectionProvider", e, true);
            }
            catch (KeyStoreException e) {
                Adbrix.getInstance().getLogger().e("HttpV1ConnectionProvider", e, true);
            }
            TrustManager[] managers;
            if (trustManagerFactory == null) {
                Adbrix.getInstance().getLogger().e("HttpV1ConnectionProvider", "trustManagerFactory is null", true);
                managers = null;
            }
            else {
                final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                // Custom TLS is used only when the default setup yields exactly one trust manager
                // and it is an X509TrustManager. Any other shape drops back to the default
                // factory.
                if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                    Adbrix.getInstance().getLogger().e("HttpV1ConnectionProvider", "Unexpected default trust managers:" + Arrays.toString(trustManagers), true);
                    managers = null;
                }
                else {
                    managers = trustManagers;
                }
            }
            SSLSocketFactory sslSocketFactory = null;
            if (managers != null) {
                try {
                    sslSocketFactory = new TlsSocketFactory(managers, new SecureRandom());
                }
                catch (KeyManagementException e) {
                    Adbrix.getInstance().getLogger().e("HttpV1ConnectionProvider", e, true);
                }
                catch (NoSuchAlgorithmException e) {
                    Adbrix.getInstance().getLogger().e("HttpV1ConnectionProvider", e, true);
                }
            }
            // sslSocketFactory stays null if the algorithm lookup, the KeyStore init or the
            // TlsSocketFactory construction failed. In that case the connection is left unchanged
            // rather than aborted.
            if (sslSocketFactory != null) {
                httpsURLConnection.setSSLSocketFactory(sslSocketFactory);
            }
        }
        // A chunk length of 0 selects the default chunk size, so a body is streamed without a
        // Content-Length header.
        httpURLConnection.setChunkedStreamingMode(0);
        httpURLConnection.setReadTimeout(httpV1Client.readTimeout);
        httpURLConnection.setConnectTimeout(httpV1Client.connectTimeout);
        // The enum constant's name is used as the verb, so constants must match HTTP method names
        // such as GET or POST.
        httpURLConnection.setRequestMethod(request.getMethod().name());
        // Tags socket traffic from this thread for Android network statistics. The thread id is
        // narrowed to int.
        TrafficStats.setThreadStatsTag((int)Thread.currentThread().getId());
        return httpURLConnection;
    }

    /**
     * Sends the body only when it is non-null and its content is non-empty; otherwise no output
     * stream is opened. The encoded flag chooses Encoder output over the raw text. The body is
     * always written as UTF-8.
     */
    public static void writeRequestBody(final HttpV1Client httpV1Client, final HttpURLConnection httpURLConnection, final RequestBody requestBody) throws IOException {
        if (requestBody != null && !StringUtils.isEmpty(requestBody.json)) {
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            final OutputStream outputStream = httpURLConnection.getOutputStream();
            final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
            final BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);
            bufferedWriter.write(requestBody.encoded ? Encoder.encode(requestBody.json.toString()) : requestBody.json.toString());
            bufferedWriter.flush();
            // Closed outermost first, after the explicit flush has pushed the buffered text
            // through to the connection.
            IoUtils.close(bufferedWriter);
            IoUtils.close(outputStreamWriter);
            IoUtils.close(outputStream);
        }
    }

    /**
     * Builds an HttpResponse from the status code, URL, body text and trace id. Read failures are
     * logged instead of thrown, except failures while reading the body stream itself.
     */
    public static HttpResponse readResponse(final Request request, final HttpV1Client httpV1Client, final HttpURLConnection httpURLConnection) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = httpURLConnection.getInputStream();
        }
        catch (IOException e) {
            // HttpURLConnection throws from getInputStream for error statuses such as 404 or 500,
            // so the error stream is tried next to still capture the server's body.
            httpV1Client.logger.d("HttpV1Client", "Failed to get the inputStream for the connection, so use an ErrorStream.", false);
        }
        InputStream bodyStream = inputStream;
        if (inputStream == null) {
            try {
                bodyStream = httpURLConnection.getErrorStream();
            }
            catch (Exception e) {
                httpV1Client.logger.d("HttpV1Client", "Failed to get the errorStream for the connection", false);
            }
        }
        final StringBuilder sb = new StringBuilder();
        // When neither stream is available the body is the empty string.
        if (bodyStream != null) {
            InputStreamReader inputStreamReader = null;
            BufferedReader bufferedReader = null;
            try {
                inputStreamReader = new InputStreamReader(bodyStream);
                bufferedReader = new BufferedReader(inputStreamReader);
                while (true) {
                    final String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    // readLine strips line terminators and nothing is added back, so a body of
                    // "a\nb" becomes "ab".
                    sb.append(line);
                }
            }
            finally {
                IoUtils.close(bufferedReader);
                IoUtils.close(inputStreamReader);
                IoUtils.close(bodyStream);
            }
        }
        int responseCode;
        try {
            responseCode = httpURLConnection.getResponseCode();
        }
        catch (Exception e) {
            httpV1Client.logger.w("HttpV1Client", e, false);
            // -1 marks an unknown status. The body read above may still be present.
            responseCode = -1;
        }
        return new HttpResponse(responseCode, request.getUrl(), sb.toString(), request.getTraceId());
    }

    /**
     * retryCount is the number of attempts already made. Every failure path reports through
     * requestCallback.onResponse with code -1 instead of throwing.
     */
    public final void enqueue(final Request request, final RequestCallback requestCallback, final int retryCount) {
        // Without a callback there is nowhere to report, so the call only logs and returns.
        if (requestCallback == null) {
            this.logger.e("HttpV1Client", "callback is null", false);
            return;
        }
        if (request == null) {
            // The null request is passed on as is to both the callback and createErrorResponse.
            requestCallback.onResponse(request, createErrorResponse(-1, new NullPointerException(), "request is null", request));
            return;
        }
        if (StringUtils.isEmpty(request.getUrl())) {
            requestCallback.onResponse(request, createErrorResponse(-1, new InvalidParameterException(), "url is null or empty", request));
            return;
        }
        long delay;
        // The first attempt runs immediately, and each later attempt waits the inherited
        // retryDelay.
        if (retryCount == 0) {
            delay = 0L;
        }
        else {
            delay = this.retryDelay;
        }
        // With maxRetry 3, counts 0, 1 and 2 are scheduled and count 3 ends with the error
        // response. A maxRetry of 0 or less rejects even the first attempt.
        if (retryCount >= this.maxRetry) {
            requestCallback.onResponse(request, createErrorResponse(-1, new NetworkErrorException(), "The request was retried but was not successful.", request));
            return;
        }
        final DelayedTask delayedTask = new DelayedTask(new RetryTask(this, request, requestCallback, retryCount));
        // The cast assumes the dispatcher passed to the constructor is a DelayedExecutor.
        // Scheduling is done while holding the executor's monitor.
        final DelayedExecutor dispatcher = (DelayedExecutor) this.dispatcher;
        synchronized (dispatcher) {
            dispatcher.schedule(delayedTask, delay);
        }
    }
}
