package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the SDK's servers, which can't be had here: one HTTP server on this machine for the
 * bloom filters, the configuration endpoint and the envelope endpoint, built from a data folder:
 * <ul>
 * <li>{@code apps/<appId>.json}: the configuration of each known app, at GET /config/&lt;appId&gt;;
 * <li>{@code filters/<filterId>.properties}: a filter's deal, salt, expires (HTTP date), accuracy,
 * creator and e-mail addresses (comma-separated), at GET and HEAD /&lt;filterId&gt;: a salted bloom
 * filter over the md5 of each lower-cased address, with its metadata in the headers;
 * <li>GET /envelope?appId=..&amp;md5=..&amp;sha1=..&amp;sha256=..: {"envelope": base64url of the app id and
 * the hashes} for a known app.
 * </ul>
 * Unknown apps and filters answer 404. Run: java stubs/host/standin/FilterServer.java stubs/data 8765
 */
public class FilterServer {

    public static void main(String[] args) throws IOException {
        start(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on http://127.0.0.1:" + args[1] + "/");
    }

    public static HttpServer start(Path data, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path data) throws Exception {
        String name = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        if (name.startsWith("config/")) {
            Path app = file(data, "apps", name.substring("config/".length()), ".json");
            send(exchange, app == null ? null : Files.readAllBytes(app));
        } else if (name.equals("envelope")) {
            String appId = query.getOrDefault("appId", "");
            String envelope = Base64.getUrlEncoder().withoutPadding().encodeToString((appId + ":"
                    + query.get("md5") + ":" + query.get("sha1") + ":" + query.get("sha256")).getBytes(StandardCharsets.UTF_8));
            send(exchange, file(data, "apps", appId, ".json") == null ? null
                    : ("{\"envelope\":\"" + envelope + "\"}").getBytes(StandardCharsets.UTF_8));
        } else {
            Path filterFile = file(data, "filters", name, ".properties");
            if (filterFile == null) {
                send(exchange, null);
                return;
            }
            Properties filter = new Properties();
            try (Reader reader = Files.newBufferedReader(filterFile)) {
                filter.load(reader);
            }
            String[] emails = filter.getProperty("emails").split(",");
            double accuracy = Double.parseDouble(filter.getProperty("accuracy"));
            byte[] bits = bloomFilter(emails, filter.getProperty("salt"), accuracy);
            var headers = exchange.getResponseHeaders();
            headers.set("Expires", filter.getProperty("expires"));
            headers.set("x-amz-meta-cs_id", filter.getProperty("deal"));
            headers.set("x-amz-meta-salt", filter.getProperty("salt"));
            headers.set("x-amz-meta-size-in-bytes", String.valueOf(bits.length));
            headers.set("x-amz-meta-record-count", String.valueOf(emails.length));
            headers.set("x-amz-meta-accuracy", String.valueOf(accuracy));
            headers.set("x-amz-meta-creator", filter.getProperty("creator"));
            send(exchange, bits);
        }
    }

    /** The data file for a name made of letters, digits, '.', '-' and '_', or null. */
    private static Path file(Path data, String folder, String name, String extension) {
        if (!name.matches("[\\w.-]+") || name.startsWith(".")) {
            return null;
        }
        Path path = data.resolve(folder).resolve(name + extension);
        return Files.isRegularFile(path) ? path : null;
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    /**
     * The filter's layout: sized for n entries at the accuracy, bits = ceil(-n ln(1 - accuracy) / ln(2)^2),
     * hashes = max(1, round(bits / n * ln 2)); hash j of a value sets bit (h1 + j * h2) mod bits, h1 and h2
     * being the first two longs of SHA-256(salt + value); bit i is bit (i % 8) of byte i / 8.
     */
    static byte[] bloomFilter(String[] emails, String salt, double accuracy) throws NoSuchAlgorithmException {
        int n = emails.length;
        long bitCount = (long) Math.ceil(-n * Math.log(1 - accuracy) / (Math.log(2) * Math.log(2)));
        int hashCount = Math.max(1, (int) Math.round((double) bitCount / n * Math.log(2)));
        byte[] bits = new byte[(int) ((bitCount + 7) / 8)];
        for (String email : emails) {
            String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                    .digest(email.trim().toLowerCase().getBytes(StandardCharsets.UTF_8)));
            ByteBuffer digest = ByteBuffer.wrap(MessageDigest.getInstance("SHA-256")
                    .digest((salt + md5).getBytes(StandardCharsets.UTF_8)));
            long h1 = digest.getLong();
            long h2 = digest.getLong();
            for (int j = 0; j < hashCount; j++) {
                long bit = Math.floorMod(h1 + j * h2, bitCount);
                bits[(int) (bit / 8)] |= (byte) (1 << (bit % 8));
            }
        }
        return bits;
    }
}
