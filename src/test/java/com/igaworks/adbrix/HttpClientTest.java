/*
 * Tests HttpV1Client against a local HttpServer: the body it posts, retries on 5xx answers up to a
 * limit, no retry on 4xx, an unreachable server and a missing URL. serve scripts the status of
 * each answer, records every request body and points the adbrix.server.url property at the server.
 * send builds an events request, enqueues it with a 10 ms retry delay and blocks until the
 * callback completes the future, while the listener records each status the client reports.
 */
package com.igaworks.adbrix;

import static org.junit.Assert.*;

import com.igaworks.adbrix.internal.core.callback.NetworkRequestListener;
import com.igaworks.adbrix.internal.core.request.Request;
import com.igaworks.adbrix.internal.http.HttpResponse;
import com.igaworks.adbrix.internal.network.HttpV1Client;
import com.igaworks.adbrix.internal.network.RequestCallback;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private HttpServer server;
    private final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
    private final List<Integer> heard = Collections.synchronizedList(new ArrayList<Integer>());

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    /** A server that answers each request with the next of the given statuses. */
    private void serve(Integer... statuses) throws Exception {
        // Statuses are used in order and each request takes the next one; once the list is empty
        // every request gets 200. With serve(500, 503, 200) the answers are 500, then 503, then
        // 200.
        final LinkedList<Integer> answers = new LinkedList<>(Arrays.asList(statuses));
        // Port 0 lets the system pick a free port on the loopback address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "{\"ok\": true}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answers.isEmpty() ? 200 : answers.poll(), answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // The client reads its base URL from this property, so it must be set before send.
        System.setProperty("adbrix.server.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    private HttpResponse send() throws Exception {
        Request request = new Request() {
            @Override
            public String getPath() {
                return "events";
            }
        };
        request.getBody().json = new JSONObject().put("name", "caf\u00e9");
        request.getBody().encoded = true;
        final CompletableFuture<HttpResponse> answer = new CompletableFuture<>();
        HttpV1Client client = new HttpV1Client(Adbrix.getInstance().getExecutor(), new NetworkRequestListener() {
            @Override
            public void onRequestFinished(String url, int statusCode, String body) {
                heard.add(statusCode);
            }
        });
        // A short retry delay keeps the retry tests fast.
        client.retryDelay = 10L;
        client.enqueue(request, new RequestCallback() {
            @Override
            public void onResponse(Request request, HttpResponse response) {
                answer.complete(response);
            }
        }, 0);
        // The 20 s bound turns a callback that never comes into a failure instead of a hung test.
        return answer.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void aRequestIsPostedInItsEncodedFormAndAnswered() throws Exception {
        serve(200);
        HttpResponse response = send();
        assertTrue(response.isSuccess());
        assertEquals("{\"ok\": true}", response.body);
        assertEquals(Arrays.asList("{\"name\":\"caf\\u00e9\"}"), bodies);
        // The listener hears the single status 200.
        assertEquals(Arrays.asList(200), heard);
    }

    @Test
    public void serverErrorsAreRetriedUntilAnAnswerComes() throws Exception {
        serve(500, 503, 200);
        assertEquals(200, send().code);
        // Two 5xx answers then 200 take three posts of the same body.
        assertEquals(3, bodies.size());
    }

    @Test
    public void serverErrorsBeyondTheRetryLimitEndInAnErrorResponse() throws Exception {
        // Four statuses are scripted, but after three 500 answers the client gives up, so the
        // final 200 is never used.
        serve(500, 500, 500, 200);
        HttpResponse response = send();
        assertEquals(-1, response.code);
        assertEquals(3, bodies.size());
        // The listener hears each of the three 500 answers and then the -1 of the error response.
        assertEquals(Arrays.asList(500, 500, 500, -1), heard);
    }

    @Test
    public void aClientErrorIsAnsweredWithoutRetry() throws Exception {
        serve(400);
        assertEquals(400, send().code);
        // A 400 answer is returned after a single post.
        assertEquals(1, bodies.size());
    }

    @Test
    public void anUnreachableServerIsRetriedThenReportedAsAnError() throws Exception {
        // With no scripted statuses and the server stopped, the URL points at a closed port.
        serve();
        server.stop(0);
        HttpResponse response = send();
        assertEquals(-1, response.code);
        assertEquals("The request was retried but was not successful.", response.body);
    }

    @Test
    public void aMissingUrlIsAnsweredAtOnce() throws Exception {
        // Without the property the client has no URL and answers -1 without sending anything.
        System.clearProperty("adbrix.server.url");
        HttpResponse response = send();
        assertEquals(-1, response.code);
        assertEquals("url is null or empty", response.body);
    }
}
