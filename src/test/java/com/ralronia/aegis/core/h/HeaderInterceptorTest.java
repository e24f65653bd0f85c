/*
 * Checks that HeaderInterceptor, built here with a null argument, puts its four headers on a
 * request sent to a MockWebServer, even when the caller already set Content-Type.
 */
package com.ralronia.aegis.core.h;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

public class HeaderInterceptorTest {

    @Test
    public void setsItsFourHeaders() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // One empty response is queued for the single call. close() releases that response so
            // the server can be closed cleanly.
            server.enqueue(new MockResponse());
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new HeaderInterceptor(null)).build();
            client.newCall(new Request.Builder().url(server.url("/")).header("Content-Type", "text/plain").build())
                    .execute().close();

            RecordedRequest request = server.takeRequest();
            assertEquals("", request.getHeader("User-Agent"));
            assertEquals("application/json", request.getHeader("Content-Type"));
            assertEquals("Aegis/1.29.2", request.getHeader("vdo-sdk"));
            // The expected value follows the JVM's default locale as a BCP 47 tag, so the test
            // holds on any machine locale.
            assertEquals(Locale.getDefault().toLanguageTag(), request.getHeader("Accept-Language"));
        }
    }
}
