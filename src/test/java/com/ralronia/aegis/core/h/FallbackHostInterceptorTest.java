/*
 * Tests FallbackHostInterceptor against a local MockWebServer. The client's DNS fails every
 * .invalid name, so host failures can be staged without a network. Each test builds its client
 * through client(), which appends every URL the interceptor reports as failed to failedUrls, and
 * reads each result through get() as "code body". The server answers the queued MockResponses in
 * order, so the queue decides which attempt gets which answer.
 */
package com.ralronia.aegis.core.h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Test;

public class FallbackHostInterceptorTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * JUnit makes a new test instance for each test method, so failedUrls and the server start
     * fresh for every test.
     */
    private final List<String> failedUrls = new ArrayList<>();

    /**
     * Shuts the server down after each test, which frees its port.
     */
    @After
    public void stop() throws IOException {
        server.shutdown();
    }

    private OkHttpClient client(List<String> fallbackHosts) {
        // Names under .invalid never resolve; everything else is looked up as usual.
        Dns dns = host -> {
            if (host.endsWith(".invalid")) throw new UnknownHostException(host);
            return Dns.SYSTEM.lookup(host);
        };
        // retryOnConnectionFailure(false) turns off OkHttp's own silent retry of a broken
        // connection. That way every extra attempt the server sees comes from
        // FallbackHostInterceptor.
        return new OkHttpClient.Builder().dns(dns).retryOnConnectionFailure(false)
                .addInterceptor(new FallbackHostInterceptor(fallbackHosts, (url, e) -> failedUrls.add(url)))
                .build();
    }

    /**
     * The try-with-resources closes the response and releases its connection. The result reads,
     * for example, "200 ok".
     */
    private static String get(OkHttpClient client, String url) throws IOException {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.code() + " " + response.body().string();
        }
    }

    @Test
    public void retriesARetryableStatus() throws Exception {
        // The server answers a 503 first and then "ok". Exactly two requests are expected, which
        // means one retry of the retryable status. With no fallback hosts, that retry goes back to
        // the same server.
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(new MockResponse().setBody("ok"));

        assertEquals("200 ok", get(client(List.of()), server.url("/a").toString()));
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void unresolvableHostsMoveThroughTheFallbacksAndEachRequestStartsOnItsOwnHost() throws Exception {
        server.enqueue(new MockResponse().setBody("from fallback"));
        server.enqueue(new MockResponse().setBody("own host"));
        OkHttpClient client = client(List.of("second.invalid", "127.0.0.1:" + server.getPort()));

        assertEquals("200 from fallback", get(client, "http://first.invalid/a"));
        assertEquals(List.of("http://first.invalid/a", "http://second.invalid/a"), failedUrls);

        // The second request must begin on its own host, not on the fallback that worked last
        // time.
        assertEquals("200 own host", get(client, server.url("/b").toString()));
        // takeRequest gives requests in arrival order, so the first recorded request is the one
        // sent to the fallback.
        assertEquals("127.0.0.1:" + server.getPort(), server.takeRequest().getHeader("Host"));
        assertEquals(server.url("/b").host() + ":" + server.getPort(), server.takeRequest().getHeader("Host"));
    }

    @Test
    public void failuresAfterARetryableStatusEndInTheLastException() {
        // Three answers are queued: a 503, then two dropped connections. The call is expected to
        // end in an IOException rather than the 503, and the failure callback is expected to fire
        // only once.
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));

        assertThrows(IOException.class, () -> get(client(List.of()), server.url("/a").toString()));
        assertEquals(1, failedUrls.size());
    }
}
