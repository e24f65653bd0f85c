// Stand-in for the vendor's API server, which can't be had here (see the class comment).
package standin.apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the vendor's API server, which can't be had, on 127.0.0.1 at a free port.
 * POST /metadata with {"otp", "playbackInfo"} answers the metadata of the video that playbackInfo
 * names in videos/, when the otp is the one its file holds; otherwise a 4xx with a message.
 * POST /license always refuses, and keeps the last request it was sent.
 */
public final class ApiServer implements AutoCloseable {

    private static final Path VIDEOS = Path.of("stubs/apiserver/videos");

    private final HttpServer server;
    public volatile String lastLicenseRequest;

    public ApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/metadata", this::metadata);
        server.createContext("/license", exchange -> {
            lastLicenseRequest = read(exchange);
            answer(exchange, 403, "Licence refused");
        });
        server.start();
    }

    private void metadata(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(read(exchange));
            Path video = VIDEOS.resolve(request.optString("playbackInfo") + ".json");
            if (!Files.isRegularFile(video)) {
                answer(exchange, 404, "No video for this playbackInfo");
                return;
            }
            JSONObject data = new JSONObject(Files.readString(video));
            if (!data.getString("otp").equals(request.optString("otp"))) {
                answer(exchange, 403, "The otp is not valid for this video");
                return;
            }
            answer(exchange, 200, data.getJSONObject("metadata").toString().replace("${server}", url()));
        } catch (JSONException e) {
            answer(exchange, 400, "Not a metadata request: " + e.getMessage());
        }
    }

    /** The base URL, such as http://127.0.0.1:40123 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
